/*
 * Serves the server list over HTTP, either as an XML document or a JSON array, or a single
 * server's record as JSON. doGet reads the cmd and server.id parameters and takes the whole list
 * from ServerList. It fills in a build number on each ServerInfo whose build number is blank, then
 * picks the output format from whether one server was asked for and from
 * ServletHelper.respondJson. POST requests take the same doGet path, and GET and OPTIONS responses
 * carry cross-origin headers allowing any origin. init builds a static GMT date format once,
 * guarded by a static flag.
 */
package nlk.resio;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.GeneralUtils;
import nlk.util.ServerList;
import nlk.xml.base.ServerInfoJSONHelper;
import nlk.xml.base.ServerInfoListXMLHelper;
import nlk.xml.util.XMLHelper;

import org.json.JSONException;

public class ProxyServerListServlet
   extends HttpServlet
{

/**
 * A failure in super.init is printed and swallowed, so the date format below is still set up; the
 * static _initialized flag keeps that setup to one run even if init is called again.
 */
public synchronized void init(ServletConfig config) throws ServletException {
   final String funcname = "ProxyServerListServlet::init: ";
   System.out.println(funcname);
   try {
      System.out.println(funcname + "initializing.");
      super.init(config);
   }
   catch (Exception xcp) {
      xcp.printStackTrace();
      System.out.println(funcname + "init failed");
   }
   if (!_initialized) {
      // The pattern gives the day name, two-digit day, month abbreviation, year, 24-hour time and
      // zone, the layout of HTTP date headers; the next line pins the zone to GMT.
      _dateFormat = new SimpleDateFormat ("E, dd MMM yyyy HH:mm:ss z");
      _dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      _initialized = true;
   }
}

protected void doPost(HttpServletRequest req, HttpServletResponse res)
   throws ServletException, IOException
{
   // getParameter also reads form parameters of a POST body, so a POST gets the same answer as the
   // matching GET.
   doGet(req, res);
}

protected void doOptions(HttpServletRequest req, HttpServletResponse res)
   throws ServletException, IOException
{
   // The headers are set before super.doOptions writes the Allow header, so a cross-origin
   // preflight sees both.
   res.setHeader("Access-Control-Allow-Origin", "*");
   res.setHeader("Access-Control-Allow-Headers", "origin, content-type, accept");
   super.doOptions(req, res);
}

protected void
doGet(HttpServletRequest req, HttpServletResponse res)
throws ServletException,IOException
{
   final String funcname = "ProxyServerListServlet::doGet: ";
   System.out.println(funcname);

   // Support cross-origin resource sharing.
   res.setHeader("Access-Control-Allow-Origin", "*");
   res.setHeader("Access-Control-Allow-Headers", "origin, content-type, accept");

   //
   // For the get.server.info command the client may name a single
   // server; without one, the local server is used.
   //
   String command = req.getParameter("cmd");
   ObjectId serverId = null;
   // The command is matched without regard to case; any other or missing cmd leaves serverId null,
   // which later selects the full-list output. If looking up the local server id throws, serverId
   // also stays null and the full list is sent instead of one record.
   if (GET_SERVER_INFO.equalsIgnoreCase(command)) {
      String serverIdStr = req.getParameter("server.id");
      if (serverIdStr == null || serverIdStr.length() == 0) {
         try {
            serverId = ServerList.getServerList().getLocalServerId();
         }
         catch (Exception xcp) {
            xcp.printStackTrace();
         }
      }
      else {
         serverId = new ObjectId(serverIdStr);
      }
   }

   OutputStream os = null;
   Vector serverInfoList = ServerList.getServerList().getEntirePlacesList();
   int numServers = serverInfoList.size();
   // An empty list ends the request here with a 500 status and a short HTML body; none of the
   // build-number or output code below runs.
   if (numServers <= 0) {
      System.out.println(funcname +
                         "No ServerInfos! serverInfoList.size() == " +
                         serverInfoList.size());
      try {
         res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No server records were found.");
         res.setContentType("text/html");
         os = res.getOutputStream();
         String response = "<html>" +
                           "<body>" +
                           "The list of server records is empty." +
                           "</body>" +
                           "</html>";
         PrintWriter pw = null;
         try {
            pw = new PrintWriter(os);
            pw.println(response);
         }
         catch (Exception xcp) {
            xcp.printStackTrace();
         }
         finally {
            try {
               pw.flush();
            }
            catch (Exception flXcp) {
            }
         }
      
      }
      catch (Exception xcp) {
         xcp.printStackTrace();
      }
      return;
   }
   System.out.println(funcname + "numServers == " + numServers);

   //
   // Get the known set of buildNumbers.  Versions missing from it
   // get a build number calculated below.
   //
   Hashtable buildNumbers = GeneralUtils.getBuildNumbersMap();
      
   //
   // Now let's walk down the list, get the server.Version number
   // for each server, and set the ServerInfo build number with
   // the true build number if the build number is blank.
   //
   for (int i = 0; i < numServers; i++) {
      ServerInfo si = (ServerInfo) serverInfoList.elementAt(i);
      String buildNumber = si.getBuildNumber();
      if (buildNumber.equals("")) {
         String version = si.getServerVersion();
         // A blank or "-" version is replaced by 5.03 and stored on the record before it is used
         // to look up a build number.
         if (version.equals("") || version.equals("-")) {
            System.out.println(funcname + "The version string for " +
                               si.getServerName() +
                               " was set to \"" + version + "\", so we have to make one up. " +
                               "Setting it to 5.03");
            version = "5.03";
            si.setServerVersion(version);
         }
         buildNumber = (String) buildNumbers.get(version);
         if (buildNumber == null) {
            try {
               buildNumber = GeneralUtils.versionToBuildNumber(version);
            }
            catch (Exception xcp) {
               if (!(xcp instanceof NumberFormatException)) {
                  xcp.printStackTrace();
               }
            }
         }
         if (buildNumber == null) {
            try {
               buildNumber = GeneralUtils.createArtificialBuildNumber(version);
            }
            catch (Exception xcp) {
               xcp.printStackTrace();
            }
         }
         if (buildNumber == null) {
            buildNumber = "3.00.00.99";
         }
         si.setBuildNumber(buildNumber);
      }
   }

   // The buffer size, 131072 bytes, has to be set before anything is written to the response,
   // which is why this comes before getOutputStream.
   res.setBufferSize(128 * 1024);
   res.setHeader("Cache-Control", "private, no-cache");
   // XML is sent only when no single server was named and JSON wasn't asked for; every
   // get.server.info request therefore gets JSON.
   if (serverId == null && !ServletHelper.respondJson(req)) {
      res.setContentType("application/xml");
      os = res.getOutputStream();
      try {
         XMLStreamWriter writer = XMLHelper.createXMLStreamWriter(os, "UTF-8");
         writer.writeStartDocument();
         ServerInfoListXMLHelper.toXML(writer, serverInfoList, true);
         writer.writeEndDocument();
         // Flush and close are caught separately so that close still runs when flush fails.
         try {
            writer.flush();
         }
         catch (Exception flXcp) {
            flXcp.printStackTrace();
         }

         try {
            writer.close();
         }
         catch (Exception clsXcp) {
            clsXcp.printStackTrace();
         }
      }
      catch (XMLStreamException xcp) {
         xcp.printStackTrace();
      }
      return;
   }
   else {
      try {
         res.setContentType("application/json");
         if (serverId != null) {
            ServerInfo si = ServerList.getServerList().getServerInfo(serverId);
            // A server.id that ServerList doesn't know gives a 404 naming the id.
            if (si == null) {
               res.sendError(HttpServletResponse.SC_NOT_FOUND, "ServerInfo not found for " + serverId);
               return;
            }
            // The single record is one JSON object followed by CRLF, encoded as UTF-8.
            res.getOutputStream().write((ServerInfoJSONHelper.toJSON(si) + "\r\n").getBytes(StandardCharsets.UTF_8));
            res.getOutputStream().flush();
         }
         else {
            // The array is built by hand: for two servers the body is "[" then the first object,
            // ",", a line break, the second object, and "]" with a line break.
            PrintWriter pw = new PrintWriter(res.getOutputStream());
            pw.print('[');
            for (Iterator it = serverInfoList.iterator(); it.hasNext();) {
               ServerInfo si = (ServerInfo) it.next();
               pw.print(ServerInfoJSONHelper.toJSON(si));
               if (it.hasNext()) {
                  pw.println(',');
               }
            }
            pw.println(']');
            pw.flush();
         }
      }
      catch (JSONException xcp) {
         xcp.printStackTrace();
         res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, xcp.getMessage());
      }
   }
}


/**
 * Shared by every instance; created once in init with the zone set to GMT.
 */
private static       DateFormat _dateFormat;

/**
 * The cmd value that selects the single-server reply.
 */
private static final String     GET_SERVER_INFO = "get.server.info";

/**
 * Set by the first init so that later init calls skip building the date format.
 */
private static boolean          _initialized = false;

}
