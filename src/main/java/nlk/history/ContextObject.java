package nlk.history;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * A structure that may be held in a Context. The name
 * is represented by what the user sees.
 */
public class ContextObject
{
    /** Default constructor */
    public ContextObject( String name) {
        // This leaves id and resource info null. Context.forwardIn calls getId().equals, so such
        // an object cannot be pushed into a non-empty Context.
        _name = name;
    }

    /** Necessary constructor for building an exact duplicate */
    public ContextObject(ResourceInfo resourceInfo) {
        // Name and id both come from resourceInfo. Position stays 0 until Context sets it.
        _name = resourceInfo.getResourceName();
        _id = resourceInfo.getResourceId();
        _resourceInfo = resourceInfo;

    }

    /** Explicit constructor */
    public ContextObject(String name, ResourceInfo resourceInfo) {
        _name = name;
        _id = resourceInfo.getResourceId();
        _resourceInfo = resourceInfo;
    }

    /** Necessary constructor for building an exact duplicate at position n */
    public ContextObject(String name, ResourceInfo resourceInfo, int n) {
        _name = name;
        _id = resourceInfo.getResourceId();
        _resourceInfo = resourceInfo;
        _position = n;
    }

    /** Gets name */
    public String getName() { return _name; }
    /** Set name */
    public void setName(String str) { _name = str; }

    /** get id */
    public ObjectId getId() { return _id; }

    /**
     * @param id  ObjectId for this resource.
     */
    public void setId( ObjectId id )
    {
        _id = id;
    }

    /** get position */
    public int getPosition() { return _position; }
    /** set position */
    public void setPosition(int n) { _position = n; }

    /** get ResourceInfo (CONTAINS OBJECT ID) */
    public ResourceInfo getResourceInfo() { return _resourceInfo; }

    /** sets ResourceInfo (CONTAINS OBJECT ID) */
    public void setResourceInfo(ResourceInfo resourceInfo) { _resourceInfo = resourceInfo; }

    /**
     * equals is not overridden. Context's indexOf, lastIndexOf and removeElement therefore match
     * by reference, while forwardIn matches by this id.
     */
    protected ObjectId _id;
    protected String _name;
    protected ResourceInfo _resourceInfo;
    protected int _position;
}
