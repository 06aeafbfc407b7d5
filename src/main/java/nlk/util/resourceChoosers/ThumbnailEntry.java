package nlk.util.resourceChoosers;

/**
 * An entry that stands for itself in a list or thumbnail view rather than for a resource: it is
 * drawn with its own name and icon (for example the animated "Loading..." entry shown while a
 * folder's contents are fetched).
 */
public interface ThumbnailEntry
    extends FolderEntry
{
}
