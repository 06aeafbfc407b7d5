/*
 * Shows four line shape buttons, straight, polyline, bezier and spline, each with a label, and
 * keeps one selected as a zero-based index in _lineType. The selected button is drawn with a
 * lowered bevel and the others raised; a mouse press switches the selection, and the two parameter
 * methods convert between _lineType and the one-based _lineShape member of AutolayoutParameters.
 */
package nlk.autolayout;

import edu.cyverix.ds.graph.AutolayoutParameters;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/** Implements a panel for selecting a line shape for layout. */
public class LineShapePanel extends JPanel
{
	private static final Insets ZERO_INSETS = AutolayoutDialog.ZERO_INSETS;
	private static final String keys[] = { "straights", "polylines", "beziers", "splines" };

	public LineShapePanel(ALDlgCaller caller) {
		setLayout(new GridBagLayout());

		_caller = caller;
		// The icon array is indexed 0 to 3 below, so the caller must supply at least four entries;
		// a null entry falls back to a text button.
		_icons = caller.getLineShapeIcons();
		
		for (int i=0; i<4; i++) {
			_jlabels[i] = new JLabel(intl(keys[i]));
			_tipTexts[i] = intl(keys[i]+"_tip");
			_jlabels[i].setFont(AutolayoutDialog.DLG_FONT);
		}
		
		// Labels and tip texts are made first because the buttons take their tooltips and fallback
		// text from them.
		createLineShapeButtons();

		JPanel jp = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 10, 0);
		c.anchor = GridBagConstraints.WEST;

		// Buttons in column 1
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		jp.add(_buttons[0], c);
		c.gridy++;
		jp.add(_buttons[1], c);
		c.gridy++;
		jp.add(_buttons[2], c);
		c.gridy++;
		c.insets = ZERO_INSETS;
		jp.add(_buttons[3], c);

		// Labels in column 2
		c.gridy = 0;
		c.gridx = 1;
		c.insets = new Insets(0, 5, 10, 0);
		jp.add(_jlabels[0], c);
		c.gridy++;
		jp.add(_jlabels[1], c);
		c.gridy++;
		jp.add(_jlabels[2], c);
		c.gridy++;
		c.insets = new Insets(0, 5, 0, 0);			
		jp.add(_jlabels[3], c);

		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(13, 6, 13, 6);
		add(jp, c);

		TitledBorder tb = BorderFactory.createTitledBorder(intl("Line_Shape"));
		tb.setTitleFont(AutolayoutDialog.DLG_FONT);
		setBorder(BorderFactory.createCompoundBorder(tb, AutolayoutDialog.NO_BORDER));
	}

	/**
	 * No button looks pressed after construction until this method runs or one is clicked.
	 */
	public void setPanelFromParams(AutolayoutParameters alp) {
		// Give the default up
		_buttons[_lineType].setSelected(false);
		_buttons[_lineType].setBorder(_bevelBorderRaised);
		// Now set the new one
		if (alp != null) _lineType = alp._lineShape-1;
		_buttons[_lineType].setSelected(true);
		_buttons[_lineType].setBorder(_bevelBorderLowered);
	}

	public AutolayoutParameters updateParamsFromPanel(AutolayoutParameters alp) {
		if (alp == null) alp = new AutolayoutParameters();
		alp._lineShape = _lineType+1;
		return alp;
	}

	// --------------------------------------------------
	// Data and widgets

	protected ImageIcon _icons[] = null;
	protected String _tipTexts[] = new String[4];
	protected JLabel _jlabels[] = new JLabel[4];
	protected JButton _buttons[] = new JButton[4];
	protected JButton _bstLine, _bpoLine, _bbeLine, _bspLine;

	protected BevelBorder _bevelBorderRaised = new BevelBorder(BevelBorder.RAISED);
	protected BevelBorder _bevelBorderLowered = new BevelBorder(BevelBorder.LOWERED);
	/**
	 * Zero-based index into _buttons; 1 selects the polyline button until parameters are applied.
	 */
	protected int _lineType = 1;			// Line shape
	protected ALDlgCaller _caller = null;

	/** called when a button is pressed in the panel, sets and maintains
	the selected line shape */
	protected MouseAdapter toggleHandler = new MouseAdapter() {
		public void mousePressed(MouseEvent me) {
			JComponent jc = (JComponent)(me.getSource());
			if (jc instanceof JButton) {
				_buttons[_lineType].setSelected(false);
				updateButton(_buttons[_lineType]);

				JButton newLTb = (JButton)jc;			
				// If the source is not found among the four buttons the selection falls back to
				// index 0.
				_lineType = 0;
				for (int i = 0; i < 4; i++)
					if (_buttons[i] == newLTb) {
						_lineType = i;
						break;
					}
				_buttons[_lineType].setSelected(true);
				updateButton(_buttons[_lineType]);
				return;
			}
		}
		private void updateButton(AbstractButton ab) {
			// isEnabled here is the panel's own, so while the panel is disabled the selection
			// still changes but the borders do not.
			if (!isEnabled()) {
				return;
			}
			ab.setBorder(ab.isSelected() ? _bevelBorderLowered : _bevelBorderRaised);
		}
	};

	/** called when object created to make four line shape buttons */
	private void createLineShapeButtons() {
		for (int i=0; i<4; i++) {
			JButton b = null;
			if (_icons[i] != null) {
				b = new JButton(_icons[i]);
			}
			else {
				msg("No icon for line shape button "+i+" ("+_tipTexts[i]+")");
				b = new JButton(_jlabels[i].getText());
			}
			b.setBorder(_bevelBorderRaised);
			b.setFont(AutolayoutDialog.DLG_FONT);
			b.setMargin(AutolayoutDialog.ZERO_INSETS);
			b.setToolTipText(_tipTexts[i]);
			b.addMouseListener(toggleHandler);
			b.setSelected(false);
			_buttons[i] = b;
		}
		return;
	}

	// -------------------------------------------------	
	// Strings, etc.
	private static String intl(String key) {	
		return AutolayoutDialog.intl(key);
	}

	private static void msg(String m) {
		System.out.println("   (LineShapePanel): "+m);
	}
}
