/*
 * Builds and drives the side panel for editing and playing slide presentations of the concept map
 * in focus. The presentations live in a PresentationList stored under the key "presentation" on
 * that map. If none exists, one is created holding a single default presentation. A combo box, the
 * slide tree, the scale check box and the transparency slider are kept in step with the selected
 * presentation. The mode field (edit, in-window preview, full-screen show) decides which controls
 * are enabled, which keys are bound and how a tree selection is shown: as map selection events
 * while editing, or as per-entity transparency levels while playing.
 */
package nlk.presentation;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CorePalette;
import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxEditor;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.util.CMapComponent;

/**
 * Listens to its own buttons and check box as an ActionListener, to the slide tree as a
 * TreeSelectionListener, and to the transparency slider, whose mouse release is the only mouse
 * event it handles.
 */
public class PresentationBuilderPanel extends JPanel implements ActionListener, TreeSelectionListener, MouseListener
{
  /**
   * The fields must be set before setupLayout, because every builder reads _module and _cwnd. The
   * tree listener is added afterwards because slidesTree only exists once buildSlidePanel has run.
   */
  public PresentationBuilderPanel( CMapWnd cwnd, Core core, PresentationMod presMod )
  {
    _core = core;
    _cwnd = cwnd;
    _module = presMod;

    setupLayout();
    slidesTree.addTreeSelectionListener( this );
  }

  public PresentationTree getPresentationTree()
  {
    return slidesTree;
  }

  /**
   * The order of the add calls matters. buildSlidePanel creates slidesTree and buildButtonPanel
   * creates scaleToWndCheckBox before buildPresentationsPanel, whose chooser writes to both. Any
   * exception is printed and the panel is left partly built.
   */
  protected void setupLayout()
  {
    try
    {

      setLayout( new BorderLayout() );
      add( buildSlidePanel(),    BorderLayout.CENTER );
      add( buildButtonPanel(),   BorderLayout.SOUTH );
      add( buildPresentationsPanel(), BorderLayout.NORTH );

      // Edit mode is set before enableButtons so the editing controls come up enabled and every
      // map entity is made visible.
      _iPresMode = PM_EDIT;

      enableButtons();
    }
    catch( Exception xcp ) { xcp.printStackTrace(); }
  }

  /**
   * Lays out three GridBag rows in one panel: the presentation chooser row, a label row, then the
   * slide buttons row. topGBC.gridy starts at 3 and is decremented for each row placed above, so
   * the rows end up at 1, 2 and 3.
   */
  protected Component buildPresentationsPanel()
  {
    JPanel presentationsPanel = new JPanel();
    presentationsPanel.setLayout( new GridBagLayout() );
    GridBagConstraints topGBC = new GridBagConstraints();
    
    //addPlusButton
    addPlusButton = buildButton( addPlusSlideIcon, addPlusSlideROIcon, _module._i18n.getString( "addPlusButtonText" ), _module._i18n.getString( "addPlusButtonToolTip" ) );
    addPlusButton.setBorder( new LineBorder( Color.WHITE, 1 ) );
    
    //addButton
    addButton = buildButton( addSlideIcon, addSlideROIcon, _module._i18n.getString( "addButtonText" ), _module._i18n.getString( "addButtonToolTip" ) );
    addButton.setBorder( new LineBorder( Color.WHITE, 1 ) );
    
    //insertButton
    insertButton = buildButton( insertIcon, insertROIcon, _module._i18n.getString( "insertButtonText" ), _module._i18n.getString( "insertButtonToolTip" ) );
    insertButton.setBorder( new LineBorder( Color.WHITE, 1 ) );

    //updateButton
    updateButton = buildButton( updateSlideIcon, updateSlideROIcon, _module._i18n.getString( "updateButtonText" ), _module._i18n.getString( "updateButtonToolTip" ) );
    updateButton.setBorder( new LineBorder( Color.WHITE, 1 ) );
    
    //removeButton
    removeButton = buildButton( removeSlideIcon, removeSlideROIcon, _module._i18n.getString( "removeButtonText" ), _module._i18n.getString( "removeButtonToolTip" ) );
    removeButton.setBorder( new LineBorder( Color.WHITE, 1 ) );

    //newPresentationButton
    newPresentationButton = buildButton( addPresentationIcon, addPresentationROIcon, _module._i18n.getString( "newPresentationButtonText" ), _module._i18n.getString( "newPresentationToolTip" ) );

    //deletePresentationButton
    deletePresentationButton = buildButton( removePresentationIcon, removePresentationROIcon, _module._i18n.getString( "deletePresentationButtonText" ), _module._i18n.getString( "deletePresentationToolTip" ) );

    // Each slide button takes the next column with zero weight, so it keeps its natural width.
    JPanel buttons = new JPanel( new GridBagLayout() );
    buttons.setBackground( BACKGROUND );
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.weightx = 0D;
    gbc.weighty = 0D;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    //addplusButton
    buttons.add( addPlusButton, gbc );

    //AddButton
    gbc.gridx++;
    buttons.add( addButton, gbc );

    //InsertButton
    gbc.gridx++;
    buttons.add( insertButton, gbc );
    
    //updateButton
    gbc.gridx++;
    buttons.add( updateButton, gbc );

    //RemoveButton
    gbc.gridx++;
    buttons.add( removeButton, gbc );
    
    //Dummy Panel
    gbc.weightx = 1D;
    gbc.gridx++;
    JPanel tmp = new JPanel();
    // addButton's size was pinned to its preferred size in buildButton, so the filler matches a
    // button's height.
    tmp.setMaximumSize( addButton.getSize() );
    tmp.setPreferredSize( addButton.getSize() );
    tmp.setBorder( new LineBorder( Color.WHITE, 1 ) );
    tmp.setBackground( BACKGROUND );
    buttons.add( tmp, gbc );
    
    //slide buttons row
    topGBC.gridx      = 0;
    topGBC.gridy      = 3;
    topGBC.weightx    = 1D;
    topGBC.fill       = topGBC.HORIZONTAL;
    presentationsPanel.setBackground( Color.GREEN );
    presentationsPanel.add( buttons, topGBC );
    
    //Presentations list label
    topGBC.gridy--; 
    JPanel temp = new JPanel( new GridBagLayout() );
    temp.setBackground( BACKGROUND );
    gbc = new GridBagConstraints();
    gbc.weightx = 0D;
    gbc.weighty = 0D;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.LINE_START;
    JLabel label = new JLabel( _module._i18n.getString( "PresentationsListFunctionalityText" ) );
    label.setBackground( BACKGROUND );
    temp.add( label, gbc );
    // The empty panel below the label has weightx 1, so it stretches and keeps the label at the
    // left edge.
    gbc.gridy++;
    gbc.weightx = 1D;
    tmp = new JPanel();
    tmp.setBackground( BACKGROUND );
    temp.add( tmp, gbc );
    presentationsPanel.add( temp, topGBC );

    // Presentation chooser row
    JPanel chooserPanel = new JPanel( new GridBagLayout() );
    chooserPanel.setBackground( BACKGROUND );
    gbc = new GridBagConstraints();
    gbc.weightx = 0D;
    gbc.weighty = 0D;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.insets = new Insets(0,0,2,0);
    chooserPanel.add( buildPresentationChooser(), gbc );
    gbc.gridx++;
    gbc.insets = new Insets(0,6,2,4);
    chooserPanel.add( newPresentationButton, gbc );
    gbc.gridx++;
    gbc.insets = new Insets(0,0,2,0);
    chooserPanel.add( deletePresentationButton, gbc );
    gbc.gridx++; gbc.insets = new Insets(0,0,2,0);
    gbc.weightx = 1D; tmp = new JPanel(); tmp.setBackground( BACKGROUND );
    chooserPanel.add( tmp, gbc );
    topGBC.gridy--;
    presentationsPanel.add( chooserPanel, topGBC );
    // The minimum is pinned to the preferred size so this area does not shrink when the panel is
    // made small.
    presentationsPanel.setMinimumSize( presentationsPanel.getPreferredSize() );

    return presentationsPanel;
  }

  /**
   * Set by deletePresentation while it edits the combo box items, so that the chooser listener
   * ignores the selection events those edits fire.
   */
  protected volatile boolean _bIgnoreChanges = false;

  /**
   * The editable combo box serves both to switch presentations and to rename the current one. Its
   * items are added in list order, so a combo index equals a list index. slidesTree and
   * scaleToWndCheckBox must already exist.
   */
  protected Component buildPresentationChooser()
  {
    presentationChooser = new JComboBox();
    presentationChooserEditor = presentationChooser.getEditor();
    presentationChooser.setEditable( true );
    Dimension d = new Dimension( 200, 24 );
    presentationChooser.setMaximumSize( d );
    presentationChooser.setPreferredSize( d );
    presentationChooser.setMinimumSize( d );
    presentationChooser.setBorder( new LineBorder( Color.WHITE, 1 ) );
    presentationChooser.addActionListener( new ActionListener()
    {
      @Override
      public void actionPerformed( ActionEvent event )
      {
        if( _bIgnoreChanges )
        return;

        // Only a committed edit ("comboBoxEdited") or a picked item ("comboBoxChanged") is
        // handled; any other action command is ignored.
        if( !event.getActionCommand().equalsIgnoreCase( "comboBoxEdited" ) &&
            !event.getActionCommand().equalsIgnoreCase( "comboBoxChanged" ) )
          return;

      PresentationList pl = ( PresentationList )_cwnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getTrans( "presentation" );
      String newName = presentationChooser.getSelectedItem().toString();
      Presentation pres = null;
      // Looks up the typed or picked name without regard to case, so typing "intro" matches a
      // presentation named "Intro". pres is reset to null on each miss, so it is null after the
      // loop when nothing matched.
      for( Enumeration en = pl.elements(); en.hasMoreElements(); )
      {
        pres = ( Presentation )en.nextElement();
        if( pres.getName().equalsIgnoreCase( newName ) )
          break;

        pres = null;
      }
      // A name that matches no presentation is taken as a rename of the presentation shown in the
      // tree. A blank name removes the typed item and restores the old one. Otherwise the new name
      // is inserted at the presentation's list index before the old item is removed; for index 2
      // the old item moves to 3 and is then dropped, so combo positions still match the list.
      if( pres == null )
      {
        // unknown name: rename the current presentation
        pres = slidesTree._currentPres;
        String oldName = pres.getName();
        if( newName.trim().length() <= 0 )
        {
          presentationChooser.removeItem( newName );
          presentationChooser.setSelectedItem( oldName );
          System.out.println( "%%%>>>> Set the Pres Name back to " + oldName + ".");
        }
        else if( !newName.equals( oldName ) )
        {
          pres.setName( newName );
          presentationChooser.insertItemAt( newName, pl.indexOf( pres ) );
          presentationChooser.removeItem( oldName );
          System.out.println( "%%%>>>> Hey Pres Name was changed from " + oldName + " to " + newName +"." );
        }
      }
      else if( pres != slidesTree._currentPres )
      {
        System.out.println( "%%%>>>> Selecting presentation " + newName +"." );
        slidesTree.setSelectedPresentation( pres );
        pl.setSelected( pl.indexOf( pres ) );
        scaleToWndCheckBox.setSelected( pres.isScaledToWnd() );
        jsTransparency.setValue( ( int )( pres.getTransparency() * 200 ) );
      }
      }
    });
    // Keeps the font family and style and only sets the size to 11 points.
    Font f = presentationChooser.getFont();
    presentationChooser.setFont( new Font( f.getName(), f.getStyle(), 11 ) );

    PresentationList pl = ( PresentationList )_cwnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getTrans( "presentation" );
    Presentation pres = null;

    // With no list stored yet, a new list holding one default-named, selected presentation is
    // created and stored on the map under "presentation".
    if( pl == null )
    {
      pl = new PresentationList();
      _cwnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().putTrans( "presentation", pl );
      
      pres = new Presentation();
      pres.setName( _module._i18n.getString( "Default_Presentation_Title" ) );
      pl.add( pres );
      pl.setSelected( 0 );
    }

    // When the selected presentation's name is appended, its combo index is the current size minus
    // one; that item is selected and the presentation is loaded into the tree.
    Enumeration presEn = pl.elements();
    Presentation presSelected = pl.getSelected();
    while( presEn.hasMoreElements() )
    {
      pres = ( Presentation )presEn.nextElement();
      presentationChooser.addItem( pres.getName() );
      if( pres == presSelected )
      {
        presentationChooser.setSelectedIndex( presentationChooser.getModel().getSize() - 1 );
        slidesTree.setSelectedPresentation( presSelected );
        scaleToWndCheckBox.setSelected( presSelected.isScaledToWnd() );
      }
    }

		return presentationChooser;
  }

  /**
   * The named actions are reached only through the tree's key bindings. Delete and Backspace start
   * out bound to entity deletion. The navigation keys are bound by selectInWindowsPlay and removed
   * again by stopPresentation.
   */
  protected Component buildSlidePanel()
  {
    slidesTree = new PresentationTree( _module, _cwnd );
    slidesTree.setEditable( true );

    ActionMap am = slidesTree.getActionMap();
    am.put("NextSlide", new NextSlideAction( this ));
    am.put("PrevSlide", new PrevSlideAction( this ));
    am.put("DeleteEntity", new DeleteEntityAction( this ));
    am.put("StopPresentation", new StopPresAction( this ));
    am.put("ToggleFullScreen", new TogglePresAction( this ));
    InputMap im = slidesTree.getInputMap();
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "DeleteEntity");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "DeleteEntity");

    JScrollPane slideScrollPane = new JScrollPane( slidesTree );
    slideScrollPane.setBorder( new LineBorder( Color.WHITE, 6 ) );
    slideScrollPane.setAutoscrolls( true );
    Dimension d = new Dimension( 300, 242 );
    // Sets the preferred size of the whole panel, not of the scroll pane it returns.
    setPreferredSize( d );
    return slideScrollPane;
  }

  /**
   * Puts the preview and full-screen buttons above a prev/stop/next row, next to a two-row grid
   * that holds the scale check box and the labelled transparency slider.
   */
  protected Component buildButtonPanel()
  {
    //startFullScreenButton
    startFullScreenButton = buildButton( startFullScreenIcon, startFullScreenROIcon, _module._i18n.getString( "showFullScreenButtonText" ), _module._i18n.getString( "showFullScreenButtonToolTip" ) );

    //startInWindowButton
    startInWindowButton = buildButton( startInWndIcon, startInWndROIcon, _module._i18n.getString( "previewButtonText" ), _module._i18n.getString( "previewButtonToolTip" ) );
    //next
    nextButton = buildButton( nextIcon, nextROIcon, _module._i18n.getString( "nextButtonText" ), _module._i18n.getString( "nextButtonToolTip" ) );
    //prev
    prevButton = buildButton( previousIcon, previousROIcon, _module._i18n.getString( "previousButtonText" ), _module._i18n.getString( "previousButtonToolTip" ) );
    //stop
    stopButton = buildButton( stopIcon, stopROIcon, _module._i18n.getString( "stopButtonText" ), _module._i18n.getString( "stopButtonToolTip" ) );
    // The navigation buttons start disabled; enableButtons turns them on only in preview or show
    // mode.
    stopButton.setEnabled( false );
    nextButton.setEnabled( false );
    prevButton.setEnabled( false );

    //scaleToWndCheckBox
    scaleToWndCheckBox = new JCheckBox( _module._i18n.getString( "fit_in_full_screen_wnd" ), true );
    scaleToWndCheckBox.setToolTipText( _module._i18n.getString( "scaleToWndCheckBoxToolTip" ) );
    scaleToWndCheckBox.setBackground( BACKGROUND );
    scaleToWndCheckBox.addActionListener( this );

    //transparency
    jsTransparency = new JSlider( 0, 100 );
    jsTransparency.setValue( 0 );
    jsTransparency.addMouseListener( this );
    jsTransparency.setBackground( BACKGROUND );
    // Fixes the width at 110 and keeps the slider's own height. Separate Dimension copies are
    // passed so the two size properties do not share one object.
    Dimension d = jsTransparency.getPreferredSize();
    d.width = 110 ;
    jsTransparency.setMaximumSize( new Dimension( d ) );
    jsTransparency.setPreferredSize( new Dimension( d ) );

    Box bControls = Box.createHorizontalBox();
    bControls.setBorder(BorderFactory.createEmptyBorder(8,0,0,0));
    bControls.add(Box.createHorizontalGlue());
    bControls.add(Box.createHorizontalStrut(5));

    Box boxA = Box.createVerticalBox();
    Box boxB = Box.createHorizontalBox();

    boxB.add( startInWindowButton );
    boxB.add(Box.createHorizontalStrut(8));
    boxB.add( startFullScreenButton );

    boxA.add( boxB );
    boxB = Box.createHorizontalBox();
    boxB.add( prevButton );
    boxB.add(Box.createHorizontalStrut(4));
    boxB.add( stopButton );
    boxB.add(Box.createHorizontalStrut(4));
    boxB.add( nextButton );
    boxA.add( boxB );
    bControls.add( boxA );
    bControls.add( Box.createHorizontalStrut( 13 ) );

    JPanel p1 = new  JPanel( new BorderLayout() );
    p1.setBackground( BACKGROUND );

    JPanel p2 = new  JPanel( new GridLayout( 2,1 ) );
    p2.setBackground( BACKGROUND );
    p1.add( p2 );
    
    p2.add( scaleToWndCheckBox );

    boxB = Box.createHorizontalBox();
    JLabel l = new JLabel( _module._i18n.getString( "transparencyLevelText" ) );
    d = l.getPreferredSize();
	l.setMaximumSize(new Dimension(d));
    boxB.add( Box.createHorizontalStrut( 3 ) );
    boxB.add( l );
    boxB.add( Box.createHorizontalStrut( 4 ) );
    boxB.add( jsTransparency );
    boxB.add( Box.createHorizontalGlue() );

    // The slider row is as wide as the label plus 110, or as the check box if that is wider, and
    // at most 50 high; the whole group is capped at 200 high.
    Dimension d2 = scaleToWndCheckBox.getPreferredSize();
    d.width += 110;  if( d2.width > d.width ) d.width = d2.width;    
    d.height = 50;  boxB.setMaximumSize( new Dimension( d ) );
    p2.add( boxB );

    d.height = 200;  p1.setMaximumSize( new Dimension( d ) );
    bControls.add( p1 );
    bControls.add( Box.createHorizontalGlue() );
    
    JPanel buttonPanel = new JPanel(new BorderLayout());
    buttonPanel.setBackground( BACKGROUND );
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 4, 0));
    buttonPanel.add(bControls);

    return buttonPanel;
  }

  /**
   * If the icon is null (loadImageIcon returns null when an image is missing), the button shows
   * its label in 10-point text instead. Every button reports to this panel's actionPerformed.
   * Buttons are not focusable, so clicking one does not pull keyboard focus away from the slide
   * tree.
   */
  protected JButton buildButton( ImageIcon icon, ImageIcon rollOverIcon, String label, String tooltip )
  {
    JButton button = new JButton();
	if( icon == null )
	{
	  button.setText( label );
	  button.setFont( new Font( button.getFont().getName(), Font.PLAIN, 10 ) );
	  button.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
	}
	else
	{
      button.setIcon( icon );
      if( rollOverIcon != null )
        button.setRolloverIcon( rollOverIcon );
      button.setContentAreaFilled( false );
      button.setBorder( null );
	}
    button.setFocusable( false );
    button.addActionListener( this );
    button.setBackground( BACKGROUND );
    button.setMargin( new Insets( 0,0,0,0 ) );
	// Minimum, maximum and current size are all pinned to the preferred size;
	// buildPresentationsPanel reads addButton.getSize() for its filler.
	Dimension d = new Dimension( button.getPreferredSize() );
	button.setMinimumSize( d );
	button.setMaximumSize( d );
	button.setSize( d );
    if( tooltip != null )
      button.setToolTipText( tooltip );
    return button;
  }
  
  public boolean isScaleToWndChecked()
  {
    return scaleToWndCheckBox.isSelected();
  }

  /**
   * Applies _iPresMode to the tree and the buttons. Callers change the mode first and then call
   * this method.
   */
  public void enableButtons()
  {
    switch( _iPresMode )
    {
      case PM_EDIT:

        // Edit mode allows multi-selection, in-place editing and dragging in the tree, enables the
        // editing buttons, and makes every graphical entity of the focused map visible again.
        slidesTree.getSelectionModel().setSelectionMode( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
        slidesTree.setEditable( true );
        slidesTree.setDragEnabled( true );

        nextButton.setEnabled( false );
        prevButton.setEnabled( false );
        stopButton.setEnabled( false );
        addPlusButton.setEnabled( true );
        addButton.setEnabled( true );
        insertButton.setEnabled( true );
        removeButton.setEnabled( true );
        updateButton.setEnabled( true );

        newPresentationButton.setEnabled( true );
        deletePresentationButton.setEnabled( true );

        startInWindowButton.setEnabled( true );
        startFullScreenButton.setEnabled( true );
        presentationChooser.setEnabled( true );

      CMapComponent cmc = _cwnd.getCMapComponentInFocus();
	  Enumeration enAllGes = cmc.getGraphicalEntities();
	  GraphicalEntity ge = null;
	  while( enAllGes.hasMoreElements() )
	  {
	    ge = ( GraphicalEntity )enAllGes.nextElement();
		ge.setEntityVisible( true );
	  }
	  cmc.repaint();

        break;

      // Preview and show share this branch. The tree allows only one selection and cannot be
      // edited or dragged, only the playback buttons are enabled, and the chooser is disabled.
      case PM_PREVIEW:
      case PM_SHOW:

        slidesTree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        slidesTree.setEditable( false );
        slidesTree.setDragEnabled( false );

        nextButton.setEnabled( true );
        prevButton.setEnabled( true );
        stopButton.setEnabled( true );
        addPlusButton.setEnabled( false );
        addButton.setEnabled( false );
        insertButton.setEnabled( false );
        removeButton.setEnabled( false );
        updateButton.setEnabled( false );

        newPresentationButton.setEnabled( false );
        deletePresentationButton.setEnabled( false );

        startInWindowButton.setEnabled( true );
        startFullScreenButton.setEnabled( true );
        presentationChooser.setEnabled( false );

        break;
    }
  }

  /**
   * With nothing selected, the first row is selected. A selected entity is first lifted to its
   * slide, and then the next sibling slide is selected. At the last slide nothing changes. The new
   * selection reaches valueChanged, which redraws.
   */
  protected void selectNext()
  {
    TreePath tp = slidesTree.getSelectionPath();

    if( tp == null )
    {
      slidesTree.setSelectionRow( 0 );
      return;
    }

    DefaultMutableTreeNode node = ( DefaultMutableTreeNode )tp.getLastPathComponent();
    if( node.getUserObject() instanceof GraphicalEntity )
      node = ( DefaultMutableTreeNode )node.getParent();

    DefaultMutableTreeNode next = node.getNextSibling();
    if( next != null )
    {
      slidesTree.setSelectionPath( new TreePath( next.getPath() ) );
    }
  }

  /**
   * Works like selectNext but moves to the previous sibling slide; at the first slide nothing
   * changes.
   */
  protected void selectPrev()
  {
    TreePath tp = slidesTree.getSelectionPath();

    if( tp == null )
    {
      slidesTree.setSelectionRow( 0 );
      return;
    }

    DefaultMutableTreeNode node = ( DefaultMutableTreeNode )tp.getLastPathComponent();
    if( node.getUserObject() instanceof GraphicalEntity )
      node = ( DefaultMutableTreeNode )node.getParent();

    DefaultMutableTreeNode prev = node.getPreviousSibling();
    if( prev != null )
    {
      slidesTree.setSelectionPath( new TreePath( prev.getPath() ) );
    }
  }

  /**
   * Returns the index, among its siblings, of the selected slide or of the slide that owns the
   * selected entity. It returns 0 both when nothing is selected and for the first slide.
   */
  public int getSelectedSlide()
  {
    TreePath tp = slidesTree.getSelectionPath();

    if( tp == null )
    {
      return 0;
    }

    DefaultMutableTreeNode node = ( DefaultMutableTreeNode )tp.getLastPathComponent();
    if( node.getUserObject() instanceof GraphicalEntity )
      node = ( DefaultMutableTreeNode )node.getParent();

    if( node.getParent() != null )
    {
      return node.getParent().getIndex( node );
    }
    return 0;
  }

  /**
   * Goes back to edit mode and tells the module. It then removes each playback keystroke that
   * selectInWindowsPlay bound, each in its own try so a failure on one does not skip the rest, and
   * binds Delete to entity deletion again.
   */
  public void stopPresentation()
  {
    _iPresMode = PM_EDIT;
    enableButtons();
    _module.postEnableEditMode( _cwnd.getCMapComponentInFocus() );

   InputMap im = slidesTree.getInputMap();

   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ) );} catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_MASK ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_END, InputEvent.CTRL_MASK ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
      
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, InputEvent.CTRL_MASK ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_HOME, InputEvent.CTRL_MASK ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
    
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ) );  } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_T, 0 ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
   try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_T, InputEvent.SHIFT_MASK ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "DeleteEntity");
  }

  /**
   * Closes the full-screen view first, then returns to edit mode.
   */
  public void selectStop()
  {
    _module.closeFullScreen( this, false );
    stopPresentation();
  }

  /**
   * Palettes are disabled and the mode becomes show. Only when coming from edit mode are the given
   * row selected, the view refreshed and the module told that edit mode is off; coming from
   * preview, the current slide is kept.
   */
  public void startFullScreenPlay( int iSlide )
  {
    try
    {
      CorePalette.enablePalettes( false );
      int iOldPresMode = _iPresMode;
      _iPresMode = PM_SHOW;

      if( iOldPresMode == PM_EDIT  )
      {
        slidesTree.setSelectionRow( iSlide );
        updateTheViewToShowTheSelectedSlide();
        _module.postDisableEditMode( _cwnd.getCMapComponentInFocus() );
      }
      enableButtons();
    }
    catch( Exception xcp ) { xcp.printStackTrace(); }
  }

  /**
   * Sets up show mode before the module opens the full-screen view for this panel.
   */
  public void selectFullScreenPlay( int iSlide )
  {
    startFullScreenPlay( iSlide );
    _module.showFullScreen( this );
  }

  /**
   * Enters preview mode and closes any full-screen view. Coming from edit mode, it starts at row
   * 0. It binds the navigation keys plus Escape (stop) and T or Shift+T (full screen) on the tree,
   * and removes the Delete binding so entities cannot be deleted during playback.
   */
  public void selectInWindowsPlay()
  {
    try
    {
      int iOldPresMode = _iPresMode;
      _iPresMode = PM_PREVIEW;

      if( iOldPresMode == PM_EDIT  )
      {
        slidesTree.setSelectionRow( 0 );
        updateTheViewToShowTheSelectedSlide();

        _module.postDisableEditMode( _cwnd.getCMapComponentInFocus() );
      }
      enableButtons();

      _module.closeFullScreen( this, true );
  
      InputMap im = slidesTree.getInputMap();
  
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), "NextSlide" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "NextSlide" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 ), "NextSlide" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_MASK ), "NextSlide" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_END, InputEvent.CTRL_MASK ), "NextSlide" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 ), "NextSlide" );
        
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), "PrevSlide" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "PrevSlide" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 ), "PrevSlide" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, InputEvent.CTRL_MASK ), "PrevSlide" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_HOME, InputEvent.CTRL_MASK ), "PrevSlide" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ), "PrevSlide" );
        
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "StopPresentation" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_T, 0 ), "ToggleFullScreen" );
      im.put( KeyStroke.getKeyStroke( KeyEvent.VK_T, InputEvent.SHIFT_MASK ), "ToggleFullScreen" );
  
      try{ im.remove( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ) ); } catch( Exception xcp ) { xcp.printStackTrace(); }
    }
    catch( Exception xcp ) { xcp.printStackTrace(); }
  }

  /**
   * Collects the lowercased names in use, then proposes the default title with the first free
   * number. For example, if "<title> 1" and "<title> 2" are taken, the loop stops at i = 3. A null
   * result from the modal dialog means it was cancelled. Otherwise the new presentation is
   * appended and selected in the list, the combo box and the tree, and the module is notified.
   */
  public void createPresentation()
  {
    PresentationList pl = ( PresentationList )_cwnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getTrans( "presentation" );
    Enumeration enPres = pl.elements();
    Vector vUsedNames = new Vector( pl.size() );
    while( enPres.hasMoreElements() )
      vUsedNames.add( ( ( Presentation )enPres.nextElement() ).getName().toLowerCase() );

    // find the first free default name
    String name = _module._i18n.getString( "Default_Presentation_Title" );
    int i;
    for( i = 1; vUsedNames.contains( name.toLowerCase() + " " + i ); i++ ) {}
    name = name + " " + i;

    EditPresNameDLG dlg = new EditPresNameDLG( name, vUsedNames, ADD_MODE );
    dlg.setVisible( true );
    name = dlg._presName;
    if( name == null )
      return;

    Presentation pres = new Presentation();
    pres.setName( name );
    pl.add( pres );
    pl.setSelected( pl.size() - 1 );
    presentationChooser.addItem( pres.getName() );
    presentationChooser.setSelectedIndex( presentationChooser.getModel().getSize() - 1 );
    slidesTree.setSelectedPresentation( pres );
    _module.postPresModified( _cwnd.getCMapComponentInFocus() );
  }

  /**
   * Asks for confirmation, where button 0 is yes. The selection then moves to the presentation
   * before the deleted one, clamped to 0. Deleting index 2 selects index 1; deleting index 0 of
   * [A, B] selects B, which is now at index 0.
   */
  public void deletePresentation()
  {
    PresentationList pl = ( PresentationList )_cwnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getTrans( "presentation" );
    Presentation pres = ( Presentation )pl.elementAt( pl.getSelectedIndex() );
    Object[] btns = { _module._i18n.getString( "Dialog_Yes" ), _module._i18n.getString( "Dialog_No" ) };
    Object[] args = { pres.getName() };
    int iBtn = JOptionPane.showOptionDialog( this, _module._i18n.getString( "ConfirmPresDeleteion_Msg", args ),
        _module._i18n.getString( "ConfirmPresDeletion_Title" ), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, btns, btns[0] );
    if( iBtn == 0 )
    {
      int iSelected = pl.getSelectedIndex();
      if( --iSelected < 0 )
        iSelected = 0;

      pl.remove( pres );
      // The flag hides the combo item removal from the chooser listener. It is cleared before
      // setSelectedIndex, so that final selection does reach the listener.
      _bIgnoreChanges = true;
      presentationChooser.removeItem( pres.getName() );
      // always keep at least one presentation
      if( pl.size() <= 0 )
      {
        pres = new Presentation();
        pres.setName( _module._i18n.getString( "Default_Presentation_Title" ) );
        pl.add( pres );
        iSelected = 0;
        presentationChooser.addItem( pres.getName() );
      }
      _bIgnoreChanges = false;
      presentationChooser.setSelectedIndex( iSelected );
      pl.setSelected( iSelected );
      pres = pl.getSelected();
      slidesTree.setSelectedPresentation( pres );
      _module.postPresModified( _cwnd.getCMapComponentInFocus() );
    }
  }

  /**
   * Removes the ids of the given entities from every slide of every presentation. Returns a table
   * from slide id to the Vector of ObjectIds removed from that slide; slides that lost nothing are
   * absent, and the table is empty when no list is stored.
   */
  public Hashtable removeGEsFromSlides( Vector vGEs )
  {
    Hashtable htRemoved = new Hashtable( 11 );
    Vector vSlideInfo = null;
    PresentationList pl = ( PresentationList )_cwnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getTrans( "presentation" );
    if( pl == null )
      return htRemoved;

    // Slides hold ids, so each entity's id is collected once up front.
    Vector vGEIds = new Vector( vGEs.size() );
    Enumeration enGEs = vGEs.elements();
    while( enGEs.hasMoreElements() )
      vGEIds.add( ( ( GraphicalEntity )enGEs.nextElement() ).getId() );

    boolean bReloadTree = false;
    Presentation pres = null;
    Slide slide = null;
    Enumeration presEn = pl.elements();
    Enumeration slidesEn = null;
    ObjectId objId = null;
    while( presEn.hasMoreElements() )
    {
      pres = ( Presentation )presEn.nextElement();
      slidesEn = pres.elements();
      while( slidesEn.hasMoreElements() )
      {
        slide = ( Slide )slidesEn.nextElement();
        vSlideInfo = new Vector( 11 );
        enGEs = vGEIds.elements();
        while( enGEs.hasMoreElements() )
        {
          objId = ( ObjectId )enGEs.nextElement();
          if( slide.contains( objId ) )
          {
            vSlideInfo.add( objId );
            slide.remove( ( Serializable )objId );
          }
        }
        // remember which ids were taken out of which slide
        if( !vSlideInfo.isEmpty() )
        {
          htRemoved.put( slide.getId(), vSlideInfo );
          if( pres == pl.getSelected() )
            bReloadTree = true;
        }
      }
      // The tree is reloaded at most once per presentation, and only for the selected one when one
      // of its slides lost an id. The flag is reset before the next presentation.
      if( bReloadTree )
      {
        slidesTree.setSelectedPresentation( pres );
        bReloadTree = false;
      }
    }
    return htRemoved;
  }

  public static final Color BACKGROUND = new Color( 225, 231, 237 );

  /**
   * Values of _iPresMode.
   */
  public static final int PM_EDIT = 0;
  public static final int PM_SHOW = 1;
  public static final int PM_PREVIEW = 2;

  protected static final int WIDTH  = 310;
  protected static final int HEIGHT = 442;

  protected Core _core;
  protected CMapWnd _cwnd;
  protected PresentationMod _module;
  /**
   * Read by enableButtons and by the view update; each mode change sets it before calling
   * enableButtons.
   */
  protected int _iPresMode = PM_EDIT;

  protected JComboBox presentationChooser;
  protected ComboBoxEditor  presentationChooserEditor;
  protected JCheckBox scaleToWndCheckBox;
  protected JSlider jsTransparency;

  protected PresentationTree slidesTree;
  protected JButton prevButton;
  protected JButton nextButton;
  protected JButton startFullScreenButton;
  protected JButton startInWindowButton;
  protected JButton addButton;
  protected JButton addPlusButton;
  protected JButton insertButton;
  protected JButton removeButton;
  protected JButton stopButton;
  protected JButton updateButton;
  protected JButton newPresentationButton;
  protected JButton deletePresentationButton;

  /**
   * Loaded once when the class initialises. Any icon may be null if its image is missing, in which
   * case buildButton shows text.
   */
  protected static final ImageIcon addPresentationIcon = loadImageIcon(          "addPresentation.gif" );
  protected static final ImageIcon addPresentationROIcon = loadImageIcon(        "addPresentationRollover.gif" );
  protected static final ImageIcon removePresentationIcon = loadImageIcon(       "removePresentation.gif" );
  protected static final ImageIcon removePresentationROIcon = loadImageIcon(     "removePresentationRollover.gif" );
  protected static final ImageIcon addPlusSlideIcon = loadImageIcon(        		 "addPlus_Slide.gif" );
  protected static final ImageIcon addPlusSlideROIcon = loadImageIcon(            "addPlusSlideRollover.gif" );
  protected static final ImageIcon addSlideIcon = loadImageIcon(         "add_Slide.gif" );
  protected static final ImageIcon addSlideROIcon = loadImageIcon(             "addSlideRollover.gif" );
  protected static final ImageIcon insertIcon = loadImageIcon(	          "insertSlide.gif" );
  protected static final ImageIcon insertROIcon = loadImageIcon(           "insertSlideRollover.gif" );
  protected static final ImageIcon updateSlideIcon = loadImageIcon(        "updateSlide.gif" );
  protected static final ImageIcon updateSlideROIcon = loadImageIcon(          "updateSlideRollover.gif" );
  protected static final ImageIcon removeSlideIcon = loadImageIcon(          	"removeSlide.gif" );
  protected static final ImageIcon removeSlideROIcon = loadImageIcon(       	"removeSlideRollover.gif" );

  protected static final ImageIcon startFullScreenIcon = loadImageIcon(      "fullscreen.gif" );
  protected static final ImageIcon startFullScreenROIcon = loadImageIcon(    "fullScreenRollover.gif" );
  protected static final ImageIcon startInWndIcon = loadImageIcon(           "preview.gif" );
  protected static final ImageIcon startInWndROIcon = loadImageIcon(         "previewRollover.gif" );
  protected static final ImageIcon nextIcon = loadImageIcon(                 "forward.gif" );
  protected static final ImageIcon nextROIcon = loadImageIcon(               "forwardRollover.gif" );
  protected static final ImageIcon previousIcon = loadImageIcon(             "back.gif" );
  protected static final ImageIcon previousROIcon = loadImageIcon(           "backRollover.gif" );
  protected static final ImageIcon stopIcon = loadImageIcon(          "stop.gif" );
  protected static final ImageIcon stopROIcon = loadImageIcon(        "stopRollover.gif" );

  /**
   * Returns null for a null name, or after printing the error when ImageLoader cannot find the
   * image.
   */
  protected static ImageIcon loadImageIcon( String iconName )
  {
    if( iconName == null )
      return null;

    try
    {
      return ImageLoader.getImageAsImageIcon( new StorableList(), iconName );
    }
    catch( ImageNotFoundXcp xcp )
    { xcp.printStackTrace(); }

    return null;
  }

  /**
   * Chooses the title of EditPresNameDLG.
   */
  protected static final int ADD_MODE = 0;
  protected static final int RENAME_MODE = 1;

  /**
   * Each action class keeps a reference to the panel and forwards to one of its methods when its
   * key binding fires on the slide tree.
   */
  public class NextSlideAction extends AbstractAction
  {
    public NextSlideAction( PresentationBuilderPanel builder ) { _builder = builder; }

    @Override
    public void actionPerformed( ActionEvent ae ) { _builder.selectNext(); }

    protected PresentationBuilderPanel _builder = null;
  }

  public class PrevSlideAction extends AbstractAction
  {
    public PrevSlideAction( PresentationBuilderPanel builder ) { _builder = builder; }

    @Override
    public void actionPerformed( ActionEvent ae ) { _builder.selectPrev(); }

    protected PresentationBuilderPanel _builder = null;
  }

  public class StopPresAction extends AbstractAction
  {
    public StopPresAction( PresentationBuilderPanel builder ) { _builder = builder; }

    @Override
    public void actionPerformed( ActionEvent ae ) { _builder.selectStop(); }

    protected PresentationBuilderPanel _builder = null;
  }

  public class TogglePresAction extends AbstractAction
  {
    public TogglePresAction( PresentationBuilderPanel builder ) { _builder = builder; }

    /**
     * Always passes slide 0. From preview mode, startFullScreenPlay does not reselect, so the
     * current slide stays shown.
     */
    @Override
    public void actionPerformed( ActionEvent ae ) { _builder.selectFullScreenPlay( 0 ); }

    protected PresentationBuilderPanel _builder = null;
  }

 public class DeleteEntityAction extends AbstractAction
  {
    public DeleteEntityAction( PresentationBuilderPanel builder ) { _builder = builder; }

    @Override
    public void actionPerformed( ActionEvent ae )
    {
      // Removes the selected tree nodes, then tells the module the presentation changed.
      _builder.slidesTree.removeNodes();
      _builder._module.postPresModified( _builder._cwnd.getCMapComponentInFocus() );
    }

    protected PresentationBuilderPanel _builder = null;
  }

  /**
   * The check box stores its state as the selected presentation's scale flag. Buttons are
   * dispatched by identity, and any other source is ignored. The full-screen button always starts
   * at slide 0.
   */
  @Override
  public void actionPerformed( ActionEvent event )
  {
    if( event.getSource() == scaleToWndCheckBox )
    {
        PresentationList pl = ( PresentationList )_cwnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getTrans( "presentation" );
        pl.getSelected().setScaleToWnd( scaleToWndCheckBox.isSelected() );
      return;
    }
    if( !( event.getSource() instanceof JButton ) )
      return;

    JButton b = ( JButton )event.getSource();
    if( b == startFullScreenButton )
    {
      selectFullScreenPlay( 0 );
    }
    else if( b == startInWindowButton )
    {
      selectInWindowsPlay();
    }
    else if( b == nextButton )
    {
        selectNext();
    }
    else if(  b == prevButton )
    {
      selectPrev();
    }
    else if(  b == stopButton )
    {
      selectStop();
    }
    else if(  b == addButton )
    {
        slidesTree.addSlide();
    }
    else if(  b == addPlusButton )
    {
        slidesTree.addSlidePlus();
    }
    else if(  b == insertButton )
    {
        slidesTree.insertIntoSlides();
    }
    else if(  b == removeButton )
    {
        slidesTree.removeNodes();
    }
    else if(  b == updateButton )
    {
        slidesTree.updateSlides();
    }
    else if(  b == newPresentationButton )
    {
        createPresentation();
    }
    else if(  b == deletePresentationButton )
    {
        deletePresentation();
    }

  }

  @Override
  public void valueChanged(TreeSelectionEvent e)
  {
    updateTheViewToShowTheSelectedSlide();
  }

  /**
   * Gathers the entities to show from the selection: an entity node adds itself, and a slide node
   * adds all its children. In edit mode this becomes a deselect-all event followed by a select
   * event. In playback it becomes a transparency level for each map entity.
   */
  public void updateTheViewToShowTheSelectedSlide()
  {
    TreePath[] tps = slidesTree.getSelectionPaths();
    if( tps == null ) return;

    DefaultMutableTreeNode node = null;
    Vector vToShow = new Vector( 11 );
    for( int i = 0; i < tps.length; i++ )
    {
        node = ( DefaultMutableTreeNode )tps[i].getLastPathComponent();

        if( node.getUserObject() instanceof GraphicalEntity )
        {
          vToShow.add( node.getUserObject() );
        }
        else if( node.getUserObject() instanceof Slide )
        {
          for( Enumeration enGes = node.children(); enGes.hasMoreElements(); )
            vToShow.add( ( ( DefaultMutableTreeNode )enGes.nextElement() ).getUserObject() );
        }
    }
    CMapComponent cmc = _cwnd.getCMapComponentInFocus();
    if( _iPresMode == PM_EDIT )
    {
      try
      {
        CMapDeselectAllEntitiesEvt cmdae = new CMapDeselectAllEntitiesEvt( _module );
        cmdae._cmapComp = cmc;
        _core.postModuleEvt( cmdae );
  
        if( !vToShow.isEmpty() )
        {
          CMapSelectVectorOfEntitiesEvt cmsve = new CMapSelectVectorOfEntitiesEvt( _module );
          cmsve._cmapComp = cmc;
          cmsve._vEntities = vToShow;
          _core.postModuleEvt( cmsve );
        }
      }
      catch( Exception xcp ) { xcp.printStackTrace(); }
    }
    else
    {
        // In playback, node is the node of the last selected path, and single-selection mode makes
        // it the only one. A selected entity moves the selection up to its slide; that change
        // calls this method again, so this call returns.
        if( node.getUserObject() instanceof GraphicalEntity )
        {
          node = ( DefaultMutableTreeNode )node.getParent();
          slidesTree.setSelectionPath( new TreePath( node.getPath() ) );
          return;
        }
        // Collects every entity that appears on any slide of the presentation shown in the tree.
        Vector vGesInPres = new Vector( 11 );
        for( Enumeration en = slidesTree._rootNode.children(); en.hasMoreElements(); )
        {
          for( Enumeration ges = ( ( PresentationTree.PresTreeNode )en.nextElement() ).children(); ges.hasMoreElements(); )
            vGesInPres.add( ( ( DefaultMutableTreeNode )ges.nextElement() ).getUserObject() );
        }

        // A slider value of 60 gives 0.3.
        float fTransparencyValue = ( float )jsTransparency.getValue() / 200.0F;
      Enumeration enAllGes = cmc.getGraphicalEntities();
      GraphicalEntity ge = null;
      float transparency = 1.0F;
      GraphicalNode geParent = null;
      while( enAllGes.hasMoreElements() )
      {
        ge = ( GraphicalEntity )enAllGes.nextElement();
        // Resource links always get 1.0. A resource group follows its node, and any other entity
        // follows itself: 0.0 if it is on no slide, 1.0 if it is on the shown slide, otherwise the
        // slider level. With the slider at 40, an entity on another slide gets 0.2.
        if( ge instanceof GraphicalResourceLink ) transparency = 1.0F;
        else
          if( ge instanceof GraphicalResourceGroup )
          {
            geParent = ( ( GraphicalResourceGroup )ge ).getGraphicalNodeRef();

            if( geParent != null && !vGesInPres.contains( geParent ) ) transparency = 0.0F;
            else transparency = vToShow.contains( ( ( GraphicalResourceGroup )ge ).getGraphicalNodeRef() ) ? 1.0F : fTransparencyValue;
          }
          else
          {
            if( !vGesInPres.contains( ge ) ) transparency = 0.0F;
            else transparency = vToShow.contains( ge ) ? 1.0F : fTransparencyValue;
          }
    
        ge.setTransparencyLevel( transparency );
      }
      cmc.repaint();
      // The full-screen view is refreshed as well as the map.
      _module.updateFullScreen( this );
    }

  }

  /**
   * A modal dialog owned by the map window. _presName stays null unless OK is pressed with a valid
   * name.
   */
  public class EditPresNameDLG extends CoreDialog implements ActionListener
  {

    public EditPresNameDLG( String presName, Vector vInvalidNames, int mode )
    {
      super( _cwnd, true );

      if( mode == ADD_MODE )
        setTitle( _module._i18n.getString("AddPresentationDialog_Title") );
      else
        setTitle( _module._i18n.getString("RenamePresentationDialog_Title") );
      JPanel p = new JPanel( new BorderLayout() );
      getContentPane().setLayout( new BorderLayout() );
      getContentPane().add( p, BorderLayout.NORTH );

      _vInvalidNames = vInvalidNames;
      _jtfName.setText( presName );

      JButton okBtn = new JButton( _module._i18n.getString( "Dialog_Ok" ) );
      okBtn.setActionCommand( "ok" );

      JButton cancelBtn = new JButton( _module._i18n.getString( "Dialog_Cancel" ) );
      cancelBtn.setActionCommand( "cancel" );

      JLabel msg = new JLabel( _module._i18n.getString( "AddPresentationDialog_Msg" ) );
      msg.setBorder( new EmptyBorder( 0, 0, 5, 0 ) );
      p.add( msg, BorderLayout.NORTH );
      p.add( _jtfName, BorderLayout.CENTER );

      JPanel btnPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
      btnPanel.add( okBtn );
      btnPanel.add( cancelBtn );
      p.add( btnPanel, BorderLayout.SOUTH );

      p.setBorder( new EmptyBorder( 5, 5, 0, 5 ) );

      okBtn.addActionListener( this );
      cancelBtn.addActionListener( this );

      pack();
      centerOnCoreWnd();
      setResizable( false );
    }

    @Override
    public void actionPerformed( ActionEvent ae )
    {
      // The trimmed name must not be empty and must not be in the lowercased list of names in use,
      // so "Intro" clashes with an existing "intro". On an error the message is shown and the
      // dialog stays open. Any other command closes it and leaves _presName null.
      if( ae.getActionCommand().equalsIgnoreCase( "ok" ) )
      {
        String newName = _jtfName.getText().trim();
        String errMsg = null;
        if( newName.length() <= 0 )
          errMsg = _module._i18n.getString( "InvalidNameDialog_EmptyMsg" );

        if( _vInvalidNames.contains( newName.toLowerCase() ) )
          errMsg = _module._i18n.getString( "InvalidNameDialog_DuplicateMsg" );

        if( errMsg != null )
        {
          CoreOptionPane.showMessage( EditPresNameDLG.this, _module._i18n.getString( "InvalidNameDialog_Title" ), errMsg, JOptionPane.ERROR_MESSAGE );
          return;
        }
        _presName = newName;
      }
      setVisible( false );
      dispose();
    }

    protected JTextField _jtfName = new JTextField( 30 );
    protected Vector _vInvalidNames = null;
    /**
     * Read by createPresentation once the modal setVisible call returns.
     */
    public String _presName = null;
  }

  @Override
  public void mouseClicked(MouseEvent event) {
  }

  @Override
  public void mouseEntered(MouseEvent event) {
  }

  @Override
  public void mouseExited(MouseEvent event) {
  }

  @Override
  public void mousePressed(MouseEvent event) {
  }

  /**
   * On slider release, value / 200 is stored as the selected presentation's transparency and
   * applied to each slide entity whose level is below 1.0. Entities at 1.0, resource links and
   * null user objects keep their level. The map is then repainted.
   */
  @Override
  public void mouseReleased(MouseEvent event)
  {
    float fTransparencyValue = ( float)jsTransparency.getValue() / 200.0F;
    PresentationList pl = ( PresentationList )_cwnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getTrans( "presentation" );
    pl.getSelected().setTransparency( fTransparencyValue );

    for( Enumeration en = slidesTree._rootNode.children(); en.hasMoreElements(); )
    {
      for( Enumeration ges = ( ( PresentationTree.PresTreeNode )en.nextElement() ).children(); ges.hasMoreElements(); )
      {
        GraphicalEntity ge = ( GraphicalEntity )( ( DefaultMutableTreeNode )ges.nextElement() ).getUserObject();
        if( ge == null || ge instanceof GraphicalResourceLink) continue;

        double dTrans = ge.getTransparencyLevel();
        if ( dTrans < 1.0 )
            ge.setTransparencyLevel( fTransparencyValue );
      }
    }
    _cwnd.getCMapComponentInFocus().repaint();
  }
}
