package nlk.resio;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import nlk.acl.NewCmapACLManager;
import nlk.acl.PermissionImpl;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.htmlexport.HTMLExportMod;

/**
 * Serves the server's resources by id to a browser, as a guest: ?rid=&lt;id&gt; answers a map's
 * web page (its htmltext part) or any other resource's own content, &amp;partName=&lt;part&gt;
 * that part of it, &amp;redirect the address a web address (.url) resource holds; ?getLogo the
 * logo the stored pages show. RidPathFilter hands the /rid=&lt;id&gt;/&lt;name&gt; addresses here.
 */
public class SBReadResourceServlet
   extends HttpServlet
{

protected void doPost(HttpServletRequest req, HttpServletResponse res)
   throws ServletException, IOException
{
   // A POST is answered exactly like a GET.
   doGet(req, res);
}

protected void
doGet(HttpServletRequest req, HttpServletResponse res)
throws ServletException,IOException
{
   if (req.getParameter("getLogo") != null) {
      res.setContentType("image/gif");
      // The logo is read from the class path, next to HTMLExportMod.
      try (InputStream is = HTMLExportMod.class.getResourceAsStream("/nlk/htmlexport/resources/CmapToolsTrademark.gif")) {
         is.transferTo(res.getOutputStream());
      }
      return;
   }

   String ridStr = req.getParameter("rid");
   if (ridStr == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND, "No resource id.");
      return;
   }
   ObjectId rid = new ObjectId(ridStr);
   PrivServer privServer = PrivServer.getPrivServer();
   ResourceReader rr = null;
   try {
      // Reads are by folder and resource, so the folder is found from the resource id first.
      ObjectId folderId = ProjectManager.getParentId(rid);
      ResourceInfo ri = privServer.getResourceInfo(folderId, rid);
      // a guest reads here: the read permission is checked as the Resource service checks a read
      NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList("guest", "guest", null),
                                        PermissionImpl.READ_PERMISSION, folderId);
      // The redirect comes after the permission check, so a guest gets the address only where it
      // may read the folder.
      if (req.getParameter("redirect") != null) {
         res.sendRedirect(ResourceHelper.getDestinationURLFromURLResource(rid));
         return;
      }
      String partName = req.getParameter("partName");
      // A map (major type x-cmap) with no part named answers its web page. Any other resource with
      // no part named is read whole.
      if (partName == null && ri.getResourceMIMETypeRef().getMajorType().equals("x-cmap"))
         partName = "htmltext";
      rr = privServer.getResourcePartReader(folderId, rid, partName, false, null);
      // a part has the content type it was stored with, a whole resource its MIME type
      ResourceToken token = privServer.getToken(rr.getTokenId());
      String contentType = token.getContentType();
      // A part stored without a content type falls back to the resource's MIME type.
      res.setContentType(contentType != null ? contentType : ri.getResourceMIMETypeRef().toString());
      token.getInputStream().transferTo(res.getOutputStream());
   }
   catch (ResioXcp xcp) {
      // Any ResioXcp along the way ends in 403 when access is denied, and 404 otherwise (unknown
      // id, folder or part).
      res.sendError(xcp.getCode() == ResioXcp.ACCESS_DENIED ? HttpServletResponse.SC_FORBIDDEN
                                                            : HttpServletResponse.SC_NOT_FOUND, ridStr);
   }
   finally {
      // Closed on every path, errors included; a redirect returns before a reader is opened.
      if (rr != null)
         rr.closeResource();
   }
}

}
