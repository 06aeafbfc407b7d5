package nlk.indexer;

import core.base.Core;

import java.io.File;
import java.util.Vector;

import javax.swing.Icon;

import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.FolderFetcher;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.ViewEntry;

/**
 * SearchLocation- A class that represents cmaps and places for radio button selection on
 * the search user interfaces
 */
public class SearchLocation {

    ResourceInfo _ri;
    ServerInfo _si;
    Vector _searchLocations;
    Icon _icon;
    String _location;
    Core _core;
    core.base.Module _module;
    /**
     * Constructor
     */
    public SearchLocation()
    {
        _ri = null;
        _si = null;
        _icon = null;
        _searchLocations = new Vector();
        _location = "";
        _core = null;
        _module = null;
    }

    /**
     * Constructor using ViewEntry object
     * @param ve ViewEntry object
     * @param c Core object
     * @param m Module object
     */

    public SearchLocation(ViewEntry ve, Core c, core.base.Module m)
    {
        _ri = ve.getResourceInfo();
        _si = ve.getServerInfo();
        _icon = ve.getIcon();
        _searchLocations = new Vector();
        _core = c;
        _module = m;
        System.out.println("Creating a new SearchLocation with name "+ ve.getName());
        if (ve.isPlace()) {
            _location = ve.getName();
        } else {
            // Cmaps are labelled by full folder path, and places by their own name.
            _location = getFullName();
        }
    }

    /**
     * Constructor
     * @param ri ResourceInfo object
     * @param si ServerInfo object
     * @param c Core object
     * @param m Module object
     * @param pnLocation initial location
     */
    public SearchLocation (ResourceInfo ri, ServerInfo si, Core c, core.base.Module m, String pnLocation)
    {
        _ri = ri;
        _si = si;
        // Every location built this way gets the same fixed icon.
        _icon = IconMapper.getAssociatedIcon("x-nlk-project/x-binary");
        _searchLocations = new Vector();
        _core = c;
        _module = m;
        if (pnLocation!= null) {
            _location = pnLocation;
        } else {
            _location = getFullName();
        }
    }


    public ResourceInfo getRi() {
        return _ri;
    }

    /**
     * get the serverId from the ServerInfo object
     * @return id
     */
    public String getServerIdString() {
        return _si.getServerId().toString();
    }

    public void setRi(ResourceInfo new_ri) {
        _ri = new_ri;
    }

    public String getLocation() {
        return _location;
    }

    public void setLocation(String new_Location) {
        _location = new_Location;
    }

    public Icon getIcon() {
        return _icon;
    }

    public void setIcon(Icon new_icon) {
        _icon= new_icon;
    }

    public String getResourceId() {
        if (_ri!=null) {
            return _ri.getResourceId().toString();
        } else {
            return null;
        }
    }

    /**
     * construct the full name
     * @return name
     */
    public String getFullName() {
        try {
            if (_ri==null) {
                return "Name unknown";
            } else {
                FolderFetcher ff = new FolderFetcher(_core, _module);
                Vector v = ff.getFolderPathNoXcp(_ri.getCachedServerId(),
                        _ri.getCachedProjectId(),
                        _ri.getResourceId(), true);
                StringBuffer _fn = new StringBuffer();
                for (int i=v.size()-1;i>0;i--) {
                    _fn.append((String)v.get(i)+ File.separator);
                }
                _fn.append( v.get(0));
                return _fn.toString();
            }
        }
        catch (Exception e) {
            System.out.println("Exception getting full name "+ e);
            e.printStackTrace();
            return "Name unknown";
        }
    }



}
