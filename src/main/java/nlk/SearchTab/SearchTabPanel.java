/*
 * Builds the search tab's Swing panel and runs queries from it. The constructor lays out the
 * designer-built widgets, inserts a QueryPanel and a ResultTable, and then wires the buttons and
 * combo boxes. The Search button hands the query to a QueryRunner on its own thread. When
 * CMQuery.submitAll returns, the results are applied on the event thread only if that runner is
 * still the one held in _queryThread, which Stop and any newer search replace. The BaseSearch
 * query methods either delegate to the QueryPanel or report no restriction, and the progress
 * methods only switch the progress bar's indeterminate mode.
 */
package nlk.SearchTab;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import core.base.Core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nlk.indexer.BaseSearch;
import nlk.indexer.CMQuery;
import nlk.indexer.CellTextArea;
import nlk.indexer.IndexerMod;
import nlk.indexer.ResultTable;
import nlk.indexer.ResultTableModel;

import us.quadenia.swing.SafeJFrame;

/**
 * Serves both as the BaseSearch that callers query for search settings and as the listener of its
 * own QueryPanel.
 */
public class SearchTabPanel extends BaseSearch implements QueryPanelListener {
    public SearchTabPanel(Core core, core.base.Module module){
        super(core,module);
        // Must run first, because it creates mainPanel, qpContainer, resultPanel and the other
        // widget fields that the following lines use.
        $$$setupUI$$$();
        _qp = new QueryPanel();
        _qp.addListener(this);
        qpContainer.add(_qp, BorderLayout.CENTER);
        _results = new ResultTable();
		_results.setShowGrid(false);
		// Rows are 80 pixels tall to give room for the CellTextArea cells drawn by
		// CellAreaRenderer.
		_results.setRowHeight(80);
		_results.setDefaultRenderer(CellTextArea.class, new nlk.indexer.CellAreaRenderer());
		// IndexerMod.getIndexerMod() must be non-null here, or reading _i18n throws
		// NullPointerException.
		_rtm = new ResultTableModel(IndexerMod.getIndexerMod()._i18n);
		_results.setModel(_rtm);
        resultPanel.add(_results, BorderLayout.CENTER);
        // These arrays replace the contents of orderSpecs when Result Type or Place is chosen,
        // overwriting the designer list set in $$$setupUI$$$.
        String resultTypeOrderSpecs[] = { "Concept Maps", "Discussion Threads", "Images","Knowledge Models",
                "Knowledge Soups", "Movies", "Folders", "Sounds", "Text Files"};
        String placeOrderSpecs[] = {"My Cmaps","Public Cmaps", "Lab Internal"};

        // Initial state: the results bar and the order list are hidden, and the progress bar,
        // which the designer sets indeterminate, stays still until a search runs.
        resultProcessPanel.setVisible(false);
        progressBar1.setIndeterminate(false);
        orderSpecs.setVisible(false);
        previousLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                System.out.println("You clicked Previous");
            }
        });
        searchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("You clicked on Search button");
                // Shows the search-progress bar in place of the results bar before the query
                // thread starts.
                resultProcessPanel.setVisible(false);
                searchProcessPanel.setVisible(true);
                runQuery();
            }
        });
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("You clicked on Stop button");
                // _queryThread is cleared before the interrupt, so a runner that finishes anyway
                // finds self != _queryThread in its invokeLater and discards its results. Copying
                // the field to a local first means the volatile field is read only once.
                Thread running = _queryThread;
                _queryThread = null;
                if (running != null) {
                    running.interrupt();
                }
                // stopQuery empties the table model and stops the progress bar; the next lines
                // switch the panels back so the results bar shows again.
                stopQuery();
                searchProcessPanel.setVisible(false);
                progressBar1.setIndeterminate(false);
                resultProcessPanel.setVisible(true);
            }
        });
        querySelector.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("You selected item "+ ((JComboBox) e.getSource()).getSelectedItem());
            }
        });
        comboBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Compared against the exact item strings in defaultComboBoxModel1 in
                // $$$setupUI$$$. An item whose text matches no branch leaves orderSpecs unchanged.
                String orderMethod = (String) ((JComboBox) e.getSource()).getSelectedItem();
                System.out.println("You selected item "+orderMethod);
                if(orderMethod.equals("Score")) {
                    orderSpecs.setVisible(false);
                } else if(orderMethod.equals("Result Type")) {
                    orderSpecs.setListData(resultTypeOrderSpecs);
                    orderSpecs.setVisible(true);
                } else if(orderMethod.equals("Place")) {
                    orderSpecs.setListData(placeOrderSpecs);
                    orderSpecs.setVisible(true);
                } else if(orderMethod.equals("Worker")) {
                    orderSpecs.setVisible(false);
                }
            }
        });
        nextLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                System.out.println("You clicked next");
            }
        });
    }

    /**
     * Standalone preview that shows mainPanel in a 700 by 550 frame and passes null for both core
     * and module to the constructor.
     */
    public static void main(String[] args) {
        final SafeJFrame jf = new SafeJFrame();
        jf.setSize(700, 550);
        SearchTabPanel stp = new SearchTabPanel(null,null);
        jf.getContentPane().add(stp.mainPanel);
        jf.setVisible(true);
    }

    private void createUIComponents() {
    }

    public JPanel mainPanel;
    private JList orderSpecs;
    private JButton searchButton;
    private JButton stopButton;
    private JButton button3;
    private JPanel resultProcessPanel;
    private JPanel processStepPanel;
    private JProgressBar progressBar1;
    private JTextField issuedQuery;
    private JComboBox querySelector;
    private JPanel searchProcessPanel;
    private JPanel sortPanel;
    private JPanel resultPanel;
    private JPanel topPanel;
    private JLabel querySalutation;
    private JLabel numberOfPagesLabel;
    private JLabel previousLabel;
    private JLabel nextLabel;
    private JComboBox comboBox1;
    private JPanel qpContainer;
    private QueryPanel _qp;
    /**
     * The runner whose results may still be shown. runQuery and the Stop button write it on the
     * event thread and each QueryRunner compares against it; volatile makes a write visible across
     * threads.
     */
    private volatile Thread _queryThread;


    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // mainPanel is a 3 by 2 grid. Row 0 is topPanel across both columns, row 1 holds
        // orderSpecs on the left and the growing resultPanel on the right, and row 2 is sortPanel
        // across both columns.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, -1));
        resultPanel = new JPanel();
        resultPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(resultPanel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        orderSpecs = new JList();
        final DefaultListModel defaultListModel1 = new DefaultListModel();
        defaultListModel1.addElement("Concept Map");
        defaultListModel1.addElement("Images");
        defaultListModel1.addElement("PDFS");
        defaultListModel1.addElement("Discussion Threads");
        orderSpecs.setModel(defaultListModel1);
        // Preferred size is 150 by 50. The four designer entries stay until Result Type or Place
        // is picked in comboBox1.
        mainPanel.add(orderSpecs, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, 50), null, 0, false));
        topPanel = new JPanel();
        // topPanel is 3 by 5: the prompt label sits at column 0, qpContainer spans columns 1 to 3,
        // Search sits at column 4, and processStepPanel spans all of row 1.
        topPanel.setLayout(new GridLayoutManager(3, 5, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(topPanel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        querySalutation = new JLabel();
        querySalutation.setText("Type your Query");
        topPanel.add(querySalutation, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        searchButton = new JButton();
        searchButton.setText("Search");
        topPanel.add(searchButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        processStepPanel = new JPanel();
        // processStepPanel stacks the results bar in row 0 above the search-progress bar in row 1;
        // the Search and Stop handlers switch which one is visible.
        processStepPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
        topPanel.add(processStepPanel, new GridConstraints(1, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        resultProcessPanel = new JPanel();
        // Seven columns hold a spacer, <<, the page label, >>, a spacer, the Order by label and
        // comboBox1. The spacers at columns 0 and 4 centre the paging controls.
        resultProcessPanel.setLayout(new GridLayoutManager(1, 7, new Insets(0, 0, 0, 0), -1, -1));
        processStepPanel.add(resultProcessPanel, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        numberOfPagesLabel = new JLabel();
        numberOfPagesLabel.setText("1 2 3 4 ... 15");
        resultProcessPanel.add(numberOfPagesLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        previousLabel = new JLabel();
        previousLabel.setText("<<");
        resultProcessPanel.add(previousLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nextLabel = new JLabel();
        nextLabel.setText(">>");
        resultProcessPanel.add(nextLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        resultProcessPanel.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        resultProcessPanel.add(spacer2, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        comboBox1 = new JComboBox();
        // These item strings must match the ones tested in the comboBox1 listener.
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        defaultComboBoxModel1.addElement("Score");
        defaultComboBoxModel1.addElement("Result Type");
        defaultComboBoxModel1.addElement("Place");
        defaultComboBoxModel1.addElement("Worker");
        comboBox1.setModel(defaultComboBoxModel1);
        resultProcessPanel.add(comboBox1, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label1 = new JLabel();
        label1.setText("Order by:");
        resultProcessPanel.add(label1, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        searchProcessPanel = new JPanel();
        // One row of four columns: the progress bar at 0, querySelector spanning 1 and 2, and
        // issuedQuery at 3.
        searchProcessPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
        searchProcessPanel.setEnabled(true);
        processStepPanel.add(searchProcessPanel, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        progressBar1 = new JProgressBar();
        progressBar1.setEnabled(false);
        // Starts indeterminate here, but the constructor turns this off right after setup.
        progressBar1.setIndeterminate(true);
        searchProcessPanel.add(progressBar1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        querySelector = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel2 = new DefaultComboBoxModel();
        defaultComboBoxModel2.addElement("Select the Query to View:");
        defaultComboBoxModel2.addElement("Web Search");
        defaultComboBoxModel2.addElement("Local Search");
        defaultComboBoxModel2.addElement("Index Server");
        defaultComboBoxModel2.addElement("Private Server");
        querySelector.setModel(defaultComboBoxModel2);
        querySelector.setToolTipText("Choose the type of query to view");
        searchProcessPanel.add(querySelector, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        issuedQuery = new JTextField();
        // Preferred width is 150, and the height of -1 leaves the height unset.
        searchProcessPanel.add(issuedQuery, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150,-1), null, 0, false));
        qpContainer = new JPanel();
        qpContainer.setLayout(new BorderLayout(0, 0));
        topPanel.add(qpContainer, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
        sortPanel = new JPanel();
        // The spacer at column 0 pushes button3 and Stop to the right edge.
        sortPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(sortPanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        stopButton = new JButton();
        stopButton.setText("Stop");
        sortPanel.add(stopButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        button3 = new JButton();
        button3.setText("Button");
        sortPanel.add(button3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final Spacer spacer3 = new Spacer();
        sortPanel.add(spacer3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    @Override
    public void runQuery() {
        // The Search handler calls this on the event thread, so this progress-bar update happens
        // on the Swing thread.
        startProgress();
        // Runs the query on its own thread so the blocking submitAll does not freeze the Swing
        // event thread.
        Thread runner = new Thread(new QueryRunner(), "SearchQueryRunner");
        // Assigned before start so that this runner's later identity check matches. A newer
        // runQuery replaces the field without interrupting this thread, and this runner's results
        // are then dropped.
        _queryThread = runner;
        runner.start();
    }

    @Override
    public void stopQuery() {
        // Clears the rows of any earlier search before the table is redrawn.
        _rtm.clear();
        _results.invalidate();
        stopProgress();
    }

    @Override
    public String getQuery() {
        // Query text and source choices all come from the QueryPanel; this class keeps no copy of
        // them.
        return _qp.getQuery();
    }

    @Override
    public boolean setLocal(boolean searchHere) {
        return _qp.setLocal(searchHere);
    }

    @Override
    public boolean setPlaces(boolean searchHere) {
        return _qp.setPlaces(searchHere);
    }

    @Override
    public boolean setWeb(boolean searchHere) {
        return _qp.setWeb(searchHere);
    }

    @Override
    public boolean searchLocal() {
        return _qp.searchLocal();
    }

    @Override
    public boolean searchPlaces() {
        return _qp.searchPlaces();
    }

    @Override
    public boolean searchWeb() {
        return _qp.searchWeb();
    }

    @Override
    public boolean isSearchRestricted() {
        return _qp.isSearchRestricted();
    }

    /**
     * Each restriction query reports none: it returns false or a new empty Vector, so no call
     * shares a Vector with another.
     */
    @Override
    public Vector getRestrictedLocations() {
        return new Vector();
    }

    @Override
    public boolean isPlacesRestriction() {
        return false;
    }

    @Override
    public boolean isMyCmapsRestriction() {
        return false;
    }

    @Override
    public boolean isTypeRestricted() {
        return false;
    }

    @Override
    public Vector getTypeRestrictions() {
        return new Vector();
    }

    @Override
    public boolean isFieldRestricted() {
        return false;
    }

    @Override
    public Vector getFieldRestrictions() {
        return new Vector();
    }

    /**
     * The message is ignored; this panel has no place to show search text.
     */
    @Override
    public void setSearchMsg(final String msg) {
    }

    @Override
    public void startProgress() {
        progressBar1.setIndeterminate(true);
    }

    @Override
    public void stopProgress() {
        progressBar1.setIndeterminate(false);

    }

    /**
     * Body of each search thread; runQuery creates one instance per call.
     */
    public class QueryRunner implements Runnable {
        public void run() {
            System.out.println("You typed "+getQuery());
            // Saved so the event-thread callback can tell whether this runner is still the current
            // one.
            final Thread self = Thread.currentThread();
            Vector res = new Vector();
            // Blocking call that fills res for the query text read at this point.
            CMQuery.submitAll(getQuery(), res);
            SwingUtilities.invokeLater(()->{
              // Stop sets _queryThread to null and a newer search replaces it; in either case
              // these results are dropped instead of being added to the table.
              if (self != _queryThread) {
                  return;
              }
              // getQuery is read again here on the event thread, so the history entry is the
              // panel's text at this moment, which may differ from the text that was searched.
              _qp._tf.addItem(getQuery());
              startSearch(false);
              _rtm.addResults(res);
          });
        }
    }
}
