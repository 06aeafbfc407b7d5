/*
 * Lets the user pick a destination and a format for a concept map, then writes the map through the
 * chosen exporter on a background thread. One constructor works on a map already shown in a
 * CMapComponent. The other takes a list of resource descriptions, which are read through the core
 * event system before export, one file per resource into a chosen folder when there are several.
 * Each format is an ExtensionHandler from the module's CMapExporters, wrapped in a CustomFilter
 * that drives both file filtering and the options button. showDialog must run first: it sets
 * _FileName and picks the handler, and only then starts ImageSaverThread, whose run reads those
 * outer fields and reports success or the collected errors.
 */
package nlk.cmap;

import core.base.Core;
import core.base.CoreWnd;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapExporter.ExtensionHandler;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.JFileChooserPlus;
import nlk.util.SimpleCMapComp;
import nlk.util.resourceChoosers.EditLinkDialog;

// A file chooser to export the current CMap into an image file.
public class CMapExportDlg extends JFileChooserPlus {

  // Constructor.
  public CMapExportDlg ( CMapExportMod module, CMapComponent cmc ) {
    super();
    _module = module;
    _cmc = cmc;
    // The owning window is the parent for message boxes and, in showDialog, the source of the
    // default file name.
    _cwnd = _cmc.getContainingCoreWnd();
    _i18N = new I18N ( "nlk.cmap.encodings.CMapExportMod" );
    // _workingDir starts from the stored settings; doExport only fills it from the destination
    // folder when the settings gave null.
    _workingDir = CMapSettings.getCMapSettings().getWorkingDirectory();
    addPropertyChangeListener ( this );
  }
  // Constructor for exporting a list of resources.
  public CMapExportDlg ( CMapExportMod module,
                         Vector<ResourceInfo> vRIs,
                         CoreWnd cwnd ) {
    super();
    _module = module;
    _vRIs = vRIs;
    _cwnd = cwnd;
    // A list with exactly one entry keeps _bOnlyOne true, so it is handled like a single map: file
    // mode, save dialog and a file name the user chooses.
    if ( _vRIs.size() > 1 )
      _bOnlyOne = false;
    _i18N = new I18N ( "nlk.cmap.encodings.CMapExportMod" );
    _workingDir = CMapSettings.getCMapSettings().getWorkingDirectory();
    addPropertyChangeListener ( this );
  }

  @Override
  public void approveSelection ( )
  {
    // In batch mode the selection is a directory, so none of the extension, overwrite or name
    // checks apply.
    if ( !_bOnlyOne ) {
      super.approveSelection();
      return;
    }
    
    // res stays 0 unless the overwrite prompt is declined or the name check fails;
    // JOptionPane.YES_OPTION is 0, so a Yes keeps it at 0 and lets approval go ahead.
    int res = 0;
    I18N dlgI18n = new I18N(
          "nlk.util.resourceChoosers.encodings.SaveCMapDialog" );
    
    // The cast holds because showDialog turns off the accept-all filter and installs only
    // CustomFilter instances.
    CustomFilter imgFltrSelected = 
      (CustomFilter)getFileFilter();
    String extSelected = imgFltrSelected.getDefaultExtension ( );
    // A name without one of the filter's extensions gets the default one appended, e.g. "map" or
    // "map." with a filter whose default is "png" both become "map.png"; the trailing dot is
    // dropped first so "map..png" does not result.
    if ( !imgFltrSelected.accept ( getSelectedFile () ) ) {
      String fn = getSelectedFile().getAbsolutePath().trim();
      if ( fn.endsWith ( "." ) )
        fn = fn.substring ( 0, fn.length() - 1 );
      File filetmp = new File ( fn + "." + extSelected );
      setSelectedFile ( filetmp );
    }
    
    // The check runs on the name after the extension was added, so it asks about the file that
    // will really be written.
    if ( getSelectedFile().exists() ) {
      res = CoreOptionPane.showConfirmDialog (
          _cwnd.getDialogParentFrame(),
          dlgI18n.getString ( "OverWriteMsg" ) );
      // Any answer other than Yes leaves the chooser open without approving.
      if ( res != JOptionPane.YES_OPTION )
        return;
    }
    // A missing parent folder is reported with the same invalid-character message as a bad name;
    // either way res becomes nonzero and the chooser stays open.
    if ( !getSelectedFile().getParentFile().exists() ||
         !EditLinkDialog.isResourceNameValid(
             getSelectedFile().getName() ) ) {
      String [] args = { 
          EditLinkDialog.getInvalidCharacterStringForDisplay() };
      CoreOptionPane.showMessageDialog(
          _cwnd.getDialogParentFrame(),
          dlgI18n.getString ( "ErrMsgNameContainsInvalidChar", args ),
          dlgI18n.getString ( "ErrMsgInvalidName" ),
          JOptionPane.ERROR_MESSAGE );   
      res = 2;
    }
    if ( res == 0 )
      super.approveSelection();

  }
  
  // Show the dialog.
  public int showDialog ( String defaultExt ) {
    // Returns -1 when the user cancels, -2 when an existing target cannot be deleted, and 0
    // otherwise, including when an exception or OutOfMemoryError is caught and printed; 0 means
    // the export thread was started, not that it finished.
    try {
      final JButton optionsBtn = new JButton(
          _i18N.getString("Export_Options_Button_Text") );
      // The button opens the option panel of whichever filter is selected at click time, so the
      // options always match the current format.
      optionsBtn.addActionListener ( new ActionListener() {
        public void actionPerformed ( ActionEvent ae ) {
          CustomFilter filter = (CustomFilter)getFileFilter();
          if ( filter != null && filter.getExtensionHandler() != null ) {
            if ( filter.getExtensionHandler().hasOptionPanel() ) {
              filter.getExtensionHandler().
                showOptionPanel((Component)ae.getSource());
            }
          }
        }
      });
      
      // JFileChooser fires this property whenever the selected filter changes; the button is shown
      // and enabled only for handlers that have an option panel.
      addPropertyChangeListener( "fileFilterChanged",
          new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
              Object filterObj = evt.getNewValue();
              boolean hasOpts = false;
              if ( filterObj instanceof CustomFilter ) {
                CustomFilter cf = (CustomFilter)filterObj;
                hasOpts = cf.getExtensionHandler() != null &&
                      cf.getExtensionHandler().hasOptionPanel();
                optionsBtn.setEnabled ( hasOpts );
                optionsBtn.setVisible ( hasOpts );
              }
            }
          }
        );
      
      // The button sits at the bottom right of the accessory area through the SOUTH slot of a
      // BorderLayout.
      JPanel p = new JPanel ( new FlowLayout(FlowLayout.RIGHT) );
      p.add ( optionsBtn );
      
      JPanel p2 = new JPanel(new BorderLayout());
      p2.add(p, BorderLayout.SOUTH);
      setAccessory( p2 );

      // _lastSaveDirectory is static, so the folder of the last approved export is reused by every
      // later dialog in the same JVM.
      if ( _lastSaveDirectory != null )
          setCurrentDirectory ( _lastSaveDirectory );
      
      if ( _bOnlyOne ) {
        setFileSelectionMode ( JFileChooser.FILES_ONLY );
        // The default name comes from the window title, replaced by the first resource's name when
        // a resource list was given; both pass through cleanupInvalidResourceName.
        String fileName =
          EditLinkDialog.cleanupInvalidResourceName( _cwnd.getTitle() );
        if ( _vRIs != null )
          fileName =
            EditLinkDialog.cleanupInvalidResourceName(
                            _vRIs.firstElement().getResourceName());
        setSelectedFile ( new File ( fileName ) );
      }
      else
        setFileSelectionMode ( JFileChooser.DIRECTORIES_ONLY );
      
      setAcceptAllFileFilterUsed ( false );
      setMultiSelectionEnabled ( false );

      // Add filters.
      FileFilter[] filters = getImgFilters();
      // filters[0] is the same object as filters[1] (see getImgFilters), so the loop from index 1
      // adds every filter once while filters[0] serves as the fallback default.
      FileFilter defaultFilter = filters[0];
      for ( int h = 1; h < filters.length; ++h ) {
        addChoosableFileFilter ( filters [h] );
        
        // Choose default extension as filter.
        String defExt = 
          ((CustomFilter)filters[h]).getDefaultExtension();
        // A handler whose default extension matches defaultExt case-insensitively becomes the
        // initial filter; with no match the alphabetically first one stays.
        if ( defExt != null && defExt.equalsIgnoreCase ( defaultExt ) ) {
          defaultFilter = filters [h];          
        }
        
      }
      setFileFilter ( defaultFilter );
      CustomFilter currentFilter = 
        (CustomFilter)defaultFilter;
      // Same rule as the filter-change listener, applied to the starting filter.
      boolean initialHasOptions = currentFilter != null
                         && currentFilter.getExtensionHandler() != null
                         && currentFilter.getExtensionHandler().hasOptionPanel();
      optionsBtn.setEnabled ( initialHasOptions );
      optionsBtn.setVisible ( initialHasOptions );

      setDialogTitle ( 
          _i18N.getString( "Export_To_Image_Dialog_Title",
                           new String[]{((CustomFilter)defaultFilter).getShortDescription()} ) );

      System.out.println("CMED::showDialog calling showSaveDialog.");
      int iRetVal = 0;
      // A single export uses the standard save dialog; a batch uses its own approve button text,
      // since the user picks a folder there.
      if ( _bOnlyOne ) 
        iRetVal = showSaveDialog ( _cwnd.getContentPane() );
      else
        iRetVal = showDialog ( _cwnd.getContentPane(), _i18N.getString("Batch_Export_Approve_Button_Text") );
      System.out.println("CMED::showDialog showSaveDialog returned: " + iRetVal);
      if ( iRetVal != JFileChooser.APPROVE_OPTION ) {
        System.out.println("  Export Canceled.");
        _cwnd.toFront();
        return -1;
      }
      
      // Both values are stored before the thread starts, because the worker reads _FileName and
      // the static folder from the outer object.
      _lastSaveDirectory = getCurrentDirectory();
      _FileName = getSelectedFile().getAbsolutePath();
      
      CustomFilter filter = (CustomFilter) getFileFilter();

      System.out.println ( "***>>> Exporting: Chose to export to: " + _FileName );
      System.out.println ( "***>>> Exporting:         FileFilter: " + getFileFilter().getDescription() );
					 
			if ( _bOnlyOne ) { 
        // Repeats the extension check from approveSelection against the final path; a name the
        // filter already accepts is kept as it is.
        String ext = getExtension( _FileName ); 
        if ( ext == null || !filter.accept ( getSelectedFile() ) ) {
          // Extension is missing or is not the current one.
          ext = filter.getDefaultExtension();
          if ( ext != null )
            _FileName += "." + ext;
        }
        File f = new File ( _FileName );
        // A SecurityException leaves bDeleted at true, so only a false return from delete stops
        // the export with -2.
        if ( f.exists() ) {
          // Try to delete the file.
          boolean bDeleted = true;
          try { bDeleted = f.delete(); } catch ( SecurityException e ) {}
          if ( !bDeleted ) {
            // Report the failure and stop.
            System.out.println ( "Unable to delete destination file: " + _FileName );
            return -2;
          }
        }
      }

      // The export runs off the calling thread so the progress dialog can show; the handler of the
      // filter selected at approval is used for the whole run.
      Thread t = new Thread ( new ImageSaverThread (
                  filter.getExtensionHandler() ) );
      t.setName ( "CMapEditMod-ImageSaver" );
      t.start();
    }
    catch ( Exception xcp ) {
      xcp.printStackTrace();
    }
    catch ( OutOfMemoryError err ) {
      err.printStackTrace();
    }

    return 0;
  }

  // Insert into a list of CustomFilters all the ExtentionHandlers provided
  // by all the CMapExporters in the supplied CMapExportMod.
  // Then sort them in alphabetical order.
  //
  // In the case of CMapExporters having multiple ExtensionHandlers, for each
  // ExtensionHandler instance, a CustomFilter instance is wrapped around it
  // and added to the list to display.
  //
  // After the sort, the first filter is inserted again at the front of
  // the list and is used as default filter.
  //
  protected FileFilter [] getImgFilters ( ) {
    // Raw types are used; every element added below is a CustomFilter.
    ArrayList filterList = new ArrayList();
    
    Enumeration e = _module.getCMapExporters();
    while ( e.hasMoreElements() ) {
      CMapExporter ce = (CMapExporter)e.nextElement();

      // Wrap each ExtensionHandler of the CMapExporter.
      CMapExporter.ExtensionHandler []
        extHandlers = ce.getExtensionHandlers();
      if ( extHandlers != null ) {
        for ( int i=0; i < extHandlers.length; i++ ) {
          filterList.add(new CustomFilter(extHandlers[i]));
        }
      }
      }

      // Filters are ordered by short description with String.compareTo, so the order is
      // case-sensitive, with uppercase letters before lowercase.
      Collections.sort(filterList,
             new Comparator() {
               public int compare(Object o1, Object o2) {
                  return ((CustomFilter)o1).getShortDescription().compareTo(
                  ((CustomFilter)o2).getShortDescription());
              }
          }
      );
      // With no handlers at all, get(0) throws IndexOutOfBoundsException, which showDialog catches
      // and prints before returning 0.
      filterList.add ( 0, filterList.get(0) );
      return (FileFilter[]) filterList.toArray ( new FileFilter[0] );
  }

  // try to get the extension part of a file name
  public static String getExtension(File f) {
    String s = f.getName();
    return getExtension ( s );
  }

  public static String getExtension(String f) {
    String ext = null;
    // Only the last suffix counts, e.g. "map.v2.PNG" gives "png" after lowercasing.
    int i = f.lastIndexOf('.');

    // i > 0 gives null for a name whose only dot is at the front, such as ".hidden"; i < length -
    // 1 gives null for a trailing dot, as in "map.".
    if (i > 0 &&  i < f.length() - 1) {
        ext = f.substring(i+1).toLowerCase();
    };
    return ext;
  }
  
  public static String getBaseFileName(String f) {
    File fn = new File(f);
    String name = fn.getName();
    // Only the name part of the path is kept and its last suffix dropped, so "/tmp/a.b.png"
    // becomes "a.b"; a dot at index 0 is not treated as a suffix.
    int i = name.lastIndexOf('.');
    
    if ( i > 0 ) {
      name = name.substring(0,i);
    }
    return name;
  }

  // File filter wrapping one ExtensionHandler of a CMapExporter.
  public class CustomFilter extends FileFilter {
    
    private ExtensionHandler _extHandler;
  
    public CustomFilter (ExtensionHandler extHandler) {
      _extHandler = extHandler;
    }

    // Return true if this file should be displayed.
    public boolean accept(File f) {
      // Directories always pass, so the user can still move through folders.
      if (f.isDirectory())
          return true;

      // Matching is case-insensitive against every extension the handler lists; a name with no
      // extension gives null, which equalsIgnoreCase never matches.
      String extension = getExtension ( f );
      String [] exts = _extHandler.getExtensions();
      if ( exts != null ) {
        for ( int i=0; i < exts.length; i++ ) {
          String ext = exts[i];
          if ( ext != null && ext.equalsIgnoreCase( extension ) ) {
            return true;
          }
        }
      }

      return false;
    }

    // The description of this filter
    // (may be displayed in the file chooser dialog).
    public String getDescription() {
      return ( _extHandler.getDescription() );
    }
      
    public String getShortDescription() {
      return ( _extHandler.getShortDescription() );
    }
      
    public String getDefaultExtension() {
      return ( _extHandler.getDefaultExtension() );
    }

    public ExtensionHandler getExtensionHandler ( ) {
      return _extHandler;
    }
      
  }
  
  /**
   * Worker created once per approved export; its bError and errorMsg collect failures across all
   * resources, so one summary is shown at the end.
   */
  public class ImageSaverThread implements Runnable {
  
    public ImageSaverThread (  final ExtensionHandler extHandler ) {
      _extHandler = extHandler;    
    }
    
    /**
     * Gets a resource reader through a synchronous event round trip, reads the resource, and wraps
     * its selected graphical representation in a CMapComponent; each failure appends a line to
     * errorMsg, sets bError and returns null.
     */
    public CMapComponent readCMapComponent ( ResourceInfo ri,
                                             CoreProgressDialog dlg ) 
    {
      EventSynchronizer eventSync = null;
      try {
        // Use an EventSynchronizer to post the event.
        eventSync = new EventSynchronizer ( 
                                _module._core, _module );
  
        // Prepare the GetResourceReaderEvt.
        GetResourceReaderEvt grre = new GetResourceReaderEvt (
              _module, ri.getCachedServerId(),
              ri.getCachedProjectId(), ri.getResourceId(), "",
              "guest", "guest", dlg );
        // Exactly one GetResourceReaderRepEvt is expected; the reply is read below through
        // getReplyEvent after go returns.
        eventSync.addEventToPost ( grre );
        eventSync.addExpectedReplyEvent 
          ( new GetResourceReaderRepEvt () );
        eventSync.setNrExpectedReplies(1);
        eventSync.setTimeout ( -1 );
    
        // Send and sync with the replies :
        eventSync.go ( 0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
      }
      catch ( InvalidParameterXcp e1 ) {
        bError = true;
        errorMsg += _i18N.getString( "Export_Error_Unable_To_Read_Resource_Msg",
                                     new String[]{ ri.getResourceName() }  );
        errorMsg += "\n";
        e1.printStackTrace();
        return null;
      }
      
      GetResourceReaderRepEvt getResRep = null; 
      try {
        // Get the GetResourceReaderRepEvt :
        getResRep = (GetResourceReaderRepEvt) 
                                    eventSync.getReplyEvent();
      }
      catch ( NoReplyEvtXcp e1 ) {
        bError = true;
        errorMsg += _i18N.getString( "Export_Error_Unable_To_Read_Resource_Msg",
                                     new String[]{ ri.getResourceName() }  );
        errorMsg += "\n";
        e1.printStackTrace();
        return null;
      }
      if ( getResRep != null ) {
        // A reply that carries an exception falls through to the generic error at the end of the
        // method.
        if ( getResRep._exception == null ) {
          ConceptMap cm = null;
          try {
            Resource res = getResRep._resourceReader.readResource();
            // A resource that reads fine but is not a ConceptMap also leaves cm null and is
            // reported as unreadable.
            if ( res instanceof ConceptMap ) {
              cm = (ConceptMap)res;
            }
          }
          catch ( ResioXcp e ) {
            e.printStackTrace();
          }
          catch ( IOException e ) {
            e.printStackTrace();
          }
          
          if ( cm == null ) {
            bError = true;
            errorMsg += _i18N.getString( "Export_Error_Unable_To_Read_Resource_Msg",
                                         new String[]{ ri.getResourceName() }  );
            errorMsg += "\n";
            return null;
          } 
          
          // Set cm's resource info to the one that was used
          // to request it.
          cm.setResourceInfoRef ( ri );
  
          // Set the URLs of the resource links in the CMap.
          SimpleCMapComp.setResourceLinkURLs ( cm );
  
          GraphicalConceptMap gcm = 
            (GraphicalConceptMap)cm.getSelectedGraphicalRepRef();
          return new CMapComponent( gcm );
        }
      }
      
      // Reached when the reply is null or holds an exception.
      bError = true;
      errorMsg += _i18N.getString( "Export_Error_Unable_To_Read_Resource_Msg",
                                   new String[]{ ri.getResourceName() }  );
      errorMsg += "\n";
      return null;
    }
    
    public void doExport ( String name, String directory, String ext ) 
    {
      // The destination is rebuilt from parts, so in batch mode each resource becomes its own
      // file, e.g. name "Water", directory "/out" and ext "png" give "/out/Water.png".
      File dstFile = new File(directory,name + "." + ext);
      
      if ( _workingDir == null ) {
        _workingDir = dstFile.getParent();
      }

      // Here a failed delete only prints a line naming _FileName, not dstFile, and the export is
      // still attempted.
      if ( dstFile.exists() ) {
        // Try to delete the file.
        boolean bDeleted = true;
        try { bDeleted = dstFile.delete(); } catch ( SecurityException e ) {}
        if ( !bDeleted ) {
          System.out.println ( "Unable to delete destination file: " + _FileName );
        }
      }

      // Exports whatever _cmc holds at this moment; run sets it before each call.
      if ( _extHandler.exportToFile ( dstFile,
                                      _cmc ) == false ) {
        bError = true;
        errorMsg += _i18N.getString( "Export_Error_Dialog_Msg",
                                     new String[]{ name, ext } );
      }
    }
    
    // Thread body.
    public void run ( ) {
      CoreProgressDialog cpd =
        new CoreProgressDialog (
            _i18N.getString( "Export_To_Image_ProgressDlg_Title" ),
             _FileName, null, CoreProgressDialog.TYPE_INDETERMINATE, _cwnd , true );
      // Thread.currentThread() here is this worker thread, so the Cancel button interrupts the
      // export itself.
      cpd.addCancelActionListener ( new MyCancelActionListener ( Thread.currentThread() ) );
      cpd.showDialog ( 1, true );
      String dir = null;
      String name = null;
      String ext = null;
      
      // In single mode _FileName is the full target path, split into folder, base name and
      // extension; in batch mode these are recomputed below.
      File dest = new File(_FileName);
      dir = dest.getParent();
      name = getBaseFileName ( _FileName );
      ext = getExtension ( _FileName );

      // A map given to the first constructor is exported directly; otherwise the resources are
      // read first.
      if ( _cmc != null ) {
        doExport ( name, dir, ext );
      }
      else if ( _vRIs != null ) {
        if ( _vRIs.size() == 1 ) {
          _cmc = readCMapComponent ( _vRIs.firstElement(), 
                                     cpd );
          if ( _cmc != null ) {
            doExport ( name, dir, ext );
          }
        }
        else {
          // In batch mode _FileName is the chosen folder; if it does not exist, the nearest
          // existing ancestor is used instead.
          while ( !dest.exists() )
            dest = dest.getParentFile();
          dir = dest.getAbsolutePath();
          // Every batch file gets the handler's default extension, and its name comes from the
          // resource name.
          ext = _extHandler.getDefaultExtension();
          Enumeration<ResourceInfo> enri = _vRIs.elements();
          while ( enri.hasMoreElements() ) {
            ResourceInfo ri = enri.nextElement();
            name = ri.getResourceName();
            // _cmc is replaced for each resource; a failed read sets it to null, that resource is
            // skipped, and the loop goes on.
            _cmc = readCMapComponent ( ri, 
                                       cpd );
            if ( _cmc != null ) {
              doExport ( name, dir, ext );
            }
          }
        }
      }
      cpd.dispose();
      
      // In batch mode name holds the last resource's name; the batch success text uses dir
      // instead.
      String [] args = { name, _extHandler.getShortDescription() };
      // The error text is everything readCMapComponent and doExport appended, one entry per
      // failure.
      if ( !bError ) {
        if ( _bOnlyOne )
          CoreOptionPane.showMessage ( _cwnd,
              _i18N.getString( "Export_To_Image_Dialog_Title",
                               new String[]{_extHandler.getShortDescription()} ),
              _i18N.getString( "Export_Done", args ),
              JOptionPane.WARNING_MESSAGE );
        else
          CoreOptionPane.showMessage ( _cwnd,
              _i18N.getString("Batch_Export_Finished_Success_Title"),
              _i18N.getString("Batch_Export_Finished_Success_Text", new String[]{dir} ),
              JOptionPane.WARNING_MESSAGE );
      }
      else
        if ( _bOnlyOne )
          CoreOptionPane.showMessage ( _cwnd,
                            _i18N.getString( "Export_Error_Dialog_Title" ),
                            errorMsg,
                            JOptionPane.INFORMATION_MESSAGE );
        else
          CoreOptionPane.showMessage ( _cwnd,
              _i18N.getString("Batch_Export_Finished_Error_Title"),
              errorMsg,
              JOptionPane.INFORMATION_MESSAGE );
    }
  
    /**
     * Set by any failed read or export; once true it stays true for the rest of the run.
     */
    protected boolean bError = false;
    protected boolean bRenameFailed = false;
    protected String errorMsg = "";
    private ExtensionHandler _extHandler;
  }
  
  public class MyCancelActionListener implements ActionListener {
  
    public MyCancelActionListener ( Thread t ) {
      _t = t;
    }
    
    /**
     * An interrupt only affects code that checks for it or blocks; cancel also discards the
     * computed data of the shared static SimpleCMapComp._tempScmc and clears it.
     */
    public void actionPerformed ( ActionEvent ae ) {
      if ( _t != null && _t.isAlive() )
        _t.interrupt();
      if ( SimpleCMapComp._tempScmc != null ) {
        SimpleCMapComp._tempScmc.cleanUpComputedData();
        SimpleCMapComp._tempScmc = null;
      }
    }
    
    protected Thread _t = null;
  }
  
  private I18N _i18N = null;
  /**
   * Static, so it is shared by every instance of the dialog.
   */
  private static File _lastSaveDirectory = null;
  private CMapExportMod _module = null;
  /**
   * Map to export; set by the first constructor, or filled per resource by ImageSaverThread when a
   * list is exported.
   */
  private CMapComponent _cmc = null;
  private Vector<ResourceInfo> _vRIs; // If this is set, the resources are read and exported.
  private boolean _bOnlyOne = true; // Only one resource to export.
  private CoreWnd _cwnd = null;
  /**
   * Absolute path taken from the chooser, a file in single mode and a folder in batch mode; set in
   * showDialog before the worker starts.
   */
  private String _FileName = null;
  private String _workingDir = null;

}
