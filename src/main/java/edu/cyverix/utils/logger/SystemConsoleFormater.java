package edu.cyverix.utils.logger;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** SystemConsoleFormater is used to format the system console */
public class SystemConsoleFormater extends Formatter
{

   /**
    * format the given log record
    * Description:
    *
    * SEVERE records are prefixed with their class, method and line;
    * stack trace lines are returned unchanged.
    *
    * Pre-Conditions:
    *
    * record is a logRecord
    *
    * Post-Conditions:
    *
    * returns a formatted string to be placed in a log file
    */
    public String format(LogRecord record)
    {
    	// Stack trace lines pass through with no header, even at SEVERE.
    	if(record.getMessage().startsWith("\tat"))
		{
    		return record.getMessage();
		}
    	StringBuffer sbuffer = new StringBuffer();
    	// Only SEVERE gets the class, method and line header, followed by a newline before the
    	// message.
    	if ( record.getLevel() == Level.SEVERE )
    	{
    		int line = getLine(record);
    		sbuffer.append("(CLASS: ")
				   .append(record.getSourceClassName());
    		sbuffer.append(" METHOD: ")
				   .append(record.getSourceMethodName());
    		sbuffer.append(" LINE: ").append(line).append(")");
    		sbuffer.append("\n");
    	}
    	sbuffer.append(record.getMessage());
        return sbuffer.toString();
    }


    /**
     * Returns -1 unless the record has exactly one parameter and it is an Integer.
     */
    private int getLine( LogRecord record )
    {
      	Object[] params = record.getParameters();
    	int line = -1;
    	if( params != null && params.length == 1 )
    	{
    		Object param = params[0];
    		if ( param instanceof Integer )
    		{
    			line = ((Integer)param).intValue();
    		}
    	}
    	return line;
    }

}
