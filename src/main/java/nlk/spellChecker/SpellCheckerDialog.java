/*
 * Swing dialog that shows a word not found in the dictionary, highlighted inside its surrounding
 * text, with a list of suggestions and a choice of dictionary language. Button, list and combo
 * actions are forwarded to the SpellCheckHelper; the protected setters (setWordNotFound,
 * setSuggestions, setDictionaries, setSelectedDictionary) are how a caller loads the next word,
 * its suggestions and the dictionaries into the dialog. Two flags, _settingText and
 * _reportDictioChange, keep listeners from reacting while those setters change widgets. Spelling
 * options are read from and written back to the SpellCheckerMod.
 */
package nlk.spellChecker;

import core.util.I18N;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import us.quadenia.swing.SafeJDialog;

public class SpellCheckerDialog extends SafeJDialog {

	public SpellCheckerDialog( SpellCheckerMod spChkMod,
							  SpellCheckHelper spCheckHelper,
							  Frame parent) {
		super( parent);
		init( spChkMod, spCheckHelper);
	}

	public SpellCheckerDialog( SpellCheckerMod spChkMod,
							  SpellCheckHelper spCheckHelper,
							  Dialog parent) {
		super( parent);
		init( spChkMod, spCheckHelper);
	}

	public SpellCheckerDialog( SpellCheckerMod spChkMod,
							  SpellCheckHelper spCheckHelper) {
		// This variant passes no owner to the superclass.
		init( spChkMod, spCheckHelper);
	}
	
	private void init( SpellCheckerMod spChkMod, SpellCheckHelper spCheckHelper) {
		// The collaborators are stored before the components are built. Listeners are attached
		// only after initComponents, because they reference the widgets it creates.
		_spChkMod = spChkMod;
		_spCheckHelper = spCheckHelper;
		initComponents();
		addEventListeners();
		this.setResizable( true);
		// This plain title is later extended with the language name by resetTitle.
		this.setTitle( _i18n.getString( "SpChkDlg_Title"));
	}

	
	/////////////////////////////
	////	ACTION HANDLERS
	/////////////////////////////
	
	protected void ignoreOnceSelected() {
		// The helper decides what happens next; the dialog keeps its state until a setter is
		// called.
		log("ignoreOnceSelected");
		_spCheckHelper.ignore();
	}

	protected void ignoreAllSelected() {
		log("ignoreAllSelected");
		_spCheckHelper.ignoreAll();
	}

	protected void replaceSelected() {
		log("replaceSelected");
		// A selected suggestion takes precedence over the text field, and fromSuggs tells the
		// helper which source the replacement came from. After an edit, fieldTextEdited clears the
		// selection, so the typed text is used.
		boolean fromSuggs = (_suggestionsList.getSelectedIndex() >= 0);
		String replacement;
		if (fromSuggs) {
			replacement = (String) _suggestionsList.getSelectedValue();
		} else {
			replacement = _wordTextField.getText();
		}
		_spCheckHelper.replace( replacement, fromSuggs);
	}
	
	protected void replaceAllSelected() {
		log("replaceAllSelected");
		// Same choice of replacement source as replaceSelected, passed to replaceAll instead.
		boolean fromSuggs = (_suggestionsList.getSelectedIndex() >= 0);
		String replacement;
		if (fromSuggs) {
			replacement = (String) _suggestionsList.getSelectedValue();
		} else {
			replacement = _wordTextField.getText();
		}
		_spCheckHelper.replaceAll( replacement, fromSuggs);
	}

	protected void addToDicSelected() {
		log("addToDicSelected");
		_spCheckHelper.addToDictio();
	}
	
	protected void closeSelected() {
		log("closeSelected");
		// The helper is told before the dialog hides itself.
		_spCheckHelper.close();
		this.setVisible( false);
	}

	protected void optionsSelected() {
		log("optionsSelected");
		// The panel is filled with the current options, and they are written back only when the
		// user confirms with OK; Cancel or closing the pane discards the changes.
		SpellingOptionsPanel sop = new SpellingOptionsPanel();
		sop.setOptions( _spChkMod.getSpellingOptions());
		JOptionPane jop = new JOptionPane();
		int ret = jop.showConfirmDialog(
				this, 
				sop,
				_i18n.getString( "SpOptsDlg_Title"),
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE,
				null);
		if (ret==JOptionPane.OK_OPTION) {
			_spChkMod.setSpellingOptions( sop.getOptions());
		}
	}

	protected void fieldTextEdited() {
		// Returns early while setWordNotFound fills the field itself, so loading a word does not
		// count as an edit.
		if (_settingText) return;
		// Clearing the selection fires suggestionListSelectionChanged, which disables Replace, so
		// it is cleared before the two enables below.
		_suggestionsList.getSelectionModel().clearSelection();
		// Edited-word mode: only Replace and Replace All stay usable, Undo takes the place of
		// Ignore in the shared grid cell, and the list is disabled so a selection cannot override
		// the typed text.
		_btnIgnore.setEnabled( false);
		_btnIgnoreAll.setEnabled( false);
		_btnAddToDic.setEnabled( false);
		_btnReplace.setEnabled( true);
		_btnReplaceAll.setEnabled( true);
		_btnUndo.setVisible( true);
		_btnIgnore.setVisible( false);
		_suggestionsList.setEnabled( false);
	}
	
	protected void undoSelected() {
		// Reloads the stored word and context, which also restores the initial button states and
		// hides Undo.
		setWordNotFound( _wordNotFound, _originalText);
	}

	protected void changeDictionary() {
		// when changeDictionary is called programatically, the dialog
		// doesn't want anybody to know about it.
		if (!_reportDictioChange) return; 

		// The cast relies on the combo holding only the items given to setDictionaries.
		DictionaryInfo selDictio = (DictionaryInfo) _langComboBox.getSelectedItem();
		_spCheckHelper.changeDictionary( selDictio);
		// The title is refreshed here because user changes don't pass through
		// setSelectedDictionary.
		resetTitle( selDictio.getLocale());
	}

	protected void suggestionListSelectionChanged() {
		// Replace is only possible with a selected suggestion; for example, clearing the list
		// selection disables both replace buttons.
		if (_suggestionsList.getSelectedIndex() < 0) {
			_btnReplace.setEnabled( false);
			_btnReplaceAll.setEnabled( false);
		} else {
			_btnReplace.setEnabled( true);
			_btnReplaceAll.setEnabled( true);
		}
	}
	
	/////////////////////////////
	//// "PUBLIC" - NON LISTENER METHODS
	/////////////////////////////
	protected void setWordNotFound( String word, String originalText) {
		// Both values are kept so undoSelected can restore them after the user edits the word.
		_wordNotFound = word;
		_originalText = originalText;
		// setText can fire both a remove and an insert event; the flag makes fieldTextEdited
		// ignore each of them.
		_settingText = true;
		_wordTextField.setText( _wordNotFound);
		_settingText = false;
		// Initial state for a new word: nothing is replaced until a suggestion is chosen or the
		// word is edited.
		_btnReplace.setEnabled( false);
		_btnReplaceAll.setEnabled( false);
		_btnIgnore.setEnabled( true);
		_btnIgnoreAll.setEnabled( true);
		_btnAddToDic.setEnabled( true);
		_btnUndo.setVisible( false);
		_btnIgnore.setVisible( true);
		_suggestionsList.setEnabled( true);
		showOriginalText( word, originalText);
	}

	private void showOriginalText( String misspelledWord, String originalText) {
		// Bolds occurrences of the word that start at a word boundary, leaving the following
		// non-letter run ($2) outside the bold. For word "teh" in "see teh cat", the result is
		// "see <b>teh</b> cat".
		originalText = originalText.replaceAll( "(\\b"+misspelledWord+")([^\\p{Alpha}]*)", "<b>$1</b>$2");
		// The pane renders HTML, where plain newlines would collapse, so they become line breaks.
		originalText = originalText.replaceAll( "\\n", "<br>");
		originalText = "<HTML>" + originalText + "</HTML>";
		_txtOriginalText.setText( originalText);
	}
		
	protected void setSuggestions( Vector suggs) {
		// The cast relies on the DefaultListModel set in initComponents. The old suggestions are
		// removed first; an empty vector leaves the list empty.
		DefaultListModel model = (DefaultListModel) _suggestionsList.getModel();
		model.clear();
		Enumeration en = suggs.elements();
		while (en.hasMoreElements()) {
			model.addElement( en.nextElement());
		}
	}

	protected void setDictionaries( Vector dictios) {
		// the combo box fires change events when its values are changed
		// programmatically; those must not be reported, so reporting is
		// disabled meanwhile.
		_reportDictioChange = false;
		// The cast relies on the DefaultComboBoxModel installed in initComponents.
		DefaultComboBoxModel model = (DefaultComboBoxModel) _langComboBox.getModel();
		model.removeAllElements();
		Enumeration en = dictios.elements();
		while (en.hasMoreElements()) {
			model.addElement( en.nextElement());
		}
		_reportDictioChange = true;
	}

	protected void setSelectedDictionary( DictionaryInfo di) {
		// the combo box fires change events when its values are changed
		// programmatically; those must not be reported, so reporting is
		// disabled meanwhile.
		_reportDictioChange = false;
		DefaultComboBoxModel model = (DefaultComboBoxModel)_langComboBox.getModel();
		model.setSelectedItem( di);
		// The title is set here directly, since changeDictionary returns early while reporting is
		// off.
		resetTitle( di.getLocale());
		_reportDictioChange = true;
	}

	private void resetTitle( java.util.Locale dictLoc) {
		// The language is named in its own locale with the first letter uppercased; a French
		// locale gives "français", which becomes "Français". An empty name skips the uppercasing
		// and leaves the title ending in " ()".
		String aux = dictLoc.getDisplayLanguage( dictLoc);
		if (aux.length() > 0) {
			aux = aux.substring(0,1).toUpperCase() + aux.substring(1);
		}
		String newTitle = _i18n.getString( "SpChkDlg_Title");
		newTitle += " (" + aux + ")";
		this.setTitle( newTitle);
	}
	

	
	/////////////////////////////
	////	CREATION ROUTINES
	/////////////////////////////
	private void initComponents() {

		// Must run first, since every label and button text below is read from _i18n.
		initI18N();

		_lblOrigTextLabel = new JLabel(_i18n.getString("SpChkDlg_Lbl_OriginalText"));
		_lblOrigTextLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		_lblNotInDictio = new JLabel(_i18n.getString("SpChkDlg_Lbl_NotInDictio"));
		_lblNotInDictio.setHorizontalAlignment( SwingConstants.RIGHT);

		_lblSuggestions = new JLabel(_i18n.getString("SpChkDlg_Lbl_Suggestions"));
		_lblSuggestions.setHorizontalAlignment(SwingConstants.RIGHT);

		_lblLanguage = new JLabel(_i18n.getString( "SpChkDlg_Lbl_Language"));
		_lblLanguage.setHorizontalAlignment( SwingConstants.RIGHT);

		_txtOriginalText = new JTextPane();
		_txtOriginalText.setContentType( "text/html");
		_txtOriginalText.setEditable( false);
		_txtOriginalText.setAutoscrolls( true);
		_origTextScrollPane = new JScrollPane( _txtOriginalText);
		_origTextScrollPane.setPreferredSize( new Dimension(200, 80));
		
		_wordTextField = new JTextField();

		_langComboBox = new JComboBox();
		_langComboBox.setEditable( false);
		_langComboBox.setModel( new DefaultComboBoxModel());

		_suggestionsList = new JList();
		_suggestionsList.setModel( new DefaultListModel());
		_suggestionsList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
		_suggsScrollPane = new JScrollPane( _suggestionsList);
		_suggsScrollPane.setPreferredSize( new Dimension(200, 80));

		_btnIgnore = new JButton(_i18n.getString("SpChkDlg_Btn_IgnoreOnce"));
		_btnIgnoreAll = new JButton(_i18n.getString("SpChkDlg_Btn_IgnoreAll"));
		_btnReplace = new JButton(_i18n.getString("SpChkDlg_Btn_Replace"));
		_btnReplaceAll = new JButton(_i18n.getString("SpChkDlg_Btn_ReplaceAll"));
		_btnUndo = new JButton(_i18n.getString("SpChkDlg_Btn_Undo"));
		_btnUndo.setVisible( false);
		_btnAddToDic = new JButton(_i18n.getString("SpChkDlg_Btn_AddToDict"));
		_btnOptions = new JButton(_i18n.getString("SpChkDlg_Btn_Options"));
		_btnClose = new JButton(_i18n.getString("SpChkDlg_Btn_Close"));

		// Grid of four columns: labels in 0, text pane, word field, suggestions and combo spanning
		// 1 to 2, buttons in 3. Rows: 0 to 2 original text, 4 word field, 5 to 7 suggestions, 8
		// language; row 3 stays empty.
		JPanel mainPanel = new JPanel( new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		gbc.gridx = 0;
		gbc.weighty = 0;
		gbc.weightx = 0;

		// labels
		gbc.gridy = 0;
		mainPanel.add( _lblOrigTextLabel, gbc);
		
		// Skips the three rows of the text pane and the empty row 3, landing on row 4.
		gbc.gridy += 3;
		gbc.insets.top = 10;
		gbc.gridy++;
		mainPanel.add( _lblNotInDictio, gbc);
		gbc.insets.top = 10;
		// Matches the suggestions list's three rows, so the language label lands on row 8.
		gbc.gridheight = 3;	// labels' height is now 3
		gbc.gridy++;
		mainPanel.add( _lblSuggestions, gbc);
		gbc.gridheight = 1;	// labels' height is return to 1

		gbc.gridy += 3;
		mainPanel.add( _lblLanguage, gbc);

		// rest of components
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;

		gbc.gridwidth = 2;	// rest of components' width is now 2
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.insets.left = 11;
		gbc.insets.right = 0;
		gbc.gridy = 0;

		gbc.gridheight = 3;	// textpane's height is now 3
		// Together with the suggestions list's 0.25, extra vertical space is shared 3 to 1 between
		// text pane and list.
		gbc.weighty = .75;
		mainPanel.add( _origTextScrollPane, gbc);
		
		gbc.gridy += 3;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;		// textField's and cbx' fill has to be horizontal
		gbc.gridheight = 1;	// textField's height return to 1
		gbc.insets.top = 10;
		gbc.gridy++;
		mainPanel.add( _wordTextField, gbc);

		
		
		gbc.gridy++;
		gbc.weightx = 1;
		gbc.weighty = 1;
		// The later assignment is the one in effect, so the list gets 0.25.
		gbc.weighty = 0.25;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 3;	// jlst' height is now 3
		gbc.insets.top = 10;
		mainPanel.add( _suggsScrollPane, gbc);

		gbc.gridheight = 1;	// jlst' height return to 1
		
		// Moves past the list's three rows to row 8, beside the language label.
		gbc.gridy += 3;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add( _langComboBox, gbc);

		// buttons
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.insets.left = 11;
		mainPanel.add( _btnIgnore, gbc);
		// Undo shares Ignore's cell; setWordNotFound and fieldTextEdited make only one of them
		// visible at a time.
		mainPanel.add( _btnUndo, gbc);
		gbc.insets.top = 8;
		gbc.gridy++;
		mainPanel.add( _btnIgnoreAll, gbc);
		gbc.insets.top = 8;
		gbc.gridy++;
		mainPanel.add( _btnAddToDic, gbc);
		gbc.insets.top = 10;
		// Jumps from row 2 to row 5, so Replace lines up with the suggestions list.
		gbc.gridy += 3;
		mainPanel.add( _btnReplace, gbc);
		gbc.insets.top = 8;
		gbc.gridy++;
		mainPanel.add( _btnReplaceAll, gbc);

		// Spelling options and close buttons
		gbc = new GridBagConstraints();
		gbc.insets.left = 11;
		// Options sits on the language row and Close on row 9, below the rest of the grid.
		gbc.gridy = 8;
		gbc.gridx = 3;
		gbc.insets.top = 10;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add( _btnOptions, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 9;
		gbc.insets.top = 20;
		gbc.insets.left = 11;
		gbc.gridx = 3;
		mainPanel.add( _btnClose, gbc);

		// The 13-pixel margins and full weights let the main panel grow with the dialog; pack then
		// sizes the dialog to the preferred sizes set above.
		this.getContentPane().setLayout( new GridBagLayout());
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.weightx = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets.top = 13;
		gbc.insets.left = 13;
		gbc.insets.bottom = 13;
		gbc.insets.right = 13;

		this.getContentPane().add( mainPanel, gbc);
		this.pack();
	}

	private void addEventListeners() {
		_suggestionsList.addListSelectionListener( new ListSelectionListener() {
			public void valueChanged( ListSelectionEvent evt) {
				suggestionListSelectionChanged();
			}
		});

		_suggestionsList.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent evt) {
				// A double click replaces directly with the clicked suggestion, skipping the
				// Replace button. The first click already selected it; the null check covers
				// clicks on an empty list.
				if( evt.getClickCount() == 2) {
					String suggText = (String)_suggestionsList.getSelectedValue();
					log("selected suggestion: "+suggText);
					if ( suggText != null) {
						_spCheckHelper.replace( suggText, true);
					}

				}
			}
		});

		// Every kind of document change, including programmatic ones, reaches fieldTextEdited,
		// which is why _settingText exists.
		_wordTextField.getDocument().addDocumentListener( new DocumentListener() {
			public void changedUpdate( DocumentEvent e) {fieldTextEdited();}
            		public void insertUpdate(DocumentEvent e) {fieldTextEdited();}
            		public void removeUpdate(DocumentEvent e) {fieldTextEdited();}
		});

		_btnIgnore.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				ignoreOnceSelected();
			}
		});

		_btnIgnoreAll.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				ignoreAllSelected();
			}
		});

		_btnReplace.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				replaceSelected();
			}
		});

		_btnReplaceAll.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				replaceAllSelected();
			}
		});

		_btnAddToDic.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				addToDicSelected();
			}
		});

		_btnClose.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				closeSelected();
			}
		});

		_btnOptions.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				optionsSelected();
			}
		});

		_btnUndo.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				undoSelected();
			}
		});

		// The combo fires this listener on programmatic selection and model changes too, so
		// changeDictionary checks _reportDictioChange.
		_langComboBox.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				changeDictionary();
			}
		});
	}

	private void initI18N() {
		// Every string key used by the dialog is looked up in this resource bundle.
		_i18n = new I18N("nlk.spellChecker.encodings.SpellCheckerMod");
	}
	
	private void log( String msg) {
		// Messages go to standard output with a fixed prefix.
		System.out.println("[SpellCheckerPanel] "+msg);
	}

	
	/////////////////////////////
	////	VARIABLES
	/////////////////////////////
	private SpellCheckerMod	_spChkMod = null;
	private SpellCheckHelper _spCheckHelper;
	private JLabel _lblOrigTextLabel;
	private JLabel _lblNotInDictio;
	private JLabel _lblSuggestions;
	private JLabel _lblLanguage;
	private JTextPane _txtOriginalText;
	private JTextField _wordTextField;
	private JList _suggestionsList;
	private JComboBox _langComboBox;
	private JScrollPane _suggsScrollPane;
	private JScrollPane _origTextScrollPane;
	private JButton _btnUndo, _btnIgnore, _btnIgnoreAll, _btnReplace,
		_btnReplaceAll, _btnAddToDic, _btnClose, _btnOptions;

	/**
	 * The last word and context passed to setWordNotFound; undoSelected reloads them.
	 */
	private String _wordNotFound;
	private String _originalText;

	// the combo box fires change events when its values are changed
	// programmatically; this flag keeps those from being reported.
	boolean _reportDictioChange = true;
	// set while the word field is filled programmatically, so the edit
	// listener ignores that change.
	boolean _settingText = false;
	
	/**
	 * Created by initI18N from initComponents, before any component is built.
	 */
	private I18N _i18n = null;

}
