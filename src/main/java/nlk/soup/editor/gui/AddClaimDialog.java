/*
 * Collects two concept labels and a linking phrase in a dialog and, once the dialog closes, turns
 * them into a SoupProposition. The constructor and showDlg both build the panels through
 * initComponents. It replaces the content pane and creates fresh text fields, so getProposition
 * reads what was typed during the most recent showing. The Add button closes the dialog only when
 * all three fields are non-empty, storing ADD_SELECTED in _returnType, while Cancel stores
 * CANCEL_SELECTED. The value from showDlg therefore tells a caller whether getProposition has
 * input to work with.
 */
package nlk.soup.editor.gui;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nlk.base.Concept;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.exception.InvalidParameterXcp;
import nlk.soup.common.SoupProposition;

/**
 *	Dialog for entering a new claim made of two concepts and a linking phrase.
 */
public class AddClaimDialog extends CoreDialog
{
	////////////////////////////////////////////////////////////////
	// INSTANCE VARIABLES
	////////////////////////////////////////////////////////////////
	
	private I18N _i18n = new I18N("nlk.soup.editor.gui.encodings.AddClaimDialog");
	/**
	 * createTopPanel reassigns these fields on every initComponents call, so validation and
	 * getProposition read the fields of the panel currently displayed.
	 */
	private JTextField _concept1TextField;
	private JTextField _linkingPhraseTextField;
	private JTextField _concept2TextField;
	
	// Standard dialog, instance variables, private
	private int _returnType = 2;

	
	////////////////////////////////////////////////////////////////
	// CLASS VARIABLES
	////////////////////////////////////////////////////////////////

	// Standard dialog, class variables, public	
	public static final int ADD_SELECTED = 1;
	/**
	 * _returnType starts at this value (written there as the literal 2), so showDlg reports cancel
	 * until the Add handler has accepted input.
	 */
	public static final int CANCEL_SELECTED = 2;

	// Standard dialog, class variables, private
	private static final int DEFAULT_DIALOG_WIDTH = 300;
	/**
	 * showDlg reapplies this size on each showing rather than packing to the components' preferred
	 * sizes.
	 */
	private static final int DEFAULT_DIALOG_HEIGHT = 190;

	
	////////////////////////////////////////////////////////////////
	// CONSTRUCTOR METHODS
	////////////////////////////////////////////////////////////////
	
	public AddClaimDialog( CoreWnd parent, boolean modal )
	{
		// With modal true, the setVisible call in showDlg does not return until a button handler
		// disposes the dialog.
		super( parent, modal );
		
		setTitle( _i18n.getString( "dialogTitle" ) );
		initComponents();
	}
	
	
	////////////////////////////////////////////////////////////////
	// PUBLIC/INTERNAL METHODS
	////////////////////////////////////////////////////////////////	
	
	/**
	 *	Show the dialog and return with the chosen option. 
	 *		see ADD_SELECTED
	 *		see CANCEL_SELECTED
	 */
	public int showDlg()
	{
		// This builds the components a second time after the constructor did, replacing the panel
		// in the content pane and making new text fields for the later getters.
		initComponents();
		setSize( DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT );
		centerOnCoreWnd();
		// For a modal dialog this blocks until Add or Cancel calls dispose, so the value returned
		// next is the one that handler stored. For a non-modal dialog it returns at once with
		// whatever value _returnType already held.
		setVisible( true );
	
		return _returnType;
	}
	
	private void initComponents()
	{
		JPanel selectSoupPanel = createTopPanel();
		JPanel bottomPanel = createBottomPanel();
		
		JPanel componentsPanel = new JPanel( new GridBagLayout() );

		// The field area takes all spare space (weights 1.0, fill BOTH), while the button row
		// below only stretches horizontally.
		componentsPanel.add( selectSoupPanel,
							new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
													GridBagConstraints.CENTER, GridBagConstraints.BOTH,
													new Insets( 13, 13, 6, 13 ), 0, 0 ) );
		
		componentsPanel.add( bottomPanel,
							new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0,
													GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
													new Insets( 7, 13, 13, 13 ), 0, 0 ) );
		
		// Clearing first stops the panel built by the constructor from staying next to the new one
		// when showDlg rebuilds the dialog.
		getContentPane().removeAll();
		getContentPane().add( componentsPanel );
	}


	private JPanel createTopPanel()
	{
		// The leading asterisk marks the field as required, matching the note built in
		// createBottomPanel.
		JLabel concept1Label = new JLabel( "*" + _i18n.getString( "conceptLabel" ) + " 1:" );
		concept1Label.setFont( nlk.soup.utils.SoupUtils.LARGE_FONT );
		_concept1TextField = new JTextField();
		_concept1TextField.setFont( nlk.soup.utils.SoupUtils.LARGE_FONT );
		
		JLabel linkingPhraseLabel = new JLabel( "*" + _i18n.getString( "linkingPhraseLabel" ) + ":" );
		linkingPhraseLabel.setFont( nlk.soup.utils.SoupUtils.LARGE_FONT );
		_linkingPhraseTextField = new JTextField();
		_linkingPhraseTextField.setFont( nlk.soup.utils.SoupUtils.LARGE_FONT );
		
		JLabel concept2Label = new JLabel( "*" + _i18n.getString( "conceptLabel" ) + " 2:" );
		concept2Label.setFont( nlk.soup.utils.SoupUtils.LARGE_FONT );
		_concept2TextField = new JTextField();
		_concept2TextField.setFont( nlk.soup.utils.SoupUtils.LARGE_FONT );
		
		JPanel topPanel = new JPanel( new GridBagLayout() );
		// Labels sit right-aligned in column 0 and each text field fills column 1 with weightx
		// 1.0, so extra width goes to the fields. The last row has no bottom inset.
		topPanel.add( concept1Label,
					 new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
					 						 GridBagConstraints.EAST, GridBagConstraints.NONE,
					 						 new Insets( 0, 0, 13, 11 ), 0, 0 ) );
		
		topPanel.add( _concept1TextField,
					 new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0,
					 						 GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					 						 new Insets( 0, 0, 13, 0), 0, 0 ) );

		topPanel.add( linkingPhraseLabel,
					 new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
					 						 GridBagConstraints.EAST, GridBagConstraints.NONE,
					 						 new Insets( 0, 0, 13, 11 ), 0, 0 ) );

		topPanel.add( _linkingPhraseTextField,
					 new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0,
					 						 GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					 						 new Insets( 0, 0, 13, 0), 0, 0 ) );
		
		topPanel.add( concept2Label,
					 new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0,
					 						 GridBagConstraints.EAST, GridBagConstraints.NONE,
					 						 new Insets( 0, 0, 0, 11 ), 0, 0 ) );
		
		topPanel.add( _concept2TextField,
					 new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0,
					 						 GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					 						 new Insets( 0, 0, 0, 0), 0, 0 ) );

		return topPanel;
	}
	
	
	private JPanel createBottomPanel()
	{
		JLabel requiredLabel = new JLabel( "*" + _i18n.getString( "requiredFieldsLabel" ) );
		requiredLabel.setFont( nlk.soup.utils.SoupUtils.SMALL_FONT );
		
		JButton addButton = new JButton( _i18n.getString( "addButton" ) );
		addButton.setFont( nlk.soup.utils.SoupUtils.LARGE_FONT );
		addButton.addActionListener( new ActionListener()
						{
							public void actionPerformed( ActionEvent e )
							{
								handleAddButtonAction();
							}
						} );

		JButton cancelButton = new JButton( _i18n.getString( "cancelButton" ) );
		cancelButton.setFont( nlk.soup.utils.SoupUtils.LARGE_FONT );
		cancelButton.addActionListener( new ActionListener()
						{
							public void actionPerformed( ActionEvent e )
							{
								_returnType = CANCEL_SELECTED;
								dispose();
							}
						} );

		JPanel buttonPanel = new JPanel( new BorderLayout() );
		buttonPanel.add( addButton, BorderLayout.WEST );
		buttonPanel.add( Box.createHorizontalStrut( 11 ), BorderLayout.CENTER );
		buttonPanel.add( cancelButton, BorderLayout.EAST );
		
		JPanel bottomPanel = new JPanel( new GridBagLayout() );
		
		bottomPanel.add( requiredLabel,
						new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
												GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
												new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		// The button panel goes in column 2, leaving column 1 empty. Both cells have weightx 1.0,
		// so the required note stays left and the buttons stay right.
		bottomPanel.add( buttonPanel,
						new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0,
												GridBagConstraints.EAST, GridBagConstraints.NONE,
												new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		return bottomPanel;
	}
	
	/**
	 * Only an exactly empty string is rejected, so text made of spaces passes. On rejection an
	 * error box appears and the dialog stays open with _returnType unchanged.
	 */
	public void handleAddButtonAction()
	{
		if( _concept1TextField.getText() == null || _concept1TextField.getText().equals( "" ) ||
			_linkingPhraseTextField.getText() == null || _linkingPhraseTextField.getText().equals( "" ) ||
			_concept2TextField.getText() == null || _concept2TextField.getText().equals( "" ) )
		{
			JOptionPane.showMessageDialog( this, 
							_i18n.getString( "errorMessage" ),
							_i18n.getString( "errorMessageTitle" ),
							JOptionPane.ERROR_MESSAGE );
		}
		else
		{	
			_returnType = ADD_SELECTED;
			dispose();
		}
	}
	
	
	/**
	 * Builds the proposition from the current field text. Returns null when any field is empty, or
	 * when construction throws InvalidParameterXcp, which is printed rather than passed on.
	 */
	public SoupProposition getProposition()
	{
		String concept1Text = _concept1TextField.getText();
		String linkingPhraseText = _linkingPhraseTextField.getText();
		String concept2Text = _concept2TextField.getText();

		if( concept1Text != null && !concept1Text.equals( "" ) &&
			linkingPhraseText != null && !linkingPhraseText.equals( "" ) &&
			concept2Text != null && !concept2Text.equals( "" ) )
		{
			try
			{
				// Create the two concepts and the linking phrase
				Concept concept1 = new Concept( concept1Text );
				LinkingPhrase linkingPhrase = new LinkingPhrase( linkingPhraseText );
				Concept concept2 = new Concept( concept2Text );
				
				// Create two connections linking the above things together
				Connection conn1 = new Connection( concept1, linkingPhrase );
				// The linking phrase is shared by both connections. For example, fields "water",
				// "is", "wet" give connections water->is and is->wet.
				Connection conn2 = new Connection( linkingPhrase, concept2 );
	
				// Return a new proposition made from these two connections
				return new SoupProposition( conn1, conn2 );
			}
			catch( InvalidParameterXcp ipx )
			{
				System.out.println( "AddClaimDialog::getProposition:  problem creating Proposition" );
				ipx.printStackTrace();
				return null;
			}
		}
		return null;
	}	
}
// EOF AddClaimDialog.java
