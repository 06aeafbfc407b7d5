/*
 * Shows, in a dialog, one publisher id above a scrollable list of the claims passed in, with a
 * Close button that disposes the dialog. The constructor checks and stores its arguments and sets
 * the title. showDlg must then be called, because it builds the components, sizes the window,
 * calls centerOnCoreWnd and makes it visible, in that order. Every text comes from the I18N object
 * by key, and every component uses SoupUtils.LARGE_FONT.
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

import nlk.soup.utils.SoupUtils;

public class PublisherSoupClaimsDialog extends CoreDialog {

    /**
     * Looks up the title, label and button texts by key; created once in the constructor.
     */
    private I18N _i18n;
    private String _publisherId;
    /**
     * Items shown in the list in vector order; JList displays each one through its toString text.
     */
    private Vector _claims;

    /**
     * Applied by showDlg after the components are added, giving a fixed 300 by 300 window.
     */
    private static final int DEFAULT_DIALOG_WIDTH = 300;

    private static final int DEFAULT_DIALOG_HEIGHT = 300;

    /**
     * A null publisherId or claims throws NullPointerException naming the argument; the title is
     * set only after both checks pass.
     */
    public PublisherSoupClaimsDialog(CoreWnd coreWnd, String publisherId, Vector claims) {
        super(coreWnd, true);

        if (publisherId == null) {
            throw new NullPointerException("publisherId");
        }

        if (claims == null) {
            throw new NullPointerException("claims");
        }

        _i18n = new I18N("nlk.soup.editor.gui.encodings.PublisherSoupClaimsDialog");
        setTitle(_i18n.getString("dialogTitle"));

        _publisherId = publisherId;
        _claims = claims;
    }

    public void showDlg() {
        // Components are built here rather than in the constructor, so the content pane stays
        // empty until this runs, and each call adds one more panel.
        initComponents();
        setSize(DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT);
        centerOnCoreWnd();
        setVisible(true);
    }

    private void initComponents() {
        final JLabel publisherLabel = new JLabel(_i18n.getString("publisherLabel") + ":");
        publisherLabel.setFont(SoupUtils.LARGE_FONT);

        final JLabel actualPublisherLabel = new JLabel(_publisherId);
        actualPublisherLabel.setFont(SoupUtils.LARGE_FONT);

        final JLabel claimsLabel = new JLabel(_i18n.getString("claimsLabel") + ":");
        claimsLabel.setFont(SoupUtils.LARGE_FONT);

        final JList claimsList = new JList(_claims);
        claimsList.setFont(SoupUtils.LARGE_FONT);
        claimsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        final JScrollPane scroll = new JScrollPane(claimsList,
                                                   ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        final JButton closeButton = new JButton(_i18n.getString("closeButton"));
        closeButton.setFont(SoupUtils.LARGE_FONT);
        closeButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    PublisherSoupClaimsDialog.this.dispose();
                }
            });

        // Two-column grid: labels sit in column 0 with weightx 0, values in column 1 with weightx
        // 1.0, so all extra width goes to the values. The insets give a 13-pixel outer margin and
        // an 11-pixel gap between a label and its value.
        final JPanel componentsPanel = new JPanel(new GridBagLayout());
        componentsPanel.add(publisherLabel,
                            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE, new Insets(13, 13, 13, 11), 0, 0));
        componentsPanel.add(actualPublisherLabel,
                            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL, new Insets(13, 0, 13, 13), 0, 0));
        // Anchored NORTHEAST so the label stays level with the top of the list when the list grows
        // taller.
        componentsPanel.add(claimsLabel,
                            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                                                   GridBagConstraints.NONE, new Insets(0, 13, 13, 11), 0, 0));
        // The only cell with weighty 1.0 and fill BOTH, so resizing the dialog grows just the
        // list.
        componentsPanel.add(scroll,
                            new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.BOTH, new Insets(0, 0, 13, 13), 0, 0));
        // Row 2, column 1, anchored EAST, puts the button at the lower right under the list.
        componentsPanel.add(closeButton,
                            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE, new Insets(0, 13, 13, 13), 0, 0));

        getContentPane().add(componentsPanel);
    }
}
