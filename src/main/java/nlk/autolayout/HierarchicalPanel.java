/*
 * Provides the settings tab for hierarchical layout: two checkboxes, a choice between unlimited
 * and capped nodes per level with its cap field, and horizontal and vertical minimum spacing
 * fields. setPanelFromParams copies an AutolayoutParameters object into the widgets, and
 * updateParamsFromPanel parses them back, validates, then calls setPanelFromParams so the fields
 * show the corrected values. Losing focus in any text field runs that round trip at once, and the
 * radio listener enables the cap field only while the capped option is chosen.
 */
package nlk.autolayout;

import edu.cyverix.ds.graph.AutolayoutParameters;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class HierarchicalPanel extends JPanel implements ALDlgPanel
{
	public HierarchicalPanel() {
		setLayout(new GridBagLayout());
		// One constraints object is reused for every add; GridBagLayout keeps its own copy per
		// component, so each add sets only what differs, and any field not reset carries over.
		GridBagConstraints c = new GridBagConstraints();
		GridBagConstraints cc = new GridBagConstraints();

		try {

			// Create the objects first so that we can
			// install the focus-lost listener on the fields
			_selOnTop = new JCheckBox(intl("Place_selection_on_top"));
			_selOnTop.setIconTextGap(8);		
			_selOnTop.setFont(AutolayoutDialog.DLG_FONT);
			_selOnTop.setBorder(AutolayoutDialog.NO_BORDER);
			
			_horizLayout = new JCheckBox(intl("Horizontal_Layout"));
			_horizLayout.setIconTextGap(8);		
			_horizLayout.setFont(AutolayoutDialog.DLG_FONT);
			_horizLayout.setBorder(AutolayoutDialog.NO_BORDER);

			_nplLabel = new JLabel(intl("Nodes_per_level"));
			_nplLabel.setFont(AutolayoutDialog.DLG_FONT);

			_LPLayering_rb = new JRadioButton(intl("Unlimited"));
			_LPLayering_rb.setBorder(AutolayoutDialog.NO_BORDER);
			_LPLayering_rb.setFont(AutolayoutDialog.DLG_FONT);
			_LPLayering_rb.setIconTextGap(8);

			_CGLayering_rb = new JRadioButton(intl("No_more_than"));
			_CGLayering_rb.setBorder(AutolayoutDialog.NO_BORDER);
			_CGLayering_rb.setFont(AutolayoutDialog.DLG_FONT);
			_CGLayering_rb.setIconTextGap(8);

			ButtonGroup bg = new ButtonGroup();
				bg.add(_LPLayering_rb);
				bg.add(_CGLayering_rb);

			// Row 0 holds _selOnTop across the full width of this panel.
			c.anchor = GridBagConstraints.WEST;

			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 5;
			c.insets = new Insets(5, 0, 11, 0);
			add(_selOnTop, c);

			// gridx 0 and gridwidth 5 carry over from row 0, so the horizontal checkbox also spans
			// the full width.
			c.gridy = 1;
			c.insets = new Insets(0, 0, 20, 0);
			add(_horizLayout, c);

			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 2;
			c.insets = new Insets(0, 0, 15, 0);
			add(_nplLabel, c);

			c.gridy = 3;
			c.insets = new Insets(0, 0, 11, 0);
			add(_LPLayering_rb, c);

			c.gridy = 4;
			c.gridwidth = 1;
			c.insets = AutolayoutDialog.ZERO_INSETS;
			add(_CGLayering_rb, c);

			c.gridx = 1;
			c.gridy = 4;
			c.insets = new Insets(0, 6, 0, 0);
			_maxNodes = new JTextField("4");
			_maxNodes.setColumns(2);
			_maxNodes.setFont(AutolayoutDialog.DLG_FONT);
			add(_maxNodes, c);
			
			FocusListener flis = new FocusListener() {
					public void focusGained(FocusEvent fevt) {}
					// The returned object is discarded: passing null makes the update build a
					// throwaway parameter object, and what matters is the write-back that
					// reformats or resets whatever was typed.
					public void focusLost(FocusEvent fevt) {
						updateParamsFromPanel(null);
						return;
					}
				};
			_maxNodes.addFocusListener(flis);

			JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
			// The separator spans rows 2 to 4 between the two groups; fill VERTICAL stretches it
			// to that height and stays set for the spacing widgets added afterwards.
			c.gridx = 2;
			c.gridy = 2;
			c.gridheight = 3;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.NORTHEAST;
			c.insets = new Insets(0, 24, 0, 0);
			c.fill = GridBagConstraints.VERTICAL;

			add(sep, c);

			// The listener is attached before the initial selection so that selecting the
			// unlimited button fires it and the cap field starts disabled.
			_LPLayering_rb.addItemListener(new rbListener());
			_LPLayering_rb.setSelected(true);

			_mspLabel = new JLabel(intl("Minimum_Spacing"));
			_mspLabel.setFont(AutolayoutDialog.DLG_FONT);

			_hGapL = new JLabel(intl("Horizontal"));
			_hGapL.setBorder(AutolayoutDialog.NO_BORDER);
			_hGapL.setFont(AutolayoutDialog.DLG_FONT);

			JPanel jpx = new JPanel(new GridBagLayout());

			_vGapL = new JLabel(intl("Vertical"));
			_vGapL.setBorder(AutolayoutDialog.NO_BORDER);
			_vGapL.setFont(AutolayoutDialog.DLG_FONT);

			// Create the minimum spacing text field
			_hGap = new JTextField("25");
			_hGap.setFont(AutolayoutDialog.DLG_FONT);
			_hGap.setColumns(3);
			_hGap.addFocusListener(flis);

			_vGap = new JTextField("25");
			_vGap.setFont(AutolayoutDialog.DLG_FONT);
			_vGap.setColumns(3);
			_vGap.addFocusListener(flis);

			c.anchor = GridBagConstraints.WEST;
			c.gridx = 3;
			c.gridy = 2;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.insets = new Insets(0, 21, 16, 0);

			add(_mspLabel, c);

			c.gridwidth = 1;
			c.gridy = 3;
			c.insets = new Insets(0, 21, 10, 0);
			add(_hGapL, c);

			c.gridx = 4;
			c.insets = new Insets(0, 6, 10, 0);
			add(_hGap, c);


			c.gridx = 3;
			c.gridy = 4;
			c.insets = new Insets(0, 21, 0, 0);
			add(_vGapL, c);

			c.gridx = 4;
			c.insets = new Insets(0, 6, 0, 0);
			add(_vGap, c);

			setBorder(BorderFactory.createEmptyBorder(16, 14, 20, 14));

			// Replaces the literal starting texts of the fields with the values of a default
			// parameter object.
			setPanelFromParams(new AutolayoutParameters());
		}
		catch (Exception xcp) {
			msg("Problem creating HierarchicalPanel object:");
			xcp.printStackTrace();
		}
	}

	public void setPanelFromParams(AutolayoutParameters alp) {

		if (alp == null) return;

		_selOnTop.setSelected(alp._selOnTop);
		_selOnTop.setEnabled(alp._selOnTopEnabled);
		_horizLayout.setSelected(alp._horizHierarchy);	
		// Both buttons are set because they share a ButtonGroup, where a false call alone does not
		// clear the current choice; the true call on the proper button is what switches it.
		_LPLayering_rb.setSelected(alp._lpLayering);
		_CGLayering_rb.setSelected(!alp._lpLayering);
		_maxNodes.setEnabled(!_LPLayering_rb.isSelected());

		// Clamping applies only to what is shown and to _nMaxNodes, not to alp: a cap of 0
		// displays as 1 and a spacing of -5 as 0.
		_nMaxNodes = Math.max(alp._maxNodesPerLevel,1);
		_maxNodes.setText(Integer.toString(_nMaxNodes));
		_hGap.setText(Integer.toString(Math.max(alp._minSpacingX,0)));
		_vGap.setText(Integer.toString(Math.max(alp._minSpacingY,0)));
	}

	public AutolayoutParameters updateParamsFromPanel(AutolayoutParameters alp) {

		if (alp == null) alp = new AutolayoutParameters();

		alp._selOnTop = _selOnTop.isSelected();
		alp._selOnTopEnabled = _selOnTop.isEnabled();
		alp._horizHierarchy = _horizLayout.isSelected();
		alp._lpLayering = _LPLayering_rb.isSelected();

		// On a parse failure a message is printed and that member keeps its previous value, which
		// for a fresh object is the default; typing abc in a gap field leaves the old value, and
		// the write-back below restores it in the field.
		try {
			alp._maxNodesPerLevel = Integer.parseInt(_maxNodes.getText());
		}
		catch(Exception xcp) {
			msg("Invalid max Nodes x level: "+_maxNodes.getText());
		}

		try {
			alp._minSpacingX = Integer.parseInt(_hGap.getText());
		}
		catch(Exception xcp) {
			msg("Invalid X gap: "+_hGap.getText());
		}
		try {
			alp._minSpacingY = Integer.parseInt(_vGap.getText());
		}
		catch(Exception xcp) {
			msg("Invalid Y gap: "+_vGap.getText());
		}
		
		// Ensure valid values and refresh the text fields.
		alp.validateParams();
		// Writing back also re-applies the enabled state and radio choice just read, so the panel
		// ends matching the returned object.
		setPanelFromParams(alp);

		return alp;
	}

	// ---------------------------------------------------
	// Widgets and data

	protected JCheckBox _selOnTop;
	private JCheckBox _horizLayout;

	private JLabel _nplLabel;
	private JTextField _maxNodes;	// Nodes per level text field
	private JRadioButton _LPLayering_rb;	// unlimited nodes per level RB
	private JRadioButton _CGLayering_rb;	// limited nodes per level RB
	private int _nMaxNodes;

	private JLabel _mspLabel;				// Minimum spacing label
	private JLabel _hGapL;
	private JLabel _vGapL;
	private JTextField _hGap;				// horizontal gap
	private JTextField _vGap;				// ...vertical gap

	private class rbListener implements ItemListener {
		/**
		 * Runs on both the select and deselect events of the unlimited button, so either change of
		 * choice updates the cap field.
		 */
		public void itemStateChanged(ItemEvent e) {
			_maxNodes.setEnabled(!_LPLayering_rb.isSelected());
			return;
		}
	}

	// Strings, etc.
	private static String intl(String key) {	
		return AutolayoutDialog.intl(key);
	}

	private static void msg(String m) {
		System.out.println("   (HierarchicalPanel): "+m);
	}
}
