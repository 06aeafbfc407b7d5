/*
 * Builds and runs a modal Swing dialog that edits the properties of a plain resource, a resource
 * link, a folder or an alias, and hands the entered values back through the inner Properties
 * object. Every public constructor funnels into one private constructor, which uses flags and the
 * MIME type string to decide which rows to lay out and which controls to enable. The static
 * editResourceProperties picks a constructor from the resource's major type, shows the dialog and
 * copies changed values back into the ResourceInfo. Callers construct the dialog, may call
 * setResourceInfo, then call showDlg, which blocks until OK or Cancel hides the dialog. OK
 * validation and ACL editing run on background threads that share fields such as _projectAclInfo,
 * _existingAdmin and _existingPrincipal. Static helpers convert keyword lists and check or clean
 * resource names against a localized set of invalid characters.
 */
package nlk.util.resourceChoosers;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nlk.acl.gui.ACLDialog;
import nlk.acl.gui.ACLEntryDialog;
import nlk.acl.gui.PrincipalSearchDialog;
import nlk.base.AccountPassword;
import nlk.base.ExtVector;
import nlk.base.LocaleList;
import nlk.base.MIMEType;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.IconMapper;
import nlk.util.ImageEditorComponent;
import nlk.util.UserInfo;

import us.quadenia.util.ImageUtils;

/**
 * A dialog for creating/editing a ResourceLink or a ResourceInfo object.
 */
public class EditLinkDialog extends CoreDialog
{
    /**
     * showDlg returns this when the dialog was hidden without a successful OK; showDlg resets
     * _selected to it each time before showing, so Cancel, closing the window, or any failed OK
     * check all end here.
     */
    public static final int CANCEL_SELECTED = 0;
    /**
     * Stored into _selected by the OK thread only after every validation step has passed, right
     * before the dialog is hidden.
     */
    public static final int OK_SELECTED     = 1;
    public static final int USE_AS_BACKGROUND = 2;
    
    // The number of seconds to wait before showing the Progress Dialog
    public static final int PROGRESS_DIALOG_DELAY = 1; // one second 
    
    /**
     * Resource whose transient FILE_URL entry editImageResource reads and replaces. It stays null
     * unless setResourceInfo is called, and in that case the crop/resize action returns -1 without
     * opening anything.
     */
    protected ResourceInfo _resInfo = null;

    /**
     * Assigned once in the private constructor from isHomeFolder. It is laid out (and disabled)
     * only in the home-folder panel, yet its state always feeds Properties._homeFolder, the
     * home-folder e-mail check on OK and the forced inheritance in showACLDialog.
     */
    private final JCheckBox _homeFolderCheckBox;
    /**
     * Created only when a home-folder panel is laid out; the OK thread reads it only for a new
     * folder whose home-folder box is ticked, which happens only when that panel exists.
     */
    private JTextField _homeFolderEmail;

    /**
     * Same 128-pixel bound that editImageResource uses, as a literal, when it ticks the clip-art
     * box after a resize.
     */
    public static final int _CLIPART_SIZE = 128;

    /**
     * editResourceProperties calls this right after construction; other callers must call it
     * before the user presses the crop/resize button for that button to have an image to work on.
     */
    public void setResourceInfo( ResourceInfo resInfo )
    {
        _resInfo = resInfo;
    }
    
    /**
     * Allows the user to edit properties of the ResourceInfo object passed in as the first parameter.
     * If the user presses 'OK', the method returns <code>true</code> and the necessary information
     * will be placed in the ResourceInfo object.
     * 
     * <p>The dialog box will include a "Link to external file" check box only if <code>allowLinkToExternalFile</code>
     * is <code>true</code>.  Else, this check box is absent.  If the check box is present, a boolean
     * variable is passed back through the <code>linkToExternalFileResult</code> parameter to specify
     * its state.  Note that if <code>allowLinkToExternalFile</code> is <code>false</code>, the <code>linkToExternalFile</code>
     * parameter is ignored, and is used only for check box initialization.
     * 
     * @param ri a ResourceInfo object
     * @param allowLinkToExternalFile if <code>true</code>, the dialog box will include a "Link to external file" check box
     * @param linkToExternalFile the initialization value for the "Link to external file" check box
     * @param linkToExternalFileResult the value, if any, taken from the "Link to external file" check box when
     * the 'OK' button was pressed (only if <code>allowLinkToExternalFile</code> is <code>true</code>
     * @param parent a CoreWnd object
     * @return <code>true</code> if the 'OK' button was pressed, else <code>false</code>
     */
    public static boolean editResourceProperties(ResourceInfo ri, boolean allowLinkToExternalFile,
       boolean linkToExternalFile, boolean[] linkToExternalFileResult, CoreWnd parent)
    {
        // creator is read once for all three branches. The literal "undefined" is turned into
        // null, which later hides the creator, time and size rows, marks a folder as new, and
        // allows the external-link box to be shown.
        String creator = ri.getResourceCreator();
        
        if (creator.equals("undefined"))
           creator = null;

        // Concept maps are recognized by the major type x-cmap and use the constructor that adds
        // author, organization and e-mail fields.
        if( ri.getResourceMIMETypeRef( ).getMajorType().equals( "x-cmap" ) ) {
           // a concept map 
    
            String author = ri.getResourceAuthor( );
            String org = ri.getResourceAuthorOrganization( );
            String email = ri.getResourceAuthorEmail( );
            
            Locale locale = ri.getLocale( );
    
            // A null author means no author info at all; the three values become empty strings so
            // the author rows are still laid out (the private constructor skips them only for a
            // null author) and the equals checks below compare against strings rather than null.
            if( author == null ) {
               author = "";
               org = "";
               email = "";
            }

            // create and display the dialog
            //
            EditLinkDialog eld = new EditLinkDialog( ri.getResourceName( ),
                                                     ri.getResourceMIMETypeRef().toString( ),
                                                     ri.getResourceOtherTypeInfo( ),
                                                     ri.getResourceDescription( ),
                                                     ri.getKeywords( ),
                                                     creator,
                                                     ri.getTimeResourceAddedRef( ),
                                                     ri.getTimeResourceModifiedRef( ),
                                                     ri.getResourceSize( ),
                                                     author,
                                                     org,
                                                     email,
                                                     locale,
                                                     allowLinkToExternalFile,
                                                     linkToExternalFile,
                                                     parent );
            // Gives the dialog the ResourceInfo so that the crop/resize action can read and
            // rewrite its FILE_URL entry.
            eld.setResourceInfo( ri );
            eld.centerOnCoreWnd();
    
            // showDlg blocks while the modal dialog is visible and returns OK_SELECTED only if the
            // OK thread finished its checks.
            if( eld.showDlg() == OK_SELECTED ) {
                // get the newly entered properties
                //
                Properties props = eld.getInput();

                // check for changes
                //
                if( !props._resourceName.equals( ri.getResourceName( ) )
                || !props._resourceMIMEType.equals( ri.getResourceMIMETypeRef( ).toString( ) )
                || !props._description.equals( ri.getResourceDescription( ) )
                || !props._keywords.equals( ri.getKeywords( ) )
                || !props._author.equals( author )
                || !props._organization.equals( org )
                || !props._email.equals( email )
                || ( props._locale == null ? locale != null : !props._locale.equals( locale ) )
                || props._externalLink != linkToExternalFile ) {
                    // update the ResourceInfo object
                    //
                    ri.setResourceName( props._resourceName );
                    // ResourceInfo is rewritten only when at least one compared field differs; a
                    // changed external-link flag alone also triggers a rewrite, with unchanged
                    // values. A MIME string the MIMEType constructor rejects is printed and
                    // skipped, so the other fields are still stored while the old type stays.
                    try {
                        ri.setResourceMIMETypeRef( new MIMEType( props._resourceMIMEType ) );
                    }
                    catch( Exception xcp ) {
                        xcp.printStackTrace();
                    }
                    // Description and keywords come from the dialog already trimmed and split, so
                    // a user who only adds spaces around commas still counts as a change when the
                    // stored list differs.
                    ri.setResourceDescription( props._description );
                    ri.setKeywords( props._keywords );
                    // The setter takes e-mail before organization, in a different order from the
                    // dialog's fields.
                    ri.setResourceAuthorInfo( props._author, props._email, props._organization );
                    // The locale test treats null as a value: null on both sides counts as
                    // unchanged, null on one side as a change. The locale may also be null here,
                    // which clears it.
                    ri.setLocale( props._locale );
                }
    
                // set this for real-time updates
                //
                if( linkToExternalFileResult != null )
                    linkToExternalFileResult[0] = props._externalLink;
    
                // True for any OK, whether or not a field changed; the external-link state reaches
                // the caller through the one-element array when one is given.
                return( true );
            }
        }

        // check if the resource is an alias
        else if( ri.getResourceMIMETypeRef().getMajorType().equals( "x-nlk-alias" ) ) {
            // The alias branch needs ALIAS_TARGET_LOCATION_KEY and ALIAS_TARGET_MIMETYPE_KEY
            // present in the ResourceInfo, since both values are dereferenced without a null
            // check.
            ExtVector resourcePathExt = (ExtVector) ri.get( ResourceInfo.ALIAS_TARGET_LOCATION_KEY );
            Vector resourcePath = new Vector(resourcePathExt.size());
            
            //we have to do this ugly translation because we had ExtVector and
            //the constructor requires Vector.
            for(Enumeration en = resourcePathExt.elements();en.hasMoreElements();){
                resourcePath.addElement(en.nextElement());
            }
                       
            // The alias's own name goes in as resourceName of this constructor, and the target's
            // name, type, other-type info and path go in the target arguments; the dialog shows
            // the alias name editable and the target read-only.
            EditLinkDialog eld = new EditLinkDialog( ri.getResourceName( ),
                                                     ri.getResourceDescription( ),
                                                     ri.getKeywords( ),
                                                     creator,
                                                     ri.getTimeResourceAddedRef( ),
                                                     ri.getTimeResourceModifiedRef( ),
                                                     ri.getResourceSize( ),
                                                     (String)ri.get( ResourceInfo.ALIAS_TARGET_NAME_KEY ),//targetResourceName
                                                     ((MIMEType)ri.get( ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY )).toString(),//targetResourceMIMEType,
                                                     (String)ri.get( ResourceInfo.ALIAS_TARGET_OTHERTYPEINFO_KEY ),//targetResourceOtherTypeInfo,
                                                     resourcePath,
                                                     parent );
            eld.setResourceInfo( ri );
            eld.centerOnCoreWnd();
    
            if( eld.showDlg() == OK_SELECTED ) {
                // get the newly entered properties
                Properties props = eld.getInput();

                // check for changes
                if( ! props._resourceName.equals( ri.getResourceName( ) ) 
                    || ! props._description.equals( ri.getResourceDescription( ) )
                    || ! props._keywords.equals( ri.getKeywords( ) )
                    || ( props._externalLink != linkToExternalFile ) ) {
                    // update the ResourceInfo object
                    ri.setResourceName( props._resourceName );
                    // Alias edits only touch name, description and keywords; the MIME type and
                    // locale shown belong to the target and are not written back.
                    ri.setResourceDescription( props._description );
                    ri.setKeywords( props._keywords );
                }
    
                // set this for real-time updates
                if( linkToExternalFileResult != null )
                    linkToExternalFileResult[0] = props._externalLink;
    
                return( true );
            }
        }//ALIAS
        else {

            // create and display the dialog
            //
            EditLinkDialog eld = new EditLinkDialog( ri.getResourceName( ),
                                                     ri.getResourceMIMETypeRef().toString( ),
                                                     ri.getResourceOtherTypeInfo( ),
                                                     ri.getResourceDescription( ),
                                                     ri.getKeywords( ),
                                                     creator,
                                                     ri.getTimeResourceAddedRef( ),
                                                     ri.getTimeResourceModifiedRef( ),
                                                     ri.getResourceSize( ),
                                                     ri.getLocale( ),
                                                     allowLinkToExternalFile,
                                                     linkToExternalFile,
                                                     parent );

            // Regular resources get a constructor without author fields; the external-link options
            // are passed through so the check box can appear for resources with a null creator.
            eld.setResourceInfo( ri );
            eld.centerOnCoreWnd();

            if( eld.showDlg() == OK_SELECTED ) {
                // get the newly entered properties
                //
                Properties props = eld.getInput();

                // check for changes
                //
                if( ! props._resourceName.equals( ri.getResourceName( ) )
                || ! props._resourceMIMEType.equals( ri.getResourceMIMETypeRef().toString( ) )
                || SysUtils.compareStrings( ri.getResourceOtherTypeInfo( ), props._resourceOtherTypeInfo) != 0
                || ! props._description.equals( ri.getResourceDescription( ) )
                || ! props._keywords.equals( ri.getKeywords( ) )
                || ( props._externalLink != linkToExternalFile )
                || ( props._locale == null ? ri.getLocale( ) != null : ! props._locale.equals( ri.getLocale( ) ) ) ) {
                    // update the ResourceInfo object
                    //
                    ri.setResourceName( props._resourceName );
                    // The other-type info is compared through SysUtils.compareStrings rather than
                    // equals; the dialog result holds null there when no entries remain and the
                    // clip-art box is clear.
                    try {
                        ri.setResourceMIMETypeRef( new MIMEType( props._resourceMIMEType ) );
                    }
                    catch( Exception xcp ) {
                        xcp.printStackTrace();
                    }
                    // Stores the rebuilt "|"-joined other-type info, which may now gain or lose
                    // the CLIP_ART marker or be null.
                    ri.setResourceOtherTypeInfo( props._resourceOtherTypeInfo );
                    ri.setResourceDescription( props._description );
                    ri.setKeywords( props._keywords );
                    ri.setLocale( props._locale );
                }

                // set this for real-time updates
                //
                if( linkToExternalFileResult != null )
                    linkToExternalFileResult[0] = props._externalLink;

                return( true );
            }
        }

        // Reached in every branch when the dialog returns CANCEL_SELECTED; the ResourceInfo and
        // the result array are left untouched.
        return( false );
    }//editResourceProperties()

    /**
     * Constructs the dialog for a ResourceLink object.
     * @param label a label for the link
     * @param resourceName the name of the linked resource (used for display)
     * @param resourceMIMEType the MIME type of the linked resource
     * @param resourceOtherTypeInfo other type information for the linked resource
     * @param description the description of the resource
     * @param locale the locale for the resource
     * @param parent a CoreWnd object
     */
    public EditLinkDialog( String label, String resourceName, String resourceMIMEType,
       String resourceOtherTypeInfo, Vector resourcePath, String resourceGroupType,
       String description, Locale locale, CoreWnd parent )
    {
        // Read-only resource-link form: label and group rows, the target name with its icon, the
        // path line when resourcePath is given, the description and, with a locale, the language
        // row. The name, type and keyword rows are not laid out because isResourceEditable is
        // false.
        this( label,
              resourceName,
              resourceMIMEType,
              resourceOtherTypeInfo,
              description,
              null,
              null,
              null,
              null,
              0,
              resourcePath,
              resourceGroupType,
              true,    // isResourceLink
              false,   // isResourceEditable
              null,    // author
              null,    // organization
              null,    // email
              locale,
              null,    // ff
              null,    // folderRef
              null,    // rootMapRef
              false,   // isAliasResource
              false,   // isHomeFolder
              null,    // projectAclInfo
              null,    // header
              null,    // footer
              parent,
              false,   // bBackgroundCapable
              false,   // allowExternalLink
              false,   // externalLink
              false,    // showCopyResourceToServer
              false );  // copyResourceToServer
    }//EditLinkDialog()

    public EditLinkDialog( String label, String resourceName, String resourceMIMEType,
            String resourceOtherTypeInfo, Vector resourcePath, String resourceGroupType,
            String description, Locale locale, CoreWnd parent, boolean bBackgroundCapable,
            boolean showCopyToServer, boolean copyToServer)
    {
         // Same read-only link form, plus the use-as-background radio choice when
         // bBackgroundCapable is set and the copy-to-server box when showCopyToServer is set.
         this( label,
               resourceName,
               resourceMIMEType,
               resourceOtherTypeInfo,
               description,
               null,
               null,
               null,
               null,
               0,
               resourcePath,
               resourceGroupType,
               true, 
               false,  
               null,    // author
               null,    // organization
               null,    // email
               locale,
               null,    // ff
               null,    // folderRef
               null,    // rootMapRef
               false,   // isAliasResource
               false,   // isHomeFolder
               null,    // projectAclInfo
               null,    // header
               null,    // footer
               parent,
               bBackgroundCapable,
               false,   // allowExternalLink
               false,   // externalLink
               showCopyToServer,
               copyToServer );
   }

     /**
     * Constructs the dialog for a regular ResourceInfo object.
     
     * @param resourceName the name of the resource
     * @param resourceMIMEType the MIME type of the resource
     * @param resourceOtherTypeInfo other type information for the resource
     * @param description the description of the resource
     * @param keywords the keywords for the resource
     * @param creator the name of the creator of the resource
     * @param timeCreated the time created
     * @param timeModified the time last modified
     * @param size the size of the resource
     * @param locale the locale for the resource
     * @param parent a CoreWnd object
     */
    public EditLinkDialog( String label, String resourceName, String resourceMIMEType, String resourceOtherTypeInfo, 
       String resourceGroupType, String description, Vector keywords,
       String creator, Date timeCreated, Date timeModified, long size,
       Locale locale, CoreWnd parent )
    {
        // Editable resource-link form: label and group rows appear together with the name, type,
        // other-info and keyword rows, and the creator rows when creator is non-null. With no
        // resourcePath there is no target line.
        this( label,
              resourceName,
              resourceMIMEType,
              resourceOtherTypeInfo,
              description,
              keywords,
              creator,
              timeCreated,
              timeModified,
              size,
              null,
              resourceGroupType,
              true,    // isResourceLink
              true,    // isResourceEditable
              null,    // author
              null,    // organization
              null,    // email
              locale,
              null,    // FolderFetcher
              null,    // folderRef
              null,    // rootMapRef
              false,   // isAliasResource
              false,   // isHomeFolder
              null,    // projectAclInfo
              null,    // header
              null,    // footer
              parent,
              false,   // bBackgroundCapable
              false,   // allowExternalLink
              false,    // externalLink
              false,    // showCopyResourceToServer
              false );  // copyResourceToServer
    }//EditLinkDialog()

    /**
     * Constructs the dialog for a regular ResourceInfo object.
          
     * @param resourceName the name of the resource
     * @param resourceMIMEType the MIME type of the resource
     * @param resourceOtherTypeInfo other type information for the resource
     * @param description the description of the resource
     * @param keywords the keywords for the resource
     * @param creator the name of the creator of the resource
     * @param timeCreated the time created
     * @param timeModified the time last modified
     * @param size the size of the resource
     * @param locale the locale for the resource
     * @param parent a CoreWnd object
     * @param bBackgroundCapable Flag to define if this panel will allow setting image as background
     */
    public EditLinkDialog( String label, String resourceName, String resourceMIMEType, String resourceOtherTypeInfo, 
       String resourceGroupType, String description, Vector keywords,
       String creator, Date timeCreated, Date timeModified, long size,
       Locale locale, CoreWnd parent, boolean bBackgroundCapable, 
       boolean allowExternalLink, boolean externalLink )
    {
        // Editable link form that also passes background capability and the external-link options;
        // the external-link box shows only when creator is null.
        this( label,
              resourceName,
              resourceMIMEType,
              resourceOtherTypeInfo,
              description,
              keywords,
              creator,
              timeCreated,
              timeModified,
              size,
              null,
              resourceGroupType,
              true,    // isResourceLink
              true,    // isResourceEditable
              null,    // author
              null,    // organization
              null,    // email
              locale,
              null,    // FolderFetcher
              null,    // folderRef
              null,    // rootMapRef
              false,   // isAliasResource
              false,   // isHomeFolder
              null,    // projectAclInfo
              null,    // header
              null,    // footer
              parent,
              bBackgroundCapable,   // bBackgroundCapable
              allowExternalLink,
              externalLink,
              false,    // showCopyResourceToServer
              false );  // copyResourceToServer
    }//EditLinkDialog()

    /**
     * Constructs the dialog for a regular ResourceInfo object without the
     * "Link to external file" check box.
     */
    public EditLinkDialog( String resourceName, String resourceMIMEType,
       String resourceOtherTypeInfo, String description, Vector keywords,
       String creator, Date timeCreated, Date timeModified, long size,
       Locale locale, CoreWnd parent )
    {
        // Plain resource form with the external-link box suppressed.
        this( resourceName,
              resourceMIMEType,
              resourceOtherTypeInfo,
              description,
              keywords,
              creator,
              timeCreated,
              timeModified,
              size,
              locale,
              false,      // allowExternalLink
              false,      // externalLink
              parent );
    }

    /**
     * Alternate constructor for regular resources that allows
     * "externalLink" and "allowExternalLink" options to be set. 
     */
    public EditLinkDialog( String resourceName, String resourceMIMEType,
       String resourceOtherTypeInfo, String description, Vector keywords,
       String creator, Date timeCreated, Date timeModified, long size,
       Locale locale, boolean allowExternalLink, boolean externalLink,
       CoreWnd parent )
    {
        // Plain resource form with no label, no group selector and no path; the external-link box
        // appears only when allowExternalLink is true and creator is null.
        this( null,
              resourceName,
              resourceMIMEType,
              resourceOtherTypeInfo,
              description,
              keywords,
              creator,
              timeCreated,
              timeModified,
              size,
              null,
              null,
              false,    // isResourceLink
              true,    // isResourceEditable
              null,    // author
              null,    // organization
              null,    // email
              locale,
              null,    // FolderFetcher
              null,    // folderRef
              null,    // rootMapRef
              false,   // isAliasResource
              false,   // isHomeFolder
              null,    // projectAclInfo
              null,    // header
              null,    // footer
              parent,
              false,   // bBackgroundCapable
              allowExternalLink,
              externalLink,
              false,    // showCopyResourceToServer
              false );  // copyResourceToServer
    }

    /**
     * Constructs the dialog for a Cmap, including the author information.
     * 
     * @param resourceName the name of the resource
     * @param resourceMIMEType the MIME type of the resource
     * @param resourceOtherTypeInfo other type information for the resource
     * @param description the description of the resource
     * @param keywords the keywords for the resource
     * @param creator the name of the creator of the resource
     * @param timeCreated the time created
     * @param timeModified the time last modified
     * @param size the size of the resource
     * @param locale the locale for the resource
     * @param parent a CoreWnd object
     */
    public EditLinkDialog( String resourceName, String resourceMIMEType,
       String resourceOtherTypeInfo, String description, Vector keywords,
       String creator, Date timeCreated, Date timeModified, long size,
       String author, String organization, String email, Locale locale,
       CoreWnd parent )
    {
        // Concept-map form with author fields but without the external-link box.
        this( resourceName,
              resourceMIMEType,
              resourceOtherTypeInfo,
              description,
              keywords,
              creator,
              timeCreated,
              timeModified,
              size,
              author,
              organization,
              email,
              locale,
              false,      // allowExternalLink
              false,      // externalLink
              parent );
    }

    /**
     * Constructs the alternate cmap dialog that uses header and footer info.
     * 
     * @param resourceName the name of the resource
     * @param resourceMIMEType the MIME type of the resource
     * @param resourceOtherTypeInfo other type information for the resource
     * @param description the description of the resource
     * @param keywords the keywords for the resource
     * @param creator the name of the creator of the resource
     * @param timeCreated the time created
     * @param timeModified the time last modified
     * @param size the size of the resource
     * @param locale the locale for the resource
     * @param header The text that is currently in the cmap header
     * @param footer The text that is currently in the cmap footer 
     * @param parent a CoreWnd object
     */
    public EditLinkDialog( String resourceName, String resourceMIMEType,
        String resourceOtherTypeInfo, String description, Vector keywords,
        String creator, Date timeCreated, Date timeModified, long size,
        String author, String organization, String email, Locale locale,
        String header, String footer, CoreWnd parent )
    {
        // Concept-map form that also offers the header/footer button, shown whenever header or
        // footer is non-null. Both values seed the result, so they come back unchanged unless the
        // header/footer dialog is confirmed.
        this( null,
               resourceName,
               resourceMIMEType,
               resourceOtherTypeInfo,
               description,
               keywords,
               creator,
               timeCreated,
               timeModified,
               size,
               null,
               null,
               false,    // isResourceLink
               true,    // isResourceEditable
               author,
               organization,
               email,
               locale,
               null,    // FolderFetcher
               null,    // folderRef
               null,    // rootMapRef
               false,   // isAliasResource
               false,   // isHomeFolder
               null,    // projectAclInfo
               header,
               footer,
               parent,
               false,   // bBackgroundCapable
               false,   // allowExternalLink
               false,    // externalLink
               false,    // showCopyResourceToServer
               false );  // copyResourceToServer
    }

    /**
     * Constructs the dialog for a Cmap, including the author information.
     
     * @param resourceName the name of the resource
     * @param resourceMIMEType the MIME type of the resource
     * @param resourceOtherTypeInfo other type information for the resource
     * @param description the description of the resource
     * @param keywords the keywords for the resource
     * @param creator the name of the creator of the resource
     * @param timeCreated the time created
     * @param timeModified the time last modified
     * @param size the size of the resource
     * @param locale the locale for the resource
     * @param allowExternalLink should the external link checkbox be displayed?
     * @param parent a CoreWnd object
     */
    public EditLinkDialog( String resourceName, String resourceMIMEType,
       String resourceOtherTypeInfo, String description, Vector keywords,
       String creator, Date timeCreated, Date timeModified, long size,
       String author, String organization, String email, Locale locale,
       boolean allowExternalLink, boolean externalLink,
       CoreWnd parent )
    {
        // Concept-map form with author fields and the external-link options; the author rows are
        // laid out only for a non-null author.
        this( null,
              resourceName,
              resourceMIMEType,
              resourceOtherTypeInfo,
              description,
              keywords,
              creator,
              timeCreated,
              timeModified,
              size,
              null,
              null,
              false,    // isResourceLink
              true,    // isResourceEditable
              author,
              organization,
              email,
              locale,
              null,    // FolderFetcher
              null,    // folderRef
              null,    // rootMapRef
              false,   // isAliasResource
              false,   // isHomeFolder
              null,    // projectAclInfo
              null,    // header
              null,    // footer
              parent,
              false,   // bBackgroundCapable
              allowExternalLink,
              externalLink,
              false,    // showCopyResourceToServer
              false );  // copyResourceToServer
    }

    /**
     * Constructs the dialog for a folder.
          
     * @param resourceName the name of the resource
     * @param resourceMIMEType the MIME type of the resource
     * @param resourceOtherTypeInfo other type information for the resource
     * @param description the description of the resource
     * @param keywords the keywords for the resource
     * @param creator the name of the creator of the resource
     * @param timeCreated the time created
     * @param timeModified the time last modified
     * @param size the size of the resource
     */
    public EditLinkDialog( String resourceName, String resourceMIMEType,
       String resourceOtherTypeInfo, String description, Vector keywords,
       String creator, Date timeCreated, Date timeModified, long size,
       FolderFetcher folderFetcher, ProjectAclInfo projectAclInfo,
       ResourceReference parentRef, boolean forceHomeFolder, CoreWnd parent )
    {
        // Folder form; the folder layout itself follows from a MIME type starting with
        // x-nlk-project. parentRef becomes _folderRef, used for ACL fetches, root-map browsing and
        // the directory check, and forceHomeFolder picks the home-folder panel over the
        // knowledge-model panel.
        this( null,
              resourceName,
              resourceMIMEType,
              resourceOtherTypeInfo,
              description,
              keywords,
              creator,
              timeCreated,
              timeModified,
              size,
              null,
              null,
              false,    // isResourceLink
              true,    // isResourceEditable
              null,    // author
              null,
              null,
              null,
              folderFetcher,
              parentRef,
              null,    // rootMapRef
              false,   // isAliasResource
              forceHomeFolder,    // isHomeFolder
              projectAclInfo,
              null,    // header
              null,    // footer
              parent,
              false,   // bBackgroundCapable
              false,   // allowExternalLink
              false,    // externalLink
              false,    // showCopyResourceToServer
              false );  // copyResourceToServer
    }//EditLinkDialog()

    /**
    * Delegates to a modified version of the normal 
    * set of parameters.  For the EditLinkDialog.
    * This provides a means to allow/show the use 
    * as background checkbox.
    */
     public EditLinkDialog( String resourceName, String resourceMIMEType,
        String resourceOtherTypeInfo, String description, Vector keywords,
        String creator, Date timeCreated, Date timeModified, long size,
        FolderFetcher folderFetcher, ProjectAclInfo projectAclInfo, 
        ResourceReference parentRef, CoreWnd parent, boolean bBackgroundCapable )
     {
         // Folder-style variant with background capability and no root map; isHomeFolder is fixed
         // to false.
         this( null,
               resourceName,
               resourceMIMEType,
               resourceOtherTypeInfo,
               description,
               keywords,
               creator,
               timeCreated,
               timeModified,
               size,
               null,
               null,
               false,    // isResourceLink
               true,    // isResourceEditable
               null,    // author
               null,
               null,
               null,
               folderFetcher,
               parentRef,
               null,    // rootMapRef
               false,   // isAliasResource
               false,   // isHomeFolder
               projectAclInfo,
               null,    // header
               null,    // footer
               parent,
               bBackgroundCapable,   // bBackgroundCapable
               false,   // allowExternalLink
               false,    // externalLink
               false,    // showCopyResourceToServer
               false );  // copyResourceToServer
     }

    /**
     * Constructs the dialog for a folder with a root map reference.
          
     * @param resourceName the name of the resource
     * @param resourceMIMEType the MIME type of the resource
     * @param resourceOtherTypeInfo other type information for the resource
     * @param description the description of the resource
     * @param keywords the keywords for the resource
     * @param creator the name of the creator of the resource
     * @param timeCreated the time created
     * @param timeModified the time last modified
     * @param size the size of the resource
     */
    public EditLinkDialog( String resourceName, String resourceMIMEType,
       String resourceOtherTypeInfo, String description, Vector keywords,
       String creator, Date timeCreated, Date timeModified, long size,
       FolderFetcher folderFetcher, ResourceReference folderRef, 
       ResourceReference rootMapRef, boolean isHomeFolder, CoreWnd parent)
    {
        // Folder form that also carries a root-map reference; a non-null rootMapRef starts a
        // background lookup of the map's name, which needs folderFetcher to be non-null.
        this( null,
              resourceName,
              resourceMIMEType,
              resourceOtherTypeInfo,
              description,
              keywords,
              creator,
              timeCreated,
              timeModified,
              size,
              null,
              null,
              false,    // isResourceLink
              true,    // isResourceEditable
              null,    // author
              null,
              null,
              null,
              folderFetcher,
              folderRef,
              rootMapRef,
              false,    // isAliasResource
              isHomeFolder,    // isHomeFolder
              null,    // projectAclInfo
              null,    // header
              null,    // footer
              parent,
              false,   // bBackgroundCapable
              false,   // allowExternalLink
              false,    // externalLink
              false,    // showCopyResourceToServer
              false );  // copyResourceToServer
    }//EditLinkDialog()

    /**
     * Constructs the dialog for an Alias object.
     * 
     * @param resourceName the name used for the alias itself
     * @param description the description used for the alias itself
     * @param keywords the keywords for the original resource, which the alias effectively replaces
     * @param creator the name of the creator of the original resource
     * @param timeCreated the time created of the original resource
     * @param timeModified the time last modified of the original resource
     * @param size the size of the the original resource
     * @param targetResourceName the name of the target resource, this should not be used, only shown 
     * @param targetResourceMIMEType the MIME type of the target resource, this should not be used but shown
     * @param targetResourceOtherTypeInfo other type information of the original resource
     * @param targetResourcePath the path of the target resource
     * @param parent a CoreWnd object
     */      
    public EditLinkDialog( String resourceName, String description, Vector keywords,
       String creator, Date timeCreated, Date timeModified, long size,
       String targetResourceName, String targetResourceMIMEType,
       String targetResourceOtherTypeInfo, Vector targetResourcePath,
       CoreWnd parent )
    {
        // Alias form. The alias name is passed as the label so the private constructor puts it in
        // the name field, while resourceName carries the target's name for the read-only target
        // label.
        this( resourceName,
              targetResourceName,
              targetResourceMIMEType,
              targetResourceOtherTypeInfo,
              description, 
              keywords,
              creator,
              timeCreated,
              timeModified,
              size,
              targetResourcePath,
              null,
              false,    // isResourceLink
              true,    // isResourceEditable
              null,    // author
              null,
              null,
              null,
              null,
              null,
              null,
              true,     // isAliasResource
              false,   // isHomeFolder
              null,    // projectAclInfo
              null,     // header
              null,     // footer
              parent,   // parent
              false,   // bBackgroundCapable
              false,   // allowExternalLink
              false,    // externalLink
              false,    // showCopyResourceToServer
              false ); // copyResourceToServer
    }

    /**
     * Private constructor for ResourceLink, Folders, Aliases and all other resources.
     * 
     * @param label the label the user gave for the ResourceLink
     * @param resourceName the name of the resource
     * @param resourceMIMEType the MIME type of the resource
     * @param resourceOtherTypeInfo other type information for the resource
     * @param description the description of the resource
     * @param keywords the keywords for the resource
     * @param creator the name of the creator of the resource
     * @param timeCreated the time created
     * @param timeModified the time last modified
     * @param size the size of the resource
     * @param resourcePath where the resource resides (currently used only for ResourceLinks)
     * @param resourceGroupType what resource group the resource belongs to (currently used only for ResourceLinks)
     * @param isResourceLink specifies whether the object is actually a ResourceLink
     * @param isResourceEditable whether the properties of this resource are editable
     * @param author the author's name
     * @param organization the author's organization
     * @param email the author's email
     * @param locale the locale for the resource
     * @param ff a FolderFetcher object
     * @param folderRef a ResourceReference to the current folder
     * @param rootMapRef a ResourceReference to the root map (if any)
     * @param isAliasResource specifies whether the "resource link" is actually an alias
     * @param parent a CoreWnd object
     */
    private EditLinkDialog( String label, String resourceName, String resourceMIMEType,
       String resourceOtherTypeInfo, String description, Vector keywords, String creator,
       Date timeCreated, Date timeModified, long size, Vector resourcePath, String resourceGroupType,
       boolean isResourceLink, boolean isResourceEditable, String author, String organization,
       String email, Locale locale, FolderFetcher ff, ResourceReference folderRef,
       ResourceReference rootMapRef, boolean isAliasResource, boolean isHomeFolder,
       ProjectAclInfo projectAclInfo, String header, String footer, CoreWnd parent,
       boolean bBackgroundCapable, boolean allowExternalLink, boolean externalLink,
       boolean showCopyResourceToServer, boolean copyResourceToServer )
    {
        // super(parent) runs first; the field initializers (_result, _jlImageDim and the
        // placeholder _jbResizeImage) have already run when the body starts, so later steps may
        // use them.
        super( parent );

        // Loads the localized header/footer strings into static fields; bi18NDone makes every
        // later instance skip it.
        i18NTextStrings();

        // Anonymous listeners and threads use _thisDlg as the owner of their message boxes.
        _thisDlg = this;
        _ff = ff;
        _folderRef = folderRef;
        _rootMapRef = rootMapRef;
        _parent = parent;
        _projectAclInfo = projectAclInfo;
        // The result starts with the incoming header, footer and locale, so they come back as
        // given when the header/footer dialog is never confirmed or the locale selector stays
        // disabled.
        _result._header = header;
        _result._footer = footer;
        _result._locale = locale;

        // parse the MIME OtherTypeInfo
        if( resourceOtherTypeInfo != null )
        {
            // Splits on a literal bar, escaped because split takes a regular expression; for
            // example "CLIP_ART|img-dim_640_480" becomes two entries that the image-size scan and
            // the OK thread both reuse.
            _OtherTypeInfo = resourceOtherTypeInfo.split( "\\|" );
        }
        
        // determine if the resource is a ResourceLink or not
        _isResourceLink = isResourceLink;

        // determine if the resource is actually a folder
        boolean isFolder = resourceMIMEType.startsWith( "x-nlk-project" ) && ! isAliasResource;

        // determine if this object is the root of a Knowledge Model
        //
        boolean isKnowledgeModel =
           resourceMIMEType.indexOf( "x-nlk-knowledgemodel" ) > -1 && ! isAliasResource;

        // create the labels for the GUI components
        //
        
        JLabel labelLbl = new JLabel( _i18N.getString("label") );
        JLabel resourceNameLbl = new JLabel();

        // isFolder is true for a MIME prefix x-nlk-project unless this is an alias, whose MIME
        // string is the target's. The name label follows the same order: folder, then alias, then
        // plain resource.
        if( isFolder )
           resourceNameLbl.setText( _i18N.getString("folderName") );
        else if( isAliasResource )
           resourceNameLbl.setText( _i18N.getString("aliasName") );
        else
           resourceNameLbl.setText( _i18N.getString("resourceName") );

        JLabel resourceMIMETypeLbl = new JLabel( _i18N.getString("resourceType") );
        JLabel resourceOtherInfoLbl = new JLabel( _i18N.getString("resourceOtherInfo") );
        JLabel resourceLbl = new JLabel( _i18N.getString("resource") );
        JLabel rgLbl = new JLabel( _i18N.getString("group") );
        JLabel descriptionLbl = new JLabel( _i18N.getString("description") );
        JLabel keywordsLbl = new JLabel( _i18N.getString("keywords") );
        JLabel languageLbl = new JLabel( _i18N.getString("language") );

        // The knowledge-model label borrows the icon IconMapper gives the x-nlk-project /
        // x-nlk-knowledgemodel pair, matching the entry the type selector shows.
        JLabel knowledgeModelLbl = new JLabel( _i18N.getString("knowledgeModel"),
           IconMapper.getAssociatedIcon( "x-nlk-project", "x-nlk-knowledgemodel" ), JLabel.LEFT );
    
        // Labels and components for home folder
        JLabel homeFolderLbl = new JLabel( _i18N.getString("homeFolderLbl"),
                IconMapper.getHomeFolderIcon(), JLabel.LEFT );
        
        // The knowledge-model box starts ticked when the MIME string contains
        // x-nlk-knowledgemodel; its listener later flips the type selector between its first two
        // entries instead of reading the box state.
        _knowledgeModelCheckBox = new JCheckBox();
        _knowledgeModelCheckBox.setSelected( isKnowledgeModel );

        _homeFolderCheckBox = new JCheckBox();
        _homeFolderCheckBox.setSelected( isHomeFolder );
                
        // The external-link box is created for every dialog shape because the OK thread always
        // reads it, but it is laid out only for editable resources with a null creator when the
        // caller allows it.
        _linkToExternalFileBox = new JCheckBox( _i18N.getString("externalLink") );
        _linkToExternalFileBox.setSelected( externalLink );
        
        // The listener reads _jbResizeImage at click time, so it acts on the button created below
        // for editable resources, or on the placeholder field button otherwise; ticking the box
        // turns crop/resize off, unticking turns it back on.
        _linkToExternalFileBox.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _jbResizeImage.setEnabled( ! _linkToExternalFileBox.isSelected( ) );
                }
            } );           
        
        // Always created, because the OK thread reads it unconditionally; it is laid out only when
        // showCopyResourceToServer is true.
        _copyResourceToServerBox = new JCheckBox( _i18N.getString("copyResourceToServer") );
        _copyResourceToServerBox.setSelected( copyResourceToServer );

        // 9-point font for the small hint lines under each field; tenPointFont below is derived
        // from it.
        Font smallFont = new Font( "Dialog", Font.PLAIN, 9 );

        JLabel knowledgeModelInfo = new JLabel( _i18N.getString("knowledgeModelInfo") );
        knowledgeModelInfo.setFont( smallFont );

        JLabel homeFolderInfo = new JLabel( _i18N.getString("homeFolderEmailInfo") );
        homeFolderInfo.setFont( smallFont );
        
        JLabel labelInfo = new JLabel( _i18N.getString("labelInfo") );
        labelInfo.setFont( smallFont );

        JLabel groupInfo = new JLabel( _i18N.getString("groupInfo") );
        groupInfo.setFont( smallFont );

        JLabel resourceNameInfo = new JLabel( _i18N.getString("resourceNameInfo") );
        resourceNameInfo.setFont( smallFont );

        // Stays null without a path, which keeps the target line out of the layout.
        JLabel targetInfo = null;

        // convert ResourcePath vector into a nice string for display
        //
        if( resourcePath != null ) {
            // Builds the path from the last element to the first, with a separator between entries
            // and a doubled separator after the first one printed; for example [a, b, srv] with
            // "/" gives "srv//b/a", and a single element gives just that element.
            String resourcePathStr = "";

            for( int i = resourcePath.size() - 1; i >= 0; i-- ) {
                resourcePathStr += (String) resourcePath.elementAt( i );

                if( i - 1 >= 0 ) {
                    resourcePathStr += java.io.File.separator;

                    if( i == (resourcePath.size()-1 ) ) {
                        resourcePathStr += java.io.File.separator;
                    }
                }
            }

            targetInfo = new JLabel();
            targetInfo.setFont( smallFont );
            String[] args = new String[] { resourcePathStr };
            // The path string fills the single argument of the localized targetInfo message; the
            // line is shown only under the target label of read-only links and aliases.
            targetInfo.setText( _i18N.getString("targetInfo", args ) );
        }

        JLabel mimeTypeInfo = new JLabel( _i18N.getString("mimeTypeInfo") );
        mimeTypeInfo.setFont( smallFont );

        JLabel keywordsInfo = new JLabel( _i18N.getString("keywordsInfo") );
        keywordsInfo.setFont( smallFont );

        JLabel localeInfo = new JLabel( _i18N.getString("languageInfo") );
        localeInfo.setFont( smallFont );
    
        // Kept in a field because the MIME selector's item listener rewrites this hint whenever
        // the chosen type changes.
        _descriptionInfo = new JLabel();
        _descriptionInfo.setFont( smallFont );
    
        // The tests run in order, so a resource link gets the link hint even when its MIME type is
        // an image, and an alias gets the alias hint regardless of the target type.
        if( isFolder )
           _descriptionInfo.setText( _i18N.getString("folderDescriptionInfo") );
        else if( isResourceLink )
           _descriptionInfo.setText( _i18N.getString("resourceLinkDescriptionInfo") );
        else if( isAliasResource )
           _descriptionInfo.setText( _i18N.getString("aliasDescriptionInfo") );
        else if( resourceMIMEType.startsWith( "image" ) )
           _descriptionInfo.setText( _i18N.getString("imageDescriptionInfo") );
        else if( resourceMIMEType.startsWith( "video" ) )
           _descriptionInfo.setText( _i18N.getString("videoDescriptionInfo") );
        else if( resourceMIMEType.startsWith( "x-cmap" ) ) {
           // Concept maps also relabel the description row itself, not only its hint.
           descriptionLbl.setText( _i18N.getString( "cmapDescriptionLbl" ) );
           _descriptionInfo.setText( _i18N.getString("cmapDescriptionInfo") );
        }    
        else
           _descriptionInfo.setText( _i18N.getString("resourceDescriptionInfo") );

        // Root-map controls are created for every dialog shape but laid out only for existing
        // non-home folders that have a FolderFetcher.
        _rootMapLbl = new JLabel( _i18N.getString("rootMapLbl"), IconMapper.getRootMapIcon(), JLabel.TRAILING );
        _rootMapSelectBtn = new JButton( _i18N.getString("rootMapSelectBtn") );
        _rootMapResetBtn = new JButton( _i18N.getString("rootMapResetBtn") );

        // Read-only display of the root map's name or of a status text; the reference itself is
        // kept in _rootMapRef.
        _rootMapValueFld = new JTextField();
        _rootMapValueFld.setEditable( false );

        // With a root map set, the field shows a wait text while a named thread asks the
        // FolderFetcher for the map's ResourceInfo under the guest account; _ff must be non-null
        // whenever a root map is passed in.
        if( _rootMapRef != null ) {
           // the root map has been set and cached, we need to query the server for the name
           //
           _rootMapValueFld.setText( _i18N.getString( "rootMapWait" ) );

           new Thread( "EditLinkDialog-GetResourceInfo" ) {
               public void run() {
                   try {
                       ResourceInfo rootMapRI = _ff.getResourceInfo(
                          _rootMapRef.getServerId(),
                          _rootMapRef.getProjectId(),
                          _rootMapRef.getResourceId(),
                          "guest", "guest", null );

                       // On success the field shows the map's name; any exception shows the
                       // rootMapUnknown text instead, which the select button later checks to
                       // decide where to start browsing.
                       _rootMapValueFld.setText( rootMapRI.getResourceName() );
                   }
                   catch( Exception xcp ) {
                       _rootMapValueFld.setText( _i18N.getString( "rootMapUnknown" ) );
                       xcp.printStackTrace();
                   }
               }
           }.start();
        }
        else {
           // no root map has been set, therefore show "none"
           //
           _rootMapValueFld.setText( _i18N.getString( "rootMapNone" ) );
        }

        // The four root-map controls are enabled only for knowledge models at first; the MIME
        // selector listener re-evaluates this on each type change.
        _rootMapLbl.setEnabled( isKnowledgeModel );
        _rootMapValueFld.setEnabled( isKnowledgeModel );
        _rootMapSelectBtn.setEnabled( isKnowledgeModel );
        _rootMapResetBtn.setEnabled( isKnowledgeModel );

        // create the buttons
    
        JButton cancelBtn = new JButton( _i18N.getString("cancel") );
        JButton okBtn = new JButton( _i18N.getString("ok") );
        JButton accessControlButton = new JButton( _i18N.getString("accessControlButton") );
        // ACL editing needs a FolderFetcher, so the button is disabled without one; it is laid out
        // only for folders.
        accessControlButton.setEnabled( _ff != null );

        // create the text fields
        //
        if( isResourceLink )
           _labelFld = new JTextField( label );

        // Aliases show their own name, which arrived as label, in the editable name field; every
        // other shape shows resourceName. _labelFld exists only for resource links, and the code
        // that uses it checks for null or _isResourceLink first.
        if( isAliasResource )
           _resourceNameFld = new JTextField( label );
        else
           _resourceNameFld = new JTextField( resourceName );

        // Description text wraps at word boundaries; the font is copied from the name field so
        // both text areas match the single-line fields.
        _descriptionArea = new JTextArea( description );
        _descriptionArea.setColumns( 20 );
        _descriptionArea.setLineWrap( true );
        _descriptionArea.setWrapStyleWord( true );
        _descriptionArea.setFont( _resourceNameFld.getFont() );

        JScrollPane descriptionPane = new JScrollPane( _descriptionArea );

        // Keywords are shown as one string joined by comma and space, and the OK thread splits it
        // on commas and trims each piece, so [a, b] shows as "a, b" and returns as [a, b].
        String keywordsStr = getKeywordsStr( keywords );
        _keywordsArea = new JTextArea( keywordsStr );
        _keywordsArea.setLineWrap( true );
        _keywordsArea.setWrapStyleWord( true );
        _keywordsArea.setFont( _resourceNameFld.getFont() );
 
        JScrollPane keywordsPane = new JScrollPane( _keywordsArea );

        // client needs to show Icon and MIME type's User Friendly Name
        // in a JComboBox
        Vector mimeTypeList = new Vector();
        // Empty placeholder; it is replaced only when a key equals resourceMIMEType exactly, and
        // the change warning compares the selection against it by identity.
        _currentMimeType    = new TypeLabel();
        TypeLabel mimeTypeName     = null;
        String key = null;
        String name = null;
        Enumeration keys = null;

        // show only folder keys for folders
        if( isFolder )
        {
            // Folders are offered only the folder keys from IconMapper, so the selector then lists
            // folder kinds rather than file types.
            keys = IconMapper.getFolderKeys();
        }
        
        // show regular keys for all other resources
        else
        {
            // Non-folders, including aliases and links, get the regular keys.
            keys = IconMapper.getRegularKeys();
        }

        while( keys.hasMoreElements() )
        {
            key              = (String) keys.nextElement();
            // a folder is a Folder or a Knowledge Model (the knowledge model box flips between the
            // two); places and home folders are no types a folder is given here
            if( isFolder && ! isHomeFolder && ( key.endsWith( "/x-place" ) || key.endsWith( "/x-nlk-homefolder" ) ) )
                continue;
            name             = IconMapper.getUserFriendlyName( key );
            mimeTypeName     = new TypeLabel( name, 
                                              IconMapper.getAssociatedIcon( key ),
                                              JLabel.LEFT, key );
    
            // Each kept key becomes a TypeLabel carrying its friendly name, icon and the raw key,
            // which getTypeString returns to the OK thread.
            mimeTypeList.addElement( mimeTypeName );

            // grab the current mime type - for regular resources
            if( key.equals( resourceMIMEType ) )
                _currentMimeType = mimeTypeName;
                
            // For setting background image
            if( key.toLowerCase( ).startsWith( "image/jpeg" ) ) {
                // The JPEG and PNG labels are found by case-insensitive prefix so
                // editImageResource can move the selector to the saved file's type; each stays
                // null if no key matches.
                _JPegMimeType = mimeTypeName;
            }
            else if( key.toLowerCase( ).startsWith( "image/x-png" ) ) {
                _PNGMimeType = mimeTypeName;
            }
        }

        // sort the list in alphabetical order
        Collections.sort( mimeTypeList );

        // The list was sorted by displayed text through TypeLabel.compareTo before this point, so
        // index-based code such as the knowledge-model toggle works on alphabetical positions.
        _mimeTypeSelector = new JComboBox<>( mimeTypeList );

        // create clip art check box -- use it only for non-folder resources
        if( isResourceEditable && ! isAliasResource ) {
            // The clip-art box and the real crop/resize button exist only for editable non-alias
            // resources, so _clipArtCheckBox stays null otherwise; the box starts ticked when
            // CLIP_ART appears anywhere in the other-type info.
            _clipArtCheckBox = new JCheckBox( _i18N.getString( "clipArtImage" ) );
            _clipArtCheckBox.setSelected( (resourceOtherTypeInfo != null) && 
                                          (-1 != resourceOtherTypeInfo.indexOf( "CLIP_ART" )) );
            
            // check other type info for the image dimension 
            if( _OtherTypeInfo != null )
            {
                // Stops at the first entry starting with img-dim_ (case-insensitive) that parses;
                // "img-dim_640_480" split on underscores gives [img-dim, 640, 480], so width 640
                // and height 480. A non-numeric or missing part leaves _dimImage null and the scan
                // goes on.
                for( int i=0; i<_OtherTypeInfo.length && _dimImage == null; i++ )
                {
                    if( _OtherTypeInfo[i].trim( ).toLowerCase( ).startsWith( "img-dim_" ) )
                    {
                        String[] args = _OtherTypeInfo[i].trim( ).split( "_" );
                        try
                        { 
                            int width = Integer.parseInt( args[1] ); 
                            int height = Integer.parseInt( args[2] );
                            _dimImage = new Dimension( width, height );
                        }
                        catch( Exception xcp )
                        {
                            _dimImage = null;
                        }
                        
                    }
                } // end for( int i=0 ...
            } // end if( _OtherTypeInfo != null )
            
            // Shows the parsed size under the type row; with no size the label stays empty.
            if( _dimImage != null ) {
                _jlImageDim.setFont( smallFont );
                String[] args = new String[] { ""+_dimImage.width, ""+_dimImage.height };
                _jlImageDim.setText( _i18N.getString( "Image_Dimension_Text", args ) );
            }
            
            // Replaces the placeholder field button. It starts disabled when the external-link box
            // is ticked, and the following test also disables it when no image size was found.
            _jbResizeImage = new JButton( _i18N.getString( "Crop_Resize_Btn_Text" ) );
            _jbResizeImage.setEnabled( ! _linkToExternalFileBox.isSelected() );
            _jbResizeImage.addActionListener( 
                new ActionListener( ) {
                    public void actionPerformed( ActionEvent e ) {
                        editImageResource( );
                    }
                } );
            
            if( _dimImage == null ) {
                _jbResizeImage.setEnabled( false );
            }

            // On each type change the hint text, the size line and the clip-art and resize
            // controls follow the new type: only image types enable clip art, resizing also needs
            // a known size, and root-map select stays off for new folders. The call to
            // setSelectedItem below fires this before _isNewFolder is computed, when it still
            // reads false.
            _mimeTypeSelector.addItemListener( new ItemListener( ) {
                public void itemStateChanged( ItemEvent ie ) {
                    TypeLabel mimeTypeLabel = (TypeLabel)_mimeTypeSelector.getSelectedItem( );
                    String mimeTypeStr = mimeTypeLabel.getTypeString();
                    boolean cbEnabled = false;
                    if( mimeTypeStr.startsWith( "x-nlk-project" ) ) {
                        _descriptionInfo.setText( _i18N.getString( "folderDescriptionInfo" ) );
                        _jlImageDim.setText( "" );
                    } else if( mimeTypeStr.startsWith( "image" ) ) {
                        _descriptionInfo.setText( _i18N.getString( "imageDescriptionInfo" ) );
                        cbEnabled = true;
                        
                        if( _dimImage != null ) {
                            String[] args = new String[] { ""+_dimImage.width, ""+_dimImage.height };
                            _jlImageDim.setText( _i18N.getString( "Image_Dimension_Text", args ) );
                        } 
                    } else if( mimeTypeStr.startsWith( "video" ) ) {
                        _descriptionInfo.setText( _i18N.getString( "videoDescriptionInfo" ) );
                        _jlImageDim.setText( "" );
                    } else if (mimeTypeStr.startsWith( "x-cmap" ) ) {
                        _descriptionInfo.setText( _i18N.getString( "cmapDescriptionInfo" ) );
                        _jlImageDim.setText( "" );
                    } else {
                        _descriptionInfo.setText( _i18N.getString( "resourceDescriptionInfo" ) );
                        _jlImageDim.setText( "" );
                    }

                    // The knowledge-model test here is a suffix match on the key, while the
                    // constructor used a substring match on the incoming MIME string.
                    boolean isKM = mimeTypeStr.endsWith( "x-nlk-knowledgemodel" );
                    _rootMapLbl.setEnabled( isKM );
                    _rootMapValueFld.setEnabled( isKM );
                    _rootMapSelectBtn.setEnabled( isKM && ! _isNewFolder );
                    _rootMapResetBtn.setEnabled( isKM );
                    _clipArtCheckBox.setEnabled( cbEnabled );
                    _jbResizeImage.setEnabled( _dimImage != null ? cbEnabled : false );
                }
            } );

            // Draws each TypeLabel as its icon and text in rows 18 pixels high.
            _mimeTypeSelector.setRenderer( new MyCellRenderer( 18 ) );
            // Selecting the original type here fires the item listener, which brings the hints and
            // controls in line with that type.
            _mimeTypeSelector.setSelectedItem( _currentMimeType );
            
            // Warns whenever a non-folder type other than the original label is picked. It is
            // added after the initial selection, so that selection does not trigger the warning.
            _mimeTypeSelector.addActionListener( new ActionListener( ) {
                public void actionPerformed( ActionEvent e ) {
                    TypeLabel mimeType = (TypeLabel)_mimeTypeSelector.getSelectedItem( );
                    if( ! mimeType.getTypeString().startsWith( "x-nlk-project" ) 
                            && _mimeTypeSelector.getSelectedItem( ) != _currentMimeType ) {
                        CoreOptionPane.showMessage( _thisDlg,
                            _i18N.getString( "mimeChangeWarningTitle" ),
                            _i18N.getString( "mimeChangeWarningMsg" ),
                            JOptionPane.ERROR_MESSAGE );
                    }
                }
                
            } );
        }

        // create locale selector
        int i         = 0;
        
        // The sorted locale list is built once and kept in a static Vector shared by all dialogs;
        // the first character of each display name is upper-cased before sorting.
        if( _localeList == null ) {
            Vector locals = LocaleList.getLocaleList();
            _localeList = new Vector( locals.size() );
            LocaleListItem lli = null;

            for( i = 0; i < locals.size(); i++ ) {
                lli = new LocaleListItem();
                lli._locale = (Locale) locals.elementAt( i );
                lli._displayName = lli._locale.getDisplayName();

                if( lli._displayName.length() > 0 ) {
                    lli._displayName = lli._displayName.substring(0,1).toUpperCase()
                       + lli._displayName.substring(1,lli._displayName.length());
                }

                _localeList.add( lli );
            }

            // LocaleListItem sorts by display name, so the combo box lists languages
            // alphabetically by their displayed text.
            Collections.sort( _localeList );
        } 

        _localeSelector = new JComboBox<>( _localeList );
        _localeSelector.setEditable( false );

        // With a locale, the item whose Locale equals it is selected; with no match the first
        // entry stays selected. Disabling the selector means the OK thread ignores it and the
        // result keeps the incoming locale.
        if( locale != null ) {
            LocaleListItem lli = null;

            for( i = 0; i < _localeList.size(); i++ ) {
                lli = (LocaleListItem) _localeList.elementAt(i);

                if( lli._locale.equals( locale ) ) {
                    _localeSelector.setSelectedItem( lli );
                    break;
                }
            }

            // Read-only resources, aliases and folders get a disabled selector, and for aliases
            // and folders it is not laid out at all.
            if( ! isResourceEditable || isAliasResource || isFolder ) 
                _localeSelector.setEnabled( false );
        } 
        else 
        {
            // Without a locale the selector is disabled and not laid out, so the result's locale
            // stays null.
            _localeSelector.setEnabled( false );
        }

        // create appropriate resource group selector
        if( isResourceLink )
        {
            // client needs to show Graphical Resource Groups name in 
            // a JComboBox - so show Icon and MIME type's User Friendly
            // Name               
            Vector   rgList    = new Vector();
            // Group entries are built like the type entries; currentRg stays an empty placeholder
            // unless a key equals resourceGroupType.
            TypeLabel currentRg = new TypeLabel();
            TypeLabel rgName    = null;
            String   niceName  = null;
            Enumeration rgKeys = IconMapper.getResourceGroupKeys();

            while( rgKeys.hasMoreElements() )
            {
                key      = (String) rgKeys.nextElement();
                niceName = IconMapper.getUserFriendlyName( key );
                
                // Keys whose friendly name is at most one character long are left out of the group
                // list.
                if( niceName.length() > 1 )
                {
                    rgName = new TypeLabel( niceName, IconMapper.getAssociatedIcon( key ),
                                          JLabel.LEFT, key );
                    rgList.addElement( rgName );

                    if( key.equals( resourceGroupType ) )
                        currentRg = rgName;
                }
            }

            // Group rows are 20 pixels high, slightly taller than the 18-pixel type rows.
            _rgSelector = new JComboBox<>( rgList );
            _rgSelector.setRenderer( new MyCellRenderer( 20 ) );
            _rgSelector.setSelectedItem( currentRg );
        }

        // author information
        if( author != null ) {
          // The author fields exist only for a non-null author, and the OK thread tests _authorFld
          // for null before reading all three; organization or e-mail may still be null, which
          // gives an empty field.
          _authorFld = new JTextField( author );
          _organizationFld = new JTextField( organization );
          _emailFld = new JTextField( email );
        }

        // set the appropriate title
        //
        if( isResourceLink )
           setTitle( _i18N.getString("editResourceLink") );
        else if( isFolder )
           setTitle( _i18N.getString("editFolderProperties") );
        else if (isAliasResource)
           setTitle( _i18N.getString("editAliasProperties") );
        else
           setTitle( _i18N.getString("editResourceProperties") );

        // A null layout is a placeholder; the content pane gets a BorderLayout once all panels are
        // built.
        getContentPane().setLayout( null );

        setVisible( false );

        setResizable( false );
        // Modal, so the setVisible(true) inside showDlg blocks until OK or Cancel hides the
        // dialog.
        setModal( true );

        accessControlButton.addActionListener(
            new ActionListener() {
                public void actionPerformed( ActionEvent ae ) {
                    // Without ACL info the worker fetches it first and opens the ACL dialog when
                    // the fetch succeeds; with ACL info already present the dialog opens straight
                    // away.
                    if( _projectAclInfo == null ) {
                        new GetProjectAclThread().start();
                    } 
                    else {
                        showACLDialog();
                    }
                }
            } );

        // Each click flips the type selector between entries 0 and 1 of the sorted folder list;
        // this assumes those two positions hold the plain folder and the knowledge-model types.
        _knowledgeModelCheckBox.addItemListener(
            new ItemListener() {
                public void itemStateChanged( ItemEvent e ) {
                    if( _mimeTypeSelector.getSelectedIndex() == 1 )
                       _mimeTypeSelector.setSelectedIndex( 0 );
                    else
                       _mimeTypeSelector.setSelectedIndex( 1 );
                }
            } );

        _rootMapSelectBtn.addActionListener(
            new ActionListener() {
                public void actionPerformed( ActionEvent ae ) {
                    // Opens a map chooser rooted at the current folder; it needs _ff and
                    // _folderRef, and the buttons are laid out only for existing folders that have
                    // a FolderFetcher.
                    OpenDialog dlg = new OpenDialog( _ff, OpenDialog.CMAP_SELECTION_MODE, false, _parent );
              
                    dlg.setRootFolder( _folderRef.getServerId(),
                                       _folderRef.getProjectId(),
                                       _folderRef.getResourceId() );
        
                    // Browsing starts at the root map's project when the map's name lookup did not
                    // fail; otherwise it starts at the folder itself.
                    if( _rootMapRef != null &&
                        ! _rootMapValueFld.getText().equals( _i18N.getString( "rootMapUnknown" ) ) ) 
                        dlg.go( _rootMapRef.getServerId(), null, _rootMapRef.getProjectId() ); 
                    else
                        dlg.go( _folderRef.getServerId(), _folderRef.getProjectId(), _folderRef.getResourceId() );
              
                    dlg.centerOnScreen();
        
                    if( (dlg.showDlg() == OpenDialog.OK_SELECTED) ) {
                        ResourceInfo rootMapRI = dlg.getSelectedItem();
        
                        // The new reference is built from the chosen map's cached server and
                        // project ids; the OK thread reports it only when the knowledge-model box
                        // is ticked.
                        _rootMapRef = new ResourceReference(
                                                rootMapRI.getCachedServerId(),
                                                rootMapRI.getCachedProjectId(),
                                                rootMapRI.getResourceId() );
                        _rootMapValueFld.setText(rootMapRI.getResourceName());
                    }
                }
            } );
        
        _rootMapResetBtn.addActionListener(
            new ActionListener() {
                public void actionPerformed( ActionEvent ae ) {
                    // Reset clears the reference, so OK returns a null root map whatever the box
                    // state.
                    _rootMapRef = null;
                    _rootMapValueFld.setText( _i18N.getString( "rootMapNone" ) );
                }
            } );

        okBtn.addActionListener(
            new ActionListener() {
                public void actionPerformed( ActionEvent ae ) {
                    // All OK work happens on the thread started by doOKBtnPressed.
                    doOKBtnPressed();
                }
            } );

        cancelBtn.addActionListener(
            new ActionListener() {
                public void actionPerformed( ActionEvent ae ) {
                    // Cancel only hides the dialog; _selected keeps CANCEL_SELECTED, so showDlg
                    // returns that.
                    setVisible( false );
                }
            } );

        // pMain holds the fields panel and, when background use is offered, the background option
        // above it.
        JPanel pMain = new JPanel( new GridBagLayout() );

        // layout the components
        JPanel pResStuff = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();
        // Column 0 holds right-aligned labels. Rows use sparse numbers (0, 5, 10, 20 up to 100) so
        // optional rows slot in between; GridBagLayout gives empty rows no height.
        gbc.insets = new Insets( 13, 13, 0, 5 );
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        
        // column 0
               
        // labels
        if( isResourceLink )
        {
            // The label and group rows come first, but only for resource links.
            add( labelLbl, gbc, 0, 0, 1, 1, pResStuff );
            gbc.insets = new Insets( 5, 13, 0, 5 );
            add( rgLbl, gbc, 0, 5, 1, 1, pResStuff );
        }

        // The name row appears for every editable shape; its label text was picked earlier for
        // folders, aliases or resources.
        if( isResourceEditable )
        {
            add( resourceNameLbl, gbc, 0, 10, 1, 1, pResStuff );
            gbc.insets = new Insets( 5, 13, 0, 5 );

            // The type and other-info rows are only for plain resources, not folders or aliases.
            if( ! isFolder && ! isAliasResource )
            {
               add( resourceMIMETypeLbl, gbc, 0, 20, 1, 1, pResStuff );
               add( resourceOtherInfoLbl, gbc, 0, 22, 1, 1, pResStuff );
            }
        }

        // The read-only resource label sits in row 15, beside the target label in column 1, for
        // non-editable links and aliases.
        if( ! isResourceEditable || isAliasResource )
        {
            add( resourceLbl, gbc, 0, 15, 1, 1, pResStuff );
        }

        add( descriptionLbl, gbc, 0, 40, 1, 1, pResStuff );

        if( isResourceEditable )
        {
            add( keywordsLbl, gbc, 0, 60, 1, 1, pResStuff );
        }

        // The language row appears only when a locale was given, and never for folders or aliases.
        if( (locale != null) && ! isFolder && ! isAliasResource )
        {
            add( languageLbl, gbc, 0, 65, 1, 1, pResStuff );
        }

        // column 1
        gbc.insets = new Insets( 13, 5, 0, 13 );
        // Column 1 stretches horizontally and takes all extra width through weightx 1.0.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;

        if( isResourceLink )
        {
            add( _labelFld, gbc, 1, 0, 1, 1, pResStuff );
            gbc.insets = new Insets( 1, 5, 3, 13 );
            add( labelInfo, gbc, 1, 1, 1, 1, pResStuff );
            gbc.insets = new Insets( 5, 5, 0, 13 );
            add( _rgSelector, gbc, 1, 5, 1, 1, pResStuff );
            gbc.insets = new Insets( 1, 5, 3, 13 );
            add( groupInfo, gbc, 1, 6, 1, 1, pResStuff );
            gbc.insets = new Insets( 5, 5, 0, 13 );
        }

        if( isResourceEditable )
        {
            add( _resourceNameFld, gbc, 1, 10, 1, 1, pResStuff );
            gbc.insets = new Insets( 1, 5, 3, 13 );
            add( resourceNameInfo, gbc, 1, 11, 1, 1, pResStuff );
            gbc.insets = new Insets( 5, 5, 0, 13 );

            if( ! isFolder && ! isAliasResource )
            {
               add( _mimeTypeSelector, gbc, 1, 20, 1, 1, pResStuff );
               gbc.insets = new Insets( 1, 5, 3, 13 );
               add( mimeTypeInfo, gbc, 1, 21, 1, 1, pResStuff );

               // The clip-art box and resize button share one row, pushed apart by glue.
               // _clipArtCheckBox is non-null here because it is created under the same editable,
               // non-alias condition that covers this block.
               Box b = Box.createHorizontalBox( );
               b.add( _clipArtCheckBox );
               b.add( Box.createHorizontalGlue( ) );
               b.add( _jbResizeImage );
               
               gbc.insets = new Insets( 3, 5, 0, 13 );
               add( b, gbc, 1, 22, 1, 1, pResStuff );
            
               gbc.insets = new Insets( 3, 5, 0, 13 );
               add( _jlImageDim, gbc, 1, 23, 1, 1, pResStuff );
               
               gbc.insets = new Insets( 5, 5, 0, 13 );
            }
        }

        // The target label shows the resource name with the icon for its MIME type, for read-only
        // links and for aliases, where that name is the target's.
        if( (isResourceLink && ! isResourceEditable) || isAliasResource)
        {
            JLabel targetLbl = new JLabel( resourceName,
               IconMapper.getAssociatedIcon( resourceMIMEType ), JLabel.LEFT );
            add( targetLbl, gbc, 1, 15, 1, 1, pResStuff );

            if( targetInfo != null )
            {
                gbc.insets = new Insets( 1, 5, 3, 13 );
                add( targetInfo, gbc, 1, 16, 1, 1, pResStuff );
                gbc.insets = new Insets( 5, 5, 0, 13 );
            }
        }

        // The description box grows in both directions with weighty 1.0, while its hint line below
        // does not.
        gbc.weighty = 1.0;
        gbc.fill    = GridBagConstraints.BOTH;

        // A fixed 50-pixel preferred height keeps the description box small at first; the width
        // stays whatever the scroll pane asks for.
        descriptionPane.setPreferredSize(
            new Dimension( descriptionPane.getPreferredSize().width, 50 ) );

        add( descriptionPane, gbc, 1, 40, 1, 1, pResStuff );
        gbc.insets = new Insets( 1, 5, 3, 13 );
        gbc.fill   = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0.0;
        // The hint line uses HORIZONTAL fill and zero vertical weight, then the constraints switch
        // back for the next growing area.
        add( _descriptionInfo, gbc, 1, 41, 1, 1, pResStuff );
        gbc.insets = new Insets( 5, 5, 0, 13 );
        gbc.weighty = 1.0;
        gbc.fill    = GridBagConstraints.BOTH;

        // The keyword box repeats the description box pattern and is shown only for editable
        // shapes.
        if( isResourceEditable )
        {
            keywordsPane.setPreferredSize(
                new Dimension( keywordsPane.getPreferredSize().width, 50 ) );

            add( keywordsPane, gbc, 1, 60, 1, 1, pResStuff );
            gbc.insets = new Insets( 1, 5, 3, 13 );
            gbc.weighty = 0.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add( keywordsInfo, gbc, 1, 61, 1, 1, pResStuff );
            gbc.weighty = 1.0;
            gbc.insets = new Insets( 5, 5, 0, 13 );
        }

        if( (locale != null) && ! isFolder && ! isAliasResource)
        {
            add( _localeSelector, gbc, 1, 65, 1, 1, pResStuff );
            gbc.insets = new Insets( 1, 5, 3, 13 );
            gbc.weighty = 0.0;
            add( localeInfo, gbc, 1, 66, 1, 1, pResStuff );
            gbc.weighty = 1.0;
            gbc.insets = new Insets( 5, 5, 0, 13 );
        }

        // A folder with no creator counts as new. This hides the root-map controls, prefills the
        // home-folder e-mail, enables the admin rows when ACL info is given, and applies the
        // home-folder e-mail check on OK.
        _isNewFolder = isFolder && creator == null;

        // Folders get either the knowledge-model panel or the home-folder panel, then the
        // access-control button.
        if( isFolder ) {
          if( ! isHomeFolder ) {

            // normal folders will show a checkbox for the KnowledgeModel option
            JSeparator separator = new JSeparator();
            // The separator and panel span both columns through gridwidth 2.
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.weighty = 0.0;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets( 5, 13, 5, 13 );
            add( separator, gbc, 0, 64, 2, 1, pResStuff );

            // if it's a KM, let user know server must support it
            JPanel knowledgeModelPanel = new JPanel( new GridBagLayout( ) );
            // A fresh constraints object is used inside the nested panel so the outer panel's
            // settings do not carry over.
            gbc = new GridBagConstraints( );
            
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.insets = new Insets( 0, 0, 0, 0 );
            knowledgeModelPanel.add( _knowledgeModelCheckBox, gbc );
            gbc.gridx = 1;
            
            gbc.insets = new Insets( 0, 5, 0, 0 );
            knowledgeModelPanel.add( knowledgeModelLbl, gbc );
            gbc.insets = new Insets( 0, 5, 0, 0 );
            gbc.gridy = 1;
            knowledgeModelPanel.add( knowledgeModelInfo, gbc );

            // The root-map rows need a FolderFetcher and an existing folder, since selecting a map
            // browses the folder's server.
            if( _ff != null && ! _isNewFolder) {
               
               gbc.gridy = 2;
               gbc.insets = new Insets( 10, 5, 0, 0 );
               knowledgeModelPanel.add( _rootMapLbl, gbc );
               gbc.gridy = 3;
               gbc.insets = new Insets( 5, 5, 0, 0 );
               gbc.weightx = 1.0;
               gbc.fill = GridBagConstraints.HORIZONTAL;
               knowledgeModelPanel.add( _rootMapValueFld, gbc );

               JPanel rootMapBtnPanel = new JPanel( new GridBagLayout( ) );
               gbc.gridx = 0;
               gbc.insets = new Insets( 0, 0, 0, 5 );
               gbc.weightx = 0.0;
               gbc.fill = GridBagConstraints.NONE;
               rootMapBtnPanel.add( _rootMapSelectBtn, gbc );
               gbc.gridx = 1;
               gbc.insets = new Insets( 0, 5, 0, 0 );
               rootMapBtnPanel.add( _rootMapResetBtn, gbc );
               
               // Another fresh constraints object centres the button row; the outer gbc is
               // restored explicitly further down.
               gbc = new GridBagConstraints( );
               gbc.anchor = GridBagConstraints.CENTER;
               gbc.insets = new Insets( 10, 0, 0, 0 );
               gbc.gridx = 1;
               gbc.gridy = 4;
               knowledgeModelPanel.add( rootMapBtnPanel, gbc );
            }

            gbc.insets = new Insets( 5, 13, 5, 13 );
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add( knowledgeModelPanel, gbc, 0, 65, 2, 1, pResStuff );
          } else {
            // Home Folders will show another checkbox for the HomeFolder option
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.weighty = 0.0;
            gbc.weightx = 1.0;
            gbc.insets = new Insets( 5, 13, 5, 13 );
            add( new JSeparator( ), gbc, 0, 66, 2, 1, pResStuff );

            JPanel homeFolderPanel = new JPanel( new GridBagLayout( ) );
            GridBagConstraints gbc3 = new GridBagConstraints( );

            gbc3.anchor = GridBagConstraints.NORTHWEST;
            gbc3.insets = new Insets( 0, 0, 0, 0 );
            // The home-folder box only shows the state; the user cannot change it here.
            homeFolderPanel.add( _homeFolderCheckBox, gbc3 );
            // Need to have this checkbox disabled so user won't have mixed feelings
            _homeFolderCheckBox.setEnabled( false );
            
            gbc3.gridx = 1;
            gbc3.insets = new Insets( 0, 5, 0, 0 );
            homeFolderPanel.add( homeFolderLbl, gbc3 );
            gbc3.insets = new Insets( 0, 5, 0, 0 );
            gbc3.gridy = 1;
           
            // Show textField for Folder Email address and preset to Account Email if creating a new Folder
            UserInfo ui = UserInfo.getUserInfo( CMapSettings.getCMapSettings( ) );
            _homeFolderEmail = new JTextField( );
            if( _isNewFolder ) {
                // Get the email address only for newly created folders
                if (ui.getEmail() != null) {
                    _homeFolderEmail.setText( ui.getEmail( ) );                           
                }
            } else {
                // For existing folders we do not allow email address to be changed
                // so we disable the text field and set it to the folderName
                _homeFolderEmail.setEditable( false );
                _homeFolderEmail.setText( _folderRef.getResourceId( ).toString( ) );
            }
            gbc3.weightx = 1.0;
            gbc3.fill = GridBagConstraints.HORIZONTAL;
            homeFolderPanel.add( _homeFolderEmail, gbc3 );
            gbc3.gridy++;
            homeFolderPanel.add( homeFolderInfo, gbc3 );
            
            gbc.insets = new Insets( 5, 13, 5, 13 );
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add( homeFolderPanel, gbc, 0, 67, 2, 1, pResStuff );         
          } // End Check for Home Folder
            
          // The access-control button shares row 100 with the OK/Cancel panel added later; one is
          // anchored south-west and the other south-east.
          gbc = new GridBagConstraints( );
          gbc.anchor = GridBagConstraints.SOUTHWEST;
          gbc.insets = new Insets( 17, 13, 13, 5 );
          add( accessControlButton, gbc, 0, 100, 2, 1, pResStuff );
        }
    
        // The header/footer button appears whenever either text was given, which only the
        // header/footer constructor does.
        if( header != null || footer != null )
        {
            _btnChangeHeaderFooter = new JButton( sHF_BtnLabel );
            JSeparator separator = new JSeparator();
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.weighty = 0.0;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets( 5, 13, 0, 13 );
            add( separator, gbc, 0, 68, 2, 1, pResStuff );
            gbc.insets = new Insets( 5, 5, 0, 13 );
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            add( _btnChangeHeaderFooter, gbc, 1, 69, 1, 1, pResStuff );

            _btnChangeHeaderFooter.addActionListener(
                new ActionListener() {
                    public void actionPerformed( ActionEvent e ) {
                       // The editor starts from the current result values rather than the
                       // constructor arguments, so repeated edits begin from the last confirmed
                       // text; only a return of 1 stores them, and blank texts come back as null.
                       HeaderFooterDLG hfDLG = new HeaderFooterDLG( _parent,
                          _result._header, _result._footer );

                       if( hfDLG.showDLG() == 1 ) {
                            _result._header = hfDLG.getHeader( );
                            _result._footer = hfDLG.getFooter( );
                       }
                    }
                    } );
        }
        
        // One point larger than the hint font, so with the 9-point hint font this is 10 points;
        // used for the author and creator rows.
        final Font tenPointFont = new Font( "Dialog", Font.PLAIN,
           ( _descriptionInfo.getFont().getSize() + 1 ) );

        // Author rows need both an editable shape and a non-null author, the same condition under
        // which the author fields were created.
        if( isResourceEditable && author != null ) {
          
            JSeparator separator = new JSeparator();
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.weighty = 0.0;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets( 5, 13, 5, 13 );
            add( separator, gbc, 0, 70, 2, 1, pResStuff );
            gbc.insets = new Insets( 5, 13, 0, 5 );
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
    
            JLabel authorLbl = new JLabel( _i18N.getString("author") );
            authorLbl.setFont( tenPointFont );
            _authorFld.setFont( tenPointFont );
    
            JLabel organizationLbl = new JLabel( _i18N.getString("organization") );
            organizationLbl.setFont( tenPointFont );
            _organizationFld.setFont( tenPointFont );
    
            JLabel emailLbl = new JLabel( _i18N.getString("email") );
            emailLbl.setFont( tenPointFont );
            _emailFld.setFont( tenPointFont );
    
            add( authorLbl, gbc, 0, 71, 1, 1, pResStuff );
            add( organizationLbl, gbc, 0, 72, 1, 1, pResStuff );
            add( emailLbl, gbc, 0, 73, 1, 1, pResStuff );
            gbc.insets = new Insets( 5, 5, 0, 13 );
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            add( _authorFld, gbc, 1, 71, 1, 1, pResStuff );
            add( _organizationFld, gbc, 1, 72, 1, 1, pResStuff );
            gbc.insets = new Insets( 5, 5, 5, 13 );
            add( _emailFld, gbc, 1, 73, 1, 1, pResStuff );
        }

        // Creator, times and size are shown only for editable shapes with a known creator; folders
        // omit the size row, and a negative size shows as empty text.
        if( isResourceEditable && creator != null ) {
            JSeparator separator = new JSeparator();
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.weighty = 0.0;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets( 5, 13, 5, 13 );
            add( separator, gbc, 0, 74, 2, 1, pResStuff );
            gbc.insets = new Insets( 5, 13, 0, 5 );
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;

            JLabel creatorLbl = new JLabel( _i18N.getString("creator") );
            creatorLbl.setFont( tenPointFont );
            JLabel creatorTxt = new JLabel( creator );
            creatorTxt.setFont( tenPointFont );

            JLabel timeCreatedLbl = new JLabel( _i18N.getString("timeCreated") );
            timeCreatedLbl.setFont( tenPointFont );
            JLabel timeCreatedTxt = new JLabel();

            // A null date leaves its label empty instead of failing.
            if( timeCreated != null )
                timeCreatedTxt.setText( timeCreated.toLocaleString() );

            timeCreatedTxt.setFont( tenPointFont );
            JLabel timeModifiedLbl = new JLabel( _i18N.getString("timeModified") );
            timeModifiedLbl.setFont( tenPointFont );
            JLabel timeModifiedTxt = new JLabel();

            if( timeModified != null )
                timeModifiedTxt.setText( timeModified.toLocaleString() );

            timeModifiedTxt.setFont( tenPointFont );
            JLabel sizeLbl = new JLabel( _i18N.getString("size") );
            sizeLbl.setFont( tenPointFont );
            JLabel sizeTxt = ( size >= 0 ) ? new JLabel( String.valueOf( size ) ) :
               new JLabel( "" );
            sizeTxt.setFont( tenPointFont );

            add( creatorLbl, gbc, 0, 75, 1, 1, pResStuff );
            add( timeCreatedLbl, gbc, 0, 76, 1, 1, pResStuff );
            add( timeModifiedLbl, gbc, 0, 77, 1, 1, pResStuff );

            if( ! isFolder )
                add( sizeLbl, gbc, 0, 78, 1, 1, pResStuff );

            gbc.insets = new Insets( 5, 5, 0, 13 );
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            add( creatorTxt, gbc, 1, 75, 1, 1, pResStuff );
            add( timeCreatedTxt, gbc, 1, 76, 1, 1, pResStuff );
            add( timeModifiedTxt, gbc, 1, 77, 1, 1, pResStuff );

            if( ! isFolder )
               add( sizeTxt, gbc, 1, 78, 1, 1, pResStuff );
        }

        // only add user related fields if NEW folder creation
        if( _folderRef != null )
        {
            // _directoryEnabled decides whether the admin row gets a principal-search button; it
            // stays false without a folder reference.
            _directoryEnabled = ACLDialog.supportsUserDirectory( _folderRef.getServerId() );
        }

        // New-folder admin rows need ACL info from the caller. They reuse rows 74 to 78, which the
        // creator rows use only when creator is non-null, and a new folder has a null creator.
        if( _isNewFolder && _projectAclInfo != null )
        {
            JSeparator separator = new JSeparator();
            gbc.anchor = GridBagConstraints.EAST;
            gbc.weighty = 0.0;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets( 5, 13, 5, 13 );
            add( separator, gbc, 0, 74, 2, 1, pResStuff );
            gbc.insets = new Insets( 5, 13, 0, 5 );
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;

            JLabel adminLbl = new JLabel( _i18N.getString("administrator") );
            _passwordLbl = new JLabel( _i18N.getString("password") );
            _confirmPassLbl = new JLabel( _i18N.getString("confirmPassword") );
            _adminFld = new JTextField( 12 );
            _passwordFld = new JPasswordField( );
            _confirmPassFld = new JPasswordField( );
            // The cache-admin box starts ticked but disabled; any edit to the admin or password
            // fields enables it, and OK reports it as true only when it is visible, enabled and
            // ticked.
            _cacheAdminBox = new JCheckBox( _i18N.getString("cacheAdmin" ) );
            _cacheAdminBox.setSelected( true );
            _cacheAdminBox.setEnabled( false );
            _cacheAdminBox.setFocusable( false );

            add( adminLbl, gbc, 0, 75, 1, 1, pResStuff );
            add( _passwordLbl, gbc, 0, 76, 1, 1, pResStuff );
            add( _confirmPassLbl, gbc, 0, 77, 1, 1, pResStuff );
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets( 1, 13, 0, 13 );
            add( _cacheAdminBox, gbc, 0, 78, 2, 1, pResStuff );

            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets( 5, 5, 0, 13 );
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;

            Component adminComponent = _adminFld;

            // With a user directory the admin field is wrapped with a search button in a small
            // panel, which then takes the admin cell instead of the bare field.
            if( _directoryEnabled ) {
               _selectAdminBtn = new JButton( _i18N.getString( "selectAdminBtn" ) );
               _selectAdminBtn.addActionListener(
                   new ActionListener() {
                       public void actionPerformed( ActionEvent ae ) {
                          PrincipalSearchDialog dlg;

                          try {
                             dlg = new PrincipalSearchDialog( _folderRef.getServerId(), _ff, EditLinkDialog.this );
                          }
                          catch( ResioXcp xcp ) {
                             // A failing principal search constructor shows the error text and
                             // leaves the ACL untouched.
                             CoreOptionPane.showMessage( EditLinkDialog.this,
                                _i18N.getString( "principalSearchErrorTitle" ),
                                _i18N.getString( "principalSearchErrorText" ) + " " +
                                   ResioXcpHelper.getErrorMsg( xcp ),
                                JOptionPane.ERROR_MESSAGE );
                             return;
                          }

                          dlg.centerOnScreen();
                          // Only a confirmed selection changes the ACL and the admin field.
                          if( dlg.showDlg() == PrincipalSearchDialog.OK_SELECTED ) {
                             Principal p = dlg.getSelection();
                             Vector existingPerms;

                             // The owner's permissions move to the chosen principal: the entry of
                             // the previous principal, or the dummy_owner placeholder when none
                             // was set, is removed and its permission vector is reused for the new
                             // entry.
                             if( _existingPrincipal != null )
                                existingPerms = _projectAclInfo.removeEntry( _existingPrincipal );
                             else
                                existingPerms = _projectAclInfo.removeEntry( "dummy_owner" );

                             _projectAclInfo.addEntry( p, existingPerms );
                             setAdmin( p );
                          }
                       }
                   } );

               JPanel adminPanel = new JPanel( new GridBagLayout() );
               GridBagConstraints gbc2 = new GridBagConstraints();

               gbc2.gridx   = 0;
               gbc2.fill    = GridBagConstraints.HORIZONTAL;
               gbc2.weightx = 1.0;
               gbc2.insets  = new Insets( 0, 0, 0, 0 );
               adminPanel.add( _adminFld, gbc2 );

               gbc2.fill    = GridBagConstraints.NONE;
               gbc2.weightx = 0.0;
               gbc2.gridx   = 1;
               gbc2.insets  = new Insets( 0, 10, 0, 0 );
               adminPanel.add( _selectAdminBtn, gbc2 );
               adminComponent = adminPanel;
            }

            add( adminComponent, gbc, 1, 75, 1, 1, pResStuff );
            add( _passwordFld, gbc, 1, 76, 1, 1, pResStuff );
            add( _confirmPassFld, gbc, 1, 77, 1, 1, pResStuff );

            // The first admin entry decides the starting mode, so the list must not be empty. An
            // AccountPassword goes to the account/password setAdmin; any other object must be a
            // Principal.
            Object admin = _projectAclInfo.getAdminAccountsPasswords().firstElement();

            if( admin instanceof AccountPassword ) {
               AccountPassword ap = (AccountPassword) admin;
               setAdmin( ap );
            }
            // handle Principal provided by _ProjectAclInfo
            else {
               Principal p = (Principal) admin;
               setAdmin( p );
            }

            // One listener serves all three fields; any insert, removal or attribute change
            // enables the cache-admin box.
            DocumentListener docListener =
               new DocumentListener() {
                   public void changedUpdate( DocumentEvent de ) {
                       _cacheAdminBox.setEnabled( true );
                   }

                   public void insertUpdate( DocumentEvent de ) {
                       _cacheAdminBox.setEnabled( true );
                   }

                   public void removeUpdate( DocumentEvent de ) {
                       _cacheAdminBox.setEnabled( true );
                   }
               };

            _adminFld.getDocument().addDocumentListener( docListener );
            _passwordFld.getDocument().addDocumentListener( docListener );
            _confirmPassFld.getDocument().addDocumentListener( docListener );
        }

        // Check to see if we need to display Link To External File check box
        if (allowExternalLink && isResourceEditable && creator == null) {
           // The external-link box needs caller permission, an editable shape and a null creator;
           // it spans both columns of row 80.
           gbc.insets = new Insets( 5, 13, 0, 13 );
           add( _linkToExternalFileBox, gbc, 0, 80, 2, 1, pResStuff );
        }

        // Check to see if we need to display Copy Resource to Server check box
        if( showCopyResourceToServer ) {
            // Copy-to-server goes in row 80, the same cell used by the external-link box.
            gbc.insets = new Insets( 5, 13, 0, 13 );
            add( _copyResourceToServerBox, gbc, 0, 80, 2, 1, pResStuff );
        }
        
        // check to see if caller wants support for setting as background
        if( bBackgroundCapable ) {
            // Setup the general layout JPanel & Constraints
            JRadioButton rbResLink = new JRadioButton( "" );
            // The background option wraps the finished fields panel under a first radio button,
            // with a second radio button for background use; the ButtonGroup keeps exactly one
            // selected, and resource-link use is the default.
            rbResLink.setSelected( true );
            rbResLink.setBorder( new javax.swing.border.EmptyBorder( 0,0,0,0 ) );
            rbResLink.setFocusPainted( false );
            
            JLabel lblResLink = new JLabel( _i18N.getString( "Add_As_ResourceLink" ) );
            lblResLink.setFont( _resourceNameFld.getFont( ) );
            lblResLink.setBorder( new javax.swing.border.EmptyBorder( 0,0,0,0 ) );
            lblResLink.setVerticalTextPosition( JLabel.CENTER );
            
            // The etched border with a bottom gap frames the original fields panel as the
            // resource-link choice.
            JPanel pResLinkGrp = new JPanel( new BorderLayout( ) );
            pResLinkGrp.setBorder( 
                BorderFactory.createCompoundBorder( 
                    BorderFactory.createEtchedBorder(), 
                    new javax.swing.border.EmptyBorder( 0,0, 8, 0 ) ) );
            pResLinkGrp.add( pResStuff, BorderLayout.CENTER );
            
            // pResStuff is rebound to a new outer grid, so the OK/Cancel panel and the final
            // placement use this wrapper instead of the original fields panel.
            pResStuff = new JPanel( new GridBagLayout( ) );
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.insets = new Insets( 5, 13, 0, 5 );
            add( rbResLink, gbc, 0, 0, 1, 1, pResStuff );
                
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets( 5, 5, 0, 13 );
            gbc.weightx = 1.0;
            add( lblResLink, gbc, 1, 0, 1, 1, pResStuff );
            
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.insets = new Insets( 3, 5, 3, 13 );
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            add( pResLinkGrp, gbc, 1, 1, 1, 1, pResStuff );
            
            JLabel lblBkgText = new JLabel( _i18N.getString( "Set_As_Background" ) );
            lblBkgText.setFont( _resourceNameFld.getFont( ) );
            lblBkgText.setBorder( new javax.swing.border.EmptyBorder( 0,0,0,0 ) );
            lblBkgText.setVerticalTextPosition( JLabel.CENTER );
            
            JLabel lblBkgInfo = new JLabel( _i18N.getString( "Image_will_be_used_as_the_Background" ) );
            lblBkgInfo.setFont( smallFont );
            lblBkgInfo.setBorder( new javax.swing.border.EmptyBorder( 0,0,0,0 ) );
    
            _rbBackground = new JRadioButton( "" );
            _rbBackground.setSelected( false );
            _rbBackground.setBorder( new javax.swing.border.EmptyBorder( 0,0,0,0 ) );
            _rbBackground.setFocusPainted( false );
            // Choosing background disables every editable control that exists; the null checks
            // cover controls a given shape never created. Choosing resource link turns them all
            // back on.
            _rbBackground.addChangeListener( new ChangeListener( ) {
                public void stateChanged( ChangeEvent ce ) {
                    // This flag is what useAsBackground returns after the dialog closes.
                    _bUseAsBackground = _rbBackground.isSelected( );
                    if( _bUseAsBackground ) {
                        // Turn off all the fields that can't be edit
                        if( _labelFld != null ) _labelFld.setEnabled( false );
                        if( _descriptionArea != null ) { 
                            _descriptionArea.setEnabled( false );
                            _descriptionArea.setEditable( false ); 
                        }
                        if( _rgSelector != null ) _rgSelector.setEnabled( false );
                        if( _resourceNameFld != null ) _resourceNameFld.setEnabled( false );
                        if( _keywordsArea != null ) {
                            _keywordsArea.setEnabled( false );
                            _keywordsArea.setEditable( false );
                        }
                        
                        if( _mimeTypeSelector != null ) _mimeTypeSelector.setEnabled( false );
                        if( _linkToExternalFileBox != null ) _linkToExternalFileBox.setEnabled( false );
                        if( _copyResourceToServerBox != null ) _copyResourceToServerBox.setEnabled( false );
                        if( _clipArtCheckBox != null ) _clipArtCheckBox.setEnabled( false );
                        if( _jbResizeImage != null ) _jbResizeImage.setEnabled( false );
                        if( _localeSelector != null ) _localeSelector.setEnabled( false );
                    } else {
                        // Turn on all the fields that can be edit
                        if( _labelFld != null ) _labelFld.setEnabled( true );
                        if( _descriptionArea != null ) { 
                            _descriptionArea.setEnabled( true );
                            _descriptionArea.setEditable( true ); 
                        }
                        if( _rgSelector != null ) _rgSelector.setEnabled( true );
                        if( _resourceNameFld != null ) _resourceNameFld.setEnabled( true );
                        if( _keywordsArea != null ) {
                            _keywordsArea.setEnabled( true );
                            _keywordsArea.setEditable( true );
                        }
                        
                        if( _mimeTypeSelector != null ) _mimeTypeSelector.setEnabled( true );
                        if( _linkToExternalFileBox != null ) _linkToExternalFileBox.setEnabled( true );
                        if( _copyResourceToServerBox != null ) _copyResourceToServerBox.setEnabled( true );
                        if( _clipArtCheckBox != null ) _clipArtCheckBox.setEnabled( true );
                        if( _jbResizeImage != null ) _jbResizeImage.setEnabled( true );
                        if( _localeSelector != null ) _localeSelector.setEnabled( true );
                    }
                }
            } );
            
            ButtonGroup bgGroup = new ButtonGroup(); // create a bg for radio buttons
            bgGroup.add( rbResLink );
            bgGroup.add( _rbBackground );
            
            JPanel pBkgPanel = new JPanel( new GridBagLayout( ) );
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.insets = new Insets( 13, 13, 0, 5 );
            add( _rbBackground, gbc, 0, 0, 1, 1, pBkgPanel );
                
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            gbc.insets = new Insets( 13, 5, 0, 13 );
            add( lblBkgText, gbc, 1, 0, 1, 1, pBkgPanel );
        
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            gbc.insets = new Insets( 0, 5, 0, 13 );
            add( lblBkgInfo, gbc, 1, 1, 1, 1, pBkgPanel );
        
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets( 0, 0, 0, 0 );
            // Row 20 of pMain places the background option above the fields panel, which goes in
            // row 50.
            add( pBkgPanel,  gbc, 0, 20, 1, 1, pMain );
        }

        // put the OK/Cancel panel and the main panel in place
        gbc = new GridBagConstraints();
        // OK and Cancel sit side by side, five pixels apart on each side of the gap.
        JPanel okCancel = new JPanel( new GridBagLayout() );
        gbc.insets = new Insets( 0, 0, 0, 5 );
        okCancel.add( okBtn, gbc );
        gbc.insets = new Insets( 0, 5, 0, 0 );
        gbc.gridx = 1;
        okCancel.add( cancelBtn, gbc );
        
        gbc.insets = new Insets( 17, 5, 13, 13 );
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        // Row 100 puts the buttons below every optional row, anchored to the bottom-right corner.
        add( okCancel, gbc, 0, 100, 2, 1, pResStuff );
                        
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets( 0, 0, 0, 0 );
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // The fields panel, or its background wrapper, fills pMain in both directions.
        add( pResStuff, gbc, 0, 50, 1, 1, pMain );

        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(pMain, BorderLayout.CENTER);
        
        // Make sure this shows up ok.
        setResizable( true );

        // The password rows may be hidden in principal mode; they are shown briefly so the
        // measured preferred size leaves room for them, then hidden again.
        boolean passwordVisible = _passwordFld != null && _passwordFld.isVisible();

        if( _passwordFld != null && ! passwordVisible ) {
            _passwordFld.setVisible( true );
            _confirmPassFld.setVisible( true );
        }

        // The minimum size is taken from the content pane with every row visible; pack then sizes
        // the window to its preferred size.
        _minHeight = getContentPane().getPreferredSize( ).height;
        _minWidth = getContentPane().getPreferredSize( ).width;
        setSize( _minWidth, _minHeight );
        pack( );

        if( _passwordFld != null && ! passwordVisible ) {
            _passwordFld.setVisible( false );
            _confirmPassFld.setVisible( false );
        }
    }
    
    /**
     * Returns 0 on success or when the editor was cancelled, and a negative code per failure: -1
     * no resource, -2 no FILE_URL, -3 stream failed, -6 undecodable image, -5 temp file failed, -4
     * save failed, -7 URL failed. The button's listener ignores the value.
     */
    protected int editImageResource( )
    {
        //1. Check Input data
        if( _resInfo == null )
        {
            return -1;
        }
        // FILE_URL is a transient entry of the ResourceInfo, read with getTrans; a successful edit
        // replaces it with the URL of the temporary copy.
        URL url = (URL)_resInfo.getTrans( "FILE_URL" );
        if( url == null )
        {
            return -2;
        }
        System.out.println( "EIR - Processing FILE_URL = "+url );
            
        //2. Steal InputStream from URL
        InputStream is = null;
        // The stream is handed to ImageUtils.loadImage; a null result means the bytes could not be
        // read as an image.
        try {
            is = url.openStream( );
        }
        catch( IOException e ) {
            e.printStackTrace( );
            return -3; // Error reading original image file
        }
        
        //3. Load this into a BufferedImage
        BufferedImage bi = ImageUtils.loadImage( is );
        if( bi == null ) return -6;
        
        //4. Setup a DLG to display & edit
        CoreDialog cd = new CoreDialog( this, _i18N.getString( "Crop_Resize_DLG_Title" ), true );
        ImageEditorComponent iec = new ImageEditorComponent( );
        iec.setImage( bi );
        iec.showOkayCancelBtns( cd );
        iec.showBkgndAndClipartButtons( false );
        
        // Size suggestions come from numbered localized keys Crop_Resize_Background_Size_1, _2 and
        // so on, read until the first missing number. Each value is "width height", so "800 600"
        // becomes an 800 by 600 Dimension; a malformed value is logged and skipped but still
        // advances the number.
        String title = _i18N.getString( "Crop_Resize_Background_Size_Title");
        int iSize = 1;
        String size = "Crop_Resize_Background_Size_";
        String key  = null;
        String value = null;
        Dimension d = null;
        String[ ] values = null;
        Vector vSizes = new Vector( 4 );
        if( title != "Crop_Resize_Background_Size_Title" ) {
            while( true ) {
                key = size+iSize;
                if( ! _i18N.containsKey( key ) ) {
                    if( ! vSizes.isEmpty( ) ) {
                        iec.showSuggestions( title, vSizes );
                    }
                    break;
                }
                value = _i18N.getString( key );
                iSize++;
                values = value.split(  " " );
                try {
                    d = new Dimension(
                            Integer.parseInt( values[0].trim( ) ),
                            Integer.parseInt( values[1].trim( ) ) );
                    vSizes.add( d );
                } catch ( Exception xcp ) {
                    System.out.println( "Invalid Size for Background Suggestions: ["+  value +"]" );
                    xcp.printStackTrace( );
                }
            }
        }
        
        // Clip-art suggestions follow the same scheme under the Crop_Resize_Clipart_Size_ keys,
        // reusing the vector after clearing it.
        title = _i18N.getString( "Crop_Resize_Clipart_Size_Title");
        iSize = 1;
        size = "Crop_Resize_Clipart_Size_";
        key  = null;
        value = null;
        d = null;
        values = null;
        vSizes.removeAllElements();
        if( title != "Crop_Resize_Clipart_Size_Title" ) {
            while( true ) {
                key = size+iSize;
                if( ! _i18N.containsKey( key ) ) {
                    if( ! vSizes.isEmpty( ) ) {
                        iec.showSuggestions( title, vSizes );
                    }
                    break;
                }
                value = _i18N.getString( key );
                iSize++;
                values = value.split(  " " );
                try {
                    d = new Dimension(
                            Integer.parseInt( values[0].trim( ) ),
                            Integer.parseInt( values[1].trim( ) ) );
                    vSizes.add( d );
                } catch ( Exception xcp ) {
                    System.out.println( "Invalid Size for Clipart Suggestions: ["+  value +"]" );
                    xcp.printStackTrace( );
                }
            }
        }
        
        // Only the out-of-memory code has its own message; any other code shows the warning box
        // with empty text.
        iec.setErrorHandler( new 
            ImageEditorComponent.ImageEditorCompErrorHandler() {
                public void handleError( int error ) {
                    String message = "";
                    switch( error ) {
                        case ImageEditorComponent.ERROR_OUT_OF_MEMORY: message = _i18N.getString( "Crop_Resize_DLG_OutOfMemoryWarning" ); break;
                    };
                    CoreOptionPane.showMessage( _i18N.getString( "Crop_Resize_DLG_Warning_MSG_Title" ),
                        message, 
                        JOptionPane.INFORMATION_MESSAGE );
                }
            } 
        );
        cd.getContentPane( ).add( iec, BorderLayout.CENTER );
        cd.pack( );
        cd.centerOnScreen( );
        // Blocks here because the dialog is modal; afterwards the editor tells whether it closed
        // with OK.
        cd.setVisible( true );
        
        //5. Collect/Save changes if okay was pressed
        bi.flush( ); bi = null;
        // The original image was flushed, and bi now holds whatever image the editor ends with.
        bi = iec.getImage( );
        if( iec.exitedOK( ) && bi != null )
        {
            // Have to account for transparency
            String format = "jpg";
            if( bi.getColorModel( ).getTransparency( ) != Transparency.OPAQUE ) {
                format = "png"; // Transparency is used, so PNG must be saved
            }
            format = "png";
            
            //5.1 Creating filename
            String tempLocation = System.getProperty( "java.io.tmpdir" );
            // The temporary file is named after the resource plus the extension in java.io.tmpdir
            // and is deleted when the JVM exits; an existing file of that name is reused, because
            // createNewFile returns false rather than throwing in that case.
            File f = new File( tempLocation + File.separator + _resInfo.getResourceName( ) + "." + format );
            f.deleteOnExit( );
            try {
                f.createNewFile( );
            } catch( IOException e ) {
                f = null;
                bi.flush( );
                return -5; // Temp Filename problem!
            }
            
            //5.2 Save the buffered image to file
            if( bi != null ) 
            {
                System.out.println( "EIR - Saving resized image to : " + f.getAbsolutePath( ) );
                
                // The new size is taken from the edited image before saving and later becomes
                // _dimImage.
                Dimension dNew = new Dimension( bi.getWidth( ), bi.getHeight( ) ); 
                ImageUtils iu = new ImageUtils( );
                try {
                    iu.saveImage( f.getAbsolutePath( ), bi, format );
                } catch ( FileNotFoundException e ) {
                    bi.flush( );
                    return -4; // Saving new image file failed! Bad filename probably.
                }
                
                //5.3 Update the FILE_URL inside _resInfo
                try {
                    // The saved file's URL is stored in FILE_URL further down, only after the
                    // selector and size line have been updated.
                    url = SysUtils.toURL( f );
                } catch ( MalformedURLException e ) {
                    e.printStackTrace( );
                    return -7; // Constructing URL from File failed! Look at stack trace!
                }
                
                //5.4 Setting the mimetype
                if( format.equals( "jpg" ) ) {
                    _currentMimeType = _JPegMimeType; 
                } else {
                    _currentMimeType = _PNGMimeType;
                }
                // Setting the selector fires its item listener, which refreshes the hint, size
                // line and clip-art and resize controls for the new type.
                _mimeTypeSelector.setSelectedItem( _currentMimeType );

                //5.5 Updated the image dimensions
                _dimImage = dNew;
                String[] args = new String[] { ""+_dimImage.width, ""+_dimImage.height };
                _jlImageDim.setText( _i18N.getString( "Image_Dimension_Text", args ) );
            
                // An image of at most 128 by 128 after editing is marked as clip art, so 100 by
                // 128 ticks the box while 129 by 50 leaves it as it was.
                if(  _dimImage.width <= 128 &&  _dimImage.height <= 128 ) {
                    _clipArtCheckBox.setSelected( true );
                }
                
                // The ResourceInfo now points at the edited copy, which is what the caller uploads
                // or links.
                _resInfo.putTrans( "FILE_URL", url );
            }
            
            //5.6 Be sure the External Link Checkbox is off
            _linkToExternalFileBox.setEnabled( false );
            
            // The external-link box was disabled just before this return, so the edited copy
            // cannot be turned back into an external link.
            return 0; // OKAY :)
        }
        // A cancelled editor or a null image leaves the resource, selector and check boxes
        // unchanged.
        return 0; 
    }

    /**
     * Validation and result filling run on a new thread. Any failed check shows a message and
     * returns early, which leaves the dialog open and _selected unchanged so the user can correct
     * the input.
     */
    private void doOKBtnPressed() {
        new Thread() {
            public void run() {
                // validate the input fields
                //
                if( _isResourceLink ) {
                    // Resource links need a non-blank label; only the trimmed text is checked and
                    // stored.
                    String newLabel = _labelFld.getText().trim();
            
                    if( newLabel.length() == 0 ) {
                        CoreOptionPane.showMessage( _thisDlg,
                           _i18N.getString("noLabel"),
                           _i18N.getString("enterLabel"),
                           JOptionPane.ERROR_MESSAGE );
                        return;
                    }
                }

                // The trimmed name must be non-empty and pass isResourceNameValid, so ".notes",
                // "notes." or "a/b" are rejected with the localized list of invalid characters.
                String newName = _resourceNameFld.getText().trim();
                String errMsg = null;

                if( newName.length() == 0 ) {
                    errMsg = _i18N.getString("noName");
                }
                else if( ! isResourceNameValid( newName ) ) {
                    String[] args = new String[] { _i18N.getString( "invalidCharacters" ) };
                    errMsg = _i18N.getString( "nameContainsInvalidCharacter", args );
                }

                // Only the first failing name rule is reported; nothing in the result has been
                // written yet.
                if( errMsg != null ) {
                    CoreOptionPane.showMessage( _thisDlg,
                       _i18N.getString( "invalidName" ), errMsg, JOptionPane.ERROR_MESSAGE );
                    return;
                }
            
                // The admin check may rewrite _projectAclInfo and the admin fields before the rest
                // of the result is filled, and returns false after showing its own message.
                if( ! checkAdministrator() )
                    return;
                
                // perform additional validation
                if( _isNewFolder && _homeFolderCheckBox.isSelected()) {
                    // A new home folder needs a valid e-mail, which is stored in _result._email;
                    // the author e-mail, when author fields exist, is written later and would
                    // overwrite it.
                    if( !UserInfo.isEmailAddressValid( _homeFolderEmail.getText( ).trim( ) ) ) {
                        CoreOptionPane.showMessage( _thisDlg,
                                _i18N.getString( "invalidEmailTitle" ),
                                _i18N.getString( "invalidHomeFolderEmailText" ),
                                JOptionPane.ERROR_MESSAGE );
                        return;
                    } else {
                        // Ok, Work is done let's stash this
                        _result._email = _homeFolderEmail.getText( ).trim( );
                    }
                }                

                // populate the resulting Properties object
                //
                if( _isResourceLink ) {
                    // The group is taken from the selected TypeLabel's raw key, not its displayed
                    // name.
                    _result._label = _labelFld.getText().trim();
                    _result._resourceGroupType = ((TypeLabel) _rgSelector.getSelectedItem()).getTypeString();
                }

                // Reported for every shape; outside the home-folder layout it is just the
                // isHomeFolder value given to the constructor.
                _result._homeFolder = _homeFolderCheckBox.isSelected();
                _result._resourceName = newName;
                _result._description = _descriptionArea.getText().trim();
                // Keywords are split on commas and trimmed, so "a, b" becomes [a, b].
                _result._keywords    = getKeywords( _keywordsArea.getText().trim() );
                // The selector is always present, so a MIME key is returned even for shapes where
                // the type row was not laid out.
                _result._resourceMIMEType = ((TypeLabel) _mimeTypeSelector.getSelectedItem()).getTypeString();
                
                // Cleared first so that the rebuilt value starts fresh on each OK press.
                _result._resourceOtherTypeInfo = null;
                
                // CLIP_ART is dropped from the entries and appended once at the end if the box is
                // ticked, so the marker does not repeat.
                if (_OtherTypeInfo != null && _OtherTypeInfo.length > 0) {
                    // For example entries [CLIP_ART, img-dim_640_480] give
                    // "img-dim_640_480|CLIP_ART" with the box ticked and "img-dim_640_480" with it
                    // clear, while a lone CLIP_ART entry with the box clear gives null.
                    for (int i=0; i < _OtherTypeInfo.length; i++) {
                        if (_OtherTypeInfo[i].equalsIgnoreCase( "CLIP_ART" )) continue;
                        _result._resourceOtherTypeInfo = (_result._resourceOtherTypeInfo == null)
                            ? _OtherTypeInfo[i] : _result._resourceOtherTypeInfo + "|" + _OtherTypeInfo[i];
                    }
                }
                                
                if( _clipArtCheckBox != null && _clipArtCheckBox.isSelected( ) ) {
                    if( _result._resourceOtherTypeInfo != null ) {
                        _result._resourceOtherTypeInfo += "|CLIP_ART";
                    } else {
                        _result._resourceOtherTypeInfo = "CLIP_ART";
                    }
                }
                
                _result._projectAclInfo = _projectAclInfo;
                // The root map is reported only for knowledge models; an unticked box gives null
                // even when a map was chosen.
                _result._rootMapRef     = _knowledgeModelCheckBox.isSelected() ? _rootMapRef : null;
                // Both check boxes always exist, so their states are reported even when they were
                // not laid out.
                _result._externalLink = _linkToExternalFileBox.isSelected();
                _result._copyResourceToServer = _copyResourceToServerBox.isSelected();

                // The locale is copied only when the selector is enabled; otherwise it stays the one given.
                if( _localeSelector.isEnabled() )
                    _result._locale =
                       ((LocaleListItem) _localeSelector.getSelectedItem())._locale;

                // Admin values are reported only when the new-folder admin rows were created.
                if( _cacheAdminBox != null ) {
                    _result._cacheAdmin = _cacheAdminBox.isVisible() &&
                       _cacheAdminBox.isEnabled() && _cacheAdminBox.isSelected();

                    // _admin holds the account of a password-based admin, or null when the admin
                    // is a principal, because setAdmin(Principal) and the principal path of
                    // checkAdministrator clear it.
                    _result._admin = _existingAdmin;
                }

                // Author fields exist only for shapes built with a non-null author.
                if( _authorFld != null ) {
                    _result._author = _authorFld.getText().trim();
                    _result._organization = _organizationFld.getText().trim();
                    _result._email = _emailFld.getText().trim();
                }

                // show the user that the information they entered is valid
                //
                _selected = OK_SELECTED;
                // _selected is set before hiding so the blocked showDlg call returns OK_SELECTED.
                setVisible( false );
            }
        }.start();
    }

    /**
     * Returns a Properties object with all the relevant properties entered by the user.
     * @return a Properties object with all the relevant properties entered by the user
     */
    public Properties getInput() {
        // Returns the same result object the dialog fills in; after Cancel it still holds the
        // constructor's header, footer and locale and any values a previous OK stored.
        return _result;
    }

    /**
     * Shows the dialog.
     * @return OK_SELECTED or CANCEL_SELECTED depending on the button the user selected
     */
    public int showDlg( )
    {
        // Reset before showing, so a dialog shown again after an earlier OK does not report OK
        // when the user cancels.
        _selected = CANCEL_SELECTED;
        setVisible( true );

        return( _selected );
    }//showDlg()

    /**
     * Returns a vector of tokens from the supplied keyworks string.
     * @return a vector of tokens from the supplied keyworks string.
     */
    public static Vector getKeywords( String keywordsStr ) {
        // parse out each keyword
        Vector keywords = new Vector();
        // Splits on commas and trims each piece; StringTokenizer skips empty pieces between
        // adjacent commas, so "a,,b" gives [a, b], while "a, ,b" gives [a, empty string, b].
        StringTokenizer tokenizer = new StringTokenizer( keywordsStr, "," );

        while( tokenizer.hasMoreTokens() )
           keywords.addElement( (tokenizer.nextToken()).trim() );

        return( keywords );
    }//getKeywords()

    /**
     * Returns a string of keywords separated by commas: <keyword>,<keyword>, ... ,<keyword>.
     * @return a string of keywords separated by commas
     */
    public static String getKeywordsStr( Vector keywords ) {
        // Joins with comma and space, so [a, b] gives "a, b"; a null or empty vector gives an
        // empty string.
        String keywordsStr = "";

        // convert vector to a string
        if( keywords != null ) {
            for( int i = 0; i < keywords.size(); i++ ) {
                keywordsStr += (String) keywords.elementAt( i );

                if( i + 1 < keywords.size() )
                    keywordsStr += ", ";
            }
        }

        return( keywordsStr );
    }//getKeywordsStr()

    /**
     * Determines if a given resource name would be a valid resource name.  This includes
     * checking for invalid characters like '\', '/' or ':'.
     *
     * @param name the proposed name to validate
     * @return true if this is a valid resource name, else false
     */
    public static boolean isResourceNameValid( String name ) {
        // Empty names and names starting or ending with a dot are refused, so ".x" and "x." both
        // fail.
        if( name.length() == 0 )
           return( false );

        if( name.startsWith( "." ) )
           return( false );

        if( name.endsWith( "." ) )
           return( false );
           
        // The invalid set comes from the localized string; when the returned text contains the key
        // name itself, the built-in set of backslash, slash, colon, star, question mark, double
        // quote, angle brackets, bar, hash and percent is used instead.
        String invalidChars = _i18N.getString( "invalidCharacters" );
        
        if( invalidChars.indexOf( "invalidCharacters" ) != -1 )
        {
            invalidChars = "\\/:*?\"<>|#%";
        }
        
        char[] chars = new char[name.length()];
        name.getChars( 0, name.length(), chars, 0 );

        // Any single character from the set makes the name invalid, so "a:b" fails on the colon.
        for( int i = 0; i < chars.length; i++ ) {
            if( -1 != invalidChars.indexOf( chars[i]) )
               return false;
        }

        return( true );
    }

    /**
     * Returned by cleanupInvalidResourceName whenever nothing usable remains of the input.
     */
    protected static String EMPTY_CLEAN_NAME = "empty";
    /** 
     * Trim and clean up the specified new Resource Name string.
     * @param  name The string intended for the new Resource name. 
     * @return The trimmed Resource name (or EMPTY_CLEAN_NAME) containing no prohibited characters.
     */
    public static String cleanupInvalidResourceName( String    name )
    {
        // A null or empty input yields EMPTY_CLEAN_NAME without further checks.
        String cleanName = name;
        if( (cleanName == null) || (cleanName.length() == 0) )
        {
            return EMPTY_CLEAN_NAME;
        }
        // Strips leading then trailing dots one at a time, so "..a." ends as "a", and a name of
        // dots only, such as "...", ends as EMPTY_CLEAN_NAME.
        while (cleanName.startsWith( "." ))
        {
            if( cleanName.length() <= 1 )
            {
               return EMPTY_CLEAN_NAME;
            }
            cleanName = cleanName.substring( 1 );
        }
            
        while (cleanName.endsWith( "." ))
        {
            if( cleanName.length() <= 1 )
            {
               return EMPTY_CLEAN_NAME;
            }
            cleanName = cleanName.substring( 0, cleanName.length() - 1 );
        }
            
        // Same invalid set and fallback as isResourceNameValid, so a cleaned name uses the
        // characters that validation checks.
        String invalidChars = _i18N.getString( "invalidCharacters" );
        
        if( invalidChars.indexOf( "invalidCharacters" ) != -1 )
        {
            invalidChars = "\\/:*?\"<>|#%";
        }
        char[] chars = new char[cleanName.length()];
        cleanName.getChars( 0, cleanName.length(), chars, 0 );
        // Invalid characters become spaces and the result is trimmed, so "a/b:" gives "a b", while
        // a name made only of invalid characters gives EMPTY_CLEAN_NAME.
        for( int i = 0; i < chars.length; i++ ) 
        {
            if( -1 != invalidChars.indexOf( chars[i]) )
               chars[i] = ' ';
        }
        cleanName = new String(chars).trim();
        if( cleanName.length() == 0 )
           cleanName = EMPTY_CLEAN_NAME;
        return cleanName;

    }

    /**
     * Return a user friendly list of invalid characters.
     * @return a user friendly list of invalid characters.
     */
    public static String getInvalidCharacterStringForDisplay() {    
        // Built-in set when the localized string contains its own key name, matching the fallback
        // used by the two name checks.
        String invalidChars = _i18N.getString( "invalidCharacters" );

        if (invalidChars.indexOf( "invalidCharacters" ) != -1 ){
            return "\\ / : * ? \" < > | # %";
        }
        // Puts a single space between characters, so slash and colon become "/ :".
        StringBuffer displayChars = new StringBuffer();
        for (int i = 0; i < invalidChars.length(); i++) {
            if( i != 0 ) displayChars.append( " " );
            displayChars.append( invalidChars.charAt( i ) );
        }
        
        return displayChars.toString( );
    }

    /**
     * Reflects the background radio button's last state and stays false when background use was
     * not offered.
     */
    public boolean useAsBackground() {
        return _bUseAsBackground;
    }
    
    /**
     * Plain holder filled by the OK thread; fields not set for a given shape keep their defaults,
     * except header, footer and locale, which the constructor sets from its arguments and which
     * may therefore be null.
     */
    public class Properties 
    {
        public Properties()
        {
        }
        
        public String _label;
        public String _resourceName;
        public String _resourceMIMEType;
        public String _resourceOtherTypeInfo;
        public String _description;
        public Vector _keywords;
        public String _resourceGroupType = null;
        public ProjectAclInfo _projectAclInfo = null;
        /**
         * Set by the ACL fetch to the object returned by the server, while _projectAclInfo holds
         * the clone the user edits.
         */
        public ProjectAclInfo _origProjectAclInfo = null;
        public ResourceReference _rootMapRef = null;
        public String _author;
        public String _organization;
        public String _email;
        public Locale _locale = null;     // the newly entered locale
        public boolean _externalLink;      // are we linking to an external file?
        /**
         * Empty by default but replaced by the constructor's header and footer arguments, so a
         * dialog without them reports null.
         */
        public String _header = "";
        public String _footer = "";
        /**
         * True only when the cache-admin box was visible, enabled and ticked on OK.
         */
        public boolean _cacheAdmin = false;
        /**
         * Account name of a password-based admin, or null for a principal admin.
         */
        public String _admin;
        public boolean _copyResourceToServer = false;
        public boolean _homeFolder = false;
    }//Properties class
    
    /**
     * Shared static bundle for every text in this class, including the static name helpers and the
     * header/footer strings.
     */
    protected static I18N _i18N = new I18N( 
        "nlk.util.resourceChoosers.encodings.EditLinkDialog" );

    /**
     * This setter and the three below ignore a control that the current dialog shape did not
     * create.
     */
    public void setLabelEnabled( boolean bEnabled ) {
        if( _labelFld != null ) _labelFld.setEnabled( bEnabled );
    }
    
    public void setResourceNameEnabled( boolean bEnabled ) {
        if( _resourceNameFld != null ) _resourceNameFld.setEnabled( bEnabled );
    }
    
    public void setMimeTypeEnabled( boolean bEnabled ) {
        if( _mimeTypeSelector != null ) _mimeTypeSelector.setEnabled( bEnabled );
    }
    
    public void setRGSelectorEnabled( boolean bEnabled ) {
        if( _rgSelector != null ) _rgSelector.setEnabled( bEnabled );
    }
    
    private boolean _directoryEnabled = false;

    private boolean _inherit;
    private boolean _showInherit;

    /**
     * Starts as CANCEL_SELECTED and is reset by showDlg; only the OK thread sets OK_SELECTED.
     */
    private int _selected = CANCEL_SELECTED;

    private JTextField _labelFld;

    private JTextField _resourceNameFld;

    private JTextArea _descriptionArea;

    private JTextArea _keywordsArea;

    /**
     * Created for every shape, even when not laid out, because the OK thread always reads its
     * selection.
     */
    private JComboBox _mimeTypeSelector;

    /**
     * Always created; whether it is enabled decides if the OK thread copies its locale into the
     * result.
     */
    private JComboBox _localeSelector;

    private JComboBox _rgSelector = null;

    private JCheckBox _knowledgeModelCheckBox;

    /**
     * Incoming other-type info split on bars, or null when none was given; it is rebuilt into the
     * result on OK with CLIP_ART handled separately.
     */
    private String[] _OtherTypeInfo = null;

    private JCheckBox _clipArtCheckBox = null;

    /**
     * Width and height from the img-dim_ entry, updated after a crop/resize; null disables
     * resizing.
     */
    private Dimension _dimImage = null;

    /**
     * Created at field initialization so the constructor and listeners can use it even before or
     * without the editable branch.
     */
    private JLabel _jlImageDim = new JLabel( );
    /**
     * Placeholder button; the editable, non-alias branch replaces it with the real crop/resize
     * button.
     */
    private JButton _jbResizeImage = new JButton( "Resize" );
    
    /**
     * Created at field initialization so the constructor can seed header, footer and locale before
     * anything else.
     */
    private Properties _result = new Properties();

    private String _fileExt;

    private int _minWidth = 0;
    private int _minHeight = 0;

    /**
     * Working ACL copy: given by the folder constructor or fetched and cloned by
     * GetProjectAclThread, replaced by the ACL dialog's result, and copied to the result on OK.
     */
    private ProjectAclInfo _projectAclInfo;

    /**
     * Decides whether the OK thread requires and stores a label and a resource group.
     */
    private boolean _isResourceLink;

    private JLabel _descriptionInfo;

    /**
     * May be null, which disables the access-control button and leaves out the root-map rows.
     */
    private FolderFetcher _ff;

    private ResourceReference _folderRef;
    /**
     * Current root-map choice, changed by the select and reset buttons and reported only for
     * knowledge models.
     */
    private ResourceReference _rootMapRef;
    private JTextField _rootMapValueFld;
    private JButton _rootMapSelectBtn;
    private JButton _rootMapResetBtn;
    private JLabel _rootMapLbl;

    private JTextField _authorFld = null;
    private JTextField _organizationFld;
    private JTextField _emailFld;
    private CoreDialog _thisDlg;
    private CoreWnd  _parent;

    /**
     * Set late in the constructor from isFolder and a null creator; listeners fired before that
     * point see false.
     */
    private boolean _isNewFolder;
    
    /**
     * Original type label; the change warning compares the selection against it by identity, and a
     * successful resize moves it to the PNG or JPEG label.
     */
    private TypeLabel _currentMimeType = null;
    private TypeLabel _JPegMimeType = null;
    private TypeLabel _PNGMimeType = null;
    /**
     * Written by the background radio button's change listener and read through useAsBackground.
     */
    private boolean _bUseAsBackground = false;
    private JRadioButton _rbBackground = null;

    /**
     * Replaced in the constructor before any listener can run, so later code does not see the null
     * initial value.
     */
    private JCheckBox _linkToExternalFileBox = null;
    
    private JTextField _adminFld;
    private JLabel _passwordLbl;
    private JLabel _confirmPassLbl;
    private JPasswordField _passwordFld;
    private JPasswordField _confirmPassFld;
    /**
     * setAdmin and checkAdministrator set one of this field and _existingPrincipal and clear the
     * other, except the dummy_owner case of setAdmin, which leaves both as they were.
     */
    private String _existingAdmin;
    private Principal _existingPrincipal;

    /**
     * Static cache shared by all dialogs; filled the first time a dialog is built.
     */
    private static Vector _localeList = null;
    
    private JButton _btnChangeHeaderFooter = null;
    
    /**
     * Created only with the new-folder admin rows, so the OK thread checks it for null.
     */
    private JCheckBox _cacheAdminBox;
    private JButton _selectAdminBtn;
    
    private JCheckBox _copyResourceToServerBox = null;
    
    /**
     * Writes position and span into the shared constraints before adding, so insets, fill, anchor
     * and weights set earlier carry over to every later call until changed.
     */
    private void add( Component c, GridBagConstraints gbc, int x, int y, int w,
       int h, Container p )
    {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        p.add( c, gbc );
    }

    /**
     * Returns true when there are no admin rows or the admin field is read-only; otherwise a blank
     * account is refused, and the typed admin is written into _projectAclInfo.
     */
    private boolean checkAdministrator()
    {
       if( _adminFld != null )
       {
          // A read-only admin field means a guest-style account set by setAdmin, which needs no
          // further checks.
          if( ! _adminFld.isEditable() )
             return true;

          String account = _adminFld.getText().trim();

          if( account.isEmpty() ) {
             CoreOptionPane.showMessage( this,
                _i18N.getString("missingAdminTitle"),
                _i18N.getString("missingAdminText"),
                JOptionPane.ERROR_MESSAGE );
             return false;
          }

          // Hidden password fields mean principal mode: the name still matching the current
          // principal's display id is accepted as is, otherwise it is resolved through
          // ACLEntryDialog, where null aborts.
          if( ! _passwordFld.isVisible() ) {
             // we currently only allow setting the owner of the project
             // by explicitly setting it via the ACL dialog
             //
             if( _existingPrincipal != null && account.equals( ACLDialog.getUserIdForDisplay( _existingPrincipal ) ) )
                 return true;

             Principal p =
                ACLEntryDialog.getPrincipal( account, _folderRef.getServerId(), _ff, this );

             if( p == null )
                return false;

             Vector existingPerms;

             // As in the search button, the owner permissions move from the old principal or the
             // dummy_owner placeholder to the new principal.
             if( _existingPrincipal != null )
                existingPerms = _projectAclInfo.removeEntry( _existingPrincipal );
             else
                existingPerms = _projectAclInfo.removeEntry( "dummy_owner" );

             _projectAclInfo.addEntry( p, existingPerms );
             _existingPrincipal = p;
             _existingAdmin = null;
          }
          else {
             // Password mode: ACLDialog checks the account and both password entries, then the old
             // account's entry is replaced by one with the new account, password and the same
             // permissions.
             String password = _passwordFld.getText().trim();

             if( ! ACLDialog.checkAccountPassword( this, account,
                password, _confirmPassFld.getText().trim(), "Admin" ) )
                return false;

             Vector adminPerms =
                _projectAclInfo.removeEntry( _existingAdmin );

             _projectAclInfo.addEntry( account, password, adminPerms );
             _existingAdmin = account;
          }
       }

       return true;
    }

    /**
     * Fetches the folder's ACL behind an indeterminate progress dialog; _folderRef and _ff must be
     * set, which holds because the access button is only enabled with a FolderFetcher.
     */
    private class GetProjectAclThread extends SwingWorker
    {
        public GetProjectAclThread()
        {
        }

        public Object construct()
        {
            CoreProgressDialog dlg =
               new CoreProgressDialog( _i18N.getString("getACLTitle"),
                                       _i18N.getString("getACLText"), "",
                                       CoreProgressDialog.TYPE_INDETERMINATE, _parent, true );

            dlg.showDialog( 0, true, 1 );

            try
            {
                ProjectAclInfo aclInfo = _ff.getProjectAclInfo(
                   _folderRef.getServerId(), _folderRef.getResourceId(), dlg );

                dlg.dispose();
                return( aclInfo );
            }
            catch( ResioXcp xcp )
            {
                dlg.dispose();

                // Access-denied errors return null without a message, other errors show one first;
                // either way finished opens nothing.
                if( xcp.getCode() != ResioXcp.ACCESS_DENIED )
                    CoreOptionPane.showMessage( _parent,
                       _i18N.getString("projectAclErrorTitle"),
                       _i18N.getString("projectAclErrorText") + ": " + ResioXcpHelper.getErrorMsg( xcp ),
                       JOptionPane.INFORMATION_MESSAGE );

                return( null );
            }
        }

        public void finished()
        {
            // The fetched object, or null after a failure.
            ProjectAclInfo result = (ProjectAclInfo) getValue();

            if( result != null )
            {
                // The user edits a clone, while the fetched object is kept in _origProjectAclInfo
                // of the result.
                _projectAclInfo =
                    (ProjectAclInfo) result.clone();

                _result._origProjectAclInfo = result;
                showACLDialog();
            }
        }
    }

    private void showACLDialog()
    {
        // Runs on a new thread so that the admin check and the modal ACL dialog do not run inside
        // the button's event handler.
        new Thread()
        {
            public void run()
            {
                boolean showInherit;

                // showInherit is true without a folder reference, and otherwise true unless the
                // server id equals the project id; ACLDialog receives its negation.
                if( _folderRef == null )
                    showInherit = true;
                else
                    showInherit =
                        ! _folderRef.getServerId().equals( _folderRef.getProjectId() );

                String name = _resourceNameFld.getText().trim();

                // A new folder without a name yet is shown under the localized new-folder name.
                if( _isNewFolder && name.length() == 0 )
                    name = _i18N.getString("newFolder");

                // The typed admin is committed into the ACL first so the ACL dialog starts from
                // it; a failed check does not open the dialog.
                if( ! checkAdministrator() )
                    return;

                ACLDialog dialog =
                   new ACLDialog( name, _projectAclInfo, _ff, _folderRef,
                      ! showInherit, _isNewFolder, _parent );

                // Home folders always force inheritance in the ACL dialog.
                if( _homeFolderCheckBox.isSelected() )
                    dialog.setForceInherit( true );

                dialog.centerOnScreen();

                // Cancel in the ACL dialog keeps the previous _projectAclInfo.
                if( dialog.showDlg() == ACLDialog.OK_SELECTED )
                {
                    _projectAclInfo = dialog.getResult();

                    if( _adminFld != null )
                    {
                        // The user might have changed the admin, check for this!
                        //
                        Hashtable table = _projectAclInfo.getAllEntriesContainingPermission( "admin" );
                        boolean adminChanged = true;

                        if( _existingPrincipal != null )
                        {
                            if( table.containsKey( _existingPrincipal ) )
                                adminChanged = false;
                        }
                        else if( _existingAdmin != null && table.containsKey( _existingAdmin ) )
                            adminChanged = false;

                        // Principal keys go through the principal setAdmin; account names are
                        // turned back into their AccountPassword first.
                        if( adminChanged )
                        {
                            Object key = table.keys().nextElement();

                            if( key instanceof Principal )
                                setAdmin( (Principal) key );
                            else
                            {
                                String account = (String) key;
                                setAdmin( _projectAclInfo.getAccountPasswordForEntry( account ) );
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Principal mode: the display id is shown editable, the password rows are hidden and the
     * search button is shown.
     */
    private void setAdmin( Principal p )
    {
        _adminFld.setEditable( true );
        String name = ACLDialog.getUserIdForDisplay( p );
        _adminFld.setText( name );
        _existingAdmin = null;
        _existingPrincipal = p;
        showAdminComponents( false );
    }

    /**
     * true shows the password rows and cache box and hides the search button; false does the
     * opposite.
     */
    private void showAdminComponents( boolean standardMode )
    {
        _passwordLbl.setVisible( standardMode );
        _confirmPassLbl.setVisible( standardMode );
        _passwordFld.setVisible( standardMode );
        _confirmPassFld.setVisible( standardMode );
        _cacheAdminBox.setVisible( standardMode );

        if( _selectAdminBtn != null )
           _selectAdminBtn.setVisible( ! standardMode );
    }

    /**
     * Three cases by account: dummy_owner gives a blank field in principal-style layout; a guest
     * account whose password equals its name is read-only; any other account uses password mode
     * with both fields filled.
     */
    private void setAdmin( AccountPassword ap )
    {
        _adminFld.setEditable( true );

        // The dummy_owner placeholder blanks the field but leaves _existingAdmin and
        // _existingPrincipal as they were.
        if( ap._account.equals( "dummy_owner" ) )
        {
            _adminFld.setText( "" );

            showAdminComponents( false );
        }
        else if( ( ap._account.equals( "guest" ) || ap._account.equals( "directory_guest" ) ) &&
                 ap._account.equals( ap._password ) )
        {
            // Guest accounts are shown read-only with the password rows hidden, so
            // checkAdministrator accepts them without any checks.
            _adminFld.setText( ACLDialog.getUserIdForDisplay( ap._account ) );
            _passwordLbl.setVisible( false );
            _confirmPassLbl.setVisible( false );
            _passwordFld.setVisible( false );
            _confirmPassFld.setVisible( false );
            _cacheAdminBox.setVisible( false );
            _adminFld.setEditable( false );
            _passwordFld.setText( ap._password );
            _confirmPassFld.setText( ap._password );
            _existingAdmin = ap._account;
            _existingPrincipal = null;
        }
        else
        {
            // Both password fields get the stored password, so confirming without changes passes
            // the password check.
            _adminFld.setText( ACLDialog.getUserIdForDisplay( ap._account ) );
            _passwordFld.setText( ap._password );
            _confirmPassFld.setText( ap._password );
            _existingAdmin = ap._account;
            _existingPrincipal = null;

            showAdminComponents( true );
        }
    }

    /**
     * Class for use with displaying readable mime type information in 
     * the _mimeTypeSelector combo box
     */
    public static class TypeLabel extends JLabel implements Comparable
    {
        /**
         * Holds the raw MIME or group key, while the displayed text is the friendly name used for
         * sorting.
         */
        private String _typeStr;
        
        public TypeLabel( ) {}
        public TypeLabel( String name, Icon icon, int orient, String typeStr )
        {
            super( name, icon, orient );
            _typeStr = typeStr;
        }
        
        public String getTypeString( ) { return _typeStr; }
        /**
         * Orders by displayed text, falling back to toString for other objects; Collections.sort
         * on the type and group lists relies on this.
         */
        public int compareTo( Object o ) {
            if( o instanceof TypeLabel ) {
                return getText( ).compareTo( ((TypeLabel)o).getText( ) );    
            }
            return getText( ).compareTo( o.toString( ) );
            
        }
    }
    
    /**
     * Combo item whose toString is the display name, so the combo box shows it without a renderer,
     * and which sorts by that same name.
     */
    private class LocaleListItem implements Comparable
    {
        public Locale _locale = null;
        public String _displayName = "";

        public LocaleListItem()
        {
        }

        public String toString()
        {
           return( _displayName );
        }

        /**
         * Compares against the other object's toString, which for another item is its display
         * name.
         */
        public int compareTo( Object o )
        {
           return( _displayName.compareTo( o.toString() ) );
        }
    }
    
    // Concept Map Header and Footer editing
    public class HeaderFooterDLG extends CoreDialog 
            implements ActionListener
    {
        /**
         * Modal editor for two single-line texts; showDLG blocks and returns BTN_OK only when Ok
         * was pressed.
         */
        public static final int BTN_CANCEL = 0;
        public static final int BTN_OK = 1;
        
        /**
         * Stays BTN_CANCEL unless Ok is pressed; closing the window also leaves it unchanged.
         */
        public int iRetVal = BTN_CANCEL;
        
        protected String sHeader = null;
        protected String sFooter = null;
        
        protected JButton bOk = new JButton( "Ok" );
        protected JTextField jtfHeader = new JTextField( 33 );
        protected JTextField jtfFooter = new JTextField( 33 );
        
        /**
         * The title and labels come from the static strings loaded by i18NTextStrings, which the
         * outer dialog's constructor has already run.
         */
        public HeaderFooterDLG( CoreWnd coreWnd, String header, String footer ) {
            super( coreWnd, true );
            setTitle( sHF_Title );
            
            sHeader = header;
            sFooter = footer;
            
            // Placeholder size; the window is packed once it opens.
            setSize( 100, 100 );

            initComponents( );

            centerOnCoreWnd( );
            

            // Once the window opens it is packed, fixed in size, and the header text is selected
            // and focused for quick replacement.
            addWindowListener(
                new java.awt.event.WindowAdapter()
                    {
                        public void windowOpened(java.awt.event.WindowEvent e)
                        {
    
                            pack();
    
                            setResizable( false );
    
                            if( jtfHeader != null ) {
                                jtfHeader.selectAll();
                                jtfHeader.requestFocus();
                            }
                        }
                    }
            );
        }
        
        /**
         * A null header or footer is shown as an empty field.
         */
        protected void initComponents( ) {
        
            JLabel jlHeaderLabel = new JLabel( sHF_HeaderLabel );
            Font fLarge = jlHeaderLabel.getFont( );
            // Derives 11- and 9-point fonts from the label's font family and style; only the
            // 9-point font is applied, to the two info lines.
            fLarge = new Font( fLarge.getName( ), fLarge.getStyle( ), 11 );
            Font fSmall = new Font( fLarge.getName( ), fLarge.getStyle( ), 9 );
            jlHeaderLabel.setBorder( BorderFactory.createEmptyBorder( 0,0,0,11 ) );
            jtfHeader.setText( sHeader == null ? "" : sHeader );
            JLabel jlHeaderInfo = new JLabel( sHF_HeaderInfo );
            jlHeaderInfo.setBorder( BorderFactory.createEmptyBorder( 5,0,10,0 ) );
            jlHeaderInfo.setFont( fSmall );
            
            JLabel jlFooterLabel = new JLabel( sHF_FooterLabel );
            jlFooterLabel.setBorder( BorderFactory.createEmptyBorder( 0,0,0,11 ) );
            jtfFooter.setText( sFooter == null ? "" : sFooter );
            JLabel jlFooterInfo = new JLabel( sHF_FooterInfo );
            jlFooterInfo.setBorder( BorderFactory.createEmptyBorder( 5,0,18,0 ) );
            jlFooterInfo.setFont( fSmall );
            
            JPanel pTextPanel = new JPanel( new GridBagLayout( ) );
            GridBagConstraints gbc = new GridBagConstraints( );
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.weightx = 0;
            gbc.weighty = 1;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.gridx = 0;
            gbc.gridy = 0;
            pTextPanel.add( jlHeaderLabel, gbc );
            gbc.gridx = 0;
            gbc.gridy = 2;
            pTextPanel.add( jlFooterLabel, gbc );
            gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            gbc.gridx = 1;
            gbc.gridy = 0;
            pTextPanel.add( jtfHeader, gbc );
            gbc.gridx = 1;
            gbc.gridy = 1;
            pTextPanel.add( jlHeaderInfo, gbc );
            gbc.gridx = 1;
            gbc.gridy = 2;
            pTextPanel.add( jtfFooter, gbc );
            gbc.gridx = 1;
            gbc.gridy = 3;
            pTextPanel.add( jlFooterInfo, gbc );
            
            JButton bCancel = new JButton( sHF_Cancel );
            bCancel.setActionCommand( "Cancel" );
            bCancel.addActionListener( this );
            bOk.setText( sHF_Ok );
            // Ok is marked default-capable; it also gets a minimum width of 69 pixels.
            bOk.setDefaultCapable( true );
            bOk.setActionCommand( "Ok" );
            bOk.addActionListener( this );
            bOk.setMinimumSize( new Dimension( 69, 10 ) );
            
            JPanel pButtonPanel = new JPanel( new BorderLayout( ) );
            pButtonPanel.add( bOk, BorderLayout.WEST );
            pButtonPanel.add( new JLabel( "  " ) );
            pButtonPanel.add( bCancel, BorderLayout.EAST );
            
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.gridx = 2;
            gbc.gridy = 4;
            pTextPanel.add( pButtonPanel, gbc );
            
            JPanel pMain = new JPanel( new BorderLayout( ) );
            pMain.setBorder( 
                    BorderFactory.createEmptyBorder( 13, 13, 13, 13) );
            pMain.add( pTextPanel );
            
            getContentPane( ).setLayout( new BorderLayout( ) );
            getContentPane( ).add( pMain );
        }
        
        /**
         * Blocks because the dialog is modal, then returns the button result set in
         * actionPerformed.
         */
        public int showDLG( ) {
            setVisible( true );
            return iRetVal;
        }
        
        public String getHeader( ) {
            return sHeader;
        }
        
        public String getFooter( ) {
            return sFooter;
        }
        
        /**
         * Both buttons close the dialog; only Ok copies the texts and sets the return value.
         */
        public void actionPerformed( ActionEvent e ) {
            if( e.getActionCommand( ).equalsIgnoreCase( "Ok" ) ) {
            
                sHeader = jtfHeader.getText( );
                sFooter = jtfFooter.getText( );
                // Blank or whitespace-only text becomes null, so the caller can tell an empty
                // header from a set one.
                if( sHeader.trim( ).length( ) <= 0 ) sHeader = null;
                if( sFooter.trim( ).length( ) <= 0 ) sFooter = null;
                
                iRetVal = BTN_OK;
            }
            dispose( );
        }
    }
    /**
     * Static English defaults are used until the first dialog loads the localized strings; the
     * flag makes that loading happen once.
     */
    protected static boolean bi18NDone = false;
    protected static String sHF_Title = "Header and Footer";
    protected static String sHF_HeaderLabel = "Header";
    protected static String sHF_HeaderInfo = "This text will be displayed at the top of the screen";
    protected static String sHF_FooterLabel= "Footer";
    protected static String sHF_FooterInfo= "This text will be displayed at the bottom of the screen";
    protected static String sHF_Cancel = "Cancel";
    protected static String sHF_Ok = "Ok";
    protected static String sHF_BtnLabel = "Edit Header and Footer";
    
    /**
     * Copies the localized texts into the static fields and sets the flag last.
     */
    protected static void i18NTextStrings( ) {
        if( bi18NDone ) return;
        
        sHF_Title = _i18N.getString( "DLG_Title" );
        sHF_HeaderLabel = _i18N.getString( "Header_Label_Text" );
        sHF_HeaderInfo = _i18N.getString( "Header_Info_Text" );
        sHF_FooterLabel = _i18N.getString( "Footer_Label_Text" );
        sHF_FooterInfo = _i18N.getString( "Footer_Info_Text" );
        sHF_Cancel = _i18N.getString( "cancel" );
        sHF_Ok = _i18N.getString( "ok" );
        sHF_BtnLabel = _i18N.getString( "editHeaderFooter" );
        
        bi18NDone = true;
    }

    
    /**
     * Renders any JLabel value by copying its icon and text into this one reused label, using
     * system highlight colours when selected and forcing the preferred height to the given pixel
     * count while keeping the width.
     */
    public static class MyCellRenderer extends JLabel implements ListCellRenderer
    {
        private int _height;

        public MyCellRenderer( int cellHeight )
        {
            _height = cellHeight;
        }

        // This is the only method defined by ListCellRenderer.  We just reconfigure 
        // the Jlabel each time we're called.         
        public Component getListCellRendererComponent(
            JList list,
            Object value,            // value to display
            int index,               // cell index
            boolean isSelected,      // is the cell selected
            boolean cellHasFocus)    // the list and the cell have the focus 
        {
            setOpaque(true);
            // The cast needs every item to be a JLabel, which holds for the TypeLabel lists this
            // class gives it.
            JLabel jl = (JLabel)value;
            setIcon( jl.getIcon() );
            setText( jl.getText() );
            
             if( isSelected ) {
                 setBackground( SystemColor.textHighlight );
                 setForeground( SystemColor.textHighlightText );
             }
             else {
                 setBackground( SystemColor.text );
                 setForeground( SystemColor.textText );
             }

             // Only the height is overridden; the width stays what the new text and icon need.
             Dimension size = getPreferredSize();
             size.height = _height;
             setPreferredSize( size );
            
            return this;
        }
    }
}
