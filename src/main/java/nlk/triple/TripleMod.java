/*
 * Adds import and export of concept maps as plain text files to the CMap and folder browser
 * windows. Import goes through importFile: a format probe reads the chosen file to its end, the
 * file is reopened and passed to one of four parsers, and the resulting ConceptMap is wrapped in a
 * ResourceInfo and opened through two event round trips. The four parsers handle tab-separated
 * triples, indented outlines, Inspiration-style indented outlines, and comma-separated LifeMap
 * lines with coordinates. The export handlers take the map of the CMap window last recorded by
 * handleCMapWndActivated, ask for a target file and write triples, an outline, or LifeMap lines
 * with node positions, all as UTF-8. The inner classes hold per-line and per-triple working data
 * while these conversions run.
 */
package nlk.triple;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import edu.cyverix.ds.graph.AutolayoutParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.Proposition;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapWnd;
import nlk.event.autolayout.AutolayoutReqEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_Res_ResInfoEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.CMapOutlineHelper;
import nlk.util.JFileChooserPlus;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.resourceChoosers.EditLinkDialog;

/**  
 * Importa y exporta triples de un archivo de texto tabulado.
 */
public class TripleMod implements core.base.Module
{
    /**
     * Stores the core and loads the localized strings for menu labels, dialog titles and messages;
     * addMenus and addEvtHandlers use both fields, so this must run before them.
     */
    public void initialize(Core c) throws Exception
    {
        _core = c;
        _i18N = new I18N("nlk.triple.encodings.TripleMod");
    }
    
    public void registerDSTypes() throws Exception
    {
    }

    public void registerPopupTypes() throws Exception
    {
    }

    /**
     * Adds three export entries to the CMap window's File/Export menu and four import entries to
     * the folder browser's File/Import menu. Each import entry is also registered for enable
     * voting, so the selection handlers can switch it on and off. The menu path strings here must
     * match those used in addEvtHandlers, importFile and the two voting handlers, or the entries
     * lose their handlers or votes.
     */
    public void addMenus() throws Exception
    {
            // Translator: add menu items and titles 
    	MenuItemParams menuItemParams = new MenuItemParams(_i18N.getString("tabbedTextMenuItem"), 1100, 80);
    	_core.addWndMenuItem(this, "CMapWnd", "File/Export/Tabbed Text...", menuItemParams );
    	
    	menuItemParams = new MenuItemParams(_i18N.getString("outlineMenuItem"), 500, 67);
		_core.addWndMenuItem(this, "CMapWnd", "File/Export/Outline...", menuItemParams );
    	
    	menuItemParams = new MenuItemParams(_i18N.getString("lifeMapMenuItem"), 1500, 76);
		_core.addWndMenuItem(this, "CMapWnd", "File/Export/LifeMap...", menuItemParams );
    	
    	// Tabbed Text and Outline imports share one format probe in importFile, so either entry
    	// can load either format; the label keys are the same ones the export entries use.
    	menuItemParams = new MenuItemParams(_i18N.getString("tabbedTextMenuItem"), 100, 80);
		_core.addWndMenuItem(this, "FolderBrowserWnd", "File/Import/Tabbed Text...", menuItemParams );
		_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", "File/Import/Tabbed Text...", true);

		menuItemParams = new MenuItemParams(_i18N.getString("outlineMenuItem"), 200, 67);
		_core.addWndMenuItem(this, "FolderBrowserWnd", "File/Import/Outline...", menuItemParams );
		_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", "File/Import/Outline...", true);
	    
		menuItemParams = new MenuItemParams(_i18N.getString("outlineInspirationMenuItem"), 300, 73);
		_core.addWndMenuItem(this, "FolderBrowserWnd", "File/Import/OutlineInspiration...", menuItemParams );
		_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", "File/Import/OutlineInspiration...", true);
		
		menuItemParams = new MenuItemParams(_i18N.getString("lifeMapMenuItem"), 400, 76);
		_core.addWndMenuItem(this, "FolderBrowserWnd", "File/Import/LifeMap...", menuItemParams );
		_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", "File/Import/LifeMap...", true);
    }

    /**
     * Binds events to handlers that are named by method-name strings, so renaming a handler method
     * needs the matching string changed here. All registrations run synchronously off the Swing
     * thread; importFile and the exports depend on that, since they show dialogs through the
     * _onSwingThread helpers and wait for EventSynchronizer replies with no timeout.
     */
    public void addEvtHandlers() throws Exception
    {
    	// Keeps _cmapWnd pointing at the most recently activated CMap window, which is where every
    	// export reads its map.
    	_core.registerForWndEvt(this, "CMapWnd", new  WndActivatedEvt(), this,
    			                 "handleCMapWndActivated", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);     
    
    	_core.registerForWndMenuItemEvt(this, "CMapWnd", "File/Export/Tabbed Text...",
                                        new MenuItemChosenEvt(), this , "export", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
    	_core.registerForWndMenuItemEvt(this, "CMapWnd", "File/Export/Outline...",
                new MenuItemChosenEvt(), this , "exportOutline", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
    	_core.registerForWndMenuItemEvt(this, "CMapWnd", "File/Export/LifeMap...",
                new MenuItemChosenEvt(), this , "exportLifeMap", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
		// All four import entries go to importFile, which tells them apart only by the event's
		// menuSpec string.
		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", "File/Import/Tabbed Text...",
			    					    new MenuItemChosenEvt(), this , "importFile", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", "File/Import/Outline...",
								        new MenuItemChosenEvt(), this , "importFile", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", "File/Import/OutlineInspiration...",
				                        new MenuItemChosenEvt(), this , "importFile", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", "File/Import/LifeMap...",
										new MenuItemChosenEvt(), this , "importFile", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );

		// Selection changes in the folder browser enable or disable the four import entries.
		_core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(),
								   this, "handleViewNodeDeselectedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(this, new ViewNodeSelectedEvt(),
								   this, "handleViewNodeSelectedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );

	}	

    public void addDSInstances() throws Exception
    {
    }

    public void getFromCore() throws Exception
    {
    }	

    public void initCompleted()
    {
    }

    public String getName()
    {
        return "TripleMod";
    } 

    public String getVersion()
    {
        return "1.0";
    }

    public String getDescription()
    {
        return "Imports and exports triples defined in a tabbed deliminated text file";
    }    

    public boolean okToTerminate()
    {
        return true;
    }  
	  
    public void preliminaryCleanup() throws Exception
    {
    }

    public void finalCleanup()
    {
    }

    public String getAuthorAddress()
    {
        return "author@mail.example";
    }	

       /**
        * Records the activated window; until the first activation _cmapWnd is null, so exports
        * depend on at least one CMap window having been activated.
        */
       public void handleCMapWndActivated(WndActivatedEvt wae) throws Exception
       {
           _cmapWnd = (CMapWnd) wae._coreWnd;
       }
        
    public void importFile(MenuItemChosenEvt mice) throws Exception
    {
        
        // Ignores events without a menu path, because both the dialog title and the format probe
        // are chosen from it.
        if (( mice == null ) || ( mice.menuSpec == null ))
        {
            return;
        }
        
        // Takes the first folder browser instance as the parent of the open dialog.
        Enumeration folderBrowserInstances = _core.getAllWndInstances("FolderBrowserWnd");
        // There should be only one folder browser window anyway.
        CoreWnd fbWnd = (CoreWnd) folderBrowserInstances.nextElement();		

        SysUtils.HandlePossibleJFileChooserBug();
        JFileChooser fc = new JFileChooser();
        // Only the export handlers update _lastSaveDirectory, so an import starts in the last
        // export folder; a null value gives the chooser's default folder.
        fc.setCurrentDirectory(_lastSaveDirectory);
        // Only the dialog title depends on the entry here; a menuSpec that matches none of the
        // four keeps the chooser's default title.
        if ( mice.menuSpec.equalsIgnoreCase("File/Import/Tabbed Text..."))
	    {
	    		fc.setDialogTitle(_i18N.getString("importTabbedTextDlgTitle"));
	    } 
	    else if ( mice.menuSpec.equalsIgnoreCase("File/Import/Outline...") )
	    {
	    		fc.setDialogTitle(_i18N.getString("importOutlineDlgTitle"));
	    }
	    else if ( mice.menuSpec.equalsIgnoreCase("File/Import/OutlineInspiration...") )
	    {
	    		fc.setDialogTitle(_i18N.getString("importInspirationDlgTitle"));
	    }
	    else if ( mice.menuSpec.equalsIgnoreCase("File/Import/LifeMap...") )
	    {
		    	fc.setDialogTitle(_i18N.getString("importLifeMapDlgTitle"));
	    }
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(false);

        // Accepts directories so the user can navigate, and files whose name ends in lowercase
        // .txt; the test is case-sensitive, so a name ending in .TXT is not listed.
        FileFilter filter = new FileFilter() 
        			{
        				public boolean accept(File f)
        				{
        					if (f.isDirectory()) {return true;}
        					String fn = f.getName();
        					if (fn.endsWith(".txt")) {return true;}
        					return false;
        				}
        				public String getDescription()
        				{
        					return "Text File (*.txt)";
        				}
        			};
        fc.addChoosableFileFilter(filter);	

          // The dialog runs on the Swing thread while this handler waits off it; any result other
          // than APPROVE_OPTION, such as cancel, ends the import without a message.
          int iRetVal = JFileChooserPlus.showOpenDialog_onSwingThread(fc, fbWnd.getContentPane());
        
        
        if (iRetVal!=JFileChooser.APPROVE_OPTION) 
        {
            return;
        }
		
        String filePath = fc.getSelectedFile().getPath();
            
        // This stream is read to its end by the format probe below, so every parser branch opens a
        // new stream on the same path.
        FileInputStream fis = new FileInputStream (new File(filePath));
        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
        BufferedReader bufReader = new BufferedReader(isr);

	     String format = null;
	     // Inspiration and LifeMap entries each run their own probe, while Tabbed Text and Outline
	     // share getFormatExportedFromCMapTools, which can answer cmap or outline; the answer, not
	     // the entry, picks the parser. Example: choosing Outline on a file of three-field tab
	     // lines yields cmap and the triple parser.
	     if ( mice.menuSpec.equalsIgnoreCase("File/Import/OutlineInspiration...") )
	    {
	    		format = getFormatExportedFromInspiration(fis);
	    } 
	    else if ( mice.menuSpec.equalsIgnoreCase("File/Import/LifeMap...") )
	    {
	    		format = getFormatExportedFromLifeMap(fis);
	    }
	    else
	    {
	    		format = getFormatExportedFromCMapTools(fis);
	    }
        
        ConceptMap cmap = null;
        // Autolayout is requested for every format except LifeMap, whose lines carry node
        // coordinates that a layout would move.
        boolean postAutoLayoutEvt = true;
        // A null format means the probe rejected the shape of the file; the user sees the
        // invalidFile message.
        if ( format == null)
        {
	    		CoreOptionPane.showMessageDialog(null, _i18N.getString("invalidFile"));
	    		return;
        }
        if ( format.equalsIgnoreCase("cmap") )
	    {
        		// Reopened because the probe consumed the earlier stream.
        		fis = new FileInputStream (new File(filePath));
        		cmap = createCMapFromTabbedTripleStream(fis);
	    } 
	    else if ( format.equalsIgnoreCase("inspiration") )
	    {
        		fis = new FileInputStream (new File(filePath));
        		cmap = createCMapFromTabbedTripleStreamFromInspiration(fis);
	    }
	    else if ( format.equalsIgnoreCase("outline") )
	    {
	    		fis = new FileInputStream (new File(filePath));
        		cmap = createCmapFromTabbedTripleStreamOutline(fis);
	    }
	    else if ( format.equalsIgnoreCase("lifeMap") )
	    {
	    		fis = new FileInputStream (new File(filePath));
        		cmap = createCmapFromTabbedTripleStreamLifeMap(fis);
        		postAutoLayoutEvt = false;	
	    }
        else
        {
        		CoreOptionPane.showMessageDialog(null, _i18N.getString("invalidFile"));
	    		return;
        }
        
        if ( cmap == null)
        {
	    		CoreOptionPane.showMessageDialog(null, _i18N.getString("invalidFile"));
	    		return;
        }
        

		// First round trip: posts a request for the folder browser's selected node and blocks
		// until exactly one reply arrives, with no timeout.
		EventSynchronizer eventSync = new EventSynchronizer(_core, this);
		
		GetSelectedViewNodeEvt gsvne = new GetSelectedViewNodeEvt(this);
		eventSync.addEventToPost(gsvne);
		eventSync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
		eventSync.setNrExpectedReplies(1);
		eventSync.setTimeout(-1); // Don't timeout
		eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		
		GetSelectedViewNodeRepEvt repEvt = (GetSelectedViewNodeRepEvt) eventSync.getReplyEvent();
		
		// The map is titled after the file name without its extension, so notes.txt gives the
		// title notes.
		String titleStr = MIMETypeFileInfoMapper.removeFileExtension(fc.getSelectedFile().getName());
		ResourceInfo ri = new ResourceInfo(cmap, titleStr, "CMap", " ", " ", new MIMEType("x-cmap", "x-storable"));
        // The new map is placed in the selected folder itself, or in the folder containing the
        // selected item when the selection is not a folder.
        ri.cacheProjectId(repEvt._isFolder ? repEvt._resourceId : repEvt._folderId);
        ri.cacheServerId(repEvt._serverId);
        ri.putTrans("SAVED_ONCE", Integer.valueOf(0));
        // The map keeps a reference to its info so the show event below can carry both from the
        // map alone.
        cmap.setResourceInfoRef(ri);
        
        ShowResourceInWnd_Res_ResInfoEvt shre = new ShowResourceInWnd_Res_ResInfoEvt(this);
        shre.resource = cmap;
        shre.resInfo = cmap.getResourceInfoRef();
        
        // Second round trip on the same synchronizer: reset clears the first request and reply
        // settings, so only the show event is posted, and the wait ends with the window-shown
        // reply that holds the new CMap window.
        eventSync.reset();
        eventSync.addEventToPost(shre);
        eventSync.addExpectedReplyEvent(new ResourceWndShownEvt());
        eventSync.setNrExpectedReplies(1);
        eventSync.setTimeout(-1); // Don't timeout
        eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        ResourceWndShownEvt rwse = (ResourceWndShownEvt) eventSync.getReplyEvent();
        CMapWnd cmw = (CMapWnd) rwse.resWnd;
        
    		// The component in focus of the new window holds the imported map; it is redrawn and
    		// is also the target of the layout request below.
    		CMapComponent cmc = cmw.getCMapComponentInFocus();
    		cmc.redrawAll();
        
    		// Layout settings are minimum spacing 25 in both directions with the hierarchical
    		// method; they are only sent when the format allows layout.
    		AutolayoutParameters alp = new AutolayoutParameters();
    		alp._lineShape = 1;
    		alp._minSpacingX = 25;
    		alp._minSpacingY = 25;
    		alp._hierarchicalMethod = true;
    		if (postAutoLayoutEvt)
    		{
    			AutolayoutReqEvt alre = new AutolayoutReqEvt(this,cmc,alp);
    			_core.postModuleEvt(alre);
    		}
    }

    /**
     * Votes to enable all four import entries while a folder browser node is selected, since
     * importFile places the new map relative to that selection. Both voting handlers are
     * synchronized on this module, so their vote sets do not interleave.
     */
    public synchronized void handleViewNodeSelectedEvt(ViewNodeSelectedEvt evt) throws Exception
    {
		boolean itemStatus;

		itemStatus = true;
		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Import/Tabbed Text...", itemStatus);
		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Import/Outline...", itemStatus);
		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Import/OutlineInspiration...", itemStatus);
		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Import/LifeMap...", itemStatus);
	}

	/**
	 * Votes to disable the four import entries when the selection is cleared, the opposite of
	 * handleViewNodeSelectedEvt.
	 */
	public synchronized void handleViewNodeDeselectedEvt(ViewNodeDeselectedEvt evt) throws Exception
	{
		boolean itemStatus;
		
		itemStatus = false;
		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Import/Tabbed Text...", itemStatus);
		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Import/Outline...", itemStatus);
		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Import/OutlineInspiration...", itemStatus);
		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Import/LifeMap...", itemStatus);
	}	     
    
    /**
     * Reads the whole stream and classifies it: cmap when no line starts with indentation and each
     * line has one field or exactly three tab-separated fields; otherwise outline when no line has
     * more than one field; otherwise null. Example: lines dog\tbarks\tloud and cat give cmap;
     * lines animal and \tdog give outline; a line a\tb gives null. An empty stream gives cmap.
     */
    public String getFormatExportedFromCMapTools(FileInputStream fis) throws Exception
    {
    		boolean isFromInspiration = true;
    		boolean isFromOutline = true;
    		boolean isFromCmap = true;
    		boolean temp = true;
    		int length = 0;
    		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
    		BufferedReader bufReader = new BufferedReader(isr);
        String statements = new String("");
        String statement = null;
        while ((statement = bufReader.readLine()) != null)
   		{
   			String newStatement = new String("");
			// Pipe characters are dropped and each run of four spaces becomes a tab, so outline
			// indentation written with pipes and spaces is seen as leading tabs; for example |
			// dog becomes \tdog.
			for(int i=0; i<statement.length(); i++)
			{
				if (statement.charAt(i)!='|') newStatement = newStatement + statement.charAt(i);
			}
			statement = newStatement;
			statement = new String (statement.replaceAll("    ", new String ("\t")));
   			// Lines are joined with \n\r and split again with those characters as delimiters, so
   			// blank lines vanish and each token is a nonempty line, which keeps charAt(0) below in
   			// range.
   			statements = statements + statement+"\n\r";
   		}
   		StringTokenizer stk = new StringTokenizer(statements,"\n\r\f");
   		while (stk.hasMoreTokens() && isFromCmap)
   		{
   			statement = stk.nextToken();

   			length = getNumberOfTokens(statement);
   			// Leading indentation marks an outline, which rules out the triple format.
   			if ( statement.charAt(0)=='\t' )
   			{
   				isFromCmap = false;
   				break;
   			}
   			// One field is a lone concept and three are a triple; two fields, or more than three,
   			// disqualify the triple format. Consecutive tabs count as one separator.
   			if ( length > 1 && length != 3)
   			{
   				isFromCmap = false;
   				break;
   			}
   		}
   		if ( isFromCmap ) return "cmap";
   		
   		// Second pass over the same joined text: a line with two or more fields rules out the
   		// outline format too.
   		stk = new StringTokenizer(statements,"\n\r\f");
   		while (stk.hasMoreTokens() && isFromOutline)
   		{
   			statement = stk.nextToken();

   			length = getNumberOfTokens(statement);
   			if ( length > 1 )
   			{
   				isFromOutline = false;
   				break;
   			}
   		}
   		if ( isFromOutline ) return "outline";
   		
   		return null;
    }
    
    /**
     * Accepts the stream as LifeMap when each nonblank line splits on commas into three fields
     * (label, x, y) or nine fields (subject, predicate, object and three x,y pairs) whose
     * coordinate fields parse as int. Example: Sun,120,40 and Sun,warms,Earth,120,40,200,60,280,80
     * pass; Sun,warms,Earth fails because warms is not a number. An empty stream also passes.
     */
    public String getFormatExportedFromLifeMap(FileInputStream fis) throws Exception
    {
    		boolean isFromLifeMap = true;
    		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
    		BufferedReader bufReader = new BufferedReader(isr);
        String statements = new String("");
        String statement = null;
        while ((statement = bufReader.readLine()) != null)
   		{		
   			statements = statements + statement+"\r";
   		}
   		StringTokenizer stk = new StringTokenizer(statements,"\n\r\f");
   		while (stk.hasMoreTokens() && isFromLifeMap)
   		{
   			String line = stk.nextToken();
   			// StringTokenizer skips empty fields, so a,,1,2 counts as three fields and passes as a
   			// lone concept.
   			StringTokenizer lineTK = new StringTokenizer(line,",");
   			if ( lineTK.countTokens() == 3 )
   			{
   				// The label field is not checked; only the two coordinates must be integers.
   				lineTK.nextToken();
   				try
   				{
   					// The parsed values are discarded; parsing only tests that the fields are
   					// integers, and a failure marks the file as not LifeMap.
   					int x = Integer.valueOf(lineTK.nextToken()).intValue();
   					int y = Integer.valueOf(lineTK.nextToken()).intValue();
   				}
   				catch(Exception xcp)
   				{
   					isFromLifeMap = false;
   				}
   			}
   			else if ( lineTK.countTokens() == 9 )
   			{
   				// Skips subject, predicate and object; the six remaining fields are the positions
   				// of subject, linking phrase and object in that order, the same order
   				// exportLifeMap writes.
   				lineTK.nextToken();
   				lineTK.nextToken();
   				lineTK.nextToken();
   				try
   				{
   					int sX = Integer.valueOf(lineTK.nextToken()).intValue();
   					int sY = Integer.valueOf(lineTK.nextToken()).intValue();
					int lX = Integer.valueOf(lineTK.nextToken()).intValue();
					int lY = Integer.valueOf(lineTK.nextToken()).intValue();
					int eX = Integer.valueOf(lineTK.nextToken()).intValue();
					int eY = Integer.valueOf(lineTK.nextToken()).intValue();
   				}
   				catch(Exception xcp)
   				{
   					isFromLifeMap = false;
   				}
   			}
   			else
   			{
   				// Any other field count disqualifies the file; the loop then stops on its next
   				// test of isFromLifeMap.
   				isFromLifeMap = false;
   			}
   		}
   		if ( isFromLifeMap ) return "lifeMap";
   		
   		return null;
    }
    
    /**
     * Accepts the stream as Inspiration when no line has more than one tab-separated field, so
     * indentation may vary but no line may hold a second label after a tab. Example: Animals and
     * \tDog pass; Dog\tbarks fails. Unlike the CMapTools probe, pipes and runs of spaces are left
     * as they are, and an empty stream passes.
     */
    public String getFormatExportedFromInspiration(FileInputStream fis) throws Exception
    {
    		boolean isFromInspiration = true;
    		int length = 0;
    		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
    		BufferedReader bufReader = new BufferedReader(isr);
        String statements = new String("");
        String statement = null;
        while ((statement = bufReader.readLine()) != null)
   		{		
   			statements = statements + statement+"\r";
   		}
   		StringTokenizer stk = new StringTokenizer(statements,"\n\r\f");
   		while (stk.hasMoreTokens() && isFromInspiration)
   		{
   			statement = stk.nextToken();

   			length = getNumberOfTokens(statement);
   			if ( length > 1 )
   			{
   				isFromInspiration = false;
   				break;
   			}
   		}
   		if ( isFromInspiration ) return "inspiration";

    		return null;
    }
    
    /**
     * Counts tab-separated fields; StringTokenizer skips empty fields, so leading, trailing and
     * repeated tabs add nothing. Example: \t\ta\t\tb\t gives 2, and a line of only tabs gives 0.
     */
    private int getNumberOfTokens(String statement)
    {
    	StringTokenizer strTok = new StringTokenizer(statement,"\t");
        int length = 0;
        while ( strTok.hasMoreElements() )
        {
        		strTok.nextToken();
        		length++;
        }
        return length;
    }
    
    /**
     * Keeps the leading run of tabs and pipes, then the label up to the next tab, and drops the
     * rest. Example: \t\tdog\tbarks becomes \t\tdog; text with no tab after the label is returned
     * whole. getLeaves depends on this so that its tab count measures only indentation.
     */
    private String takeOutTheFinalTabs(String in)
    {
    	String toReturn = "";
    	int i;
    	
    	for(i=0; i<in.length() && (in.charAt(i)=='\t' || in.charAt(i)=='|'); i++)
    	{
    		toReturn += in.charAt(i);
    	}
    	for(;i<in.length() && in.charAt(i)!='\t'; i++)
    	{
    		toReturn += in.charAt(i);
    	}
    	
    	return toReturn;
    }
    
    /**
     * Builds newline-prefixed lines from a grid whose rows hold a concept at each even column
     * followed by optional link and target cells. For each row it walks even columns until a null,
     * emits the cell, and adds \tlink\ttarget when the next two cells are both non-null. Example:
     * a row A, has, B, null, null gives \nA\thas\tB\nB. Each row needs two cells after every
     * non-null even cell visited, because j+1 and j+2 are read directly.
     */
    private String searchRelations(String[][] matrix, int maxRows, int maxCols)
    {
    	String toReturn ="";
    	for(int i=0; i<maxRows; i++)
    	{
    		for(int j=0; j<maxCols && matrix[i][j] != null; j+=2)
    		{
    			toReturn+="\n"+matrix[i][j];
    			if ( matrix[i][j+1] != null && matrix[i][j+2] != null )
    			{
    				toReturn+="\t"+matrix[i][j+1]+"\t"+matrix[i][j+2];
    			}
    		}
    	}
    	return toReturn;
    }
    
    /**
     * Turns an indented outline into a concept map in two passes: first every nonblank line is
     * stored with its level in a vector, then nodes and parent links are built from that vector.
     * Even levels become concepts and odd levels linking phrases, so the outline alternates
     * concept and relation lines, such as Animals at level 0, include at level 1 and Dogs at level
     * 2.
     */
    public class ImportOutlineHelper
    {
    	public GraphicalConceptMap importOutline(InputStream is) throws Exception
    	{
    		/*
    		 * The lines are first stored as nodes in a Vector, so that each
    		 * node knows its index and level.
    		 */
    		InputStreamReader isr = new InputStreamReader(is, "UTF-8");
    		BufferedReader br = new BufferedReader(isr);
    		// Vector positions become each entry's _index, which searchParent uses to walk
    		// backwards; blank lines are skipped, so an index counts kept lines, not file lines.
    		Vector vAux = new Vector(50,100);
    		int index = 0;
            try
            {
            	    String line = null;
                while ((line = br.readLine()) != null)
                {
                		// Trailing whitespace is cut before the level is measured, so a line of
                		// only spaces becomes empty and is dropped below.
                		line = line.replaceAll("\\s*$","");
                		int lineLevel = getLineLevel(line);
                		// The label loses all leading whitespace and pipe characters, the same
                		// prefix that getLineLevel measures.
                		String label = line.replaceAll("^[\\s|]+", "").trim();
                		if ( "".equals(label))
                		{
                			// discard whitespace lines
                			continue;
                		}
                		OutlineNodeInfo oni = new OutlineNodeInfo(label, lineLevel);
                		oni._index = index++;
                		vAux.add(oni);
                }
            }
            catch(Exception ex)
            {
            	    // A read failure is only printed; the lines read before it still go into the
            	    // map.
            	    ex.printStackTrace();
            }
    	
            /*
             * We will now create the cmap. 
             * First create a Concept for each line at an even level. If some
             * lines are similar they are merged.
             * Then create a LinkingPhrase for each line at an odd level.
             * The parent of a node is computed by looking backwards
             * in the vector until a line with level n-1 is found.
             */
            ConceptMap cmap = new ConceptMap();
            GraphicalConceptMap gcm = new GraphicalConceptMap(cmap);
            gcm.setCanvasHeight(500);
            gcm.setCanvasWidth(500);

            // Concepts are merged by exact, case-sensitive label through this table, so two lines
            // reading Dogs at any even levels share one node; linking phrases are merged
            // separately by searchLinkingPhrase.
            Hashtable htConcepts = new Hashtable();
            for(int i=0; i<vAux.size(); i++)
            {
            		OutlineNodeInfo oni = (OutlineNodeInfo)vAux.elementAt(i);
            		
            		if ( (oni._level%2) == 0 ) // concept
            		{
            			if ( oni._node == null )
            			{
            				// create concept or reuse one from the table
            				String label = oni._label;
            				
                	    		Concept conc = (Concept)htConcepts.get(label);
                	    		GraphicalConcept gConc = null;
                	    		if ( conc == null )
                	    		{
                            conc = new Concept(cmap,label);
                        		gConc = new GraphicalConcept(conc);
                        		conc.addGraphicalRepRef(gcm,gConc);
                        		cmap.addConceptRef(conc);
                        		htConcepts.put(label,conc);
                	    		}
                	    		else
                	    		{
                	    			// A reused concept already has its graphical node from its
                	    			// first appearance, and that first representation is reused
                	    			// here.
                	    			gConc = (GraphicalConcept)conc.getGraphicalRepRefs().nextElement();
                	    		}
                	    		oni._node = conc;
                	    		oni._gNode = gConc;
            			}
            		}
            		else
            		{
            			if ( oni._node == null )
            			{
            				// create linking phrase. It is reused if one with the same
            				// label and a parent is already present.
            				LinkingPhrase lp = searchLinkingPhrase(vAux, oni._label, i, oni._level);
            				GraphicalLinkingPhrase glp = null;
            				if ( lp == null )
            				{
	            	    		lp = new LinkingPhrase(cmap, oni._label);
	            	    		glp = new GraphicalLinkingPhrase(lp);
	            	    		lp.addGraphicalRepRef(gcm,glp);
	            	    		cmap.addLinkingPhraseRef(lp);
            				}
            				else
            				{
            					glp = (GraphicalLinkingPhrase) lp.getGraphicalRepRefs().nextElement();
            				}
            	    		oni._node = lp;
            	    		oni._gNode = glp;
        		    		}
            		}
            		
            		/*
            		 * Compute parent and create a connection 
            		 */
            		OutlineNodeInfo parentONI = searchParent(vAux, oni);
            		System.out.println("the parent of " + oni._label + "  is " + (parentONI==null?"null":parentONI._label));
            		if ( parentONI != null )
            		{
            			// The connection is registered on both ends and in the model, and its
            			// graphical form joins the two graphical nodes in this map; a reused
            			// concept or phrase gains one more connection per occurrence.
            			Connection conn = new Connection(parentONI._node,oni._node);
            			parentONI._node.addOutgoingConnectionRef(conn);
                	    oni._node.addIncomingConnectionRef(conn);
            			GraphicalConnection gConn = new GraphicalConnection(conn);
            			gConn.setFirstGraphicalNodeRef(parentONI._gNode);
            			gConn.setSecondGraphicalNodeRef(oni._gNode);
            			gConn.setGraphicalConceptMapRef(gcm);
            			conn.addGraphicalRepRef(gcm, gConn);
            			
            			cmap.addConnectionRef(conn);
            		}
            }
    		return gcm;
    	}
    	
    	/**
    	 * Returns the parent node of the given on.
    	 * To do so, we will look for the previous node in the vector with level -1
    	 * than the given node.
    	 */
    	OutlineNodeInfo searchParent(Vector vAux, OutlineNodeInfo oni)
    	{
    		// Level 0 searches for level -1, which no entry has, so top-level lines return null;
    		// deeper or shallower lines in between are passed over until the nearest match.
    		int level = oni._level - 1;
    		for(int i = oni._index-1; i>=0 ; i--)
    		{
    			OutlineNodeInfo oniAux = (OutlineNodeInfo)vAux.get(i);
    			if ( oniAux._level == level )
    			{
    				return oniAux;
    			}
    		}
    		return null;
    	}
    	
    	/**
    	 * Returns an already present LinkingPhrase with the given label that
    	 * has a parent, or null if there isn't one.
    	 */
    	LinkingPhrase searchLinkingPhrase(Vector vAux, String lpText, int index, int lpLevel)
    	{
    		/*
    		 * Compute parent label
    		 */
    		String parentConceptLabel = null;
    		// This loop does not stop at the first hit, so it ends on the earliest matching line
    		// rather than the nearest; the label is only tested for null below, which means no
    		// line one level up precedes this one.
    		for(int i = index-1; i>=0 ; i--)
    		{
    			OutlineNodeInfo oniAux = (OutlineNodeInfo)vAux.get(i);
    			if ( oniAux._level == (lpLevel-1) )
    			{
    				parentConceptLabel = oniAux._label;
    			}
    		}
    		
    		/*
    		 * Search in Vector if an equivalent LP already exist
    		 */
    		if ( parentConceptLabel == null) return null;
    		// Reuse is decided by the label, ignoring case. An odd-level line with that label
    		// qualifies only if its parent is the same node as the parent of this line.
    		OutlineNodeInfo lineParent = searchParent(vAux, (OutlineNodeInfo)vAux.get(index));
    		// Entries are scanned from the start, so the earliest phrase with the same label and
    		// parent node wins; entries after the current one still have a null _node. Example:
    		// lines A, has, B, A, has, C at levels 0, 1, 2, 0, 1, 2 make the second has reuse the
    		// first, because both parents resolve to the merged concept node A.
    		for(int i=0; i<vAux.size(); i++)
    		{
    			OutlineNodeInfo oniAux = (OutlineNodeInfo)vAux.get(i);
    			if ( (oniAux._level%2) != 0) // We are searching linking phrases
    			{
    				if ( oniAux._label.equalsIgnoreCase(lpText) )
    				{
    					OutlineNodeInfo oniParent = searchParent(vAux, oniAux); // Get the linking phrase's parent
    					// lineParent is non-null here because a line one level up precedes this
    					// one; parent nodes are compared by identity, which works because concepts
    					// with the same label were merged into one node.
    					if ( oniParent != null && oniParent._node == lineParent._node ) return (LinkingPhrase)oniAux._node; // found an equivalent LP !
    				}
    			}
    		}
    		
    		return null;
    	}
    	
    	/**
    	 * The level is the leading indent length divided by 4, with integer division. A tab
    	 * counts as four spaces and pipes are ignored. Eight spaces give 2, six spaces give 1,
    	 * and a single tab gives 1.
    	 */
    	public int getLineLevel(String line)
    	{
    		String lineAux = line.replaceAll("^[\\s|]+", "");
    		// The prefix is whatever the regex removed at the line start, so any mix of spaces,
    		// tabs and pipes counts; for | \tx the prefix becomes five spaces and the level is 1.
    		int lenDiff = line.substring(0, line.length() - lineAux.length()).replace("|", "").replace("\t", "    ").length();
    		int LEVEL_SIZE = 4;
    		int level = lenDiff / LEVEL_SIZE;
    		System.out.println("getLineLevel[" + line + "]:: " + level);
    		return level;
    	}

    	/**
    	 * Per-line record: label and level come from the first pass, _index is the vector position
    	 * when added, and _node and _gNode are filled in the second pass once the line's concept
    	 * or linking phrase exists.
    	 */
    	class OutlineNodeInfo
    	{
    		public OutlineNodeInfo(String label, int level)
    		{
    			_label = label;
    			_level = level;
    		}
    		Node _node = null;
    		GraphicalNode _gNode = null;
    		String _label;
    		int _level;
    		int _index;
    	}
    }
    
    /**
     * Runs the outline importer and returns the model map behind the graphical map it built, which
     * importFile then wraps in a ResourceInfo.
     */
    public ConceptMap createCmapFromTabbedTripleStreamOutline(InputStream is) throws Exception
    {
        ImportOutlineHelper helper = new ImportOutlineHelper();
        GraphicalConceptMap gcm = helper.importOutline(is);
        return gcm.getConceptMapRef();
    }
    
    /**
     * Reads one outline line per call and recurses for the rest, returning tab-separated triples
     * joined by newlines. Each line is normalised like the CMapTools probe and cut after its
     * label, so its tab count is its indentation: even means concept, odd means linking phrase. A
     * concept line emits parentConcept, parentLink and itself as one triple and becomes the new
     * parent; a link line only replaces parentLink. A blank line clears parentLink, a label-free
     * line of two or more tabs ends the walk, and recursion depth grows by one per line read.
     */
    public String getLeaves(BufferedReader bufReader, String parentConcept, String parentLink) throws Exception
    {
    		String currentLine = bufReader.readLine();
    		if ( currentLine == null) return "";
    		
    		String newStatement = new String("");
			for(int i=0; i<currentLine.length(); i++)
			{
				if (currentLine.charAt(i)!='|') newStatement = newStatement + currentLine.charAt(i);
			}
			currentLine = newStatement;
			currentLine = new String (currentLine.replaceAll("    ", new String ("\t")));
			currentLine = takeOutTheFinalTabs(currentLine);
			
    		String thisConcept = null;
    		String thisLink = null;
   		int numTabs = 0;
    		for(int i=0; i<currentLine.length(); i++)
    		{
    			// After takeOutTheFinalTabs only leading tabs remain before the label, so this
    			// count is the indentation depth.
    			if ( currentLine.charAt(i)=='\t' ) numTabs++;
    		}
    		StringTokenizer stk = new StringTokenizer(currentLine,"\t\n\r\f");
    		if ( getNumberOfTokens(currentLine) == 2 )
    		{
    			thisConcept = stk.nextToken();
    			thisLink = stk.nextToken();
    		}
    		else if (numTabs%2==0 && getNumberOfTokens(currentLine) == 1)
    		{
    			thisConcept = stk.nextToken();
    		}
    		else if (numTabs%2==1 && getNumberOfTokens(currentLine) == 1)
    		{
   			thisLink = stk.nextToken();
    		}
    		
    		if ( numTabs <=1)
    		{
    			if ( thisConcept != null && thisLink != null)
     			{
    				System.out.println("*******************************************");
    				System.out.println("ParentConcept: "+parentConcept);
    				System.out.println("parentLink: "+parentLink);
    				System.out.println("thisConcept: "+thisConcept);
    				System.out.println("thisLink: "+thisLink);
     				return getLeaves(bufReader, thisConcept, thisLink);
     			}
     			else if ( thisConcept == null)
     			{
     				System.out.println("*******************************************");
    				System.out.println("ParentConcept: "+parentConcept);
    				System.out.println("parentLink: "+parentLink);
    				System.out.println("thisConcept: "+thisConcept);
    				System.out.println("thisLink: "+thisLink);
     				return getLeaves(bufReader, parentConcept, thisLink);
     			}
    		}
    		
    		if ( thisConcept == null && thisLink == null)
    		{
    			return "";
    		}
    		else if ( thisConcept == null && thisLink != null)
    		{
    			System.out.println("*******************************************");
				System.out.println("ParentConcept: "+parentConcept);
				System.out.println("parentLink: "+parentLink);
				System.out.println("thisConcept: "+thisConcept);
				System.out.println("thisLink: "+thisLink);
    			return getLeaves(bufReader, parentConcept, thisLink);
    		}
    		else if ( thisConcept != null && thisLink == null)
    		{
    			System.out.println("*******************************************");
				System.out.println("ParentConcept: "+parentConcept);
				System.out.println("parentLink: "+parentLink);
				System.out.println("thisConcept: "+thisConcept);
				System.out.println("thisLink: "+thisLink);
    			return parentConcept+"\t"+parentLink+"\t"+thisConcept+"\n"+
    				   getLeaves(bufReader, thisConcept, null);
    		}
    		else if (parentConcept != null && parentLink != null)
     		{
				System.out.println("*******************************************");
				System.out.println("ParentConcept: "+parentConcept);
				System.out.println("parentLink: "+parentLink);
				System.out.println("thisConcept: "+thisConcept);
				System.out.println("thisLink: "+thisLink);
     				return parentConcept+"\t"+parentLink+"\t"+thisConcept+"\n"+getLeaves(bufReader, thisConcept, thisLink);
     		}
    		else
    		{
    			System.out.println("*******************************************");
				System.out.println("ParentConcept: "+parentConcept);
				System.out.println("parentLink: "+parentLink);
				System.out.println("thisConcept: "+thisConcept);
				System.out.println("thisLink: "+thisLink);
    			return getLeaves(bufReader, thisConcept, thisLink);
    		}
    }
    
    /**
     * Builds a map from an indented outline without relation text: a line's tab count is its
     * column and its other characters its label, and each label becomes a concept joined to each
     * child one column deeper through a linking phrase labelled ????. Labels are merged by exact
     * text after split, so a repeated label yields one concept.
     */
    public ConceptMap createCMapFromTabbedTripleStreamFromInspiration(InputStream is) throws Exception
    {
    		ConceptMap cmap = new ConceptMap();
        GraphicalConceptMap gcm = new GraphicalConceptMap(cmap);
        gcm.setCanvasHeight(500);
        gcm.setCanvasWidth(500);
        
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        BufferedReader bufReader = new BufferedReader(isr);
    		
    		Vector relations = new Vector();
    		Hashtable textFile = new Hashtable();
    		Hashtable concepts = new Hashtable();
    		Hashtable gConcepts = new Hashtable();
    		Integer maxRow = 0;
        Integer maxCol = 0;
        Integer row = 0;

    		while(true)
    		{
    			String statement = bufReader.readLine();
    			if ( statement == null) break;
    			// col counts every tab in the line, not only leading ones, and tok collects all
    			// other characters, so \tDog is column 1 with label Dog and A\tB is column 1 with
    			// label AB.
    			Integer col = 0;
    			String tok = "";
    			for(int i=0; i < statement.length(); i++)
    			{
    				if (statement.charAt(i) == '\t')
    				{
    					col++;
    					// col grows one at a time and maxCol rises by one each time col passes it,
    					// so maxCol ends as the largest tab count seen.
    					if ( maxCol.compareTo(col) < 0 )
    					{
    						maxCol++;
    					}
    				}
    				else
    				{
    					tok = tok + statement.charAt(i);
    				}
    			}
    			
    			if ( !tok.equalsIgnoreCase("") )
    			{
    				// Labels are wrapped by split before storage under the key row\tcol; blank
    				// lines store nothing but still advance row, so rows match file lines.
    				tok = this.split(tok);
    				textFile.put(row+"\t"+col, tok);
    			}
    			// maxRow ends as the index of the last line read, or 0 for an empty stream; the
    			// scans below include that row.
    			if ( maxRow.compareTo(row) < 0 )
    			{
    				maxRow++;
    			}
    			row++;
    		}
    		// Visits every grid cell in row order and collects relations for each filled one.
    		for(Integer r = 0; r.compareTo(maxRow) <= 0; r++)
    		{
    			for(Integer c = 0; c.compareTo(maxCol) <= 0; c++)
    			{
    				String word = (String)textFile.get(r + "\t" + c);
    				if ( word != null )
    				{
    					searchRel(r, c, maxRow, relations, textFile);
    				}
    			}
    		}
    		
    		// Each collected vector holds either one label, which only ensures its concept exists,
    		// or a parent and a child label, which also get a new phrase and two connections.
    		// Example: Animals at column 0 with Dog at column 1 below it gives concepts Animals
    		// and Dog and the path Animals to ???? to Dog.
    		Enumeration e = relations.elements();
    		while( e.hasMoreElements() )
    		{
    			Relation r = new Relation();
    			Vector current = (Vector)e.nextElement();
    			
    			r.conceptName = (String)current.elementAt(0);
    			if (concepts.get(r.conceptName) == null)
    			{
    				r.concept = new Concept(r.conceptName);
            r.gConcept = new GraphicalConcept(r.concept);
            
            concepts.put(r.conceptName, r.concept);
            gConcepts.put(r.conceptName, r.gConcept);
            cmap.addConceptRef(r.concept);
    				
            r.gConcept.setGraphicalConceptMapRef(gcm);
            r.concept.addGraphicalRepRef(gcm,r.gConcept);
    			}
    			// Re-read from the tables so a concept seen under this name before is reused.
    			r.concept = (Concept)concepts.get(r.conceptName);
    			r.gConcept = (GraphicalConcept)gConcepts.get(r.conceptName);
    			
    			if (current.size() > 1)
    			{
    				r.objConceptName = (String)current.elementAt(1);
                    if (concepts.get(r.objConceptName) == null)
                    {
                        r.objConcept = new Concept(r.objConceptName);
                        r.gObjConcept = new GraphicalConcept(r.objConcept);
        
                        concepts.put(r.objConceptName, r.objConcept);
                        gConcepts.put(r.objConceptName, r.gObjConcept);
                        cmap.addConceptRef(r.objConcept);
                            
                        r.gObjConcept.setGraphicalConceptMapRef(gcm);
                        r.objConcept.addGraphicalRepRef(gcm, r.gObjConcept);
                    }
                    r.objConcept = (Concept)concepts.get(r.objConceptName);
                    r.gObjConcept = (GraphicalConcept)gConcepts.get(r.objConceptName);
    		            
                    // Each pair gets its own new phrase; this importer shares no phrases, unlike
                    // the tabbed and LifeMap importers.
                    r.link = new LinkingPhrase("????");
                    r.gLink = new GraphicalLinkingPhrase(r.link);
                    cmap.addLinkingPhraseRef(r.link);
                    r.gLink.setLinkingPhraseRef(r.link);
                    r.link.addGraphicalRepRef(gcm, r.gLink);
    		            
                    Connection startConnection = new Connection(r.concept,r.link);
                    r.concept.addOutgoingConnectionRef(startConnection);
                    r.link.addIncomingConnectionRef(startConnection);
                    GraphicalConnection gStartConnect = new GraphicalConnection(startConnection);
                    gStartConnect.setFirstGraphicalNodeRef(r.gConcept);
                    gStartConnect.setSecondGraphicalNodeRef(r.gLink);
                    startConnection.addGraphicalRepRef(gcm,gStartConnect);
    				cmap.addConnectionRef(startConnection);
                    
                    Connection endConnection = new Connection(r.link,r.objConcept);
    	            r.link.addOutgoingConnectionRef(endConnection);
                    r.objConcept.addIncomingConnectionRef(endConnection);
                    GraphicalConnection gEndConnect = new GraphicalConnection(endConnection);
                    gEndConnect.setFirstGraphicalNodeRef(r.gLink);
                    gEndConnect.setSecondGraphicalNodeRef(r.gObjConcept);
                    endConnection.addGraphicalRepRef(gcm,gEndConnect);
                    cmap.addConnectionRef(endConnection); 
                    
    			}
    		}
    		return cmap;
    }

    /**
     * Adds a one-element vector for the cell at (r, c), then scans the rows below, stopping at the
     * first row with its own entry in column c or after maxRow; each row passed with an entry in
     * column c+1 adds a parent and child pair. Example: Animals at column 0, Dog and Cat at column
     * 1, Plants at column 0 give [Animals], [Animals, Dog], [Animals, Cat] for row 0, and the scan
     * stops at Plants. Entries in other columns neither stop the scan nor pair up.
     */
    public void searchRel(Integer r, Integer c, Integer maxRow, Vector relations, Hashtable textFile)
    {
    	if (textFile.get(r+"\t"+c) != null)
    	{
    			Vector concept = new Vector();
			concept.add(textFile.get(r+"\t"+c));
			relations.add(concept);	
			
			Integer newR = r + 1;
			Integer newC = c + 1;
			while( textFile.get(newR+"\t"+c) == null && newR.compareTo(maxRow) <= 0)
			{
				if ( textFile.get(newR+"\t"+newC) != null)
        			{
					Vector rel = new Vector();
					rel.add(textFile.get(r+"\t"+c));
					rel.add(textFile.get(newR+"\t"+newC));
					relations.add(rel);
        			}
				newR++;
			}
    	}
    }
    
    /**
     * Builds a positioned map from comma-separated LifeMap lines: a nine-field line creates or
     * reuses subject and object concepts and a relation with its own phrase, and a three-field
     * line creates only a concept. Positions come from the file, and the first line naming a
     * concept fixes its place. Phrases are then merged and nodes and connections added as in
     * createCMapFromTabbedTripleStream, which is why importFile skips autolayout for this format.
     */
    public ConceptMap createCmapFromTabbedTripleStreamLifeMap(InputStream is) throws Exception
    {
    		ConceptMap cmap = new ConceptMap();
        GraphicalConceptMap gcm = new GraphicalConceptMap(cmap);
        gcm.setCanvasHeight(500);
        gcm.setCanvasWidth(500);
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        BufferedReader bufReader = new BufferedReader(isr);
        // Coordinates are declared outside the loop, so a line with a field count other than three
        // or nine keeps the previous line's values when it creates a new subject concept.
        int c1X = 0, c1Y = 0, lX = 0, lY = 0, c2X = 0, c2Y = 0;
        Hashtable relations = new Hashtable();
        Hashtable conceptsToLink = new Hashtable();
        Hashtable linkToConcepts = new Hashtable();
        Hashtable alones = new Hashtable();
        Hashtable concepts = new Hashtable();
        Hashtable gConcepts = new Hashtable();
        Hashtable links = new Hashtable();
        Hashtable gLinks = new Hashtable();
        Hashtable connections = new Hashtable();
        
        while(true)
    		{
        		String statement = bufReader.readLine();
        		if ( statement == null) break;
        		if ( statement.length() < 1) continue;
        		StringTokenizer strTok = new StringTokenizer(statement,",");
            // Labels pass through split, so they use the same wrapped form as the table keys.
            String subject = split(strTok.nextToken());
            String objectName = "";
            String predicate = "";
            boolean wholePhrase = false;
        		// countTokens is taken after the subject was read, so eight remaining fields mean
        		// a full nine-field line and two mean a lone concept.
        		if ( strTok.countTokens() == 8 )
        		{
                predicate = split(strTok.nextToken());
                objectName = split(strTok.nextToken());
                c1X = Integer.valueOf(strTok.nextToken()).intValue();
                c1Y = Integer.valueOf(strTok.nextToken()).intValue();
    					lX = Integer.valueOf(strTok.nextToken()).intValue();
    					lY = Integer.valueOf(strTok.nextToken()).intValue();
    					c2X = Integer.valueOf(strTok.nextToken()).intValue();
    					c2Y = Integer.valueOf(strTok.nextToken()).intValue();
    					wholePhrase = true;
        		}
        		else if ( strTok.countTokens() == 2 )
        		{
        			// Is only a concept
        			c1X = Integer.valueOf(strTok.nextToken()).intValue();
                c1Y = Integer.valueOf(strTok.nextToken()).intValue();
                wholePhrase = false;
        		}
            
        		// Concepts are keyed by their wrapped label with exact case; a concept seen before
        		// keeps its first position.
        		Concept concept = (Concept)concepts.get(subject);
        		GraphicalConcept gConcept = (GraphicalConcept)gConcepts.get(subject);
        		if ( concept == null || gConcept == null)
        		{
        			concept = new Concept(subject);
    					gConcept = new GraphicalConcept(concept);
    					gConcept.setX(c1X);
    					gConcept.setY(c1Y);
    					concepts.put(subject, concept);
                gConcepts.put(subject, gConcept);			
        		}
        		
        		if ( wholePhrase )
        		{
        			Relation r = new Relation();
                r.conceptName = subject;
                r.concept = concept;
                r.gConcept = gConcept;
                r.linkName = predicate;
                // Each relation starts with its own phrase placed at the line's link position; the
                // merging passes below may replace it with a shared one.
                r.link = new LinkingPhrase(predicate);
                r.gLink = new GraphicalLinkingPhrase(r.link);
                r.gLink.setX(lX);
                r.gLink.setY(lY);
                r.objConceptName = objectName;
                r.objConcept = (Concept)concepts.get(objectName);
                r.gObjConcept = (GraphicalConcept)gConcepts.get(objectName);
                if ( r.objConcept == null || r.gObjConcept == null)
                {
                		r.objConcept = new Concept(objectName);
                    r.gObjConcept = new GraphicalConcept(r.objConcept);
                    r.gObjConcept.setX(c2X);
        					r.gObjConcept.setY(c2Y);
                    concepts.put(objectName, r.objConcept);
                    gConcepts.put(objectName, r.gObjConcept);         
                }
                // Relations are keyed by subject, predicate and object, so a repeated triple
                // replaces the earlier relation and its phrase.
                relations.put(subject+"\t"+predicate+"\t"+objectName, r);
        		}
    		}
        
        System.out.println("statementNull");
        // First pass: relations with the same subject and phrase label, ignoring case, are pointed
        // at one phrase, and the whole group ends up with the phrase of its first enumerated
        // member. Example: A,has,B and A,has,C give one has phrase with two outgoing connections.
        // The groups found are recorded in conceptsToLink.
        Enumeration e1 = relations.elements();
        while( e1.hasMoreElements() )
        {
        		Relation ini = (Relation)e1.nextElement();
        		Enumeration e2 = relations.elements();
        		boolean moreThanOne=false;
        		while( e2.hasMoreElements() )
        		{
        			 Relation temp = (Relation)e2.nextElement();
        			 if ( ini != temp && ini.conceptName.equalsIgnoreCase(temp.conceptName) && ini.linkName.equalsIgnoreCase(temp.linkName) )
        			 {
        				 moreThanOne=true;
        				 temp.link = ini.link;
        				 temp.gLink = ini.gLink;
        			 }
        		}
        		if ( moreThanOne ) conceptsToLink.put(ini.conceptName+"\t"+ini.linkName,ini);
        }
        
        // Second pass: among relations outside those subject groups, those with the same phrase
        // label and object share one phrase, so A,eats,C and B,eats,C give one eats phrase with
        // two incoming connections.
        e1 = relations.elements();
        while( e1.hasMoreElements() )
        {
        		Relation ini = (Relation)e1.nextElement();
        		Enumeration e2 = relations.elements();
        		boolean moreThanOne=false;
        		while( e2.hasMoreElements() )
        		{
        			Relation temp = (Relation)e2.nextElement();
        			if ( ini != temp && ini.linkName.equalsIgnoreCase(temp.linkName) && 
        				 ini.objConceptName.equalsIgnoreCase(temp.objConceptName) && 
        				 conceptsToLink.get(ini.conceptName+"\t"+ini.linkName) == null &&
        				 conceptsToLink.get(temp.conceptName+"\t"+temp.linkName) == null)
        			{
        				moreThanOne=true;
        				temp.link = ini.link;
        				temp.gLink = ini.gLink;
        			}
        		}
        		if ( moreThanOne ) linkToConcepts.put(ini.linkName+"\t"+ini.objConceptName, ini);
        }
        
        // Relations that fell in neither group are collected in alones, keyed by all three labels.
        e1 = relations.elements();
        while( e1.hasMoreElements() )
        {
	 		Relation ini = (Relation)e1.nextElement();
	 		if ( conceptsToLink.get(ini.conceptName+"\t"+ini.linkName) == null && linkToConcepts.get(ini.linkName+"\t"+ini.objConceptName) == null)
	 		{
	 			alones.put(ini.conceptName+"\t"+ini.linkName+"\t"+ini.objConceptName,ini);
	 		}
        }
        
        // concepts and gConcepts receive the same keys in the same order at every put, so their
        // two enumerations line up and each concept is paired with its own graphical node.
        Enumeration e4 = concepts.elements();
        Enumeration e5 = gConcepts.elements();
        while ( e4.hasMoreElements() && e5.hasMoreElements())
        {
        		Concept concept = (Concept)e4.nextElement();
        		GraphicalConcept gConcept = (GraphicalConcept)e5.nextElement();
        		cmap.addConceptRef(concept);
        		gConcept.setGraphicalConceptMapRef(gcm);
        		concept.addGraphicalRepRef(gcm,gConcept);
        }
        
        // A shared phrase appears in several relations; the links table, keyed by phrase id, makes
        // each phrase and its graphical form get added once.
        Enumeration e3 = relations.elements();
        while( e3.hasMoreElements() )
        {
        		Relation r = (Relation)e3.nextElement();
        		if ( links.get(r.link.getId()) == null )
        		{
        			cmap.addLinkingPhraseRef(r.link);
    				r.gLink.setLinkingPhraseRef(r.link);
    				r.link.addGraphicalRepRef(gcm, r.gLink);
    				links.put(r.link.getId(),r.link);
    				gLinks.put(r.link.getId(),r.gLink);
        		}
        }
        
        // Connections are keyed by endpoint ids, so a shared phrase gets one edge from each
        // subject and one to each object. Example: with A,has,B and A,has,C the A to has edge is
        // created once, and has to B and has to C once each.
        e3 = relations.elements();
        while( e3.hasMoreElements() )
        {
	 			Relation r = (Relation)e3.nextElement();
	 			
	 			System.out.println("\n***********************************************");
				System.out.println("analizig: "+r.conceptName+"\t"+r.linkName+"\t"+r.objConceptName);
				System.out.println("ids:      "+r.concept.getId()+"\t"+r.link.getId()+"\t"+r.objConcept.getId());
	 			
	 			if ( connections.get(r.concept.getId()+"\t"+r.link.getId()) == null)
	 			{
	 				System.out.println("adding startConection");
	 				Connection startConnection = new Connection(r.concept,r.link);
    	 			r.concept.addOutgoingConnectionRef(startConnection);
    	 			r.link.addIncomingConnectionRef(startConnection);
    	 			GraphicalConnection gStartConnect = new GraphicalConnection(startConnection);
    	 			gStartConnect.setFirstGraphicalNodeRef(r.gConcept);
    	 			gStartConnect.setSecondGraphicalNodeRef(r.gLink);
    	 			startConnection.addGraphicalRepRef(gcm,gStartConnect);
            cmap.addConnectionRef(startConnection);
            
            connections.put(r.concept.getId()+"\t"+r.link.getId(),startConnection);
	 			}
	 			if ( connections.get(r.link.getId()+"\t"+r.objConcept.getId()) == null)
	 			{
	 				System.out.println("adding endConection");
	 				Connection endConnection = new Connection(r.link,r.objConcept);
    	 			r.link.addOutgoingConnectionRef(endConnection);
                    r.objConcept.addIncomingConnectionRef(endConnection);
                    GraphicalConnection gEndConnect = new GraphicalConnection(endConnection);
                    gEndConnect.setFirstGraphicalNodeRef(r.gLink);
                    gEndConnect.setSecondGraphicalNodeRef(r.gObjConcept);
                    endConnection.addGraphicalRepRef(gcm,gEndConnect);
                    cmap.addConnectionRef(endConnection);
                    
                    connections.put(r.link.getId()+"\t"+r.objConcept.getId(),endConnection);
	 			}
        }
    		
        return cmap;
    }
    
    /**  
     * Creates a ConceptMap with the passed InputStream (it should be text file tabbed tabulated)
     */	
    public ConceptMap createCMapFromTabbedTripleStream(InputStream is) throws Exception
    {
    		// Each line holds a subject, predicate and object separated by tabs; a line with fewer
    		// fields only creates its subject concept, and fields beyond the third are ignored.
    		// Merging and phrase sharing follow the LifeMap importer, but no positions are set, so
    		// importFile requests autolayout for this format.
    		ConceptMap cmap = new ConceptMap();
        GraphicalConceptMap gcm = new GraphicalConceptMap(cmap);
        gcm.setCanvasHeight(500);
        gcm.setCanvasWidth(500);
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        BufferedReader bufReader = new BufferedReader(isr);
        Hashtable relations = new Hashtable();
        Hashtable conceptsToLink = new Hashtable();
        Hashtable linkToConcepts = new Hashtable();
        Hashtable alones = new Hashtable();
        Hashtable concepts = new Hashtable();
        Hashtable gConcepts = new Hashtable();
        Hashtable links = new Hashtable();
        Hashtable gLinks = new Hashtable();
        Hashtable connections = new Hashtable();

    		while(true)
    		{
        		String statement = bufReader.readLine();
        		if ( statement == null) break;
        		if ( statement.length() < 1) continue;
        		// Tabs and line-end characters split the fields; repeated tabs collapse, so
        		// a\t\tb\tc still gives three fields.
        		StringTokenizer strTok = new StringTokenizer(statement,"\t\n\r\f");
                String subject = strTok.nextToken();
                subject = split(subject);
                String objectName = "";
                String predicate = "";
                // wholePhrase turns false as soon as the predicate or the object is missing, and
                // then no relation is stored.
                boolean wholePhrase = true;
                if ( strTok.hasMoreElements() )
                {
                		predicate = strTok.nextToken();
                        predicate = split(predicate);
                }
                else
                {
                		wholePhrase = false;
                }
                if ( strTok.hasMoreElements() )
                {
                		objectName = strTok.nextToken();
                        objectName = split(objectName);
                }
                else
                {
                		wholePhrase = false;
                }
                
        		Concept concept = (Concept)concepts.get(subject);
        		GraphicalConcept gConcept = (GraphicalConcept)gConcepts.get(subject);
        		if ( concept == null || gConcept == null)
        		{
        			concept = new Concept(subject);
    					gConcept = new GraphicalConcept(concept);
    					concepts.put(subject, concept);
                        gConcepts.put(subject, gConcept);
        		}
        		
        		if ( wholePhrase )
        		{
        			Relation r = new Relation();
                    r.conceptName = subject;
                    r.concept = concept;
                    r.gConcept = gConcept;
                    r.linkName = predicate;
                    r.link = new LinkingPhrase(predicate);
                    r.gLink = new GraphicalLinkingPhrase(r.link);
                    r.objConceptName = objectName;
                    r.objConcept = (Concept)concepts.get(objectName);
                    r.gObjConcept = (GraphicalConcept)gConcepts.get(objectName);
                    if ( r.objConcept == null || r.gObjConcept == null)
                    {
                    		r.objConcept = new Concept(objectName);
                            r.gObjConcept = new GraphicalConcept(r.objConcept);
                            concepts.put(objectName, r.objConcept);
                            gConcepts.put(objectName, r.gObjConcept);         
                    }
                    relations.put(subject+"\t"+predicate+"\t"+objectName, r);
        		}
    		}

            // Same subject-and-phrase grouping as the LifeMap importer: relations sharing subject
            // and phrase label, ignoring case, are pointed at one phrase and recorded in
            // conceptsToLink.
            Enumeration e1 = relations.elements();
            while( e1.hasMoreElements() )
            {
        		Relation ini = (Relation)e1.nextElement();
        		Enumeration e2 = relations.elements();
        		boolean moreThanOne=false;
        		while( e2.hasMoreElements() )
        		{
        			 Relation temp = (Relation)e2.nextElement();
        			 if ( ini != temp && ini.conceptName.equalsIgnoreCase(temp.conceptName) && ini.linkName.equalsIgnoreCase(temp.linkName) )
        			 {
        				 moreThanOne=true;
        				 temp.link = ini.link;
        				 temp.gLink = ini.gLink;
        			 }
        		}
        		if ( moreThanOne ) conceptsToLink.put(ini.conceptName+"\t"+ini.linkName,ini);
            }
            
            // Relations outside those groups that share phrase label and object are then pointed
            // at one phrase.
            e1 = relations.elements();
            while( e1.hasMoreElements() )
            {
        		Relation ini = (Relation)e1.nextElement();
        		Enumeration e2 = relations.elements();
        		boolean moreThanOne=false;
        		while( e2.hasMoreElements() )
        		{
        			 Relation temp = (Relation)e2.nextElement();
        			 if ( ini != temp && ini.linkName.equalsIgnoreCase(temp.linkName) && 
        				  ini.objConceptName.equalsIgnoreCase(temp.objConceptName) && 
        				  conceptsToLink.get(ini.conceptName+"\t"+ini.linkName) == null &&
        				  conceptsToLink.get(temp.conceptName+"\t"+temp.linkName) == null)
        			 {
        				 moreThanOne=true;
        				 temp.link = ini.link;
        				 temp.gLink = ini.gLink;
        			 }
        		}
        		if ( moreThanOne ) linkToConcepts.put(ini.linkName+"\t"+ini.objConceptName,ini);
            }
            
            e1 = relations.elements();
            while( e1.hasMoreElements() )
            {
		 		Relation ini = (Relation)e1.nextElement();
		 		if ( conceptsToLink.get(ini.conceptName+"\t"+ini.linkName) == null &&
				     linkToConcepts.get(ini.linkName+"\t"+ini.objConceptName) == null)
		 		{
		 			alones.put(ini.conceptName+"\t"+ini.linkName+"\t"+ini.objConceptName,ini);
		 		}
            }
            
            // The paired walk depends on concepts and gConcepts having received the same keys in
            // the same order.
            Enumeration e4 = concepts.elements();
    		Enumeration e5 = gConcepts.elements();
    		while ( e4.hasMoreElements() && e5.hasMoreElements())
    		{
    			Concept concept = (Concept)e4.nextElement();
    			GraphicalConcept gConcept = (GraphicalConcept)e5.nextElement();
    			cmap.addConceptRef(concept);
    			gConcept.setGraphicalConceptMapRef(gcm);
    			concept.addGraphicalRepRef(gcm,gConcept);
        }
    		
    		// Each phrase, shared or not, is added to the map once, keyed by its id.
    		Enumeration e3 = relations.elements();
    		while( e3.hasMoreElements() )
    		{
    			Relation r = (Relation)e3.nextElement();
    			if ( links.get(r.link.getId()) == null )
        		{
        			cmap.addLinkingPhraseRef(r.link);
    				r.gLink.setLinkingPhraseRef(r.link);
    				r.link.addGraphicalRepRef(gcm, r.gLink);
    				links.put(r.link.getId(),r.link);
    				gLinks.put(r.link.getId(),r.gLink);
        		}
    		}
    		
    		// Connection keys made of endpoint ids keep a shared phrase from getting duplicate
    		// edges.
    		e3 = relations.elements();
    		while( e3.hasMoreElements() )
    		{
	 			Relation r = (Relation)e3.nextElement();
	 			
	 			System.out.println("\n***********************************************");
				System.out.println("analizig: "+r.conceptName+"\t"+r.linkName+"\t"+r.objConceptName);
				System.out.println("ids:      "+r.concept.getId()+"\t"+r.link.getId()+"\t"+r.objConcept.getId());
	 			
	 			if ( connections.get(r.concept.getId()+"\t"+r.link.getId()) == null)
	 			{
	 				System.out.println("adding startConnection");
	 				Connection startConnection = new Connection(r.concept,r.link);
    	 			r.concept.addOutgoingConnectionRef(startConnection);
    	 			r.link.addIncomingConnectionRef(startConnection);
    	 			GraphicalConnection gStartConnect = new GraphicalConnection(startConnection);
    	 			gStartConnect.setFirstGraphicalNodeRef(r.gConcept);
    	 			gStartConnect.setSecondGraphicalNodeRef(r.gLink);
    	 			startConnection.addGraphicalRepRef(gcm,gStartConnect);
    	 			cmap.addConnectionRef(startConnection);
    	 			
    	 			connections.put(r.concept.getId()+"\t"+r.link.getId(),startConnection);
	 			}
	 			if ( connections.get(r.link.getId()+"\t"+r.objConcept.getId()) == null)
	 			{
	 				System.out.println("adding endConnection");
	 				Connection endConnection = new Connection(r.link,r.objConcept);
    	 			r.link.addOutgoingConnectionRef(endConnection);
                    r.objConcept.addIncomingConnectionRef(endConnection);
                    GraphicalConnection gEndConnect = new GraphicalConnection(endConnection);
                    gEndConnect.setFirstGraphicalNodeRef(r.gLink);
                    gEndConnect.setSecondGraphicalNodeRef(r.gObjConcept);
                    endConnection.addGraphicalRepRef(gcm,gEndConnect);
                    cmap.addConnectionRef(endConnection);
                    
                    connections.put(r.link.getId()+"\t"+r.objConcept.getId(),endConnection);
	 			}
    		}
    		
        return cmap;
    }
    
    /**
     * Rewraps text into lines of three words: space-separated tokens are joined with single
     * spaces, every third word is followed by a newline instead, and the end is trimmed. Example:
     * the  big red dog barks becomes the big red\ndog barks. Because the results serve as table
     * keys, labels that differ only in spacing merge; tabs are not separators here.
     */
    private String split(String text)
    {
	    StringTokenizer stk=new StringTokenizer(text," ");
	    String result = new String();
	    int count = 0;
	    while(stk.hasMoreElements())
	    {
		    count++;
		    if((count%3) == 0)
		    {    		
		        result +=stk.nextToken()+"\n";
		    }else{    		
		        result +=stk.nextToken()+" ";		    	
		    }    	
	    }
	    return result.trim();
    }
    
    /**
	 * Method for exporting LifMaps.
	 */
    public void exportLifeMap(MenuItemChosenEvt mice) throws Exception
    {
        // Writes one line per sentence from createLifeMapStatements in the form
        // getFormatExportedFromLifeMap accepts: labels, then subject x,y, phrase x,y and object
        // x,y. Example: Sun at (120,40), warms at (200,60), Earth at (280,80) gives
        // Sun,warms,Earth,120,40,200,60,280,80, and a lone concept Moon at (10,5) gives Moon,10,5.
        // The map comes from _cmapWnd, while positions, title and dialog parent come from the
        // window that raised the menu event.
        ConceptMap cmap = _cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
        CMapComponent cmc = ((CMapComponentWndInterface)mice.menuContainer).getCMapComponentInFocus();
        CoreWnd cwnd = ( CoreWnd )mice.menuContainer ;
        // Statements are built before the dialog, ordered by the y positions in the drawing
        // context of _cmapWnd's focused component.
        Vector statements = this.createLifeMapStatements(cmap,_cmapWnd.getCMapComponentInFocus());      
        SysUtils.HandlePossibleJFileChooserBug() ;
        
        // The chooser stays open when the user declines to overwrite an existing file, or when the
        // parent folder is missing or the name fails EditLinkDialog.isResourceNameValid; only
        // otherwise is super.approveSelection called.
        JFileChooser fc = new JFileChooser() 
        						{
        							public void approveSelection()
        							{
        								int res = APPROVE_OPTION;
								        I18N dlgI18n = new I18N( "nlk.util.resourceChoosers.encodings.SaveCMapDialog" );
								        File selectedFile = getSelectedFile();					  
								        if (selectedFile.exists())
								        {
								            res = CoreOptionPane.showConfirmDialog(null,
									            dlgI18n.getString("OverWriteMsg") );
								            if (res!=JOptionPane.YES_OPTION) 
								            {
									            return;
								            }
								        }
								        if (!getSelectedFile().getParentFile().exists() 
								                                            ||
	     						                !EditLinkDialog.isResourceNameValid( 
	     				                            getSelectedFile().getName() )
	     						           )
								        {								        
								            String[] args = {EditLinkDialog.getInvalidCharacterStringForDisplay()};
								            CoreOptionPane.showMessageDialog(null, 
										        dlgI18n.getString("ErrMsgNameContainsInvalidChar", args),
										        dlgI18n.getString("ErrMsgInvalidName"),
										        JOptionPane.ERROR_MESSAGE);
								            res = JOptionPane.CANCEL_OPTION;
								        }							        
								        if (res == APPROVE_OPTION)
								        {   
								            super.approveSelection(); 
								        }
        							}
        						};	
        fc.setCurrentDirectory(_lastSaveDirectory);
        fc.setDialogTitle(_i18N.getString("exportLifeMapDlgTitle"));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(false);
        // Proposes the window title, cleaned of characters invalid in resource names, as the file
        // name.
        fc.setSelectedFile(new File(EditLinkDialog.cleanupInvalidResourceName(cwnd.getTitle())) );
        FileFilter filter = new FileFilter() 
								{
									public boolean accept(File f)
									{
										if (f.isDirectory()) {return true;}
										String fn = f.getName();
										if (fn.endsWith(".txt")) {return true;}
										return false;
									}
									public String getDescription()
									{
										return "Text File (*.txt)";
									}
								};
		fc.addChoosableFileFilter(filter);	
	     int iRetVal = JFileChooserPlus.showSaveDialog_onSwingThread(fc, cmc);
        
        
        if (iRetVal!=JFileChooser.APPROVE_OPTION) 
        {
            System.out.println("  Export Canceled.");
            return;
        }		
		
		// The chosen folder becomes the starting folder of later exports and imports, since the
		// field is static and shared.
		_lastSaveDirectory = fc.getSelectedFile().getParentFile() ;
		
	     if ( fc.getSelectedFile()== null ) 
	     {
	         // If there's no file selected, simply return.
	          return; 
	     }		 
	
	     String filePath = fc.getSelectedFile().getPath();
	     // An existing file is confirmed here; otherwise the name with .txt added is checked,
	     // because .txt is appended below when missing.
	     if ( fc.getSelectedFile().exists() )
	     {
	        I18N dlgI18n = new I18N( "nlk.util.resourceChoosers.encodings.SaveCMapDialog" );
		    int res = CoreOptionPane.showConfirmDialog(
			    cmc, dlgI18n.getString("OverWriteMsg") );
		    if (res!=JOptionPane.YES_OPTION) 
		    {
			    return;
		    }	        	
	     }
	     else
	     {
	         if ( !fc.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".txt") ||
	             !fc.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".text") )
	         {
	            File filetmp = new File(fc.getSelectedFile().getAbsolutePath()+".txt");
	            if ( filetmp.exists() )
	            {
	                I18N dlgI18n = new I18N( "nlk.util.resourceChoosers.encodings.SaveCMapDialog" );
    		        int res = CoreOptionPane.showConfirmDialog(
    			        cmc, dlgI18n.getString("OverWriteMsg") );
    		        if (res!=JOptionPane.YES_OPTION) 
    		        {
    			        return;
    		        }	                
	            }
	         }
	     }
	     
	     // Example: notes becomes notes.txt, while notes.txt stays as it is.
	     if (!filePath.endsWith(".txt")) filePath = filePath + ".txt";
	     	     
	     // The file is written as UTF-8, like the tabbed export, because the importer reads
	     // UTF-8.
	     BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(filePath)), "UTF-8"));
		     
		 for(int i=0; i<statements.size(); i++)
         {
		     String output = "";
		     Sentence sentence = (Sentence)statements.elementAt(i);
		     
		     Concept subjectConcept = (Concept) sentence.getSubject();
		     LinkingPhrase link  = (LinkingPhrase) sentence.getPredicate();
		     Concept objectConcept = (Concept) sentence.getObject();
		     
		     // A lone concept has no phrase or object, so only its label and one position are
		     // written.
		     if ( subjectConcept != null )
		     {
		         // Commas inside labels become spaces and strip turns tabs and line breaks into
		         // spaces, so the line keeps its field count; labels wrapped by split on import
		         // come back on one line.
		         String tmp = this.strip(sentence.getSubjectStr()).trim().replace(',',' ');
		         output += tmp+",";
		     }
		     if ( link != null )
		     {
		         String tmp = this.strip(sentence.getPredicateStr()).trim().replace(',',' ');
		         output += tmp+",";
		     }
		     if ( objectConcept != null )
		     {
		         String tmp = this.strip(sentence.getObjectStr()).trim().replace(',',' ');
		         output += tmp+",";
		     }
		     
		     if ( subjectConcept != null )
		     {
			     // Positions are those of each node's graphical form in the focused component's
			     // map, looked up by that map's id.
			     Integer x = ((GraphicalNode)subjectConcept.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId())).getX();
		         Integer y = ((GraphicalNode)subjectConcept.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId())).getY();
		         output+=x.toString()+","+y.toString();
		     }
		     
		     if ( link != null )
		     {
		         System.out.println("link: "+link);
	             Integer x  = ((GraphicalNode)link.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId())).getX();
	             Integer y = ((GraphicalNode)link.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId())).getY();
	             // The phrase block writes the comma before and after its pair, so the object's
	             // coordinates follow it directly.
	             output+=","+x.toString()+","+y.toString()+",";	         
		     }
		     
		     if ( objectConcept != null )
		     {
		         Integer x = ((GraphicalNode)objectConcept.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId())).getX();
		         Integer y = ((GraphicalNode)objectConcept.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId())).getY();
		         output+=x.toString()+","+y.toString();
		     }
		        
			 bw.write(output);
		     bw.newLine();
		 }
		     
		 bw.close();

        CoreOptionPane.showMessageDialog(cmc, 
	                                _i18N.getString("TheCmap") + 
	                                " \"" + 
	                                cwnd.getTitle() +
	                                "\" " +
	                                _i18N.getString("exportDone"),
	                                _i18N.getString("exportLifeMapDlgTitle"),
	                                 JOptionPane.INFORMATION_MESSAGE );
    }
    
    
    
	/**
	 * Method for converting a ConceptMap to a tabbed text file.
	 */
	public void export(MenuItemChosenEvt mice) throws Exception
    {
        // Writes concepts without any connection first, one label per line, then each proposition
        // of the map as its toString with a tab separator; single-label lines read back as lone
        // concepts in createCMapFromTabbedTripleStream.
        ConceptMap cmap = _cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
        CMapComponent cmc = ((CMapComponentWndInterface)mice.menuContainer).getCMapComponentInFocus();
        CoreWnd cwnd = ( CoreWnd )mice.menuContainer ;
        
        SysUtils.HandlePossibleJFileChooserBug() ;
        
        // Same overwrite and name checks as the chooser in exportLifeMap.
        JFileChooser fc = new JFileChooser() 
        						{
        							public void approveSelection()
        							{
        								int res = APPROVE_OPTION;
								        I18N dlgI18n = new I18N( "nlk.util.resourceChoosers.encodings.SaveCMapDialog" );
								        File selectedFile = getSelectedFile();					  
								        if (selectedFile.exists())
								        {
								            res = CoreOptionPane.showConfirmDialog(null,
									            dlgI18n.getString("OverWriteMsg") );
								            if (res!=JOptionPane.YES_OPTION) 
								            {
									            return;
								            }
								        }
								        if (!getSelectedFile().getParentFile().exists() 
								                                            ||
	     						                !EditLinkDialog.isResourceNameValid( 
	     				                            getSelectedFile().getName() )
	     						           )
								        {								        
								            String[] args = {EditLinkDialog.getInvalidCharacterStringForDisplay()};
								            CoreOptionPane.showMessageDialog(null, 
										        dlgI18n.getString("ErrMsgNameContainsInvalidChar", args),
										        dlgI18n.getString("ErrMsgInvalidName"),
										        JOptionPane.ERROR_MESSAGE);
								            res = JOptionPane.CANCEL_OPTION;
								        }							        
								        if (res == APPROVE_OPTION)
								        {   
								            super.approveSelection(); 
								        }
        							}
        						};	
        fc.setCurrentDirectory(_lastSaveDirectory);
        fc.setDialogTitle(_i18N.getString("exportDlgTitle"));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(false);
        fc.setSelectedFile(new File(EditLinkDialog.cleanupInvalidResourceName(cwnd.getTitle())) );
        FileFilter filter = new FileFilter() 
								{
									public boolean accept(File f)
									{
										if (f.isDirectory()) {return true;}
										String fn = f.getName();
										if (fn.endsWith(".txt")) {return true;}
										return false;
									}
									public String getDescription()
									{
										return "Text File (*.txt)";
									}
								};
		fc.addChoosableFileFilter(filter);	
	     int iRetVal = JFileChooserPlus.showSaveDialog_onSwingThread(fc, cmc);
        
        
        if (iRetVal!=JFileChooser.APPROVE_OPTION) 
        {
            System.out.println("  Export Canceled.");
            return;
        }		
		
		// Shared start folder for later imports and exports.
		_lastSaveDirectory = fc.getSelectedFile().getParentFile() ;
		
	     if ( fc.getSelectedFile()== null ) 
	     {
	         // If there's no file selected, simply return.
	          return; 
	     }		 
	
	     String filePath = fc.getSelectedFile().getPath();
	     if ( fc.getSelectedFile().exists() )
	     {
	        I18N dlgI18n = new I18N( "nlk.util.resourceChoosers.encodings.SaveCMapDialog" );
		    int res = CoreOptionPane.showConfirmDialog(
			    cmc, dlgI18n.getString("OverWriteMsg") );
		    if (res!=JOptionPane.YES_OPTION) 
		    {
			    return;
		    }	        	
	     }
	     else
	     {
	         if ( !fc.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".txt") ||
	             !fc.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".text") )
	         {
	            File filetmp = new File(fc.getSelectedFile().getAbsolutePath()+".txt");
	            if ( filetmp.exists() )
	            {
	                I18N dlgI18n = new I18N( "nlk.util.resourceChoosers.encodings.SaveCMapDialog" );
    		        int res = CoreOptionPane.showConfirmDialog(
    			        cmc, dlgI18n.getString("OverWriteMsg") );
    		        if (res!=JOptionPane.YES_OPTION) 
    		        {
    			        return;
    		        }	                
	            }
	         }
	     }
	     
	     if (!filePath.endsWith(".txt")) filePath = filePath + ".txt";
	     	     
	     FileOutputStream fos = new FileOutputStream(filePath, false);
	     OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
	     BufferedWriter bw = new BufferedWriter(osw);
	     Enumeration en = cmap.getConceptRefs();
	     while (en.hasMoreElements())
		    {
	        Concept conc = (Concept)en.nextElement();
	        if (!conc.getIncomingConnectionRefs().hasMoreElements() && !conc.getOutgoingConnectionRefs().hasMoreElements() )
	        {
	        	// Runs of whitespace, including line breaks from wrapped labels, collapse to one
	        	// space, keeping the label on one line; big red\ndog becomes big red dog.
	        	String lbl = conc.getLabel().trim().replaceAll("\\s+", " ");
	        	bw.write(lbl);
			    bw.newLine();
		    }
		}
	     en = cmap.getPropositionRefs();

	     while (en.hasMoreElements())
	    	{
	            Proposition prop = (Proposition)en.nextElement();
	            String strProp = prop.toString("\t");
	            bw.write(strProp);
	            bw.newLine();
	    	} 
	     bw.flush();
	     bw.close();
	     fos.close();
        CoreOptionPane.showMessageDialog(cmc, 
	                                _i18N.getString("TheCmap") + 
	                                " \"" + 
	                                cwnd.getTitle() +
	                                "\" " +
	                                _i18N.getString("exportDone"),
	                                _i18N.getString("exportDlgTitle"),
	                                 JOptionPane.INFORMATION_MESSAGE );
    }
	
	/**
	 * Method for converting a ConceptMap to a Outline file.
	 */
	public void exportOutline(MenuItemChosenEvt mice) throws Exception
    {
        // Builds sentences with createStatements before the dialog, then after the same file
        // selection and overwrite checks as the other exports lets CMapOutlineHelper write the map
        // as an outline in UTF-8.
        ConceptMap cmap = _cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
        CMapComponent cmc = ((CMapComponentWndInterface)mice.menuContainer).getCMapComponentInFocus();
        CoreWnd cwnd = ( CoreWnd )mice.menuContainer ;
        Vector statements = this.createStatements(cmap,_cmapWnd.getCMapComponentInFocus());      
        SysUtils.HandlePossibleJFileChooserBug() ;
        
        JFileChooser fc = new JFileChooser() 
        						{
        							public void approveSelection()
        							{
        								int res = APPROVE_OPTION;
								        I18N dlgI18n = new I18N( "nlk.util.resourceChoosers.encodings.SaveCMapDialog" );
								        File selectedFile = getSelectedFile();					  
								        if (selectedFile.exists())
								        {
								            res = CoreOptionPane.showConfirmDialog(null,
									            dlgI18n.getString("OverWriteMsg") );
								            if (res!=JOptionPane.YES_OPTION) 
								            {
									            return;
								            }
								        }
								        if (!getSelectedFile().getParentFile().exists() 
								                                            ||
	     						                !EditLinkDialog.isResourceNameValid( 
	     				                            getSelectedFile().getName() )
	     						           )
								        {								        
								            String[] args = {EditLinkDialog.getInvalidCharacterStringForDisplay()};
								            CoreOptionPane.showMessageDialog(null, 
										        dlgI18n.getString("ErrMsgNameContainsInvalidChar", args),
										        dlgI18n.getString("ErrMsgInvalidName"),
										        JOptionPane.ERROR_MESSAGE);
								            res = JOptionPane.CANCEL_OPTION;
								        }							        
								        if (res == APPROVE_OPTION)
								        {   
								            super.approveSelection(); 
								        }
        							}
        						};	
        fc.setCurrentDirectory(_lastSaveDirectory);
        fc.setDialogTitle(_i18N.getString("exportOutlineDlgTitle"));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(false);
        fc.setSelectedFile(new File(EditLinkDialog.cleanupInvalidResourceName(cwnd.getTitle())) );
        FileFilter filter = new FileFilter() 
								{
									public boolean accept(File f)
									{
										if (f.isDirectory()) {return true;}
										String fn = f.getName();
										if (fn.endsWith(".txt")) {return true;}
										return false;
									}
									public String getDescription()
									{
										return "Text File (*.txt)";
									}
								};
		fc.addChoosableFileFilter(filter);	
	     int iRetVal = JFileChooserPlus.showSaveDialog_onSwingThread(fc, cmc);
        
        
        if (iRetVal!=JFileChooser.APPROVE_OPTION) 
        {
            System.out.println("  Export Canceled.");
            return;
        }		
		_lastSaveDirectory = fc.getSelectedFile().getParentFile() ;
		if ( fc.getSelectedFile()== null ) 
	     {
	         // If there's no file selected, simply return.
	          return; 
	     }		 
		String filePath = fc.getSelectedFile().getPath();
	     if ( fc.getSelectedFile().exists() )
	     {
	        I18N dlgI18n = new I18N( "nlk.util.resourceChoosers.encodings.SaveCMapDialog" );
		    int res = CoreOptionPane.showConfirmDialog(
			    cmc, dlgI18n.getString("OverWriteMsg") );
		    if (res!=JOptionPane.YES_OPTION) 
		    {
			    return;
		    }	        	
	     }
	     else
	     {
	         if ( !fc.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".txt") ||
	             !fc.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".text") )
	         {
	            File filetmp = new File(fc.getSelectedFile().getAbsolutePath()+".txt");
	            if ( filetmp.exists() )
	            {
	                I18N dlgI18n = new I18N( "nlk.util.resourceChoosers.encodings.SaveCMapDialog" );
    		        int res = CoreOptionPane.showConfirmDialog(
    			        cmc, dlgI18n.getString("OverWriteMsg") );
    		        if (res!=JOptionPane.YES_OPTION) 
    		        {
    			        return;
    		        }	                
	            }
	         }
	     }
	     if (!filePath.endsWith(".txt")) filePath = filePath + ".txt";     	     
	     BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(filePath)), "UTF-8"));
	     CMapOutlineHelper.writeOutline(cmap,bw);
	     bw.flush();
	     bw.close();
        CoreOptionPane.showMessageDialog(cmc, 
	                                _i18N.getString("TheCmap") + 
	                                " \"" + 
	                                cwnd.getTitle() +
	                                "\" " +
	                                _i18N.getString("exportDone"),
	                                _i18N.getString("exportOutlineDlgTitle"),
	                                 JOptionPane.INFORMATION_MESSAGE );
    }
 
	/**
	 * Helper class for an outline cell.
	 */
	private class Cell
	{
		/**
		 * horizontalPos is the indentation depth that getStringForm renders; _type is compared
		 * with CONCEPT, and any other value is rendered as a linking phrase.
		 */
		public int verticalPos;
		public int horizontalPos;
		public int _type;
		public String _entityName;
		/**
		 * _children stays null until assigned; placeOfEntity and getStringForm treat null as no
		 * children.
		 */
		public Vector _children;
		
		public Cell(int type, String name)
		{
			_type = type;
			_entityName = name;
		}
		
		/**
		 * Returns the index of the first child with the same type and the same name ignoring case,
		 * or -1 when none matches or there are no children.
		 */
		public int placeOfEntity(Cell toSearch)
		{
			int toReturn = -1;
			if ( this._children == null) return toReturn;
			for(int i=0; i<this._children.size(); i++)
			{
				if ( ((Cell)_children.elementAt(i))._entityName.equalsIgnoreCase(toSearch._entityName) && 
					 ((Cell)_children.elementAt(i))._type == toSearch._type)
				{
					toReturn = i;
					break;
				}
			}
			
			return toReturn;
		}
		
		public boolean hasEntity(Cell toSearch)
		{
			if (placeOfEntity(toSearch) == -1) return false;
			return true;
		}
		
	}
	
	/**
	 * Renders a cell and its subtree as indented text: each depth step adds four spaces, preceded
	 * by a pipe on even steps, so depth 2 gives a pipe and eight spaces and depth 3 adds another
	 * pipe and four spaces. A concept puts each child on a new line after its label; another cell
	 * ends its line and then appends its children; a cell without children ends with a newline.
	 */
	private String getStringForm(Cell cell, Cell parent)
	{
		String output = new String("");
		for (int i=0; i<cell.horizontalPos; i++)
		{
			if (i%2 == 0) output +="|";
			output += "    ";
		}		
			
		output = output + cell._entityName;
		
		if ( cell._children != null)
		{
			if ( cell._type == CONCEPT)
			{
				for(int i=0; i<cell._children.size(); i++)
				{
					if ( i==0 )
					{
						output = output + "\n"+this.getStringForm((Cell)cell._children.elementAt(i),cell);
					}
					else
					{
						output = output + "\n"+this.getStringForm((Cell)cell._children.elementAt(i),null);
					}
				}
			}
			else
			{
				output = output + "\n";
				for(int i=0; i<cell._children.size(); i++)
				{
					output = output + this.getStringForm((Cell)cell._children.elementAt(i),null);
				}
			}
		}
		else
		{
			output = output + "\n";
		}
		
		return output;
	}
    
	/**
	 * Method for conterting a ConceptMap to a Vector of sentences.
	 */
    private Vector createLifeMapStatements(ConceptMap cmap, CMapComponent cmapComp) throws Exception, Error
    {
    	Vector statements = new Vector();
    	Enumeration allConcepts = cmap.getConceptRefs();    	
    	Hashtable startConcepts = new Hashtable();
    	
    	while( allConcepts.hasMoreElements() )
    	{
    		Concept c = (Concept)allConcepts.nextElement();
    		startConcepts.put(c.getId(), c);
    	}
        
    	while( !startConcepts.isEmpty() )
    	{
            Node startNode = findHighestConcept(startConcepts,cmapComp);
            if( !startNode.hasOutgoingConnections() )
    	    {
    			Sentence sent = new Sentence(startNode);
    			statements.addElement( sent );
    			startConcepts.remove(startNode.getId());
    			continue;
    	    }
    	
    	    this.addProperties(startNode, statements, startConcepts);
    	}
    	
    	return statements;    
    }
    
    /**
	 * Method for conterting a ConceptMap to a Vector of sentences.
	 */
    private Vector createStatements(ConceptMap cmap, CMapComponent cmapComp) throws Exception, Error
    {
    	Vector statements = new Vector();
    	Enumeration allConcepts = cmap.getConceptRefs();    	
    	Hashtable startConcepts = new Hashtable();
    	
    	while( allConcepts.hasMoreElements() )
    	{
    		Concept c = (Concept)allConcepts.nextElement();
    		startConcepts.put(c.getId(), c);
    	}
        
    	while( !startConcepts.isEmpty() )
    	{
            Node startNode = findHighestConcept(startConcepts,cmapComp);
            if( !startNode.hasOutgoingConnections() )
    	    {
    			Sentence sent = new Sentence(startNode);
    			sent.addPredicate(new LinkingPhrase(""));
    			sent.addObject(new Concept(""));
    			statements.addElement( sent );
    			startConcepts.remove(startNode.getId());
    			continue;
    	    }
    	
    	    this.addProperties(startNode, statements, startConcepts);
    	}
    	
    	return statements;    
    }
    
	/**
	 * Adds to the Vector the sentences reachable from the given node.
	 */
    private void addProperties( Node node , Vector statements, Hashtable startConcepts ) throws Exception, Error
    {   
    	// Removing the node first keeps the caller's loop finite and keeps the node from being
    	// picked again as a start.
    	startConcepts.remove(node.getId());
    	Enumeration outgoingRefs = node.getOutgoingConnectionRefs();
    	while ( outgoingRefs.hasMoreElements() )
	    {
		    Connection connection = (Connection) outgoingRefs.nextElement();
		    Node secondNodeRef = connection.getSecondNodeRef();
		    
		    // Only paths from this node through a linking phrase form sentences; outgoing
		    // connections to any other kind of node are skipped.
		    if ( secondNodeRef instanceof LinkingPhrase )
		    {
		        Enumeration linkConnections = secondNodeRef.getOutgoingConnectionRefs();
		        while ( linkConnections.hasMoreElements() )
			    {
				    Connection linkConnect = (Connection) linkConnections.nextElement();
				    Node object = linkConnect.getSecondNodeRef();
					Sentence sentence = new Sentence(  node );
					sentence.addPredicate(secondNodeRef);
					sentence.addObject(object);
					boolean addSentence = true;
					for (int i = 0; i < statements.size(); i++) 
					{
					    // Sentences are compared by node identity; finding one already stored ends
					    // this whole call, so remaining connections of this node are not walked
					    // from here.
					    if ( ((Sentence) statements.elementAt(i)).isEqualSentence(sentence) ) 
					    {
					    	// for avoiding infinite loops when the statements have already
					    	// been stored
							return;
					    }
					}
					if (addSentence) 
					{
					    statements.addElement(sentence);
					}       
					// Recurses into the object so sentences follow chains depth first; the object
					// is removed from the start set on entry.
					this.addProperties( object, statements, startConcepts );
			    }
		    }
	    }
    }

    /**
     * Returns the concept whose selected graphical form has the smallest top-edge y in the
     * component's drawing context, the one highest on screen; ties keep the first enumerated, and
     * an empty table gives null.
     */
    private Concept findHighestConcept(Hashtable concepts,CMapComponent cmapComp)
    {
    	Enumeration en = concepts.elements();
    	Concept highestConcept = null;
    	int lowestNumber = Integer.MAX_VALUE;
    	
    	while ( en.hasMoreElements() )
    	{
    		Concept c = (Concept) en.nextElement();
    		int yCoord  = (c.getSelectedGraphicalRepRef()).getBounds(cmapComp.getDrawingContext()).y;
    		if ( yCoord < lowestNumber )
    		{
    		    lowestNumber =   yCoord;
    		    highestConcept = c;
    		}
    	}
    	
    	return highestConcept;    	    		
    }
    
	/**
	 * Replaces tabs, new line and form feed characters with spaces.
	 */
    private String strip( String str )
    {
    	// Each piece gets a trailing space and runs of these characters collapse, so a\tb\nc
    	// becomes a b c with a final space, which callers trim.
    	StringTokenizer strTok = new StringTokenizer( str, "\t\n\r\f" );
    	String retStr = "";
    	
    	while(strTok.hasMoreTokens())
    	   retStr += strTok.nextToken() + " ";
    	
    	return retStr;
    }
    
    /**
     * Subject, predicate and object holder for the exports; in the LifeMap walk predicate and
     * object stay null for a lone concept, and exportLifeMap checks for that before writing them.
     */
    private class Sentence 
    {
    		public Sentence( Node subject ) 
    		{
    			_subject = subject;
    		}
    		
    		public void addPredicate( Node predicate )
    		{
    			_predicate = predicate;
    		}
    		
    		public void addObject( Node object )
    		{
    			_object = object;
    		}
	    
    		public Node getSubject() {
    			return _subject;
    		}
    		
    		public Node getPredicate() {
    			return _predicate;
    		}
    		
    		public Node getObject() {
    			return _object;
    		}
    		
    		public String getSubjectStr() {
    			return _subject.getLabel();
    		}
    		
    		public String getPredicateStr() {
    			return _predicate.getLabel();
    		}
    		
    		public String getObjectStr() {
    			return _object.getLabel();
    		}
    		
    		/**
    		 * Compares nodes by reference, so sentences built separately from the same nodes
    		 * match, while equal labels on distinct nodes do not.
    		 */
    		public boolean isEqualSentence( Sentence sentence )
    		{
    			if ( _subject == sentence.getSubject() && 
    					_predicate == sentence.getPredicate() && 
    					_object == sentence.getObject()) 
    			{
    				return true;
    			}
    			else
    			{
    				return false;
    			}
    		}
    		
    	
    		private Node _subject;
    		private Node _predicate = null;
    		private Node _object = null;
    }
    
     /**
      * Working record for one imported triple: labels as read after split, and the model and
      * graphical nodes; link and gLink may be replaced by the merging passes so several relations
      * share one phrase.
      */
     private class Relation
    {
			 int n = 0;
    		 String conceptName = "";
    		 String linkName = "";
    		 String objConceptName = "";
    		 
    		 Concept concept = null;
    		 GraphicalConcept gConcept = null;
    		 
    		 LinkingPhrase link = null;
    		 GraphicalLinkingPhrase gLink = null;
    		 
    		 Concept objConcept = null;
    		 GraphicalConcept gObjConcept = null;
    }
    
    private class Group
    {
    		 String conceptName = "";
    		 String linkName = "";
    		 String objConceptName = "";
    		 
    		 Concept concept = null;
    		 GraphicalConcept gConcept = null;
    		 
    		 LinkingPhrase link = null;
    		 GraphicalLinkingPhrase gLink = null;
    		 
    		 Concept objConcept = null;
    		 GraphicalConcept gObjConcept = null;
    }
    
    /**
     * Type codes compared with Cell._type in getStringForm.
     */
    private int CONCEPT = 1;
    private int LINKING_PHRASE = 0;
    private Core _core = null;
    private I18N _i18N;

	/** last directory used for saving a CMap */
	protected static File _lastSaveDirectory = null;
	
	/**
	 * Set by handleCMapWndActivated; every export reads the map to write from it, so a CMap window
	 * must have been activated before any export runs.
	 */
	private CMapWnd _cmapWnd;
}
