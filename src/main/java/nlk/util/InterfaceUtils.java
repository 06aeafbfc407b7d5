/*
 * Static Swing helpers that give text fields and combo boxes a shared look. Each format method
 * borrows the border from a freshly built component of the same kind, adds a small left margin,
 * and forces the height of all four sizes to 21 pixels. The create methods build a component and
 * pass it through the matching format method. There are also a table formatter, a centred header
 * renderer, and a main that shows a sample frame.
 */
package nlk.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import us.quadenia.swing.SafeJFrame;

public class InterfaceUtils{
	/**
	 * Adds 2 pixels of inner space on the left only.
	 */
	public static final Insets JTEXTFIELD_MARGIN = new Insets(0,2,0,0);
	public static final int JTEXTFIELD_HEIGHT = 21;
	
	/**
	 * Formats a text field for usage.
	 * sets margin to 'JTEXTFIELD_MARGIN',
	 * border to the default JTextField border,
	 * the height to JTEXTFIELD_HEIGHT
	 * @param textfield
	 */
	
	public static void formatJTextField(JTextField textfield){
		textfield.setMargin(JTEXTFIELD_MARGIN);
		// The border comes from a new JTextField, so it matches the look and feel active at the
		// time of the call and undoes any custom border on the field.
		Border JTEXTFIELD_BORDER = new JTextField().getBorder();
		textfield.setBorder(JTEXTFIELD_BORDER);
        
        // Width is kept and only height is forced, so a preferred size of 120x19 becomes 120x21.
        // Setting the preferred size pins it, so later text or column changes no longer alter it.
        Dimension size = textfield.getMaximumSize();
        size.height = JTEXTFIELD_HEIGHT;
        textfield.setMaximumSize(size);

        size = textfield.getMinimumSize();
        size.height = JTEXTFIELD_HEIGHT;
        textfield.setMinimumSize(size);

        size = textfield.getPreferredSize();
        size.height = JTEXTFIELD_HEIGHT;
        textfield.setPreferredSize(size);

        // A field that has not yet been laid out reports 0x0 here and becomes 0x21.
        size = textfield.getSize();
        size.height = JTEXTFIELD_HEIGHT;
        textfield.setSize(size);
		
	}
	
	public static JTextField createJTextField(){
		JTextField textfield = new JTextField();
		formatJTextField(textfield);
		return textfield;
	}
	
	public static final Insets JCOMBOBOX_MARGIN = new Insets(0,2,0,0);
	public static final int JCOMBOBOX_HEIGHT = 21;
	
	/**
	 * JComboBox does not take a margin through setMargin, so the 2-pixel left inset is built as an
	 * empty border inside the default combo border. The four sizes are then forced to 21 pixels
	 * high, as for text fields.
	 */
	public static void formatJComboBox(JComboBox combobox){
		//set the preferred border

		Border JCOMBOBOX_BORDER = 
			BorderFactory.createCompoundBorder(
					new JComboBox().getBorder(),
					BorderFactory.createEmptyBorder(JCOMBOBOX_MARGIN.top,JCOMBOBOX_MARGIN.left,JCOMBOBOX_MARGIN.bottom,JCOMBOBOX_MARGIN.right));
		combobox.setBorder(JCOMBOBOX_BORDER);
	    
        Dimension size = combobox.getMaximumSize();
        size.height = JCOMBOBOX_HEIGHT;
        combobox.setMaximumSize(size);

        size = combobox.getMinimumSize();
        size.height = JCOMBOBOX_HEIGHT;
        combobox.setMinimumSize(size);

        size = combobox.getPreferredSize();
        size.height = JCOMBOBOX_HEIGHT;
        combobox.setPreferredSize(size);

        size = combobox.getSize();
        size.height = JCOMBOBOX_HEIGHT;
        combobox.setSize(size);

	}
	
	public static JComboBox createJComboBox(){
		JComboBox combo = new JComboBox();
		formatJComboBox(combo);
		return combo;
	}
	
	/**
	 * Unlike JTEXTFIELD_MARGIN, this also leaves 2 pixels on the right.
	 */
	public static final Insets JTEXTFIELD_IN_JTABLE_MARGIN = new Insets(0,2,0,2);
	
	public static void formatJTextFieldForJTable(JTextField textfield){
		// Order matters: formatJTextField sets JTEXTFIELD_MARGIN, and the next line replaces it
		// with the table margin.
		formatJTextField(textfield);
		textfield.setMargin(JTEXTFIELD_IN_JTABLE_MARGIN);	
	}
	
	/**
	 * Formats a table.
	 * sets border to the default JTable border
	 * sets the background color to white
	 * @param table
	 */
	
	public static void formatJTable(JTable table){
		Border JTABLE_BORDER = new JTable().getBorder();
		table.setBorder(JTABLE_BORDER);
		table.setBackground(Color.WHITE);
	}
	
	/**
	 * Creates the default renderer for use on a table with a single column.  The column's name will be centered
	 * and for the entries it will be etched in.
	 * @return the header renderer
	 */
	public static TableCellRenderer createSingleColumnTableHeaderRenderer(){
		// A single renderer instance serves every header cell. It copies the header's colours and
		// font on each call, so it follows later changes to the header.
		DefaultTableCellRenderer label =
          new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(
              JTable table,Object value,boolean isSelected,
              boolean hasFocus,int row,int column) {
              if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                  setForeground(header.getForeground());
                  setBackground(header.getBackground());
                  setFont(header.getFont());
                }
              }
   
              // A null header value renders as empty text.
              setText((value == null) ? "" : value.toString());
             
              // Highlight and shadow are both the current background colour, so the etched lines
              // are drawn in that colour.
              setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED,getBackground(),getBackground()));
   
              return this;
            }
          };
		label.setHorizontalAlignment(SwingConstants.CENTER);
          return label;   
	}
	
	

   /**
    * Useful for testing the various GUI components
    */
	public static void main(String[] args) {
		// create the frame
		SafeJFrame frame = new SafeJFrame();
		
		// use the OS look
		try
		{
		    // The look and feel is set before the test components are built, so the borders
		    // borrowed by the format methods come from the system look.
		    UIManager.setLookAndFeel(
		        UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (InstantiationException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e)
		{
			e.printStackTrace();
		}
		
		// create the menu bar
		JMenuBar mb = new JMenuBar();
		mb.setMaximumSize(new Dimension(500,30));
		JMenu menu = new JMenu("File");
		JMenuItem mi = new JMenuItem("Normal Menuitem");
		mi.setMnemonic(KeyEvent.VK_E);
		JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem("Check Box Menuitem",false);
		cbmi.setMnemonic(KeyEvent.VK_B);
		mi.setEnabled(false);
		cbmi.setEnabled(false);
		menu.add(mi);
		menu.add(cbmi);
		mb.add(menu);
		frame.setJMenuBar(mb);
		
		// now set up a gridbaglayout for the content pane
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		frame.getContentPane().setLayout(gbl);
		
		// test the text field
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		// Internal padding adds 10 pixels to each dimension, so with fill NONE the 21-pixel field
		// is shown 31 pixels high.
		gbc.ipadx = 10;
		gbc.ipady = 10;
		JTextField textfield = new JTextField("this is a test",20);
		formatJTextField(textfield);
		gbl.setConstraints(textfield, gbc);
		frame.getContentPane().add(textfield);
		
		// test the combobox
		gbc.gridx = 1;
		gbc.gridy = 0;
		String[] entries = new String[]{"ah", "sa", "ew","dsa", "fdsa"};
		JComboBox combo = new JComboBox(entries);
		formatJComboBox(combo);
		gbl.setConstraints(combo, gbc);
		frame.getContentPane().add(combo);
		
		frame.setSize(300,600);
		frame.setVisible(true);
	}
}
