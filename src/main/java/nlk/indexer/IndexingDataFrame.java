/*
 * A Swing window that shows read-only text in a scroll pane, with a title label above it and a
 * Done button below it that closes the window. The constructor lays out the parts and leaves the
 * frame hidden, so callers fill the public textPane and titleLabel and then call setVisible(true),
 * as main does. On the first addNotify the frame is enlarged by its insets and menu bar so the
 * requested size applies to the content area.
 */
package nlk.indexer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

public class IndexingDataFrame extends JFrame {

    public IndexingDataFrame() {
        setTitle("Index Data");
        getContentPane().setLayout(new BorderLayout(0, 0));
        // This 541x592 is taken as the content size; addNotify later adds the border insets and
        // menu bar height on top of it.
        setSize(541, 592);
        setVisible(false);
        getContentPane().add("Center", JScrollPane1);
        textPane.setEditable(false);
        JScrollPane1.getViewport().add(textPane);
        textPane.setBounds(0, 0, 538, 552);
        JPanel1.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        getContentPane().add("South", JPanel1);
        JButton1.setHorizontalTextPosition(SwingConstants.RIGHT);
        JButton1.setHorizontalAlignment(SwingConstants.RIGHT);
        JButton1.setText("Done");
        JButton1.setContentAreaFilled(false);
        JPanel1.add(JButton1);
        JPanel3.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        getContentPane().add("North", JPanel3);
        titleLabel.setText("Index Data for ");
        JPanel3.add(titleLabel);
        titleLabel.setFont(new Font("Dialog", Font.ITALIC, 18));

        // SymAction checks the event source, so only the Done button's events lead to dispose().
        SymAction lSymAction = new SymAction();
        JButton1.addActionListener(lSymAction);
    }

    /**
     * Builds the same layout, then replaces the default "Index Data" title with sTitle.
     */
    public IndexingDataFrame(String sTitle) {
        this();
        setTitle(sTitle);
    }

    public static void main(String args[]) {
        (new IndexingDataFrame()).setVisible(true);
    }

    /**
     * The size must be read before super.addNotify(), because the insets are only known once the
     * native peer exists and the adjustment is added to this earlier size.
     */
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension size = getSize();

        super.addNotify();

        // The flag makes only the first addNotify grow the frame, so re-showing it does not
        // enlarge it again. Example: insets of 8 on the sides and bottom and 30 on top, with no
        // menu bar, give 541+16 = 557 by 592+38 = 630.
        if (frameSizeAdjusted)
            return;
        frameSizeAdjusted = true;

        // Adjust size of frame according to the insets and menu bar
        Insets insets = getInsets();
        JMenuBar menuBar = getRootPane().getJMenuBar();
        int menuBarHeight = 0;
        if (menuBar != null)
            menuBarHeight = menuBar.getPreferredSize().height;
        setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height + menuBarHeight);
    }

    // Used by addNotify
    boolean frameSizeAdjusted = false;
    JScrollPane JScrollPane1 = new JScrollPane();
    /**
     * Public so callers can put the report text and the heading straight into these components.
     */
    public JTextPane textPane = new JTextPane();
    JPanel JPanel1 = new JPanel();
    JButton JButton1 = new JButton();
    JPanel JPanel3 = new JPanel();
    public JLabel titleLabel = new JLabel();

    class SymAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == JButton1)
                JButton1_actionPerformed(event);
        }
    }

    void JButton1_actionPerformed(ActionEvent event) {
        JButton1_actionPerformed_Interaction1(event);
    }

    /**
     * dispose() releases the window; any exception it raises is ignored.
     */
    void JButton1_actionPerformed_Interaction1(ActionEvent event) {
        try {
            // Close the frame
            dispose();
        } catch (Exception e) {
        }
    }

}
