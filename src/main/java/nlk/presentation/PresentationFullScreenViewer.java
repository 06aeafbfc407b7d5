/*
 * Shows a presentation full-screen in an undecorated, non-modal dialog that covers the screen
 * holding the owner window. The map sits in the center and a tool bar runs along the bottom, with
 * one numbered button per slide plus windowed-play, previous, stop and next buttons. The
 * constructor builds only the frame and the tool bar. setBuilder must then attach a
 * PresentationBuilderPanel; from its slide tree the dialog builds slide buttons, collects the
 * entities the slides use and mounts a fresh SimpleCMapComp for the focused map. Buttons and keys
 * forward navigation to the builder, whose slide-tree selection is the shared state that refresh
 * reads to highlight a slide button and show its name.
 */
package nlk.presentation;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.ScreenInfo;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalResourceLink;
import nlk.base.ObjectId;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.util.CMapComponent;
import nlk.util.SimpleCMapComp;
import nlk.util.SimpleCMapEvent;
import nlk.util.SimpleCMapEventListener;

/**
 * The dialog is its own KeyListener and registers itself on almost every component it builds, so
 * navigation keys work wherever focus sits.
 */
public class PresentationFullScreenViewer extends CoreDialog implements KeyListener
{
   /**
    * Handles clicks on map entities, acting only on resource links; any other entity is ignored.
    */
   protected class MySimpleCMapEventListener implements SimpleCMapEventListener
   {
      public void graphicalEntityClicked(SimpleCMapEvent sce) {
         if(sce.getGraphicalEntity() instanceof GraphicalResourceLink) {
        	ResourceLink rl = ((GraphicalResourceLink)sce.getGraphicalEntity()).getResourceLinkRef();
        	 
        	ResourceReference rr = rl.getResourceReferenceRef();
            System.out.println("Need to show the Resource " + rl.getResourceName());
            System.out.println("              rid = " + rr.getResourceId());
            System.out.println("              fid = " + rr.getProjectId());
            System.out.println("              sid = " + rr.getServerId());

            // The server and project ids come from the map held by the event's component, and the
            // resource opens over the builder's window, so _builder must already be set.
            GraphicalConceptMap gcmap = sce.getSimpleCMapComp().getGraphicalConceptMap();
            _module.openResource(rl, gcmap.getConceptMapRef().getResourceInfoRef().getCachedServerId(),
         		   					 gcmap.getConceptMapRef().getResourceInfoRef().getCachedProjectId(),
         		   					 _builder._cwnd);
         }
      }
      /**
       * setBuilder fills _svrId and _prjId from the focused map, while the click handler reads its
       * ids from the event's map instead.
       */
      public ObjectId _svrId = null;
      public ObjectId _prjId = null;
      public CoreWnd _wnd = null;
   }
   
   /**
    * Icons are loaded once per class through the builder panel's loader; every slide button shares
    * _icon, _iconRoll and _iconSelected.
    */
   protected static final ImageIcon _icon =
                PresentationBuilderPanel.loadImageIcon("slide.gif");
   protected static final ImageIcon _iconRoll =
                PresentationBuilderPanel.loadImageIcon("slideSelectedBig-Rollover.gif");
   protected static final ImageIcon _iconSelected =
                PresentationBuilderPanel.loadImageIcon("slideSelectedBig-Selected.gif");
   protected static final ImageIcon _windowsIcon =
                PresentationBuilderPanel.loadImageIcon("windows.gif");
   
   /**
    * Null until setBuilder runs; the button handlers, keyPressed and refresh all dereference it.
    */
   protected PresentationBuilderPanel _builder = null;
   /**
    * Kept so keyPressed can request focus on the dialog itself when the tool pane is hidden.
    */
   protected PresentationFullScreenViewer _this = this;   
	protected PresentationMod _module = null;
   protected JLabel _levelName;
   /**
    * Pressing this character toggles the tool pane; keyPressed compares it with both key code and
    * key char.
    */
   protected final char ACTION_CHAR = '/';
   protected boolean bToolPaneVisible = true;
   /**
    * SlideButton reads this when it is built, so buttons created later start with the current
    * background.
    */
   protected Color cBackgroundColor = Color.white;
   /**
    * The tool bar is a fixed 42 px high across the full screen width; _mapSize is what remains,
    * e.g. a 1920x1080 screen gives a 1920x1038 map area.
    */
   protected Dimension _toolBarSize;
   protected Dimension _mapSize;
   
   protected GridBagLayout			_layout;
   /**
    * Non-null only when the map is not scaled to the window; setBuilder uses it to decide what to
    * remove from _mainPanel.
    */
   protected JScrollPane      	_scrollPane = null;
   protected CMapComponent			_component;
   protected ConceptMap          creatorCmap;
   
   /**
    * Replaced with a new component on every setBuilder call.
    */
   protected SimpleCMapComp _simpleComponent;
   
   protected JPanel  _mainPanel;
   protected JPanel _toolPanel;
   protected JPanel _slideToolPanel;
      
   protected JPanel _controlToolPanel;
   protected JPanel _toolPanelCont;
   protected JPanel _toolPane;
   
   protected JButton _next;
   protected JButton _prev;
   protected JButton _stop;
   protected JButton _inWindows;
   
   /**
    * These labels exist only while the current map has non-blank header or footer text.
    */
   protected JLabel  _jlHeader = null;
   protected JLabel  _jlFooter = null;

   /**
    * Bounds and size of the monitor that contains the owner window's location.
    */
   protected ScreenInfo _screenInfo;
   protected JPanel _levelButtonPanel;

   public PresentationFullScreenViewer (PresentationMod presMod, CoreWnd cwnd) {
		// Non-modal dialog
		super(cwnd, false);

      // Makes edges of dialog invisible.
		setUndecorated(true);
		
		// setBuilder assigns the builder later, after the tool bar has been built.
		_builder = null;  // It is set at a later time
		
	   //
	   // Module
	   //
	   _module = presMod;

      init();
	}
	
	/**
	 * Places the dialog over the whole screen containing the owner's location, so on several
	 * monitors it opens on the owner's one. _mainPanel takes the center and _toolPanel the south
	 * edge.
	 */
	public void init() {
		_screenInfo = SysUtils.getScreenContaining(_parent.getLocation());
		setLocation(_screenInfo.rBnds.x, _screenInfo.rBnds.y);
		setSize(_screenInfo.dSize);
		addKeyListener(this);
		
		getContentPane().setLayout(new BorderLayout());
		
		_toolBarSize = new Dimension(_screenInfo.dSize.width, 42);
		_mapSize     = new Dimension(_screenInfo.dSize.width, _screenInfo.dSize.height - _toolBarSize.height);
		
		_mainPanel = new JPanel(new BorderLayout());
		_mainPanel.addKeyListener(this);
		
		_toolPanel = new JPanel(new BorderLayout());
		
		// --- Add the display and tool bars			
		getContentPane().add(_mainPanel, BorderLayout.CENTER);
		getContentPane().add(_toolPanel, BorderLayout.SOUTH);
		
      // Must run after _toolBarSize is set, since setupTools derives every tool-bar width from it.
      setupTools();
      
      // On opening, focus goes to the tool panel so key events reach this listener, and refresh
      // marks the selected slide.
      addWindowListener(new WindowAdapter() {
         public void windowOpened(WindowEvent we) {
            _toolPanel.requestFocus();
            PresentationFullScreenViewer.this.refresh();
         }
      });
	}
	
	/**
	 * Lays out the tool bar left to right: a 5 px strut, the 80 px level-name label, the
	 * slide-button panel, glue, then the windows, previous, stop and next buttons, each followed
	 * by a 5 px strut.
	 */
	protected void setupTools() {
	  //
	  // Initialize the dimensions of the pieces that are used to
	  // lay out the tool bar.
	  //
	  Dimension levelNameSize = new Dimension(80, 10);
	  Dimension controlButtonsPanelSize = new Dimension(195, _toolBarSize.height);
	  // The slide panel gets the width left after the 195 px control area, e.g. 1920 - 195 = 1725
	  // px, so many slides cannot push the control buttons off screen.
	  Dimension slidePanelSize = new Dimension(_toolBarSize.width - controlButtonsPanelSize.width, _toolBarSize.height);
	  
	  _toolPanel.setOpaque(true);
		_toolPanel.setSize(_toolBarSize);
		_toolPanel.setMaximumSize(_toolBarSize);
		_toolPanel.setMinimumSize(_toolBarSize);
		_toolPanel.setPreferredSize(_toolBarSize);
		_toolPanel.setLayout(new BorderLayout());
		_toolPanel.addKeyListener(this);
	
		Box bTools = Box.createHorizontalBox();
		bTools.addKeyListener(this);
      
		// Thin separator line above the tool bar
      JPanel line = new JPanel();
      line.setBackground(new Color(185, 219, 250));
      
      // In BorderLayout.NORTH the line is stretched to the panel width and keeps its preferred
      // height, so only the 2 px height matters.
      Dimension panelSize = new Dimension(3000, 2);
		line.setSize(panelSize);
		line.setMaximumSize(panelSize);
		line.setMinimumSize(panelSize);
		line.setPreferredSize(panelSize);
		
		_toolPanel.add(line, BorderLayout.NORTH);
	    _toolPanel.add(bTools, BorderLayout.CENTER);		

		_levelName = new JLabel();
		_levelName.setSize(levelNameSize);
		_levelName.setMaximumSize(levelNameSize);
		_levelName.setPreferredSize(levelNameSize);
		_levelName.setMinimumSize(levelNameSize);
		_levelName.setOpaque(false);
		_levelName.addKeyListener(this);
		_levelName.setHorizontalAlignment(SwingConstants.CENTER);
		_levelName.setVerticalAlignment(SwingConstants.CENTER);
		
		bTools.add(Box.createHorizontalStrut(5));
		bTools.add(_levelName);
		bTools.add(Box.createHorizontalStrut(5));
		
		// Bound the slide panel's width so it leaves room for the control buttons.
		_slideToolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		_slideToolPanel.setMaximumSize(slidePanelSize);
		_slideToolPanel.setOpaque(false);
		// Because the panel is not opaque, this color is never painted; the tool panel's
		// background shows through.
		_slideToolPanel.setBackground(Color.green);
		_slideToolPanel.addKeyListener(this);
		bTools.add(_slideToolPanel);
		
		bTools.add(Box.createHorizontalGlue());
		
		
		_inWindows = new JButton(_windowsIcon);
		// None of the tool-bar buttons can take focus, so clicking one leaves focus on a component
		// that carries the key listener.
		_inWindows.setFocusable(false);
		_inWindows.setBorder(null);
		_inWindows.setMargin(new Insets(0, 0, 0, 0));
		_inWindows.addKeyListener(this);
      _inWindows.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
           _builder.selectInWindowsPlay();
         }
      });
      bTools.add(_inWindows);
      bTools.add(Box.createHorizontalStrut(5));
      
		_prev = new JButton(PresentationBuilderPanel.previousIcon);
		_prev.setFocusable(false);
		_prev.setRolloverIcon(PresentationBuilderPanel.previousROIcon);
		_prev.setBorder(null);
		_prev.setMargin(new Insets(0, 0, 0, 0));
		// Tooltip texts come from the module's i18n resources.
		_prev.setToolTipText(_module._i18n.getString("previousButtonToolTip"));
		_prev.addKeyListener(this);
      _prev.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
           _builder.selectPrev();
         }
      });
      bTools.add(_prev);
      bTools.add(Box.createHorizontalStrut(5));
      		
		_stop = new JButton(PresentationBuilderPanel.stopIcon);
		_stop.setFocusable(false);
		_stop.setRolloverIcon(PresentationBuilderPanel.stopROIcon);
		_stop.setBorder(null);
		_stop.setMargin(new Insets(0, 0, 0, 0));
		_stop.setToolTipText(_module._i18n.getString("stopButtonToolTip"));
		_stop.addKeyListener(this);
      _stop.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
           _builder.selectStop();
         }
      });
      bTools.add(_stop);
      bTools.add(Box.createHorizontalStrut(5));
      
		_next = new JButton(PresentationBuilderPanel.nextIcon);
		_next.setFocusable(false);
		_next.setRolloverIcon(PresentationBuilderPanel.nextROIcon);
		_next.setBorder(null);
		_next.setMargin(new Insets(0, 0, 0, 0));
		_next.setToolTipText(_module._i18n.getString("nextButtonToolTip"));
		_next.addKeyListener(this);
      _next.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
           _builder.selectNext();
         }
      });
      bTools.add(_next);
      bTools.add(Box.createHorizontalStrut(5));
	}	
	
	public PresentationBuilderPanel getCurrentBuilder()
	{
		return _builder;
	}
	
	/**
	 * Attaches a builder and rebuilds the whole view: slide buttons, map component, header, footer
	 * and background, ending with a refresh. It can be called again; the old components are
	 * removed first.
	 */
	public void setBuilder(PresentationBuilderPanel builder) {
		_builder = builder;
		
		// Gathers the distinct entities placed under each slide node in the slide tree. contains
		// makes repeated entities count once, at a linear search per entity.
		Vector vPresEntities = new Vector(11);
		Enumeration enSlideNodes = _builder.slidesTree._rootNode.children();	

		Enumeration enGENodes = null;
		GraphicalEntity ge = null;
		DefaultMutableTreeNode slideNode = null;
		while(enSlideNodes.hasMoreElements()){
			slideNode = (DefaultMutableTreeNode)enSlideNodes.nextElement();
			enGENodes = slideNode.children();
			while(enGENodes.hasMoreElements()){
				ge = (GraphicalEntity)((DefaultMutableTreeNode)enGENodes.nextElement()).getUserObject();
				if(!vPresEntities.contains(ge)){
					vPresEntities.add(ge);
				}
			}
		}
		
		// Runs only after _builder is assigned, because createSlideButtons returns early when it
		// is null.
		createSlideButtons();
		
		// Now, add the Simple CMap Viewer with a new Simple Map: GraphicalConceptMap
		CMapComponent cmc = _builder._cwnd.getCMapComponentInFocus();
		final GraphicalConceptMap gcm = cmc.getGraphicalConceptMapRef();
		
		// Zoom is reset to 1; a failure is only printed, so the view is still built.
		try {
		   gcm.setZoomFactor(1f);
		} catch(Exception xcp) {
		   xcp.printStackTrace();
		}
		
		// Old header, footer and map are removed first so repeated calls do not stack components
		// in the BorderLayout regions.
		if(_jlHeader != null) {
		   _mainPanel.remove(_jlHeader);
		   _jlHeader = null;
		}
		if(_jlFooter != null) {
		   _mainPanel.remove(_jlFooter);
		   _jlFooter = null;
		}
		
		// When a scroll pane exists, the map component sits inside it, so removing the pane
		// removes both; otherwise the component was added straight to _mainPanel.
		if(_scrollPane != null) {
		   _mainPanel.remove(_scrollPane);
		   _scrollPane = null;
		} else if(_simpleComponent != null) {
		   _mainPanel.remove(_simpleComponent);		   
		}
		
		// The previous component's computed data is cleaned up before it is dropped.
		if(_simpleComponent != null) {
		   _simpleComponent.cleanUpComputedData();
         _simpleComponent = null;
      }
		
		_simpleComponent = new SimpleCMapComp(gcm);
		_simpleComponent.centerMapOnComponent(true);
		_simpleComponent.setFocusable(true);
		_simpleComponent.setBrowsable(true, _module._core, _module);
		_simpleComponent.addKeyListener(this);
	               
		_simpleComponent.scaleMapToComponent(_builder.isScaleToWndChecked());
		
		// Usable bounds cover every entity that any slide uses, taken from the list built above.
		final Rectangle2D rUmb = gcm.getAllPossibleBounds2D(
		   _simpleComponent.getDrawingContext(),
	   	vPresEntities);
		
		_simpleComponent.setUsableMapBounds(rUmb);
		
		MySimpleCMapEventListener el = new MySimpleCMapEventListener();
		el._svrId = cmc.getGraphicalConceptMapRef().getConceptMapRef().
		   getResourceInfoRef().getCachedServerId();
		el._prjId = cmc.getGraphicalConceptMapRef().getConceptMapRef().
		   getResourceInfoRef().getCachedProjectId();
		_simpleComponent.addSimpleCMapEventListener(el);
		// The background color is looked up by style key in the focused component's drawing
		// context; a missing or transparent color falls back to white further down.
		ExtColor c = (ExtColor)(cmc.getDrawingContext().
			   get("nlk.base.graphicalconceptmap.background.color", gcm.getStyleSheet()));
		
		String sHeader = gcm.getConceptMapRef().getHeaderText();
		// Text that is only whitespace counts as absent, so no empty header strip is added.
		if(sHeader != null && sHeader.trim().length() > 0) {
		   _jlHeader = new JLabel(sHeader);
		   _jlHeader.setFont(GraphicalConceptMap._defaultHeaderFont);
		   _jlHeader.setHorizontalAlignment(SwingConstants.CENTER);
		   _jlHeader.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		   _mainPanel.add(_jlHeader, BorderLayout.NORTH);
		}
		
		String sFooter = gcm.getConceptMapRef().getFooterText();
		if(sFooter != null && sFooter.trim().length() > 0){
			_jlFooter = new JLabel(sFooter);
			_jlFooter.setFont(GraphicalConceptMap._defaultHeaderFont);
			_jlFooter.setHorizontalAlignment(SwingConstants.CENTER);
			_jlFooter.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			_mainPanel.add(_jlFooter, BorderLayout.SOUTH);
		}
		
		// Change the background color, if supplied.
		if(c != null && !c.isTransparent()){
			setBackgroundColors(c);
		}
		else {
			setBackgroundColors(Color.white);
		}
		
	   // A scaled map goes straight into the center; an unscaled one is wrapped in a borderless
	   // scroll pane that shows scrollbars only when needed.
	   if(_builder.isScaleToWndChecked()) {
  	   	    _mainPanel.add(_simpleComponent, BorderLayout.CENTER);
  	   } else {
  	        _scrollPane = new JScrollPane(_simpleComponent);  	        
	        _scrollPane.setBorder(null); // Always no border
	        _scrollPane.setHorizontalScrollBarPolicy(
		  	   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	        _scrollPane.setVerticalScrollBarPolicy(
		  	   ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

	  	     _mainPanel.add(_scrollPane, BorderLayout.CENTER);
  	   }

		refresh();
	}
	
	/**
	 * Rebuilds one button per top-level slide node, numbered from 1 in tree order; the third slide
	 * gets 3. The panel is cleared even when there is no builder, so stale buttons never remain.
	 */
	protected void createSlideButtons() {
		// remove all current components.
		_slideToolPanel.removeAll();
		
		if(_builder == null) return;
		
		Enumeration enSlideNodes = _builder.slidesTree._rootNode.children();
		Slide slide = null;
		DefaultMutableTreeNode slideNode = null;
		SlideButton btn = null;
		int i = 1;
		while(enSlideNodes.hasMoreElements()){
			slideNode = (DefaultMutableTreeNode)enSlideNodes.nextElement();
			slide = (Slide)slideNode.getUserObject();
			btn = new SlideButton(_icon, _iconRoll, _iconSelected, slide.getName(),
								  slideNode, i++);
			btn.setFocusable(false);			
			_slideToolPanel.add(btn);
		}
		
		_toolPanel.invalidate();
	}

   /**
    * Lets the Runnable below reach the dialog's inherited toFront; calling toFront from there
    * would run the override again and keep scheduling itself.
    */
   protected void toFrontProtected() {
      super.toFront();
   }
   
   public class toFrontOnSwingThread implements Runnable {
      public void run() {
         toFrontProtected();
      }
   }
   /**
    * Raises the dialog at once and again later on the Swing event thread.
    */
   public void toFront() {
      super.toFront();
      SwingUtilities.invokeLater(new toFrontOnSwingThread());
   }

	/**
	 * Redraws the map, then matches each slide button's node by reference against the last
	 * component of the tree's selection. The matching button is selected and its slide name shown;
	 * with no selection every button is deselected and the name label keeps its old text.
	 */
	public void refresh(){
		if(_simpleComponent != null)
			_simpleComponent.redrawMap();
		
		// Determine which of the "level" buttons to mark as Selected.
		TreePath tp = _builder.slidesTree.getSelectionPath();
		DefaultMutableTreeNode slideNode = null;
		if(tp != null)
			slideNode = (DefaultMutableTreeNode)tp.getLastPathComponent();
		
		Component[] comps = _slideToolPanel.getComponents();
		for(int i = 0; i<comps.length; i++){
			if(comps[i] instanceof SlideButton){
				if(((SlideButton)comps[i])._slideNode == slideNode){
					((SlideButton)comps[i]).setSelected(true);
					if(slideNode != null) {
						_levelName.setText(((Slide)slideNode.getUserObject()).getName());
					}
				}
				else{
					((SlideButton)comps[i]).setSelected(false);
				}
			}
		}
		
		// Marks the dialog's layout as invalid after the buttons' selection state changes.
		invalidate();
	}
	
	/**
	 * A slide thumbnail built as a panel with an icon and a slide number. Hovering an unselected
	 * button shows the rollover icon and border; pressing it only changes the builder's tree
	 * selection, and the highlight follows once refresh runs.
	 */
	public class SlideButton extends JPanel
	{
	   public SlideButton(ImageIcon normalIcon, ImageIcon rolloverIcon,
	         ImageIcon selectedIcon, String sToolTip,
	         DefaultMutableTreeNode slideNode, int slideNum) {
	      super(new BorderLayout());
         _normalIcon = normalIcon;
         _rolloverIcon = rolloverIcon;
         _selectedIcon = selectedIcon;
         _title = sToolTip;
         _slideNode = slideNode;
         _slideNum = slideNum;

         setupButton();
      }
      
      protected void setupButton() {
         setToolTipText(_title);
         
         _iconLabel = new JLabel(_normalIcon);
         add(_iconLabel, BorderLayout.CENTER);
         
         setOpaque(true);         
         
         _jlSlideNum.setText("" + _slideNum);
         _jlSlideNum.setHorizontalAlignment(SwingConstants.CENTER);
         _jlSlideNum.setHorizontalTextPosition(SwingConstants.CENTER);
         _jlSlideNum.setVerticalTextPosition(SwingConstants.CENTER);
         _jlSlideNum.setBackground(cBackgroundColor);
         
         add(_jlSlideNum, BorderLayout.SOUTH);
         
         // The empty border takes the line border's insets, so switching between them does not
         // change the button's size or shift the layout.
         _selectedBorder = new LineBorder(Color.white);
         _emptyBorder = new EmptyBorder(_selectedBorder.getBorderInsets(this));
         setBorder(_emptyBorder);
         
         // The size is the rollover icon plus 1 px each way, with the number label below it; e.g.
         // a 40x30 icon and a 16 px label give 41x47.
         Dimension size = new Dimension(_rolloverIcon.getIconWidth() + 1, _rolloverIcon.getIconHeight() + 1 + _jlSlideNum.getPreferredSize().height);
         setSize(size);
         setMaximumSize(size);
         setMinimumSize(size);
         setPreferredSize(size);
         
         addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
               if(!_isSelected) { 
                  _iconLabel.setIcon(_rolloverIcon);
                  setBorder(_selectedBorder);
               }
            }
            public void mouseExited(MouseEvent e) {
               if(!_isSelected) {
                  _iconLabel.setIcon(_normalIcon);
                  setBorder(_emptyBorder);
               }
            }
            public void mousePressed(MouseEvent e) {
               _builder.slidesTree.setSelectionPath(
                  new TreePath(_slideNode.getPath()));
            }
         });
      }
      
      /**
       * Returns early when nothing changes; otherwise selection sets the selected icon and line
       * border, and deselection restores the normal ones.
       */
      public void setSelected(boolean bSelected) {
         if(bSelected == _isSelected)
            return;

         _isSelected = bSelected;

         if(_isSelected) {
            _iconLabel.setIcon(_selectedIcon);
            setBorder(_selectedBorder);
         } else {
            _iconLabel.setIcon(_normalIcon);
            setBorder(_emptyBorder);
         }
      }
      
      /**
       * The null check is needed because the JPanel constructor can call this override before the
       * field initializers have created _jlSlideNum.
       */
      public void setBackground(Color c) {
         super.setBackground(c);
         if(_jlSlideNum != null) {
            _jlSlideNum.setBackground(c);
         }
      }
      
      public JLabel _jlSlideNum = new JLabel();
      public JLabel _iconLabel;      
      public Border _selectedBorder;
      public Border _emptyBorder;      
      public boolean _isSelected = false;      
      protected ImageIcon _normalIcon;
      protected ImageIcon _rolloverIcon;
      protected ImageIcon _selectedIcon;      
      protected String _title;      
      protected DefaultMutableTreeNode _slideNode = null;      
      protected int _slideNum;
	}
	
	/**
	 * Stores the color first so buttons built later use it, then applies it to the panels, the
	 * existing slide buttons and any header or footer.
	 */
	protected void setBackgroundColors(Color c){
		cBackgroundColor = c;
		_slideToolPanel.setBackground(cBackgroundColor);
		_toolPanel.setBackground(cBackgroundColor);
		_mainPanel.setBackground(cBackgroundColor);
		this.getContentPane().setBackground(cBackgroundColor);
		
		Component[] comps = _slideToolPanel.getComponents();
		for(int i = 0; i < comps.length; i++){
			if(comps[i] instanceof SlideButton){
				comps[i].setBackground(cBackgroundColor);
			}
		}
	   
	   if(_jlHeader != null) _jlHeader.setBackground(c);
	   if(_jlFooter != null) _jlFooter.setBackground(c);
	}
	
	/**
	 * The flag and the panel's visibility are always changed together, so isToolPaneShowing
	 * reflects what is on screen.
	 */
	protected void setToolPaneVisible(boolean bShow){
		bToolPaneVisible = bShow;
		_toolPanel.setVisible(bShow);
		this._toolPanel.repaint();
	}
	
	protected boolean isToolPaneShowing(){
		return bToolPaneVisible;
	}

	public void keyTyped(KeyEvent event) {
	}    
	/**
	 * Maps keys to builder actions; the first matching branch wins. Escape stops; Left, Backspace,
	 * Page Up and Up go back; Right, Page Down, Down and Space go forward; T plays in a window;
	 * '/' toggles the tool pane.
	 */
	public void keyPressed(KeyEvent event) {

		
		int keyCode = event.getKeyCode();
		char keyChar = event.getKeyChar();
		if(keyCode == KeyEvent.VK_ESCAPE || keyChar == KeyEvent.VK_ESCAPE){
			_builder.selectStop();
			System.out.println("key is ESCAPE");
		}
		else if(keyCode == KeyEvent.VK_LEFT || keyChar == KeyEvent.VK_LEFT   
		        || keyCode == KeyEvent.VK_BACK_SPACE ||  keyChar == KeyEvent.VK_BACK_SPACE
		        || keyCode == KeyEvent.VK_PAGE_UP ||  keyChar == KeyEvent.VK_PAGE_UP
		        || keyCode == KeyEvent.VK_UP ||  keyChar == KeyEvent.VK_UP){
			_builder.selectPrev();
		}
		else if(keyCode == KeyEvent.VK_RIGHT || keyChar == KeyEvent.VK_RIGHT
			    || keyCode == KeyEvent.VK_PAGE_DOWN ||  keyChar == KeyEvent.VK_PAGE_DOWN 
		        || keyCode == KeyEvent.VK_DOWN ||  keyChar == KeyEvent.VK_DOWN 
		        || keyCode == KeyEvent.VK_SPACE ||  keyChar == KeyEvent.VK_SPACE){
			_builder.selectNext();
		}
		else if(keyCode == KeyEvent.VK_T || keyChar == KeyEvent.VK_T){
			_builder.selectInWindowsPlay();
		}
		else if(keyCode == ACTION_CHAR || keyChar == ACTION_CHAR){
			// A hidden tool panel cannot usefully hold focus, so focus moves to the dialog when
			// hiding and back to the tool panel when showing.
			if(isToolPaneShowing()){
				setToolPaneVisible(false);
				_this.requestFocus();
			}
			else{
				setToolPaneVisible(true);
				this._toolPanel.requestFocus();
			}
		}
		else{
			System.out.println("no matches for the key event.");
		}
	}
	public void keyReleased(KeyEvent event) {
	}

	/**
	 * Returning true lets the dialog take focus so it can receive key events while the tool pane
	 * is hidden.
	 */
	public boolean isFocusTraversable() {
		return true;
	}
	
	/**
	 * Adds nothing to the inherited dispose.
	 */
	public void dispose() {
		super.dispose();
	}
}
