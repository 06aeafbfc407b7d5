package nlk.resourceManager;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nlk.event.placeManager.ChangeRootDirectoryEvt;
import nlk.profile.ProfilePanel;
import nlk.util.CMapSettings;
import nlk.util.CopyDelete;

/**
 * Panel used to display the folder location used for/by Cmap Tools
 */
public class RootDirProfilePanel extends ProfilePanel
{
    //=========
    // PUBLIC 
    //=========
    
    //-----------
    // Constructor
    //-----------
    
    public RootDirProfilePanel(core.base.Module module, CMapSettings cmapSettings)
    {
        // Delegates with the localized "rootDir" title, so the border reads the same as the
        // three-argument form given that string.
        this(module, cmapSettings, _i18N.getString("rootDir"));
    }
   
    /**
     * The text argument only sets the titled border; the field starts empty until initializeValues
     * fills it from the settings.
     */
    public RootDirProfilePanel(core.base.Module module, CMapSettings cmapSettings, String text)
    {
        String funcname = "RootDirProfilePanel::<init>: ";
        
        // Kept so the browse listener can parent its file chooser on this panel instead of the
        // anonymous listener.
        _thisPanel = this;
        _module = module;
        
        _cmapSettings = cmapSettings;
                
        setLayout(new BorderLayout());
                                  
        // Build the directory selection part of the panel        
        _rootDirFld = new JTextField(40);
        JButton browseBtn = new JButton(_i18N.getString("browse"));
        browseBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {   
                // Runs before the chooser is built so the shared workaround is in place before any
                // JFileChooser exists.
                SysUtils.HandlePossibleJFileChooserBug();
                
                // Opens at whatever the field currently holds, trimmed, so a typed path is
                // honored; an empty or missing path leaves the starting folder to JFileChooser.
                JFileChooser dirChooser = new JFileChooser(getRootDir());
                
                // Allow only folders to be selected.
                dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                
                dirChooser.setDialogTitle(_i18N.getString("selectRootDir"));
                        
                // Only an approved choice changes the field; cancel keeps the previous text.
                if (dirChooser.showDialog(_thisPanel, _i18N.getString("ok")) == JFileChooser.APPROVE_OPTION)
                    _rootDirFld.setText(dirChooser.getSelectedFile().getPath());
            }
        });
        
        setBorder(BorderFactory.createTitledBorder(text));
        
        Box bDir = Box.createHorizontalBox();
        bDir.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        bDir.add(_rootDirFld);
        bDir.add(Box.createHorizontalStrut(3));
        bDir.add(browseBtn);
        
        // The row goes in SOUTH, so CENTER stays free for any other content.
        add(bDir, BorderLayout.SOUTH);
    }

    /**
     * Called on panel creation to initialize panel fields.
     *
     * @param parent = CoreDialog which launched this panel
     */
    public void initializeValues(CoreDialog parent)
    {
        // When the setting is absent, _rootDir stays "", so any non-empty entry counts as a change
        // in okSelected.
        String rootDir = (String)_cmapSettings.get("server.rootfolder");
        if (rootDir != null)
        {
            _rootDir = rootDir;
            _rootDirFld.setText(_rootDir);
        }
    }
    
    /**
     * Returns <code>_rootDir</code> for the client
     *
     * @return String with <code>_rootDir</code> value.
     */
    public String getRootDir()
    {
        // Reads the field, not _rootDir, so edits not yet accepted are returned; surrounding
        // blanks are stripped.
        return _rootDirFld.getText().trim();
    }
    
    /**
     * Set the <code>_rootDir</code> text field
     * 
     * @param dir = new root directory for resources
     */
    public void setRootDir(String dir)
    {
        _rootDirFld.setText(dir);
    }
    
    /**
     * Called when the panel is dismissed by pressing the OK button.
     *
     * @param parent = CoreDialog which launched this panel
     * @reuturn evt = null if there is nothing to forward, else return a 
     * <code>ChangeRootDirectoryEvt</code>
     * @exception Exception If the new root directory cannot be used.
     */
    public ModuleEvt okSelected(CoreDialog parent) throws Exception
    {
        // A plain OK only acts when the path differs from the stored one and may offer to copy
        // files.
        return okSelected(parent, false);
    }
    
    /**
     * Called when the panel is dismissed by pressing the OK button.
     *
     * @param parent = CoreDialog which launched this panel
     * @param requireChange = true means that the okSelected() method will force
     *        the installation of the Root Directory provided by the user in the
     *        RootDirProfilePanel dialog, without offering to copy files
     * @reuturn evt = null if there is nothing to forward, else return a 
     * <code>ChangeRootDirectoryEvt</code>
     * @exception Exception If the new root directory cannot be used.
     */
    public ModuleEvt okSelected(CoreDialog parent, 
                                boolean requireChange) throws Exception
    {
        String funcname = "RootDirProfilePanel::okSelected: ";
        ModuleEvt evt = null;
        // The path is read once here so the emptiness check, the comparison and the saved setting
        // all use the same value.
        String newRootDir = getRootDir();
        
        // Make sure the new root is valid
        if (newRootDir.length() == 0)
            throw new Exception(_i18N.getString("emptyRootDirText"));
      
        // Comparison is on raw strings, so the same folder written another way counts as a change
        // and re-runs the steps below.
        if (requireChange || !_rootDir.equals(newRootDir))
        {
            File destDir = new File(newRootDir);
            // The canonical form is what gets stored, not the typed text.
            String destDirPath = destDir.getCanonicalPath();
            final String[] YesNoOptions = new String[] {_i18N.getString("yes"), _i18N.getString("no")};
            int createDir = 0;
            
            // Make sure the destination directory exists.
            if (!destDir.exists())
            {
                // Tell the user the new directory must be created
                Object[] arguments = {destDirPath};
                // Index 0 is "yes"; closing the dialog or choosing "no" gives another value and
                // cancels below.
                createDir = CoreOptionPane.showMessage(
                    parent,
                    _i18N.getString("dirNotExistTitle"),
                    _i18N.getString("dirNotExistMsg", arguments), 
                    YesNoOptions, 
                    YesNoOptions[0]);
            
                // Vetoing keeps the dialog open so the user can edit the path, rather than
                // reporting an error.
                if (createDir != 0)
                    throw new VetoCloseException();
                  
                // mkdirs also builds missing parents; false means nothing usable was created.
                if (!destDir.mkdirs())
                    throw new Exception(_i18N.getString(
                        "createDirFailedText", new String[] {destDirPath}));
            }

            // Copying is only offered into an empty folder, so existing files are never
            // overwritten; with requireChange the offer is skipped entirely.
            if (!requireChange && destDir.list().length == 0)
            {
                // Ask if user wants to copy the files from the previous root
                createDir = CoreOptionPane.showMessage(
                    parent,
                    _i18N.getString("copyFiles"),
                    _i18N.getString("copyFilesFromRoot"), 
                    YesNoOptions, 
                    YesNoOptions[0]);
                
                if (createDir == 0)
                {
                    // Copy contents of old root dir to new one
                    File sourceDir = new File(_rootDir);
                    // Only the last path element is shown in the progress message.
                    String[] args = {destDir.getName()};
                    CoreProgressDialog progressDlg = new CoreProgressDialog(
                        _i18N.getString("copyingRootDirTitle"),
                        _i18N.getString("copyingRootDirMsg", args),
                        "",
                        1,
                        parent.getParentWnd(), 
                        true);
                    // The dialog is shown before copying so copyFile can report into it.
                    progressDlg.showDialog(0, true, 1);
                         
                    CopyDelete.copyFile(sourceDir, destDir, false, progressDlg);
                    // Not reached if copyFile throws; the exception then goes to the caller with
                    // the dialog still open.
                    progressDlg.dispose();
                }
            }
            
            // Update cmap settings
            System.out.println(funcname + "Attempting to establish the following path " +
                               "as the root folder for My Cmaps: " + destDirPath);
            // The setting is saved whether or not files were copied.
            _cmapSettings.put("server.rootfolder", destDirPath);
            
            // Tell the appropriate client modules the root directory has been changed
            evt = new ChangeRootDirectoryEvt(_module);
        }
       
        // Null means nothing changed, so no event is sent.
        return evt;
    }
    
    //==========
    // PRIVATE 
    //==========

    private static I18N _i18N = new I18N("nlk.resourceManager.encodings.RootDirProfilePanel");

    private core.base.Module _module;
            
    private CMapSettings _cmapSettings;   
  
    /** JTextField which will contain <code>_rootDir</code> */
    private JTextField _rootDirFld;

    
    /** String with path of the folder used for resources */
    private String _rootDir = "";
    
    private JPanel _thisPanel;
}
