package edu.cyverix.utils.logger;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** LogPrintStream is a specialized PrintStream to output to a log file */
class LogPrintStream extends PrintStream 
{

    private Level _level;
    private SystemConsoleFormater _sysConsoleFormater = new SystemConsoleFormater();
    private Logger _fileLogger;
    private Logger _remoteLogger;

    /** create new LogPrintStream with given OutputStream */
    public LogPrintStream(OutputStream out)
    {
    	// Autoflush is on, and every print writes straight through; the default level FINEST is
    	// replaced only through setLevel.
    	super(out,true);
        _level = Level.FINEST;
    }

    /** 
     * Description:
     * 
     * write the given string and write a new line 
     */
    public synchronized void println( String str )
    {
    	// Holding the lock across print and newLine keeps other threads from writing between the
    	// text and its line separator.
    	synchronized(this) 
		{
	    	print(str);
	    	newLine();
		}
    }
    
    /** 
     * Description:
     * 
     * output String to the underlying stream and to every registered logger.
     * str -  is the String to output
     */
    public void print( String str )
    {
        // Each string goes to the underlying stream and to every logger the LogManager knows, all
        // at the current level.
        String          funcname = "LogPrintStream::print: ";
        Level          level = _level;
        StackTraceElement ste=null;

        //
        // null strings gives "null"
        //
        if(str == null) str = "null";

        //
        // line separators are always logged at FINEST
        //
        if (str.equals("\r\n") ||
                str.equals("\n") ||
                str.equals("\r") )
        {
            level = Level.FINEST;
        }
        String formattedStr = str;
        // Only SEVERE output gets a caller header, built from the frame that called into this
        // stream; the line number is passed as the single Integer parameter SystemConsoleFormater
        // reads.
        if ( level == Level.SEVERE )
        {
            ste = inferCaller();
            LogRecord logRecord = new LogRecord(level, str);
            logRecord.setSourceClassName(ste.getClassName());
            logRecord.setSourceMethodName(ste.getMethodName());
            logRecord.setParameters(new Object[] { ste.getLineNumber() });
            formattedStr =  _sysConsoleFormater.format(logRecord);	
        }

        // The console copy is written before any logger sees the message, so a failing logger does
        // not suppress console output.
        super.print(formattedStr);
        //
        // write to the appropriate log(s)
        //
        LogManager logMgr = LogManager.getLogManager();
        Enumeration e = logMgr.getLoggerNames();
        while(e.hasMoreElements())
        {
            String loggerName = (String)e.nextElement();
            Logger logger = logMgr.getLogger(loggerName); 
            // Logger names are matched ignoring case, and the last match seen is kept.
            if (loggerName.equalsIgnoreCase("fileLogger"))
            {
                _fileLogger = logger;
            }
            else if (loggerName.equalsIgnoreCase("remoteLogger"))
            {
                _remoteLogger = logger;
            }
            
            // A name can be listed while getLogger returns null for it, so such entries are
            // skipped.
            if ( logger == null ) continue;
            // Records go to each logger's own handlers only, so parent handlers get one copy.
            if ( !logger.isLoggable(level) ) continue;
            LogRecord rec = new LogRecord(level, str);
            rec.setLoggerName(loggerName);
            rec.setSourceClassName(ste == null ? "unknown" : ste.getClassName());
            rec.setSourceMethodName(ste == null ? "unknown" : ste.getMethodName());
            if (ste != null) rec.setParameters(new Object[] { Integer.valueOf(ste.getLineNumber()) });
            if ( logger.getFilter() != null && !logger.getFilter().isLoggable(rec) ) continue;
            for (Handler h : logger.getHandlers()) h.publish(rec);
        }
    }

    public void print( boolean b )
    {
        print ( String.valueOf(b) );
    }
    public void print( char c )
    {
        print ( String.valueOf(c) );
    }
    public void print( double d )
    {
        print ( String.valueOf(d) );
    }
    public void print( float f )
    {
        print ( String.valueOf(f) );
    }
    public void print( int i )
    {
        print ( String.valueOf(i) );
    }
    public void print( long l )
    {
        print ( String.valueOf(l) );
    }
    public void print( Object obj )
    {
		print ( String.valueOf(obj) );
    }

    public void println( boolean b )
    {
	  synchronized(this) 
      {
          print(b);
          newLine();
      }
    }
	public void println( char c )
    {
	  synchronized(this) 
      {
          print(c);
          newLine();
      }
    }
	public void println( double d )
    {
	  synchronized(this) 
      {
          print(d);
          newLine();
      }
    }
	public void println( float f )
    {
	  synchronized(this) 
      {
          print(f);
          newLine();
      }
    }
	public void println( int i )
    {
	  synchronized(this) 
      {
          print(i);
          newLine();
      }
    }
	public void println( long l )
    {
	  synchronized(this) 
      {
          print(l);
          newLine();
      }
    }
	public void println( Object obj )
    {
	  synchronized(this) 
      {
          print(obj);
          newLine();
      }
    }
    public void println()
    {
        newLine();
    }

    /**
     * Returns the frame that called into this class, which is assumed to be
     * the caller.
     * If no such frame is found the last examined frame is returned.
     */
    private StackTraceElement inferCaller()
    {
        // Frames run from innermost (index 0) to outermost.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        StackTraceElement   caller = null;
        StackTraceElement   stackElement = null;
        String              thisClassName = this.getClass().getName();

        // starting from the bottom of the stack, walk up until this class
        // (or printStackTrace) is reached; the frame just before it is the caller.
        for(int i=stackTrace.length-1; i>=0; i--)
        {
            stackElement = stackTrace[i];
            if(stackElement.getMethodName().equals("printStackTrace") ||
               stackElement.getClassName().equals(thisClassName) )
            {
                break;
            }
            caller = stackElement;
        }

        if(caller != null) {
            return caller;
        }
        return stackElement;

    }

    /**
     * Flush this stream; the underlying stream is left open.
     */
    public void close()
    {
        this.flush();
    }

    private void newLine()
    {
		synchronized(this) 
		{
	        // Goes through print, so separators also reach every logger, at FINEST.
	        print ( System.getProperty("line.separator") );
		}
    }

    /**
     * The level applies to all later prints except separators.
     */
    protected void setLevel(Level level)
    {
        _level = level;
    }

}
