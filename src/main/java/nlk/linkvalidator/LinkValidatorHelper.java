/*
 * Turns link-validation error codes into localized messages and status icons. The constructor
 * loads every message text from an I18N resource bundle, along with the icon folder path. It then
 * resolves four icon URLs against this class. setErrorMessage and setImageIcons share the same
 * code numbers that LinkValidator produces: server error codes, -1 for no name, 56 and 57.
 * setImageIcons also takes code 1000 for Internet URL problems, which it tells apart by comparing
 * the message text against the loaded localized strings.
 */
package nlk.linkvalidator;

import core.util.I18N;

import java.net.URL;

import javax.swing.ImageIcon;

public class
LinkValidatorHelper
{


  //___________________________
  public
  LinkValidatorHelper()
  {
    _i18n =
      new I18N("nlk.linkvalidator.encodings.LinkValidatorHelper");
    // The strings are copied into fields once, so later lookups need no bundle access except for
    // code -1.
    _noFolderId = new String(_i18n.getString("noFolderId"));
    _folderNotFound = new String(_i18n.getString("folderNotFound"));
    _folderIdNotFound = new String(_i18n.getString("folderIdNotFound"));
    _commFailure = new String(_i18n.getString("commFailure"));
    _serverNotFound = new String(_i18n.getString("serverNotFound"));
    _resourceNotName = new String(_i18n.getString("resourceNotName"));
    _unknownResId = new String(_i18n.getString("unknownResId"));
    _invalidUrl = new String(_i18n.getString("invalidUrl"));
    _unableFindUrl = new String(_i18n.getString("unableFindUrl"));
    _fileUrlNotFound = new String(_i18n.getString("fileUrlNotFound"));
    _invalidWebPage = new String(_i18n.getString("invalidWebPage"));
    _invalidWebPage = new String(_i18n.getString("invalidWebPage"));
    _fileFound = new String(_i18n.getString("fileFound"));
    _fileLocal = new String(_i18n.getString("fileLocal"));
    _path = _i18n.getString("icons");
    // The icon path comes from the "icons" bundle entry and is resolved relative to this class; a
    // missing image gives a null URL.
    _url1 = getClass().getResource(_path+"error.gif");
    _url2 = getClass().getResource(_path+"warning.gif");
    _url3 = getClass().getResource(_path+"error_update.gif");
    _url4 = getClass().getResource(_path+"error_mymaps.gif");
  }




  //________________________________________________________
  public String
  setErrorMessage(String msg, int code)
  {
    // Codes without a case, such as 1000 or any unknown server code, return the msg passed in
    // unchanged. For example, code 24 gives the communication-failure text and code 7 gives msg
    // itself.
    switch (code) {

      //No name
      case -1:
        // The no-name text is read from the bundle on each call instead of being cached in a
        // field.
        msg = _i18n.getString("no_name");
        break;

      //No folderId Found
      case 1:
        msg = _noFolderId;
        break;

      //Folder not found
      case 2:
        msg = _folderNotFound;
        break;

      case 6:
        msg = _folderIdNotFound;
        break;

      //Remote communication failure
      case 24:
        msg = _commFailure;
        break;

      //Server not found
      case 25:
        msg = _serverNotFound;
        break;

      //Resource is not name
      case 35:
        msg = _resourceNotName;
        break;

      case 39:
        msg = _unknownResId;
        break;

      case 56:
        msg = _fileFound;
        break;

      case 57:
        msg = _fileLocal;
        break;

      default:
        break;

    }
    return msg;
  }




  //______________________________________________________
  public ImageIcon
  setImageIcons(String msg, int code)
  {
    //Image URL
    if (_url1 == null || _url2 == null) {
      return null;
    }
    ImageIcon icon = new ImageIcon();
    ImageIcon errorIcon = new ImageIcon(_url1);
    ImageIcon warningIcon = new ImageIcon(_url2);
    ImageIcon errorUpdateIcon = new ImageIcon(_url3);
    ImageIcon errorMyMapsIcon = new ImageIcon(_url4);
    // Warning icons go to codes -1 and 25. Codes 56 and 57 get their own icons, and every other
    // code, including unknown ones, gets the error icon.
    switch (code) {

      //No name
      case -1:
        icon = warningIcon;
        break;

      //Folder not found
      case 2:
        icon = errorIcon;
        break;

      //No folderId Found
      case 1:
        icon = errorIcon;
        break;

      case 6:
        icon = errorIcon;
        break;

      //Communication failure (Network)
      case 24:
        icon = errorIcon;
        break;

      //Server not found
      case 25:
        icon = warningIcon;
        break;

      //Resource is not name
      case 35:
        icon = errorIcon;
        break;

      case 39:
        icon = errorIcon;
        break;

      case 56:
        icon = errorUpdateIcon;
        break;

      case 57:
        icon = errorMyMapsIcon;
        break;

      //Internet URL problem
      case 1000:
        // The message must be exactly one of the localized texts, ignoring case, for the match to
        // work. Any other text for code 1000 falls through to the error icon.
        if (msg.equalsIgnoreCase(_invalidUrl))
          icon = warningIcon;
        else if(msg.equalsIgnoreCase(_unableFindUrl))
          icon = warningIcon;
        else if(msg.equalsIgnoreCase(_fileUrlNotFound))
          icon = errorIcon;
        else if(msg.equalsIgnoreCase(_invalidWebPage))
          icon = warningIcon;
        else if(msg.equalsIgnoreCase(_serverNotFound))
          icon = warningIcon;
        else
          icon = errorIcon;
        break;

      default:
        icon = errorIcon;
        break;
    }
    return icon;
  }




  //________________________________
  public ImageIcon
  getLVIcon()
  {
    // This image is looked up in this class's own package, not under the bundle's icon path, and
    // null is returned if it is absent.
    java.net.URL url = getClass().getResource("brokenlink.gif");
    if (url == null) {
      return null;
    }
    return new ImageIcon(url);
  }




  //////////////
  //   DATA   //
  //////////////


  protected boolean _cancel = false;

  protected String _invalidUrl;
  protected String _invalidWebPage;
  protected String _unableFindUrl;
  protected String _fileUrlNotFound;

  protected String _noFolderId;
  protected String _folderNotFound;
  protected String _folderIdNotFound;
  protected String _commFailure;
  protected String _path;
  protected String _serverNotFound;
  protected String _resourceNotName;
  protected String _unknownResId;
  protected String _fileFound;
  protected String _fileLocal;

  // error, warning, error_update and error_mymaps icons
  protected URL _url1;
  protected URL _url2;
  protected URL _url3;
  protected URL _url4;

  private I18N _i18n;


}
