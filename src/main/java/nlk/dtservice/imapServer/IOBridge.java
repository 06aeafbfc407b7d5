/*
 * Copies bytes one at a time from an input stream to an output stream on its own thread, until the
 * input reaches end of stream or the thread is interrupted. Any exception ends the copy with a log
 * line instead of being thrown, so the caller only sees that run() returned.
 */
package nlk.dtservice.imapServer;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Realizes a bridge between two IO stream.
 *
 **/

class IOBridge extends Thread
{
// Attributes

    private InputStream  _i;
    private OutputStream _o;
    private boolean _echo;
    private IOBridge _twinIOBridge;

// CONSTRUCTORS

public IOBridge (InputStream i, OutputStream o, boolean echo)
{
    _i = i;
    _o = o;
    _echo = echo;
}

// IMPLEMENTATION

public void run()
{
    try {
        int b_read = 0;
	// Ends on -1 (end of stream) or an interrupt; the interrupt is only noticed between reads,
	// because a blocked read() does not return for it.
	while (!this.isInterrupted() && b_read != -1) {
            b_read = _i.read();
	    if (!this.isInterrupted() && b_read >= 0) {
		_o.write(b_read);
				
		// Flushes once the input has nothing more buffered, so a burst reaches the other side
		// before the next read() blocks.
		if (!this.isInterrupted() && _i.available() == 0)
		    _o.flush();
            }
        }
	System.out.println("[BRG-STOPPED] " + this.getName() + " (Int=" + this.isInterrupted() + ", " + b_read + ")");
    } catch (InterruptedIOException xcp) {
       System.err.println("IMAP-IO-Bridge:[IO Interrupted] " + this.getName());
    } catch (Exception xcp) {
	System.out.println("IMAP-IO-Bridge:[Exception cached] " + this.getName());
    }
    System.out.println("IMAP-IO-Bridge:[IO Bridge finished] " + this.getName());
}

}
