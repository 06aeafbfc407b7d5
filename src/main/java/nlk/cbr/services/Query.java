/*
 * Holds a Vector of keywords, stored by reference, and gives each instance a fresh ObjectId.
 * toString writes every keyword followed by a space, so the result ends with a space; queryIndex
 * puts it into its error message.
 */
package nlk.cbr.services;

import java.io.Serializable;
import java.util.Vector;

import nlk.base.ObjectId;

public class Query implements Serializable
{
	private Vector _keywords;
	
	private ObjectId _id;
	
	public Query(Vector keywords)
	{
		_keywords = keywords;
		_id = new ObjectId();
	}

	public Vector getKeywords()
	{
		return _keywords;
	}
	
	public ObjectId getId()
	{
		return _id;
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(100);
		int numEntries = _keywords.size();
		for (int i = 0; i < numEntries; i++)
		{
			buffer.append(_keywords.elementAt(i));
			buffer.append(" ");			
		}
		
		return buffer.toString();
	}
}
