/*
 * Swing panel base for a search tool: subclasses supply the query text, the location flags and the
 * restriction lists, and this class turns them into index query strings, starts a Search and shows
 * its hits. startSearch uses generateQuery to build a SearchSpec with one query each for the
 * local, server and web locations, starts the Search on the event thread and binds the results
 * table to that search's hits model. While any worker is in status 0 or 1, a timer task polls the
 * workers once a second and refreshes the hit count and elapsed time; when none is, it stops the
 * progress display. A popup menu groups hits by server, shows duplicate resource ids in an
 * IdMapPanel, restores the score-ordered table or shows the workers table. A double click opens a
 * hit on a background thread, which asks the core through synchronous events for a resource reader
 * and then for a viewer window.
 */
package nlk.indexer;

import core.base.Core;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.folderBrowser.NewFolderBrowserWndEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.findTool.FindToolMod;
import nlk.indexer.search.GenericSearchWorker;
import nlk.indexer.search.Search;
import nlk.resio.PrivServer;
import nlk.resourceViewers.externalViewer.ExternalViewer;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.GeneralUtils;

/**
* Base search panel - runs queries and shows the hits in a table.
*
* @see core.base.Module
*/
public abstract class BaseSearch extends JPanel {
	/**
	 * Set by each startSearch and read by the timer task, the popup menu actions and updateStatus,
	 * so those act only on the most recently started search.
	 */
	public Search _currentSearch;

	/**
	 * Its model is replaced by the running search's hits model in showHits, so code reading hits
	 * goes through _results.getModel() rather than trusting _rtm.
	 */
	public ResultTable _results;

	/**
	 * Built in the constructor, but reassigned from _results.getModel() by the mouse listener and
	 * the sort and duplicate actions; updateStatus renames column 0 of whichever model it holds at
	 * that moment.
	 */
	public ResultTableModel _rtm;

	public Core _core;
	public core.base.Module _module;
	public I18N _i18n;
	
	/**
	 * Copied unchanged into each SearchSpec; when _encodedCm is non-null the web search type
	 * becomes "CMap Search", otherwise "Selection Search".
	 */
	public String _rootWebQuery;
	
	public String _encodedCm;

	//Panel of Panels and JTables for search results and listing of worker threads
	public	CardPanel  displayPane;	
	/**
	 * Shown in place of the hits through the "workersTable" card when the user picks "Show
	 * Workers"; its model comes from the current search.
	 */
	public	JTable  	workersTable;
	
	/**
	 * Scheduling a TimerTask that has been cancelled is not allowed, so resumeUpdates replaces
	 * this field with a fresh instance before each schedule.
	 */
	private TimerTask   		doRequestUpdates 	= new DoRequestUpdates();
	private Timer       		heartbeatTimer   	= new Timer();


	// Constants that define the locations of searches
	private static final int LOCAL = 0;
	/**
	 * LOCAL, SERVER and WEB are the qtype values passed to generateQuery; WEB skips all
	 * restrictions, and SERVER or LOCAL may skip only the folder part.
	 */
	private static final int SERVER = 1;
	private static final int WEB = 2;

	/**
	 * Elapsed search time in milliseconds, as taken from the Search; updateStatus divides it by
	 * 1000 to show seconds.
	 */
	private long _elapsedTime;
	private int _totalFound;

	/**
	 * Keys are localized menu labels and values are index field or type names; filled once in the
	 * constructor and read through getExternalFieldLabel.
	 */
	private Hashtable _fieldTransTable;

	JPopupMenu  _jpum;
	
	/**
	 * Null until sortByPlace or checkForDuplicates first shows a grouped view; after that it keeps
	 * the last panel, even once sortByScore has put the table back.
	 */
	IdMapPanel _idmp = null;

	/**
	 * Its viewport holds either the results table or the current IdMapPanel, and the sort and
	 * duplicate actions swap between them.
	 */
	private JScrollPane _jsp = new JScrollPane();

	// Abstract methods below are implemented by subclasses
	public abstract String getQuery();
	public abstract boolean setLocal(boolean val);
	public abstract boolean setPlaces(boolean val);
	public abstract boolean setWeb(boolean val);

	public abstract boolean searchLocal();
	public abstract boolean searchPlaces();
	public abstract boolean searchWeb();

	/**
	 * isSearchRestricted together with a non-empty getRestrictedLocations enables the folder
	 * clause in generateQuery; isPlacesRestriction and isMyCmapsRestriction then decide whether
	 * the SERVER and LOCAL queries include it.
	 */
	public abstract boolean isSearchRestricted();
	public abstract Vector getRestrictedLocations();

	public abstract boolean isPlacesRestriction();
	public abstract boolean isMyCmapsRestriction();

	public abstract boolean isTypeRestricted();
	public abstract Vector getTypeRestrictions();

	public abstract boolean isFieldRestricted();
	public abstract Vector getFieldRestrictions();

	public String getExternalFieldLabel(String internalFieldLabel) {
		// Returns null for a label that the constructor did not register; the label for "sAll"
		// maps to the empty string.
		return (String) _fieldTransTable.get(internalFieldLabel);
	}

	public abstract void setSearchMsg(String message);

	public abstract void startProgress();
	public abstract void stopProgress();

	/**
	 * Constructor: sets the core and module and builds the results display
	 * and its popup menu.
	 *
	 * @see core.base.Module
	 */
	public BaseSearch(Core core, core.base.Module module) {
		super();

		_core = core;
		_module = module;
		// The i18n bundle must be loaded before the table below is filled, because every key of
		// that table is a localized string.
		_i18n = ((SearchMod)SearchMod.getModule()).getI18N();

		// Maps the localized field and type labels to the index field names
		_fieldTransTable = new Hashtable();
		// Two labels that localize to the same text would share one key, and the later put wins.
		_fieldTransTable.put(_i18n.getString("sAll"), "");
		_fieldTransTable.put(_i18n.getString("sCMap"), "cmap");
		_fieldTransTable.put(_i18n.getString("sImage"), "image");
		_fieldTransTable.put(_i18n.getString("sSound"), "audio");
		_fieldTransTable.put(_i18n.getString("sMovie"), "movie");
		_fieldTransTable.put(_i18n.getString("sText"), "text");
		_fieldTransTable.put(_i18n.getString("sMOM"), "mom");
		_fieldTransTable.put(_i18n.getString("sDT"), "discussionThread");		
		_fieldTransTable.put(_i18n.getString("sProject"), "project");	
		_fieldTransTable.put(_i18n.getString("sKnowledgeModel"), "knowledgeModel");
		_fieldTransTable.put(_i18n.getString("sKnowledgeSoup"), "soup");
		_fieldTransTable.put(_i18n.getString("sConcept"), "concepts");
		_fieldTransTable.put(_i18n.getString("sLinkingPhrase"), "links");
		_fieldTransTable.put(_i18n.getString("sTitle"), "title");
		_fieldTransTable.put(_i18n.getString("sDescription"), "desc");
		_fieldTransTable.put(_i18n.getString("sKeyword"), "keyword");
		_fieldTransTable.put(_i18n.getString("sDisplayedComment"), "dispComment");
		_fieldTransTable.put(_i18n.getString("sHiddenComment"), "hidComment");
		_fieldTransTable.put(_i18n.getString("sProp"), "cmProp");

		//Create a a 2 sided panel for search results and worker thread status
		workersTable 	= 	new JTable();
		// Both tables get a MyMouseListener, but its double-click path reads a hit only when the
		// source is _results; on the workers table only the right-click popup has an effect.
		workersTable.addMouseListener(new MyMouseListener());
		displayPane 	= 	new CardPanel();

		_results = new ResultTable();

		// setup draggability for the results
		SearchResultDragGestureListener srdgl = new SearchResultDragGestureListener(
				_results);

		_results.setUpDrag(srdgl);
		_results.setShowGrid(false);

		_results.setFont(GeneralUtils.FONT_TAHOMA_11);

		_results.addMouseListener(new MyMouseListener());

		//Adjust the heights of the rows in the resultTable to match the CellAreaRenderer;
		_results.setRowHeight(80);
		// Cells of class CellTextArea are drawn by returning the cell value itself as the
		// rendering component.
		_results.setDefaultRenderer(CellTextArea.class,new CellAreaRenderer());

		_rtm = new ResultTableModel(_i18n);

		//The following removes the table corner box
		_jsp.setColumnHeaderView(null);
		_jsp.setColumnHeader(null);

		// Establish a scrollpane and embed the results table in it.
		_jsp.getViewport().setView(_results);

		_results.setBounds(0, 0, 449,  0);

		// Finally add the scrollpane (with the embedded results table) and
		// the jtable of worker threads to the cardpanel
		displayPane.add(_jsp, "hitsTable");
		displayPane.add(new JScrollPane(workersTable), "workersTable");
		
		
		
		// One listener serves all four items and tells them apart by the end of each item's text,
		// so renaming an item here also changes which action it runs.
		aActionListener menuListener = new aActionListener();
		_jpum = new JPopupMenu();
		JMenuItem jmi = new JMenuItem("Sort by place");
		jmi.addActionListener(menuListener);
		_jpum.add(jmi);
		jmi = new JMenuItem("Sort by score");
		jmi.addActionListener(menuListener);
		_jpum.add(jmi);
		jmi = new JMenuItem("Check for duplicates");
		jmi.addActionListener(menuListener);
		_jpum.add(jmi);
		jmi = new JMenuItem("Show Workers");
		jmi.addActionListener(menuListener);
		_jpum.add(jmi);
		

	}  //END Constructor


	
		/**
		 * Right-click (button 3) on the table, the id map panel, its tree or the workers table
		 * shows the popup menu. A left double-click on a results row opens that hit, or, when Ctrl
		 * or Alt is the only other modifier, shows its indexing data. The modifier checks use
		 * exact equality, so an added Shift sends the click to the plain open path.
		 */
		public class MyMouseListener extends MouseAdapter {
			
					public void mouseReleased(MouseEvent event){

					Object obj = event.getSource();
					int modifiers = event.getModifiers();
					SearchResult sr = null;
					System.out.println("Modifiers are " + modifiers);
					if ((obj == _results) || (obj == _idmp) || (obj == workersTable) || (obj == _idmp.getTree())){
						
						if (event.getButton() == MouseEvent.BUTTON3) {
								_jpum.show(event.getComponent(),event.getX(),event.getY());	
						}
						else if (event.getClickCount() == 2){
								if (event.getButton() == MouseEvent.BUTTON1){									
									if (obj == _results){
										int row = _results.getSelectedRow();
										// The table model is read from the table each time,
										// because showHits swaps in each search's own hits model.
										_rtm = (ResultTableModel) _results.getModel();
										sr = _rtm.getResult(row);
									} 
									if (sr != null){
										if (sr instanceof ResourceSearchResult){
											ResourceSearchResult rsr = (ResourceSearchResult) sr;
											// A result whose server, folder and resource ids are
											// all "0" has nothing to open, so the double-click
											// does nothing.
											if (rsr.getSid().equals("0") && rsr.getPid().equals("0") && rsr.getRid().equals("0")){														
												// Nothing to open for an all-zero id
											}
											else if ((modifiers == (InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK)) || (modifiers == (InputEvent.ALT_MASK | InputEvent.BUTTON1_MASK))){
												IndexingDataFrame idf = new IndexingDataFrame();
												idf.titleLabel.setText("Indexing data for " + sr.getName());
												String nt = ((ResourceSearchResult)sr)._indexData;
												StringBuffer sb = new StringBuffer(nt);
												sb.append("Score: " + sr.getScore());
												int indx = 0;
												int ii = 0;
												int numFound = 0;
												String keyword = "tokenized";
												// Puts a line break before each occurrence of
												// "tokenized" in the index data that is found past
												// position 0; each insert is shifted right by
												// numFound, the count of breaks already added to sb.
												// For example, a match at index 10 with none found
												// yet puts the break at sb index 10. A match at
												// index 0 ends the loop, just as no match does.
												while (true){
													indx = nt.indexOf(keyword,indx + numFound + ii);
													if (indx > 0){
														sb.insert(indx + numFound, "\n");
														numFound++;
														ii = 1;
													}
													else
														break;
												}

												sb.append("\n\nConceptResources\n\n");
												// After the index data and the score, the text lists
												// each concept resource on its own line.
												Vector crs = ((ResourceSearchResult)sr).getConceptResources();
												Enumeration e = crs.elements();
												while (e.hasMoreElements())
													sb.append(e.nextElement() + "\n");																				
												idf.textPane.setText(sb.toString());		
												idf.setVisible(true);
												
											}
											else {
												System.out.println("Opening the resource...");
												openResult(sr);											
											}
										}
										else {
											openResult(sr);
										}
								}
						}
					}
				}
	
			}
		}
			
			/**
			 * Lets subclasses attach the same click handling to their own components.
			 */
			public MyMouseListener generateMouseListener() {
				return new MyMouseListener();
			}
							

	protected void openResult(SearchResult sri) {
				// The final copy is needed because the anonymous thread below captures it.
				final SearchResult sr = sri;
				// Opening waits synchronously on core events, so it runs on its own thread to keep
				// the Swing event thread free while the dialog shows progress.
				Thread t = new Thread("Indexer-BaseSearch") {
					public void run() {
						CoreProgressDialog progressDialog = new CoreProgressDialog("Opening Result", "Opening " + sr.getName() + " ...", "", CoreProgressDialog.TYPE_INDETERMINATE, false, 0, 0, "Cancel", true);
						progressDialog.showDialog(1, true);
						
						if (sr instanceof ResourceSearchResult){	
							openRResult((ResourceSearchResult)sr, progressDialog);
						} else if (sr instanceof WebSearchResult){
							openWResult((WebSearchResult)sr, progressDialog);
						} else if (sr instanceof CBRSearchResult){
							openCResult((CBRSearchResult)sr, progressDialog);
						}
						// The dialog is disposed after any of the three branches, including when
						// the result matches none of the known types.
						progressDialog.dispose();
					}
				};
				t.start();
			}

			protected void openRResult(ResourceSearchResult rsr,
					CoreProgressDialog cpd) {
				// Get the result values
				openCMap(rsr.getSid(), rsr.getPid(), rsr.getRid(), cpd);
			}

			protected void openWResult(WebSearchResult wsr,
					CoreProgressDialog cpd) {
				// Open a web browser with the specified URL
				ExternalViewer ev = new ExternalViewer(_core);
				try {
					// The ResourceInfo is fixed to an HTML web page, so the external viewer
					// handles every web hit as text/html whatever the URL holds.
					ev.getWindowWithDisplayedResource(new URL(wsr.getUrl()),
							new ResourceInfo("web page", "web page", "you", "web search", new MIMEType("text", "html")),
							cpd, "Web Result", null);
				} catch(MalformedURLException mue) {
					// A malformed URL or a viewer failure is only logged; the caller still
					// disposes the progress dialog.
					System.out.println("Caught a malformed url exeception displaying search result " + mue);
				} catch(GenericXcp xcp) {
					System.out.println("Caught a generic exeception displaying search result " + xcp);
				}
			}

			protected void openCResult(CBRSearchResult csr,
					CoreProgressDialog cpd) {
				// CBR results are not opened
			}

			protected void openCMap(String s_sid, String s_fid, String s_rid,
					CoreProgressDialog cpd) {
				try {

					System.out.println("           Opening " + s_sid + ", " + s_fid + ", " + s_rid);

					// Server ids starting with "S" or "C" get their second character replaced by
					// ':', so "Sa12" becomes "S:12"; this undoes the ':' to 'a' swap that
					// generateQuery applies to server ids in sid clauses.
					if (s_sid.startsWith("S")) {
						s_sid = "S:" + s_sid.substring(2);
					} else if (s_sid.startsWith("C")) {
						s_sid = "C:" + s_sid.substring(2);
					}

					System.out.println("Changed to Opening " + s_sid + ", " + s_fid + ", " + s_rid);

					// Make ids from the strings
					ObjectId sid = new ObjectId(s_sid);
					ObjectId fid = new ObjectId(s_fid);
					ObjectId rid = new ObjectId(s_rid);
					ObjectId thisId = PrivServer.getPrivServer().getServerId();
					// A "C" id that differs from this machine's server id is replaced by the local
					// id, so a stale local id in the index still opens the resource here.
					if (s_sid.startsWith("C") && (!sid.equals(thisId))){
						System.out.println("Server ID requested is " + sid.toString() + " and this id is " + thisId.toString() + " resetting it. Probably means index needs to be rebuilt.");
						sid = thisId;
					}

					// get the resourceReader for this resource
					GetResourceReaderEvt getResourceReaderEvt = new GetResourceReaderEvt(
							this._module, sid, fid, rid, "guest", "guest", cpd);

					EventSynchronizer eventSync = new EventSynchronizer(
							_core, _module);

					// The request asks for a resource reader under the "guest" user and password
					// and waits for exactly one GetResourceReaderRepEvt; go with EXEC_SYNC returns
					// only once that reply is in.
					eventSync.addEventToPost(getResourceReaderEvt);
					eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
					eventSync.setNrExpectedReplies(1);
					eventSync.setTimeout(-1);

					// Post the event, receive the replies
					eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

					GetResourceReaderRepEvt repEvt = (GetResourceReaderRepEvt) eventSync
							.getReplyEvent();
					// With no reader, an error dialog appears only if the reply carries an
					// exception; either way the method returns without opening anything.
					if (repEvt._resourceReader == null) {
						if (repEvt._exception != null){
							JOptionPane.showMessageDialog(new JFrame(), "Error accessing resource");
							repEvt._exception.printStackTrace();
							System.out.println("code: " + repEvt._exception.getCode());
						}
						return;
					}

					ResourceReader rr = repEvt._resourceReader;
					
					ResourceInfo ri = rr.getResourceInfo();
					MIMEType mt = ri.getResourceMIMETypeRef();
					String majorType = mt.getMajorType();
										
					// Resources of major type "x-nlk-project" open in a new folder browser window
					// by id; every other type opens in a resource window built from the reader.
					if (majorType.equals("x-nlk-project")){												
						try {
							NewFolderBrowserWndEvt nfbwe = new NewFolderBrowserWndEvt(this._module, sid, fid, rid);
							EventSynchronizer nbEventSync = new EventSynchronizer(_core, _module);
				
							nbEventSync.addEventToPost(nfbwe);
							nbEventSync.addExpectedReplyEvent(new NewFolderBrowserWndRepEvt());
							nbEventSync.setNrExpectedReplies(1);
							nbEventSync.setTimeout(-1);
				
							// Post the event, receive the replies
							nbEventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
							NewFolderBrowserWndRepEvt nbRepEvt = (NewFolderBrowserWndRepEvt) nbEventSync.getReplyEvent();
							if (nbRepEvt._xcp != null) {
								// An exception carried back in the reply is rethrown so that the
								// catch below logs it just as it logs a local failure.
								throw nbRepEvt._xcp;
							}
						}
						catch (Exception xcp){
							System.out.println("stack trace #1 in CMIndexSearch::openCMap opening a folder");
							xcp.printStackTrace();
						}						
					} else {
					
						try {
								ShowResourceInWnd_ResReaderEvt showResourceEvt = new ShowResourceInWnd_ResReaderEvt(_module);
								showResourceEvt.resReader = rr;
								// The window is asked to show at once, and the progress dialog is
								// passed on so the viewer can report into it.
								showResourceEvt.viewHints = "FolderBrowser";
								showResourceEvt.progressReporter = cpd;
								showResourceEvt._bSetVisible = true;
								 //Create an event synchronizer
								eventSync = new EventSynchronizer(_core, _module);
								//Post the even and pause for the reply
								eventSync.addEventToPost(showResourceEvt);
								eventSync.addExpectedReplyEvent(new ResourceWndShownEvt());
								eventSync.setNrExpectedReplies(1);
								eventSync.setTimeout(-1);
								// Post the event, receive the replies
								eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
								ResourceWndShownEvt shownEvt 	= (ResourceWndShownEvt) eventSync.getReplyEvent();
								if (shownEvt.resWnd instanceof CMapComponentWndInterface) {
									// For a concept map window, the thread waits 3 seconds and
									// then runs the find tool's findAll with the current query on
									// the map in focus.
									Thread.sleep(3000);
									CMapComponent cmc = ((CMapComponentWndInterface)shownEvt.resWnd).getCMapComponentInFocus();
									FindToolMod.getFindToolMod().findAll(cmc, getQuery());								
								}
							}
							catch(java.lang.InterruptedException ie){
								System.out.println("stack trace #1 in CMIndexSearch::openCMap");
								ie.printStackTrace();							
							}

							catch (Exception xcp){
								System.out.println("stack trace #1 in CMIndexSearch::openCMap");
								xcp.printStackTrace();
							}
						}
				} catch (Exception xcp) {
					System.out.println("stack trace #2 in CMIndexSearch::openResource");
					xcp.printStackTrace();
				}
			}



	public void startSearch(boolean addQueryInit) {

			// The query is read and trimmed on the caller's thread, before any work is handed off.
			final String query = getQuery().trim();
			final boolean addQuery = addQueryInit;
		repaint();
		 // Builds the spec and starts the search; it is posted to the Swing event queue, so the
		 // subclass getters and the table model change all run on the event thread.
		 Runnable doSearch = new Runnable() {

				public void run() {
					SearchSpec ss = new SearchSpec();
					// generateQuery is called once per location, and each call reads the
					// restriction lists again; a type restriction also switches web search off
					// through setWeb(false) before searchWeb is read below.
					ss.localQuery = generateQuery(query, LOCAL);	
					ss.serverQuery = generateQuery(query, SERVER);
					ss.webQuery = generateQuery(query, WEB);
					ss.searchLocal = searchLocal();
					ss.searchServer = searchPlaces();
					ss.searchWeb = searchWeb();
					ss.rootWebQuery = _rootWebQuery;
					ss.encodedCm = _encodedCm;
					if (_encodedCm != null)
						ss.wsSearchType = "CMap Search";
					else
						ss.wsSearchType = "Selection Search";
					
					ss.restrictSelected = isSearchRestricted();
					ss.restrictedLocations = getRestrictedLocations();
					ss.typeRestrictSelected = isTypeRestricted();
					ss.typeRestrictions = getTypeRestrictions();
					
					_currentSearch = new Search(ss);
					// The Search must be started before resumeUpdates, which schedules polling
					// only if some worker already reports status 0 or 1.
					_currentSearch.start();
					
					resumeUpdates();
					showHits(_currentSearch);
				}
			};

		Runnable doInitSearch = new Runnable() {
			public void run() {
				EventQueue.invokeLater(doSearch);
			}
		};

		// A plain thread only posts doSearch to the event queue, so startSearch returns at once
		// whatever thread calls it.
		new Thread(doInitSearch, "Start search").start();
	}
	
	
	/**
	 * A '+' or '-' directly after a non-space character is escaped with a backslash so it stays
	 * part of a word and is not read as an operator; at the start of the query or after a space or
	 * '(' it is left as an operator.
	 */
	public String escapeSpecialCharacters(String query){
		// Delegates to LuceneQueryBuilder; generateQuery calls it after it has put parentheses
		// around the query.
		return LuceneQueryBuilder.escapeSpecialCharacters(query);
	}

	
	
	public String addExplicitAnd(String qs){

		// Only trims; no AND operators are inserted, so terms are combined by the index's default
		// operator.
		return qs.trim();
	}

	
	
	//This algorithm is a little "quick and dirty" but it should work.
	public String addExplicitAnd2(String qs){
		
		// Splits on spaces and double quotes, keeping both as tokens. Quoted phrases are copied
		// verbatim, AND or OR between words are uppercased with single spaces, and any other run
		// of spaces becomes " AND ". For example, cat dog or "big fish" becomes cat AND dog OR
		// "big fish". The scan expects every quote to be closed and the input to have no leading
		// or trailing spaces.
		String res = "";
		String nextTok = null;
		String tok;
		qs = qs.trim();		
		StringTokenizer st = new StringTokenizer(qs, " \"", true);
		// parse the input
		while (st.hasMoreTokens() || (!st.hasMoreTokens() && nextTok != null)) {
			if (nextTok == null)
				tok = st.nextToken();
			else {
				tok = nextTok;
				nextTok = null;
			}
			if (tok.equals("\"")){
				res += tok;
				while (true) {
					tok = st.nextToken();
					res += tok;
					if (tok.equals("\""))
						break;				
				}				
			}
			else {
				if (tok.equals(" ")) {
					// Runs of spaces collapse, so the check below looks at the next word after
					// them.
					nextTok = st.nextToken();

					while (nextTok.equals(" "))
						nextTok = st.nextToken();
				
					if ((nextTok.equalsIgnoreCase("AND")) || (nextTok.equalsIgnoreCase("OR"))) {
						res += " " + nextTok.toUpperCase() + " ";
						nextTok = st.nextToken();
							
						while ((nextTok != null) && (nextTok.equals(" ")))
							nextTok = st.nextToken();						
					}
					else
						res += " AND ";
				} 
				else 
					res += tok;
			}					
		}
		System.out.println("Explict ANDED querystring is " + res);
		return res;
	}	
	
	
			
	private Vector getFolders(Vector serversAndFolders){

		// Each location string thus acts as both folder and server, and generateQuery pairs them
		// by index.
		return serversAndFolders;   //for now because the servers and folders are conveniently 'folders'
			
	}
	
	private Vector getServers(Vector serversAndFolders){

		return serversAndFolders;   //for now because the servers and folders are conveniently 'folders'
	
	}

		
	/**
	 * Builds one index query string for a location type. A WEB query is the trimmed text with no
	 * restrictions. Otherwise, for "cat" with no restrictions the result is "+((cat))"; a field
	 * restriction of title gives "+(title:(cat))"; an added image type gives "+(title:(cat)) AND
	 * +(image:x)". The query "*" skips the text part, so it yields "" unless type or folder
	 * clauses apply, and "" whenever a field restriction is set.
	 */
	public String generateQuery(String qfi, int qtype){
				
		boolean allTypes = false;
		
		// An empty query gives an empty string for every location type; startSearch passes its
		// query trimmed.
		if (qfi.equals(""))
			return "";
		
		if (qfi.equals("*"))
			allTypes = true;
			
		if(qtype == WEB){
			System.out.println("Generated Query for Web is " + qfi.trim());
			return qfi.trim();
		}
		
		qfi = addExplicitAnd(qfi.trim());		
		// Text that is not wholly one quoted phrase is put in parentheses, so field prefixes below
		// apply to the whole expression.
		if (!allTypes && (qfi.charAt(0) != '"' || qfi.charAt(qfi.length()-1) != '"'))
			qfi = "(" + qfi + ")";
		String qf = escapeSpecialCharacters(qfi);		

		Vector _typeRestriction = getTypeRestrictions();
		Vector _fieldRestriction = getFieldRestrictions();
		Vector _folderRestriction = getFolders(getRestrictedLocations());	
		Vector _serverRestriction = getServers(getRestrictedLocations());
		StringBuffer qRes = new StringBuffer();	
		if (!allTypes)
			qRes.append("+(");

		if (_fieldRestriction.size() > 0){
			if (allTypes)
				return "";
			System.out.println("There are " + _fieldRestriction.size() + " field restrictions.");
			for (int i = 0; i < _fieldRestriction.size(); i++) {
				String fieldLabel = (String)_fieldRestriction.get(i);
				String field = getExternalFieldLabel(fieldLabel);
				if (i == 0){
					// Each selected field gets its own field:query clause, and the clauses are
					// joined with OR, so a hit may match in any chosen field.
					qRes.append(field + ":" + qf);
				} else {
					qRes.append(" OR " + field + ":" + qf);
				}
			}
		} else {
			System.out.println("There are no field restrictions.");
			if (!allTypes)
				qRes.append(qf);
		}
		if (!allTypes)
			qRes.append(")");


		if (_typeRestriction.size() > 0){

			// Any type restriction switches web search off through the subclass, as a side effect
			// of building even the local or server query.
			setWeb(false);
			
			if (!allTypes)
				qRes.append(" AND ");
			
			qRes.append("+(");
			System.out.println("There are " + _typeRestriction.size() + " type restrictions.");
			for (int i = 0; i < _typeRestriction.size(); i++) {
				String typeLabel = (String)_typeRestriction.get(i);
				String type = getExternalFieldLabel(typeLabel);

				if (i == 0){
					// Type membership is matched as typeField:x, one clause per selected type,
					// joined with OR.
					qRes.append(type + ":x");
				} else {
					qRes.append(" OR " + type + ":x");
				}
			}
			qRes.append(")");

		} else {
			System.out.println("There are no type restrictions.");
		}

		// The folder clause is used only when restriction is on and at least one location is
		// selected; the SERVER query skips it unless places are restricted, and the LOCAL query
		// unless My Cmaps is.
		if ((_folderRestriction.size() > 0) && isSearchRestricted()){

			if ((!isPlacesRestriction()) && (qtype == SERVER)){
				System.out.println("Server query is " + qRes.toString());
				return qRes.toString();
			}
			if ((!isMyCmapsRestriction()) && (qtype == LOCAL)){
				System.out.println("Server query is " + qRes.toString());
				return qRes.toString();
			}

			if (qRes.length() > 0)
				qRes.append(" AND ");
			qRes.append("+(");
			System.out.println("There are " + _folderRestriction.size() + " folder restrictions.");
			for (int i = 0; i < _folderRestriction.size(); i++) {

				String folder = (String)_folderRestriction.get(i);
				String server = (String) _serverRestriction.get(i);
				// Location "S:12" gives the clause "(parents:S:12 AND sid:Sa12 )"; only the sid
				// value has ':' replaced by 'a', and openCMap turns the second character back into
				// ':'.
				server = server.replace(':', 'a');
				if (i == 0){
					qRes.append("(parents:" + folder + " AND sid:" + server + " )");
				} else {
					qRes.append(" OR (parents:" + folder + " AND sid:" + server + " )");
				}
			}
			qRes.append(")");
		} else {
			System.out.println("There are no folder restrictions.");
		}
		return qRes.toString();

	} //END generateQuery



/**
 * stopSearch  - Calls the stop method of the current search
 * after suspending the status updates.
 *
 * @param search  -  The search object for the current executing search
 */
public void stopSearch(Search search) {
	// A null search does nothing; otherwise polling stops before the search is told to stop, so
	// the timer does not report on a half-stopped search.
	if (search != null) {
		System.out.println("Stopping Search");
		suspendUpdates();
		search.stop();
	}
}

/**
 * showHits - Updates the JTable for a search thread to show the current list of hits obtained
 * from the underlying index search
 *
 * @param search  -  The search object for the current executing search
 */
public void showHits(Search search) {
	// Waits 500 ms once if the table is not built yet; a null search leaves the current view
	// unchanged.
	if(_results == null){
		try{
			Thread.sleep(500);
		} catch(InterruptedException e){
			//do nothing
		}
	}
	if (search != null) {
		// The table is bound directly to the search's live hits model, so new hits show up without
		// another call here.
		_results.setModel(search.getHitsTableModel());
		displayPane.showCard("hitsTable");
	}
}


/**
 * Stops the requests for status updates from the worker threads
 * Note - only used as a part of workerthreads
 *
 */
private void suspendUpdates(){
	// Cancels the polling task and clears every worker's update flag; it has no effect when no
	// search has been started.
	if (_currentSearch != null) {
		// Stop requesting updates
		doRequestUpdates.cancel();
		// ...and not busy all the workers
		ListIterator workersItr = _currentSearch.getWorkers()
				.listIterator();
		while (workersItr.hasNext()) {
			GenericSearchWorker worker = (GenericSearchWorker) workersItr
					.next();
			worker.setUpdateNeeded(false);
		}
	}
}

/**
 * Restarts status updates from the worker threads
 * Note - only used as a part of workerthreads
 *
 */
private void resumeUpdates(){
	// Polling restarts only if at least one worker is in status 0 or 1: the task then runs after
	// 500 ms and every 1000 ms after that, and the method returns before repaint. If no worker
	// qualifies, only the panel is repainted.
	if (_currentSearch != null) {
		// Inform workers that we'd like to get status updates
		ListIterator workersItr = _currentSearch.getWorkers().listIterator();
		while (workersItr.hasNext()) {
			GenericSearchWorker worker = (GenericSearchWorker)workersItr.next();
			switch(worker.getStatus()) {
				case 0:
				case 1:{
					// Restart request timer
					doRequestUpdates.cancel();
					doRequestUpdates = new DoRequestUpdates();
					heartbeatTimer.schedule(doRequestUpdates, 500, 1000);
					// Will stop when no worker is active/inactive
					return;
				}
			}
		}
	}
	repaint();
}

/**
 * sends a request for updates to the worker threads working on each distinct location 
 * of search
 * Note - only used as a part of workerthreads
 *
 */
private class DoRequestUpdates
extends java.util.TimerTask
{
	/**
	 * Runs on the Timer thread. It flags each worker in status 0 or 1 for an update and calls
	 * updateStatus once per worker, finished or not. When no worker is in status 0 or 1, or no
	 * search exists, it stops the progress display and cancels itself, which ends polling until
	 * resumeUpdates schedules a new task.
	 */
	public void run(){
		boolean cancelThis = true;
		if (_currentSearch != null) {
			// Inform the workers that we'd like to get status updates
			ListIterator workersItr = _currentSearch.getWorkers().listIterator();
			while (workersItr.hasNext()) {
				GenericSearchWorker worker = (GenericSearchWorker)workersItr.next();
				switch(worker.getStatus()) {
					case 0:
					case 1:{
						worker.setUpdateNeeded(true);
						// Will stop when no worker is active/inactive
						cancelThis = false;
					break;
					}
				}
				updateStatus();
			}
		}
		// Stop requesting updates
		if (cancelThis) {
			System.out.println("Canceling Search");
			stopProgress();
			cancel();
		}
	}
} // END_CLASS: DoRequestUpdates

 // Shows the number of hits and the elapsed time of the current search
 private void updateStatus(){
 	 // Requires a current search; the hit count is the row count of that search's hits table
 	 // model.
 	 _elapsedTime  = _currentSearch.getElapsedTime();
 	 _totalFound = _currentSearch.getHitsTableModel().getRowCount();
 
	// With 42 hits after 1500 ms, the message is the "searchTotalFound" text, " 42", the
	// "searchElapsedTime" text and "1.5s", with no space before the elapsed-time text.
	String msg = _i18n.getString("searchTotalFound") + " " + _totalFound + _i18n.getString("searchElapsedTime") + (double)_elapsedTime / 1000 + "s";
	_rtm.setColumnName(0, msg);
	setSearchMsg(msg);
	repaint();
 
	// Progress stops here as soon as the search reports it is finished, even while the timer task
	// is still scheduled.
	if(_currentSearch.isFinished()){
		System.out.println(msg);
		stopProgress();
	} else {
		System.out.println("Current search is not finished");
	}
	
 }

	public void quit() {
		// Ends the whole JVM, not only this panel.
		System.exit(0);
	}
	
	/**
	 * Each CellTextArea value is itself the component that is drawn; this renderer only sets that
	 * component's colours from the table's selected or normal colours and returns it.
	 */
	public class CellAreaRenderer extends DefaultTableCellRenderer {
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
			if (isSelected || hasFocus) {
				((CellTextArea)value).setForeground(table.getSelectionForeground());
				((CellTextArea)value).setBackground(table.getSelectionBackground());
			} else {
				((CellTextArea)value).setForeground(table.getForeground());
				((CellTextArea)value).setBackground(table.getBackground());
			}
			return (CellTextArea)value;
		}
	}
	

class aActionListener implements ActionListener
  {

  	/**
  	 * Dispatches on the end of the item text set in the constructor: "place", "score",
  	 * "duplicates" or "Workers".
  	 */
  	public void actionPerformed(ActionEvent event) {
  		Object object = event.getSource();
  		if (object instanceof JMenuItem) {
  			JMenuItem jmi = (JMenuItem) object;
  			String title = jmi.getText();
  			if (title.endsWith("place"))
  				sortByPlace();
  			else if (title.endsWith("score"))
  				sortByScore();  			
  			else if (title.endsWith("duplicates"))
  				checkForDuplicates();
  			else if (title.endsWith("Workers"))
  				showWorkers(_currentSearch);
  		}
  	}
  }


			/**
			 * A null search, such as before any search has run, leaves the hits card showing.
			 */
			private void showWorkers(Search search){
			
				if(search != null){
					workersTable.setModel(search.getWorkersTableModel());
					displayPane.showCard("workersTable");
				}
			}


	/**
	 * Groups resource and web hits into a Hashtable from server name to a Vector of results;
	 * resource hits whose ids are all "0" are skipped, and other result types are left out. The
	 * grouped map is then shown in place of the results table.
	 */
	public void sortByPlace(){
		
		System.out.println("Sorting by place");
		_rtm = (ResultTableModel)_results.getModel();
		Hashtable smap = new Hashtable();
		for (int i = 0; i < _rtm.getRowCount(); i++){
			SearchResult sr = _rtm.getResult(i);
			if (sr instanceof ResourceSearchResult){
				ResourceSearchResult rsr = (ResourceSearchResult) sr;
				Object store = null;
				if (rsr.getSid().equals("0") && rsr.getPid().equals("0") && rsr.getRid().equals("0")){
					System.out.println("Resource ID is 0 for row " + i);
				}
				else {			
					store = smap.get(rsr.getServer());				
					Vector res;
					if (store != null){						
						res =(Vector)store;
						res.add(rsr);					
					}
					else {
						res = new Vector();
						res.add(rsr);	
					}
					smap.put(rsr.getServer(),res);
				}				
			}
			else if (sr instanceof WebSearchResult){
				WebSearchResult wsr = (WebSearchResult) sr; 
				Object store = smap.get(wsr.getServer());
				Vector res;
				if (store != null) {
					res = (Vector)store;
					res.add(wsr);
				}
					else {
					res = new Vector();
					res.add(wsr);
				}
				smap.put(wsr.getServer(),res);
			}
			else {
				System.out.println("Not checking duplicates on non-resource results");
			}
		}
		showIdMap(smap, "Sorting results by Server");	
		// A second IdMapPanel over the same map replaces the one showIdMap just built, both in
		// _idmp and as the viewport's view, since a viewport holds one view.
		IdMap idm = new IdMap(smap, "Sorting results by Server");  
		_idmp = new IdMapPanel(idm);
		// Listening on both the tree and the panel lets a right-click there open the same popup
		// menu.
		_idmp.getTree().addMouseListener(new MyMouseListener());
		_idmp.addMouseListener(new MyMouseListener());
		
		_jsp.getViewport().add(_idmp);		
		_idmp.setBounds(0,0,449,0);
		_idmp.setVisible(true);
		_idmp.invalidate();
		_jsp.getViewport().setViewPosition(new Point(0, 0));		
}	

/**
 * Replaces the viewport's view with a tree of the given map, so the results table is hidden until
 * sortByScore restores it.
 */
public void showIdMap(Hashtable ht, String title){
	IdMap idm = new IdMap(ht,title);  
	_idmp = new IdMapPanel(idm);
	_idmp.getTree().addMouseListener(new MyMouseListener());
	_idmp.addMouseListener(new MyMouseListener());
	_jsp.remove(_results);
	_jsp.getViewport().add(_idmp);		
	_idmp.setBounds(0,0,449,0);
	_idmp.setVisible(true);
	_idmp.invalidate();
	_jsp.getViewport().setViewPosition(new Point(0, 0));	
}
	
	
public void sortByScore(){	
	
	System.out.println("Sorting by score");
	// Rebinds the table to the current search's hits model, which may also switch the card panel
	// back from the workers view.
	showHits(_currentSearch);
	
	// _idmp stays set after this swap, so a later call removes and re-adds again, with no other
	// effect.
	if (_idmp != null){
		_jsp.remove(_idmp);
		_jsp.getViewport().add(_results);
	}

	_results.setBounds(0,0,449,0);
	_results.invalidate();
	_jsp.getViewport().setViewPosition(new Point(0, 0));
}	
	
	
	public void checkForDuplicates(){
		
		
		/**
			the goal of this method is to check for duplicate entries is the returned map of concept maps
			that match the query.  Usually you would expect duplicate values to mean the same record appears twice in the 
			list, however, with the new format, this means that the same idea appears on different maps.  Thus, the 
			duplicate check is done against the unique resource ID of the resource.
		**/
		
		System.out.println("Checking for duplicates in result set");
		
		// Keys are resource ids and values are Vectors of row numbers as strings; rows whose ids
		// are all "0" and non-resource hits are not checked.
		_rtm = (ResultTableModel)_results.getModel();
		Hashtable idmap = new Hashtable();
		int numDuplicates = 0;
		for (int i = 0; i < _rtm.getRowCount(); i++){
			SearchResult sr = _rtm.getResult(i);
			if (sr instanceof ResourceSearchResult){
				ResourceSearchResult rsr = (ResourceSearchResult) sr;
				Object store = null;
				if (rsr.getSid().equals("0") && rsr.getPid().equals("0") && rsr.getRid().equals("0")){
					System.out.println("Resource ID is 0 for row " + i);
				}
				else {			
					store = idmap.get(rsr.getRid());				
					Vector res;
					if (store != null){
						System.out.println("Found a duplicate");
						// Counts each repeat after the first, so a resource id found in rows 2, 5
						// and 9 maps to ["2", "5", "9"] and adds 2 to numDuplicates.
						numDuplicates++;	
						res =(Vector)store;
						res.add(Integer.toString(i));					
					}
					else {
						res = new Vector();
						res.add(Integer.toString(i));	
					}
					idmap.put(rsr.getRid(),res);				
				}
			}
			else {
				System.out.println("Not checking duplicates on non-resource results");
			}
		}	
		
	Enumeration e = idmap.keys();	
	while (e.hasMoreElements()){
		String key = (String)e.nextElement();
		Vector v = (Vector)idmap.get(key);
		System.out.println("Size of vec is " + v.size());
		// Ids seen only once are dropped, so the map that is shown holds only resources that
		// appear in more than one row.
		if (v.size() <= 1)
			idmap.remove(key);
	}	
	
	showIdMap(idmap, "Duplicate Resoruces");
	System.out.println("There were " +  numDuplicates + " duplicate records.");
		
	}
	
}  //END CLASS BaseSearch
