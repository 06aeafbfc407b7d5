package nlk.resourceManager;

import core.base.Core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.exception.ItemNotFoundXcp;

/**
 * This class keeps folder entry references grouped by server and folder.
 */
public class ResourceManager
{
	/**
	 * Constructor for ResourceManager.  A ResourceManagerMod and the Core
	 * must be specified.
	 * 
	 * @param core	 The Core reference
	 * @param resManagerMod	The ResourceManagerMod reference.
	 */
	public ResourceManager(Core core, ResourceManagerMod resManagerMod)
	{
		if (core == null) {
			throw new NullPointerException("core");
		}

		if (resManagerMod == null) {
			throw new NullPointerException("resManagerMod");
		}
		
		_core = core;
		_resManagerMod = resManagerMod;
		// Three levels: server ID string to parent folder ID string to entry ID string to
		// FolderEntry.
		_folderEntries = new Hashtable(13);
	}
	
	/**
	 * Add a folder entry reference to the resource manager.  The entry is grouped
	 * according to its server id and parent folder id.
	 *@param folderEntry   The folder entry to add.
	 *@param serverId      The server ID
	 */
	public void addFolderEntryRef(FolderEntry folderEntry, ObjectId serverId)
	{
		// Group the folder entry according to its server and parent folder's IDs
		
		ObjectId	parentFolderId = folderEntry.getParentFolderId();
		// Server and folder tables are created on first use, so adding never fails for an unknown
		// server or folder.
		Hashtable	rootFolder =
						(Hashtable)_folderEntries.get(serverId.toString());
		
		if (rootFolder == null)
		{
			rootFolder = new Hashtable(5);
			_folderEntries.put(serverId.toString(), rootFolder);
		}
		
		Hashtable	parentFolder =
						(Hashtable)rootFolder.get(parentFolderId.toString());
		
		if (parentFolder == null)
		{
			parentFolder = new Hashtable(5);
			rootFolder.put(parentFolderId.toString(), parentFolder);
		}
		
		// An entry with the same ID in the same folder replaces the earlier one.
		parentFolder.put(folderEntry.getId().toString(), folderEntry);
	}

	/**
	 * Get a folder entry of a resource in a folder.
	 * @param	serverId The server's ID
	 * @param	folderId The folder's ID
	 * @param	resourceId The resource's ID
	 * @return	The folder entry
	 * @throws	ItemNotFoundXcp is thrown if the folder entry cannot be found
	 */
	public FolderEntry getFolderEntryRef(ObjectId serverId, 
										 ObjectId folderId,
										 ObjectId resourceId)
		throws ItemNotFoundXcp
	{
		Hashtable	rootFolder =
						(Hashtable)_folderEntries.get(serverId.toString());
		
		if (rootFolder == null)
		{
			throw new ItemNotFoundXcp();
		}
		
		Hashtable	parentFolder =
						(Hashtable)rootFolder.get(folderId.toString());
		
		if (parentFolder == null)
		{
			throw new ItemNotFoundXcp();
		}

		FolderEntry folderEntry =
						(FolderEntry)parentFolder.get(resourceId.toString());
						
		// The three not-found cases throw the same exception, so callers cannot tell which level
		// was missing.
		if (folderEntry == null)
		{
			throw new ItemNotFoundXcp();
		}
		
		return folderEntry;
	}

	/**
	 * Get the folder entries for all the resources in a folder.
	 * @param	serverId The server's ID
	 * @param	folderId The folder's ID
	 * @return	The vector of folder entries
	 * @throws	ItemNotFoundXcp is thrown if the folder cannot be found
	 */
	public Vector getFolderEntriesRef(ObjectId serverId, ObjectId folderId) 
		throws ItemNotFoundXcp
	{
		Hashtable	rootFolder =
						(Hashtable)_folderEntries.get(serverId.toString());
		
		if (rootFolder == null)
		{
			throw new ItemNotFoundXcp();
		}
		
		Hashtable	parentFolder =
						(Hashtable)rootFolder.get(folderId.toString());
		
		if (parentFolder == null)
		{
			throw new ItemNotFoundXcp();
		}

		// Entries come from a Hashtable, so their order is not defined.
		Vector		folderEntries = new Vector(parentFolder.size());
		Enumeration	en = parentFolder.elements();

		while (en.hasMoreElements())
		{
			folderEntries.addElement(en.nextElement());
		}
						
		return folderEntries;
	}

	/**
	 * Remove a resource reference from the resource manager folder.
	 *@param	serverId The server's ID
	 *@param	folderId The folder's ID
	 *@param	resourceId The resource's ID
	 *@throws	ItemNotFoundXcp is thrown if the folder entry cannot be found
	 */
	public void removeFolderEntry(ObjectId serverId, 
								  ObjectId folderId,
								  ObjectId resourceId)
		throws ItemNotFoundXcp
	{
		Hashtable	rootFolder =
						(Hashtable)_folderEntries.get(serverId.toString());
		
		if (rootFolder == null)
		{
			throw new ItemNotFoundXcp();
		}
		
		Hashtable	parentFolder =
						(Hashtable)rootFolder.get(folderId.toString());
		
		if (parentFolder == null)
		{
			throw new ItemNotFoundXcp();
		}

		// Removing the last entry leaves an empty folder table behind, so the folder is still
		// found later.
		FolderEntry folderEntry =
						(FolderEntry)parentFolder.remove(resourceId.toString());
						
		if (folderEntry == null)
		{
			throw new ItemNotFoundXcp();
		}
	}
	
	/**
	 * Remove a folder from the resource manager.  Currently this only checks
	 * that the folder exists.
	 *@param	serverId The server's ID
	 *@param	folderId The folder's ID
	 *@throws	ItemNotFoundXcp is thrown if the folder cannot be found
	 */
	public void removeFolder(ObjectId serverId, ObjectId folderId)
		throws ItemNotFoundXcp
	{
		Hashtable	rootFolder =
						(Hashtable)_folderEntries.get(serverId.toString());
		
		if (rootFolder == null)
		{
			throw new ItemNotFoundXcp();
		}
		
		Hashtable	folder =
						(Hashtable)rootFolder.get(folderId.toString());
		
		// Nothing is removed; a missing server or folder only raises ItemNotFoundXcp.
		if (folder == null)
		{
			throw new ItemNotFoundXcp();
		}
	}

	Core				_core;
	ResourceManagerMod	_resManagerMod;
	Hashtable			_folderEntries;
}
