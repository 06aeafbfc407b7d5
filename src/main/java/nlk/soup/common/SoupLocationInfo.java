package nlk.soup.common;

import nlk.base.BaseStorableObject;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**  Simple class that describes the location of the specified soup: the server, the folder and the soup resource.
 */

public class SoupLocationInfo extends BaseStorableObject
{
  /** Server object id where soup is located. */

  private transient ObjectId _serverId;

  /** SoupFolder object id where soup lives. */

  private transient ObjectId _folderId;

  /** Soup object id. */

  private transient ObjectId _soupResId;

  private static final String SERVER_ID_KEY  = "server_id";
  private static final String FOLDER_ID_KEY  = "folder_id";
  private static final String SOUP_RES_ID_KEY = "soup_res_id";

  private static final int TRANSIENT_VARIABLE_COUNT = 3;

  private static final long serialVersionUID = -3228616638141964028L;

  public SoupLocationInfo (ObjectId serverId,
                           ObjectId folderId,
                           ObjectId soupResId)
  {
    // The count given here must match the three ids written in updateHashtable.
    super(TRANSIENT_VARIABLE_COUNT);

    // All three ids are required; the object never holds a null id once built.
    if (serverId == null)
    {
      throw new NullPointerException("serverId");
    }

    if (folderId == null)
    {
      throw new NullPointerException("folderId");
    }

    if (soupResId == null)
    {
      throw new NullPointerException("soupResId");
    }

    _serverId = serverId;

    _folderId = folderId;

    _soupResId = soupResId;
  }

  public ObjectId getServerId ()
  {
    return _serverId;
  }

  public ObjectId getFolderId ()
  {
    return _folderId;
  }

  public ObjectId getSoupResId ()
  {
    return _soupResId;
  }

  // ============================================================
  // The following methods are for reading/writing to XMLObjects.
  // ============================================================

  /**  Must be called previous to serialization by high-level function (preferably - not automatically within writeObject()).
   *   Call writeObject() of overriding class after calling updateHashtable in this class.
   */

  @Override
  public void updateHashtable ()
  {
    super.updateHashtable();

    put(SERVER_ID_KEY, _serverId);
    put(FOLDER_ID_KEY, _folderId);
    put(SOUP_RES_ID_KEY, _soupResId);
  }

  /**  This method is only called externally by getTransients() of derived class.  It
   *   reads and updates transients of this class following base class' initialization of its transients.
   */

  @Override
  public void updateTransients () throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
  {
    super.updateTransients();

    // No null checks are made on load, unlike in the constructor; a missing key leaves that id
    // null.
    _serverId = (ObjectId) get(SERVER_ID_KEY);
    _folderId = (ObjectId) get(FOLDER_ID_KEY);
    _soupResId = (ObjectId) get(SOUP_RES_ID_KEY);
  }
}
