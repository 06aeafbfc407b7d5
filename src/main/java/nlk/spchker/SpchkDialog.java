/*
 * Modal Swing dialog that shows one unknown word, the text around it, a sorted list of suggestions
 * and a progress bar, and hands every button, key, mouse and window-close event to the Spchker
 * given to the constructor. The Spchker feeds each new word in through setData, can switch the
 * Ignore button into an Undo button with activateUndo, and reads the outcome back through getWord,
 * wordHasChanged and getSuggestionClicked. _wordNotFound and _undoSet are the state these calls
 * share: setData sets both, undo puts the saved word back, and restoreIgnore returns the buttons
 * to their starting layout.
 */
package nlk.spchker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

import nlk.util.GeneralUtils;
import nlk.util.i18nWrapper;

import us.quadenia.swing.SafeJDialog;

////////////////////////
/**
* The Spell check Dialog.
*/
public class SpchkDialog extends SafeJDialog {
    /**  Localized String Wrapper **/
    static  i18nWrapper  _i18n = new i18nWrapper("nlk.spchker.encodings.SpchkDialog");


    /**
     * Word exactly as passed in by the last setData; wordHasChanged compares the edit field
     * against it and undo copies it back.
     */
    String       _wordNotFound;
    JLabel       _labelSource;
    JLabel       _labelNotInD;
    JLabel       _labelSugg;
    JLabel       _labelProg;

    JTextField   _notFound;                  // the word not found in the dict.
    JTextField   _source;
    JList        _lSuggestions;
    JScrollPane  _scrollPane;
    JButton      _button;

    JButton _bIgnore;
    JButton _bIgnoreAll;
    JButton _bChange;
    JButton _bChangeAll;
    JButton _bAdd;
    JButton _bOptions;
    JButton _bCancel;

    /**
     * Backing vector for the suggestion list, emptied and refilled on every setData call.
     */
    Vector       _vsuggestions;
    JProgressBar _progressBar;

    /**
     * Receives every user action; apart from switching between Ignore and Undo, the dialog decides
     * nothing by itself.
     */
    Spchker      _vSpchker;

    boolean      _edited     = false; // We are just creating........
    /**
     * True while the Ignore button acts as Undo; activateUndo sets it, while restoreIgnore and
     * setData clear it.
     */
    boolean      _undoSet    = false; // This brings up a completely new
    // setting of buttons.
    boolean      _clicked    = false;
    // when a suggestion is clicked

/**
* The Spell check Dialog is constructed.
*<P>
*@param parentFrame the parent Frame for this dialog
*@param schkr the spell checker driving this dialog
*/

    public SpchkDialog (JFrame parentFrame, Spchker schkr) {
        // The second argument makes the dialog modal, so showing it blocks its caller until it is
        // hidden or disposed.
        super (parentFrame,true);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(i18n("spelling_dlg_title"));
        _vSpchker = schkr;

        _vsuggestions = new Vector(20);

        Border b;
        // This bottom-only border is shared by the two top labels and the dummy label in the
        // button column, so the first button lines up with the word field.
        b = BorderFactory.createEmptyBorder(0,0,5,0);
        _labelSource = new JLabel(i18n("source_txt"));
        _labelSource.setAlignmentX(Component.LEFT_ALIGNMENT);
        _labelSource.setBorder(b);
        GeneralUtils.setFontTahoma11(_labelSource);

        _labelNotInD = new JLabel(i18n("notindict"));
        _labelNotInD.setAlignmentX(Component.LEFT_ALIGNMENT);
        _labelNotInD.setBorder(b);
        GeneralUtils.setFontTahoma11(_labelNotInD);

        _labelSugg = new JLabel(i18n("suggest"));
        _labelSugg.setAlignmentX(Component.LEFT_ALIGNMENT);
        _labelSugg.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
        GeneralUtils.setFontTahoma11(_labelSugg);

        _labelProg = new JLabel(i18n("percent_checked"));
        _labelProg.setAlignmentX(Component.LEFT_ALIGNMENT);
        _labelProg.setBorder(BorderFactory.createEmptyBorder(11,0,5,0));
        GeneralUtils.setFontTahoma11(_labelProg);

        // Placeholder text only; setData replaces it before the dialog is shown with real data.
        _source = new JTextField("SOURCE TEXT");
        _source.setEditable(false);
        _source.setAutoscrolls(true);
        _source.setColumns(30);
        _source.setAlignmentX(Component.LEFT_ALIGNMENT);
        GeneralUtils.setFontTahoma11(_source);

        _notFound = new JTextField("");
        _notFound.setActionCommand("creturn");
        _notFound.setColumns(18);
        _notFound.setMaximumSize(new Dimension(500,_notFound.getSize().height));
        _notFound.addKeyListener ( new KeyListener () {
                public void keyTyped   ( KeyEvent kev ) {}
                public void keyPressed ( KeyEvent kev ) {}
                // Forwarding on release rather than press means the typed character is already in
                // the field when the Spchker reads getWord.
                public void keyReleased( KeyEvent kev ) {
                _vSpchker.handleKey (kev);
            }
        });
        _notFound.setAlignmentX(Component.LEFT_ALIGNMENT);
        GeneralUtils.setFontTahoma11(_notFound);


        _lSuggestions = new JList(_vsuggestions);
        _lSuggestions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _lSuggestions.setFixedCellWidth (60);

        MouseListener mListener = new MouseAdapter() {
            public void mousePressed (MouseEvent e) {
                // With both handlers, one click reaches handleMouseClicked twice, once as
                // MOUSE_PRESSED and once as MOUSE_RELEASED.
                _vSpchker.handleMouseClicked(e);
            }
            public void mouseReleased (MouseEvent e) {
                _vSpchker.handleMouseClicked(e);
            }

    /* i'm using press and released doing this way I avoid to handle
     * awt and swing mouse events in the Spchker Class
    */
        };

    /*  b. JList(double)Clicks don't work bcause the change of data
    *     triggers the deselect and it never we get
    *     a chance to full click.  b) I made up something like
    *      mousePressed() + mouseReleased() which does what I want.
    *c. Still another option: add the MouseListener to the clases
    *InsertWordDialog
    */

        _lSuggestions.addMouseListener(mListener);
        GeneralUtils.setFontTahoma11(_lSuggestions);


        _scrollPane = new JScrollPane(_lSuggestions);
        _scrollPane.setMinimumSize(new Dimension(80,100));
        _scrollPane.setPreferredSize(new Dimension(80,100));

        _scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);


        // The 0 to 100 range holds only until initProgress sets the maximum to the task length,
        // and the painted percentage is value over maximum: maximum 2000 and value 500 show 25%.
        _progressBar = new JProgressBar(0,100);
        _progressBar.setValue(0);
        _progressBar.setStringPainted(true);
        _progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);

        _bIgnore   = iniButton( i18n("ignore"),     "i", (int)'I',
                                      i18n("ignore_desc"));
        GeneralUtils.setFontTahoma11(_bIgnore);
        _bIgnore.addActionListener ( new ActionListener () {
            public void actionPerformed ( ActionEvent e ) {
            // The same listener serves both roles; _undoSet picks the branch, not the button label
            // or action command.
            if (_undoSet) {
                undo ();
            } else {
                _vSpchker.ignore ();
            }
            }
        });

        _bIgnoreAll = iniButton( i18n("ignore_all"), "g", (int)'G',
                                      i18n("ignore_all_desc"));
        GeneralUtils.setFontTahoma11(_bIgnoreAll);
        _bIgnoreAll.addActionListener ( new ActionListener () {
            public void actionPerformed ( ActionEvent e ) {
            _vSpchker.ignoreAll ();
            }
        });

        _bChange = iniButton( i18n("change"),     "c",   (int)'C',
                                      i18n("change_desc"));
        GeneralUtils.setFontTahoma11(_bChange);
        _bChange.addActionListener ( new ActionListener () {
            public void actionPerformed ( ActionEvent e ) {
            _vSpchker.changeButton ();
            }
        });
        // Change and Change All start disabled; only activateUndo enables them and restoreIgnore
        // disables them again.
        _bChange.setEnabled (false);

        _bChangeAll = iniButton( i18n("change_all"), "l", (int)'L',
                                      i18n("change_all_desc"));
        GeneralUtils.setFontTahoma11(_bChangeAll);
        _bChangeAll.addActionListener ( new ActionListener () {
            public void actionPerformed ( ActionEvent e ) {
            _vSpchker.changeAll ();
            }
        });
        _bChangeAll.setEnabled (false);

        _bAdd      = iniButton( i18n("add"),      "a", (int)'A',
                                      i18n("add_desc"));
        GeneralUtils.setFontTahoma11(_bAdd);
        _bAdd.addActionListener ( new ActionListener () {
            public void actionPerformed ( ActionEvent e ) {
            _vSpchker.add ();
            }
        });

        _bOptions  = iniButton( i18n("options"),  "o", (int)'O',
                                      i18n("options_desc"));
        GeneralUtils.setFontTahoma11(_bOptions);
        _bOptions.addActionListener ( new ActionListener () {
            public void actionPerformed ( ActionEvent e ) {
            _vSpchker.options ();
            }
        });

        // The mnemonic is the Escape key code, since 0x1B matches KeyEvent.VK_ESCAPE.
        _bCancel  = iniButton(  i18n("cancel"),   "x", (int)'\u001B',
                                      i18n("cancel_desc"));

        GeneralUtils.setFontTahoma11(_bCancel);
        _bCancel.addActionListener ( new ActionListener () {
            public void actionPerformed ( ActionEvent e ) {
            _vSpchker.cancel ();
            }
        });


        // Source text runs across the top, the word, suggestions and progress fill the center, and
        // the button column sits on the east side.
        JPanel panelT = new JPanel();
        panelT.setLayout(new BoxLayout(panelT,BoxLayout.Y_AXIS));
        panelT.add(_labelSource);
        panelT.add(_source);
        panelT.setBorder(BorderFactory.createEmptyBorder(0,0,11,0));

        JPanel panelL = new JPanel();
        panelL.setLayout(new BoxLayout(panelL,BoxLayout.Y_AXIS));
        panelL.add(_labelNotInD);
        panelL.add(_notFound);
        panelL.add(_labelSugg);
        panelL.add(_scrollPane);
        panelL.add(_labelProg);
        panelL.add(_progressBar);


        Insets noInsets = new Insets(0,0,0,0);
        Insets gapInsets = new Insets(11,0,0,0);
        // Every button goes in column 0, one per row, with horizontal fill so all share the widest
        // width; rows given gapInsets add 11 pixels above them, which splits the buttons into
        // Ignore pair, Change pair, Add and Options, and Cancel.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTH;
        c.insets = noInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;

        JPanel panelR = new JPanel();
        panelR.setLayout(new GridBagLayout());
        panelR.setBorder(BorderFactory.createEmptyBorder(0,11,0,0));
        JLabel dummy = new JLabel(" ");
        dummy.setBorder(b); // just an aling for _sugg label
        panelR.add(dummy, c);

        c.gridy++;
        panelR.add(_bIgnore, c);
        c.gridy++;
        panelR.add(_bIgnoreAll, c);

        c.gridy++;
        c.insets = gapInsets;
        panelR.add(_bChange, c);
        c.gridy++;
        c.insets = noInsets;
        panelR.add(_bChangeAll, c);

        c.gridy++;
        c.insets = gapInsets;
        panelR.add(_bAdd, c);
        c.gridy++;
        c.insets = noInsets;
        panelR.add(_bOptions, c);

        c.gridy++;
        c.insets = gapInsets;
        panelR.add(_bCancel, c);

        JPanel _panel = new JPanel();
        _panel.setLayout(new BorderLayout());
        _panel.add(panelT,BorderLayout.NORTH);
        _panel.add(panelL,BorderLayout.CENTER);
        _panel.add(panelR,BorderLayout.EAST);
        _panel.setBorder(BorderFactory.createEmptyBorder(13,13,13,13));

        setContentPane(_panel);

        setModal(true);
        // Packing before turning resizing off fixes the window at its preferred size.
        pack();
        setResizable(false);


        // Closing from the title bar goes through the same cancel path as the Cancel button, and
        // DISPOSE_ON_CLOSE then disposes the window.
        addWindowListener ( new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            _vSpchker.cancel ();
            }
        });
    }

    //////////////////
    //              //
    //   helpers    //
    //              //
    //////////////////

    protected JButton iniButton(String Caption,
                            String ActionCommand, int Mnemonic,
                            String ToolTipText) {
      // Shared setup for every action button: caption, tooltip, action command, mnemonic, left
      // alignment and font.
      JButton b = new JButton(Caption);
      b.setToolTipText(ToolTipText);
      b.setActionCommand(ActionCommand);
      b.setMnemonic(Mnemonic);
      b.setAlignmentX(Component.LEFT_ALIGNMENT);
      GeneralUtils.setFontTahoma11(b);
      Dimension d = b.getPreferredSize();
      // Caps the height at the preferred height and the width at 400, so a layout that honors
      // maximum sizes can widen the button but not make it taller.
      b.setMaximumSize(new Dimension(400,d.height));
      return b;
    }


    //////////////////////////////////////////////////////////////////
    //                                                              //
    // The actual stuff                                             //
    //                                                              //
    //////////////////////////////////////////////////////////////////

    protected void setData (Spchker SPCHK) {

    // Reads the current word, its context and its candidates straight from the Spchker's fields;
    // the candidate collection must not be null here.
    _wordNotFound = SPCHK._currentWord;

    _notFound.setText (_wordNotFound);
        // Newlines become spaces because the context is shown in a single-line field: "teh\ncat"
        // appears as "teh cat".
        _source.setText    (Utils.replace(SPCHK._currentStr, "\n", " "));

        // The suggestion order is whatever sortedKeys yields, and the previous word's suggestions
        // are dropped first.
        Enumeration esugg = SPCHK._vcandidates.sortedKeys () ;
        _vsuggestions.removeAllElements();
        while (esugg.hasMoreElements()) {
            _vsuggestions.addElement (esugg.nextElement ());
        }
        // Clearing the selection after reloading makes getSuggestionClicked return null until the
        // user picks an entry for this word.
        _lSuggestions.setListData(_vsuggestions);
        _lSuggestions.clearSelection ();

        // The buttons are reset only when Undo mode was active; after that all three flags start
        // the new word cleared, and focus goes to the word field so typing edits it at once.
        if (_undoSet) restoreIgnore ();      // swich to normal operation mode
        _notFound.requestFocus ();
        _undoSet = false ;
        _edited  = false ;
        _clicked = false ;
    }

    /**
     * Resets the bar to zero and sets the maximum in the caller's units, so later
     * setCurrentProgress values must use the same units.
     */
    protected void initProgress (int totalLengthOfTask) {
    _progressBar.setValue(0);
    _progressBar.setMaximum (totalLengthOfTask);
    }

    protected String getWord () {
        return  _notFound.getText();
    }

    protected void setWord (String s) {
        _notFound.setText (s);
    }

    protected boolean wordHasChanged () {
        // Plain string equality: editing "teh" to "the" returns true, and typing it back to "teh"
        // returns false.
        return !_notFound.getText().equals (_wordNotFound);
    }

    protected void activateUndo () {
        // this has much code cloning to avoid creating
        // a not very interesting method
        _bIgnore.setText(i18n("undo"));
        // Only the label, command, mnemonic and tooltip change here; the click still runs the
        // listener set in the constructor, which calls undo because _undoSet is now true.
        _bIgnore.setActionCommand("u");
        _bIgnore.setMnemonic ( (int)'U');
        _bIgnore.setToolTipText(i18n("undo_desc"));

        // Ignore All is disabled while in Undo mode, and the change buttons become usable.
        _bIgnoreAll.setEnabled (false);

        _bChange.setEnabled (true);
        _bChangeAll.setEnabled (true);

        _undoSet = true;
    }

    protected void undo () {
    // restore word to original state
    _notFound.setText (_wordNotFound);
    // Puts the original word back into the field, then returns all buttons, the list selection and
    // the flags to Ignore mode.
    restoreIgnore ();
    }

    protected void restoreIgnore () {

    // this has much code cloning to avoid creating
    // a not very interesting method
    _bIgnore.setText(i18n("ignore"));
    // Mirrors activateUndo step by step, and also clears the list selection and _clicked, so no
    // earlier pick carries over.
    _bIgnore.setActionCommand("i");
    _bIgnore.setMnemonic ((int)'I');
    _bIgnore.setToolTipText(i18n("ignore_desc"));
    _bIgnoreAll.setEnabled (true);

    _bChange.setEnabled (false); // we need a change
    _bChangeAll.setEnabled (false);

    _lSuggestions.clearSelection ();
    _clicked = false;

    _undoSet = false;
    }

    protected String getSuggestionClicked () {
            // Returns null when nothing is selected; the cast assumes each list element is a
            // String.
            return (String) _lSuggestions.getSelectedValue ();
    }

    protected void setCurrentProgress(int p) {
    // The value is in the units of the maximum set by initProgress.
    _progressBar.setValue (p);
    }
    
    protected static String i18n(String s) {
       // Looks up the localized text for a key in the dialog's resource bundle wrapper.
       return _i18n.getstr(s);
     }

}
