/*
 * Builds a JSON text describing a server from the getters of a ServerInfo, using the same twelve
 * key names that ServerInfoXMLHelper writes as XML attributes. Number-valued getters are stored as
 * JSON numbers, not strings.
 */
package nlk.xml.base;

import nlk.cmapSrvLoc.ServerInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfoJSONHelper
{
    public static String toJSON( ServerInfo serverInfo ) throws JSONException
    {
        // The object is built fresh on each call and only its string form is returned, so callers
        // never share or change it.
        JSONObject jsonObj = new JSONObject();

        jsonObj.put("name", serverInfo.getServerName());

        jsonObj.put("host-name", serverInfo.getHostName());

        jsonObj.put("ip-address", serverInfo.getIPAddress());

        jsonObj.put("webserver-port-number", serverInfo.getWebserverPortNumber());

        jsonObj.put("authentication-modes", serverInfo.getAuthenticationModes());

        jsonObj.put("service-type", serverInfo.getServiceType());

        jsonObj.put("developer-version", serverInfo.getDeveloperVersion());

        jsonObj.put("id", serverInfo.getServerId());

        jsonObj.put("port-number", serverInfo.getPortNumber());

        jsonObj.put("registered-ip-address", serverInfo.getRegIPAddress());

        jsonObj.put("version", serverInfo.getServerVersion());

        jsonObj.put("build-number", serverInfo.getBuildNumber());

        return jsonObj.toString();
    }
}
