package edu.cyverix.utils.logger;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** PackageFilter is used to filter by package */
public class PackageFilter implements Filter
{

    private String _packageName;
    private Vector _filter;

    /** create a new package filter object */
    public PackageFilter(String packageName)
    {
	// Semicolons and blanks both separate package names.
	StringTokenizer tokens = new StringTokenizer( packageName,";    ");
	_filter = new Vector();
	while( tokens.hasMoreTokens() )
	{
	   String pkg = tokens.nextToken();
	   _filter.add(pkg);
	}
        _packageName = packageName;
    }

    /**  
     *  return true if the log level is warning and up; and
     *  return true for any other levels only if they contain the
     *  package name.
     *  logRecord - the specified record log level
     *  Returns: true if the specified record is to be logged, false otherwise.
     */
    public boolean isLoggable(LogRecord logRecord)
    {
        // WARNING and higher always pass, as does every record when no package string was given.
        if( (_packageName == null) ||
            (logRecord.getLevel().intValue() >= Level.WARNING.intValue()))
        {
            return true;
        }

        String pkg = logRecord.getSourceClassName();

	for(int i =0; i < _filter.size(); i++)
	{
           // Plain substring match anywhere in the source class name, so "edu.cyverix" matches
           // "edu.cyverix.io.CommHelper".
           if (pkg.indexOf(_filter.elementAt(i).toString()) >= 0)
           {
             return true;
	   }
	}
        return false;
    }
}
