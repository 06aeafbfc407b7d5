package nlk.resourceTracker.gui;

import core.util.I18N;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ResourceSelectionSidePanel extends JPanel implements ItemListener
{
	/**
	 * Constructs a new ResourceSelectionSidePanel given the parent resource tracker window
	 * 
	 * @param rtWnd The parent resource tracker window
	 */
	public ResourceSelectionSidePanel(ResourceTrackerWnd rtWnd)
	{
		if (rtWnd == null)
			throw new NullPointerException("wnd");
			
		_rtWnd = rtWnd;
		// The I18N bundle is shared by every panel and is created on first use.
		if (_I18N == null)
			_I18N = new I18N(BUNDLE_PATH);
			
		initPanel();
	}

	/**
	 * Initialize the ResourceSelectionSidePanel
	 */
	private void initPanel()
	{
		// Create the new JCheckBox's
		initCheckBoxes();
		// Add the JCheckBox's to the panel
		addCheckBoxes();
		// Create the submit button
		_submitButton = new JButton(_I18N.getString("Button_Submit"));
		_submitButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
 				// Index 0 must remain the "all" box; when it is checked, the type list is passed
 				// as null and the second argument is true.
 				if (((JCheckBox)_checkBoxes.get(0)).isSelected() )
 					_rtWnd.loadTrackedEntryTableData(null, true);
 				else {
 					ArrayList resourceTypes = new ArrayList();
					// Starting at 1 skips the "all" box. If no type is selected, nothing is
					// loaded.
					for (int i=1; i<_checkBoxes.size(); i++)
					{
						JCheckBox box = (JCheckBox)_checkBoxes.get(i);
						if (box.isSelected()) {
							resourceTypes.add(box.getActionCommand());
						}
					}
					if (resourceTypes.size() > 0)
						_rtWnd.loadTrackedEntryTableData(resourceTypes, false);
 				}
			}
		});

		// Add the button to the panel
		add(_submitButton);
	
		// Add a titled border to the panel
		TitledBorder titled =
    		BorderFactory.createTitledBorder(_I18N.getString("Titled_Border_Label_ResourceTypes"));
    	setBorder(titled);
	}
	
	/**
	 * Add the JCheckBox's to the panel 
	 */
	private void addCheckBoxes()
	{
		// A GridLayout with zero rows and one column stacks the boxes in a single column, and the
		// submit button is added last beneath them.
		setLayout(new GridLayout(0,1));
        Iterator iter = _checkBoxes.iterator();
        while (iter.hasNext())
        {
        	add((JCheckBox)iter.next());
        }
	}
	
	/**
	 * Initialize the JCheckBox's
	 */
	private void initCheckBoxes()
	{
		// CHECKBOX_NUM is only the starting capacity; sixteen boxes are added, so the list grows
		// once.
		_checkBoxes = new ArrayList(CHECKBOX_NUM);
		
		// The order matters: "all" must be first because other code uses index 0 and loops from 1.
		createCheckBox(_I18N.getString("Check_Box_Label_All"), "all", false);
		createCheckBox(_I18N.getString("Check_Box_Label_Audio"), "audio", false);
		// Only "cmap" starts checked, which is why _checkedCounter starts at 1. A new box that
		// starts checked needs a matching change to that initial count.
		createCheckBox(_I18N.getString("Check_Box_Label_Cmaps"), "cmap", true);
		createCheckBox(_I18N.getString("Check_Box_Label_DiscussionThreads"), "discussionThread", false);
		createCheckBox(_I18N.getString("Check_Box_Label_Images"), "image", false);
		createCheckBox(_I18N.getString("Check_Box_Label_KnowledgeSoups"), "soup", false);
		createCheckBox(_I18N.getString("Check_Box_Label_MSWordDocs"), "msword", false);
		createCheckBox(_I18N.getString("Check_Box_Label_PDFFiles"), "pdf", false);
		createCheckBox(_I18N.getString("Check_Box_Label_Shortcuts"), "alias", false);
		createCheckBox(_I18N.getString("Check_Box_Label_StyleSheets"), "styleSheet", false);
		createCheckBox(_I18N.getString("Check_Box_Label_StyleSheetGroups"), "styleSheetGroup", false);
		createCheckBox(_I18N.getString("Check_Box_Label_Text"), "text", false);
		createCheckBox(_I18N.getString("Check_Box_Label_Unknown"), "unknown", false);
		createCheckBox(_I18N.getString("Check_Box_Label_URLs"), "url", false);
		createCheckBox(_I18N.getString("Check_Box_Label_Video"), "movie", false);
		createCheckBox(_I18N.getString("Check_Box_Label_XMLFiles"), "xml", false);		
	}
	
	/**
	 * Creates a new JCheckBox and adds a item listener to it.
	 * 
	 * @param text 		The text for the checkbox
	 * @param aCommand	The action command type for the checkbox
	 * @param checked	Whether the checkbox is checked
	 */
	private void createCheckBox(String text, String aCommand, boolean checked)
	{
 		JCheckBox box = new JCheckBox(text);
 		box.setActionCommand(aCommand);
 		box.setSelected(checked);
 		// The listener is added before the box is added to the list, and setSelected is called
 		// before the listener is attached, so the initial state does not change the counter.
 		box.addItemListener(this);
 		_checkBoxes.add(box);	
	}

	/** 
	 * Listen for changes to the checkboxes
	 * 
	 * @param e ItemEvent
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		Object source = e.getItemSelectable();
		JCheckBox box = (JCheckBox)source;
		if (box.getActionCommand().equals("all"))
		{
			boolean enable = true;
			if (box.isSelected()) {
				enable = false;
				// Checking "all" counts as one checked box and disables the others, but their own
				// checked states and counts are left as they were.
				_checkedCounter++;
			}
			else
				_checkedCounter--;
				
			for (int i=1; i<_checkBoxes.size(); i++)
			{
				JCheckBox nextBox = (JCheckBox)_checkBoxes.get(i);
				nextBox.setEnabled(enable);
			}
		}
		else {
			if (box.isSelected())
				_checkedCounter++;
			else
				_checkedCounter--;
		}
		
		boolean enableButton = true;
		// The button is disabled only when no box, including "all", is checked.
		if (_checkedCounter == 0)
			enableButton = false;

		_submitButton.setEnabled(enableButton);
	}

	/** Used to track how many checkboxes are checked */
	private int _checkedCounter = 1;
	
	/** The gui submit button */
	private JButton _submitButton;
	
	/** The parent resource tracker window */
	private ResourceTrackerWnd _rtWnd;

	/** JCheckBox list */
	private ArrayList _checkBoxes;

	private static I18N _I18N;
	private final static String BUNDLE_PATH = 
		"nlk.resourceTracker.encodings.ResourceSelectionSidePanel";

	private final static int CHECKBOX_NUM = 15;
}
