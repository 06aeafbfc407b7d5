/*
 * Builds a palette window with two lists: an upper favorites list of style names and a lower
 * selected list of names supplied by the mod. The upper list's positions line up with the mod's
 * resource info list, and rename and remove change both at the same index so they stay aligned.
 * Clicking a favorite applies a style through the mod, and the Add Style button adds stylesheet
 * resources picked in an open dialog. Both lists are dropJList instances, so style resources can
 * also be dragged out of them or dropped into the upper one. The Add button's enabled state is
 * mirrored in the mod's showAddButton flag.
 */
package nlk.savestyle;

import core.base.Core;
import core.base.CorePalette;
import core.base.CoreWnd;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.exception.InvalidParameterXcp;
import nlk.util.FolderFetcher;
import nlk.util.resourceChoosers.OpenDialog;

/**
 *   SaveStyleWnd is the palette window for the SaveStyle option.
 *
 * @see SaveStyleMod
 */
public class SaveStyleWnd extends CorePalette implements ListSelectionListener
{

	/**   Creates a new instance of SaveStyleWnd with the specified parent Mod and list of initial objects.
	 *    @param mod    The parent mod.
	 *    @param items   The list of initial items (Strings) to place in the list.
	 *    @param coreWnd The core window.
	 *    @param core    The core.
	 */
 	public SaveStyleWnd(SaveStyleMod mod, Vector items, CoreWnd coreWnd, Core core)
	{
		// The initial items fill the favorites model and the mod's current selection fills the
		// second model; a null selection leaves the second list empty.
		super();

		_mod = mod;
		_i18n = _mod._i18n;
		_thisWnd = this;
		_coreWnd = coreWnd;
		_core = core;

		listModel = new DefaultListModel();
		Enumeration e = items.elements();
			while( e.hasMoreElements() )
				listModel.addElement( e.nextElement() );

		listModel2 = new DefaultListModel();
		Vector v = new Vector();
		v = _mod.getStyleSelectedObjects();

		if (v != null){
			Enumeration eu = v.elements();
			while(eu.hasMoreElements())
				listModel2.addElement(eu.nextElement());
		}

		// Components are built last because the dropJLists wrap the two models filled above.
		initComponents();
	}

	/**
	 *  Constructs the JList and its buttons.
	 */
	private void initComponents()
	{
		jPanelAll = new JPanel();
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		buttonPane = new JPanel();
		buttonPane2 = new JPanel();
		jPanelLabel1 = new JPanel();
		jPanelLabel2 = new JPanel();

		jScrollPane1 = new JScrollPane();
		jScrollPane2 = new JScrollPane();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		addButton = new JButton();
		renameButton = new JButton();
		removeButton = new JButton();
		addStyleButton = new JButton();
		// The favorites list is both drag source and drop target and allows only one selection,
		// because rename, remove and its drag all work on a single index.
		dataList = new dropJList(listModel, _core, _mod, this, DRAG_DROP);
		dataList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// This listener is what enables or disables Rename and Remove in valueChanged.
		dataList.addListSelectionListener(this);
		// The second list is only a drag source, and it allows multiple selection so several names
		// can be dragged together.
		dataList2 = new dropJList(listModel2, _core, _mod, this, DRAG);
		dataList2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Every click on the favorites list applies a style, even a click that leaves the
		// selection unchanged.
		MouseListener mouseListener = new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
             _mod.applyStyle();
         }
	    };
		dataList.addMouseListener(mouseListener);

		jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.Y_AXIS));
		jPanel1.setBorder(new EtchedBorder());

		jPanelLabel1.setLayout(new BoxLayout(jPanelLabel1, BoxLayout.X_AXIS));
		jLabel1.setText( _i18n.getString("Favorites") );
		jPanelLabel1.add(jLabel1);
		jPanelLabel1.add(Box.createHorizontalGlue());
		jPanel1.add(jPanelLabel1);

		jScrollPane1.setViewportView(dataList);
		jScrollPane1.setSize(100,150);
		jPanel1.add( jScrollPane1);

		addButton.setText( _i18n.getString("Add") );
		addButton.setFont(new Font("Dialog", Font.PLAIN, 10));
		addButton.setActionCommand("addFavorites");
		addButton.addActionListener( new AddListener() );
		// The Add button starts in whatever state the mod's flag records, so it survives the
		// window being rebuilt.
		addButton.setEnabled(_mod.showAddButton);
		addButton.setMargin(new Insets(0,1,0,1));

		renameButton.setText( _i18n.getString("Rename") );
		renameButton.setFont(new Font("Dialog", Font.PLAIN, 10));
		renameButton.setActionCommand("renameStyle");
		renameButton.addActionListener( new RenameListener() );
		// Rename and Remove start disabled until a favorite is selected.
		renameButton.setEnabled(false);
		renameButton.setPreferredSize(new Dimension(55,21));
		renameButton.setMinimumSize(new Dimension(55,21));
		renameButton.setMargin(new Insets(0,1,0,1));
		removeButton.setText( _i18n.getString("Remove") );

		removeButton.setFont(new Font("Dialog", Font.PLAIN, 10));
		removeButton.setActionCommand("removeStyle");
		removeButton.addActionListener( new RemoveListener() );
		removeButton.setEnabled(false);
		removeButton.setPreferredSize(new Dimension(55,21));
		removeButton.setMinimumSize(new Dimension(55,21));
		removeButton.setMargin(new Insets(0,1,0,1));
		addStyleButton.setText( _i18n.getString("AddStyle") );

		addStyleButton.setFont(new Font("Dialog", Font.PLAIN, 10));
		addStyleButton.setActionCommand("addStyle");
		addStyleButton.addActionListener( new AddStyleListener() );
		addStyleButton.setEnabled(true);
		addStyleButton.setMargin(new Insets(0,1,0,1));

		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(Box.createRigidArea(new Dimension(1,0)));
		buttonPane.add(addStyleButton);
		buttonPane.add(Box.createRigidArea(new Dimension(5,0)));
		buttonPane.add(renameButton);
		buttonPane.add(Box.createRigidArea(new Dimension(5,0)));
		buttonPane.add(removeButton);
		buttonPane.add(Box.createHorizontalGlue());
		jPanel1.add( buttonPane );

		jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.Y_AXIS));
		jPanel2.setBorder(new EtchedBorder());
		jPanel2.setPreferredSize(new Dimension(180,100));

		jPanelLabel2.setLayout(new BoxLayout(jPanelLabel2, BoxLayout.X_AXIS));
		jLabel2.setText( _i18n.getString("Selected") );
		jPanelLabel2.add(jLabel2);
		jPanelLabel2.add(Box.createHorizontalGlue());
		jPanel2.add(jPanelLabel2);

		jScrollPane2.setViewportView(dataList2);
		jPanel2.add(jScrollPane2);

		buttonPane2.setLayout(new BoxLayout(buttonPane2, BoxLayout.X_AXIS));
		buttonPane2.add(Box.createHorizontalGlue());
		buttonPane2.add(addButton);
		jPanel2.add(buttonPane2);

		jPanelAll.setLayout(new BoxLayout(jPanelAll, BoxLayout.Y_AXIS));
		jPanelAll.setPreferredSize(new Dimension(181,220));
		jPanelAll.add(jPanel1, BorderLayout.NORTH);
		jPanelAll.add(jPanel2, BorderLayout.SOUTH);

		getContentPane().add(jPanelAll, BorderLayout.NORTH);

		setTitle( _i18n.getString("Title") );
	}

	/**
	 * The size read before adding equals the new element's index, so the appended name is
	 * selected; with 3 names the new one lands at index 3 and index 3 is selected.
	 */
	public void UpdateList(String name)
	{
		int index = dataList.getSelectedIndex();
		int size = listModel.getSize();

		listModel.addElement(name);

		dataList.setSelectedIndex(size);

	}
	/**
	 * Replaces the whole second list, and a null vector leaves it empty.
	 */
	public void updateObjects(Vector _ssObjects)
	{

		listModel2.clear();
		if (_ssObjects == null)
			return;
		Enumeration e = _ssObjects.elements();
		while(e.hasMoreElements()){
			listModel2.addElement(e.nextElement());
		}
	}
	/**
	 * DefaultListModel.indexOf gives -1 when the object is not a favorite.
	 */
	public int getSelectedIndex(Object o)
	{
		return listModel.indexOf(o);
	}

	public void resetCurrentList()
	{
		listModel2.clear();
	}

	/**
	 * Clearing first means a name that is not in the list leaves nothing selected, and a found
	 * name is also scrolled into view.
	 */
	public void setSelectedName(String selectedValue)
	{
		dataList.clearSelection();
		dataList.setSelectedValue(selectedValue,true);
	}
	public Object getSelectedName()
	{
		return dataList.getSelectedValue();
	}
	/**
	 * Every element is cast to String, so a non-string in the favorites model throws
	 * ClassCastException; the array always has the model's size.
	 */
	public String[] getNamesFromList()
	{
		Enumeration objList = listModel.elements();
		int max = listModel.size();
		String[] list = new String[max];
		int i = 0;
		while( objList.hasMoreElements() ) {
			list[i] = (String)objList.nextElement();
			i++;
		}

		return list;
	}
	/**
	 * Same as getNamesFromList but for the second list; RemoveListener uses it to look for the
	 * removed name.
	 */
	public String[] getNamesFrom2List()
	{
		Enumeration objList = listModel2.elements();
		int max = listModel2.size();
		String[] list = new String[max];
		int i = 0;
		while( objList.hasMoreElements() ) {
			list[i] = (String)objList.nextElement();
			i++;
		}

		return list;
	}
	/**
	 * Rename and Remove are enabled exactly while a favorite is selected, including after a
	 * removal changes the selection.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		Object obj  = dataList.getSelectedValue();
		if(obj == null)
		{
			renameButton.setEnabled(false);
			removeButton.setEnabled(false);
		}
		else
		{
			renameButton.setEnabled(true);
			removeButton.setEnabled(true);
		}
	}
	/**
	 * With multiple selection this is the lowest selected index in the second list, or -1 when
	 * none is selected.
	 */
	public int getSelectedIndexStyle()
	{
		return dataList2.getSelectedIndex();
	}
	public int getSelectedIndex()
	{
		return dataList.getSelectedIndex();
	}

	/**
	 * The entry at index is skipped so a name may be renamed to itself; with favorites [A, B] and
	 * index 0, "A" gives false and "B" gives true. Matching is exact and case sensitive.
	 */
	public boolean isOnList(String name, int index)
	{
		String[] list = getNamesFromList();
		for(int i = 0; i < list.length; i++)
		{
			if(i != index)
			{
				if( list[i].equals(name))
					return true;
			}
		}
		return false;
	}

	// Listener for the Add button
	class AddListener implements ActionListener
	{

      /**
       * The button is disabled and the mod's flag cleared even when the mod call throws; the
       * exception is only printed.
       */
      public void actionPerformed(ActionEvent e)
      {
      	try
 			{
         	_mod.handleAddActionFired(null);
 			}
 			catch (Exception ex)
 			{
         	System.out.println("Stack trace in SaveStyleWnd::AddListener()");
				ex.printStackTrace();
	    	}
		  	_mod.showAddButton = false;
			addButton.setEnabled(false);
      }

	}
	class AddStyleListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// An open dialog browses folders for the user to pick a resource.
			FolderFetcher ff = new FolderFetcher(_core, _mod);
			OpenDialog odlg = new OpenDialog(ff);
			odlg.setTitle("Select Styles");
			odlg.setName("Open Styles");
			odlg.centerOnCoreWnd();
			int result = odlg.showDlg();
			// Only OK_SELECTED from showDlg is treated as a confirmed choice.
			if ( result == OpenDialog.OK_SELECTED ) {
				ResourceInfo newRi = odlg.getSelectedItem();
       			if (newRi != null)
       			{
					try
					{
       					// Only a resource whose MIME type equals the storable stylesheet type is
       					// added; any other choice is ignored without a message, and a checked
       					// exception here is printed and the choice dropped.
       					if ((newRi.getResourceMIMETypeRef()).equals(new MIMEType("x-cmapstylesheet/x-storable")))
					  		_mod.addResourceInfo(newRi);
					}
					catch (InvalidParameterXcp ipX)
					{
						ipX.printStackTrace();
					}


				}

     		}

		}
	}
	// Listener for the Rename button
	class RenameListener implements ActionListener
	{
     public void actionPerformed(ActionEvent e)
	  {

		// Rename is only enabled with a selection, so this is the favorite being renamed, and it
		// pre-fills the input field.
		Object name = dataList.getSelectedValue();

		String inputValue;
		String selectedValue;
		JOptionPane jp = new JOptionPane(_i18n.getString("ReNameStyle"),
		                                                      JOptionPane.QUESTION_MESSAGE,
		                                                      JOptionPane.OK_CANCEL_OPTION);

		jp.setWantsInput(true);
		jp.setInitialSelectionValue(name);

		JDialog dlg = jp.createDialog(null, _i18n.getString("ReNameStyleTitle"));
		dlg.setResizable(false);
		SysUtils.safelySetVisible(dlg, true);

		Object obj = jp.getInputValue();
		// Closing or cancelling the dialog leaves no input value, which ends the rename with
		// nothing changed.
		if(obj == null || obj == JOptionPane.UNINITIALIZED_VALUE)
		  return;
		 inputValue = (String)obj;
		 // Trimming makes " A " collide with "A" in the duplicate check and turns an all-blank
		 // entry into an empty name, which is rejected.
		 inputValue = inputValue.trim();

		int size = listModel.getSize();
		int index = dataList.getSelectedIndex();
		boolean isOnList = isOnList(inputValue,index);

		if(!inputValue.equals("") && !isOnList)
	    {
			selectedValue = (String)dataList.getSelectedValue();
			// The container is emptied on every rename, so it holds at most the one buffered
			// stylesheet stored below.
			_mod._ssContainer.clear();
			// If the selected StyleSheet is in the _ssBuffer, to save changes
			// We only add new Name, we don't generate a new StyleSheet.
			String tempName1 = (String)listModel.getElementAt(index);
			String tempName2 = _mod.getResourceInfo(index).getResourceName();
		 	// The buffered stylesheet is kept only while the list name still matches the
		 	// resource's name at the same index, keyed by server, project and resource ids
		 	// concatenated.
		 	if (_mod._ssBuffer != null && tempName1.equals(tempName2)) {
				ResourceInfo ri = (ResourceInfo)_mod._resourceInfo.get(index);

				String key = new String(ri.getCachedServerId().toString()+ri.getCachedProjectId().toString()+ri.getResourceId().toString());

				_mod._ssContainer.put(key,_mod._ssBuffer);
			}

			// The resource info is renamed first, then the list entry is replaced. Selecting the
			// inserted copy before removing the old entry keeps a selection, so Rename and Remove
			// stay enabled; with [A, B] renaming index 0 to C gives [A, C, B], then [C, B] with C
			// selected.
			_mod.getResourceInfo(index).setResourceName(inputValue);
			// add it to the list after the old entry.
			listModel.insertElementAt(inputValue, index+1);
			// set the new index selected
			dataList.setSelectedIndex(index+1);
			// remove the old object in the list
			listModel.remove(index);
	    }
	    else
	    {
			Toolkit toolkit;
			toolkit = Toolkit.getDefaultToolkit();
			toolkit.beep();

			jp = new JOptionPane(_i18n.getString("InvalidString") + "\r\n   '" + inputValue + "'",
      		                     JOptionPane.ERROR_MESSAGE,
		                     JOptionPane.DEFAULT_OPTION);

			dlg = jp.createDialog(null, _i18n.getString("InvalidTitle"));
			dlg.setResizable(false);
			SysUtils.safelySetVisible(dlg, true);
			// A duplicate name reopens the rename dialog by calling this method again, so the user
			// retries until a valid name or cancel; an empty name just ends after the error.
			if(isOnList)
	   			actionPerformed(e);
		 }
	  }
	}

	// Listener for the Remove Button
	class RemoveListener implements ActionListener
	{
      public void actionPerformed(ActionEvent e)
      {
		// The button is enabled only with a selection, so index is a real position.
		int index = dataList.getSelectedIndex();

		String s = (String)dataList.getSelectedValue();

		// The list entry and the mod's resource info are removed at the same index to keep them
		// aligned.
		listModel.remove(index);
		_mod._resourceInfo.remove(index);

		int size = listModel.getSize();

		if (size == 0)
		{	//Nobody's left, disable firing.
	    	removeButton.setEnabled(false);
	    	renameButton.setEnabled(false);
		}
		else
		{ //Select an index.
	    	// Removing the last entry moves the selection back one; with 3 entries, removing index
	    	// 2 leaves size 2 and selects index 1.
	    	if (index == listModel.getSize())
	    	{	//removed item in last position
				index--;
	    	}
     	dataList.setSelectedIndex(index);
		}
		// If the removed name still appears in the selected list, Add is enabled again and the
		// mod's flag set to match.
		String[] list = getNamesFrom2List();

		for(int i = 0; i < list.length; i++)
		{
			if(list[i].equals(s))
			{
				addButton.setEnabled(true);
				_mod.showAddButton = true;
			}
		}
	  }
	}

   private SaveStyleMod _mod = null;
	private SaveStyleWnd _thisWnd = null;
   private CoreWnd _coreWnd = null;
   private Core _core;
   private I18N _i18n;

   /**
    * These values must equal the constants in dropJList, whose constructor switches on them to
    * decide drag and drop behaviour.
    */
   private static final int DRAG = 1;
	private static final int DROP = 2;
	private static final int DRAG_DROP = 3;

	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JLabel jLabel2;
	private JLabel jLabel1;
	private JPanel buttonPane2;
	private JPanel buttonPane;
	private JPanel jPanel2;
	private JPanel jPanel1;
	private JPanel jPanelAll;
	private JPanel jPanelLabel1;
	private JPanel jPanelLabel2;
	/**
	 * Unlike the other buttons this one is protected, so classes in the package can reach it.
	 */
	protected   JButton addButton;
	private   JButton renameButton;
	private   JButton removeButton;
	private   JButton addStyleButton;
	private   dropJList dataList;
	private   DefaultListModel listModel;
	private   dropJList dataList2;
	private   DefaultListModel listModel2;
}
