package nlk.soup.common;

import nlk.base.BaseStorableObject;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Contains information about a given dt resource residing within a project
 */
public class SoupDTInfo extends BaseStorableObject {
  // items retained from the standard view of this object
  private transient ObjectId _serverId;
  private transient ObjectId _projectId;
  private transient ObjectId _dtResId;
  private transient String _dtResName;

  // values to the objects data in the hashtable
  private static final String SERVER_ID_KEY = "server_id";
  private static final String PROJECT_ID_KEY = "project_id";
  private static final String DT_RES_ID_KEY = "dt_res_id";
  private static final String DT_RES_NAME = "dt_res_name";

  // transient variable stuff
  private static final int TRANSIENT_VARIABLE_COUNT = 4;
  private static final long serialVersionUID = 2590512637418522959L;

  /**
   * All four values are required; each null is rejected by name so the failing argument is clear.
   */
  public SoupDTInfo(final ObjectId serverId, final ObjectId projectId, final ObjectId dtResId, final String dtResName) {
    // Sizes the hashtable for the four fields below.
    super(TRANSIENT_VARIABLE_COUNT);
    if (serverId == null) { throw new NullPointerException("serverId"); }
    if (projectId == null) { throw new NullPointerException("projectId"); }
    if (dtResId == null) { throw new NullPointerException("dtResId"); }
    if (dtResName == null) { throw new NullPointerException("dtResName"); }
    
    _serverId = serverId;
    _projectId = projectId;
    _dtResId = dtResId;
    _dtResName = dtResName;
  }

  //*******************************************************************************************
  // Accessor methods
  //*******************************************************************************************

  /**
   * Retrieve the id of the server that supplied this DT info
   */
  public ObjectId getServerId() {
    return(_serverId);
  }

  /**
   * Retrieve the project id that the DT resource belongs to
   */
  public ObjectId getProjectId() {
    return(_projectId);
  }

  /**
   * Retrieve the id of the represented dt resource
   */
  public ObjectId getDTResId() {
    return(_dtResId);
  }

  /**
   * Retrieve the name of the represented dt resource
   */
  public String getDTResName() {
    return(_dtResName);
  }

  //*******************************************************************************************
  // Transient variable methods
  //*******************************************************************************************

  /**
   * Convert necessary instance fields into the hashtable
   */
  public void updateHashtable() {
    super.updateHashtable();
    put(SERVER_ID_KEY, _serverId);
    put(PROJECT_ID_KEY, _projectId);
    put(DT_RES_ID_KEY, _dtResId);
    put(DT_RES_NAME, _dtResName);
  }

  /**
   * Convert necessary instance fields from the hashtable
   */
  public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {
    super.updateTransients();
    // Unlike the constructor, no null checks are made here; missing keys leave the fields null.
    _serverId = (ObjectId)get(SERVER_ID_KEY);
    _projectId = (ObjectId)get(PROJECT_ID_KEY);
    _dtResId = (ObjectId)get(DT_RES_ID_KEY);
    _dtResName = (String)get(DT_RES_NAME);
  }
}
