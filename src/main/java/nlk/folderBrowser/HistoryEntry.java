/*
 * Serializable record of one resource access, holding its reference, name, MIME type, path and
 * access time in public fields, with a helper that renders the path as text.
 */
package nlk.folderBrowser;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ResourceReference;

/**
*	Record for keeping track of newly accessed resources.
*/

public class HistoryEntry implements Serializable
{
	public HistoryEntry(ResourceReference rr,String resourceName,
		MIMEType mimeType,Vector pathToResource,Date accessTime)
	{
		_ref=rr;
		_resourceName=resourceName;
		_mimeType=mimeType;
		_pathToResource=pathToResource;
		_accessTime=accessTime;
	}
	
	public String getPathString()
	{
		String pathStr="";
		
		// Walks from the last element to the first, so the vector is read innermost first: [b, a,
		// server] with a "/" separator gives server//a/b, with two separators only after the first
		// part.
		for(int i=_pathToResource.size()-1;i>=0;i--)
		{
			pathStr=pathStr+_pathToResource.elementAt(i);
						
			if(i-1>=0)
			{
				//2 slashes after the root server node
				if(i==_pathToResource.size()-1)
					pathStr=pathStr+File.separator+File.separator;
				else
					pathStr=pathStr+File.separator;
			}
		}
		
		return pathStr;
	}
	
	/**
	 * An explicit id keeps the serialization stream id from depending on a value computed from the
	 * class.
	 */
	static final long serialVersionUID=1234567;
	
	public ResourceReference _ref;
	public String _resourceName;
	public MIMEType _mimeType;
	public Vector _pathToResource;
	public Date _accessTime;
}
