package nlk.indexer;

import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog of check boxes choosing the resource types and the fields a search is limited to. The
 * selection is given as the localized names RestrictPanel.specializeQuery understands; every
 * change is told to the listeners.
 */
public class SelectionFrame extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Keys of the localized names of the resource types. */
    static final String[] TYPE_KEYS = { "sCMap", "sImage", "sSound", "sMovie", "sText", "sProject",
                                        "sKnowledgeSoup", "sDT", "sProp", "sMOM", "sKnowledgeModel" };
    /** Keys of the localized names of the fields. */
    static final String[] FIELD_KEYS = { "sConcept", "sLinkingPhrase", "sTitle", "sDescription", "sKeyword",
                                         "sDisplayedComment", "sCreator", "sHiddenComment" };

    private final Vector _listeners = new Vector();
    private final Vector _boxes = new Vector();
    private boolean _settingBoxes = false;

    /**
     * @param wnd the search window, owner of the dialog (or null)
     * @param i18n the search messages
     */
    public SelectionFrame(SearchWnd wnd, I18N i18n) {
        // With a null wnd the dialog has no owner. It is not modal, so the search window stays
        // usable while it is open.
        super((wnd == null) ? null : wnd.getFrame(), i18n.getString("sRestrict"), false);
        JPanel types = new JPanel(new GridLayout(0, 1));
        types.setBorder(BorderFactory.createTitledBorder(i18n.getString("sTypes")));
        JPanel fields = new JPanel(new GridLayout(0, 1));
        fields.setBorder(BorderFactory.createTitledBorder(i18n.getString("sFields")));
        ItemListener il = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // setSelected fires itemStateChanged too; the flag keeps the changes made by
                // setBoxes from reaching the listeners.
                if (!_settingBoxes) {
                    notifyItemChanged();
                }
            }
        };
        for (int i = 0; i < TYPE_KEYS.length; i++) {
            // Boxes are matched and reported by their localized label. A name shared by a type and
            // a field would be checked from either list.
            types.add(addBox(i18n.getString(TYPE_KEYS[i]), il));
        }
        for (int i = 0; i < FIELD_KEYS.length; i++) {
            fields.add(addBox(i18n.getString(FIELD_KEYS[i]), il));
        }
        JButton close = new JButton(i18n.getString("sClose"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(close);
        JPanel boxes = new JPanel(new GridLayout(1, 2));
        boxes.add(types);
        boxes.add(fields);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(boxes, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        // Centered on the search window, or on the screen when there is no owner.
        setLocationRelativeTo(getOwner());
    }

    private JCheckBox addBox(String label, ItemListener il) {
        JCheckBox cb = new JCheckBox(label);
        cb.addItemListener(il);
        // _boxes holds the type boxes first, then the field boxes; getSelected returns names in
        // that order.
        _boxes.add(cb);
        return cb;
    }

    public void addListener(SelectionFrameListener sfl) {
        if (!_listeners.contains(sfl)) {
            _listeners.add(sfl);
        }
    }

    private void notifyItemChanged() {
        Enumeration e = ((Vector) _listeners.clone()).elements();
        while (e.hasMoreElements()) {
            ((SelectionFrameListener) e.nextElement()).itemChanged();
        }
    }

    /**
     * Checks exactly the boxes named in the two lists of localized names, without telling the
     * listeners.
     */
    public void setBoxes(Vector fieldRestriction, Vector typeRestriction) {
        // The finally block clears the flag even if a lookup throws; otherwise every later user
        // change would go unreported.
        _settingBoxes = true;
        try {
            for (int i = 0; i < _boxes.size(); i++) {
                JCheckBox cb = (JCheckBox) _boxes.elementAt(i);
                String label = cb.getText();
                // A null list counts as empty; two null lists uncheck every box.
                cb.setSelected((fieldRestriction != null && fieldRestriction.contains(label))
                               || (typeRestriction != null && typeRestriction.contains(label)));
            }
        } finally {
            _settingBoxes = false;
        }
    }

    /** @return the localized names of the checked types and fields */
    public Vector getSelected() {
        Vector v = new Vector();
        for (int i = 0; i < _boxes.size(); i++) {
            JCheckBox cb = (JCheckBox) _boxes.elementAt(i);
            if (cb.isSelected()) {
                // Types and fields share one Vector; callers tell them apart by name.
                v.add(cb.getText());
            }
        }
        return v;
    }
}
