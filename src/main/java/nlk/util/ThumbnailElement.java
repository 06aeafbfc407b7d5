/*
 * Pairs the resource id of a requested thumbnail with a type code. It rejects a null id, or a code
 * outside TYPE_MIN to TYPE_MAX, at construction; the one-argument form uses TYPE_RESOURCE.
 */
package nlk.util;

import nlk.base.ObjectId;

/**
 * this object contains status info about a thumbnail 
 * we are requesting.
 */
public class ThumbnailElement {
    
    public ThumbnailElement(ObjectId resourceId,int type)
    {
	if (resourceId == null)
	{
	    throw new NullPointerException("resourceId");
	}
	// With the default constants, codes 0, 1 and 2 pass and 3 throws.
	if (type < TYPE_MIN || type > TYPE_MAX)
	{
	    throw new IllegalArgumentException("type == "+type+" must be betwen "+TYPE_MIN+
					       " and "+TYPE_MAX+" inclusive.");
	}

	_resourceId = resourceId;
	_type = type;
    }

    public ThumbnailElement(ObjectId resourceId)
    {
	this(resourceId,TYPE_RESOURCE);
    }

    public ObjectId getResourceId()
    {
	return _resourceId;
    }

    public int getType()
    {
	return _type;
    }

    /**
     * Type codes are offsets from TYPE_MIN, so they stay inside the range the constructor checks.
     */
    public static int TYPE_MIN = 0;
    public static int TYPE_MAX = 2;
    public static int TYPE_RESOURCE = TYPE_MIN+0;
    public static int TYPE_FOLDER = TYPE_MIN+1;
    public static int TYPE_EMPTY_CMAP = TYPE_MIN+2;

    public int _type = TYPE_RESOURCE;
    public ObjectId _resourceId;
}
