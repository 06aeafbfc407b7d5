/*
 * Shows a dialog of thirteen check boxes, one per column-name constant, preset from a boolean
 * array the caller supplies and written back into that same array. The constructor builds
 * everything through initPanel, which creates the boxes from the array in a fixed order and lays
 * them out. showDlg resets the result to cancel, shows the dialog and returns which button closed
 * it. OK copies every box state into the array by index, so the caller's array changes in place;
 * Cancel leaves it untouched.
 */
package nlk.resourceTracker.gui;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class ViewOptionsDlg extends CoreDialog{

	/**
	 * Values showDlg returns; any way of closing other than OK leaves CANCEL_SELECTED.
	 */
	public static final int CANCEL_SELECTED = 0;
	public static final int OK_SELECTED = 1;
	
	/**
	 * These strings become the check boxes' action commands.
	 */
	public static final String CREATOR = "Creator";
	public static final String CREATED_DATE = "Created Date";
	public static final String DESCRIPTION = "Description";
	public static final String LINKED_BY = "Linked By";
	public static final String LINKED_TO = "Links To";
	public static final String MIMETYPE = "MIMEType";
	public static final String MODIFIED_DATE = "Modified Date";
	public static final String OWNER = "Owner";
	public static final String FILENAME = "Filename";
	public static final String RESOURCE_GROUP = "Resource Group";
	public static final String RESOURCE_NAME = "Resource Name";
	public static final String RESOURCE_TYPE = "Resource Type";
	public static final String SIZE = "Size";
	
	/**
	 * The caller's own array, not a copy; it must hold at least CHECKBOX_NUM entries or
	 * initCheckBoxes throws ArrayIndexOutOfBoundsException.
	 */
	private boolean[] _checkedColumns;
	private final static int CHECKBOX_NUM = 13;
	private static final String BUNDLE_PATH = "nlk.resourceTracker.encodings.ViewOptionsDlg";
	private static I18N _I18N;
	private ArrayList _checkBoxes;
	
	public ViewOptionsDlg( CoreWnd parent, boolean modal, boolean[] cols)
	{
		super( parent, modal);
		if( _I18N == null){
			_I18N = new core.util.I18N( BUNDLE_PATH);
		}
		_checkedColumns = cols;
		setTitle( _I18N.getString( "DialogTitle_ViewOptions"));
		initPanel();
		setVisible( false);
		setResizable( true);
		pack();
	}
	
	private void	initPanel()
	{
		_mainPanel = new JPanel( new GridBagLayout());
		
		// The boxes must exist before addCheckBoxes places them, and addCheckBoxes creates
		// _boxPanel, which the lines below use.
		initCheckBoxes();
		addCheckBoxes();
		
		JPanel boxPane = new JPanel();	
		TitledBorder titled = BorderFactory.createTitledBorder( new EmptyBorder( 0, 0, 0, 0), 
			_I18N.getString( "Titled_Border_Label_ShowColumns"));
		_boxPanel.setBorder( new EmptyBorder( 0, 5, 0, 0));
		boxPane.add( _boxPanel); 
		
		boxPane.setBorder( titled);
		
		JButton okButton = new JButton( _I18N.getString( "ButtonText_OK"));
		okButton.addActionListener( new ActionListener(){

			public void actionPerformed( ActionEvent e)
			{
				int numBoxes = _checkBoxes.size();
				// Box i is written back to index i, the same pairing initCheckBoxes used when
				// reading.
				for( int i = 0; i < numBoxes; i++){
					JCheckBox box = (JCheckBox)_checkBoxes.get( i);
					_checkedColumns[i] = box.isSelected();
				}
				_selected = OK_SELECTED;
				setVisible( false);
			}
			
		});
		
		JButton cancelButton = new JButton( _I18N.getString( "ButtonText_Cancel"));
		cancelButton.addActionListener( new ActionListener(){

			public void actionPerformed( ActionEvent ae)
			{
				setVisible( false);
			}

		});
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add( okButton);
		buttonPanel.add( cancelButton);
		
		_mainPanel.add( boxPane,
			new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0));
			
		_mainPanel.add( buttonPanel,
			new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0));
			
		_mainPanel.setBorder( new EmptyBorder( 16, 13, 13, 13));
		getContentPane().add( _mainPanel);
	}
	
	private void addCheckBoxes()
	{
		// Zero rows with two columns lets GridLayout add rows as needed: 13 boxes fill 7 rows, the
		// last holding one box.
		_boxPanel = new JPanel( new GridLayout( 0, 2));
		for( Iterator iter = _checkBoxes.iterator(); iter.hasNext();)
		{
			_boxPanel.add((JCheckBox)iter.next());
		}
	}
		
	private void initCheckBoxes()

	{
		_checkBoxes = new ArrayList( CHECKBOX_NUM);
		// i steps through the array in the same order the boxes are added, keeping each box's
		// position paired with its array index.
		int i = 0;
		createCheckBox( _I18N.getString( "Check_Box_Label_ResourceName"), RESOURCE_NAME, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_LinkedBy"), LINKED_BY, _checkedColumns[i++]); 
		createCheckBox( _I18N.getString( "Check_Box_Label_LinksTo"), LINKED_TO, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_ResourceGroup"), RESOURCE_GROUP, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_ResourceType"), RESOURCE_TYPE, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_Creator"), CREATOR, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_MIMEType"), MIMETYPE, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_Owner"), OWNER, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_Description"), DESCRIPTION, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_Path"), FILENAME, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_CreatedDate"), CREATED_DATE, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_ModifiedDate"), MODIFIED_DATE, _checkedColumns[i++]);
		createCheckBox( _I18N.getString( "Check_Box_Label_Size"), SIZE, _checkedColumns[i++]);
	}
	
	private void createCheckBox( String text, String aCommand, boolean check)
	{
		JCheckBox box = new JCheckBox( text);
		box.setActionCommand( aCommand);
		box.setSelected( check);
		_checkBoxes.add( box);
	}
	
	public int showDlg()
	{
		_selected = CANCEL_SELECTED;
		// This relies on setVisible blocking while a modal dialog is open; a non-modal dialog
		// would return CANCEL_SELECTED at once.
		setVisible( true);
		return _selected;
	}
	public boolean[] getCheckedColumns()
	{
		// The same array given to the constructor, changed only by OK.
		return _checkedColumns;
	}

	private int	 _selected =	CANCEL_SELECTED;
	private JPanel _boxPanel;
	private JPanel _mainPanel;
}
