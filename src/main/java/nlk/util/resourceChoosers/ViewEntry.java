/*
 * Wraps a resource, a server, or a place (a server plus its root folder) as a chooser entry with a
 * name, an icon, an enabled flag and a pseudo-selection flag. Each constructor derives the name
 * and icon from its source. The server and place constructors mark the entry as a place, so isDir
 * treats it as a directory without reading the resource.
 */
package nlk.util.resourceChoosers;

import javax.swing.Icon;

import nlk.base.MIMEType;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.DropSelection;
import nlk.util.IconMapper;
import nlk.util.Mapper;

public class ViewEntry implements FolderEntry, DropSelection {

    protected ViewEntry(){}

    public ViewEntry(ResourceInfo ri) {
        _resourceInfo = ri;
        _name = ri.getResourceName();
        // The home-folder check reads _resourceInfo, so the field must be assigned on the line
        // above first.
        if(isHomeFolder()){
            _icon = IconMapper.getHomeFolderIcon();
        } else
            _icon = _mapper.getResourceIcon(ri);
    }

    public ViewEntry(ServerInfo si) {
        _serverInfo = si;
        _name = si.getServerName();
        // The icon reflects the server's current status, while place entries get a plain places
        // icon.
        _icon = _mapper.getPlacesIcon(si.getStatus());
        _isPlace = true;
    }

    public ViewEntry(PlaceInfo pi) {
        _serverInfo = pi.getServerInfoRef();
        _resourceInfo = pi.getRootFolderInfo();
        // Place entries take their display name from the referenced server, not from the root
        // folder.
        _name = pi.getServerInfoRef().getServerName();
        _icon = _mapper.getPlacesIcon();
        _isPlace = true;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setIcon(Icon icon) {
        _icon = icon;
    }

    public Icon getIcon() {
        return _icon;
    }

    public ResourceInfo getResourceInfo() {
        return _resourceInfo;
    }

    public void setResourceInfo(ResourceInfo ri) {
        _resourceInfo = ri;
    }

    public boolean isDir() {
        return isDir(false);
    }

    public boolean isShortcutDir() {
        if (_resourceInfo != null) {
            MIMEType mimeType = _resourceInfo.getResourceMIMETypeRef();

            // Only an alias whose target is a project counts. The target's MIME type is stored
            // under the alias key and may be absent, hence the null check.
            if (mimeType.getMajorType().equals("x-nlk-alias")) {
                mimeType = (MIMEType) _resourceInfo.get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY);

                if (mimeType != null && mimeType.getMajorType().equals("x-nlk-project")) {
                    return (true);
                }
            }
        }

        return (false);
    }

    public boolean isHomeFolder(){
        // Without a cached server id the home-folder lookup cannot run, so such entries are never
        // home folders.
        if(_resourceInfo != null && _resourceInfo.getCachedServerId() != null){
            return HomeFoldersHelper.getInstance().isHomeFolder(_resourceInfo.getCachedServerId(), _resourceInfo.getResourceId());
        }
        return false;
    }

    /**
     * For non-place entries this reads the resource's MIME type, so resource info must be set. A
     * project is a directory, and with includeShortcuts an alias to a project also is.
     */
    public boolean isDir(boolean includeShortcuts) {
        if (_isPlace) {
            return true;
        }

        MIMEType mimeType = _resourceInfo.getResourceMIMETypeRef();

        if (mimeType.getMajorType().equals("x-nlk-project")) {
            return true;
        }

        if (includeShortcuts) {
            return (isShortcutDir());
        }

        return false;
    }

    public boolean isPlace() {
        return _isPlace;
    }

    public ServerInfo getServerInfo() {
        return _serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        _serverInfo = serverInfo;
    }

    public void setEnabled(boolean enabled){
        _enabled = enabled;
    }

    public boolean isEnabled(){
        return _enabled;
    }

    @Override
    public void setPseudoSelected(boolean sel) {
        _pseudoSel = sel;
    }

    @Override
    public boolean isPseudoSelected() {
        return _pseudoSel;
    }

    private boolean _pseudoSel = false;
    private boolean _enabled = true;
    private ServerInfo _serverInfo = null;
    protected String _name = null;
    /**
     * Field initializers run before constructor bodies, so the constructors can already use this
     * mapper.
     */
    private Mapper _mapper = new Mapper();
    private ResourceInfo _resourceInfo;
    protected Icon _icon;
    private boolean _isPlace = false;
    public String _relpath = "";

}
