package nlk.util;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * Helpers for copying resources from one place to another.
 */
public class CopyUtils
{
    private CopyUtils()
    {
    }

    /**
     * Returns a copy of the given resource's meta information that describes the copy: the same
     * name, description, keywords, people and MIME type, but a new resource id and no cached
     * resource, so that the copy is stored as a new resource next to (or instead of) the original.
     * The source resource's server and folder stay cached so the copy can be traced to it.
     */
    public static ResourceInfo cloneResourceInfoForCopy(ResourceInfo srcInfo)
    {
        ResourceInfo newInfo;

        try
        {
            newInfo = (ResourceInfo) srcInfo.clone();
        }
        catch ( CloneNotSupportedException xcp )
        {
            // Turns the checked exception into an unchecked one, so callers need not declare it.
            throw new IllegalStateException("ResourceInfo could not be cloned: " + xcp.getMessage());
        }

        // The new id makes the copy a separate resource. The cached resource is cleared so it is
        // not taken for the original's.
        newInfo.setNewResourceId(new ObjectId());
        newInfo.clearResourceRef();

        return newInfo;
    }
}
