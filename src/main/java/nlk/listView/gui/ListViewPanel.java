package nlk.listView.gui;

import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.Proposition;
import nlk.event.listView.ConceptCreatedEvt;
import nlk.event.listView.ConceptListSelectionChangedEvt;
import nlk.event.listView.LinkingPhraseListSelectionChangedEvt;
import nlk.event.listView.ListViewPanelEvt;
import nlk.event.listView.ListViewPanelListener;
import nlk.event.listView.OutlineSelectionChangedEvt;
import nlk.event.listView.PropositionListSelectionChangedEvt;
import nlk.event.listView.TextPropositionCreatedEvt;
import nlk.util.CMapOutlineHelper;

public class ListViewPanel extends JPanel implements
// ---- listeners ----
		ListSelectionListener, TreeSelectionListener,
		InsertPropositionPanel.InsertPropositionListener, InsertConceptPanel.InsertConceptListener
{

	// the background color used on GUI
	public static Color BG_COLOR = new Color(225, 231, 237);

	//the last directory in which the user exported a list
	private File _lastSaveDirectory = null;

	//the pointer to the cmap whose View is being displayed
	private ConceptMap _conceptMap = null;

	// indicates if events of any type (i.e. addConcept, removeProposition, etc)
	// should be forwarded to
	// inner panels (i.e. conceptListPanel, propositionPanel, etc).
	private boolean _forwardEvents = false;

	// indicates if this panel is initialized.
	private boolean _initialized = false;

	// the list of listeners that will handle
	// user's actions on list and tree lists.
	private Vector _listeners = new Vector();

	// the ConceptListPanel
	private ConceptListPanel _conceptListPanel;
	private NodeListPanel _lphraseListPanel;
	private PropositionPanel _propositionPanel;
	private OutlinePanel _outlinePanel;
	private InsertPropositionPanel _insertPropPanel;
	private InsertConceptPanel _insertConcPanel;
	private JTabbedPane _tabbedPane;
	private JButton _exportBtn;
	private static I18N _i18n;

	////////////////////
	// constructors  //
	////////////////////

	public ListViewPanel()
	{
		// Static I18N must be ready before initComponents, since tab titles and the export button
		// label are read from it.
		super();
		initI18N();
		// Must run before the listener registrations below, which dereference the panels created
		// here.
		initComponents();

		// let's listen our inner compoenents . . .
		_conceptListPanel.addSelectionListener(this);
		_lphraseListPanel.addSelectionListener(this);
		_propositionPanel.addSelectionListener(this);
		_outlinePanel.addSelectionListener(this);
		_insertConcPanel.addListener(this);
		_insertPropPanel.addListener(this);

	}

	////////////////////
	// public methods //
	////////////////////

	public Dimension getPreferredSize()
	{
		// Preferred equals minimum, so the panel asks for a fixed 330 pixel width and lets the
		// container decide the height.
		return getMinimumSize();
	}

	public Dimension getMinimumSize()
	{
		return new Dimension(330, 0);
	}

	public Insets getInsets()
	{
		return new Insets(10, 10, 10, 10);
	}

	/**
	 * initializes ListView: fills lists and some other stuff with info from
	 * given cmap
	 */
	public synchronized void initialize(ConceptMap cmap)
	{
		// Runs once per panel: later calls return early even with a different cmap, so the first
		// map stays bound for exports.
		System.out.println("\n[ListViewPanel] calling initialize(cmap)...\n");
		// no need to be initialized again . . .
		if (_initialized)
		{
			System.out.println("[ListViewPanel] already initialized. Do nothing. (this is normal).");
			return;
		}

		// Stored for the export methods and the file chooser's default name; exports before
		// initialize would dereference null.
		_conceptMap = cmap;

		// let's add concepts
		Enumeration en = cmap.getConceptRefs();
		while (en.hasMoreElements())
		{
			Concept conc = (Concept) en.nextElement();
			_conceptListPanel.addNode(conc);
			// Concept labels feed both insert panels' suggestion lists, while linking phrase
			// labels below go only to the proposition panel.
			_insertPropPanel.addConceptSuggestion(conc.getLabel());
			_insertConcPanel.addConceptSuggestion(conc.getLabel());

		}

		// let's add linking phrases
		en = cmap.getLinkingPhraseRefs();
		while (en.hasMoreElements())
		{
			LinkingPhrase lp = (LinkingPhrase) en.nextElement();
			_lphraseListPanel.addNode(lp);
			_insertPropPanel.addLinkingPhraseSuggestion(lp.getLabel());
		}

		// now let's add propositions!
		en = cmap.getPropositionRefs();
		while (en.hasMoreElements())
		{
			Proposition prop = (Proposition) en.nextElement();
			_propositionPanel.addProposition(prop);
		}

		// and finally, let's initialize OutlinePanel
		_outlinePanel.initializeTree(cmap);

		// Only now do the incremental add/remove/modify calls take effect; any change arriving
		// before this is dropped, not queued.
		_forwardEvents = true;
		_initialized = true;
	}

	/**
	 * adds the given concept to the ListView (synchronously)
	 */
	public synchronized void addConcept(Concept concept)
	{
		// ignore (indeed forward, ha ha)
		// events if necessary
		if (!_forwardEvents)
		{
			// Dropped silently before initialize, since the later initial fill reads the full map
			// anyway.
			return;
		}

		_conceptListPanel.addNode(concept);
		_insertPropPanel.addConceptSuggestion(concept.getLabel());
		_insertConcPanel.addConceptSuggestion(concept.getLabel());
		_outlinePanel.addNode(concept);
	}

	/**
	 * adds the given linking phrase to the ListView (synchronously)
	 */
	public synchronized void addLinkingPhrase(LinkingPhrase lp)
	{
		// ignore (indeed forward, ha ha)
		// events if necessary
		if (!_forwardEvents)
		{
			return;
		}

		_lphraseListPanel.addNode(lp);
		_insertPropPanel.addLinkingPhraseSuggestion(lp.getLabel());
		_outlinePanel.addNode(lp);
	}

	/**
	 * removes the given concept from the ListView (synchronously)
	 */
	public synchronized void removeConcept(Concept concept)
	{
		// ignore (indeed forward, ha ha)
		// events if necessary
		if (!_forwardEvents)
		{
			return;
		}

		_conceptListPanel.removeNode(concept);
		_insertPropPanel.removeConceptSuggestion(concept.getLabel());
		_insertConcPanel.removeConceptSuggestion(concept.getLabel());
		_outlinePanel.removeNode(concept);
	}

	/**
	 * removes the given linking phrase from the ListView (synchronously)
	 */
	public synchronized void removeLinkingPhrase(LinkingPhrase lp)
	{
		// ignore (indeed forward, ha ha)
		// events if necessary
		if (!_forwardEvents)
		{
			return;
		}

		_lphraseListPanel.removeNode(lp);
		_insertPropPanel.removeLinkingPhraseSuggestion(lp.getLabel());
		_outlinePanel.removeNode(lp);
	}

	/**
	 * modifies the text of the given concept (synchronously)
	 */
	public synchronized void modifyConceptText(Concept concept, String oldText)
	{
		// ignore (indeed forward, ha ha)
		// events if necessary
		if (!_forwardEvents)
		{
			return;
		}

		_conceptListPanel.updateNode(concept, oldText);
		// Old label is removed first, then the new one added; only the proposition panel's
		// suggestions are updated here, not the insert concept panel's.
		_insertPropPanel.removeConceptSuggestion(oldText);
		_insertPropPanel.addConceptSuggestion(concept.getLabel());
		_outlinePanel.nodeTextChanged(concept, oldText);
	}

	/**
	 * modifies the text of the given linking phrase
	 */
	public synchronized void modifyLinkingPhraseText(LinkingPhrase lp, String oldText)
	{
		// ignore (indeed forward, ha ha)
		// events if necessary
		if (!_forwardEvents)
		{
			return;
		}

		_lphraseListPanel.updateNode(lp, oldText);
		_insertPropPanel.removeLinkingPhraseSuggestion(oldText);
		_insertPropPanel.addLinkingPhraseSuggestion(lp.getLabel());
		_outlinePanel.nodeTextChanged(lp, oldText);
	}

	/**
	 * adds the given proposition to the ListView (synchronously)
	 */
	public synchronized void addProposition(Proposition prop)
	{
		// ignore (indeed forward, ha ha)
		// events if necessary
		if (!_forwardEvents)
		{
			return;
		}

		// Unlike updateProposition, this also keeps the outline tree in step.
		_propositionPanel.addProposition(prop);
		_outlinePanel.addProposition(prop);
	}

	/**
	 * removes the given proposition from the ListView (synchronously)
	 */
	public synchronized void removeProposition(Proposition prop)
	{
		// ignore (indeed forward, ha ha)
		// events if necessary
		if (!_forwardEvents)
		{
			return;
		}

		_propositionPanel.removeProposition(prop);
		_outlinePanel.removeProposition(prop);
	}

	/**
	 * updates GUI representation of the given proposition in case view
	 * attributes (i.e. strength, typicality, etc.) of the proposition had
	 * changed.
	 * <p>
	 * synchronized for the sake of consistency :-)
	 * 
	 */
	public synchronized void updateProposition(Proposition prop)
	{
		// ignore (indeed forward, ha ha)
		// events if necessary
		if (!_forwardEvents)
		{
			return;
		}

		// Only the proposition list is refreshed; the outline is left as is for view attribute
		// changes.
		_propositionPanel.updateProposition(prop);
	}

	/**
	 * adds the given ListViewPanelListener to the internal listeners list.
	 */
	public synchronized void addListViewPanelListener(ListViewPanelListener listener)
	{
		// Null is ignored and duplicates are kept out, so each listener gets each event once.
		if (listener == null)
		{
			return;
		}

		if (!_listeners.contains(listener))
		{
			_listeners.add(listener);
		}
	}

	///////////////////////////////////////////////
	// ---- implementation of Listeners ---- //
	///////////////////////////////////////////////

	/**
	 * implementation of ListSelectionListener's method
	 * 
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent evt)
	{
		// Dispatch is by the type of the selection model, so the order of checks matters: the two
		// specialised table models are tested before the generic DefaultListSelectionModel branch,
		// which would otherwise also match them if they extend it.
		Object evtSource = evt.getSource();
		//------ notify a selection in ConceptList -----
		if (evtSource instanceof ConceptTable.ConceptTableSelectionModel)
		{
			ConceptListSelectionChangedEvt e = new ConceptListSelectionChangedEvt(this);
			e.setList(_conceptListPanel.getSelectedNodes());
			notifyListeners(e);
		}
		//------ notify a selection in LPhraseList -----
		else if (evtSource instanceof LinkingPhraseTable.LinkingPhraseTableSelectionModel)
		{
			LinkingPhraseListSelectionChangedEvt e = new LinkingPhraseListSelectionChangedEvt(this);
			e.setList(_lphraseListPanel.getSelectedNodes());
			notifyListeners(e);
		}
		//------ notify a selection in PropositionList -----
		else if (evtSource instanceof DefaultListSelectionModel)
		{
			// Any other DefaultListSelectionModel source is treated as the proposition list.
			PropositionListSelectionChangedEvt e = new PropositionListSelectionChangedEvt(this);
			e.setList(_propositionPanel.getSelectedPropositions());
			notifyListeners(e);
		}
	}

	/**
	 * implementation of TreeSelectionListener's method
	 * 
	 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
	 */
	public void valueChanged(TreeSelectionEvent evt)
	{
		// iterate over propTree to make a list containing propTreeNodes'
		// concretes nodes
		PropositionTree tree = (PropositionTree) evt.getSource();
		// Several tree paths can end at the same underlying node, so nodes are deduplicated while
		// keeping selection order.
		Vector selectedNodes = new Vector();
		TreePath[] selectedPaths = tree.getSelectionPaths();
		// getSelectionPaths returns null on an empty selection; an empty list is still sent so
		// listeners see the clear.
		if (selectedPaths != null)
		{
			for (int i = 0; i < selectedPaths.length; i++)
			{
				TreePath path = selectedPaths[i];
				Object objs[] = path.getPath();
				// The last path element is the selected tree node; its wrapped map node is what
				// listeners receive.
				PropositionTreeNode ptn = (PropositionTreeNode) objs[objs.length - 1];
				if (!selectedNodes.contains(ptn.getNode()))
				{
					selectedNodes.add(ptn.getNode());
				}
			}
		}

		OutlineSelectionChangedEvt e = new OutlineSelectionChangedEvt(this);
		e.setList(selectedNodes);
		notifyListeners(e);
	}

	/**
	 * implementation of InsertPropositionPanel's method.
	 * 
	 * @see InsertPropositionPanel.InsertPropositionListener#propositionAdded(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void propositionAdded(String concA, String lp, String concB)
	{
		TextPropositionCreatedEvt evt = new TextPropositionCreatedEvt(this);
		evt._originConceptText = concA;
		evt._linkingPhraseText = lp;
		evt._targetConceptText = concB;
		notifyListeners(evt);
	}

	/**
	 * implementation of InsertConceptPanel's method
	 */
	public void conceptAdded(String conceptText)
	{
		System.out.println("ListViewPanel ::: conceptAdded [" + conceptText + "]");
		ConceptCreatedEvt evt = new ConceptCreatedEvt(this);
		evt._conceptText = conceptText;
		notifyListeners(evt);
	}

	/**
	 * Shared bundle created lazily once for all instances; synchronized so concurrent first
	 * constructions do not build two.
	 */
	protected static synchronized void initI18N()
	{
		// ---- initialize internationalization stuff ----
		if (_i18n == null)
		{
			String bundlePath = "nlk.listView.encodings.ListViewMod";
			_i18n = new I18N(bundlePath);
		}
	}

	/**
	 * fills contents
	 */
	protected void initComponents()
	{
		// create new compoenents first
		_conceptListPanel = new ConceptListPanel();
		_lphraseListPanel = new NodeListPanel(new LinkingPhraseTable());
		_propositionPanel = new PropositionPanel();
		_outlinePanel = new OutlinePanel();

		// get references to inner panels
		_insertPropPanel = _propositionPanel._insertPropPanel;
		// These are the insert panels owned by the list panels, not new instances, so suggestions
		// added here show in those tabs.
		_insertConcPanel = _conceptListPanel._insertConceptPanel;

		// set common preferencees
		LineBorder border = new LineBorder(Color.white, 1);
		setBorder(border);
		setLayout(new GridBagLayout());
		setBackground(BG_COLOR);

		//----------- create and fill Table of panels ----------
		_tabbedPane = new JTabbedPane();
		_tabbedPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		_tabbedPane.setBackground(BG_COLOR);
		_tabbedPane.add(_i18n.getString("ListViewPanel_Tab_ConceptList"), _conceptListPanel);
		_tabbedPane.add(_i18n.getString("ListViewPanel_Tab_LPhraseList"), _lphraseListPanel);
		_tabbedPane.add(_i18n.getString("ListViewPanel_Tab_Propositions"), _propositionPanel);
		_tabbedPane.add(_i18n.getString("ListViewPanel_Tab_Outline"), _outlinePanel);
		// Index 2 is the Propositions tab given the add order above; reordering the tabs changes
		// which one opens first.
		_tabbedPane.setSelectedIndex(2);

		// create contraints
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		add(_tabbedPane, gbc);

		// section to create and place the Export button
		// ----------------------------------------------------------
		_exportBtn = new JButton(_i18n.getString("Export_ToText_Btn"));
		if (SysUtils.currentOS() == SysUtils.MAC_OS_X)
		{
			_exportBtn.setBackground(BG_COLOR);
		}
		_exportBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				exportToFile();
			}
		});

		// Second row: the button keeps its own size, right aligned below the tabs, which take all
		// spare space.
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(3, 0, 0, 0);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		add(_exportBtn, gbc);
	}

	/**
	 * exports the contents of the selected tab into a plain text file.
	 */
	protected void exportToFile()
	{
		// Exports whatever tab is visible; the branches compare against the four panels added to
		// the tabbed pane.
		Component comp = _tabbedPane.getSelectedComponent();
		if (comp.equals(_outlinePanel))
		{
			System.out.println("EXPORT outline");
			exportOutline();
		}
		else if (comp.equals(_conceptListPanel))
		{
			System.out.println("EXPORT concepts");
			exportConcepts();
		}
		else if (comp.equals(_lphraseListPanel))
		{
			System.out.println("EXPORT linking phrases");
			exportLinkingPhrases();
		}
		else if (comp.equals(_propositionPanel))
		{
			System.out.println("EXPORT propositions");
			exportPropositions();
		}
	}

	protected void exportOutline()
	{
		try
		{
			//)-- ask for a file name
			String fn = showExportDialog(_i18n.getString("Export_Outline_Dlg_Title"), _i18n
					.getString("ListViewPanel_Tab_Outline"));
			if (fn == null)
			{
				return;
			}

			// export outline
			FileWriter fw = new FileWriter(fn, false);
			// File is opened in overwrite mode; on a thrown exception the writer is not closed and
			// only a stack trace is printed.
			CMapOutlineHelper.writeOutline(_conceptMap, fw);
			fw.flush();
			fw.close();
			// acknowledge success. Simple, isn't it?
			CoreOptionPane.showMessageDialog(this, _i18n.getString("Export_Outline_Conf_Dlg_Txt_Cmap")
					+ " \"" + _conceptMap.getResourceInfoRef().getResourceName() + "\" "
					+ _i18n.getString("Export_Outline_Conf_Dlg_Txt_Success"),
					_i18n.getString("Export_Outline_Dlg_Title"), JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void exportConcepts()
	{
		Enumeration en;
		try
		{
			//)-- ask for a file name
			String fn = showExportDialog(_i18n.getString("Export_Concepts_Dlg_Title"),
					_i18n.getString("ListViewPanel_Tab_ConceptList"));
			if (fn == null)
			{
				return;
			}

			// Capacity is only an initial size hint; the Vector grows as needed.
			Vector vAux = new Vector(_conceptMap.getNumConcepts());
			en = _conceptMap.getConceptRefs();
			while (en.hasMoreElements())
			{
				vAux.add(en.nextElement());
			}

			// export concepts
			BufferedWriter bw = new BufferedWriter(new FileWriter(fn, false));
			// Sorted by label before writing, so the file order is independent of the map's
			// internal order.
			Collections.sort(vAux, CMapOutlineHelper.NODE_LABEL_COMP);
			for (en = vAux.elements(); en.hasMoreElements();)
			{
				Node node = (Node) en.nextElement();
				String label = node.getLabel();
				// Labels are passed through cleanupLabel so each node takes one output line.
				label = CMapOutlineHelper.cleanupLabel(label);
				bw.write(label);
				bw.newLine();
			}

			bw.flush();
			bw.close();
			// acknowledge success. Simple, isn't it?
			CoreOptionPane.showMessageDialog(this, _i18n.getString("Export_Outline_Conf_Dlg_Txt_Cmap")
					+ " \"" + _conceptMap.getResourceInfoRef().getResourceName() + "\" "
					+ _i18n.getString("Export_Outline_Conf_Dlg_Txt_Success"),
					_i18n.getString("Export_Outline_Dlg_Title"), JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void exportLinkingPhrases()
	{
		Enumeration en;
		try
		{
			//)-- ask for a file name
			String fn = showExportDialog(_i18n.getString("Export_LPhrases_Dlg_Title"), _i18n
					.getString("ListViewPanel_Tab_LPhraseList"));
			if (fn == null)
			{
				return;
			}

			// Sized by the concept count but holds linking phrases; the capacity is only a hint.
			Vector vAux = new Vector(_conceptMap.getNumConcepts());
			en = _conceptMap.getLinkingPhraseRefs();
			while (en.hasMoreElements())
			{
				vAux.add(en.nextElement());
			}

			// export linking phrases
			BufferedWriter bw = new BufferedWriter(new FileWriter(fn, false));
			Collections.sort(vAux, CMapOutlineHelper.NODE_LABEL_COMP);
			for (en = vAux.elements(); en.hasMoreElements();)
			{
				Node node = (Node) en.nextElement();
				String label = node.getLabel();
				label = CMapOutlineHelper.cleanupLabel(label);
				bw.write(label);
				bw.newLine();
			}

			bw.flush();
			bw.close();
			// acknowledge success. Simple, isn't it?
			CoreOptionPane.showMessageDialog(this, _i18n.getString("Export_Outline_Conf_Dlg_Txt_Cmap")
					+ " \"" + _conceptMap.getResourceInfoRef().getResourceName() + "\" "
					+ _i18n.getString("Export_Outline_Conf_Dlg_Txt_Success"),
					_i18n.getString("Export_Outline_Dlg_Title"), JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void exportPropositions()
	{
		Enumeration en;
		try
		{
			//)-- ask for a file name first.
			String fn = showExportDialog(_i18n.getString("Export_Propositions_Dlg_Title"), _i18n
					.getString("ListViewPanel_Tab_Propositions"));
			if (fn == null)
			{
				return;
			}

			// export propositions
			BufferedWriter bw = new BufferedWriter(new FileWriter(fn, false));
			// Propositions are written in map order, one per line, with fields separated by tabs.
			en = _conceptMap.getPropositionRefs();
			while (en.hasMoreElements())
			{
				Proposition prop = (Proposition) en.nextElement();
				bw.write(prop.toString("\t"));
				bw.newLine();
			}

			bw.flush();
			bw.close();
			// acknowledge success. Simple, isn't it?
			CoreOptionPane.showMessageDialog(this, _i18n.getString("Export_Outline_Conf_Dlg_Txt_Cmap")
					+ " \"" + _conceptMap.getResourceInfoRef().getResourceName() + "\" "
					+ _i18n.getString("Export_Outline_Conf_Dlg_Txt_Success"),
					_i18n.getString("Export_Outline_Dlg_Title"), JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/** displays a file chooser to pick the export file; returns null if canceled */
	protected String showExportDialog(String title, String type)
	{
		// Called before each JFileChooser is built.
		SysUtils.HandlePossibleJFileChooserBug();
		JFileChooser fc = new JFileChooser();
		// Null on the first export, which leaves the chooser at its default directory.
		fc.setCurrentDirectory(_lastSaveDirectory);
		fc.setDialogTitle(title);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setMultiSelectionEnabled(false);
		// Default name is the map's resource name plus the tab type, e.g. map "Plants" exporting
		// concepts suggests "Plants (Concept List).txt" when that is the tab title.
		fc.setSelectedFile(new File(_conceptMap.getResourceInfoRef().getResourceName() + " ("
				+ type + ").txt"));

		// let's configure a fake filefilter,
		// i.e. just to tell the user that a text file is about to be saved.
		FileFilter filter = new FileFilter()
		{
			public boolean accept(File f)
			{
				boolean accept = f.isDirectory() || f.getName().endsWith(".txt");
				return accept;
			}

			public String getDescription()
			{
				return "Text File (*.txt)";
			}
		};
		fc.addChoosableFileFilter(filter);

		int iRetVal = fc.showSaveDialog(this);
		if (iRetVal != JFileChooser.APPROVE_OPTION)
		{
			System.out.println("  Export Canceled.");
			return null;
		}

		// Remembered even if the user later declines overwriting, so the next dialog opens in the
		// same folder.
		_lastSaveDirectory = fc.getSelectedFile().getParentFile();
		if (fc.getSelectedFile() != null)
		{
			String filePath = fc.getSelectedFile().getPath();

			// handle overwriting a file
			if (fc.getSelectedFile().exists())
			{
				I18N dlgI18n = new I18N(
						"nlk.util.resourceChoosers.encodings.SaveCMapDialog");
				int res = CoreOptionPane
						.showConfirmDialog(this, dlgI18n.getString("OverWriteMsg"));
				if (res != JOptionPane.YES_OPTION)
				{
					return null;
				}
			}
			else
			{
				// the chosen file doesn't exist, but the same name with
				// ".txt" appended might
				String fn = fc.getSelectedFile().getAbsolutePath().toLowerCase();
				// This test is true for every name, so the check below runs whenever the chosen
				// file does not exist.
				if (!fn.endsWith(".txt") || !fn.endsWith(".text"))
				{
					// The path actually written gets ".txt" appended below, so an existing file
					// under that name is checked too.
					File filetmp = new File(fc.getSelectedFile().getAbsolutePath() + ".txt");
					if (filetmp.exists())
					{
						I18N dlgI18n = new I18N(
								"nlk.util.resourceChoosers.encodings.SaveCMapDialog");
						int res = CoreOptionPane.showConfirmDialog(this, dlgI18n
								.getString("OverWriteMsg"));
						if (res != JOptionPane.YES_OPTION)
						{
							return null;
						}
					}
				}
			}
			// pad with .txt if necessary!
			if (!filePath.endsWith(".txt"))
			{
				filePath = filePath + ".txt";
			}
			return filePath;
		}
		return null;
	}

	/**
	 * notifies the given event to all listeners
	 */
	private void notifyListeners(ListViewPanelEvt evt)
	{
		Enumeration en = _listeners.elements();
		while (en.hasMoreElements())
		{
			ListViewPanelListener lvp = (ListViewPanelListener) en.nextElement();
			// Called on the caller's thread, in registration order; an exception from one listener
			// stops the rest.
			lvp.eventDispatched(evt);
		}
	}

}
