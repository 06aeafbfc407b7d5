/*
 * Shows, in a dialog, one claim's text above a scrollable list of the publishers passed in, with a
 * Close button that disposes the dialog. The constructor only checks and stores its arguments and
 * sets the title. showDlg then builds the components, sizes the window, calls centerOnCoreWnd and
 * makes it visible, in that order. The layout matches PublisherSoupClaimsDialog with the claim and
 * publisher roles swapped, and all texts use SoupUtils.LARGE_FONT.
 */
package nlk.soup.editor.gui;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import nlk.soup.common.SoupProposition;
import nlk.soup.utils.SoupUtils;

public class SoupClaimPublishersDialog extends CoreDialog {

    private I18N _i18n;
    /**
     * Shown only through its toString text in the top label.
     */
    private SoupProposition _claim;
    /**
     * Entries listed in vector order; JList displays each one's toString text.
     */
    private Vector _publishers;

    /**
     * Applied by showDlg after the components are added, giving a fixed 300 by 300 window.
     */
    private static final int DEFAULT_DIALOG_WIDTH = 300;

    private static final int DEFAULT_DIALOG_HEIGHT = 300;

    /**
     * A null claim or publishers throws NullPointerException naming the argument; the title is set
     * only after both checks pass.
     */
    public SoupClaimPublishersDialog(CoreWnd coreWnd, SoupProposition claim, Vector publishers) {
        super(coreWnd, true);

        if (claim == null) {
            throw new NullPointerException("claim");
        }

        if (publishers == null) {
            throw new NullPointerException("publishers");
        }

        _i18n = new I18N("nlk.soup.editor.gui.encodings.SoupClaimPublishersDialog");
        setTitle(_i18n.getString("dialogTitle"));

        _claim = claim;
        _publishers = publishers;
    }

    public void showDlg() {
        // Building here leaves the content pane empty until showDlg runs; calling it again adds a
        // second panel.
        initComponents();
        setSize(DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT);
        centerOnCoreWnd();
        setVisible(true);
    }

    private void initComponents() {
        final JLabel claimLabel = new JLabel(_i18n.getString("claimLabel") + ":");
        claimLabel.setFont(SoupUtils.LARGE_FONT);

        // toString gives the same text that SoupClaimsTableModel matches and sorts on.
        final JLabel actualClaimLabel = new JLabel(_claim.toString());
        actualClaimLabel.setFont(SoupUtils.LARGE_FONT);

        final JLabel publishersLabel = new JLabel(_i18n.getString("publishersLabel") + ":");
        publishersLabel.setFont(SoupUtils.LARGE_FONT);

        final JList publishersList = new JList(_publishers);
        publishersList.setFont(SoupUtils.LARGE_FONT);
        publishersList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        final JScrollPane scroll = new JScrollPane(publishersList,
                                                   ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        final JButton closeButton = new JButton(_i18n.getString("closeButton"));
        closeButton.setFont(SoupUtils.LARGE_FONT);
        closeButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SoupClaimPublishersDialog.this.dispose();
                }
            });

        // Labels go in column 0 with weightx 0, values in column 1 with weightx 1.0, so extra
        // width goes to the values. The insets give a 13-pixel margin around the panel and an
        // 11-pixel gap after each label.
        final JPanel componentPanel = new JPanel(new GridBagLayout());
        componentPanel.add(claimLabel,
                           new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                  GridBagConstraints.NONE, new Insets(13, 13, 13, 11), 0, 0));
        componentPanel.add(actualClaimLabel,
                           new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL, new Insets(13, 0, 13, 13), 0, 0));
        // NORTHEAST keeps this label aligned with the top of the list instead of its vertical
        // middle.
        componentPanel.add(publishersLabel,
                           new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                                                  GridBagConstraints.NONE, new Insets(0, 13, 13, 11), 0, 0));
        // Only this cell has weighty 1.0 and fill BOTH, so any extra height or width goes to the
        // list.
        componentPanel.add(scroll,
                           new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH, new Insets(0, 0, 13, 13), 0, 0));
        // Row 2 under the list, anchored EAST, places the button at the lower right.
        componentPanel.add(closeButton,
                           new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                  GridBagConstraints.NONE, new Insets(0, 13, 13, 13), 0, 0));

        getContentPane().add(componentPanel);
    }
}
