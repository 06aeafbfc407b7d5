/*
 * Builds a fixed-size search bar painted over a background image: a magnifying-glass label that
 * opens a popup of search scopes and filters, an autocompleting editable combo box for the query,
 * and a stop label that doubles as a busy animation. Enter or a committed edit in the box calls
 * runQuery on every registered QueryPanelListener, and clicking the stop label calls stopQuery.
 * Callers read the query with getQuery and the scope checkboxes by looking them up in the popup by
 * label, while one SymItem per submenu keeps its "All" item exclusive. A timer alternates the stop
 * label's two loading icons between a start and a stop call.
 */
package nlk.SearchTab;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.Timer;

import nlk.indexer.PropSidePanel;

public class QueryPanel extends JPanel implements ActionListener, ItemListener {
	/**
	 * Background image; its width and height fix the panel's minimum and maximum size and the
	 * combo box size.
	 */
	ImageIcon _bg;
	JComboBox _tf;
	JLabel _stop,_mag;


	JPopupMenu _magMenu;
	JCheckBoxMenuItem[] _fieldMenuItems;
	JCheckBoxMenuItem[] _typeMenuItems;
	ImageIcon _searchingIcon1,_searchingIcon2;
	public static final int ONE_SECOND = 1000;

	/**
	 * Fires every 250 ms to swap the stop label between the two loading icons; replaced by a new,
	 * unstarted Timer each time a stop method runs.
	 */
	Timer _timer;
	boolean _stopTimer = false;
	/**
	 * Tracks which loading icon is shown; it is not reset on stop, so the next animation resumes
	 * from the last icon.
	 */
	private boolean _oneShowing = true;

	/**
	 * QueryPanelListener instances in registration order; a listener added twice is notified
	 * twice.
	 */
	private Vector _qpListeners = new Vector ();

	public QueryPanel()
	{
		Class c = PropSidePanel.class; // arbitrary Class in this Jar
		URL blankUrl = c.getResource("images/icons/searchFieldBlank.gif");
		URL magUrl = c.getResource("images/icons/magGlass.gif");
		URL loading1Url = c.getResource("images/icons/loading1.gif");
		URL loading2Url = c.getResource("images/icons/loading2.gif");
		_searchingIcon1 = new ImageIcon(loading1Url);
		_searchingIcon2 = new ImageIcon(loading2Url);

		setBackground(Color.WHITE);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setOpaque(false);
		_bg = new ImageIcon(blankUrl);
		int h =_bg.getIconHeight();
		int w=_bg.getIconWidth();
		System.out.println("Icon is " + w + ", " + h );
		// The panel is pinned to the background image size; the combo box below is 60 pixels
		// narrower and 7 shorter than the image.
		setMinimumSize(new Dimension(w,h));
		setMaximumSize(new Dimension(w,h));

		// Query text field
		String[] samples = {"carl rogers", "analogy", "mapping", "business"};
		_tf = new JComboBox(samples);
		_tf.setEditable(true);
		_tf.setBorder(null);
		_tf.setOpaque(false);
		_tf.addKeyListener(new lSymKey());
		_tf.setMinimumSize(new Dimension(w-60,h-7));
		_tf.setMaximumSize(new Dimension(w-60,h-7));
		_tf.setAlignmentY(0.5f);
		// Autocompletion selects model items, which fires "comboBoxChanged" actions that
		// QueryActionListener ignores, so completing text alone does not start a query.
		AutoCompleteDecorator.decorate(_tf);
		_tf.addActionListener(new QueryActionListener());

		// Magnifying glass pop up menu
		_magMenu = new JPopupMenu();

		// Local, Places and Web start checked and Selection unchecked. These labels are the keys
		// that getMagComponent, the set methods and the search methods look up, so renaming one
		// breaks those lookups.
		JMenuItem menuItem = new JCheckBoxMenuItem("Local");
		menuItem.addItemListener(this);
		menuItem.setSelected(true);
		_magMenu.add(menuItem);

		menuItem = new JCheckBoxMenuItem("Places");
		menuItem.addItemListener(this);
		menuItem.setSelected(true);
		_magMenu.add(menuItem);

		menuItem = new JCheckBoxMenuItem("Selection");
		menuItem.addItemListener(this);
		_magMenu.add(menuItem);

		menuItem = new JCheckBoxMenuItem("Web");
		menuItem.addItemListener(this);
		menuItem.setSelected(true);
		_magMenu.add(menuItem);

		_magMenu.add(new JSeparator());

		menuItem = new JMenuItem("Add Condition");
		menuItem.addActionListener(this);
		_magMenu.add(menuItem);

		// Searchable fields
		_fieldMenuItems = new JCheckBoxMenuItem[8];
		_fieldMenuItems[0] = new JCheckBoxMenuItem("All");
		_fieldMenuItems[1] =  new JCheckBoxMenuItem("Title");
		_fieldMenuItems[2]=  new JCheckBoxMenuItem("concept");
		_fieldMenuItems[3] = new JCheckBoxMenuItem("linking phrase");
		_fieldMenuItems[4] = new JCheckBoxMenuItem("Description");
		_fieldMenuItems[5] = new JCheckBoxMenuItem("Hidden Comment");
		_fieldMenuItems[6] = new JCheckBoxMenuItem("Displayed Comment");
		_fieldMenuItems[7] = new JCheckBoxMenuItem("Keywords");

		SymItem lSymItem = new SymItem(_fieldMenuItems);
		JMenu fieldMenu = new JMenu("Fields");
		for(int i=0; i<_fieldMenuItems.length; i++)
		{
			JCheckBoxMenuItem fieldMenuItem = _fieldMenuItems[i];
			fieldMenuItem.addItemListener(lSymItem);
			fieldMenu.add(fieldMenuItem);
		}

		_typeMenuItems = new JCheckBoxMenuItem[13];
		_typeMenuItems[0] = new JCheckBoxMenuItem("All");
		_typeMenuItems[1] = new JCheckBoxMenuItem("Concept Map");
		_typeMenuItems[2] = new JCheckBoxMenuItem("Project");
		_typeMenuItems[3] = new JCheckBoxMenuItem("Discussion Thread");
		_typeMenuItems[4] = new JCheckBoxMenuItem("Image");
		_typeMenuItems[5] = new JCheckBoxMenuItem("PDF");
		_typeMenuItems[6] = new JCheckBoxMenuItem("Word");
		_typeMenuItems[7] = new JCheckBoxMenuItem("Movie");
		_typeMenuItems[8] = new JCheckBoxMenuItem("Sound");
		_typeMenuItems[9] = new JCheckBoxMenuItem("Knowledge Model");
		_typeMenuItems[10] = new JCheckBoxMenuItem("Soup");
		_typeMenuItems[11] = new JCheckBoxMenuItem("Text File");
		_typeMenuItems[12] = new JCheckBoxMenuItem("Proposition");

		SymItem tSymItem = new SymItem(_typeMenuItems);
		JMenu typeMenu = new JMenu("Result Type");
		for(int i=0; i<_typeMenuItems.length; i++)
		{
			JCheckBoxMenuItem typeMenuItem = _typeMenuItems[i];
			typeMenuItem.addItemListener(tSymItem);
			typeMenu.add(typeMenuItem);
		}

		// Selected after the listeners are attached, so the SymItem handler runs and unchecks the
		// rest, which are already unchecked.
		_fieldMenuItems[0].setSelected(true);
		_typeMenuItems[0].setSelected(true);

		_magMenu.add(fieldMenu);
		_magMenu.add(typeMenu);

		_magMenu.setMaximumSize(new Dimension(30,0));
		_magMenu.setMinimumSize(new Dimension(30,0));

		_mag = new JLabel();
		_mag.setIcon(new ImageIcon(magUrl));
		_mag.setMinimumSize(new Dimension(30,0));
		// Press and release both show the popup at the pointer, so a single click opens it.
		_mag.addMouseListener(new PopupListener(_magMenu));

		_stop = new JLabel();
		// The first loading icon matches _oneShowing starting true, so the first timer tick
		// switches to the second icon.
		_stop.setIcon(new ImageIcon(loading1Url));
		_stop.addMouseListener(new SymMouse());


		add( Box.createRigidArea (new Dimension( 10, 30 ) ) );
		add(_mag);
		add(_tf);
		add(Box.createRigidArea(new Dimension( 7, 0 ) ));
		add(_stop);

		CreateTimer();

	}

	public String getQuery()
	{
		return _tf.getSelectedItem().toString();
	}

	/**
	 * Builds a fresh Timer each time; a stopped one is discarded rather than restarted.
	 */
	private void CreateTimer()
	{
		_timer = new Timer(250, new ActionListener()
				{
			public void actionPerformed(ActionEvent evt)
			{
				if (_oneShowing)
				{
					_stop.setIcon(_searchingIcon2);
					_oneShowing = false;
				}
				else
				{
					_stop.setIcon(_searchingIcon1);
					_oneShowing = true;
				}

				if(_stopTimer)
					_timer.stop();
			}
				});
	}

	public void rp()
	{
		System.out.println("In RP");
		repaint();
	}

	public void startSearchingThread()
	{
		System.out.println("Starting spinIcon" );
		// startSearchingThread and startProgress do the same thing, and both stop methods act on
		// the shared _timer, so either stop ends an animation started by either start.
		_timer.start();
	}

	public void stopSearchingThread()
	{
		System.out.println("Done spinning icon" );
		_timer.stop();
		// Stopping leaves whichever icon was last shown on the stop label.
		CreateTimer();
	}

	// Logs selection changes of the search scope items
	public void itemStateChanged(ItemEvent e)
	{
		Object o = e.getItem();
		if(o instanceof JCheckBoxMenuItem)
		{
			JCheckBoxMenuItem j = (JCheckBoxMenuItem) o;
			String label = j.getText();
			System.out.print(label);
			if(j.isSelected()) System.out.println(" is selected");
			else System.out.println(" is not selected");
		}
	}

	class PopupListener extends MouseAdapter {
		JPopupMenu popup;

		PopupListener(JPopupMenu popupMenu) {
			popup = popupMenu;
		}

		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			popup.show(e.getComponent(),
					e.getX(), e.getY());
		}
	}
	/**
	 * Only the "Add Condition" item is registered here; the handler prints the source item's
	 * label. The cast assumes the source is a JMenuItem.
	 */
	public void actionPerformed(ActionEvent e) {
		JMenuItem source = (JMenuItem)(e.getSource());
		String s = "Action event detected."
			+ "\n"
			+ "   Event source: " + source.getText();
		System.out.println(s);
	}

	/**
	 * Unlike SymItem, this clears every item, "All" included, when "All" is checked, leaving
	 * nothing checked; if "All" is unchecked nothing changes.
	 */
	public void resetMenuItems(JCheckBoxMenuItem[] list)
	{
		//If the "All" box is selected, unselect every item
		if (list[0].isSelected())
		{
			for(int i=0; i<list.length; i++)
			{
				JCheckBoxMenuItem item = list[i];
				item.setSelected(false);
			}
		}
	}

	// return selected menu items in drop down
	public Vector getSelected(JCheckBoxMenuItem[] list)
	{
		// Collects labels rather than items, in list order; for a list kept by SymItem with "All"
		// checked, the result is just "All".
		Vector res = new Vector();
		System.out.println("looking at selections");
		for (int i=0; i<list.length; i++)
		{
			if(list[i].isSelected())
			{
				System.out.println("Selected " + list[i].getText());
				res.add(list[i].getText());
			}
		}
		return res;
	}



	/**
	 * Recomputed from the background image on each call, so layouts that honour minimum and
	 * maximum sizes keep the panel at the image size.
	 */
	public Dimension getMaximumSize()
	{
		int h = _bg.getIconHeight();
		int w = _bg.getIconWidth();
		return new Dimension (w,h);
	}

	public Dimension getMinimumSize()
	{
		int h = _bg.getIconHeight();
		int w = _bg.getIconWidth();
		return new Dimension (w,h);
	}


	/**
	 * The image is drawn first; because the panel is not opaque, super.paintComponent does not
	 * fill the background over it.
	 */
	protected void paintComponent(Graphics g)
	{
		g.drawImage(_bg.getImage(), 0,0,this);
		super.paintComponent(g);
	}

	/**
	 * Example on the field list: checking Title while All is checked unchecks All; unchecking
	 * Title when nothing else is checked rechecks All; checking All unchecks Title and every other
	 * field.
	 */
	class SymItem implements ItemListener
	{
		// Keeps "All" (first item) exclusive of the other items
		JCheckBoxMenuItem[] list;

		public SymItem(JCheckBoxMenuItem[] item)
		{
			list = item;
		}

		public void itemStateChanged(ItemEvent event)
		{
			Object object = event.getSource();
			// Compared by identity with the first element of the array this instance guards.
			if (object==list[0])
				allBox_itemStateChanged(event);
			else
				checkBox_itemStateChanged(event);
		}

		void checkBox_itemStateChanged(ItemEvent event)
		{
			checkBox_itemStateChanged_Interaction1(event);
		}

		void checkBox_itemStateChanged_Interaction1(ItemEvent event)
		{
			//If any of the other boxes other than "All" are selected, unselect All
			Object object = event.getSource();
			// setSelected(false) on All fires this listener again, which takes the allBox path and
			// does nothing because All is now unchecked.
			if (((JCheckBoxMenuItem) object).isSelected())
			{
				list[0].setSelected(false);
			}  // if nothing is selected, select All so we avoid empty set
			boolean anySelected =false;
			for (int i=0;i<list.length;i++)
			{
				if(list[i].isSelected())
					anySelected = true;
			}
			if (!anySelected)
				list[0].setSelected(true);
		}


		void allBox_itemStateChanged(ItemEvent event)
		{
			allBox_itemStateChanged_Interaction1(event);
		}

		void allBox_itemStateChanged_Interaction1(ItemEvent event)
		{
			//If the "All" box is selected, unselect all of the others
			if (list[0].isSelected())
			{
				for(int i=1; i<list.length; i++)
				{
					JCheckBoxMenuItem item = list[i];
					item.setSelected(false);

				}
				// Reasserted after the loop; each uncheck above re-enters checkBox handling, which
				// finds All still checked and leaves it.
				list[0].setSelected(true);
			}

		}

	}


	/**
	 * Attached to the stop label in the constructor; a click on that label calls stopQuery on
	 * every listener.
	 */
	class SymMouse extends java.awt.event.MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			super.mousePressed(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			super.mouseReleased(e);
		}

		public void mouseClicked(java.awt.event.MouseEvent e)
		{
			// When the source is the magnifying-glass label, the popup is toggled at a point 20
			// pixels below the label's screen position.
			if ((e.getSource()).equals(_mag))
			{
				System.out.println("You click on the mag glass");
				Point p = _mag.getLocationOnScreen();
				p.translate(0,20);
				_magMenu.setLocation(p);
				_magMenu.setVisible(!_magMenu.isVisible());
			}
			else if ((e.getSource()).equals(_stop))
			{
				System.out.println("You clicked on stop");
				notifyListeners("stop");
			}
			super.mouseClicked(e);
		}

		public void mouseEntered(java.awt.event.MouseEvent e)
		{
			super.mouseEntered(e);
		}

		public void mouseExited(java.awt.event.MouseEvent e)
		{
			super.mouseExited(e);
		}
	}




	/**
	 * Listens on the combo box component and forwards typed keys from it to queryField_keyTyped.
	 */
	class lSymKey extends java.awt.event.KeyAdapter
	{
		public void keyTyped(java.awt.event.KeyEvent event)
		{
			Object object = event.getSource();
			if (object==_tf)
				queryField_keyTyped(event);
		}
	}


	void queryField_keyTyped(KeyEvent event)
		{
	// A typed Enter reports '\n' as its key char, which starts a query.
	if (event.getKeyChar() == '\n')
	{
		notifyListeners("start");
	}
		}

	/*********************************************************************
	 * Register a listener that is notified when a query is started or stopped
	 * from this panel.
	 *******************************************************************/
	public void addListener(QueryPanelListener qpl)
	{
		_qpListeners.add(qpl);
	}

	// Pass "start" or "stop" on to all registered listeners
	public void notifyListeners(String msg)
	{
		// Only the exact strings "start" and "stop" act; any other message is ignored.
		Enumeration e=  _qpListeners.elements();

		while(e.hasMoreElements())
		{
			QueryPanelListener qpl = (QueryPanelListener) e.nextElement();
			if(msg.equals("start"))
				qpl.runQuery();
			else if(msg.equals("stop"))
				qpl.stopQuery();
		}
	}

	/*********************************************************************
	 * Starts the query when an edit of the combo box is committed.
	 *******************************************************************/
	class QueryActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			String command = e.getActionCommand();
			// The combo box sends "comboBoxEdited" when its editor commits and "comboBoxChanged"
			// on selection changes; only the first starts a query.
			if (command.equals("comboBoxEdited"))
			{
				notifyListeners("start");
			}
		}
	}

	public void startProgress() {
		System.out.println("Starting spinIcon");
		_timer.start();
	}

	public void stopProgress() {
		System.out.println("Done spinning icon");
		_timer.stop();
		CreateTimer();
	}

	/**
	 * Get a menu item in the magnifying glass menu based on its label
	 */
	public MenuElement getMagComponent(String itemLabel)
	{
		// getSubElements lists only the popup's direct menu elements, so items inside the Fields
		// and Result Type submenus, including their "All" items, are never matched. The JSeparator
		// is not a MenuElement and is skipped.
		MenuElement[] comps = _magMenu.getSubElements();
		for(int i=0;i<comps.length;i++)
		{
			if(comps[i] instanceof JMenuItem)
			{
				JMenuItem mi = (JMenuItem) comps[i];

				String s = mi.getText();
				if(s!=null)
				{
					// The first exact, case-sensitive label match wins.
					if(s.equals(itemLabel))
						return comps[i];
				}
			}

		}
		return null;

	}

	/**
	 * Returns false without changing anything when no top-level item has the label; setting the
	 * checkbox fires itemStateChanged, which logs the change.
	 */
	public boolean setLocal(boolean searchHere)
	{
		JCheckBoxMenuItem localMenuItem = (JCheckBoxMenuItem) getMagComponent("Local");
		if(localMenuItem != null)
		{
			localMenuItem.setSelected(searchHere);
			return true;
		}
		return false;
	}

	public boolean setPlaces(boolean searchHere)
	{
		JCheckBoxMenuItem placesMenuItem = (JCheckBoxMenuItem) getMagComponent("Places");
		if(placesMenuItem != null)
		{
			placesMenuItem.setSelected(searchHere);
			return true;
		}
		return false;
	}

	public boolean setWeb(boolean searchHere)
	{
		JCheckBoxMenuItem webMenuItem = (JCheckBoxMenuItem) getMagComponent("Web");
		if(webMenuItem != null)
		{
			webMenuItem.setSelected(searchHere);
			return true;
		}
		return false;
	}

	/**
	 * Is Local checked in magMenu?
	 */
	public boolean searchLocal()
	{
		// An unknown label is logged and read as unchecked.
		JCheckBoxMenuItem mi = (JCheckBoxMenuItem) getMagComponent("Local");
		if(mi!=null)
			return mi.isSelected();
		else
		{
			System.out.println("Could not find menu item Local");
			return false;
		}

	}
	public boolean searchPlaces()
	{
		JCheckBoxMenuItem mi = (JCheckBoxMenuItem) getMagComponent("Places");
		if(mi!=null)
			return mi.isSelected();
		else
		{
			System.out.println("Could not find menu item Places");
			return false;
		}

	}

	public boolean searchWeb()
	{
		JCheckBoxMenuItem mi = (JCheckBoxMenuItem) getMagComponent("Web");
		if(mi!=null)
			return mi.isSelected();
		else
		{
			System.out.println("Could not find menu item Web");
			return false;
		}

	}

	/**
	 * Reads the Selection checkbox, which starts unchecked.
	 */
	public boolean isSearchRestricted()
	{
		JCheckBoxMenuItem mi = (JCheckBoxMenuItem) getMagComponent("Selection");
		if(mi!=null)
			return mi.isSelected();
		else
		{
			System.out.println("Could not find menu item Selection");
			return false;
		}
	}

}
