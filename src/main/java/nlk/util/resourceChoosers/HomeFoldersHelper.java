/*
 * Keeps the single, lazily created list of home folders, keyed by server id text followed by
 * folder id text. It is persisted under the "homeFolders" setting as '|'-joined
 * "server/folder/serverName/folderName" records. Loading happens once, in the constructor. If a
 * cloud server id is configured, loading merges every cloud entry into one entry for that server
 * and writes the result back when anything changed. Additions and removals save at once, and the
 * selected home folder is stored in two separate settings.
 */
package nlk.util.resourceChoosers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import nlk.base.ObjectId;
import nlk.base.ResourceReference;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.CMapSettings;
import nlk.util.ServerList;

public class HomeFoldersHelper {

    /**
     * Removes the entry only if it exists, and saves only then.
     */
    public void removeHomeFolder( ObjectId serverId, ObjectId folderId ) {
        HomeFolderInfo info = _homeFolders.get( serverId.toString() + folderId.toString() );
        if( info != null && info.folderId.equals( folderId ) ) {
            _homeFolders.remove( serverId.toString() + folderId.toString() );
            saveProfile();
        }
    }

    // Cloud-specific helper methods
    public static boolean isCloudServerId(String id) {
        // A server counts as cloud if its id equals the "cloud.server.id" setting, or if its known
        // server or host name contains "cloud" in any case. Any exception during the lookup, for
        // example from building the ObjectId, gives false.
        if (id == null) return false;
        // Prefer explicitly configured cloud server id if provided
        String configuredCloudId = (String) CMapSettings.getCMapSettings().get("cloud.server.id");
        if (configuredCloudId != null && configuredCloudId.equals(id)) return true;

        try {
            ServerInfo si = ServerList.getServerList().getServerInfo(new nlk.base.ObjectId(id));
            if (si == null) return false;
            String name = si.getServerName();
            String host = si.getHostName();
            if ((name != null && name.toLowerCase().contains("cloud")) || (host != null && host.toLowerCase().contains("cloud"))) return true;
        } catch (Exception ignored) {}
        return false;
    }

    protected HomeFoldersHelper() {
        initFromProfile();
    }

    private void initFromProfile() {
        String homeFoldersStr = (String) CMapSettings.getCMapSettings().get( "homeFolders" );
        // Without a stored setting the map stays empty.
        if( homeFoldersStr == null )  return;

        StringTokenizer tokenizer = new StringTokenizer( homeFoldersStr, "|" );
        boolean migrated = false;
        String targetCloudId = (String) CMapSettings.getCMapSettings().get("cloud.server.id");
        String savedUserDn = (String) CMapSettings.getCMapSettings().get("cloud.user.dn");
        HomeFolderInfo existingCloudInfo = null;

        while( tokenizer.hasMoreTokens() ) {
            HomeFolderInfo info = HomeFolderInfo.fromString(tokenizer.nextToken());
            // Records that fromString rejects are dropped, and they are not written back unless a
            // later save happens.
            if (info == null ) continue;

            boolean isCloud = isCloudServerId(info.serverId.toString()) || (info.cachedServerName != null && info.cachedServerName.toLowerCase().contains("cloud"));
            if (isCloud) {
                // Cloud entries are normalized only when a target cloud id is configured.
                // Otherwise they load as stored.
                if (targetCloudId != null && !targetCloudId.trim().isEmpty()) {
                    ObjectId targetServerIdObj = new ObjectId(targetCloudId.trim());
                    ObjectId targetFolderId = info.folderId;
                    // If a saved user DN exists, it replaces the stored folder id.
                    if (savedUserDn != null && !savedUserDn.trim().isEmpty()) targetFolderId = new ObjectId(savedUserDn.trim());

                    // If the folder in the current profile does not match the userFolder or server id, mark as migrated
                    if (!info.serverId.equals(targetServerIdObj) || !info.folderId.equals(targetFolderId)) migrated = true;

                    // Replace with a normalized cloud entry (this will consolidate multiple Cloud entries into one)
                    info = new HomeFolderInfo(targetServerIdObj, targetFolderId, "IHMC CmapCloud", "My Cloud Folder");
                    // For example, two stored cloud entries with target id C and DN d produce a
                    // single "C/d" entry. The second one is skipped, and migrated forces a save.
                    if (existingCloudInfo != null) {
                        migrated = true; // duplicates found
                        continue; // skip adding duplicates
                    }
                    existingCloudInfo = info;
                }
            }

            // A later record with the same server and folder ids replaces an earlier one.
            _homeFolders.put( info.serverId.toString() + info.folderId.toString(), info );
        }

        if (migrated) saveProfile();
    }

    /**
     * Creates the helper, and so loads the settings, on the first call only.
     */
    public static HomeFoldersHelper getInstance() {
        if( _helper == null ) _helper = new HomeFoldersHelper();
        return( _helper );
    }

    /**
     * Scans every entry, so one home folder on the server is enough for true.
     */
    public boolean hasHomeFolder( ObjectId serverId ) {
        Iterator iter = getHomeFolders().iterator();
        while( iter.hasNext() ) {
            HomeFolderInfo info = (HomeFolderInfo) iter.next();
            if( serverId.equals( info.serverId ) ) return( true );
        }
        return( false );
    }

    /**
     * Returns a new list, so changing it does not change the stored folders. Its order follows the
     * HashMap and is unspecified.
     */
    public List<HomeFolderInfo> getHomeFolders() {
        return( new ArrayList<>( _homeFolders.values() ) );
    }

    public boolean isHomeFolder( ObjectId serverId, ObjectId folderId ) {
        HomeFolderInfo hfi = _homeFolders.get( serverId.toString() + folderId.toString() );
        if( hfi != null ) return( hfi.folderId.equals( folderId ) );
        return( false );
    }

    /**
     * Adding the same server and folder again replaces the cached names. The change is saved at
     * once.
     */
    public void addHomeFolder( ObjectId serverId, ObjectId folderId, String serverName, String folderName ) {
        _homeFolders.put( serverId.toString() + folderId.toString(), new HomeFolderInfo( serverId, folderId, serverName, folderName ) );
        saveProfile();
    }

    /**
     * Each record must survive fromString, which needs exactly four '/' parts, so the stored names
     * must not contain '/' or '|'.
     */
    public void saveProfile() {
        CMapSettings settings = CMapSettings.getCMapSettings();

        StringBuffer buffer = new StringBuffer();
        Iterator iter = _homeFolders.values().iterator();
        boolean first = true;
        while( iter.hasNext() ) {
            if( first == false ) buffer.append( "|" );
            HomeFolderInfo info = (HomeFolderInfo) iter.next();
            buffer.append( info.toString() );

            first = false;
        }

        settings.put( "homeFolders", buffer.toString() );
    }

    /**
     * Stored apart from the home folder list and not checked against it.
     */
    public void setSelectedHomeFolder( ObjectId serverId, ObjectId folderId ) {
      CMapSettings.getCMapSettings().put( SELECTED_HOME_FOLDER_SERVER_ID, serverId.toString() );
      CMapSettings.getCMapSettings().put( SELECTED_HOME_FOLDER_ID, folderId.toString() );
    }

    /**
     * Returns null unless both setting keys are present. The stored folder id is used for both of
     * the last two constructor arguments.
     */
    public ResourceReference getSelectedHomeFolder() {
      String serverId = (String) CMapSettings.getCMapSettings().get( SELECTED_HOME_FOLDER_SERVER_ID );
      String folderId = (String) CMapSettings.getCMapSettings().get( SELECTED_HOME_FOLDER_ID );
      if( serverId != null && folderId != null ) {
        return( new ResourceReference( new ObjectId( serverId ),
                                       new ObjectId( folderId ),
                                       new ObjectId( folderId ) ) );
      }

      return( null );
    }

    public static class HomeFolderInfo {
        public ObjectId serverId;
        public ObjectId folderId;
        public String cachedServerName;
        public String cachedFolderName;

        public HomeFolderInfo( ObjectId serverId, ObjectId folderId, String cachedServerName, String cachedFolderName ) {
            this.serverId = serverId;
            this.folderId = folderId;
            this.cachedServerName = cachedServerName;
            this.cachedFolderName = cachedFolderName;
        }

        public String toString() {
            // For example, ids s1 and f1 with names "Srv" and "Home" give "s1/f1/Srv/Home".
            return( serverId + "/" + folderId + "/" + cachedServerName + "/" + cachedFolderName );
        }

        public static HomeFolderInfo fromString( String s ) {
            StringTokenizer tokenizer = new StringTokenizer( s, "/" );
            int count = tokenizer.countTokens();
            // StringTokenizer skips empty parts, so "a//b/c" counts as three tokens and is
            // rejected.
            if( count == 4 ) {
                String serverId = tokenizer.nextToken();
                String folderId = tokenizer.nextToken();
                String cachedServerName = tokenizer.nextToken();
                String cachedFolderName = tokenizer.nextToken();
                return( new HomeFolderInfo( new ObjectId( serverId ), new ObjectId( folderId ), cachedServerName, cachedFolderName ) );
            }
            else {
                System.err.println( "HomeFolderInfo: error parsing string: " + s );
                return( null );
            }
        }
    }

    private static HomeFoldersHelper _helper;

    /**
     * Keys join the two id strings without a separator.
     */
    private HashMap<String,HomeFolderInfo> _homeFolders = new HashMap<>();
    /**
     * Holds the same text as the literal key used when loading and saving.
     */
    public static final String HOME_FOLDERS_PROFILE_KEY = "homeFolders";

    public static final String SELECTED_HOME_FOLDER_SERVER_ID = "selectedHomeFolderServerId";
    public static final String SELECTED_HOME_FOLDER_ID = "selectedHomeFolderId";
}
