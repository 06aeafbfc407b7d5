/*
 * Parses a text log into entries and prints them by a list of field names. readLog splits the text
 * on "':'" line separators, and readOneLog turns each piece into a Hashtable of key=value lines,
 * where key "mg" takes the rest of the piece as its message. Every parsed entry is kept in _logs
 * in order, and pieces starting with a tab and "at" are appended to the previous entry's message.
 */
package edu.cyverix.utils.logger;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

public class LogReader
{
  /**
   * Renders "tm" epoch-millisecond values as month, day and year joined by slashes.
   */
  private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MMM'/'dd'/'yyyy");
   private Vector _logs  = new Vector();
   /**
    * Only a level's presence as a key matters; FINE and FINER are absent, so entries at those
    * levels are rejected.
    */
   private Hashtable _levelsAllowed = new Hashtable(5);
    public LogReader()
    {
        _levelsAllowed.put("CONFIG", "on" );
        _levelsAllowed.put("INFO", "on" );
        _levelsAllowed.put("WARNING", "on" );
        _levelsAllowed.put("SEVERE", "on" );
        _levelsAllowed.put("FINEST", "on" );
    }
	
	/**
	 * Every piece is parsed and stored, but only the last piece's formatted text is returned.
	 */
	public String readLog( String log, String[] params )
	{
		Pattern p = Pattern.compile("':'\n");
		String[] tokens = p.split(log);
	    String readLog = "";
		for(int i = 0; i < tokens.length; i++)
		{
		  String token = tokens[i];
		      readLog = readOneLog( token, params );
		}
		
        return readLog;
	}
		
	private String readOneLog( String theLog, String[] params )
	{
		// stack trace lines are appended to the message of the previous log
		if(theLog.startsWith("\tat"))
		{
	        // _logs must already hold an entry here, or get(-1) throws.
	        Hashtable t = (Hashtable)_logs.get( _logs.size()-1 );
			String msg = (String)t.get("mg");
			msg = msg + "\n" + theLog;
			t.put("mg",msg);
			return theLog;
		} 

		// state 1: reading a key, state 2: reading a value up to the newline,
		// state 3: reading the message value up to the end of the log
		int state = 1;
		int index = 0;
		String key = "";
		String value = "";
		Hashtable prop = new Hashtable(4);
		char[] log = theLog.toCharArray();
        while(index < log.length)
		{
		  switch(state)
		  {
		     case 1:
			  {
			   char c = log [index];
			   if( c == '=' )
			   {
			      	// Only "mg" switches to state 3, so its value keeps embedded newlines and '='
			      	// signs.
			      	if(key.equals("mg"))
					{
					   state = 3;
				    }
				    else
					{
				       state = 2;
				    }		  
					value = "";
			   }	
			   else
			   {
			         key = key + c;
			   }
			   index++;
			  }
			  break;
			  
			  
			 case 2:
			  {
			   char c = log [index];
			   if( c == '\n' )
			   {
			          state = 1;
					  prop.put( key,value );
					  key = "";
			   }	
			   else
			   {
			       value = value + c;
			   }
			   index++;
			  }
			  break;
			  
			  case 3:
			  {
			   char c = log [index];
			   value = value + c;
			   index++;
			  }
			  break;
		   }
		}
		String msg = "";
		// The entry is stored before the level check, so readAllMessages also prints records whose
		// level is filtered out.
		if (key.length() > 0 )
		{
		   // Stores the last key, whether "mg" or a plain value with no trailing newline;
		   // "lv=INFO\nmg=hi" gives {lv=INFO, mg=hi}.
		   prop.put( key,value );
		   _logs.add(prop);
		   if(!isLoggable(prop))
		   {
		      // A filtered entry yields null, while a piece with no key yields an empty string.
		      return null;
		   }
		   msg = formatMessage( params, prop );
		}
		return msg;

	}
	
	public String formatMessage( String[] params, Hashtable log )
	{
		StringBuffer msg = new StringBuffer();
	    for( int i = 0; i < params.length; i++ )
		{
		   String param = params[i];
		   // A param starting with "|" is literal text; params {"lv","|: ","mg"} on the entry
		   // above give "INFO: hi".
		   if(param.startsWith("|"))
		   {
		      msg.append(param.substring(param.indexOf('|')+1));
			  continue;
		   }
		   if(param.equals("tm"))
		   {
		      long timeStamp = Long.parseLong(log.get(params[i]).toString());
		      msg.append(SIMPLE_DATE_FORMAT.format(new Date(timeStamp)));
		   }
		   else
		   {
		       // A key missing from the entry appends the text "null".
		       msg.append(log.get(params[i]));
		   }
		}
		return msg.toString();
	}
	
	public String readAllMessages( String[] params )
	{
		StringBuffer msg = new StringBuffer();
	     for(int i = 0; i < _logs.size(); i++)
		 {
		   Hashtable t = (Hashtable)_logs.get(i);
		   msg.append(formatMessage(params,t));
		 }
	     return msg.toString();
	}
	
	public boolean isLoggable( Hashtable log )
	{
	    // The entry must have an "lv" key, or toString throws.
	    String level = log.get("lv").toString();
		return canLogLevel( level );
	}
	
	
	public boolean canLogLevel( String level )
	{
		 return  _levelsAllowed.get(level) != null;
	}
	
	public void removeNLogs(int n)
	{
		// Oldest entries go first; n must not exceed the stored count, since removing from an
		// empty Vector throws.
		while(n > 0)
		{
		    _logs.removeElementAt(0);
		    n--;
		}
	}

	
	public static void main(String[] args)
	{
		try
		{
			// The last argument is the log file path; all earlier ones become the format params.
			File logFile = new File(args[args.length-1]);
			FileInputStream in = new FileInputStream(logFile);
			byte[] b = new byte[(int)logFile.length()];
			in.read(b);
		  LogReader r = new LogReader();
		
		  String[] params = new String[args.length-1];
	      System.arraycopy(args,0,params,0,params.length);
		
		
		  r.readLog( new String(b), params );
		  System.out.println(r.readAllMessages(params));
		}
		catch(Exception e)
		{
		   e.printStackTrace();
		}
		

	}
}
