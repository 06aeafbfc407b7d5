/*
 * Lets the user type a new concept label, with autocompletion from a dictionary of suggestions.
 * Pressing Enter with non-blank text, or clicking the add button, calls propositionAccepted. That
 * method trims the text, clears the field, gives focus back to it, and then passes the trimmed
 * label to each registered InsertConceptListener in registration order. The UI texts come from a
 * resource bundle shared by all instances.
 */
package nlk.listView.gui;

import core.util.I18N;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import us.quadenia.swing.AutoCompleteTextField;

public class InsertConceptPanel extends JPanel {

    //**********************************************************************
    //***************************** ATTRIB *********************************
    //**********************************************************************
    private AutoCompleteTextField _concTextField;
    private JButton _addBtn;                    // Botón para añadir concepto


    //**********************************************************************
    //**************************** CONSTRUCTOR *****************************
    //**********************************************************************

    public InsertConceptPanel() {

        // This must run before initComponents, because the label and button texts there are read
        // from the static bundle. If it were null, getString would throw a NullPointerException.
        initI18N();

        initComponents();

    }

    //**********************************************************************
    //***************************** METHODS ********************************
    //**********************************************************************

    /**
     * Agrega una entrada a la lista de sugerencias
     */
    public void addConceptSuggestion(String conceptText) {
        // A label that is exactly four question marks is never added as a suggestion.
        if (conceptText.equals("????")) {
            return;
        }
        _concTextField.addDictionaryEntry(conceptText);
    }


    /**
     * Remueve una entrada a la lista de sugerencias
     */
    public void removeConceptSuggestion(String conceptText) {
        _concTextField.removeDictionaryEntry(conceptText);
    }


    /**
     * Public insert concept listener
     */
    public static interface InsertConceptListener {
        public void conceptAdded(String conceptText);
    }

    /**
     * Listener list
     */
    private Vector _listeners = new Vector();


    /**
     * Agrega un listener que se activa cuando el usuario inserta un concepto
     */
    public void addListener(InsertConceptListener listener) {
        // Duplicates are detected with equals, so a listener is notified only once per inserted
        // concept.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }


    /**
     * Remueve un listener
     */
    public void removeListener(InsertConceptListener listener) {
        _listeners.remove(listener);
    }


    /**
     * Forwards event to its listeners.
     */
    protected void propositionAccepted() {

        // Trimming makes whitespace-only input count as empty. For example, "  dog " is reported
        // as "dog".
        String conceptText = _concTextField.getText().trim();

        // Verifica que sea un concepto válido
        if (conceptText.equals("")) {
            // Si no es valido sólo dejar el focus
            _concTextField.requestFocus();
        } else {

            // Quitar el texto
            _concTextField.setText("");

            // Dejar el focus de vuelta en el textfield
            _concTextField.requestFocus();

            // Agregar el nuevo concepto!
            reportConceptCreated(conceptText);
        }
    }


    /**
     * Initialize I18N
     */
    private static I18N _i18n = null;

    /**
     * Static and synchronized, so every instance shares one bundle and concurrent constructors
     * create it only once.
     */
    protected static synchronized void initI18N() {

        if (_i18n == null) {
            String bundlePath = "nlk.listView.encodings.ListViewMod";
            _i18n = new I18N(bundlePath);
        }

    }

    protected void reportConceptCreated(String conceptText) {
        // Listeners run on the calling thread. The text field has already been cleared by the time
        // they run.
        Enumeration en = _listeners.elements();
        while (en.hasMoreElements()) {
            InsertConceptListener listener = (InsertConceptListener) en.nextElement();
            listener.conceptAdded(conceptText);
        }
    }


    //**********************************************************************
    //************************** GRAPHIC DESIGN ****************************
    //**********************************************************************

    private void initComponents() {

        // Set background
        setBackground(new Color(225, 231, 237));

        //**************** KEY ADAPTER
        KeyAdapter keyAdapter = new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                // Blank text is ignored here. The button path gets the same check inside
                // propositionAccepted, which only refocuses the field in that case.
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    JTextField src = (JTextField) evt.getSource();
                    if (!src.getText().trim().equals("")) {
                        propositionAccepted();
                    }
                }
            }
        };


        //**************** ADD KEY LISTENER to TextField
        _concTextField = new AutoCompleteTextField();
        _concTextField.addKeyListener(keyAdapter);
        // The minimum height is raised by 5 pixels over the field's own minimum.
        _concTextField.setMinimumSize(new Dimension(_concTextField.getMinimumSize().width,
                _concTextField.getMinimumSize().height + 5));


        //************* ADD CONCEPT BUTTON
        _addBtn = new JButton(_i18n.getString("Insert_Conc_Panel_Add_Btn"));
        // A click takes the same path as Enter.
        _addBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                propositionAccepted();
            }
        });


        //** Set the layout
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Label
        JLabel newConcLabel = new JLabel(_i18n.getString("Insert_Conc_Panel_New_Conc"));
        Font fontAux = getFont();
        // The label font is two points smaller than the panel font; for example, 12 becomes 10.
        fontAux = fontAux.deriveFont((float) (fontAux.getSize() - 2));
        newConcLabel.setFont(fontAux);
        c.insets.left = 3;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.NONE;
        // Fill NONE with weightx 1 keeps the label at its natural size, pinned to the line start
        // with a 3-pixel left margin.
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        add(newConcLabel, c);

        // Concept textfield
        c = new GridBagConstraints();
        // 4 pixels above and 5 below. Weighty 1 lets the field grow vertically to fill the panel's
        // extra height.
        c.insets = new Insets(4, 0, 5, 0);
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridy = 1;
        c.gridx = 0;
        c.weighty = 1.0;
        c.weightx = 1.0;
        add(_concTextField, c);

        // constraints for the " add " button, which is not added to the panel
        c.insets = new Insets(2, 2, 5, 3);
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.EAST;
        // These constraints put column 1 beside the text field in row 1, and weightx 0 gives that
        // column no extra width.
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.gridx = 1;
        c.gridy = 1;

    }


}
