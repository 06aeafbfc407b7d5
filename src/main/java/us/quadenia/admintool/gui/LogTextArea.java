package us.quadenia.admintool.gui;

import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Text area showing a server's log as it arrives. setText adds the message at the end instead
 * of replacing the text, and only the last maxLines lines are kept. New text scrolls the area to
 * its end unless the reader has locked it (lock(true), for instance on taking the scroll bar);
 * the lock lifts by itself once the reader, having scrolled away from the end of the text, is
 * back there.
 */
public class LogTextArea extends JTextArea
{
    /**
     * @param parent the window showing the area
     * @param maxLines the number of lines kept
     */
    public LogTextArea(Window parent, int maxLines)
    {
        super();
        _parent = parent;
        _maxLines = maxLines;
    }

    /** Adds text at the end of the log. */
    public void setText(final String text)
    {
        // Swing components must be changed on the event thread. Calls from other threads are
        // queued there in order.
        if (SwingUtilities.isEventDispatchThread()) {
            append(text);
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    append(text);
                }
            });
        }
    }

    public void append(String text)
    {
        // Null or empty text changes nothing, not even the lock.
        if (text == null || text.length() == 0) {
            return;
        }
        // The lock lifts only after the reader has left the end and come back. A lock taken while
        // at the end holds until then.
        if (_locked) {
            if (!isAtEnd()) {
                _leftEnd = true;
            }
            else if (_leftEnd) {
                _locked = false;
            }
        }

        super.append(text);
        // Trimmed after appending, so the text never stays above maxLines lines.
        trim();

        if (!_locked) {
            // Moving the caret to the end scrolls the area there.
            setCaretPosition(getDocument().getLength());
        }
    }

    /** Stops (true) or resumes (false) scrolling to the end as text arrives. */
    public void lock(boolean locked)
    {
        _locked = locked;
        // Clears the away flag, so each new lock needs a fresh departure from the end.
        _leftEnd = false;
    }

    /** The window showing the area. */
    public Window getParentWindow()
    {
        return _parent;
    }

    private void trim()
    {
        try {
            int lines = getLineCount();
            int length = getDocument().getLength();
            if (length > 0 && getDocument().getText(length - 1, 1).equals("\n")) {
                lines--; // the empty line after the last line break
            }
            int extra = lines - _maxLines;
            if (extra > 0) {
                // Removes whole lines from the top. For example, with 5 lines counted and maxLines
                // 3, extra is 2, and everything through the end of the second line goes.
                replaceRange(null, 0, getLineEndOffset(extra - 1));
            }
        }
        catch (BadLocationException xcp) {
            xcp.printStackTrace();
        }
    }

    // Whether the last line of the text is in sight.
    private boolean isAtEnd()
    {
        Rectangle visible = getVisibleRect();
        // Being within one row of the bottom counts as being at the end.
        return visible.y + visible.height >= getHeight() - getRowHeight();
    }

    private final Window _parent;
    private final int _maxLines;
    private boolean _locked = false;
    // whether the reader has been away from the end of the text since the lock
    private boolean _leftEnd = false;
}
