package nlk.xml;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.exception.InvalidWndTypeXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import edu.cyverix.ds.graph.AutolayoutParameters;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import nlk.annotate.AnnotateEntity;
import nlk.annotate.AnnotateGraphicalEntity;
import nlk.annotate.AnnotateMod;
import nlk.annotate.Annotations;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.PartReaderInfo;
import nlk.base.PartWriterData;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.cmap.CMapWnd;
import nlk.dtclient.DTClientMod;
import nlk.dtclient.DTLinksPart;
import nlk.event.autolayout.AutolayoutReqEvt;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetLocalInfoEvt;
import nlk.event.resourceManager.GetLocalInfoRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.mapHistory.MapHistory;
import nlk.presentation.PresentationList;
import nlk.presentation.PresentationMod;
import nlk.soup.client.SoupClient;
import nlk.soup.client.SoupClientMod;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.JFileChooserPlus;
import nlk.util.resourceChoosers.EditLinkDialog;

/**
 * The purpose of the IVMLMod module is to register for all the events pertaining to the IVML Cmap import/ IVML Cmap Export from the menu items.
 * Based on the options chosen the IVMLMod will then invoke the IVMLHelper methods to convert from cxl to ivml or ivml to cxl.
 * @see core.base.Module
 * @see IVMLHelper
 */
public class IVMLMod implements core.base.Module
{
	/** Holds the reference to the core. */
	protected Core _core = null;

	/** Holds the reference to this module. */
	protected IVMLMod _thisModule = this;

	/** Holds the reference to the objects of the class I18N.*/
	private I18N _i18N;

	/** Holds the reference to the objects of the class File , which refer to last saved location maintained throughout the session.*/
	protected static File _lastSaveDirectory = null;

	private static final String MODULE_NAME = "IVML Import/Export Module";

	private static final String VERSION = "$Revision$";

	private static final String DESCRIPTION = 
		"This module saves/loads CMaps in IVML format.";

	private static final String AUTHOR_EMAIL_ADDRESS = "module-author@mail.example";

	private final static String IVML_FILETYPE = "IVML 1.7 Format"; 
	/**
	 * Constructor.
	 */
	public IVMLMod()
	{
		_i18N = new I18N("nlk.xml.encodings.IVMLMod");
	}

	/* (non-Javadoc)
	 * @see core.base.Module#initialize(core.base.Core)
	 */
	public void initialize(Core c) throws Exception
	{
		_core = c;
	}

	/**
	 * Register for DSTypes for Module. Always does nothing in this class.
	 */
	public void registerDSTypes() throws Exception
	{
	}

	/**
	 * Register for PopupTypes for Module. Always does nothing in this class.
	 */
	public void registerPopupTypes() throws Exception
	{
	}

	/**
	 * Add menu items for Module. Add 'import ivml' and 'export ivml' items to appropriate places.
	 */
	public void addMenus() throws Exception
	{
		MenuParams mp;
		MenuItemParams mip;

		mp = new MenuParams(_i18N.getString("importMenu"), 
				8000,
				77); 
		_core.addWndMenu(this, "FolderBrowserWnd", "File/Import", mp);
		
		mip = new MenuItemParams(_i18N.getString("ivmlImportMenuItem"), 
				501,
				73);
		_core.addWndMenuItem(this, "FolderBrowserWnd", "File/Import/ImportIVML", mip);

		// The import item's enabled state is decided by votes. The ViewNodeSelected and
		// ViewNodeDeselected handlers cast them.
		_core.registerForWndMenuItemEnableVoting(this,
				"FolderBrowserWnd",
				"File/Import/ImportIVML",
				true);
		mip = new MenuItemParams(_i18N.getString("ivmlExportMenuItem"),
				1201,
				73);
		_core.addWndMenuItem(this, "CMapWnd", "File/Export/ExportIVML", mip);
	}

	/**
	 * Handle a 'ViewNodeSelectedEvt' event.
	 * Sets the MenuItem enabled.
	 *
	 * @param evt The event to be handled.
	 */
	public synchronized void handleViewNodeSelectedEvt (ViewNodeSelectedEvt evt)
	throws Exception
	{
		evt._folderBrowserWnd.setMenuItemEnableVote(this,
			"File/Import/ImportIVML",
			true);
	}

	/**
	 * Handle a 'ViewNodeDeselectedEvt' event.
	 * Sets the MenuItem disabled.
	 *
	 * @param evt The event to be handled.
	 */
	public synchronized void handleViewNodeDeselectedEvt (ViewNodeDeselectedEvt evt)
	throws Exception
	{
		evt._folderBrowserWnd.setMenuItemEnableVote(this,
			"File/Import/ImportIVML",
			false);
	}

	/**
	 * Add event handlers for Module. Register for menu callbacks.
	 */
	public void addEvtHandlers() throws Exception
	{
		_core.registerForWndMenuItemEvt(this, 
				"CMapWnd",   
				"File/Export/ExportIVML",   
				new MenuItemChosenEvt(),   
				this,  // The module handling the event.  
				"hndlExportIVML",   
				Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);   
		_core.registerForWndMenuItemEvt(this, 
				"FolderBrowserWnd",    
				"File/Import/ImportIVML",    
				new MenuItemChosenEvt(),    
				this,   // The module handling the event                          
				"hndlImportIVML",    
				Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);  
		_core.registerForModuleEvt(this,
				new ViewNodeDeselectedEvt(),
				this, //The module handling the event
				"handleViewNodeDeselectedEvt",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(this,
				new ViewNodeSelectedEvt(),
				this, //The module handling the event
				"handleViewNodeSelectedEvt",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	}

	/**
	 * Returns "ivml" if the file name ends with .ivml, null otherwise.
	 */
	public String typeOfFile(String filename)
	{
		// The match is case-sensitive. The chooser passes a lowercased path to get
		// case-insensitive behavior.
		if(filename.endsWith(".ivml"))
		{
			return "ivml";
		}       
		return null;
	}

	/**
	 * Export CMap to IVML event handler.
	 * Check to see if the file to be saved with .ivml exists and then export the selected CMap 
	 * to IVML.
	 *
	 * @param evt An MenuItemEvt object.
	 */
	public void hndlExportIVML(MenuItemEvt evt)
	{
		final CoreWnd cwnd = (CoreWnd)evt.menuContainer;

		SysUtils.HandlePossibleJFileChooserBug();
		JFileChooser fc = new JFileChooser()
		{
			public void approveSelection()
			{
				int res = JOptionPane.YES_OPTION;
				// The dialog texts come from the save-map dialog bundle rather than this module's
				// own bundle.
				final I18N dlgI18n = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");
				File file = getSelectedFile();
				// When the exact file exists, the overwrite question is asked once. When it does
				// not exist and has no .ivml ending, the name with .ivml appended is checked
				// instead, because the export adds that suffix later.
				if(file.exists())
				{
					res = CoreOptionPane.showConfirmDialog(null,dlgI18n.getString("OverWriteMsg"));
					if(res != JOptionPane.YES_OPTION)
						return;
				}
				else
				{
				 String type = typeOfFile(file.getAbsolutePath().toLowerCase());
				 if(type == null)
				 {
					// user did not type in a file type so check if there is an existing file with the ivml type
					File filetmp = new File(file.getAbsolutePath()+".ivml");
					if(filetmp.exists())
					{
						res = CoreOptionPane.showConfirmDialog(null,dlgI18n.getString("OverWriteMsg"));
						if (res != JOptionPane.YES_OPTION)
						return;
					}
				 }
				}
				// This check also runs after the user agreed to overwrite. A missing parent folder
				// or an invalid name cancels approval, and the chooser stays open.
				if(!getSelectedFile().getParentFile().exists()||!nlk.util.resourceChoosers.EditLinkDialog.isResourceNameValid(getSelectedFile().getName()))
				{
					String [] args = { nlk.util.resourceChoosers.EditLinkDialog.getInvalidCharacterStringForDisplay() };
					CoreOptionPane.showMessageDialog(null, dlgI18n.getString("ErrMsgNameContainsInvalidChar", args),
							dlgI18n.getString("ErrMsgInvalidName"),JOptionPane.ERROR_MESSAGE);
							res=JOptionPane.CANCEL_OPTION;
				}
				if (res == JOptionPane.YES_OPTION)
					super.approveSelection();
			}
		};

		// A null last directory lets JFileChooser open in its default directory. The value is
		// static, so it is shared by import and export for the session.
		fc.setCurrentDirectory(_lastSaveDirectory);
		
		IVMLFileFilter ivmlff = new IVMLFileFilter(IVML_FILETYPE);
		fc.addChoosableFileFilter(ivmlff);
		fc.setDialogTitle(_i18N.getString("exportDlgTitle"));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setMultiSelectionEnabled(false);
		fc.setFileView(new XMLFileView());
		fc.setFileFilter(ivmlff);
		CMapComponent cmc = ((CMapComponentWndInterface)evt.menuContainer).getCMapComponentInFocus();
		GraphicalConceptMap gCMap = cmc.getGraphicalConceptMapRef();
		ConceptMap cMap = gCMap.getConceptMapRef();
		// The chooser is seeded with the window title, cleaned of characters that are not valid in
		// resource names.
		fc.setSelectedFile(new File(EditLinkDialog.cleanupInvalidResourceName(cwnd.getTitle())));

		int returnVal = JFileChooserPlus.showSaveDialog_onSwingThread(fc, cmc);
		
		File f = null;
		if (returnVal == JFileChooser.APPROVE_OPTION)
			f = fc.getSelectedFile();
		
		if (f == null || f.getPath() == null)
		{
			System.out.println("IVMLMod: File selected was null.");
			return;
		}

		_lastSaveDirectory = f.getParentFile();
		
		// The suffix test is case-sensitive. "map.IVML" therefore becomes "map.IVML.ivml",
		// although approveSelection compared the lowercased name.
		String type = typeOfFile(f.getName());       
		if(type == null)
		{
			// the file name does not end in the proper type means that the
			// user did not give the type to the filename
			// add the IVML type 
			f = new File(f.getPath() + ".ivml");
		}

		System.out.println("IVMLMod::hndlExportIVML: Saving in IVML format to file " + f.getPath());

		Vector v = null;
		PartWriterData pwd = null;
		Annotations annotationsPart = null;
		PresentationList presentationsPart = null;
		DTLinksPart dtPart = null;
		SoupClient soupPart = null;
		MapHistory recorderPart = null;

		// Each companion module's data is taken only from the first element of its vector, and
		// only when that element is a PartWriterData of the expected type. Otherwise that part is
		// passed to toIVML as null.
		if (_annotateMod != null)
		{
			v = _annotateMod.getData(cMap, null);
			if (v != null && !v.isEmpty())
			{					
				Object obj = v.firstElement();
				if (obj instanceof PartWriterData)
				{
					pwd = (PartWriterData)obj;
					obj = pwd.getGeneratedData();
					if (obj != null && (obj instanceof Annotations))
						annotationsPart = (Annotations)obj;
				}
			}
		}
		
		if (_presMod != null)
		{
			v = _presMod.getData(cMap, null);
			if (v != null && !v.isEmpty())
			{					
				Object obj = v.firstElement();
				if (obj instanceof PartWriterData)
				{
					pwd = (PartWriterData)obj;
					obj = pwd.getGeneratedData();
					if (obj != null && (obj instanceof PresentationList))
						presentationsPart = (PresentationList)obj;
				}
			}
		}
		
		if (_dtMod != null)
		{
			v = _dtMod.getData(cMap, null);
			if (v != null && !v.isEmpty())
			{					
				Object obj = v.firstElement();
				if (obj instanceof PartWriterData)
				{
					pwd = (PartWriterData)obj;
					obj = pwd.getGeneratedData();
					if (obj != null && (obj instanceof DTLinksPart))
						dtPart = (DTLinksPart)obj;
				}
			}
		}  
		
		if (_soupMod != null)
		{
			v = _soupMod.getData(cMap, null);
			if (v != null && !v.isEmpty())
			{					
				Object obj = v.firstElement();
				if (obj instanceof PartWriterData)
				{
					pwd = (PartWriterData)obj;
					obj = pwd.getGeneratedData();
					if (obj != null && (obj instanceof SoupClient))
						soupPart = (SoupClient)obj;
				}
			}
		}

		boolean ok = false;
		CoreProgressDialog dlg = createAndShowProgressDialog(
			_i18N.getString("exportingIVML"), 
			_i18N.getString(
				"exportingIVMLCmap", 
				new String[]{cMap.getResourceInfoRef().getResourceName()}), cwnd);
		
		try {
			// Any Throwable, including errors, counts as a failed export and is only printed.
			IVMLHelper.toIVML(f, cMap, annotationsPart, presentationsPart, dtPart, soupPart, recorderPart, dlg);
			ok = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// An aborted progress dialog suppresses both the dispose and the result message.
		if (!dlg.checkAbort())
		{
			dlg.dispose();
			if (ok)
			{
				String[] exportDlgArgs = { cwnd.getTitle() };
				CoreOptionPane.showMessageDialog(
					cwnd.getDialogParentFrame(), 
					_i18N.getString("exportDone", exportDlgArgs), 
					_i18N.getString("exportSuccessDlgTitle"), 
					JOptionPane.INFORMATION_MESSAGE);
			}
			else
				CoreOptionPane.showMessageDialog(
					cwnd.getDialogParentFrame(), 
					_i18N.getString("exportTransformError"), 
					_i18N.getString("exportErrorShort"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Creates and shows a progress dialog. Shows the progress of an IVML import or export.
	 * 
	 */
	private CoreProgressDialog createAndShowProgressDialog(String title, String message, CoreWnd wnd)
	{
		//start a progress dialog
		CoreProgressDialog progressDialog = new CoreProgressDialog(
			title, message, "", 1, wnd, true);
		// The dialog is shown with a range of 1 and returned still open. Callers must dispose it
		// unless the user aborted.
		progressDialog.showDialog(1, true);
		return progressDialog;
	}
	
	/**
	 * Import IVML event handler.
	 * Allows the users to browse IVML files by the file display window provided by the jdk. 
	 * @param evt An MenuItemEvt object.
	 */
	public void hndlImportIVML(MenuItemEvt evt)
	{
		SysUtils.HandlePossibleJFileChooserBug();
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setCurrentDirectory(_lastSaveDirectory);
		FileFilter ff = new IVMLFileFilter(IVML_FILETYPE);
		fc.addChoosableFileFilter(ff);
		fc.setFileFilter(ff);
		// A literal "*.ivml" is preset as the file name and serves only as a hint. Selecting it
		// without changing it fails the exists check and shows the file-not-found message.
		fc.setSelectedFile(new File("*.ivml"));
		fc.setFileView(new XMLFileView());
		
		CoreWnd fbWnd = null;
		try
		{
			// The first FolderBrowserWnd instance parents the dialogs. If that window type is not
			// registered, a bare CoreWnd is created as the parent.
			Enumeration folderBrowserInstances = _core.getAllWndInstances("FolderBrowserWnd");
			fbWnd = (CoreWnd)folderBrowserInstances.nextElement();
		}
		catch(InvalidWndTypeXcp e)
		{
			fbWnd = new CoreWnd(_core);
		}

		fc.setDialogTitle(_i18N.getString("importDlgTitle"));

		int returnVal = JFileChooserPlus.showDialog_onSwingThread(fc, fbWnd.getContentPane(), _i18N.getString("importButtonLabel"));
		
		File f = null;
		if (returnVal == JFileChooser.APPROVE_OPTION) 
			f = fc.getSelectedFile();
		
		if (f == null)
		{
			return;
		}
		
		System.out.println("IVMLMod: File selected to import: " + f.getPath());

		ResourceReader reader = null;

		if (f.getPath() != null) {
			_lastSaveDirectory = f.getParentFile();

			if(f.exists() && f.isFile()) {
				String title = f.getName();
				// The name is cut only at a dot past the first character. A name like ".ivml"
				// keeps its full name as the title.
				if(title.lastIndexOf('.') > 0)
					title = title.substring(0, title.lastIndexOf('.'));
				
				boolean ok = false;
				CoreProgressDialog dlg = createAndShowProgressDialog(
					_i18N.getString("importingIVML"), 
					_i18N.getString("importingIVMLFile", new String[]{title}), fbWnd);
				
				try
				{
					reader = IVMLHelper.toCXL(f, dlg);
					if (reader != null && !dlg.checkAbort())
					{
						try
						{
							Object result = reader.readObject();
							if(result != null && (result instanceof ConceptMap)) {
								ConceptMap cmap = (ConceptMap) result;
								cleanUpCmap(cmap, title);
								// This must be computed before the map is shown. It decides
								// between autolayout and keeping the imported coordinates.
								boolean autolayout = !anyNodeHasPosition(cmap);
								Vector partReaderInfos = new Vector();
								// One entry is added per companion module, in the same order the
								// export gathers their parts. A module field may still be null
								// here if getFromCore found no such module.
								partReaderInfos.add(new PartReaderInfo(_annotateMod, null, null, 0));
								partReaderInfos.add(new PartReaderInfo(_presMod, null, null, 0));
								partReaderInfos.add(new PartReaderInfo(_dtMod, null, null, 0));
								partReaderInfos.add(new PartReaderInfo(_soupMod, null, null, 0));
								// The map is handed to the viewer through the reader under this
								// key, so the companion modules can read their parts when the
								// window opens.
								reader.put("part.Reader.Infos", partReaderInfos);
								ShowResourceInWnd_ResReaderEvt showWndEvt = new ShowResourceInWnd_ResReaderEvt(this);
								showWndEvt.resReader = reader;
								showWndEvt.viewHints = "CMap";
								EventSynchronizer eventSync = new EventSynchronizer(_core, this);
								eventSync.addEventToPost(showWndEvt);
								eventSync.addExpectedReplyEvent(new ResourceWndShownEvt());
								eventSync.setNrExpectedReplies(1);
								// A timeout of -1 together with one expected reply makes this wait
								// for the ResourceWndShownEvt. The reply's resWnd is then cast to
								// CMapWnd.
								eventSync.setTimeout(-1);
								eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_SWING_THREAD);
								try
								{
									ResourceWndShownEvt rwse = (ResourceWndShownEvt)eventSync.getReplyEvent();
									CMapWnd cmw = (CMapWnd)rwse.resWnd;
									CMapComponent cmc = cmw.getCMapComponentInFocus();
									// Autolayout is posted as an event, so the map is laid out
									// asynchronously after this handler continues. The centering
									// below may therefore use pre-layout coordinates.
									if (autolayout && !dlg.checkAbort())
									{
										//Autolayout the Map
										System.out.println("IVMLMod::ImportIVML ==========> Calling Autolayout ");
										cmc.redrawAll();
										AutolayoutParameters alp = new AutolayoutParameters();
										alp._lineShape =  1;
										alp._minSpacingX = 25;
										alp._minSpacingY = 25;
										alp._hierarchicalMethod = true;
										alp._selOnTopEnabled = false ;
										AutolayoutReqEvt alre = new AutolayoutReqEvt(this, cmc, alp);
										_core.postModuleEvt(alre);
									}
									else
									{
										cmc.redrawAll();
										// Shift the map so its top-left element starts at the origin.
										if (IVMLHelper.needsFixingPositions(f))
										{
											// This shifts every element so the smallest x and y
											// across nodes and connection control points become 0.
											// For example, a minimum of (120,45) moves a concept
											// at (300,200) to (180,155).
											fixRelativePositions(cmc);
										}
										cmc.redrawAll();
									}
									
									if (!dlg.checkAbort())
									{	
										Concept rootConcept;
										rootConcept = findRootConcept(cmc);
										
										if(rootConcept!=null && !dlg.checkAbort())
										{
											Enumeration en = rootConcept.getGraphicalRepRefs();
											if(en.hasMoreElements())
											{
												GraphicalEntity ge = (GraphicalEntity)en.nextElement();
												Rectangle r = ge.getBounds(cmc.getDrawingContext());
												// The viewport is centered on the middle of the
												// root's first graphical rep. For example, bounds
												// x=100, width=60, y=40, height=20 give the point
												// (130,50).
												int x = r.x + (r.width/2);
												int y = r.y + (r.height/2);
												CMapCenterViewPortEvt cmcvpe = new CMapCenterViewPortEvt(this,cmc,x,y);
												try
												{		
													_core.postModuleEvt(cmcvpe);
												}
												catch(Exception xcp)
												{
													xcp.printStackTrace();
												}
											}
										}
									}
								}
								catch (NoReplyEvtXcp e)
								{
									e.printStackTrace();
								}
								catch (EvtHandlersFailedXcp xcp)
								{
									xcp.printStackTrace();
								}

								// ok becomes true once a ConceptMap was read, even if the window
								// reply or the centering failed. Those failures are only printed.
								// A result that is not a ConceptMap leaves ok false, and the error
								// dialog is shown.
								ok = true;
							}
						} catch (java.io.IOException xcp) {
							xcp.printStackTrace();
						} catch (InvalidParameterXcp xcp) {
							xcp.printStackTrace();
						} catch (nlk.exception.resio.ResioXcp xcp) {
							xcp.printStackTrace();
						}
					}
				}
				catch (IllegalArgumentException xcp1) {
					xcp1.printStackTrace();
				}
				catch (nlk.exception.InvalidParameterXcp xcp1) {
					xcp1.printStackTrace();
				}
				catch (nlk.exception.DuplicateElementXcp xcp1) {
					xcp1.printStackTrace();
				}
				catch (javax.xml.transform.TransformerFactoryConfigurationError xcp1) {
					xcp1.printStackTrace();
				}
				catch (javax.xml.transform.TransformerException xcp1) {
					xcp1.printStackTrace();
				}
				catch (IOException xcp1) {
					xcp1.printStackTrace();
				}
				catch (javax.xml.stream.XMLStreamException xcp1) {
					xcp1.printStackTrace();
				}
				catch (javax.xml.stream.FactoryConfigurationError xcp1) {
					xcp1.printStackTrace();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				
				// When the user aborted through the progress dialog, neither the dispose nor the
				// error message happens here.
				if (!dlg.checkAbort())
				{
					dlg.dispose();
					if (!ok)
					{
						CoreOptionPane.showMessageDialog(
							fbWnd.getDialogParentFrame(), 
							_i18N.getString("importTransformError"), 
							_i18N.getString("importErrorShort"),
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			else
			{
				CoreOptionPane.showMessageDialog(
					fbWnd.getDialogParentFrame(), 
					_i18N.getString("importFileNotFound"), 
					_i18N.getString("importErrorShort"),
					JOptionPane.ERROR_MESSAGE);
			}
		}
		else 
		{
			System.out.println("File name or directory is null");
		}
	}

	private boolean anyNodeHasPosition(ConceptMap cmap)
	{
		// Linking phrases are scanned only when no concept already has a non-default position.
		boolean ok = containsPosition(cmap.getConceptRefs());
		if (!ok)
			ok = containsPosition(cmap.getLinkingPhraseRefs());
		return ok;
	}

	private boolean containsPosition(Enumeration nodes)
	{
		while(nodes.hasMoreElements())
		{
			Object obj = nodes.nextElement();
			// GraphicalNode is tested before Node. A model Node is checked through its graphical
			// reps by recursing into this method.
			if(obj instanceof GraphicalNode)
			{
				GraphicalNode gn = (GraphicalNode)obj;
				// (10,10) and (0,0) count as default positions
				if (!((gn.getX() == 10 && gn.getY() == 10) || (gn.getX() == 0 && gn.getY() == 0)))
					return true;
			}
			else if(obj instanceof Node)
			{
				Node n = (Node)obj;
				if (containsPosition(n.getGraphicalRepRefs()))
					return true;
			}
		}
		return false;
	}

	/**
	 * <p>Class to filter the display files in the JFileChooser window so that the user is only
	 * shown files that have .ivml or .xml extension.
	 */
	class IVMLFileFilter extends FileFilter 
	{
		String _name;

		/**
		* Construct an IVML File Filter object with the given filter name.
		*
		* @param name A string that names the file filter
		*/
		public IVMLFileFilter (String name) {
			_name = name;
		}

		/**
		* Tests whether the given file is accepted by this filter.
		*
		* @param file Name of a file.
		* @return true if the file is a directory or ends with .ivml or .xml extentions, false otherwise.
		*/
		public boolean accept(File file) {
			if ( file.isDirectory() ) {
				return true;
			}

			// The suffix match is case-sensitive and also accepts .xml files, even though
			// typeOfFile recognizes only .ivml.
			if(!file.getName().endsWith(".ivml") && !file.getName().endsWith(".xml"))
				return false;
			return true;
		}

		/**
		* Return description of this filter.
		*/
		public String getDescription() {
			return _name;
		}
	}

	/**
	 * This method performs the following:
	 * <ol>
	 * <li>Create resource info, or reuse the existing one.</li>
	 * <li>Assign a new resource id.</li>
	 * <li>Cache the local server and project ids.</li>
	 * <li>Add resource info to cmap.</li>
	 * </ol>
	 */
	private void cleanUpCmap(ConceptMap cm, String title)
	{
		ResourceInfo riNew = null;

		// Placeholder values for a newly created resource info.
		String description = "Description";
		String name = title;
		String owner = "Owner";
		String creator = "Creator";

		ResourceInfo cmRi = cm.getResourceInfoRef();
		if( cmRi == null)
		{
			riNew = new ResourceInfo( cm, name, description, owner, creator, new nlk.base.MIMEType("x-cmap", "x-storable"));
		}
		else
		{
			try {
				cmRi.updateTransients();
			} catch (nlk.exception.IncompatibleVersionXcp incompatibleVersionXcp) {
				incompatibleVersionXcp.printStackTrace();
			} catch (nlk.exception.EssentialFieldMissingXcp essentialFieldMissingXcp) {
				essentialFieldMissingXcp.printStackTrace();
			} catch (nlk.exception.VersionMismatchXcp versionMismatchXcp) {
				versionMismatchXcp.printStackTrace();
			}
			riNew = cmRi;
		}

		// Every imported map gets a fresh resource id, even when the file carried resource info.
		// The import is therefore never treated as the same resource as an existing one.
		riNew.setNewResourceId(new ObjectId());
		// These flags mark the map as never saved and modified, so it is treated as unsaved work.
		riNew.putTrans("SAVED_ONCE", 0);
		riNew.putTrans("MAP_MODIFIED", 1);

		GetLocalInfoRepEvt glre = null;
		try {
			GetLocalInfoEvt gle = new GetLocalInfoEvt(this);
			EventSynchronizer es = new EventSynchronizer ( _core, this );
			es.addEventToPost( gle );
			es.addExpectedReplyEvent ( new GetLocalInfoRepEvt() );
			es.setNrExpectedReplies( 1 );
			es.setTimeout( -1 );
			// The server and project ids come from the local resource manager's reply. If the
			// request throws or the reply carries an exception, null ids are cached.
			es.go( 0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
			glre = (GetLocalInfoRepEvt) es.getReplyEvent();
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
		ObjectId sId = null;
		ObjectId fId = null;
		if (glre != null) {
			if (glre._exception == null) {
				sId = glre._resourceInfo.getCachedServerId();
				fId = glre._resourceInfo.getResourceId();				
			}
		}
		try {
			riNew.cacheServerId(sId);
			riNew.cacheProjectId(fId);
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
		cm.setResourceInfoRef(riNew);
	}

	private void fixRelativePositions(CMapComponent cmc)
	{
		ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
		Point min = getMinPosition(cm, cmc.getDrawingContext());

		if (min != null)
			translate(cm, min);
	}

	/**
	 * Combines two points component-wise, and null counts as "no point yet". For example, (5,30)
	 * and (20,10) give (5,10), not either input.
	 */
	private Point min(Point p1, Point p2)
	{
		if (p1 == null)
			return p2;
		if (p2 == null)
			return p1;
		return new Point(Math.min(p1.x, p2.x),
						 Math.min(p1.y, p2.y));
	}

	/**
	 * Returns the smallest x and y over concept and phrase bounds and connection control points.
	 * The result is null when the map has none of these, and then no translation is applied.
	 */
	private Point getMinPosition(ConceptMap cm, DrawingContext dc)
	{
		Point min = null;

		if (cm != null)
		{
			Enumeration conceptEnum = cm.getConceptRefs();
			if (conceptEnum != null)
			{
				while(conceptEnum.hasMoreElements())
				{
					Concept c = (Concept)conceptEnum.nextElement();
					if (c != null)
					{
						min = min(min, getMinPosition(c, dc));
					}
				}
			}

			Enumeration linkEnum = cm.getLinkingPhraseRefs();
			if (linkEnum != null)
			{
				while(linkEnum.hasMoreElements())
				{
					LinkingPhrase l = (LinkingPhrase)linkEnum.nextElement();
					if (l != null)
					{
						min = min(min, getMinPosition(l, dc));
					}
				}
			}

			Enumeration connEnum = cm.getConnectionRefs();

			if (connEnum != null)
			{
				while(connEnum.hasMoreElements())
				{
					Connection conn = (Connection)connEnum.nextElement();
					if (conn != null)
					{
						min = min(min, getMinPosition(conn));
					}
				}
			}
		}

		return min;

	}

	private Point getMinPosition(Node node, DrawingContext dc)
	{
		Point min = null; 

		if (node != null)
		{
			Enumeration geEnum = node.getGraphicalRepRefs();

			if (geEnum != null)
			{
				while(geEnum.hasMoreElements())
				{
					GraphicalEntity ge = (GraphicalEntity)geEnum.nextElement();
					if ((ge == null) || !(ge instanceof GraphicalNode))
						continue;
					GraphicalNode gn = (GraphicalNode)ge;

					if (gn != null)
					{
						Rectangle bounds = gn.getBounds(dc);
						// The top-left corner of the drawn bounds is used rather than the node's
						// own x and y. The minimum therefore reflects what is actually drawn.
						Point p = new Point((int)bounds.getMinX(), (int)bounds.getMinY());
						min = min(min, p);
					}
				}
			}
		}

		return min;
	}

	private Point getMinPosition(Connection conn)
	{
		Point min = null;

		if (conn != null)
		{
			Enumeration geEnum = conn.getGraphicalRepRefs();
			if (geEnum != null)
			{
				while (geEnum.hasMoreElements())
				{
					GraphicalEntity ge = (GraphicalEntity)geEnum.nextElement();
					if ((ge == null) || !(ge instanceof GraphicalConnection))
						continue;
					GraphicalConnection gc = (GraphicalConnection)ge;
					if (gc != null)
					{
						Enumeration cpEnum = gc.getControlPointRefs();
						if(cpEnum != null)
						{
							while(cpEnum.hasMoreElements())
							{
								ExtPoint cp = (ExtPoint)cpEnum.nextElement();
								min = min(min, cp.getLocation());
							}
						}
					}
				}
			}
		}

		return min;
	}

	/**
	 * Annotation transient entities are shifted by the same amount, so they keep their place
	 * relative to the map. Only the selected graphical rep of each annotation is moved.
	 */
	private void translate(ConceptMap cm, Point translation)
	{
		if ((cm == null) || (translation == null))
			return;

		Enumeration conceptEnum = cm.getConceptRefs();

		if (conceptEnum != null)
		{
			while(conceptEnum.hasMoreElements())
			{
				Concept c = (Concept)conceptEnum.nextElement();
				if (c != null)
				{
					translate(c, translation);
				}
			}
		}

		Enumeration linkEnum = cm.getLinkingPhraseRefs();

		if (linkEnum != null)
		{
			while(linkEnum.hasMoreElements())
			{
				LinkingPhrase l = (LinkingPhrase)linkEnum.nextElement();
				if (l != null)
				{
					translate(l, translation);
				}
			}
		}

		Enumeration connEnum = cm.getConnectionRefs();
		if (connEnum != null)
		{	
			while(connEnum.hasMoreElements())
			{
				Connection conn = (Connection)connEnum.nextElement();
				if (conn != null)
				{
					translate(conn, translation);
				}
			}
		}

		//  TRANSIENT ENT STUFF
		Enumeration transientEnum = cm.getTransientEntityRefs();
		if (transientEnum != null){
			while(transientEnum.hasMoreElements()){
				Object o = transientEnum.nextElement();
				if (o instanceof AnnotateEntity) {

					AnnotateGraphicalEntity age = 
						(AnnotateGraphicalEntity)((AnnotateEntity)o).getSelectedGraphicalRepRef();

					if (age != null) {
						try
						{
							age.setX(age.getX() - translation.x);
							age.setY(age.getY() - translation.y);
						}
						catch(nlk.exception.InvalidParameterXcp xcp)
						{
							xcp.printStackTrace();
						}

					}
				}
			}
		}                           //  END OF TRANSIENT ENT STUFF
	}

	private void translate(Node node, Point translation)
	{
		if (node != null)
		{
			Enumeration geEnum = node.getGraphicalRepRefs();

			if (geEnum != null)
			{
				while(geEnum.hasMoreElements())
				{
					GraphicalEntity ge = (GraphicalEntity)geEnum.nextElement();

					if ((ge == null) || !(ge instanceof GraphicalNode))
						continue;
					GraphicalNode gn = (GraphicalNode)ge;

					if (gn != null)
					{
						try
						{
							// The same translation is subtracted on both axes, so after the shift
							// the minimum point lands on the origin.
							gn.setX(gn.getX() - translation.x);
							gn.setY(gn.getY() - translation.y);
						}
						catch(nlk.exception.InvalidParameterXcp xcp)
						{
							xcp.printStackTrace();
						}
					}
				}
			}
		}

	}

	private void translate(Connection conn, Point translation)
	{
		if (conn != null)
		{
			Enumeration geEnum = conn.getGraphicalRepRefs();
			if (geEnum != null)
			{
				while (geEnum.hasMoreElements())
				{
					GraphicalEntity ge = (GraphicalEntity)geEnum.nextElement();
					if ((ge == null) || !(ge instanceof GraphicalConnection))
						continue;
					GraphicalConnection gc = (GraphicalConnection)ge;
					if (gc != null)
					{
						Enumeration cpEnum = gc.getControlPointRefs();
						if(cpEnum != null)
						{
							while(cpEnum.hasMoreElements())
							{
								ExtPoint cp = (ExtPoint)cpEnum.nextElement();
								// Control points are changed in place on the ExtPoint returned by
								// the enumeration.
								cp.x -= translation.x;
								cp.y -= translation.y;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Add DSInstances for Module. Does nothing in this class.
	 */
	public void addDSInstances() throws Exception
	{
	}

	protected AnnotateMod _annotateMod = null;
	protected PresentationMod _presMod = null;
	protected SoupClientMod _soupMod = null;
	protected DTClientMod _dtMod = null;
	
	/**
	* Gains access to the other modules in the system.
	*/
	public void getFromCore () throws Exception
	{
		// The module fields stay null when the core has no such module, and every use of them
		// checks for null or tolerates it.
		_presMod = (PresentationMod) _core.getModule("nlk.presentation.PresentationMod");
		_annotateMod = (AnnotateMod) _core.getModule("nlk.annotate.AnnotateMod");
		_soupMod = (SoupClientMod) _core.getModule("nlk.soup.client.SoupClientMod");
		_dtMod = (DTClientMod) _core.getModule("nlk.dtclient.DTClientMod");
	}

	/**
	 * Init completed for Module. Does nothing in this class.
	 */
	public void initCompleted()
	{
	}

	/**
	 * Get the name of the module.
	 */
	public String getName()
	{
		return MODULE_NAME;
	}

	/* (non-Javadoc)
	 * @see core.base.Module#getVersion()
	 */
	public String getVersion()
	{
		return VERSION;
	}

	/** 
	 * Get the description of the module.
	 */
	public String getDescription()
	{
		return DESCRIPTION;
	}

	/* (non-Javadoc)
	 * @see core.base.Module#okToTerminate()
	 */
	public boolean okToTerminate()
	{
		return true;
	}

	/**
	 * Preliminary cleanup for Module. Does nothing in this class.
	 */
	public void preliminaryCleanup() throws Exception
	{
	}

	/**
	 * Final cleanup for Module. Does nothing in this class.
	 */
	public void finalCleanup()
	{
	}

	/**
	 * Get the email address of the primary module author.
	 */
	public String getAuthorAddress()
	{
		return AUTHOR_EMAIL_ADDRESS;
	}

	/**
	 * finds the root concept on the map. The root concept on the map is that concept which is not the target of any other linkingphrase.
	 * Falls back to the topmost concept when there is not exactly one such concept.
	 */
	public Concept findRootConcept(CMapComponent cmc) 
	{
		// These collections hold the model objects behind the graphical entities of this
		// component, not the graphical entities themselves. The later contains() checks compare
		// against model objects.
		Vector selectedConcepts = new Vector(); 
		Vector selectedPhrases = new  Vector();
		Vector possibleRoots = new Vector();

		Enumeration en = cmc.getAllGraphicalEntitys();
		while(en.hasMoreElements())
		{
			Object o =  en.nextElement();
			if(o instanceof GraphicalConcept)
			{
				GraphicalConcept gc = (GraphicalConcept)o;
				Concept c =  gc.getConceptRef();
				selectedConcepts.add(c);
			}
			else if (o instanceof GraphicalLinkingPhrase)
			{
				GraphicalLinkingPhrase glp = (GraphicalLinkingPhrase)o;
				LinkingPhrase lp = glp.getLinkingPhraseRef();
				selectedPhrases.add(lp);
			}
		}
		Enumeration en2 = selectedConcepts.elements();
		while(en2.hasMoreElements())
		{
			Concept c  = (Concept)en2.nextElement();
			boolean selectedIncoming = false;
			Enumeration links = c.getIncomingConnectionRefs();
			while(links.hasMoreElements())
			{
				Connection cn = (Connection)links.nextElement();
				Node fn = cn.getFirstNodeRef();
				Node sn = cn.getSecondNodeRef();
				LinkingPhrase lp = null;
				Concept con = null;
				// A linking phrase at either end wins over a concept end. Concept-to-concept links
				// are examined only when neither end is a linking phrase.
				if(fn instanceof LinkingPhrase)
				{
					lp = (LinkingPhrase)fn;
				}
				else if(sn instanceof LinkingPhrase)
				{
					lp = (LinkingPhrase)sn;
				}
				else if(fn instanceof Concept && fn!=c)
				{
					con = (Concept)fn;
				}
				else if(fn instanceof Concept && sn!=c)
				{
					con = (Concept)sn;
				}
				// Only nodes collected from this component's graphical entities count. An incoming
				// link from a phrase or concept without a graphical rep here does not stop c from
				// being a root.
				if(lp !=null && selectedPhrases.contains(lp))
				{
					selectedIncoming =true;
				}
				else if(con!=null && selectedConcepts.contains(con))
				{
					selectedIncoming = true;
				}
			}
			if(!selectedIncoming)
			{
				System.out.println("Adding "+c.getLabel()+" as a possible root.");
				possibleRoots.add(c);
			}
		}
		// The connection-based result is used only when exactly one candidate survives. Zero
		// candidates (every concept has a visible incoming link) or several candidates both fall
		// back to the topmost concept by location.
		if(possibleRoots.size() ==1 )
		{
			System.out.println("One root found "+((Concept)possibleRoots.elementAt(0)).getLabel());
			return (Concept)possibleRoots.elementAt(0);
		}
		else
		{
			return findRootConceptByLocation(cmc);
		}

	}

	/**
	 * Returns the Concept object which is located topmost on the CmapComponent. 
	 * Differs from the best root calculated by finding the Concept which has no incoming connections.
	 */
	public Concept findRootConceptByLocation(CMapComponent cmc)
	{
		// The topmost concept is the one with the smallest y, since y grows downward. Ties keep
		// the first concept enumerated because the test is strictly less-than. This returns null
		// when the component holds no GraphicalConcept.
		int minY = Integer.MAX_VALUE;
		GraphicalConcept rootGC = null;

		Enumeration e = cmc.getAllGraphicalEntitys();
		
		while (e.hasMoreElements())
		{
			GraphicalEntity ge = (GraphicalEntity)e.nextElement();
			if((ge instanceof GraphicalConcept) && ((GraphicalConcept)ge).getY()<minY)
			{
				minY = ((GraphicalConcept)ge).getY();
				rootGC = (GraphicalConcept)ge; 
			}
		}
		if(rootGC!=null)
			return rootGC.getConceptRef();

		return null;
	}



}
