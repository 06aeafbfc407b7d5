/*
 * Turns a DTXcp into a localized message. Its error code is used as an index into ERROR_NAMES, and
 * that name is looked up in the I18N bundle "nlk.exception.dt.encodings.DTXcp", which is created
 * on the first call and kept in _I18N. The class has only static members and cannot be
 * instantiated.
 */
package nlk.dtclient;

import core.util.I18N;

import nlk.exception.dt.DTXcp;

public class HumanReadableErrorMessage
{
  private HumanReadableErrorMessage()
  {
  }



  public static String  getHumanReadableMessage(DTXcp xcp)
  {
    String msg = null;
    if (_I18N == null)
      _I18N = new I18N("nlk.exception.dt.encodings.DTXcp");

    // Codes outside 0 to ERROR_NAMES.length-1 yield null. Code 2, for example, reads
    // ERROR_NAMES[2], "DT_NOT_FOUND", and returns that key's text from the bundle.
    if (xcp.getCode() >= 0 && xcp.getCode() < ERROR_NAMES.length)
      msg = _I18N.getString(ERROR_NAMES[xcp.getCode()]);
    
    return msg;
  }
  
  /**
   * The position of each name is its error code, so entries must stay in this order.
   */
  private static final String[] ERROR_NAMES =
                                              {
                                                "SERVER_NOT_FOUND",
                                                "NO_DT_SERVICE_ON_SERVER",
                                                "DT_NOT_FOUND",
                                                "DT_EXISTS",
                                                "NOT_A_DT",
                                                "COMMUNICATION_FAILURE",
                                                "INTERNAL_SERVER_ERROR",
                                                "DT_REQUIRES_REGISTRATION",
                                                "FORBIDDEN_ACCESS_TO_DT",
                                                "NO_POST_PERMISSION",
                                                "AUTHENTICATION_FAILED",
                                                "MESSAGE_NOT_FOUND",
                                                "NO_PATH_FOR_FOLDER_ID",
                                                "DT_EXPIRED",
                                                "MESSAGE_EXPIRED",
                                                "NO_CREATE_PERMISSION",
                                                "NO_READ_PERMISSION",
                                                "NO_ADMIN_PERMISSION"
                                              };
  protected static I18N _I18N;
}
