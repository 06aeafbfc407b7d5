/*
 * Caches categories by ObjectId: the first request for an id loads it through
 * CategoryIndexHelper.loadCategory and stores it in a table, and later requests return the stored
 * object. A separate list orders categories by recency, most recent first, and flush empties both.
 */
package nlk.cbr.services.category.util;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.cbr.services.category.CategoryIndexHelper;
import nlk.cbr.services.category.dataModel.Category;

public class MMU
{
	//Maximum number of entries kept in the recently-used list.
	public static int MAX_ENTRIES = 100;

	private static Hashtable _cachedCategories = new Hashtable();
	private static Vector _sortedByRecentlyUsed = new Vector(MAX_ENTRIES);

	public static Category getCategory(ObjectId categoryId) throws Exception
	{
		Category category = (Category)_cachedCategories.get(categoryId);
		if (category == null)
		{	
			category = CategoryIndexHelper.loadCategory(categoryId);
			_cachedCategories.put(categoryId, category);	
			// Only the list is trimmed: with exactly MAX_ENTRIES entries its last, least recent
			// element is dropped, while the table keeps every loaded category until flush.
			if (_sortedByRecentlyUsed.size() == MAX_ENTRIES) 
				_sortedByRecentlyUsed.removeElementAt(MAX_ENTRIES-1);
			_sortedByRecentlyUsed.insertElementAt(category, 0);
		}
		else
		{
			_sortedByRecentlyUsed.removeElement(category);
			_sortedByRecentlyUsed.insertElementAt(category, 0);
		}
		return category;
	}
	
	public static void flush()
	{		
		_cachedCategories.clear();
		_sortedByRecentlyUsed.removeAllElements();
	}
	
}
