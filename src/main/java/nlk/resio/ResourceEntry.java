/*
 * Holds one resource's index entry: identity, parent, name and status flags, plus the child ids
 * when it is a folder. The flags and ids are plain fields with setters, while every access to the
 * child list is synchronized on the entry, so children can be added, replaced and listed from
 * several threads. Only the reindexed flag starts at a fixed value instead of coming from the
 * constructor.
 */
package nlk.resio;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * The server's index entry for one resource under the root folder: its id, the id of the folder
 * holding it, its name, whether it is a folder (and then the ids of its children), whether its
 * thumbnail is still to be generated and whether it has been reindexed since the server started.
 */
public class ResourceEntry implements Serializable
{
    public ResourceEntry(ObjectId resourceId, ObjectId parentId, String name, boolean pendingThumbnail, boolean isFolder)
    {
        // Only the resource id is required; a null parent id is stored as it is.
        if (resourceId == null)
            throw new NullPointerException("resourceId");
        _resourceId = resourceId;
        _parentId = parentId;
        // A null name becomes the empty string, so getName never returns null; setName keeps the
        // same rule.
        _name = (name != null) ? name : "";
        _pendingThumbnail = pendingThumbnail;
        _isFolder = isFolder;
    }

    public ResourceEntry(ResourceInfo resourceInfo, ObjectId parentId, boolean pendingThumbnail)
    {
        // The entry is a folder only when the info has a MIME type ref and isProject() holds; with
        // a null ref, isProject is not even called and the entry is a plain resource.
        this(resourceInfo.getResourceId(), parentId, resourceInfo.getResourceName(), pendingThumbnail,
             resourceInfo.getResourceMIMETypeRef() != null && resourceInfo.isProject());
    }

    public ObjectId getResourceId()
    {
        return _resourceId;
    }

    public void setResourceId(ObjectId resourceId)
    {
        if (resourceId == null)
            throw new NullPointerException("resourceId");
        _resourceId = resourceId;
    }

    public ObjectId getParentId()
    {
        return _parentId;
    }

    public void setParentId(ObjectId parentId)
    {
        _parentId = parentId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = (name != null) ? name : "";
    }

    public boolean isFolder()
    {
        return _isFolder;
    }

    public boolean pendingThumbnail()
    {
        return _pendingThumbnail;
    }

    public void setPendingThumbnail(boolean pending)
    {
        _pendingThumbnail = pending;
    }

    public boolean isReindexed()
    {
        return _reindexed;
    }

    public void setReindexed(boolean reindexed)
    {
        _reindexed = reindexed;
    }

    public synchronized void addChildId(ObjectId childId)
    {
        // Null and already listed ids are skipped, so each child appears at most once.
        if (childId != null && !_childIds.contains(childId))
            _childIds.addElement(childId);
    }

    public synchronized void removeChildId(ObjectId childId)
    {
        _childIds.removeElement(childId);
    }

    public synchronized void replaceChildId(ObjectId oldChildId, ObjectId newChildId)
    {
        int i = _childIds.indexOf(oldChildId);
        // Replacing in place keeps the child's position; when the old id is absent this becomes an
        // add, with its null and duplicate checks.
        if (i >= 0)
            _childIds.setElementAt(newChildId, i);
        else
            addChildId(newChildId);
    }

    /** The ids of the resources in this folder (a snapshot). */
    public synchronized Enumeration getChildIds()
    {
        // Copying under the lock lets callers enumerate while other threads change the children.
        return new Vector(_childIds).elements();
    }

    public String toString()
    {
        return "[" + _resourceId + " name=" + _name + " parent=" + _parentId + (_isFolder ? " folder" : "")
            + (_pendingThumbnail ? " pendingThumbnail" : "") + (_reindexed ? " reindexed" : "") + "]";
    }

    private ObjectId _resourceId;
    private ObjectId _parentId;
    private String _name;
    private boolean _pendingThumbnail;
    private boolean _isFolder;
    private boolean _reindexed = false;
    private final Vector _childIds = new Vector();

    /**
     * A fixed id keeps serialized entries readable after the class is recompiled, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -4437216549810736202L;
}
