/*
 * Orders folder-browser nodes for display by extending Collator, so that compare accepts ViewNodes
 * and MIMETypes as well as strings. Nodes are first ranked by kind, ascending: place nodes,
 * loading nodes, folders and folder shortcuts, then other resources. Within a kind they are
 * ordered by the chosen key (name, MIME type or modification time) through the default-locale
 * collator, with ids as the last tie-break. Every string result and every kind rank is multiplied
 * by _sortDirection. sortBy resets the direction to ascending and toggleSortDirection flips it, so
 * flipping also reverses the kind order.
 */
package nlk.folderBrowser;

import java.text.CollationKey;
import java.text.Collator;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;

public class ViewNodeCollator extends Collator
{

/*--------------------------------------------------------------------------------------------*/
	public ViewNodeCollator()
	{
		// Sorting by name is the default.
		this(NAME);
	}

/*--------------------------------------------------------------------------------------------*/
	public ViewNodeCollator(int sortBy)
	{
		_sortBy = sortBy;
	}

/*--------------------------------------------------------------------------------------------*/
	public void sortBy(int sortBy)
	{
		_sortBy = sortBy;
		// Choosing a new key always restarts in ascending order.
		_sortDirection = 1;
	}

/*--------------------------------------------------------------------------------------------*/
	public void toggleSortDirection()
	{
		// The direction is always +1 or -1; flipping it negates every result, including the kind
		// ranks.
		_sortDirection = -_sortDirection;
	}

/*--------------------------------------------------------------------------------------------*/
	public int compare(Object o1, Object o2)
	{
		int val = compareNotAbsolute(o1, o2);

		// Ties between ViewNodes fall back to comparing id strings, which also honour the sort
		// direction, so distinct nodes seldom compare equal.
		if (val == 0 && o1 instanceof ViewNode)
		{
			ViewNode v1 = (ViewNode)o1;			
			ViewNode v2 = (ViewNode)o2;
			return compare(v1.getId().toString(), v2.getId().toString());
		}
		else
		{
			return val;
		}
	}
	
/*--------------------------------------------------------------------------------------------*/
	private int compareNotAbsolute(Object o1, Object o2)
	{
		if (o1 instanceof ViewNode)
		{
			ViewNode v1 = (ViewNode)o1;			
			ViewNode v2 = (ViewNode)o2;

			if (v1 instanceof PlaceNode)
			{
				if (v2 instanceof PlaceNode)
				{
					// Places are ordered by label, then by the server id of their ServerInfo.
					int result = compare(v1._label, v2._label);
					
					if (result != 0)
					{
						return result;
					}
					else
					{
						return compare(((PlaceNode)v1).getServerInfo().getServerId(), ((PlaceNode)v2).getServerInfo().getServerId());
					}
				}
				else
				{
					// A place sorts before every non-place node in ascending order.
					return -_sortDirection;
				}
			}
			else if (v1 instanceof FolderNode || isShortcutToFolder(v1))
			{
				if (v2 instanceof FolderNode || isShortcutToFolder(v2))
				{
					ResourceInfo ri1;
					if (v1 instanceof FolderNode)
					{	
						ri1 = ((FolderNode)v1).getResourceInfo();;
					}
					else
					{
						ri1 = ((ResourceNode)v1).getResourceInfo();;
					}

					ResourceInfo ri2;
					if (v2 instanceof FolderNode)
					{	
						ri2 = ((FolderNode)v2).getResourceInfo();;
					}
					else
					{
						ri2 = ((ResourceNode)v2).getResourceInfo();;
					}
									
					if (ri1 != null && ri2 != null)
					{	
						// Only MODIFIED puts the time first; NAME and MIMETYPE both order folders
						// by label. Example: folders labelled A and B compare negative ascending,
						// so A comes first; after toggleSortDirection the sign flips and B comes
						// first.
						if (_sortBy == MODIFIED)
						{
							int result = _sortDirection * ri1.getTimeResourceModifiedRef().compareTo(ri2.getTimeResourceModifiedRef());
							if (result != 0)
							{
								return result;
							}
						}
						
						int result = compare(v1.getLabel(), v2.getLabel());
						
						if (result != 0)
						{
							return result;
						}
	
						result = compare(ri1.getFilename(), ri2.getFilename());

						if (result != 0)
						{
							return result;
						}
		
						// The last tie-break joins server id and resource id, so folders with
						// equal labels and file names from different servers still separate.
						return compare(ri1.getCachedServerId().toString() + ri1.getResourceId().toString(), ri2.getCachedServerId().toString() + ri2.getResourceId().toString());
					}
					else
					{					
						// When either side has no resource info, only the label and the node id
						// are compared.
						int result = compare(v1.getLabel(), v2.getLabel());
						
						if (result != 0)
						{
							return result;
						}
						else
						{
							return compare(v1.getId(), v2.getId());
						}
					}
				}
				else if (v2 instanceof PlaceNode)
				{
					// Folders sort after places and loading nodes and before plain resources.
					return _sortDirection;
				}
				else if (v2 instanceof ResourceNode)
				{
					return -_sortDirection;
				}
				else if (v2 instanceof LoadingNode)
				{
					return _sortDirection;
				}
			}
			else if (v1 instanceof ResourceNode)
			{
				if (v2 instanceof ResourceNode && !(isShortcutToFolder(v2)))
				{
					ResourceNode r1 = (ResourceNode)v1;
					ResourceNode r2 = (ResourceNode)v2;

					// By MIME type, resources of equal type are ordered by label; otherwise the
					// MIME type branch below decides.
					if (_sortBy == MIMETYPE)
					{
						MIMEType mimeType1 = resolveMIMEType(r1.getResourceInfo());
						MIMEType mimeType2 = resolveMIMEType(r2.getResourceInfo());
	
						if (mimeType1.equals(mimeType2))
						{
							return compare(v1._label, v2._label);
						}
						else
						{
							return compare(mimeType1, mimeType2);
						}
					}
					else if (_sortBy == MODIFIED)
					{
						// By modification time, ties fall to the label and then to the resolved
						// MIME type.
						int result = _sortDirection * r1.getResourceInfo().getTimeResourceModifiedRef().compareTo(r2.getResourceInfo().getTimeResourceModifiedRef());
						if (result == 0)
						{
							result = compare(v1._label, v2._label);
							
							if (result == 0)
							{
								return compare(resolveMIMEType(r1.getResourceInfo()), resolveMIMEType(r2.getResourceInfo()));								
							}
							return result;
						}
						else
						{
							return result;
						}
					}
					/* Name */
					else
					{
						// By name, ties between equal labels fall to the resolved MIME type.
						int result = compare(v1._label, v2._label);

						if (result == 0)
						{
							return compare(resolveMIMEType(r1.getResourceInfo()), resolveMIMEType(r2.getResourceInfo()));								
						}
						else
						{
							return result;
						}
					}				
				}
				else
				{
					// A plain resource sorts after every other kind of node, including folder
					// shortcuts.
					return _sortDirection;
				}
			}
			else if (v1 instanceof LoadingNode)
			{
				// A loading node sorts after place nodes and ahead of every other kind of node.
				if (v2 instanceof PlaceNode)
				{
					return _sortDirection;
				}
				else if (v2 instanceof LoadingNode)
				{
					return 0;
				}
				return -_sortDirection;
			}
		}
		else if (o1 instanceof MIMEType)
		{
			MIMEType m1 = (MIMEType)o1;
			MIMEType m2 = (MIMEType)o2;

			if (m1.equals(m2))
			{
				return 0;
			}
			
			// The x-cmap/x-storable type sorts ahead of every other MIME type in ascending order;
			// the rest compare by their string form through the collator.
			if (m1.getMajorType().equalsIgnoreCase("x-cmap") && 
			    m1.getMinorType().equalsIgnoreCase("x-storable"))
			{
				return -_sortDirection;
			}
			
			if (m2.getMajorType().equalsIgnoreCase("x-cmap") && 
			    m2.getMinorType().equalsIgnoreCase("x-storable"))
			{
				return _sortDirection;
			}
				
			return compare(m1.toString(), m2.toString());
		}
	
		// Reached for unknown object types, and for a folder compared with a ViewNode of another
		// kind; it returns -1 whatever the sort direction.
		System.err.println("FBMod.ViewNodeCollator: unexpected object type: " + o1.getClass().getName() + " compared to " + o2.getClass().getName());
			
		return -1;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public boolean isShortcutToFolder(ViewNode vn)
	{
		// Resolving the MIME type first means an alias whose stored target is a project also
		// counts as a folder shortcut.
		return (vn instanceof ResourceNode && 
				resolveMIMEType(((ResourceNode)vn).getResourceInfo()).getMajorType().equals("x-nlk-project"));
	}

/*--------------------------------------------------------------------------------------------*/
	public int compare(String s1, String s2)
	{
		// All string comparisons use the default-locale collator scaled by the direction, so
		// descending order needs no separate code path.
		return _sortDirection * _collator.compare(s1, s2);
	}

/*--------------------------------------------------------------------------------------------*/
	public CollationKey getCollationKey(String s)
	{
		// Collation keys ignore _sortDirection, so ordering by keys is always ascending.
		return _collator.getCollationKey(s);
	}

/*--------------------------------------------------------------------------------------------*/
	public int hashCode()
	{
		// Hashing delegates to the wrapped default-locale collator, not to this object's sort
		// settings.
		return _collator.hashCode();
	}

/*--------------------------------------------------------------------------------------------*/
	public static final int NAME 	 = 0;
	public static final int MIMETYPE = 1;
	public static final int MODIFIED = 2;
	private int _sortDirection 		 = 1;
	private int _sortBy;
	/**
	 * Each instance gets its own default-locale collator; this object's inherited Collator
	 * settings do not affect it.
	 */
	private Collator _collator = Collator.getInstance();

/*--------------------------------------------------------------------------------------------*/
// Aliases can have dummy MIMETypes	
    public MIMEType resolveMIMEType(ResourceInfo ri)
    {
		MIMEType mimeType = ri.getResourceMIMETypeRef();			

		// For an alias, the target type stored under ALIAS_TARGET_MIMETYPE_KEY replaces the
		// alias's own type; if none is stored, the alias type is kept.
		if (mimeType.getMajorType().startsWith("x-nlk-alias"))
		{
			MIMEType targetMT = (MIMEType)ri.get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY);
			
			if (targetMT != null)
			{
				mimeType = targetMT;
			}
		}

		return mimeType;
	}	
} // ViewNodeCollator
