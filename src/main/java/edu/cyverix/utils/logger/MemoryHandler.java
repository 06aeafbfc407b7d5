package edu.cyverix.utils.logger;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/** memoryHandler outputs to a string buffer...  */
public class MemoryHandler extends Handler
{
    /**
     * This buffer is the caller's own object, so the caller sees appended text directly.
     */
    private StringBuffer _bufferedLog;

    /** constuct handler with given string buffer object */
    public MemoryHandler(StringBuffer buffer)
    {
        _bufferedLog = buffer;
    }

    /** flush and set object to null */
    public void close() throws SecurityException
    {
        flush();
    }

    /** set object to null */
    public void flush()
    {
        _bufferedLog = null;
    }

    /** add log record to string buffer */
    public void publish(LogRecord record)
    {
        if (!isLoggable(record)) return;
        try {
            String msg = getFormatter().format(record);
	    	// once the buffer exceeds 1000000 characters, drop its first line
	    	if(_bufferedLog.length() > 1000000)
	    	{
	        	_bufferedLog = _bufferedLog.replace( 0, _bufferedLog.indexOf("\n") + 1, "" );
	    	}
	        _bufferedLog.append(msg);
        } catch (Exception e) {
            // We don't want to throw an exception here, but we
            // report the exception to any registered ErrorManager.
            reportError(null, e, ErrorManager.WRITE_FAILURE);
        }
    }

    /** return the string buffer */
    public StringBuffer getLogs()
    {
        return _bufferedLog;
    }

}
