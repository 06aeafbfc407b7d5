/*
 * Renders a 92x76 button image: the template icon, scaled into the left 76x76 area, plus a black
 * drop-down triangle. Pressing the button opens an undecorated dialog just below it. The dialog
 * lists template names from the shared style module, minus the default map style name. Choosing an
 * entry either only records and shows it (DEFAULT_STYLE_SELECTION) or applies it to the current
 * map and refreshes the icon on a background thread. A right click on an entry opens a context
 * menu whose commands return through actionPerformed to the module. The dialog field is set to
 * null wherever the dialog is closed, so a null value means none is open.
 */
package nlk.styleSheets;

import core.util.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.StyleSheet;

/**
 * A button that can show-up templates and apply them.
 *
 * When the button is pressed, the 'Templates' list is shown in a
 * JDialog placed just below the button. The button renders 
 * the image of the template.
 *
 */
public class StyleTemplateButton 
	extends JButton 
		implements ActionListener, ListSelectionListener, MouseListener  {

	/**
	 * DEFAULT_STYLE_SELECTION only remembers the picked name and hides the set-default menu item;
	 * any other mode applies the picked template to the current map.
	 */
	public enum StyleTemplateButtonMode {
		DEFAULT_STYLE_SELECTION,
		CURRENT_MAP_STYLE
	}
	/**
	 * Every template name, icon and template operation used by this button comes from this module.
	 */
	protected StyleSheetMod _styleMod = null;
	protected StyleTemplateButtonMode _buttonMode = StyleTemplateButtonMode.CURRENT_MAP_STYLE;
	/**
	 * Written by the background thread in updateStyleIcon and read later on the event thread by
	 * the posted runnable.
	 */
	protected ImageIcon _templateButtonImage = null;

	/** Internationalization object. */
	protected I18N _i18n = null;
	
	/** Popup list of templates */
	protected JDialog _jpmSelectionListPopup = null;
	
	/** Popup menu with additional options (rename, export, delete, default) */
	protected JPopupMenu _jpmContextMenuPopup = null;
	/** Item this menu shows context menu for */
	protected String _contextFocus = null;
	
	/** Size of the template button. */
	private static final int width = 76;
	
	/** Size of the template button. */
	private static final int height = 76;
	
	/** Size of the dropdown triangle */
	private static final int triangleSize = 8;
	
	/**
	 * Gap in pixels between the image area and the triangle, and again to the right of the
	 * triangle.
	 */
	private static final int margin = 4;
	
	/**
	 * Set to the default map style name by layoutButton; a list choice changes it only in
	 * DEFAULT_STYLE_SELECTION mode.
	 */
	protected String _selectedTemplate = null;
	
	/**
	 * Creates new button in given mode.
	 * 
	 */
	public StyleTemplateButton(StyleTemplateButtonMode mode) {
		// The module and the I18N object must be set before layoutButton, which reads both;
		// isReadyToBeConstructed checks that they exist.
		_styleMod = StyleSheetMod.getDefaultModule();
		_buttonMode = mode;
		_i18n = StyleSheetMod._i18n;
		layoutButton();
	}
	
	public static Dimension getButtonSize() {
		// 76 + 8 + 2 * 4 = 92 wide by 76 tall, the same size as the image built in
		// generateDropDownImage.
		return new Dimension(width + triangleSize + (2 * margin), height);
	}

	/**
	 * Checks whether the module, its template icons and the default template icon are available.
	 */
	public static boolean isReadyToBeConstructed() {
		if (StyleSheetMod.getDefaultModule()== null) return false;
		if (StyleSheetMod.getDefaultModule()._hmTemplateIcons == null) return false;
		if (StyleSheetMod._i18n == null) return false;
		// layoutButton starts with the icon stored under this localized name, so it must be
		// present.
		if (StyleSheetMod.getDefaultModule()._hmTemplateIcons.get(StyleSheetMod._i18n.getString("defaultMapStyleName")) == null) return false;
		return true;
	}

	/**
	 * Sets up the icon, tooltip and action of the button.
	 */
	protected void layoutButton() {
		ImageIcon icon = null;
		Dimension d = null;

		_selectedTemplate = _i18n.getString("defaultMapStyleName");
		// Falls back to the first key of the icon map; on an empty map the iterator's next()
		// throws NoSuchElementException.
		if (_selectedTemplate == null) _selectedTemplate = _styleMod._hmTemplateIcons.keySet().iterator().next();
		icon = _styleMod._hmTemplateIcons.get(_selectedTemplate);
		// A null icon still produces an image, holding only the triangle.
		this.setIcon(generateDropDownImage(icon));	
		this.setToolTipText(_i18n.getString("Templates_Select_Button_Text"));
		// Caps the maximum size at the preferred size of the new icon, so layouts do not stretch
		// the button.
		d = this.getPreferredSize();
		this.setMaximumSize(new Dimension(d));
		// The button and the context-menu items share this listener, so the action command tells
		// them apart.
		this.setActionCommand("select");
		this.addActionListener(this);
		
		this.setHorizontalTextPosition(SwingConstants.LEFT);
	}
	
	
	/**
	 * Return the name of currently selected template name. May be applied/not yet applied.
	 */
	public String getSelectedTemplateName() {
		return _selectedTemplate;
	}
	
	/*                         Listener Actions                             */
	//***************************************************************************
		
	/**
	 * A handler for button actions.
	 */
	public void actionPerformed(java.awt.event.ActionEvent e) {
		// "select" comes from the button itself; "rename", "export", "delete" and "default" come
		// from the context-menu items.
		if (e.getActionCommand().equals("select")) {
			showSelectionList();
		}
		else if (e.getActionCommand().equals("create")) {
			// The dialog is closed only when the module call reports success.
			if (_styleMod.newFromCmap())
				if (_jpmSelectionListPopup != null) {
					_jpmSelectionListPopup.setVisible(false);
					_jpmSelectionListPopup.dispose();
					_jpmSelectionListPopup = null;
				}
		}
		else if (e.getActionCommand().equals("rename")) {
			if (_styleMod.renameTemplate(_contextFocus))
				if (_jpmSelectionListPopup != null) {
					_jpmSelectionListPopup.setVisible(false);
					_jpmSelectionListPopup.dispose();
					_jpmSelectionListPopup = null;
				}
		}
		else if (e.getActionCommand().equals("import")) {
			if (_styleMod.importTemplate())
				if (_jpmSelectionListPopup != null) {
					_jpmSelectionListPopup.setVisible(false);
					_jpmSelectionListPopup.dispose();
					_jpmSelectionListPopup = null;
				}
		}
		else if (e.getActionCommand().equals("export")) {	
			// Export never closes the dialog.
			_styleMod.exportTemplate(_contextFocus);
		}
		else if (e.getActionCommand().equals("delete")) {
			if (_styleMod.deleteTemplate(_contextFocus))
				if (_jpmSelectionListPopup != null) {
					_jpmSelectionListPopup.setVisible(false);
					_jpmSelectionListPopup.dispose();
					_jpmSelectionListPopup = null;
				}
		}
		else if (e.getActionCommand().equals("default")) {
			// Unlike the other commands, the dialog is closed here whatever the module does.
			_styleMod.setDefaultStyleSheet(_contextFocus);
			if (_jpmSelectionListPopup != null) {
				_jpmSelectionListPopup.setVisible(false);
				_jpmSelectionListPopup.dispose();
				_jpmSelectionListPopup = null;
			}
		}
	}
	
	/**
	 * Shows a popup with selectable list values.
	 */	
	protected void showSelectionList(){
		// Popup already shown
		if (_jpmSelectionListPopup != null)
			if (_jpmSelectionListPopup.isVisible())
				return;
		
		// Owned by the button's window; undecorated so it looks like a drop-down rather than a
		// framed dialog.
		_jpmSelectionListPopup = new javax.swing.JDialog(SwingUtilities.getWindowAncestor(this));
		_jpmSelectionListPopup.setUndecorated(true);
		Vector<String> vTemplates;
		// A null template list yields an empty list; otherwise a copy is taken, so removing the
		// default name leaves the module's vector intact.
		if(_styleMod._vTemplates == null) vTemplates = new Vector<String>(1);
		else vTemplates = (Vector) _styleMod._vTemplates.clone();
		//Remove default style from items
		if(vTemplates.contains(_i18n.getString("defaultMapStyleName")))
			vTemplates.removeElement(_i18n.getString("defaultMapStyleName"));
		// The default style name has been removed, so it cannot be picked or targeted by the
		// context menu here.
		JList<String> options = new JList<String>(vTemplates);
		options.setCellRenderer(new TemplateListItemRenderer());
		// Cells are 130 pixels tall and four are visible, so the viewport is about 520 pixels
		// high.
		options.setFixedCellHeight(130);
		options.setVisibleRowCount(4);
		JScrollPane jsp = new JScrollPane(options);
		// The selection listener acts on a pick; the mouse listener only handles right clicks.
		options.addListSelectionListener(this);
		options.addMouseListener(this);
		options.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_jpmSelectionListPopup.add(jsp);
		Rectangle rect = this.getBounds();
		
		// Close the popup when the owner window is closed
		Window wind = SwingUtilities.getWindowAncestor(this);
		// Each opening of the dialog registers another listener on the owner window.
		wind.addWindowListener( new WindowListener(){
				public void windowOpened(java.awt.event.WindowEvent windowEvent) {}	
				public void windowIconified(java.awt.event.WindowEvent windowEvent) {}	
				public void windowDeiconified(java.awt.event.WindowEvent windowEvent) {}	
				public void windowClosing(java.awt.event.WindowEvent windowEvent) {}	
				public void windowClosed(java.awt.event.WindowEvent windowEvent) {
					if (_jpmSelectionListPopup != null) {
						_jpmSelectionListPopup.setVisible(false);
						_jpmSelectionListPopup.dispose();
						_jpmSelectionListPopup = null;
					}
				}	
				public void windowActivated(java.awt.event.WindowEvent windowEvent) {}	
				public void windowDeactivated(java.awt.event.WindowEvent windowEvent) {}
			});
		
	
		// Catch the loss of focus
		_jpmSelectionListPopup.addWindowListener(new java.awt.event.WindowListener(){
				public void windowOpened(java.awt.event.WindowEvent windowEvent) {}	
				public void windowIconified(java.awt.event.WindowEvent windowEvent) {}	
				public void windowDeiconified(java.awt.event.WindowEvent windowEvent) {}	
				public void windowClosing(java.awt.event.WindowEvent windowEvent) {}	
				public void windowClosed(java.awt.event.WindowEvent windowEvent) {}	
				public void windowActivated(java.awt.event.WindowEvent windowEvent) {}	
				// Losing focus hides and disposes the dialog, as a popup would, and clears the
				// field so the next press builds a new one.
				public void windowDeactivated(java.awt.event.WindowEvent windowEvent) {
					windowEvent.getWindow().setVisible(false);
					windowEvent.getWindow().dispose();
					_jpmSelectionListPopup = null;
				}
			});
		// pack() must run before positioning so the size is known.
		_jpmSelectionListPopup.pack();	
		// The point (0, button height), converted to screen coordinates, puts the dialog's
		// top-left corner at the button's bottom-left corner.
		Point pt = new Point(0, rect.height);
		SwingUtilities.convertPointToScreen(pt, this);
		_jpmSelectionListPopup.setLocation(pt);
		_jpmSelectionListPopup.setVisible(true);
	}
	
	
	/*                      ListSelectionListener                                    */
	//***************************************************************************

	/**
	 * Handle list.itemSelectionChanged() events
	 *
	 */
	public void valueChanged(ListSelectionEvent e) {
		ImageIcon icon = null;
		// Intermediate adjusting events are skipped, so each final pick is handled once.
		if(!e.getValueIsAdjusting()) {
			String selected = null;
			selected = (String) ((JList) e.getSource()).getSelectedValue();
			// Run dispose
			if (_jpmSelectionListPopup != null) {
				_jpmSelectionListPopup.setVisible(false);
				_jpmSelectionListPopup.dispose();
				_jpmSelectionListPopup = null;
			}
			if (_buttonMode == StyleTemplateButtonMode.DEFAULT_STYLE_SELECTION)	{
				// A cleared selection (null) is ignored in this mode.
				if(selected!=null){
					_selectedTemplate = selected;
					icon = _styleMod._hmTemplateIcons.get(_selectedTemplate);
					this.setIcon(generateDropDownImage(icon));
				}
			}
			else 
			{
				// The selected name is passed as is, even when null.
				_styleMod.applyStyleTemplate(selected);
				updateStyleIcon();
			}
		}
	}
	
	
	/*                         MouseListener                             */
	//***************************************************************************

	/**
	 * Handle mouse events; a right click shows the context menu for the item under the mouse.
	 *
	 */
	public void mousePressed(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {
			JList list = (JList) e.getSource();
			// locationToIndex gives the nearest cell, so a click below the last row targets the
			// last entry.
			int index = list.locationToIndex(e.getPoint());
			// Remembered for the rename, export, delete and default commands later handled in
			// actionPerformed.
			_contextFocus = (String) list.getModel().getElementAt(index);
			_jpmContextMenuPopup = new JPopupMenu();
			JMenuItem jmi = null;
			jmi = new JMenuItem(_i18n.getString("Templates_Popup_Rename_Text"));
			jmi.setActionCommand("rename");
			jmi.addActionListener(this);
			_jpmContextMenuPopup.add(jmi);
			jmi = new JMenuItem(_i18n.getString("Templates_Popup_Export_Text"));
			jmi.setActionCommand("export");
			jmi.addActionListener(this);
			_jpmContextMenuPopup.add(jmi);
			jmi = new JMenuItem(_i18n.getString("Templates_Popup_Delete_Text"));
			jmi.setActionCommand("delete");
			jmi.addActionListener(this);
			_jpmContextMenuPopup.add(jmi);
			// The set-default item is omitted in DEFAULT_STYLE_SELECTION mode.
			if (_buttonMode != StyleTemplateButtonMode.DEFAULT_STYLE_SELECTION) {
				jmi = new JMenuItem(_i18n.getString("Templates_Popup_SetDefault_Text"));
				jmi.setActionCommand("default");
				jmi.addActionListener(this);
				_jpmContextMenuPopup.add(jmi);
			}
			// Shown at the click point, relative to the list.
			_jpmContextMenuPopup.show(e.getComponent(),
					  e.getX(), e.getY());
		}
	}		
	public void mouseClicked(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}	

	/**
	 * Update the icon rendered by button.
	 */
	public void updateStyleIcon(){
		// Fetching and rendering run off the event thread; only setIcon is posted back with
		// invokeLater.
		Thread thrd = new Thread(new Runnable(){
				public void run(){
					ImageIcon img = _styleMod.getCurrentMapSSIcon();
					// When the module has no icon, the current button icon stays.
					if (img == null)
						return;
					img = generateDropDownImage(img);
					if (img == null)
						return;
					_templateButtonImage = img;
					SwingUtilities.invokeLater(new Runnable(){
							public void run()
								{
									setIcon(_templateButtonImage);
								}
						});
				}
			});
		// A daemon thread does not keep the JVM alive at exit.
		thrd.setDaemon(true);
		thrd.start();
	}
	
	/**
	 * Generate drop down button icon.
	 */
	protected static ImageIcon generateDropDownImage(ImageIcon source) {
		int iconWidth = 0;
		int iconHeight = 0;
		int x = 0;
		int y = 0;
		// Transparent ARGB canvas, 92x76: the image sits in the left 76x76 area and the triangle
		// to its right.
		BufferedImage image = new BufferedImage(width + triangleSize + (2 * margin), height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) image.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		
		// Center the icon and render it
		if (source != null) {
			// Generate the image 
			iconWidth = source.getIconWidth();
			iconHeight = source.getIconHeight();
			// The longer side is scaled to 76, upward or downward. A 152x100 icon gives a factor
			// of 0.5, so it is drawn at 76x50 with x = 0 and y = (76 - 50) / 2 = 13.
			double scaleFactor = (iconWidth > iconHeight ? (double) width / (double) iconWidth : (double) height / (double) iconHeight);
			iconWidth = (int) (iconWidth * scaleFactor);
			iconHeight = (int) (iconHeight * scaleFactor);
			x = (width - iconWidth) / 2;
			y = (height - iconHeight) / 2;
			g2d.drawImage(source.getImage(), x, y, iconWidth, iconHeight, null);
		}
		// Create the drop down arrow
		GeneralPath triangle = new GeneralPath();
		// Downward triangle: top edge from x = 80 to x = 88 at y = (76 - 8) / 2 = 34, apex at x =
		// 84, y = 34 + 6 = 40.
		triangle.moveTo(width + margin, ((height - triangleSize) / 2));
		triangle.lineTo(width + margin + triangleSize, ((height - triangleSize) / 2));
		triangle.lineTo(width + margin + (triangleSize / 2), ((height - triangleSize) / 2) + (triangleSize * 3 / 4));
		triangle.closePath();
		g2d.setColor(Color.black);
		g2d.fill(triangle);
		return new ImageIcon(image);
	}

	
	/*                              Inner Class                                    */
	//***************************************************************************

	/**
	 * Returns the renderer for TemplateList entry.
	 */
	public class TemplateListItemRenderer extends JLabel implements ListCellRenderer<String> {

		/**
		 * One label is reused for every cell, so each call resets colors, icon, text and font.
		 */
		public TemplateListItemRenderer() {
			setOpaque(true);
			setHorizontalAlignment(CENTER);
			setVerticalAlignment(CENTER);
			// Text is centered below the icon.
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);	
		}
	
		/*
		 * This method finds the image and text corresponding
		 * to the selected value and returns the label, set up
		 * to display the text and image.
		 */
		public Component getListCellRendererComponent(
			JList<? extends String> list,
			String value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) 
		{
			if (isSelected) {
		 		setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} 
			else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			// A name missing from the icon map gives a null icon, so the cell shows text only.
			ImageIcon icon = _styleMod._hmTemplateIcons.get(value);
			setIcon(icon);
			setText(value);
			setFont(list.getFont());
			return this;
		} // End getListCellRendererComponent()
    } // End class TemplateListItemRenderer() 
	
	/*                         Public additional methods                             */
	//***************************************************************************

	/**
	 * Checks whether the selected template name equals the "set default" text.
	 *
	 */
	public boolean defaultSelected() {
		// True only when the selected template name exactly equals the localized text of the
		// set-default menu item.
		return (_selectedTemplate != null) && _selectedTemplate.equals(_i18n.getString("Templates_Popup_SetDefault_Text"));
	}
	
	/**
	 * Mark the selected style as default.
	 */
	public void setSelectedAsDefault(){
		// With no selection nothing is sent to the module.
		if (_selectedTemplate == null) return;
		_styleMod.setDefaultStyleSheet(_selectedTemplate);
	}
		
	/**
	 * Invoke the templates import dialog.
	 */
	public void importStyleSheet() {
		// The result is ignored, and no dialog is closed here.
		_styleMod.importTemplate();
	}
	

	/**
	 * Set the button icon from the given style sheet.
	 */
	public void setButtonIconFromSS(StyleSheet ss){
		// A null style sheet, or one with no icon, leaves the current icon unchanged.
		if(ss == null) return;
		ImageIcon icon = _styleMod.getImageIconFromSS(ss);
		if(icon == null) return;
		setIcon(generateDropDownImage(icon));
	}

}// End class StyleTemplateButton
