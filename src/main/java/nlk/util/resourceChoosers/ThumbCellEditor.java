/*
 * Edits a resource's name in a table cell while showing its thumbnail above a two-row wrapping
 * text area. getTableCellEditorComponent loads the ViewEntry's ResourceInfo, fills and selects the
 * name, colors the thumbnail for selection and moves focus to the text afterwards. Enter ends
 * editing, after which getCellEditorValue gives the typed text and getResourceInfo the resource it
 * belongs to. Mouse events never start editing.
 */
package nlk.util.resourceChoosers;

import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import nlk.base.ResourceInfo;
import nlk.util.GeneralUtils;
import nlk.util.IconMapper;

public class ThumbCellEditor extends AbstractCellEditor implements TableCellEditor  { 

	DefaultCellEditor def;
	
	protected boolean _bShowExtraInfo = true;
	
	protected JLabel _jlThumbnail = null;	
	
	protected JTextArea _jtfLabel = null;	

	protected JPanel _pCellComp = null;	
	
	protected JTable _table = null;
	
	protected Box _box;
	
	/**
	 * Resource of the last cell handed out for editing; it stays set after editing ends until the
	 * next edit starts.
	 */
	private ResourceInfo _editingRI;
	
	
	public ThumbCellEditor(boolean bShowExtraInfo, JTable table) { 

		_table = table;

		_jlThumbnail = new JLabel();
		_jlThumbnail.setAlignmentX(0.5f);
		_jlThumbnail.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		// The thumbnail is 136 pixels square including its 4-pixel border; this width also pins
		// the edit box width later.
		int size = 136;
		_jlThumbnail.setPreferredSize(new Dimension(size, size));
 		
		_jtfLabel = new JTextArea();
		_jtfLabel.setMargin(new Insets(0, 2, 0, 2));
		// Two wrapping rows; the scroll pane below never shows a vertical bar.
		_jtfLabel.setRows(2);
		_jtfLabel.setLineWrap(true);
		_jtfLabel.setWrapStyleWord(true);
		_jtfLabel.setAlignmentX(0.5f);
		
		_jtfLabel.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				// trap the TAB key to prevent focus traversal
				
				if (ke.getKeyCode() == KeyEvent.VK_TAB) {
					ke.consume();
				} else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					ke.consume();
					
					// pressing the Enter key terminates name editing on the jtfLabel field
					stopCellEditing();
				}
			}
		});
		
		GeneralUtils.setFontTahoma11(_jtfLabel);					

		
		_bShowExtraInfo = bShowExtraInfo;

		_pCellComp = new JPanel(new BorderLayout()); 	
		_pCellComp.setOpaque(false);
		
		_box = Box.createVerticalBox();
		_box.add(_jlThumbnail);					
		_box.add(Box.createVerticalStrut(2));
		
		JScrollPane sp = new JScrollPane(_jtfLabel);
		// The outline uses the table's selection color, so the text field is tinted like selected
		// cells.
		sp.setBorder(BorderFactory.createLineBorder(table.getSelectionBackground()));
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);		
		
		_box.add(sp);
		// With the box WEST and an empty CENTER panel, the box keeps its preferred width on the
		// left and extra cell width goes to the transparent filler.
		_pCellComp.add(_box, BorderLayout.WEST);
		
		JPanel emptyPanel = new JPanel(new BorderLayout());
		emptyPanel.setOpaque(false);
		_pCellComp.add(emptyPanel, BorderLayout.CENTER);
	}	

	public Dimension getPreferredSize() {
		return (_pCellComp.getPreferredSize());
	}	
	
	
	// A custom textarea that increases the preferred size 
	//so there is no need to scroll select to see the text.
	private class MyTextArea extends JTextArea {
		/**
		 * Preferred height is rows times row height plus the top and bottom insets, e.g. 2 rows of
		 * 14 pixels with 1-pixel insets give 30; with rows at 0 the superclass height is kept.
		 */
		public Dimension getPreferredSize() {		
			Dimension d = super.getPreferredSize();		
			int rows = getRows();		
			Insets insets = getInsets();
			
			if (rows != 0)
				d.height = rows * getRowHeight() + insets.top + insets.bottom;
 
			return d;
		}		
	}

	
	public boolean isCellEditable(EventObject anEvent) {		

		// Clicks never start editing; key events start it, as does the null event JTable passes
		// when editCellAt(row, col) is called from code.
		return (!(anEvent instanceof MouseEvent));
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {		
		
		
		// value must be a ViewEntry; places and entries without resource info get no editor
		// component.
		ViewEntry ve = (ViewEntry)value;
		
		if( ve.isPlace() )  return null;

		ResourceInfo ri = ve.getResourceInfo();
		
		if( ri == null ) return null;
		
		_editingRI = ri;
		
		ImageIcon icon = IconMapper.getThumbnailIcon(ri);
		
		String sTmp = ri.getResourceName().trim();
		
		_jtfLabel.setText(sTmp);
		
		if (isSelected) {
			Color bg = table.getSelectionBackground();
			Color thumbBg = bg;
			
			// On Mac systems the selected thumbnail is light gray instead of the table's selection
			// color.
			if (SysUtils.currentOS() == SysUtils.MAC_OS || SysUtils.currentOS() == SysUtils.MAC_OS_X) {
				thumbBg = Color.LIGHT_GRAY;
			}
			
			_jlThumbnail.setBackground(thumbBg);			
			_jlThumbnail.setOpaque(true);
			_jlThumbnail.setBorder(BorderFactory.createMatteBorder(4,4,4,4,thumbBg));
		}
		else {
			_jlThumbnail.setBackground(null);			
			_jlThumbnail.setOpaque(false);
			
			_jlThumbnail.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		}

		_jlThumbnail.setIcon(icon);	
		
		// select the whole name, leaving the caret at the end
		_jtfLabel.setCaretPosition(_jtfLabel.getText().length());		
		_jtfLabel.setSelectionStart(0);
		_jtfLabel.setSelectionEnd(_jtfLabel.getText().length());		

		
		// Width is pinned to the thumbnail's preferred width while the box keeps its current
		// preferred height, so a long name can't widen the editor.
		_box.setPreferredSize(new Dimension(_jlThumbnail.getPreferredSize().width, _box.getPreferredSize().height));	
		
		// Focus is requested later because JTable adds the returned panel only after this method
		// returns.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {				
				_jtfLabel.requestFocus();
			}			
		});
		return _pCellComp;		
	}

	public Object getCellEditorValue() {
		// Returns the text as typed, untrimmed, even though the starting text was trimmed.
		return _jtfLabel.getText();
	}
	
	
	// ------------------------------------------------------------------------  
	public ResourceInfo getResourceInfo() { 
		return _editingRI;
	}
	

}
