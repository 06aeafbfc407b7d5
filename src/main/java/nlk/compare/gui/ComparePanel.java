/*
 * Builds a side-panel page where the user ticks map and text comparators and sets a word-match
 * percentage, then chooses another map and asks the CompareMod to compare, which sends the results
 * back through setStatistics. Each comparator gets a check box carrying its sequence number, and
 * checkedSequenceNums turns the ticked boxes into the lists compareMaps receives. The sorted
 * statistics are kept in _stats in the same order as the list rows, so selecting row i asks the
 * module to select the entities of statistic i. Reset clears the module's highlighting and both
 * lists.
 */
package nlk.compare.gui;

import core.base.Core;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanelButton;
import nlk.compare.CompareMod;
import nlk.compare.CompareStatistic;
import nlk.compare.cmapCompare.CmapComparator;
import nlk.compare.cmapCompare.CmapConceptComparator;
import nlk.compare.cmapCompare.CmapConnectionComparator;
import nlk.compare.cmapCompare.CmapLinkingPhraseComparator;
import nlk.compare.cmapCompare.CmapPropositionComparator;
import nlk.compare.textCompare.ExactTextComparator;
import nlk.compare.textCompare.SubstringTextComparator;
import nlk.compare.textCompare.TextComparator;
import nlk.util.FolderFetcher;
import nlk.util.resourceChoosers.OpenDialog;

/**
 * The Compare page of a map window's side panel. The user picks what to compare (which map
 * comparisons: propositions, connections, linking phrases, concepts; which text comparisons:
 * exact, substring, and how many words must match), then "Compare with..." picks the other map
 * and the CompareMod compares the two. The results come back as statistics, one line each;
 * choosing a line selects the entities of this map it counts. Reset clears the highlighting.
 */
public class ComparePanel extends JPanel
{
   public ComparePanel(Core core, CompareMod mod, CMapWnd wnd)
   {
      super(new BorderLayout(0, 6));
      _core = core;
      _mod = mod;
      _wnd = wnd;
      setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

      JPanel options = new JPanel(new GridLayout(0, 1));
      options.add(new JLabel(_i18n.getString("mapComparisons")));
      // All four map comparisons start ticked; the order of these calls is the order of the
      // sequence numbers handed to compareMaps.
      addComparator(options, new CmapPropositionComparator(), _mapBoxes, true);
      addComparator(options, new CmapConnectionComparator(), _mapBoxes, true);
      addComparator(options, new CmapLinkingPhraseComparator(), _mapBoxes, true);
      addComparator(options, new CmapConceptComparator(), _mapBoxes, true);
      options.add(new JLabel(_i18n.getString("textComparisons")));
      // Exact text matching starts ticked, substring matching does not.
      addText(options, new ExactTextComparator(), true);
      addText(options, new SubstringTextComparator(), false);
      options.add(new JLabel(_i18n.getString("wordMatchPct")));
      // Percent from 0 to 100, starting at CompareOptions.DEFAULT_WORD_MATCH_PCT.
      _wordMatch = new JSlider(0, 100, CompareOptions.DEFAULT_WORD_MATCH_PCT);
      _wordMatch.setMajorTickSpacing(20);
      _wordMatch.setPaintTicks(true);
      _wordMatch.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e)
         {
            // Only the value at the end of a drag reaches the module, not each step along the way.
            if (!_wordMatch.getValueIsAdjusting())
               _mod.setWordMatchPct(_wordMatch.getValue());
         }
      });
      options.add(_wordMatch);

      JPanel buttons = new JPanel(new GridLayout(1, 2, 4, 0));
      JButton compare = new JButton(_i18n.getString("compareWith"));
      compare.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            chooseAndCompare();
         }
      });
      JButton reset = new JButton(_i18n.getString("reset"));
      reset.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            // Emptying _stats together with the list keeps the selection handler from mapping rows
            // to old statistics.
            _mod.reset(ComparePanel.this);
            _statsModel.clear();
            _stats = new Vector();
         }
      });
      buttons.add(compare);
      buttons.add(reset);

      _statsList = new JList(_statsModel);
      _statsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      _statsList.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e)
         {
            int i = _statsList.getSelectedIndex();
            // Skips events that are still adjusting, an empty selection (-1) and any index past
            // the end of _stats.
            if (!e.getValueIsAdjusting() && i >= 0 && i < _stats.size())
            {
               Vector entities = ((CompareStatistic)_stats.elementAt(i)).get_srcCmapEntities();
               // Deselects first so only the chosen statistic's entities end up selected; a
               // statistic with no entities leaves nothing selected.
               _mod.postDeselectAllEntities();
               if (entities != null)
                  _mod.postSelectVectorOfEntities(entities);
            }
         }
      });

      JPanel top = new JPanel(new BorderLayout(0, 6));
      top.add(options, BorderLayout.CENTER);
      top.add(buttons, BorderLayout.SOUTH);
      add(top, BorderLayout.NORTH);
      add(new JScrollPane(_statsList), BorderLayout.CENTER);
   }

   private void addComparator(JPanel p, CmapComparator c, Vector boxes, boolean on)
   {
      // Initialized with the core before its name and description are asked for.
      c.initialize(_core);
      JCheckBox cb = new JCheckBox(c.getComparatorName(), on);
      cb.setToolTipText(c.getComparatorDescription());
      // The sequence number rides on the box as the "seq" client property, which
      // checkedSequenceNums reads back.
      cb.putClientProperty("seq", c.getCompareSequenceNum());
      boxes.addElement(cb);
      p.add(cb);
   }

   private void addText(JPanel p, TextComparator c, boolean on)
   {
      // Text comparators are initialized with the working directory rather than the core.
      c.initialize(_core.getAppSettings().getWorkingDirectory());
      JCheckBox cb = new JCheckBox(c.getComparatorName(), on);
      cb.setToolTipText(c.getComparatorDescription());
      cb.putClientProperty("seq", c.getCompareSequenceNum());
      _textBoxes.addElement(cb);
      p.add(cb);
   }

   /** The sequence numbers of the comparators whose boxes are ticked. */
   static Vector checkedSequenceNums(Vector boxes)
   {
      // Keeps box order and returns an empty Vector when nothing is ticked.
      Vector v = new Vector();
      for (int i = 0; i < boxes.size(); i++)
      {
         JCheckBox cb = (JCheckBox)boxes.elementAt(i);
         if (cb.isSelected())
            v.addElement(cb.getClientProperty("seq"));
      }
      return v;
   }

   /** Lets the user pick the map to compare with, then has the module compare. */
   protected void chooseAndCompare()
   {
      OpenDialog od = new OpenDialog(new FolderFetcher(_core, _mod), new MIMEType("x-cmap", "x-storable"), _wnd);
      od.setTitle(_i18n.getString("chooseMap"));
      od.centerOnCoreWnd();
      // Cancelling the dialog or selecting nothing ends the action without comparing.
      if (od.showDlg() != OpenDialog.OK_SELECTED)
         return;
      ResourceInfo ri = od.getSelectedItem();
      if (ri == null)
         return;
      // Sends the slider value again so the module has the current value even if no final change
      // event reached it.
      _mod.setWordMatchPct(_wordMatch.getValue());
      _mod.compareMaps(_wnd, ri, checkedSequenceNums(_mapBoxes), checkedSequenceNums(_textBoxes));
   }

   /** Shows the results of a comparison (a Vector of CompareStatistic), sorted. */
   public void setStatistics(Vector stats)
   {
      // Copies the given Vector so sorting does not reorder the caller's; null shows an empty
      // list, and Collections.sort needs the statistics to be Comparable.
      _stats = (stats == null) ? new Vector() : new Vector(stats);
      Collections.sort(_stats);
      _statsModel.clear();
      // Rows are added in _stats order, so row i and element i of _stats stay the same statistic
      // for the selection handler.
      for (int i = 0; i < _stats.size(); i++)
         _statsModel.addElement(((CompareStatistic)_stats.elementAt(i)).get_statisticString());
   }

   public void setParentSidePanelButton(CMapSidePanelButton button)
   {
      _parentButton = button;
   }

   public CMapSidePanelButton getParentCMapSidePanelButton()
   {
      return _parentButton;
   }

   /**
    * One resource bundle shared by all panels.
    */
   protected static I18N _i18n = new I18N("nlk.compare.gui.encodings.ComparePanel");

   protected Core _core;
   protected CompareMod _mod;
   protected CMapWnd _wnd;
   protected CMapSidePanelButton _parentButton = null;
   /**
    * Check boxes of the map and text comparators, in the order they were added.
    */
   protected Vector _mapBoxes = new Vector();
   protected Vector _textBoxes = new Vector();
   protected JSlider _wordMatch;
   protected DefaultListModel _statsModel = new DefaultListModel();
   protected JList _statsList;
   /**
    * The statistics on show, parallel to the rows of _statsModel.
    */
   protected Vector _stats = new Vector();
}
