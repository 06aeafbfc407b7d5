/*
 * A tree node for one server place, labelled with the server's name and carrying that server's
 * info, an optional place info, an access-control list and an expanded flag. Building it from a
 * place info takes the server info from that place info. Building it from a server info alone
 * leaves the place info null until setPlaceInfo is called.
 */
package nlk.folderBrowser;

import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.cmapSrvLoc.ServerInfo;

public class PlaceNode extends ViewNode
{
	public PlaceNode(PlaceInfo placeInfo, ImageIcon placeIcon, ObjectId id) {
		super(placeIcon, placeInfo.getServerInfoRef().getServerName(), id);
		_placeInfo = placeInfo;
		_serverInfo = placeInfo.getServerInfoRef();
	}
	
	/**
	 * The place info stays null here, so getPlaceInfo returns null until setPlaceInfo supplies
	 * one.
	 */
	public PlaceNode(ServerInfo serverInfo, ImageIcon placeIcon, ObjectId id) {
		super(placeIcon, serverInfo.getServerName(), id);
		_serverInfo = serverInfo;
	}

	public PlaceInfo getPlaceInfo() {return _placeInfo;}

	/**
	 * Null is rejected so that clearPlaceInfo stays the only way to unset the place info.
	 */
	public void setPlaceInfo(PlaceInfo placeInfo) {
		if (placeInfo == null)
			throw new NullPointerException("placeInfo");

		_placeInfo = placeInfo;
	}

	public void clearPlaceInfo() {_placeInfo = null;}

	public Vector getACL() {return _acl;}

	public void setACL(Vector acl) {_acl = acl;}
	
	public void setExpanded(boolean expanded) {_expanded = expanded;}
	public boolean isExpanded() {return _expanded;}
	
	public ServerInfo getServerInfo() {return _serverInfo;}

	protected PlaceInfo _placeInfo;
	protected ServerInfo _serverInfo;
	protected Vector _acl;
	protected boolean _expanded = false;
}
