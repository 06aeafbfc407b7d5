/*
 * Shows a borderless, editable note window with a title bar, a word-wrapped scrolling text area, a
 * box for extra components and a resize strip at the bottom. The title bar moves the window when
 * dragged, and its button closes it. Dragging inside the bottom-right 13-pixel square of the
 * bottom strip resizes the window, down to at least 130 by 120. The read-only flag is shared by
 * the text area and the resize strip: while it is set, editing, resizing, the resize cursor and
 * the grip drawing are all off. Colors live in public fields, and `setColors` pushes them to every
 * part of the note.
 */
package nlk.util;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class PostItNote extends CoreDialog
{

	// constructors
	public PostItNote(CoreWnd wnd, String title, String text, boolean bModal)
	{
		// The title goes only to the in-window label here; the other constructor also passes it to
		// the superclass.
		super(wnd,bModal);
		initComponent(text,title);
	}
	public PostItNote(CoreDialog dialog, String title, String text, boolean bModal)
	{
		super(dialog,title,bModal);
		initComponent(text,title);
	}
	protected void initComponent(String text, String title)
	{
		this.setFocusable(true);
		this.setFocusableWindowState(true);
		// With no native frame, moving and closing come only from `MyTopPanel` and the bottom
		// strip.
		this.setUndecorated(true);
		this.getContentPane().setLayout(new BorderLayout());
		_note.setLayout(new BorderLayout());
		this.getContentPane().add(_note, BorderLayout.CENTER);
		_ta.setBorder(new EmptyBorder(3,3,3,3));
		_ta.setText(text);	
		_ta.setLineWrap(true);
		_ta.setWrapStyleWord(true);
		_ta.setEditable(true);
		_ta.setFont(_font);
		_spNote.setViewportView(_ta);
		_spNote.setMinimumSize(new Dimension(100,300));
		JPanel pTmp = new JPanel(new BorderLayout());
		pTmp.add(_spNote, BorderLayout.CENTER);
		pTmp.add(_bContents, BorderLayout.SOUTH);
		// A null background makes this panel take its parent's color, so `setColors` does not have
		// to update it.
		pTmp.setBackground(null);
		_note.add(pTmp, BorderLayout.CENTER);
		_top = new MyTopPanel(title);
		_note.add(_top, BorderLayout.NORTH);
		_bottom = new MyResizePanel();
		_note.add(_bottom, BorderLayout.SOUTH);
		
		this.setSize(200,300);

		this.getContentPane().setBackground(_cBkgnd);
		((JComponent)this.getContentPane()).setBorder(
			BorderFactory.createCompoundBorder(
			new LineBorder(Color.blue, 2), BorderFactory.createCompoundBorder(
			new LineBorder(new Color(102,102,102)), new EmptyBorder(0,3,3,3))));
		_note.setBackground(_cBkgnd);
		_ta.setBackground(_cTextBkgnd);
		_spNote.getVerticalScrollBar().setBackground(_cTextBkgnd);
		_spNote.setBackground(_cTextBkgnd);
		_spNote.setBorder(new LineBorder(_cTextBorder));
		_top.updateColors();
		_bottom.setBackground(_cBkgnd);
		_bContents.setBackground(_cBkgnd);
	}
	/**
	 * The new colors also apply to title bars built later, because `MyTopPanel` reads the same
	 * fields; `_top` is non-null only because both constructors run `initComponent` first.
	 */
	public void setColors(Color bg, Color bgText, Color borderText)
	{
		_cBkgnd = bg;	
		_cTextBkgnd = bgText;
		_cTextBorder = borderText;

		this.getContentPane().setBackground(_cBkgnd);
		_note.setBackground(_cBkgnd);
		_ta.setBackground(_cTextBkgnd);
		_spNote.getVerticalScrollBar().setBackground(null);
		_spNote.setBackground(_cTextBkgnd);
		_spNote.setBorder(new LineBorder(_cTextBorder));
		_top.updateColors();
		_bottom.setBackground(_cBkgnd);
		_bContents.setBackground(_cBkgnd);
	}
	public void setBorder(Border b)
	{
		((JComponent)this.getContentPane()).setBorder(b);	
	}
	public void addContents(Component c)
	{
		_bContents.add(c);
	}

	// requests the focus for the text area
	public void requestFocus() {
		_ta.requestFocus();
	}

	public String getText()
	{
		return _ta.getText();	
 	}
	public void setText(String text)	 { 
		_ta.setText(text);
	}
	// allows the text area to be set to read only mode
	public void setReadOnly(boolean bReadOnly)
	{
		// Does nothing when the state is unchanged.
		if (_bReadOnly == bReadOnly)
		{
			return;	
		}
		_bReadOnly = bReadOnly;	
		_ta.setEditable(!_bReadOnly);
	}

	/**
	 * Title bar that drags the dialog and holds the close button; it reads the outer note's
	 * colors, font and cursors.
	 */
	public class MyTopPanel extends JPanel implements ActionListener
	{
		public MyTopPanel(String title)
		{
			this.setFocusable(true);
			this.setCursor(_handCursor);
			// The icon is static and is loaded once for all notes; while it stays null, each new
			// note tries again and falls back to a text button.
			if (minIcon == null)
			{
				try {
					minIcon = ImageLoader.getImageAsImageIcon(this, "mini/minimizeWin.gif");	
				}
				catch (Exception xcp) 
				{
					xcp.printStackTrace();
					minIcon = null;
				}
			}	
			_b = null;
			if (minIcon == null)
			{
				_b = new JButton(" - ");
			}
			else
			{
				_b = new JButton(minIcon);	
				_b.setPreferredSize(new Dimension(minIcon.getIconWidth(), minIcon.getIconHeight()));
				_b.setBorderPainted(false);	
				_b.setContentAreaFilled(false);
			}
			_b.setActionCommand("Minimize");
			_b.setBackground(_cBkgnd);
			_b.setFocusPainted(false);	
			_b.addActionListener(this);
			this.setBackground(_cBkgnd);
			this.setLayout(new BorderLayout());
			Label l = new Label(title);
			l.setFont(_font);
			l.setCursor(_handCursor);
			this.add(l, BorderLayout.WEST);


			_btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			_btnPanel.setBackground(_cBkgnd);
			_btnPanel.setBorder(new EmptyBorder(2,0,1,0));
			_btnPanel.setFocusable(true);	
			_btnPanel.setCursor(_handCursor);
			_btnPanel.add(_b);

			this.add(_btnPanel, BorderLayout.EAST);

			// Note: I only use the drag code when the drag coresponds to a press originating in
			// the drag bar.
			
			MouseListener ml = new MouseAdapter()
			{
				// Stores the offset from the pressed screen point to the dialog's corner, so the
				// dialog keeps the same grab point while dragged. Example: dialog at (100,100) and
				// press at (150,110) give an offset of (-50,-10).
				public void mousePressed(MouseEvent me)
				{
					_ptPressed = me.getPoint();
					SwingUtilities.convertPointToScreen(_ptPressed, me.getComponent());
					Point pLoc = PostItNote.this.getLocation();
					_ptDelta.x = pLoc.x - _ptPressed.x;
					_ptDelta.y = pLoc.y - _ptPressed.y;
				}	
			};	
			this.addMouseListener(ml);
			l.addMouseListener(ml);

			MouseMotionListener mml = new MouseMotionAdapter()
			{
				// Continuing the example, dragging to screen point (200,130) places the dialog at
				// (150,120).
				public void mouseDragged(MouseEvent me)
				{
					// if press was originated in drag bar, move per drag
					// note: the press would have i) started on this, ii) started on the label below,
					// or iii) not been captured.
					Point pLoc = me.getPoint();
					SwingUtilities.convertPointToScreen(pLoc, me.getComponent());
					pLoc.x += _ptDelta.x;
					pLoc.y += _ptDelta.y;
					PostItNote.this.setLocation(pLoc);
				}
			};	
			this.addMouseMotionListener(mml);
			l.addMouseMotionListener(mml);		
		}
		/**
		 * Only the close button is registered here, so every action closes the dialog; the action
		 * command is not checked.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// dispose post it note....
			PostItNote.this.dispose();
		}
		/**
		 * Called from `initComponent` and `setColors` after the outer color fields change.
		 */
		public void updateColors()
		{
			_b.setBackground(_cBkgnd);	
			this.setBackground(_cBkgnd);
			_btnPanel.setBackground(_cBkgnd);
		}
		JPanel _btnPanel = null;
		JButton _b = null;

		protected Point _ptPressed = null;
		protected Point _ptDelta = new Point(); // Note: translation of the form pt + _ptDelta -> new loc
	}

	/**
	 * Bottom strip, 20 pixels tall because of the strut, whose bottom-right 13-pixel square acts
	 * as a resize grip.
	 */
	public class MyResizePanel extends JPanel
	{
		public MyResizePanel()
		{
			this.setFocusable(true);
			this.setBackground(_cBkgnd);
			Box b = Box.createVerticalBox();
			b.add(Box.createVerticalStrut(20));
			this.setLayout(new BorderLayout());
			this.add(b);

			this.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent me)
				{
					Dimension d = MyResizePanel.this.getSize();
					_ptPressed = me.getPoint();
					// A press outside the corner square sets `_ptPressed` to null, and the drag
					// handler then ignores the drag.
					if (_ptPressed.x < d.width - 13 ||
						_ptPressed.y < d.height - 13)
					{
						_ptPressed = null;
						return;
					}
					
					SwingUtilities.convertPointToScreen(_ptPressed, me.getComponent());

					// get bottom right corner (this is origin for the resizing coordinate
					Rectangle bnds = PostItNote.this.getBounds();
					// Offset from the press to the dialog's bottom-right corner. Example: bounds
					// (100,100,200,300) have their corner at (300,400), so a press at (295,396)
					// gives (5,4).
					_ptDelta.x = bnds.x + bnds.width - _ptPressed.x;
					_ptDelta.y = bnds.y + bnds.height - _ptPressed.y;
				}	
			});	
			this.addMouseMotionListener(new MouseMotionAdapter()
			{
				public void mouseDragged(MouseEvent me)
				{
					// The read-only check happens here rather than at the press, so a press in the
					// corner is recorded but only acts while editable.
					if (_ptPressed != null && !_bReadOnly)
					{
						// if press was originated in resize corner, resize per drag
						Point pLoc = me.getPoint();
						SwingUtilities.convertPointToScreen(pLoc, me.getComponent());

						Rectangle bnds = PostItNote.this.getBounds();

						// figure out new size 
						Dimension newSize = new Dimension(
							pLoc.x + _ptDelta.x - bnds.x, 
							pLoc.y + _ptDelta.y - bnds.y);
						if (newSize.width < 130)
						{
							newSize.width = 130;	
						}
						if (newSize.height < 120)
						{
							newSize.height = 120;
						}
						PostItNote.this.setSize(newSize);
						// Re-lays out the children so the text area fills the new size.
						PostItNote.this.validate();
					}
				}
				public void mouseMoved(MouseEvent me) {
					// Uses the same 13-pixel square as the press test, so the cursor shows the
					// resize shape exactly where a drag would resize.
					Dimension d = MyResizePanel.this.getSize();
					if (!_bReadOnly && me.getX() >= d.width - 13 &&
						me.getY() >= d.height - 13)
					{
						MyResizePanel.this.setCursor(_resizeCursor);
						System.out.println("***>>> Set Cursor to Resize.");
					}
					else 
					{
						MyResizePanel.this.setCursor(_defaultCursor);
						System.out.println("***>>> Set Cursor to Default.");
					}
				}
			});	
		}

		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			// nothing to draw when the text area is read only
			if (_bReadOnly)
			{
				return;
			}
			Dimension d = this.getSize();		
			g.setColor(Color.black);
			// Three diagonal strokes, 12, 7 and 3 pixels from the corner, draw the resize grip.
			g.drawLine(d.width, d.height - 12, d.width - 12, d.height);
			g.drawLine(d.width, d.height - 7, d.width - 7, d.height);
			g.drawLine(d.width, d.height - 3, d.width - 3, d.height);
		}

		protected Point _ptPressed = null;
		protected Point _ptDelta = new Point(); // Note: translation of the form pt + _ptDelta -> new loc
	}	

	// protected 
	protected Font _font = GeneralUtils.FONT_TAHOMA_11;
	protected JPanel _note = new JPanel();	// panel is first added to dialog.
	protected Box _bContents = Box.createVerticalBox(); // panel is next added to first panel
	protected JScrollPane _spNote = new JScrollPane();	// scroll pane is added to contents panel
	protected MyTopPanel _top = null; // holds the title and the minimize button
	protected MyResizePanel _bottom = null;
	protected JTextArea _ta = new JTextArea(); // text area is added to scroll pane
	/**
	 * Public color fields are read at build time; assigning them later has no effect until
	 * `setColors` or `updateColors` runs.
	 */
	public Color _cBkgnd = new Color(255, 255, 153); // light yellow
	public Color _cTextBkgnd = new Color(248,248,197);
	public Color _cTextBorder = new Color(255, 204, 51);
	protected boolean _bReadOnly = false; // whether the text area is read only
	/**
	 * Static cursors are shared by every note.
	 */
	protected static Cursor _defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	protected static Cursor _resizeCursor = new Cursor(Cursor.SE_RESIZE_CURSOR );
	protected static Cursor _handCursor = new Cursor(Cursor.HAND_CURSOR );

	/**
	 * Shared across instances; stays null when loading the icon fails.
	 */
	protected static ImageIcon minIcon = null;
}
