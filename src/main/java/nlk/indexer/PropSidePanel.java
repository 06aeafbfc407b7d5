/*
 * Builds a search side panel with three parts: a search field drawn over a background image, a
 * breadcrumb combo of tree ancestors with an up button, and a table of results that can be dragged
 * out. A magnifier popup on the search field holds scope, field and type options. Pressing Enter
 * in the query combo starts the animated progress icon, adds the query to the combo's items and
 * calls startSearch. The scope getters read the popup's check boxes by their labels, while the
 * place, type and field restriction queries are fixed to report no restriction. Dragging a result
 * row loads its concept map through the private server and hands its graphical entities, root
 * concept first, to a TransferableProposition.
 */
package nlk.indexer;

import core.base.Core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.resio.PrivServer;
import nlk.util.CMapComponent;
import nlk.util.DragOverListener;

public class PropSidePanel extends BaseSearch implements DragOverListener, DragSourceListener, DragGestureListener {
  String _initialSpacing = "         ";
	BackgroundPanel _topPanel;
	DragSource _dragSource;
	private JComboBox _parentNodeBox;
	private JButton _upBtn;
	/**
	 * Tree whose root the breadcrumb combo replaces; it has to exist before createParentBox runs,
	 * because that method seeds the combo from its root.
	 */
	private JTree _componentShowing;

	/**
	 * Initializes all swing components and adds them to the panel.
	 */
	public PropSidePanel(Core c, core.base.Module m) {
		super(c,m);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// Rows are 80 pixels high so a CellTextArea cell has room for several lines; the table
		// also reports drags back to this panel through setUpDrag.
		_results = new ResultTable();
		_results.setUpDrag(this);
		_results.setShowGrid(false);
		_results.addMouseListener(generateMouseListener());
		_results.setRowHeight(80);
		_results.setDefaultRenderer(CellTextArea.class, new CellAreaRenderer());
		_rtm = new ResultTableModel(IndexerMod.getIndexerMod()._i18n);
		_results.setModel(_rtm);
		
		_topPanel = new BackgroundPanel();
		JScrollPane jsp = new JScrollPane(_results);
		// Order matters here: createComponentShowing must run before createParentBox, which reads
		// _componentShowing's model root and would fail on a null tree.
		createComponentShowing();
		JPanel boxPanel = createParentBox();
		JPanel boxtop=new JPanel();
		boxtop.setLayout(new BoxLayout(boxtop,BoxLayout.Y_AXIS));
		boxtop.add(boxPanel);
		boxtop.add(_topPanel);
		add(boxtop);
		add(jsp);
		
		setMinimumSize(new Dimension(255,100));
	    // The gesture recognizer sits on the panel itself with move as the only action;
	    // dragGestureRecognized then maps the drag origin to a row of _results.
	    _dragSource = new DragSource();
	    _dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
	}
  
	public void startProgress() {
		System.out.println("Starting spinIcon");
    // Starts the 250 ms timer that swaps the stop label between the two loading icons.
    _topPanel._timer.start();
	}

	public void stopProgress() {
		  System.out.println("Done spinning icon");  
      _topPanel._timer.stop();
      // The stopped timer is replaced by a new one from CreateTimer, so the next startProgress
      // starts a fresh Timer; _oneShowing is not reset, so the icon phase carries over.
      _topPanel.CreateTimer();
	}
	
  public MenuElement getMagComponent (String itemLabel) {
    // Linear search of the popup's top-level elements for the first menu item whose text equals
    // itemLabel; returns null when none matches. Items inside the Fields and Result Type submenus
    // are not searched, but the submenus themselves match by their own labels.
    MenuElement[] comps = _topPanel._magMenu.getSubElements();
    for (int i = 0; i < comps.length; i++) {
      if (comps[i] instanceof JMenuItem) {
        JMenuItem mi = (JMenuItem)comps[i];
        String s = mi.getText();
        if (s != null && s.equals(itemLabel))
        {
          return comps[i];
        }
      }
    }
    return null;
  }	

  public boolean setLocal(boolean searchHere) {
    // Each setter looks up its check box by label, sets it and reports whether the item was found;
    // the cast holds because Local, Places and Web are built as JCheckBoxMenuItem.
    JCheckBoxMenuItem localMenuItem = (JCheckBoxMenuItem)getMagComponent("Local");
    if (localMenuItem != null) {
      localMenuItem.setSelected(searchHere);
      return true;
    }
    return false;
  }
  public boolean setPlaces(boolean searchHere) {
    JCheckBoxMenuItem placesMenuItem = (JCheckBoxMenuItem)getMagComponent("Places");
    if (placesMenuItem != null) {
      placesMenuItem.setSelected(searchHere);
      return true;
    }
    return false;
  }
  public boolean setWeb(boolean searchHere) {
    JCheckBoxMenuItem webMenuItem = (JCheckBoxMenuItem)getMagComponent("Web");
    if (webMenuItem != null) {
      webMenuItem.setSelected(searchHere);
      return true;
    }
    return false;
  }
  public boolean searchLocal() {
    // Each getter returns the check box state for its label, or false after a console message when
    // the label is not in the popup. Local, Places and Web start selected.
    JCheckBoxMenuItem mi = (JCheckBoxMenuItem)getMagComponent("Local");
    if (mi != null) {
      return mi.isSelected();
    }
    else System.out.println("Could not find menu item Local");
    return false;
  }
  public boolean searchPlaces() {
    JCheckBoxMenuItem mi = (JCheckBoxMenuItem)getMagComponent("Places");
    if (mi != null) {
      return mi.isSelected();
    }
    else System.out.println("Could not find menu item Places");
    return false;
  }
  public boolean searchWeb() {
    JCheckBoxMenuItem mi = (JCheckBoxMenuItem)getMagComponent("Web");
    if (mi != null) {
      return mi.isSelected();
    }
    else System.out.println("Could not find menu item Web");
    return false;
  }
  public boolean isSearchRestricted() {
		// Selection is the one scope box built unselected, so this returns false until the user
		// checks it.
		JCheckBoxMenuItem mi = (JCheckBoxMenuItem)getMagComponent("Selection");
		if (mi != null) {
			return mi.isSelected();
		}
    else System.out.println("Could not find menu item Selection");
    return false;		
  }

  public void setSearchMsg(String msg) {
  
  }
  
  /**
   * @return The search phrase the user wants to search for.
   */
  public String getQuery() {
 	  // The query is whatever the combo currently holds as its selected item, converted with
 	  // toString(), or an empty string when nothing is selected.
 	  Object sel = _topPanel._tf.getSelectedItem();
 	  return sel == null ? "" : sel.toString();
  }
  /**
   * These restriction queries ignore the Fields and Result Type menus: each returns false, or a
   * new empty Vector on every call.
   */
  public boolean isPlacesRestriction() {
    return false;
  }
  public Vector getRestrictedLocations() {
    return new Vector();
  }
  public boolean isTypeRestricted() {
    return false;
  }
  public Vector getTypeRestrictions() {
    return new Vector();
  }
  public boolean isFieldRestricted() {
    return false;
  }
  public Vector getFieldRestrictions() {
    return new Vector();
  }
  public boolean isMyCmapsRestriction() {
  	return false;
  }
  public void createComponentShowing() {
    // JTree(Vector) shows each element as a child of a hidden root and turns the nested Vector
    // into a node with the children c, d and e; its model is a DefaultTreeModel, which the combo
    // listener casts to.
    Vector v = new Vector();
    v.add("a");
    v.add("b");
    Vector cv = new Vector();
    cv.add("c");
    cv.add("d");
    cv.add("e");
    v.add(cv);
    v.add("z");
    _componentShowing = new JTree(v);
  }
    
  
  public JPanel createParentBox() {
	  // The combo acts as a breadcrumb: index 0 holds the topmost ancestor and the last item holds
	  // the node currently shown as the tree root.
	  _parentNodeBox = new JComboBox();
	  _parentNodeBox.setRenderer(new ParentNodeCellRenderer());
	  _parentNodeBox.addItemListener(new ItemListener() {
		  public void itemStateChanged(ItemEvent ie) {
			  TreeNode vn = (TreeNode)_parentNodeBox.getSelectedItem();
			  if (vn == null) 
				  return;
			  JTree t = _componentShowing;
			  
			  // Synchronize the selected item with the tree display.
			  if (vn != t.getModel().getRoot()) {
				  DefaultTreeModel dtm = (DefaultTreeModel)t.getModel();
				  dtm.setRoot(vn);
			  }
			  
			  // Remove all items after
			  // the selected item in the box.
			  int index = _parentNodeBox.getSelectedIndex();
			  while (index < _parentNodeBox.getItemCount()-1) {
				  _parentNodeBox.removeItemAt(_parentNodeBox.getItemCount()-1);
			  }
		  }
	  });

	  TreeNode parentNode = (TreeNode) _componentShowing.getModel().getRoot();
	  // Walks from the tree root up through getParent, inserting each node at index 0, so the
	  // topmost ancestor ends up first; the root built by createComponentShowing has no parent, so
	  // the combo starts with one item.
	  for (; parentNode != null; parentNode = parentNode.getParent()) {
		  _parentNodeBox.insertItemAt(parentNode, 0);
	  }
	  
	  
	  ImageIcon _upIcon = null;
		ImageIcon _upRolloverIcon = null;
		ImageIcon	_upPressedIcon = null; 
	  // The up icons are loaded relative to FolderBrowserWnd's package, not this class's.
	  Class c = FolderBrowserWnd.class;
		URL upUrl = c.getResource("images/parent.gif");
		URL upRolloverUrl = c.getResource("images/parent_rollover.gif");
		URL upPressedUrl = c.getResource("images/parent_pressed.gif");
		_upIcon = new ImageIcon(upUrl);
		_upRolloverIcon = new ImageIcon(upRolloverUrl);
		_upPressedIcon = new ImageIcon(upPressedUrl);
	  
	  _upBtn = new JButton(_upIcon);
		_upBtn.setDisabledIcon(_upIcon);
		_upBtn.setRolloverIcon(_upRolloverIcon);
		_upBtn.setPressedIcon(_upPressedIcon);
		_upBtn.setToolTipText("up");
		_upBtn.setRolloverEnabled(true);
		_upBtn.setMargin(new Insets(0,0,0,0));
		_upBtn.setBorderPainted(false);
		_upBtn.setContentAreaFilled(false);
		_upBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Selecting the second-to-last item goes up one level and lets the combo listener
				// trim the last item. With a single item, index is -1 and nothing happens.
				int index = _parentNodeBox.getItemCount()-2;
				// If I'm not at the root...
				if (index >= 0) {
					_parentNodeBox.setSelectedIndex(index);
				}
			}
		});
	  
	  // The combo takes all spare width (weightx 1), while the up button keeps its natural size at
	  // the east edge with a 5 pixel gap.
	  JPanel parentPanel = new JPanel(new GridBagLayout());
	  GridBagConstraints gbc = new GridBagConstraints();
	  gbc.gridx = 0; gbc.gridy = 0;
	  gbc.anchor = GridBagConstraints.WEST;
	  gbc.fill = GridBagConstraints.HORIZONTAL;
	  gbc.weightx = 1.0;
	  parentPanel.add(_parentNodeBox, gbc);
	  gbc.gridx = 1;
	  gbc.fill = GridBagConstraints.NONE;
	  gbc.weightx = 0;
	  gbc.anchor = GridBagConstraints.EAST;
	  gbc.insets = new Insets(0,5,0,0);
	  parentPanel.add(_upBtn, gbc);
	  
	  return parentPanel;
  	
    
  }
  
  
	/**
	 * Search bar drawn over a fixed background image. It holds the magnifier label that opens the
	 * option popup, the query combo, and the stop label that doubles as the animated progress
	 * icon.
	 */
	public class BackgroundPanel extends JPanel implements ActionListener, ItemListener {
		ImageIcon _bg; 
		JComboBox _tf;
		JLabel _stop;
		JLabel _mag;
		JPopupMenu _magMenu;
		JCheckBoxMenuItem [] _fieldMenuItems;
		JCheckBoxMenuItem [] _typeMenuItems;
		ImageIcon _searchingIcon1;
  	ImageIcon _searchingIcon2;

		public static final int ONE_SECOND = 1000;
		Timer _timer;
		boolean _stopTimer = false;
		/**
		 * Tracks which loading icon is showing, so each timer tick switches to the other one.
		 */
		private boolean _oneShowing = true;
		
		
		public BackgroundPanel() {
			Class c = PropSidePanel.class;	//Can replace with any class in this package
			URL bgUrl = c.getResource("images/icons/searchFieldBlank.gif"); 
			URL magUrl = c.getResource("images/icons/magGlass.gif"); 
			URL loadingUrl1 = c.getResource("images/icons/loading1.gif"); 
			URL loadingUrl2 = c.getResource("images/icons/loading2.gif"); 
			_searchingIcon1 = new ImageIcon(loadingUrl1);
			_searchingIcon2 = new ImageIcon(loadingUrl2);
			setBackground(Color.WHITE);
			setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
			// Because the panel is not opaque, the UI delegate does not fill the background, which
			// keeps the image drawn in paintComponent visible.
			setOpaque(false);
			_bg = new ImageIcon(bgUrl);
			int h = _bg.getIconHeight();
			int w = _bg.getIconWidth();
			System.out.println("Icon is " + w + ", " + h);
			setMinimumSize(new Dimension(w,h));
			setMaximumSize(new Dimension(w,h));
			_tf = new JComboBox();
			_tf.setBorder(null);
			_tf.setOpaque(false);
			_tf.addKeyListener(new lSymKey());
			// The combo is 60 pixels narrower than the background image, leaving room for the
			// magnifier, the spacers and the stop label.
			_tf.setMinimumSize(new Dimension(w-60,h));
			_tf.setMaximumSize(new Dimension(w-60,h));
			_tf.setAlignmentY(Component.CENTER_ALIGNMENT);
			
			_magMenu = new JPopupMenu();
			// The labels Local, Places, Selection and Web are the keys getMagComponent searches
			// for, so renaming an item here breaks the outer panel's scope getters and setters.
			JMenuItem menuItem = new JCheckBoxMenuItem("Local");
			menuItem.addItemListener(this);
			menuItem.setSelected(true);//'Local'
			_magMenu.add(menuItem);
			 
			menuItem = new JCheckBoxMenuItem("Places");
			menuItem.addItemListener(this);
			menuItem.setSelected(true);//'Places'
			_magMenu.add(menuItem);

			menuItem = new JCheckBoxMenuItem("Selection");
			menuItem.addItemListener(this);
			_magMenu.add(menuItem);

			menuItem = new JCheckBoxMenuItem("Web");
			menuItem.addItemListener(this);
			menuItem.setSelected(true);//'Web'
			_magMenu.add(menuItem);

			_magMenu.add(new JSeparator());
			//'Add Condition'
			menuItem = new JMenuItem("Add Condition");
			menuItem.addActionListener(this);
			_magMenu.add(menuItem);

			//'Fields' (which contain the normal search fields that the user may specify in a drop down menu)
			String [] _fieldNames = {"All","Title","concept","linking phrase","Description","Hidden Comment","Displayed Comment","Keywords"};
			// _fieldNames only supplies the array length; the eight items below are filled in by
			// hand and must stay in step with it.
			_fieldMenuItems = new JCheckBoxMenuItem[_fieldNames.length];
			_fieldMenuItems[0] = new JCheckBoxMenuItem("All");
			_fieldMenuItems[1] = new JCheckBoxMenuItem("Title");
			_fieldMenuItems[2] = new JCheckBoxMenuItem("concept");
			_fieldMenuItems[3] = new JCheckBoxMenuItem("linking phrase");
			_fieldMenuItems[4] = new JCheckBoxMenuItem("Description");
			_fieldMenuItems[5] = new JCheckBoxMenuItem("Hidden Comment");
			_fieldMenuItems[6] = new JCheckBoxMenuItem("Displayed Comment");
			_fieldMenuItems[7] = new JCheckBoxMenuItem("Keywords");
			
			// One SymItem per group keeps that group's "All" item at index 0 exclusive with the
			// other items.
			SymItem lSymItem = new SymItem(_fieldMenuItems);
			
			JMenu fieldMenu = new JMenu("Fields");
			JCheckBoxMenuItem fieldMenuItem;
			for (int i = 0; i < _fieldMenuItems.length; i++) {
			  fieldMenuItem = _fieldMenuItems[i];
			  fieldMenuItem.addItemListener(lSymItem);
			  fieldMenu.add(fieldMenuItem);
			}
			
			String [] _typeNames = {
			  "All", 
			  "Concept Map",
			  "Project",
			  "Discussion Thread",
			  "Image",
			  "PDF",
			  "Word",
			  "Movie",
			  "Sound",
			  "Knowledge Model",
			  "Soup",
			  "Text File",
			  "Proposition" };
			_typeMenuItems = new JCheckBoxMenuItem[_typeNames.length];
			for (int i = 0; i < _typeNames.length; i++) {
			  _typeMenuItems[i] = new JCheckBoxMenuItem(_typeNames[i]);
			}
			SymItem tSymItem = new SymItem(_typeMenuItems);
			JMenu typeMenu = new JMenu("Result Type");
			JCheckBoxMenuItem typeMenuItem;
			for (int i = 0; i < _typeMenuItems.length; i++) {
			  typeMenuItem = _typeMenuItems[i];
			  typeMenuItem.addItemListener(tSymItem);
			  typeMenu.add(typeMenuItem);
			}
			// Each group starts with its "All" item selected. This runs after the listeners are
			// attached, so the selection goes through SymItem's all-box branch.
			_fieldMenuItems[0].setSelected(true);
			_typeMenuItems[0].setSelected(true);
			
			_magMenu.add(fieldMenu);
			_magMenu.add(typeMenu);
			_magMenu.setMaximumSize(new Dimension(30,0));
			_magMenu.setMinimumSize(new Dimension(30,0));
			_mag = new JLabel();
			_mag.setIcon(new ImageIcon(magUrl));
			_mag.setMinimumSize(new Dimension(30,0));

			// The popup opens at the mouse position on the magnifier label.
			_mag.addMouseListener(new PopupListener(_magMenu));
			_stop = new JLabel();
			_stop.setIcon(new ImageIcon(loadingUrl1));
			// SymMouse is attached only to the stop label, where a click clears the result table.
			_stop.addMouseListener(new SymMouse());
			add(Box.createRigidArea(new Dimension(10,30)));
			add(_mag);
			add(_tf);
			add(Box.createRigidArea(new Dimension(7,0)));						
			add(_stop);
				
			
			CreateTimer();		
		}
		
		/**
		 * Builds a new, not yet started, 250 ms timer and stores it in _timer, replacing any
		 * previous one.
		 */
		private void CreateTimer() {
			ActionListener taskPerformer = new ActionListener() {
	    	  public void actionPerformed(ActionEvent evt) {
	    		  if (_oneShowing) {
	    		  	_stop.setIcon(_searchingIcon2);
	    			  _oneShowing = false;
	    		  }
	    		  else {
	    		  	_stop.setIcon(_searchingIcon1); 
	    			  _oneShowing = true;
	    		  }
	    		  
	    		  // When _stopTimer is true the timer stops itself after this swap, so the last
	    		  // icon shown stays on the label.
	    		  if (_stopTimer) {
	    			  _timer.stop();
	    		  }
    	  }
       };
	      _timer = new Timer(250,taskPerformer);
		}
		
		public void rp() {
			System.out.println("In RP");
			repaint();
		}
		
		/**
		 * Does the same work as the outer startProgress and stopProgress, but is called on this
		 * panel directly.
		 */
		public void startSearchingThread() {
        System.out.println("Starting spinIcon");
        _timer.start();
      }
      
      public void stopSearchingThread() {
          System.out.println("Done spinning icon");
          _timer.stop();
          CreateTimer();		
      }

		/**
		 * Logs the selection state of the menu items in the extended 
		 * search menu.
		 **/
		public void itemStateChanged(ItemEvent e) {
		  // Only logs the check box's label and state; it changes no search setting.
		  Object o = e.getItem();
		  if (o instanceof JCheckBoxMenuItem) {
		    JCheckBoxMenuItem j = (JCheckBoxMenuItem)o;
		    String label = j.getText();
		    System.out.print(label);
		    if (j.isSelected()) {
		      System.out.println(" is selected");
		    }
		    else {
		      System.out.println(" is not selected");
		    }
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
            // The popup is shown on both press and release, for any mouse button, at the pointer's
            // position within the clicked component.
            popup.show(e.getComponent(), e.getX(), e.getY());
	        }
	    }
	  public void actionPerformed(ActionEvent e) {
	      // The cast assumes the source is a JMenuItem; this listener is registered only on the
	      // Add Condition item.
	      JMenuItem source = (JMenuItem)(e.getSource());
	      String s = "Action event detected."
	                 + "\n"
	                 + "   Event source: " + source.getText();
	      System.out.println(s);
	  }
	  /**
	   * Clears every item in the list, the "All" item included, but only when the "All" item is
	   * currently selected; otherwise the list is left unchanged.
	   */
	  public void resetMenuItems(JCheckBoxMenuItem [] list) {
	      if (list[0].isSelected()) {
					for (int i = 0; i < list.length; i++) {
						JCheckBoxMenuItem j = list[i];
						j.setSelected(false);
					}
			  }
	  }
	  /**
	   * Returns the labels of the selected items in array order, for example ["Title",
	   * "Keywords"].
	   */
	  public Vector getSelected(JCheckBoxMenuItem[] list) {
			Vector res = new Vector();
			System.out.println("looking at selections");
			for (int i = 0; i < list.length; i++) {
				if (list[i].isSelected()) {
				  System.out.println("Selected " + list[i].getText());
				  res.add(list[i].getText());
				}
			}
			return res;
    }
    

		
		/**
		 * These overrides return the background image's size, whatever was passed to
		 * setMinimumSize or setMaximumSize.
		 */
		public Dimension getMaximumSize() {
			int h = _bg.getIconHeight();
			int w = _bg.getIconWidth();
			return new Dimension(w,h);
		}
		public Dimension getMinimumSize() {
			int h = _bg.getIconHeight();
			int w = _bg.getIconWidth();
			return new Dimension(w,h);
		}
 		protected void paintComponent(Graphics g) {
			// The image is drawn first and the children are painted afterwards, so the combo and
			// the labels appear on top of it.
			g.drawImage(_bg.getImage(),0,0,this);
			
			super.paintComponent(g);
		}
		class lSymKey extends KeyAdapter {
			 public void keyTyped(KeyEvent event) {
			  Object object = event.getSource();
			  // Only key events from the query combo are forwarded.
			  if (object == _tf)
			   queryField_keyTyped(event);
			 } 
			}
		void queryField_keyTyped(KeyEvent event) {
			 // Only Enter starts a search; other characters are ignored. Each search adds the
			 // query to the combo's items, and repeated queries add repeated items.
			 if (event.getKeyChar() == '\n') {
			 	startProgress();
			  // The combo is read and changed here, on the event thread; startSearch runs the search
			  // on its own thread, so the key handler returns without waiting for it.
			  System.out.println("You typed " + getQuery());
			  _tf.addItem(getQuery());
			  startSearch(false);
	    }
	  }
		/**
		 * Keeps a check box group consistent, with index 0 as "All": choosing All clears the
		 * others, choosing any other clears All, and clearing the last one selects All again.
		 */
		class SymItem implements ItemListener {
			 JCheckBoxMenuItem[] list;
			 public SymItem(JCheckBoxMenuItem[] l) {
				 list = l;
			 }
			 public void itemStateChanged(ItemEvent event) {
			  Object object = event.getSource();
			  if (object == list[0])
			   allBox_itemStateChanged(event);
			  else checkBox_itemStateChanged(event);
			 }
			 void checkBox_itemStateChanged(ItemEvent event) {
			  checkBox_itemStateChanged_Interaction1(event);
			 } 
			 void checkBox_itemStateChanged_Interaction1(ItemEvent event) {
			   Object object = event.getSource();
			   // Deselect the all box if any other boxes are selected
			   if (((JCheckBoxMenuItem)object).isSelected()) {
			   	list[0].setSelected(false);
			   }
			   //If all the boxes are un-selected then select all
			   boolean anySelected = false;
			   for (int i = 0; i < list.length; i++) {
			   	if (list[i].isSelected()) {
			   	  anySelected = true;
			   	}
			   }
			   if (anySelected == false) {
			     list[0].setSelected(true);
			   }
			 } 
			 void allBox_itemStateChanged(ItemEvent event) {
			  allBox_itemStateChanged_Interaction1(event);
			 } 
			 void allBox_itemStateChanged_Interaction1(ItemEvent event) {
			   // if the field allbox is enabled
			   if (list[0].isSelected()) {
			     for (int i = 1; i < list.length; i++) {
			     	list[i].setSelected(false);
			     }
			     list[0].setSelected(true);
			   }
			 } 
			}
  	class SymMouse extends java.awt.event.MouseAdapter {
  		public SymMouse(){
  		}
  		public void mousePressed(MouseEvent e) {
  			super.mousePressed(e);
  		}
  		public void mouseReleased(MouseEvent e) {
  			super.mouseReleased(e);
  		}
  		
  		/**
  		 * A click on the magnifier toggles the popup 20 pixels below the label's screen position.
  		 * A click on the stop label clears the result model.
  		 */
  		public void mouseClicked(MouseEvent e) {
  			if (e.getSource().equals(_mag)) {
  				System.out.println("You click on the mag glass");
  				Point p = _mag.getLocationOnScreen();
  				p.translate(0,20);
  				_magMenu.setLocation(p);
  				_magMenu.setVisible(!_magMenu.isVisible());
  			}
  			else if (e.getSource().equals(_stop)) {
  				System.out.println("You clicked on stop");  			
    			_rtm.clear();
    			_results.invalidate();
  			}
  			super.mouseClicked(e);
  		}
  		public void mouseEntered(MouseEvent e) {
  			super.mouseEntered(e);
  		}
  		public void mouseExited(MouseEvent e) {
  			super.mouseExited(e);
  		}
  	}
  }
  
	@Override
	public void dragGestureRecognized(DragGestureEvent event) {
		System.out.println("In PropSidePanel::dragGestureRecognized");
		// Maps the drag origin to the table row under it. A drag only starts when the model has a
		// result for that row.
		Point origin = event.getDragOrigin();
		ResultTableModel rtm = (ResultTableModel)_results.getModel();
		SearchResult sr = rtm.getResult(_results.rowAtPoint(origin));
		if (sr != null) {
			Vector nodesToDrag = getNodesToDrag(sr);
			_dragSource.startDrag(event, DragSource.DefaultMoveDrop, new TransferableProposition(sr, nodesToDrag), this);
		}
	}
	
	private Vector getNodesToDrag(SearchResult sr) {
		Vector res = new Vector();
		// The cast requires every result in the table to be a ResourceSearchResult.
		ResourceSearchResult rsr = (ResourceSearchResult)sr;
		new ObjectId(rsr.getSid());
		ObjectId pid = new ObjectId(rsr.getPid());
		ObjectId rid = new ObjectId(rsr.getRid());

		try {
			System.out.println("Reading template...");
			// Returns null when no reader is available; on IOException or ResioXcp the stack trace
			// is printed and the entities collected so far are returned.
			ResourceReader rr = PrivServer.getPrivServer().getResourceReader(pid, rid);
			if (rr == null) {
				System.out.println("Could not get resource reader for " + pid + ", " + rid);
				return null;
			}
			ConceptMap cm = (ConceptMap)rr.readResource();
			CMapComponent cmc = new CMapComponent((GraphicalConceptMap)cm.getSelectedGraphicalRepRef());
			GraphicalConcept rootGC = null;
			Concept rootConcept = cm.getRootConceptRef();
			// When the map names no root concept, the topmost graphical concept is used instead.
			if (rootConcept == null)
				rootConcept = findRootConcept(cmc);
			ObjectId rootId = rootConcept.getId();
			Enumeration e = cmc.getGraphicalEntities();
			// The concept matching the root id is held back while every other entity is added in
			// enumeration order; graphical concept map entries are left out.
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				if (o instanceof GraphicalConcept) {
					GraphicalConcept gc = (GraphicalConcept)o; 
					if (gc.getConceptRef().getId().equals(rootId)) {
						rootGC = gc;
					}
					else {
						res.addElement(gc);
					}
				}
				else {
					// graphical concept maps are skipped
					if (!(o instanceof GraphicalConceptMap)) {
						res.addElement(o);
					}
				}
			}
			// The root concept goes at index 0, ahead of all the others, so receivers can take the
			// first element as the root.
			if (rootGC != null)
				res.insertElementAt(rootGC, 0);
			else
				System.out.println("could not find root");
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ResioXcp e) {
			e.printStackTrace();
		}
		return res;
	}
	
	private Concept findRootConcept(CMapComponent cmc) {
		// The 99999 start means a concept at y >= 99999 is never chosen. The method needs at least
		// one graphical concept, or rootGC stays null.
		int minX = 99999;
		int minY = 99999;
		GraphicalConcept rootGC = null;
		Enumeration e = cmc.getGraphicalEntities();
		while (e.hasMoreElements()) {
			GraphicalEntity ge = (GraphicalEntity)e.nextElement();
			if (ge instanceof GraphicalConcept) {
				GraphicalConcept gc = (GraphicalConcept)ge; 
				// The strict < keeps the first concept among equal y values; for concepts at y 40,
				// 12 and 12 the first one at 12 wins.
				if (gc.getY() < minY) {
					minY = gc.getY();
					rootGC = gc;
				}
			}
		}
		return rootGC.getConceptRef();
	}
	
	@Override
	public int getDropAction(DropTargetDragEvent e) {
		List flavors = e.getCurrentDataFlavorsAsList();
		// Only drags that carry the template flavor are accepted, and always as a move.
		if (flavors.contains(TransferableTemplate._transferableTemplateFlavor)) {
			System.out.println("Drop action is Move");
			return DnDConstants.ACTION_MOVE;
		}
		else
			return DnDConstants.ACTION_NONE;
	}
	
	public void dragDropEnd(DragSourceDropEvent e) {}
	public void dragExit(DragSourceEvent e) {}
	public void dropActionChanged(DragSourceDragEvent e) {}
	public void dragOver(DragSourceDragEvent e) {}
	public void dragEnter( DragSourceDragEvent e) {}
	
	public class ParentNodeCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {

			if (value == null)
				return this;

			TreeNode fn = (TreeNode)value;
			super.getListCellRendererComponent(
				list,
				fn.toString(),
				index,
				isSelected,
				cellHasFocus);

			if (index < 0)
				index = 0;
			// Each combo row is indented 8 pixels per list index, so index 2 gets a 16 pixel left
			// border and the rows read as a path; the combo's own display (index -1) is drawn
			// unindented, and every row is 18 pixels high.
			setBorder(new EmptyBorder(0,8*index,0,0));
			Dimension size = getPreferredSize();
			size.height = 18;
			setPreferredSize(size);
			return this;
		}

	}
}
