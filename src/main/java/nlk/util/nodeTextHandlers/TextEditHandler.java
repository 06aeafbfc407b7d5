package nlk.util.nodeTextHandlers;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.SwingUtilities;

import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.LocalStyleInfo;
import nlk.util.CMapComponent;

public class TextEditHandler
implements
	KeyListener, MouseListener, MouseMotionListener, Runnable
{
	public CMapComponent _cmc = null;
	public GraphicalNode _ge = null;

	public TextEditHandler (GraphicalNode ge, CMapComponent cmc)
	{
		if (cmc == null || ge == null)
			return;

		_cmc = cmc;

		_cmc.addMouseListener (this);
		_cmc.addMouseMotionListener (this);
		_cmc.addMyKeyListener (this);
		_ge = ge;

		DrawHandler dh = getDrawHandler ();
		dh.setDrawAsTextEdit (true);
		selectAll ();
		_cmc.repaintEntity (_ge);

		Thread thrd = new Thread (this);
		thrd.setDaemon (true);
		thrd.start ();
	}

	public void cleanup ()
	{
		bStopThread = true;
	}

	public void run ()
	{
		// blinks the cursor until cleanup() is called
		boolean bDrawIt = false;
		while (!bStopThread)
		{
			DrawHandler dh;

			bDrawIt = !bDrawIt;
			dh = getDrawHandler ();

			dh.setDrawCursor (bDrawIt);
			_cmc.repaintEntity (_ge);

			try
			{
				Thread.sleep (500);
			}
			catch (InterruptedException e)
			{
			}
		}

		if (_ge != null)
		{
			DrawHandler dh = getDrawHandler ();
			dh.setDrawAsTextEdit (false);
			dh.setDrawCursor (false);
			_cmc.repaintEntity (_ge);
		}

		if (_cmc != null)
		{
			_cmc.removeMouseListener (this);
			_cmc.removeMouseMotionListener (this);
			_cmc.removeMyKeyListener (this);
		}

		_ge = null;
		_cmc = null;
	}

	private Integer INonCommittedTxtStart = null;
	private Integer INonCommittedTxtEnd = null;

	public void processInputMethodEvent (InputMethodEvent e)
	{
		boolean bInsert;

		if (e.isConsumed ())
			return;

		switch (e.getID())
		{
		case InputMethodEvent.INPUT_METHOD_TEXT_CHANGED:
			int						commitCount = e.getCommittedCharacterCount();
			AttributedCharacterIterator		text = e.getText();

			if (INonCommittedTxtStart != null)
			{
				removeText (INonCommittedTxtStart.intValue(), INonCommittedTxtEnd.intValue());
				INonCommittedTxtEnd = INonCommittedTxtStart = null;
			}

			if (text != null)
			{
				text.first();

				bInsert = (null != removeSelectedText()) || _bInsert;

				if (commitCount > 0)
				{
					StringBuffer strBuf = new StringBuffer();

					for (char c = text.current(); commitCount > 0; commitCount--)
					{
						strBuf.append(c);
						c = text.next();
					}

					addText (new String (strBuf), bInsert);
					bInsert = true;
				}

				if (text.getIndex() < text.getEndIndex())
				{
					StringBuffer strBuf = new StringBuffer();
					INonCommittedTxtEnd = INonCommittedTxtStart = new Integer( _iCursorPos );

					for (char c = text.current(); c != CharacterIterator.DONE; c = text.next())
						strBuf.append(c);

					addText (new String (strBuf), bInsert);
					INonCommittedTxtEnd = new Integer( _iCursorPos );
				}

				SwingUtilities.invokeLater( new RedrawEntity (_cmc, _ge));
			}
			break;
		}

		e.consume();
	}

	public void keyReleased (KeyEvent e)
	{
	}

	public void keyPressed (KeyEvent e)
	{
		if (_ge == null || _cmc == null)
			return;

		DrawHandler dh = getDrawHandler ();

		switch (e.getKeyCode())
		{
			case KeyEvent.VK_INSERT:
			{
				if (e.isControlDown() || e.isShiftDown())
				{
					break;
				}

				toggleInsertMode();
				break;
			}

			case KeyEvent.VK_DELETE:
			{
				_dXColumn = -1;

				if (e.isControlDown() || e.isShiftDown())
				{
					break;
				}

				if (_iSelStart != -1)
				{
					removeSelectedText();
				}
				else
				{
					removeText (_iCursorPos, _iCursorPos+1);
				}

				SwingUtilities.invokeLater( new RedrawEntity (_cmc, _ge));
				break;
			}

			case KeyEvent.VK_BACK_SPACE:
			{
				_dXColumn = -1;

				if (_iSelStart != -1)
				{
					removeSelectedText();
				}
				else
				{
					removeText (_iCursorPos-1, _iCursorPos);
				}

				SwingUtilities.invokeLater( new RedrawEntity (_cmc, _ge));
				break;
			}

			case KeyEvent.VK_HOME:
			{
				_dXColumn = -1;

				if (!e.isControlDown() && !e.isShiftDown())
				{
					_iCursorPos = dh.getIndexOfLineStart (_iCursorPos);
					_iSelEnd = _iSelStart = -1;
				}
				else if (e.isControlDown() && !e.isShiftDown())
				{
					_iCursorPos = 0;
					_iSelEnd = _iSelStart = -1;
				}
				else if (!e.isControlDown() && e.isShiftDown())
				{
					if (_iSelStart == -1)
						_iSelStart = _iCursorPos;
					_iCursorPos = dh.getIndexOfLineStart (_iCursorPos);
					_iSelEnd = _iCursorPos;
				}
				else
				{
					if (_iSelStart == -1)
						_iSelStart = _iCursorPos;
					_iSelEnd = _iCursorPos = 0;
				}

				dh.setSelection (_iSelStart, _iSelEnd);
				dh.setCursorPos (_iCursorPos);

				_cmc.repaintEntity (_ge);
				break;
			}

			case KeyEvent.VK_END:
			{
				_dXColumn = -1;

				if (!e.isControlDown() && !e.isShiftDown())
				{
					_iCursorPos = dh.getIndexOfLineEnd (_iCursorPos);
					_iSelEnd = _iSelStart = -1;
				}
				else if (e.isControlDown() && !e.isShiftDown())
				{
					_iCursorPos = dh.getNumCursorPositions() - 1;
					_iSelEnd = _iSelStart = -1;
				}
				else if (!e.isControlDown() && e.isShiftDown())
				{
					if (_iSelStart == -1)
						_iSelStart = _iCursorPos;
					_iCursorPos = dh.getIndexOfLineEnd (_iCursorPos);
					_iSelEnd = _iCursorPos;
				}
				else
				{
					if (_iSelStart == -1)
						_iSelStart = _iCursorPos;
					_iSelEnd = _iCursorPos = dh.getNumCursorPositions() - 1;
				}

				dh.setSelection (_iSelStart, _iSelEnd);
				dh.setCursorPos (_iCursorPos);

				_cmc.repaintEntity (_ge);
				break;
			}

			case KeyEvent.VK_LEFT:
			{
				_dXColumn = -1;

				if (_iCursorPos > 0)
				{
					if (!e.isControlDown() && !e.isShiftDown())
					{
						_iCursorPos--;
						_iSelEnd = _iSelStart = -1;
					}
					else if (e.isControlDown() && !e.isShiftDown())
					{
						_iCursorPos = dh.getIndexOfPrevElement (_iCursorPos);
						_iSelEnd = _iSelStart = -1;
					}
					else if (!e.isControlDown() && e.isShiftDown())
					{
						if (_iSelStart == -1)
							_iSelStart = _iCursorPos;
						_iCursorPos--;
						_iSelEnd = _iCursorPos;
					}
					else
					{
						if (_iSelStart == -1)
							_iSelStart = _iCursorPos;
						_iCursorPos = dh.getIndexOfPrevElement (_iCursorPos);
						_iSelEnd = _iCursorPos;
					}

					dh.setSelection (_iSelStart, _iSelEnd);
					dh.setCursorPos (_iCursorPos);

					_cmc.repaintEntity (_ge);
				}
				break;
			}

			case KeyEvent.VK_RIGHT:
			{
				_dXColumn = -1;

				if (_iCursorPos < dh.getNumCursorPositions() - 1)
				{
					if (!e.isControlDown() && !e.isShiftDown())
					{
						_iCursorPos++;
						_iSelEnd = _iSelStart = -1;
					}
					else if (e.isControlDown() && !e.isShiftDown())
					{
						_iCursorPos = dh.getIndexOfNextElement (_iCursorPos);
						_iSelEnd = _iSelStart = -1;
					}
					else if (!e.isControlDown() && e.isShiftDown())
					{
						if (_iSelStart == -1)
							_iSelStart = _iCursorPos;
						_iCursorPos++;
						_iSelEnd = _iCursorPos;
					}
					else
					{
						if (_iSelStart == -1)
							_iSelStart = _iCursorPos;
						_iCursorPos = dh.getIndexOfNextElement (_iCursorPos);
						_iSelEnd = _iCursorPos;
					}

					dh.setSelection (_iSelStart, _iSelEnd);
					dh.setCursorPos (_iCursorPos);

					_cmc.repaintEntity (_ge);
				}
				break;
			}

			case KeyEvent.VK_UP:
			{
				if (!e.isControlDown() && !e.isShiftDown())
				{
					Rectangle2D.Double dBnds = null;

					if (_dXColumn < 0)
					{
						dBnds = dh.getBoundsOfTextPos (_iCursorPos);
						if (dBnds != null)
							_dXColumn = dBnds.x;
					}

					if (_dXColumn >= 0)
					{
						_iCursorPos = dh.getIndexOfLineAbove (_iCursorPos, _dXColumn);
					}
					else if (_iCursorPos > 0)
						_iCursorPos--;

					_iSelEnd = _iSelStart = -1;
				}
				else if (!e.isControlDown() && e.isShiftDown())
				{
					Rectangle2D.Double dBnds = null;

					if (_dXColumn < 0)
					{
						dBnds = dh.getBoundsOfTextPos (_iCursorPos);

						if (dBnds != null)
							_dXColumn = dBnds.x;
					}

					if (_iSelStart == -1)
						_iSelStart = _iCursorPos;

					if (_dXColumn >= 0)
					{
						_iCursorPos = dh.getIndexOfLineAbove (_iCursorPos, _dXColumn);
					}
					else if (_iCursorPos > 0)
						_iCursorPos--;

					_iSelEnd = _iCursorPos;
				}

				dh.setSelection (_iSelStart, _iSelEnd);
				dh.setCursorPos (_iCursorPos);

				_cmc.repaintEntity (_ge);
				break;
			}

			case KeyEvent.VK_DOWN:
			{
				if (!e.isControlDown() && !e.isShiftDown())
				{
					Rectangle2D.Double dBnds = null;

					if (_dXColumn < 0)
					{
						dBnds = dh.getBoundsOfTextPos (_iCursorPos);
						if (dBnds != null)
							_dXColumn = dBnds.x;
					}

					if (_dXColumn >= 0)
					{
						_iCursorPos = dh.getIndexOfLineBelow (_iCursorPos, _dXColumn);
					}
					else if (_iCursorPos < dh.getNumCursorPositions() - 1)
						_iCursorPos++;

					_iSelEnd = _iSelStart = -1;
				}
				else if (!e.isControlDown() && e.isShiftDown())
				{
					Rectangle2D.Double dBnds = null;

					if (_dXColumn < 0)
					{
						dBnds = dh.getBoundsOfTextPos (_iCursorPos);

						if (dBnds != null)
							_dXColumn = dBnds.x;
					}

					if (_iSelStart == -1)
						_iSelStart = _iCursorPos;

					if (_dXColumn >= 0)
					{
						_iCursorPos = dh.getIndexOfLineBelow (_iCursorPos, _dXColumn);
					}
					else if (_iCursorPos < dh.getNumCursorPositions() - 1)
						_iCursorPos++;

					_iSelEnd = _iCursorPos;
				}

				dh.setSelection (_iSelStart, _iSelEnd);
				dh.setCursorPos (_iCursorPos);

				_cmc.repaintEntity (_ge);
				break;
			}

			case KeyEvent.VK_ENTER:
			{
				if (e.isShiftDown())
					addText ("\u000B", null != removeSelectedText() || _bInsert);
				else
					addText ("\n", null != removeSelectedText() || _bInsert);
				SwingUtilities.invokeLater( new RedrawEntity (_cmc, _ge));
				break;
			}

			case KeyEvent.VK_TAB:
			{
				addText ("    ", null != removeSelectedText() || _bInsert);
				SwingUtilities.invokeLater( new RedrawEntity (_cmc, _ge));
				break;
			}

			default:
			{
				return;
			}
		}

		e.consume();
	}

	public void keyTyped (KeyEvent e)
	{
		if (_ge == null || _cmc == null)
			return;

		// Action keys produce no text
		if (e.isActionKey())
			return;

		if (	(e.getModifiers() & InputEvent.CTRL_MASK) != 0 ||
			(e.getModifiers() & InputEvent.ALT_MASK) != 0 ||
			(e.getModifiers() & InputEvent.META_MASK) != 0
		)
			return;

		char ch = e.getKeyChar();
		switch (ch)
		{
			case KeyEvent.VK_BACK_SPACE:
			case KeyEvent.VK_DELETE:
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_TAB:
			case '\u000B':
			case '\r':
			case '\u001B':
				return;
			default:
				addText ("" + e.getKeyChar(), null != removeSelectedText() || _bInsert);
				SwingUtilities.invokeLater( new RedrawEntity (_cmc, _ge));
				break;
		}
	}

	public void mouseEntered (MouseEvent e)
	{
	}

	public void mouseExited (MouseEvent e)
	{
	}

	public void mouseReleased (MouseEvent e)
	{
	}

	public void mousePressed (MouseEvent e)
	{
		_dXColumn = -1;

		if (_ge == null || _cmc == null)
			return;

		DrawHandler dh = getDrawHandler ();
		Point ptM = _cmc.ComponentToMap (e.getPoint());
		Point2D pt2 = _ge.getTextLocation();

		ptM.x -= (int) pt2.getX();
		ptM.y -= (int) pt2.getY();

		int iPos = dh.getIndexAtPoint (ptM);

		if (iPos < 0)
			iPos = 0;

		if (e.isShiftDown())
		{
			if (_iSelStart == -1)
				_iSelStart = _iCursorPos;
			_iSelEnd = iPos;
			_iCursorPos = iPos;
		}
		else
		{
			_iSelEnd = _iSelStart = -1;
			_iCursorPos = iPos;
		}

		dh.setSelection (_iSelStart, _iSelEnd);
		dh.setCursorPos (_iCursorPos);

		_cmc.repaintEntity (_ge);
	}

	public void mouseClicked (MouseEvent e)
	{
		_dXColumn = -1;

		if (_ge == null || _cmc == null)
			return;

		DrawHandler dh = getDrawHandler();

		if (e.getClickCount() >= 2)
		{
			Point ptM = _cmc.ComponentToMap (e.getPoint());
			Point2D pt2 = _ge.getTextLocation();

			ptM.x -= (int) pt2.getX();
			ptM.y -= (int) pt2.getY();

			int iPos = dh.getIndexAtPoint (ptM);

			if (iPos < 0)
				iPos = 0;

			Point cBounds = dh.getCursorBoundsAt (iPos);
			if (cBounds == null)
				return;

			if (e.isShiftDown() && _iSelStart != -1)
			{
				if (_iSelStart < _iSelEnd)
					_iSelStart = _iSelEnd;

				if (_iSelStart < cBounds.x)
					_iSelEnd = cBounds.y;
				else
					_iSelEnd = cBounds.x;
			}
			else
			{
				_iSelStart = cBounds.x;
				_iSelEnd = cBounds.y;
			}

			_iCursorPos = _iSelEnd;

			dh.setSelection (_iSelStart, _iSelEnd);
			dh.setCursorPos (_iCursorPos);

			_cmc.repaintEntity (_ge);
		}
	}

	public void mouseMoved (MouseEvent e)
	{
	}

	public void mouseDragged (MouseEvent e)
	{
		_dXColumn = -1;

		if (_ge == null || _cmc == null)
			return;

		DrawHandler dh = getDrawHandler();
		Point ptM = _cmc.ComponentToMap (e.getPoint());
		Point2D pt2 = _ge.getTextLocation();

		ptM.x -= (int) pt2.getX();
		ptM.y -= (int) pt2.getY();
		int iPos = dh.getIndexAtPoint (ptM);

		if ((_iSelStart == -1) && (_iCursorPos != -1))
			_iSelStart = _iCursorPos;

		if (iPos >= 0)
		{
			_iSelEnd = iPos;
			_iCursorPos = iPos;

			if (_iSelStart == -1)
				_iSelStart = iPos;
		}

		dh.setSelection (_iSelStart, _iSelEnd);
		dh.setCursorPos (_iCursorPos);

		_cmc.repaintEntity (_ge);
	}

	// returns true if insert, false if overwrite
	public boolean getInsertMode()
	{
		return _bInsert;
	}

	// returns current position of cursor, clamped to the valid range
	public int getCursorPos()
	{
		DrawHandler dh = getDrawHandler();
		if (_iCursorPos < 0)
			_iCursorPos = 0;
		if (_iCursorPos >= dh.getNumCursorPositions())
			_iCursorPos = dh.getNumCursorPositions()-1;

		return _iCursorPos;
	}

	public int getSelectionStart()
	{
		return _iSelStart;
	}

	public int getSelectionEnd()
	{
		return _iSelEnd;
	}



	protected int _iCursorPos = 0;
	protected int _iSelStart = 0;
	protected int _iSelEnd = 0;
	protected boolean _bInsert = true;	// true = insert
	protected double _dXColumn = 0;		// cursor column, in pixels, if _dXColumn >= 0

	protected void toggleInsertMode()
	{
		_bInsert = !_bInsert;
	}


	public void selectAll ()
	{
		DrawHandler dh = getDrawHandler();
		_iSelStart = 0;
		_iSelEnd = dh.getNumCursorPositions() - 1;
		_iCursorPos = _iSelEnd;
		dh.setSelection (_iSelStart, _iSelEnd);
		dh.setCursorPos (_iCursorPos);
	}

	public boolean isAllSelected()
	{
		DrawHandler dh = getDrawHandler();
		if (_iSelStart > _iSelEnd)
		{
			return (_iSelEnd == 0 && _iSelStart >= dh.getNumCursorPositions()-1);
		}
		else
		{
			return (_iSelStart == 0 && _iSelEnd >= dh.getNumCursorPositions()-1);
		}
	}

	// When the node's draw handler changes, pushes the cursor and selection into the new one
	protected DrawHandler _dh = null;
	protected DrawHandler getDrawHandler()
	{
		DrawHandler dh = _ge.getDrawHandler();
		if (dh != _dh)
		{
			_dh = dh;

			if (_iCursorPos < 0)
				_iCursorPos = 0;
			if (_iCursorPos >= dh.getNumCursorPositions())
			{
				_iCursorPos = dh.getNumCursorPositions()-1;
			}

			_dh.setCursorPos (_iCursorPos);
			_dh.setSelection (_iSelStart, _iSelEnd);
			_dh.setDrawAsTextEdit (true);
		}

		return _dh;
	}

	public Object[] removeSelectedText()
	{
		Object[] retVal = null;

		if (_iSelStart >= 0)
		{
			retVal = removeText (_iSelStart, _iSelEnd);
			_iSelEnd = _iSelStart = -1;

			DrawHandler dh = getDrawHandler();
			dh.setSelection (_iSelStart, _iSelEnd);
			dh.setCursorPos (_iCursorPos);
		}

		return retVal;
	}

	protected Vector _vUndoables = new Vector(11);
	protected Vector _vRedoables = new Vector(11);

	public boolean canUndo ()
	{
		return !_vUndoables.isEmpty();
	}

	public boolean canRedo ()
	{
		return !_vRedoables.isEmpty();
	}

	public class UndoableItem
	{
		public String _text = null;
		public Vector _vStyles = null;
		public int _iCursor = -1;
		public int _iSelStart = -1;
		public int _iSelEnd = -1;
	}

	public void undo()
	{
		if (_vUndoables.isEmpty())
			return;

		UndoableItem ui = getUndoableItem ();
		_vRedoables.add( ui );

		ui = (UndoableItem) _vUndoables.lastElement();
		_vUndoables.removeElement( ui );

		_iCursorPos = ui._iCursor;
		_iSelStart = ui._iSelStart;
		_iSelEnd = ui._iSelEnd;

		_ge.getNodeRef().setLabel (ui._text);
		_ge.setLocalStyles (ui._vStyles);
		_cmc.redrawEntity (_ge);
	}

	public void redo()
	{
		if (_vRedoables.isEmpty())
			return;

		UndoableItem ui = getUndoableItem ();
		_vUndoables.add( ui );

		ui = (UndoableItem) _vRedoables.lastElement();
		_vRedoables.removeElement( ui );
		_iCursorPos = ui._iCursor;
		_iSelStart = ui._iSelStart;
		_iSelEnd = ui._iSelEnd;

		_ge.getNodeRef().setLabel (ui._text);
		_ge.setLocalStyles (ui._vStyles);
		_cmc.redrawEntity (_ge);
	}

	public UndoableItem getUndoableItem()
	{
		UndoableItem ui = new UndoableItem();

		ui._text = _ge.getNodeLabel();
		ui._iCursor = _iCursorPos;
		ui._iSelStart = _iSelStart;
		ui._iSelEnd = _iSelEnd;

		// always use local styles
		Enumeration en = _ge.getLocalStyles ();
		if (en.hasMoreElements())
		{
			// put in my own clones
			ui._vStyles = new Vector(11);

			while (en.hasMoreElements())
			{
				ui._vStyles.add( new LocalStyleInfo((LocalStyleInfo)en.nextElement()) );
			}
		}

		return ui;
	}

	public void addToUndo()
	{
		UndoableItem ui = getUndoableItem ();
		_vUndoables.add( ui );

		_vRedoables.clear();
	}

	// returns start_pos, num_chars_added
	public int[] addText (String sText, boolean bInsert)
	{
		addToUndo();

		DrawHandler dh = getDrawHandler();
		_dXColumn = -1;

		int changes[] = dh.add (sText, _iCursorPos, bInsert);
		if (changes == null)
		{
			return null;
		}

		int retInfo[] = new int[2];

		retInfo[0] = _iCursorPos;
		retInfo[1] = changes[1];

		dh.setCursorPos (_iCursorPos = changes[0]);

		String sTmp = dh.getText();
		Vector vStyles = dh.getStyles();

		_ge.getNodeRef().setLabel (sTmp);
		_ge.setLocalStyles (vStyles);

		return retInfo;
	}



	// returns removed selected text info
	protected Object[] removeText (int iStart, int iEnd)
	{
		if (iStart >= 0 && iEnd >= 0)
		{
			addToUndo();

			if (iStart > iEnd)
			{
				int iTmp = iEnd;
				iEnd = iStart;
				iStart = iTmp;
			}

			DrawHandler dh = getDrawHandler();

			if (iStart >= dh.getNumCursorPositions()-1)
				return null;

			String sRemoved = dh.remove(iStart, iEnd);

			if (sRemoved == null)
				return null;

			_ge.getNodeRef().setLabel (dh.getText());
			_ge.setLocalStyles (dh.getStyles());

			_iCursorPos = iStart;
			dh.setCursorPos (_iCursorPos);

			Object retVal[] = new Object[1];
			retVal[0] = sRemoved;
			return retVal;
		}

		return null;
	}

	public void setCursorPos (int iCursorPos)
	{
		DrawHandler dh = getDrawHandler();
		_iCursorPos = iCursorPos;

		if (_iCursorPos < 0)
			_iCursorPos = 0;
		if (_iCursorPos >= dh.getNumCursorPositions())
			_iCursorPos = dh.getNumCursorPositions()-1;

		dh.setCursorPos (_iCursorPos);
	}

	public void setSelectionStart (int iStart)
	{
		DrawHandler dh = getDrawHandler();
		_iSelStart = iStart;

		dh.setSelection (_iSelStart, _iSelEnd);
	}

	public void setSelectionEnd (int iEnd)
	{
		DrawHandler dh = getDrawHandler();
		_iSelEnd = iEnd;

		dh.setSelection (_iSelStart, _iSelEnd);
	}

	private boolean bStopThread = false;


	// for copy and paste
	public String getSelectedText()
	{

	  DrawHandler dh = getDrawHandler();
	  return dh.getSelectedText();
	}

	public void copySelection()
	{
		String text = getSelectedText();
		if (text != null)
		{
			StringSelection ss = new StringSelection(text);
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			cb.setContents(ss, defaultClipboardOwner);
		}
	}

	public void paste()
	{
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable t = cb.getContents(this);
		if(t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			try {

				String tempString = (String) t.getTransferData(DataFlavor.stringFlavor);
				removeSelectedText(); // remove selected text first
				addText (tempString, true); // force to be inserted
				SwingUtilities.invokeLater( new RedrawEntity (_cmc, _ge));
			}
			catch (Exception xcp)
			{
		 		System.out.println("stack trace in GraphicalConceptMap::Paste");
				xcp.printStackTrace();
			}
		}
	}


  public class RedrawEntity 
  implements 
							Runnable
  {
    public RedrawEntity (CMapComponent cmc, GraphicalEntity ge) 
		{
    	_rdGE = ge;
    	_rdCMC = cmc;
		}
    
    public void run () {
      // execute actual redraw of component
    	if (_rdGE != null)
    	{
    		_rdCMC.redrawEntity(_rdGE);
    		if ( _rdGE instanceof GraphicalNode )
    			{
    				GraphicalNode parent = _rdCMC.getParentGroupNode((GraphicalNode)_rdGE);
    				if ( parent != null)
	    				{
		          	_rdCMC.recomputeGroupNodeLocations(parent, false);
	    				}
    			}
    	}
    }
    
    GraphicalEntity _rdGE = null;
    CMapComponent _rdCMC = null;
  }


	static class ClipboardObserver implements ClipboardOwner {
		public void lostOwnership(Clipboard clipboard, Transferable contents) {}
	}
        static private ClipboardOwner defaultClipboardOwner =  new ClipboardObserver();

}
