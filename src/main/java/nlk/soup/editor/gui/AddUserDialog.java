/*
 * Asks for a userid and a choice between permanent member and visiting contributor in a modal
 * dialog. showDlg clears the content pane and rebuilds every component. Each showing therefore
 * starts with an empty userid field and the permanent-member button selected. The Add button
 * closes the dialog only if the userid is non-empty and records ADD_SELECTED. After that,
 * getUserid and isPermanentMember read the components of that showing.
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AddUserDialog extends CoreDialog
{
	////////////////////////////////////////////////////////////////
	/// INSTANCE VARIABLES
	////////////////////////////////////////////////////////////////
	
	private I18N _i18n = new I18N( "nlk.soup.editor.gui.encodings.AddUserDialog" );
	
	/**
	 * createTopPanel reassigns these on every rebuild, so the getters read the instances created
	 * by the latest showDlg.
	 */
	private JTextField _useridTextField;
	private JRadioButton _permanentMemberRadioButton;
	private JRadioButton _visitingContributorRadioButton;
		
	// Standard dialog, instance variables, private
	private int _returnType = CANCEL_SELECTED;
	
	
	////////////////////////////////////////////////////////////////
	// CLASS VARIABLES
	////////////////////////////////////////////////////////////////

	// Standard dialog, class variables, public	
	public static final int ADD_SELECTED = 1;
	/**
	 * _returnType starts at this value, so showDlg reports cancel until the Add handler has
	 * accepted input.
	 */
	public static final int CANCEL_SELECTED = 2;

	// Standard dialog, class variables, private
	private static final int DEFAULT_DIALOG_WIDTH = 250;
	private static final int DEFAULT_DIALOG_HEIGHT = 180;

	
	////////////////////////////////////////////////////////////////
	// CONSTRUCTOR METHODS
	////////////////////////////////////////////////////////////////
	
	public AddUserDialog( CoreWnd parent )
	{
		// The dialog is always modal, so showDlg blocks until a button handler disposes it.
		super( parent, true );
		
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
		// initComponents here only adds to the content pane. Without this removal, each showing
		// would stack another panel next to the one built by the constructor.
		getContentPane().removeAll();
		initComponents();
		setSize( DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT );
		centerOnCoreWnd();
		setVisible( true );
	
		// This is read after setVisible returns, which means after Add or Cancel has stored its
		// choice and disposed the dialog.
		return _returnType;
	}
	
	private void initComponents()
	{
		JPanel selectSoupPanel = createTopPanel();
		JPanel bottomPanel = createBottomPanel();
		
		JPanel componentsPanel = new JPanel( new GridBagLayout() );

		componentsPanel.add( selectSoupPanel,
							new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
													GridBagConstraints.CENTER, GridBagConstraints.BOTH,
													new Insets( 13, 13, 6, 13 ), 0, 0 ) );
		
		componentsPanel.add( bottomPanel,
							new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0,
													GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
													new Insets( 7, 13, 13, 13 ), 0, 0 ) );
		
		getContentPane().add( componentsPanel );
	}


	public JPanel createTopPanel()
	{
		JLabel useridLabel = new JLabel( "*" + _i18n.getString( "useridLabel" ) + ":" );
		useridLabel.setFont( nlk.soup.utils.SoupUtils.LARGE_FONT );
		_useridTextField = new JTextField();
		_useridTextField.setFont( nlk.soup.utils.SoupUtils.LARGE_FONT );
		
		// Permanent member starts selected, and the ButtonGroup below lets only one of the two
		// stay selected. A false result from isPermanentMember therefore means visiting
		// contributor.
		_permanentMemberRadioButton = new JRadioButton( _i18n.getString( "permanentMemberRadioButton" ), true );
		_visitingContributorRadioButton = new JRadioButton( _i18n.getString( "visitingContributorRadioButton" ), false );
		
		ButtonGroup radioButtons = new ButtonGroup();
		radioButtons.add( _permanentMemberRadioButton );
		radioButtons.add( _visitingContributorRadioButton );
		
		JPanel topPanel = new JPanel( new GridBagLayout() );
		topPanel.add( useridLabel,
					 new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
					 						 GridBagConstraints.EAST, GridBagConstraints.NONE,
					 						 new Insets( 0, 0, 13, 0 ), 0, 0 ) );
		
		topPanel.add( _useridTextField,
					 new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0,
					 						 GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					 						 new Insets( 0, 11, 13, 0), 0, 0 ) );

		// The radio buttons use rows 2 and 3 with row 1 left empty. They share column 1 with the
		// text field and are left-aligned beneath it.
		topPanel.add( _permanentMemberRadioButton,
					 new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0,
					 						 GridBagConstraints.WEST, GridBagConstraints.NONE,
					 						 new Insets( 0, 9, 0, 0 ), 0, 0 ) );

		topPanel.add( _visitingContributorRadioButton,
					 new GridBagConstraints( 1, 3, 1, 1, 1.0, 0.0,
					 						 GridBagConstraints.WEST, GridBagConstraints.NONE,
					 						 new Insets( 0, 9, 0, 0 ), 0, 0 ) );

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

		// The button panel goes in column 2 with column 1 empty. Both cells take weightx 1.0, so
		// the required-fields note stays left and the buttons stay right.
		bottomPanel.add( buttonPanel,
						new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0,
												GridBagConstraints.EAST, GridBagConstraints.NONE,
												new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		return bottomPanel;
	}
	
	/**
	 * Only an exactly empty userid is rejected; spaces are accepted. On rejection an error box
	 * appears and the dialog stays open with _returnType unchanged.
	 */
	public void handleAddButtonAction()
	{
		if( _useridTextField.getText() == null || _useridTextField.getText().equals( "" ) )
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
		
	
	public String getUserid()
	{
		// This returns the raw field text with no trimming. After Cancel it may be empty or partly
		// typed, so check the showDlg result first.
		return _useridTextField.getText();
	}
	
	
	public boolean isPermanentMember()
	{
		// The result depends only on the permanent button; any other state counts as visiting
		// contributor.
		if( _permanentMemberRadioButton.isSelected() )
			return true;
		return false;
	}
}
// EOF AddUserDialog.java
