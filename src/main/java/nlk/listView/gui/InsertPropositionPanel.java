/*
 * Provides an input strip for building a proposition from a first concept, a linking phrase and a
 * second concept, and hands each completed triple to registered listeners. The three auto-complete
 * fields get their suggestions from the add/remove suggestion methods: concept entries go to both
 * concept fields, phrase entries to the phrase field only. Pressing Enter in a non-empty field or
 * clicking the button runs the same check, which either moves focus to the first empty field or
 * clears the fields and calls every listener. All panels share one lazily created resource bundle
 * for their texts.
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

public class InsertPropositionPanel extends JPanel {

  // Autocompletion text fields
  private AutoCompleteTextField _concA;
  /**
   * Linking-phrase field, placed between the two concept fields in the layout.
   */
  private AutoCompleteTextField _lp;
  private AutoCompleteTextField _concB;
 
  // JButton
  private JButton _addBtn;

  /**
   * Constructor.
   */
  public InsertPropositionPanel() {
    // The bundle must exist before initComponents runs, because the button and label texts are
    // read from the shared _i18n there.
    initI18N();
    initComponents();
  }
 
  public void addConceptSuggestion(String conceptText) {
    // Entries equal to "????" are never offered as suggestions; every other entry goes to both
    // concept fields, so either side can complete it.
    if( conceptText.equals("????") )
      return;
    
    _concA.addDictionaryEntry(conceptText);
    _concB.addDictionaryEntry(conceptText);
  }
 
  public void removeConceptSuggestion(String conceptText) {
    // Removal mirrors addition, taking the entry out of both concept dictionaries.
    _concA.removeDictionaryEntry(conceptText);
    _concB.removeDictionaryEntry(conceptText);
  }
 
  public void addLinkingPhraseSuggestion(String lpText) {
    if( lpText.equals("????") )
      return;
    
    _lp.addDictionaryEntry(lpText);
  }
  
  public void removeLinkingPhraseSuggestion(String lpText) {
    _lp.removeDictionaryEntry(lpText);
  }

  public void addListener(InsertPropositionListener listener) {
    // Vector.contains compares with equals, so registering the same listener twice still notifies
    // it only once.
    if( !_listeners.contains(listener) )
      _listeners.add(listener);
  }
  
  public void removeListener(InsertPropositionListener listener) {
    _listeners.remove(listener);
  }

  protected void propositionAccepted() {
    // Texts are trimmed and kept in locals before the fields are cleared, so listeners get the
    // values as typed minus surrounding spaces.
    String conceptAText = _concA.getText().trim();
    String conceptBText = _concB.getText().trim();
    String lpText       = _lp.getText().trim();

    // Fields are checked left to right and the first blank one gets focus with nothing reported;
    // for example "water", "" and "ice" moves focus to the phrase field and leaves all three texts
    // in place.
    if( conceptAText.equals("") )
      _concA.requestFocus();
    else if( lpText.equals("") ) 
      _lp.requestFocus();
    else if( conceptBText.equals("") )
      _concB.requestFocus();
    else {
      // Clean up
      _concA.setText("");
      _concB.setText("");
      _lp.setText("");
      // After a successful entry, focus returns to the first concept field, ready for the next
      // proposition.
      _concA.requestFocus();
      
      // Send proposition to all listeners...
      reportPropositionCreated(conceptAText, lpText, conceptBText);
    }
  }
  
  protected static synchronized void initI18N() {
    // Static and synchronized, so the first panel built creates the bundle once and later panels
    // reuse it.
    if( _i18n == null ) {
      String bundlePath = "nlk.listView.encodings.ListViewMod";
      _i18n = new I18N(bundlePath);
    }
  }
  
  protected void reportPropositionCreated(String concA, String lp, String concB) {
    // Listeners are called in the order they were registered, on the calling thread.
    Enumeration en = _listeners.elements();
    while( en.hasMoreElements() ) {
      InsertPropositionListener listener = (InsertPropositionListener)en.nextElement();
      listener.propositionAdded(concA, lp, concB);
    }
  }
  
  ////////////////////////  private  ////////////////////////////
  
  /**
   * Method that initializes the UI components, as well as the final panel layout.
   */
  private void initComponents() {
    // Basic panel info
    setBackground(new Color(225, 231, 237));
    
    // Components init
    KeyAdapter keyAdapter = new KeyAdapter()
    {
      public void keyPressed(KeyEvent evt){
        if(evt.getKeyCode() == KeyEvent.VK_ENTER) {
          JTextField src = (JTextField)evt.getSource();
          // Enter in a blank field does nothing; in a filled field it runs the full check, so
          // Enter in a filled first concept with a blank phrase moves focus to the phrase field.
          if( !src.getText().trim().equals("") )
            propositionAccepted();
        }
      }
    };
    _concA = new AutoCompleteTextField();
    _concA.addKeyListener(keyAdapter);

    _concB = new AutoCompleteTextField();
    _concB.addKeyListener(keyAdapter);

    _lp    =  new AutoCompleteTextField();
    _lp.addKeyListener(keyAdapter);

    // Adjust AutoCompleteTextFields.
    _concA.setMinimumSize(new Dimension(_concA.getMinimumSize().width,_concA.getMinimumSize().height+5));
    _concB.setMinimumSize(new Dimension(_concB.getMinimumSize().width,_concB.getMinimumSize().height+5));
    // Each field's minimum height is raised by 5 pixels over its default.
    _lp.setMinimumSize(new Dimension(_lp.getMinimumSize().width,_lp.getMinimumSize().height+5));
    
    _addBtn = new JButton(_i18n.getString("Insert_Prop_Panel_Add_Btn"));
    _addBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt){
        propositionAccepted();
      }
    });

    // Panel Layout.
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    // Header label for a new proposition.
    JLabel newPropLabel = new JLabel(_i18n.getString("Insert_Prop_Panel_New_Prop"));
    Font fontAux = getFont();
    // Two points smaller than the panel font; the header and the three example labels share this
    // font.
    fontAux = fontAux.deriveFont(fontAux.getSize()-2.0f);
    newPropLabel.setFont(fontAux);
    c.insets.left = 3;
    c.anchor = GridBagConstraints.LINE_START;
    c.fill   = GridBagConstraints.NONE;
    c.gridwidth = 3;
    c.weightx = 1.0;
    c.gridx   = 0;
    c.gridy   = 0;
    add(newPropLabel,c);

    // Text fields where users can input concepts and linking phrases.
    c = new GridBagConstraints();
    c.insets = new Insets(4, 0, 5, 0);
    c.fill   = GridBagConstraints.BOTH;
    c.gridy  = 1;
    c.gridx  = 0;
    c.weighty = 1.0;
    // Equal weights of 0.3 let the three fields split extra width evenly and, with weighty 1.0,
    // take any extra height.
    c.weightx = 0.3;
    c.insets.left   = 2;
    add(_concA,c);
    c.gridx++;
    add(_lp,c);
    c.insets.right  = 1;
    c.gridx++;
    add(_concB,c);

    // 3 Labels with examples
    JLabel lblA = new JLabel(_i18n.getString("Insert_Prop_Panel_Ex_lbl_1"));
    JLabel lblB = new JLabel(_i18n.getString("Insert_Prop_Panel_Ex_lbl_2"));
    JLabel lblC = new JLabel(_i18n.getString("Insert_Prop_Panel_Ex_lbl_3"));
    lblA.setFont(fontAux);
    lblB.setFont(fontAux);
    lblC.setFont(fontAux);
    
    c.insets = new Insets(0,5,0,0);
    c.fill   = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.EAST;
    c.weightx   = 0.3;
    c.weighty   = 0;
    c.gridwidth = 3;
    c.gridx     = 0;
    c.gridy++;

    c.insets = new Insets(2,0,5,2);
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    c.weightx   = 1.0;
    c.weighty   = 0.0;
    c.gridx      = 0;
    c.gridwidth  = 3;
    // Starting from row 1, the two increments put gridy at 3, so the button sits below the fields,
    // spans all three columns and keeps its own size at the right edge.
    c.gridy++;
    add(_addBtn,c);
  }

  ///////////////////////  variables  ///////////////////////////

  private Vector _listeners = new Vector();

  // Internationalization
  private static I18N _i18n = null;
  
    //////////////////////  classes/interfaces  ///////////////////////

  public interface InsertPropositionListener {

    /**
     * Called with three trimmed, non-empty texts in left-to-right order: first concept, linking
     * phrase, second concept.
     */
    public void propositionAdded(String concA, String lp, String concB);
  }
}
