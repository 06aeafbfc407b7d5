/*
 * Central static entry points of the resource service: saving whole resources, single parts and
 * concept maps, reading parts back with optional CXL/JSON conversion, creating ordinary, home and
 * cloud folders with their access lists, and deleting, moving, copying and renaming resources.
 * Every write follows the WriteManager token sequence: begin (create or replace), any number of
 * writePart calls, then doneWritingResource. Folder, ACL and notification work is delegated to the
 * PrivServer singleton. After a structural change the affected folder's size is recomputed and the
 * folder is marked for recache, and so is its parent when a non-root folder's size becomes one, or
 * zero after a delete. The only mutable state is the cached cloud subfolder id, guarded by its own
 * lock.
 */
package nlk.resio;

import core.util.SysUtils;
import edu.cyverix.utils.SharedInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import nlk.acl.NewCmapACLManager;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.base.AliasResource;
import nlk.base.Authentication;
import nlk.base.ConceptMap;
import nlk.base.LogicalOperationInfo;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.resio.ResioXcp;
import nlk.util.IOUtils;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.SerializationErrorFixer;
import nlk.xml.CXLExporter;
import nlk.xml.CXLImporter;
import nlk.xml.JSONExporter;
import nlk.xml.JSONImporter;
import nlk.xml.annotate.AnnotationsXMLHelper;
import nlk.xml.dt.DTLinksPartXMLHelper;
import nlk.xml.presentation.PresentationXMLHelper;
import nlk.xml.soup.SoupClientXMLHelper;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;
import org.json.JSONException;

/**
 * 
 * Utility class that centralizes the Resource Service (RS) core logic. It has the static parameters relevant
 * to the RS and is shared with a number of different interfacing services.
 *
 */
public class ResourceHelper
{

    /**
     * Id of the numbered subfolder of the home folders directory that currently receives new cloud
     * account folders. It is null until getCloudSubfolderForNewAccounts first scans the directory,
     * and is replaced each time that method creates a new subfolder. It is read and written only
     * inside the lock on _cloudSubfolderIdSync.
     */
    private static ObjectId _cloudSubfolderId = null;
    /**
     * Monitor object for the cache above; only getCloudSubfolderForNewAccounts synchronizes on it.
     */
    private static final String _cloudSubfolderIdSync = "cloudSubfolderIdSync";
    /**
     * A cached cloud subfolder is reused only while Project.getSize() is below this value; once it
     * reaches 1000, the next numbered subfolder is created.
     */
    public static final int MAX_CLOUD_SUBFOLDER_SIZE = 1000;

    /**
     * The classes a serialized map (or other stored part, or the action helper sent with a shared
     * map) written by the program holds: its own classes and the JDK values kept in their tables.
     * Readers of such data admit only these.
     */
    public static final ObjectInputFilter CMAP_CLASS_FILTER = ObjectInputFilter.Config.createFilter(
        "nlk.**;java.lang.*;java.util.*;java.net.URL;java.text.*;java.awt.*;java.awt.font.*;java.awt.geom.*;javax.swing.ImageIcon*;!*");

    /**
     * Finds the resource's file through ProjectManager and deserializes one AliasResource from it.
     * Any failure (missing file, unreadable stream, an object of another class) is printed and
     * swallowed, so the caller gets null instead of an exception and has to test for it.
     */
    public static AliasResource getAliasResource(ObjectId resourceId)
    {
        String funcname = "ResourceHelper::getAliasResource: ";

        String filePath = ProjectManager.findResourcePathname(resourceId);
        AliasResource ar = null;
        ObjectInputStream ois = null;

        try
        {
            ois = new ObjectInputStream(new FileInputStream(filePath));
            ar = (AliasResource) ois.readObject();
        }
        catch (Throwable t)
        {
            System.out.println(funcname + "Could not resolve alias resource " + filePath + " into a java object.");
            t.printStackTrace();
            // eat exception.
        }
        finally
        {
            // ois is still null when opening the file failed; the empty catch absorbs whatever
            // close then raises, so the finally block never changes the returned value.
            try
            {
                ois.close();
            }
            catch (Exception e)
            {
            }
        }

        return ar;
    }

    /**
     * 
     * Return the destination URL stored on the "URL=" line of the web address
     * (.url) resource identified by resourceId
     * 
     * @param resourceId
     * @return destination URL, or an empty string if it could not be read.
     * @throws ResioXcp
     */
    public static String getDestinationURLFromURLResource(ObjectId resourceId) throws ResioXcp
    {
        String funcname = "ResourceHelper::getDestinationURLFromURLResource: ";
        String pathname;
        BufferedReader br = null;

        try
        {
            // Resolving the path inside the try means a lookup failure is caught by the general
            // handler below as well, and it also yields an empty string.
            pathname = ProjectManager.findResourcePathname(resourceId);
            File f = new File(pathname);
            if (!f.exists())
            {
                System.out.println(funcname + "ERROR: resourceId " + resourceId + " points to " + pathname + " but that path does not exist! Returning an empty string");
                return "";
            }

            if (f.isDirectory())
            {
                System.out.println(funcname + "ERROR: resourceId " + resourceId + " points to " + pathname + " but that path is a directory. Returning an empty string.");
                return "";
            }

            br = new BufferedReader(new FileReader(f));
            // the client's web address files (SysUtils.createTempURLFile) hold no bare URL on their first line
            String s = SysUtils.getURLInURLFile(br);
            // null means no URL= line was found. Every failure path in this method returns ""
            // rather than null, so callers can test the result with isEmpty.
            if (s == null)
            {
                System.out.println(funcname + "ERROR: resourceId " + resourceId + " points to " + pathname + " but we could not read a URL= line from this file.  Maybe it is empty or maybe it is not a text file. Returning an empty string.");
                return "";
            }

            return s;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
        finally
        {
            if (br != null)
                try
                {
                    br.close();
                }
                catch (Exception e)
                {
                }
        }
    }

    public static ProjectAclInfo getProjectAclInfo(ObjectId folderId) throws ResioXcp
    {
        return _privServer.getProjectAclInfo(folderId);
    }

    public static ProjectAclInfo getDefaultProjectAclInfo(ObjectId folderId) throws ResioXcp
    {
        return _privServer.getDefaultProjectAclInfo(folderId);
    }

    public static void setProjectAclInfo(ObjectId folderId, ProjectAclInfo projectAclInfo, int clientVersion)
            throws ResioXcp
    {
        _privServer.setProjectAclInfo(folderId, projectAclInfo, clientVersion);
        // The notice is sent only after the ACL has been stored; if setProjectAclInfo throws, no
        // notice goes out.
        _privServer.notifyServiceProjectAclModified(folderId);
    }

    public static ResourceInfo saveResource(ObjectId folderId, String filename, InputStream is) throws ResioXcp
    {
        // A null resourceInfo makes the four-argument version take the MIME type from the filename
        // and build the metadata itself.
        return saveResource(folderId, filename, is, null);
    }

    /**
     * Save a resource from a simple InputStream into the folderId.
     *
     * @param folderId
     * @param filename
     * @param is
     * @param resourceInfo
     * @return
     * @throws ResioXcp
     */
    public static ResourceInfo saveResource(ObjectId folderId, String filename, InputStream is, ResourceInfo resourceInfo)
            throws ResioXcp
    {
        String funcname = "ResourceHelper::saveResource: ";

        System.out.println(funcname + "folderId == " + folderId + " filename == " + filename);

        // The content always comes from is; f serves only as the argument to the MIME lookup
        // below.
        File f = new File(filename);
        MIMEType mimeType = null;

        // A MIME type carried by the caller's metadata takes precedence; only a missing one is
        // inferred from the filename.
        if (resourceInfo != null)
            mimeType = resourceInfo.getResourceMIMETypeRef();

        if (mimeType == null)
            mimeType = MIMETypeFileInfoMapper.getMIMEType(f);
        String resourceName = MIMETypeFileInfoMapper.getResourceName(filename, mimeType);
        ConceptMap cmap = null;

        // CXL concept maps are decoded into a ConceptMap, so the stored part is the binary form.
        // If building the new MIMEType throws, the error is printed, mimeType keeps the XML type
        // and the decoded map is still written.
        if (mimeType.toString().equalsIgnoreCase("application/cmap+xml"))
        {
            try
            {
                mimeType = new MIMEType("x-cmap/x-storable");
            }
            catch (InvalidParameterXcp e)
            {
                e.printStackTrace();
            }
            //saved application/cmap+xml files are automatically converted to x-cmap/x-storable
            cmap = CXLImporter.getDecodedMap(is);
        }
        else if (mimeType.toString().equalsIgnoreCase("x-cmap/x-storable"))
        {
            // Binary maps are deserialized through getCmapPart. An unreadable stream aborts the
            // save with the unchecked java.security.InvalidParameterException before anything is
            // written.
            cmap = getCmapPart(is);
            if (cmap == null)
            {
                throw new InvalidParameterException("unable to get cmap part");
            }
        }

        if (cmap != null)
        {

            // Without caller metadata, the map's own stored ResourceInfo is reused, but with the
            // new name and fresh ids, so the saved map does not keep the ids it was serialized
            // with. A map without stored info gets placeholder description, owner and creator
            // strings.
            if (resourceInfo == null)
            {
                resourceInfo = cmap.getResourceInfoRef();
                if (resourceInfo == null)
                {
                    resourceInfo = new ResourceInfo(resourceName,
                            "This is the resource description", "owner", "creator", mimeType);
                }
                else
                {
                    resourceInfo.setResourceName(resourceName);
                    resourceInfo.setIdToNewId(new ObjectId());
                    resourceInfo.setNewResourceId(new ObjectId());
                }

            }
            // if this resource had a canned-resource URL then clear it here before beginning the write.
            resourceInfo.clearURLToResource();
            // The map branch writes the decoded ConceptMap object; the branch below streams the
            // bytes unchanged, still under the part name "cmap". Both finish with an empty table
            // of parts to delete.
            WriteToken writeToken = WriteManager.beginWritingResource(folderId, resourceInfo);
            WriteManager.writePart(writeToken, "cmap", mimeType.toString(), cmap);
            return WriteManager.doneWritingResource(writeToken, new Hashtable());
        }
        else
        {
            if (resourceInfo == null)
                resourceInfo = new ResourceInfo(resourceName, "This is the resource description", "owner", "creator", mimeType);

            WriteToken writeToken = WriteManager.beginWritingResource(folderId, resourceInfo);
            WriteManager.writePart(writeToken, "cmap", mimeType.toString(), is);
            return WriteManager.doneWritingResource(writeToken, new Hashtable());
        }
    }

    /**
     * Buffers the whole stream in memory, then deserializes a ConceptMap either from the "cmap"
     * entry of a zip archive or from the raw bytes. Any read or deserialization failure is printed
     * and turned into a null result.
     */
    private static ConceptMap getCmapPart(InputStream is)
    {
        ConceptMap cmap = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int numRead = 0;
        byte[] bytes = new byte[4096];
        try
        {
            // Copying stops at end of stream (-1), and also on a read that returns zero bytes.
            while ((numRead = is.read(bytes)) > 0)
                baos.write(bytes, 0, numRead);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        byte[] file = baos.toByteArray();
        InputStream inputStream = null;
        boolean bIsZip = false;
        try
        {
            // check if this is zip file
            inputStream = new ZipInputStream(new ByteArrayInputStream(file));
            ZipEntry ze = null;
            while ((ze = ((ZipInputStream) inputStream).getNextEntry()) != null)
            {
                if (ze.getName().equalsIgnoreCase("cmap"))
                {
                    bIsZip = true;
                    break;
                }
            }

            // ze is null when the entries ran out without a "cmap" entry. Bytes that are not a zip
            // either give no entry or throw into the catch below; both cases leave inputStream
            // null, so the raw buffer is deserialized instead.
            if (ze == null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                }
                inputStream = null;
            }
        }
        catch (Throwable t)
        {
            inputStream = null;
        }

        if (inputStream == null)
            inputStream = new ByteArrayInputStream(file);

        // if the serialized cmap cannot be resolved (e.g. an ImageIcon svuid mismatch), read it again through SerializationErrorFixer
        try
        {
            // The filter is installed before readObject, so it covers the first object read and
            // everything that object pulls in.
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            ois.setObjectInputFilter(CMAP_CLASS_FILTER);
            try
            {
                cmap = (ConceptMap) ois.readObject();
            }
            catch (ClassNotFoundException e)
            {
                // if this is zip file, open a new input stream
                System.out.println("IMAGEICON SVUID FIX: ResourceHelper 1");

                // The failed attempt has already consumed part of the data, so a fresh stream is
                // rebuilt from the buffered bytes. For a zip, the entry loop repositions to the
                // "cmap" entry again. bIsZip is true only if that entry was found during the first
                // probe.
                if (bIsZip)
                {
                    inputStream = new ZipInputStream(new ByteArrayInputStream(file));
                    ZipEntry ze = null;
                    while ((ze = ((ZipInputStream) inputStream).getNextEntry()) != null)
                    {
                        if (ze.getName().equalsIgnoreCase("cmap"))
                            break;
                    }
                }
                else
                    inputStream = new ByteArrayInputStream(file);
                // The retry wraps the stream in SerializationErrorFixer and installs the filter
                // again, because a filter belongs to each ObjectInputStream. An IOException or
                // ClassNotFoundException from this second attempt reaches the outer handlers and
                // produces null.
                ois = new ObjectInputStream(new SerializationErrorFixer(inputStream));
                ois.setObjectInputFilter(CMAP_CLASS_FILTER);
                cmap = (ConceptMap) ois.readObject();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            cmap = null;
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            cmap = null;
        }
        return cmap;
    }

    /**
     * Converts one part of a resource from its XML form into the stored form chosen by partName,
     * matched ignoring case, and writes it in one begin/write/done sequence. An unlisted name
     * keeps the raw stream with content type application/xml. The image and HTML parts also keep
     * the raw stream and only get a matching content type.
     */
    public static ResourceInfo savePart(ObjectId folderId, ResourceInfo resourceInfo, String partName, InputStream inputStream, boolean saveAsXML)
            throws ResioXcp,
            XMLStreamException, FactoryConfigurationError,
            DuplicateElementXcp, InvalidParameterXcp, UnsupportedEncodingException
    {
        // saving the htmljpeg part leaves the modified time unchanged.
        boolean updateModifiedTime = !"htmljpeg".equals(partName);
        WriteToken writeToken = WriteManager.beginWritingResource(folderId, resourceInfo, Boolean.FALSE, updateModifiedTime);
        Object data = inputStream;
        String contentType = "application/xml"; // default

        if (partName.equalsIgnoreCase("cmap"))
        {
            // The cmap part stays XML when either the caller or the server configuration asks for
            // it. Only otherwise is it decoded into a ConceptMap and stored as x-cmap/x-storable.
            if (saveAsXML || _privServer.saveAsXML())
            {
                // Write the part as-is
                System.out.println("ResourceHelper::savePart: passing XML inputstream to WriteInfo");
                contentType = "application/cmap+xml";
            }
            else
            {
                // decode the XML cmap and write it to a binary part
                System.out.println("ResourceHelper::savePart: creating Cmap object from XML");
                contentType = "x-cmap/x-storable";
                data = CXLImporter.getDecodedMap(inputStream);
            }
        }
        else if (partName.equalsIgnoreCase("Annotations"))
        {
            data = AnnotationsXMLHelper.fromXML(XMLHelper.loadXML(inputStream));
            contentType = "x-annotations/x-storable";
        }
        else if (partName.equalsIgnoreCase("DiscussionThreadInfo"))
        {
            // Discussion-thread links are rebuilt with the resource's own id, so resourceInfo must
            // be non-null for this part.
            data = DTLinksPartXMLHelper.fromXML(XMLHelper.loadXML(inputStream), resourceInfo.getId());
            contentType = "x-cmap/x-discussionthread";
        }
        else if (partName.equalsIgnoreCase("presentation"))
        {
            data = PresentationXMLHelper.fromXML(XMLHelper.loadXML(inputStream));
            contentType = "x-presentation/x-storable";
        }
        else if (partName.equalsIgnoreCase("soup_client_part"))
        {
            data = SoupClientXMLHelper.fromXML(XMLHelper.loadXML(inputStream));
            contentType = "x-soup/x-storable";
        }
        else if (partName.equalsIgnoreCase("htmljpeg"))
        {
            contentType = "image/jpeg";
        }
        else if (partName.equalsIgnoreCase("background"))
        {
            contentType = "image/jpg";
        }
        else if (partName.equalsIgnoreCase("htmltext"))
        {
            contentType = "text/html";
        }

        WriteManager.writePart(writeToken, partName, contentType, data);

        return WriteManager.doneWritingResource(writeToken, new Hashtable());
    }

    /**
     * Save a concept map into a folder.
     * Can be stored either as XML or efficient-object representation
     *
     * @param folderId
     * @param resMeta
     * @param cmapCXL
     * @param cmapPartsCXL
     * @param forceSaveAsXml
     * @return
     */
    public static ResourceInfo saveCmap(ObjectId folderId, ResourceInfo resMeta, String cmapCXL, String cmapPartsCXL, boolean forceSaveAsXml)
            throws ResioXcp, DuplicateElementXcp, InvalidParameterXcp,
            IllegalArgumentException, XMLStreamException, FactoryConfigurationError, UnsupportedEncodingException
    {
        String targetMimetype;
        Object cmapData;
        // Binary storage is used only when neither the caller nor the server configuration forces
        // XML; the CXL text is then encoded as UTF-8 and decoded into a ConceptMap. In the XML
        // case the UTF-8 bytes are stored directly, under resMeta's other-type info, or
        // application/cmap+xml when that is null.
        if (!forceSaveAsXml && !_privServer.saveAsXML())
        {
            targetMimetype = "x-cmap/x-storable";
            cmapData = CXLImporter.getDecodedMap(new ByteArrayInputStream(cmapCXL.getBytes("UTF-8")));
        }
        else
        {
            targetMimetype = resMeta.getResourceOtherTypeInfo();
            if (targetMimetype == null)
            {
                targetMimetype = "application/cmap+xml";
            }
            cmapData = cmapCXL.getBytes("UTF-8");
        }

        // the resource itself is always registered as x-cmap/x-storable, whatever format the cmap part is written in
        resMeta.setResourceMIMETypeRef(new MIMEType("x-cmap/x-storable"));

        // resMeta already carries its final MIME type when the write begins; forceSaveAsXml is
        // handed on to WriteManager as well.
        WriteToken writeToken = WriteManager.beginWritingResource(folderId, resMeta, Boolean.FALSE, true, forceSaveAsXml);
        WriteManager.writePart(writeToken, "cmap", targetMimetype, cmapData);

        // cmapPartsCXL is optional XML whose child elements describe extra parts. Only a child
        // whose local name matches the annotations element, ignoring case, becomes a part, stored
        // as "Annotations"; every other child leaves data null and is skipped. All parts share
        // this write token and are finished by the single doneWritingResource call below.
        if (cmapPartsCXL != null)
        {
            OMElement cmapPartsElement = XMLHelper.loadXML(cmapPartsCXL);
            String partName = null;
            String contentType = null;
            Object data = null;
            OMElement child;
            Iterator children = cmapPartsElement.getChildElements();
            while (children.hasNext())
            {
                // Resetting on each pass keeps one child's part name, type or data from being
                // written again for a later, unrecognized child.
                partName = null;
                contentType = null;
                data = null;
                child = (OMElement) children.next();

                if (CXLNamespace.ANNOTATIONS.getLocalPart().equalsIgnoreCase(child.getQName().getLocalPart()))
                {
                    partName = "Annotations";
                    contentType = "x-annotations/x-storable";
                    data = AnnotationsXMLHelper.fromXML(child);
                }

                if (data != null && partName != null)
                {
                    WriteManager.writePart(writeToken, partName, contentType, data);
                }
            }
        }

        return WriteManager.doneWritingResource(writeToken, new Hashtable());
    }

    public static WriteToken beginCreatingResourceInFolder(ObjectId containerId, ResourceInfo resourceInfo, Boolean isPlaceHolderCmapObj) throws ResioXcp
    {
        // These wrappers expose the token sequence to other services: begin creating or replacing,
        // call writePart any number of times, then call doneSavingResource with the same token.
        return WriteManager.beginWritingResource(containerId, resourceInfo, isPlaceHolderCmapObj);
    }

    public static WriteToken beginReplacingResourceInFolder(ResourceInfo resourceInfo, ObjectId preservedId, Boolean isPlaceHolderCmapObj) throws ResioXcp
    {
        return WriteManager.beginReplacingResource(resourceInfo, preservedId, isPlaceHolderCmapObj);
    }

    public static void writePart(WriteToken writeToken, String partName, String mimeTypeStr, byte[] data) throws ResioXcp
    {
        WriteManager.writePart(writeToken, partName, mimeTypeStr, data);
    }

    public static ResourceInfo doneSavingResource(WriteToken writeToken,
            Hashtable partsToDelete, Hashtable serviceParam) throws ResioXcp
    {
        String funcname = "ResourceHelper::doneSavingResource: ";
        String requester = SharedInfo.getRequester();
        ResourceService.log(funcname, requester);

        // Whether the file already exists has to be checked before the write completes, because
        // afterwards it exists in either case. The flag chooses between the modified and the added
        // notification.
        boolean replacingExisting = false;

        if (ResourceService.resourceFileExists(writeToken))
        {
            replacingExisting = true;
        }

        ResourceInfo resourceInfo = WriteManager.doneWritingResource(writeToken, partsToDelete);
        ObjectId resourceId = resourceInfo.getResourceId();
        ObjectId containerId = ProjectManager.getParentId(resourceId);

        // Notifications are sent only when the caller passes a serviceParam table; null means the
        // save is not announced.
        if (serviceParam != null)
        {
            if (replacingExisting)
                _privServer.notifyServiceResourceModified(containerId, resourceId, serviceParam);
            else
                _privServer.notifyServiceResourceAdded(containerId, resourceId, serviceParam);
        }

        // Resources whose id IOUtils.isURL accepts skip the folder-size and recache bookkeeping.
        if (!IOUtils.isURL(resourceId))
        {
            _privServer.determineFolderSize(_privServer.getResourceInfo(containerId));
            ProjectManager.markFolderForRecache(containerId, "Resource::doneWritingResource: ");

            // Take note the first time we add a resource to a child of root (making that child non-zero so now we can offer to delete that child.)
            // and recache its parent.
            if (!containerId.equals(_privServer.getRootFolderId()))
            {
                // A recache failure for the parent is only printed and does not fail the save that
                // has already completed.
                ResourceInfo ri = _privServer.getResourceInfo(containerId);
                if (ri.getResourceSize() == 1)
                {
                    try
                    {
                        ProjectManager.markFolderForRecache(ProjectManager.getParentId(containerId), "Resource::doneWritingResource: ");
                        ResourceService.log("Resource::doneWritingResource: Marked a folder for recaching, because we added the first resource to a child folder of the root and that child folder is now non-empty.", requester);
                    }
                    catch (Exception xcp)
                    {
                        xcp.printStackTrace();
                    }
                }
            }

        }

        long totalWriteTime = SharedInfo.getWriteTime();
        int totalBytesWritten = SharedInfo.getNumBytesWritten();
        String logMessage = null;

        // Bytes divided by milliseconds equals thousands of bytes per second, which is how the
        // message labels it. For example, 500000 bytes in 250 ms gives 2000. The division
        // truncates, and the zero check keeps a write timed at 0 ms from dividing by zero.
        if (totalWriteTime > 0)
        {
            long average = totalBytesWritten / totalWriteTime;
            logMessage = "Saved " + ProjectManager.getPathname(resourceId) + " (" + totalBytesWritten + " bytes in " + totalWriteTime + " ms. -- " + average + "KBytes/sec)";
        }
        else
        {
            logMessage = "Saved " + ProjectManager.getPathname(resourceId) + " (" + totalBytesWritten + " bytes in " + totalWriteTime + " ms.)";
        }
        ResourceService.log(funcname + logMessage, requester);

        return resourceInfo;
    }

    public static ResourceInfo createFolderWithName(String folderName, ObjectId containerId, String creator,
            String userId, String password) throws ResioXcp
    {
        // Each public overload picks one credential form (userId/password or an LDAP userDN),
        // optionally with an explicit folder id string. All of them reach the seven-argument
        // private version with the unused form set to null.
        return createFolderWithName(folderName, containerId, creator, null, userId, password);
    }

    public static ResourceInfo createFolderWithNameAndId(String folderName, ObjectId containerId, String creator,
            String userId, String password, String folderId) throws ResioXcp
    {
        return createFolderWithName(folderName, containerId, creator, null, userId, password, folderId);
    }

    public static ResourceInfo createFolderWithName(String folderName, ObjectId containerId, String creator,
            String userDN) throws ResioXcp
    {
        return createFolderWithName(folderName, containerId, creator, userDN, null, null);
    }

    public static ResourceInfo createFolderWithNameAndId(String folderName, ObjectId containerId, String creator,
            String userDN, String folderId) throws ResioXcp
    {
        return createFolderWithName(folderName, containerId, creator, userDN, null, null, folderId);
    }

    private static ResourceInfo createFolderWithName(String folderName, ObjectId containerId, String creator,
            String userDN, String userId, String password) throws ResioXcp
    {
        return createFolderWithName(folderName, containerId, creator, userDN, userId, password, null);
    }

    private static ResourceInfo createFolderWithName(String folderName, ObjectId containerId, String creator,
            String userDN, String userId, String password, String folderId) throws ResioXcp
    {
        // Builds folder metadata of type x-nlk-project/x-binary, with the creator as both owner
        // and creator; a non-empty folderId becomes the new folder's id. If building it throws,
        // the error is printed and resourceInfo is passed on as null. No ACL is supplied, so
        // createFolder derives one from the credentials.
        ResourceInfo resourceInfo = null;

        try
        {
            resourceInfo = new ResourceInfo(folderName, "No description", creator, creator,
                    new MIMEType("x-nlk-project/x-binary"));

            if (folderId != null && !folderId.isEmpty())
            {
                resourceInfo.setNewResourceId(new ObjectId(folderId));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return createFolder(userId, password, userDN, containerId, resourceInfo, null, null);
    }

    public static ResourceInfo createFolder(String userId, String userPassword, ObjectId containerId,
            ResourceInfo resourceInfo, ProjectAclInfo projectAclInfo, Hashtable serviceParam) throws ResioXcp
    {
        // A non-null projectAclInfo bypasses the credential-based default ACL entirely; the
        // credentials are then not consulted.
        return createFolder(userId, userPassword, null, containerId, resourceInfo, projectAclInfo, serviceParam);
    }

    public static ResourceInfo createFolder(String userDN, ObjectId containerId,
            ResourceInfo resourceInfo, ProjectAclInfo projectAclInfo, Hashtable serviceParam) throws ResioXcp
    {
        return createFolder(null, null, userDN, containerId, resourceInfo, projectAclInfo, serviceParam);
    }

    private static ResourceInfo createFolder(String userId, String userPassword, String userDN, ObjectId containerId,
            ResourceInfo resourceInfo, ProjectAclInfo projectAclInfo, Hashtable serviceParam) throws ResioXcp
    {
        String requester = SharedInfo.getRequester();

        //get default project ACL info for this container, using either:
        // 1) the userDN to perform an LDAP look up of the user
        // 2) the userId/password
        if (projectAclInfo == null)
        {
            Principal userPrincipal = null;

            // A non-empty userDN requires LDAP mode and is looked up with guest credentials.
            // Otherwise a userId is first tried against LDAP when that mode is on. If no principal
            // results, standard mode must be enabled. With neither a DN nor a userId,
            // MISSING_CREDENTIALS is thrown.
            if (userDN != null && userDN.length() > 0)
            {
                if (!Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP))
                    throw new ResioXcp(ResioXcp.GENERAL_ERROR, "LDAP authentication mode is not enabled, userDN parameter is not supported");

                userPrincipal = Authentication.getPrincipalByDN(userDN, "guest", "guest");
            }
            else if (userId != null)
            {
                // try to lookup this user in LDAP by their id. If authentication
                // succeeds, store the LDAP user as the default owner.
                // If authentication fails for any reason, even if we
                // can't contact LDAP correctly, fall back to the userId /
                // password default.

                if (Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP))
                {
                    try
                    {
                        userPrincipal = Authentication.authenticateUser(userId, userPassword);
                    }
                    catch (ResioXcp authXcp)
                    {
                        // ACCESS_DENIED only means the LDAP login was rejected and is passed over
                        // silently; other LDAP errors are printed before falling back to the
                        // userId/password form.
                        if (authXcp.getCode() != ResioXcp.ACCESS_DENIED)
                        {
                            System.out.println("createFolder: problem authenticating user " + userId + " with LDAP, will continue to try normal perms (if supported)");
                            authXcp.printStackTrace();
                        }
                    }
                }

                if (userPrincipal == null && !Authentication.modeSupported(Authentication.AUTHENTICATION_STANDARD))
                    throw new ResioXcp(ResioXcp.GENERAL_ERROR, "Standard authentication mode is not enabled, userId/password parameters are not supported");
            }
            else
                throw new ResioXcp(ResioXcp.MISSING_CREDENTIALS, "Must specify at least one of: userId/password, userDN, or projectAclInfo");

            // The container's default ACL is the starting point. A "dummy_owner" entry, if
            // present, stands for the creator: its permission vector moves to the LDAP principal
            // when one was found, otherwise the entry is replaced by the userId/password pair.
            // Without such an entry the default ACL is used unchanged.
            projectAclInfo = _privServer.getDefaultProjectAclInfo(containerId);

            // the default ACL may contain a dummy owner entry; replace it with the
            // LDAP principal if we have one, otherwise with the userId/password.
            if (projectAclInfo.getPermissionsForEntry("dummy_owner") != null)
            {
                if (userPrincipal != null)
                {
                    Vector perms = projectAclInfo.getPermissionsForEntry("dummy_owner");
                    projectAclInfo.removeEntry("dummy_owner");
                    // the authenticated user from LDAP receives all of the owner perms.
                    projectAclInfo.addEntry(userPrincipal, perms);
                }
                else
                    projectAclInfo.replaceEntry("dummy_owner", userId, userPassword);
            }
        }

        ResourceInfo newResourceInfo = _privServer.createFolder(containerId, resourceInfo, projectAclInfo);

        if (serviceParam != null)
        {
            // The added notice goes out only when serviceParam carries a logical.operation.info
            // entry; a table without it produces no notification here.
            if (serviceParam.get("logical.operation.info") != null)
                _privServer.notifyServiceResourceAdded(containerId, newResourceInfo.getResourceId(), serviceParam);
        }

        // The container is resized and recached after every creation, and its parent is recached
        // as well when a non-root container now holds exactly one resource.
        ResourceInfo containerRI = _privServer.getResourceInfo(containerId);
        _privServer.determineFolderSize(containerRI);
        ProjectManager.markFolderForRecache(containerId, "Resource::createFolder: ");

        //Take note the first time we add a new folder to a child of root (making that child non-zero so now we can offer to delete that child.)
        //and recache its parent.
        if (!containerId.equals(_privServer.getRootFolderId()))
        {
            ResourceInfo ri = _privServer.getResourceInfo(containerId);
            if (ri.getResourceSize() == 1)
            {
                try
                {
                    ProjectManager.markFolderForRecache(ProjectManager.getParentId(containerId), "Resource::createFolder: ");
                    ResourceService.log("Resource::createFolder: Marked a folder for recaching, because we added the first resource to a child folder of the root, and the folder is now non-empty.", requester);
                }
                catch (Exception xcp)
                {
                    xcp.printStackTrace();
                }
            }
        }

        return newResourceInfo;
    }

    /**
     *
     * Return the child folderId of the home directory in which new cloud-user-accounts are stored.
     * A new numbered subfolder is created when none exists yet or the current one is full.
     * Only one caller at a time can be in this method.
     *
     * @param homeDirectoryId
     * @param serviceParam
     * @return
     */
    public static ObjectId getCloudSubfolderForNewAccounts(ObjectId homeDirectoryId, Hashtable serviceParam) throws ResioXcp
    {
        synchronized (_cloudSubfolderIdSync)
        {
            // The cache is filled once by scanning the home folders directory: folder-type
            // children are indexed by name, and the walk from "1" upward stops at the first
            // missing number. With subfolders "1", "2" and "4", the cache gets the id of "2". When
            // there is no "1", it stays null and a folder "1" is created below.
            if (_cloudSubfolderId == null)
            {
                Enumeration toc = ProjectManager.getProject(homeDirectoryId).getResourceInfoRefs();
                HashMap<String, ObjectId> folders = new HashMap();
                while (toc.hasMoreElements())
                {
                    ResourceInfo ri = (ResourceInfo) toc.nextElement();
                    if (ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
                    {
                        folders.put(ri.getResourceName(), ri.getResourceId());
                    }
                }

                // use the last of the consecutively numbered subfolders
                for (int i = 1; folders.containsKey("" + i); i++)
                {
                    _cloudSubfolderId = folders.get("" + i);
                }
            }

            // The cached subfolder is returned as long as it holds fewer than
            // MAX_CLOUD_SUBFOLDER_SIZE resources.
            if (_cloudSubfolderId != null)
            {
                Project project = ProjectManager.getProject(_cloudSubfolderId);
                if (project.getSize() < MAX_CLOUD_SUBFOLDER_SIZE)
                {
                    return _cloudSubfolderId;
                }
            }

            String cloudSubfolderName;
            if (_cloudSubfolderId == null)
            {
                cloudSubfolderName = "1";
            }
            else
            {
                // The new name is one more than the current subfolder's name read as an integer,
                // so a full "2" leads to "3". A name that is not a number makes Integer.valueOf
                // throw NumberFormatException.
                int nextCloudFolderIdx = Integer.valueOf(ProjectManager.getProject(_cloudSubfolderId).getResourceInfoRef().getResourceName()).intValue() + 1;
                cloudSubfolderName = String.valueOf(nextCloudFolderIdx);
            }

            ResourceInfo ri = new ResourceInfo(
                    cloudSubfolderName,
                    "",
                    "",
                    "", new MIMEType("x-nlk-project", "x-binary"));

            // The subfolder is created with the LDAP root folder account and no explicit ACL, so
            // createFolder takes its credential path to build the default ACL. The lock is held
            // until the new id is cached, so two callers of this method cannot both create a
            // subfolder with the same number.
            ResourceInfo subfolderRI = createFolder(_privServer.getLdapRootFolderAccount(),
                    _privServer.getLdapRootFolderPassword(),
                    homeDirectoryId, ri, null, serviceParam);

            _cloudSubfolderId = subfolderRI.getResourceId();
        }

        return _cloudSubfolderId;
    }

    /**
     * 
     * Create a cloud folder for the specified user with userDN.                   
     * 
     * @param userDN
     * @param accountsList
     * @param serviceParam
     * @return cloud folder ResourceInfo with updated folder sizes
     * @throws ResioXcp
     */
    public static ResourceInfo createCloudFolder(String userDN, Vector accountsList, Hashtable serviceParam) throws ResioXcp
    {

        // The home folders directory must be configured and the LDAP directory initialized. The
        // user's DN is then resolved with the configured directory credentials, and any lookup
        // failure becomes DIRECTORY_ERROR.
        ObjectId homeDirectoryId = _privServer.getHomeFoldersDirectoryFolderId();
        if (homeDirectoryId == null)
        {
            throw new ResioXcp(ResioXcp.NOT_A_FOLDER, "");
        }

        if (Authentication._ud == null)
        {
            throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP directory not initialized");
        }

        Principal userPrincipal;

        try
        {
            userPrincipal = Authentication._ud.getPrincipalByDN(userDN, Authentication._ldapUserDirectoryAuthId, Authentication._ldapUserDirectoryAuthPwd);
        }
        catch (Exception xcp)
        {
            throw new ResioXcp(ResioXcp.DIRECTORY_ERROR, xcp, "lookup failed for " + userDN);
        }
        ObjectId cloudSubfolderId = getCloudSubfolderForNewAccounts(homeDirectoryId, serviceParam);

        /*
         * The ACL does not inherit. The ldap user gets the home folder owner permissions,
         * the home folder admin gets admin, and guest gets the home folder guest permissions
         * if any are configured.
         */
        ProjectAclInfo projectAclInfo = new ProjectAclInfo();
        projectAclInfo.setInherit(false);
        projectAclInfo.addEntry(userPrincipal,
                _privServer.getHomeFoldersOwnerPermissions());

        Vector adminPerms = new Vector();
        adminPerms.add("admin");

        String adminUser = _privServer.getHomeFoldersAdminUser();
        String adminPwd = _privServer.getHomeFoldersAdminPassword();
        // A null or blank admin user or password switches both values to the LDAP root folder
        // account, so the pair always comes from one source. Failing to authenticate that admin
        // stops the call with DIRECTORY_ERROR before any folder exists.
        if ((adminUser == null) || (adminUser.trim().length() == 0) ||
                (adminPwd == null) || (adminPwd.trim().length() == 0))
        {
            System.err.println("home.folders.admin.user or home.folders.admin.password is not specified, using ldap.root.folder.accout as home folder admin");
            adminUser = _privServer.getLdapRootFolderAccount();
            adminPwd = _privServer.getLdapRootFolderPassword();
        }
        // the admin must be known in LDAP; if authentication fails, the folder is not created.
        try
        {
            Principal adminPrincipal = Authentication.authenticateUser(adminUser, adminPwd);
            projectAclInfo.addEntry(adminPrincipal, adminPerms);
        }
        catch (Exception xcp)
        {
            throw new ResioXcp(ResioXcp.DIRECTORY_ERROR, xcp, "authentication failed for " + adminUser);
        }

        Vector guestPerms = _privServer.getHomeFolderGuestPermissions();
        // A guest entry is added only for a non-null, non-empty permission vector.
        if ((guestPerms != null) && (!guestPerms.isEmpty()))
        {
            projectAclInfo.addEntry(
                    "guest",
                    "guest",
                    guestPerms);
        }

        String creator;
        ObjectId cloudFolderId;
        String cloudFolderName;

        // The DN string itself becomes the folder's id, which lets the check below detect a folder
        // already created for this DN. The visible name is the uid value when the DN starts with
        // "uid=" and contains a comma: for "uid=abc,ou=people", indexOf returns 7 and substring(4,
        // 7) gives "abc". With no comma the whole DN is the name.
        cloudFolderId = new ObjectId(userDN);
        cloudFolderName = userDN;
        // Strip userDN to just the value (if there is one specified as attr/val = "uid=someuser, ...").
        if (userDN.startsWith("uid="))
        {
            int endIdx = userDN.indexOf(",");
            if (endIdx > 0)
            {
                cloudFolderName = userDN.substring("uid=".length(), endIdx);
            }
        }

        // fail if the user's cloud folder already exists; a missing resource is expected
        try
        {
            // The catch lets only RESOURCE_ID_NOT_FOUND pass, meaning no resource has that id yet;
            // an exception with any other code leaves the method.
            ResourceInfo existingRI = _privServer.getResourceInfo(cloudFolderId);
            if (existingRI != null)
            {
                throw new ResioXcp(26, cloudFolderId.toString());
            }
        }
        catch (ResioXcp xcp)
        {
            if (xcp.getCode() != ResioXcp.RESOURCE_ID_NOT_FOUND)
            {
                throw xcp;
            }
        }

        // The principal returned by the directory must be an LDAPPrincipal; its full name becomes
        // both owner and creator of the folder.
        creator = ((LDAPPrincipal) userPrincipal).getFullName();
        MIMEType mimeType = new MIMEType("x-nlk-project", "x-binary");
        ResourceInfo cloudFolderInfo = new ResourceInfo(
                cloudFolderName,
                "",
                creator,
                creator, mimeType);

        cloudFolderInfo.setNewResourceId(cloudFolderId);
        // The explicit ACL makes createFolder skip its credential lookups and go straight to
        // creation, notification and size bookkeeping in the cloud subfolder.
        return createFolder(null, null, null, cloudSubfolderId, cloudFolderInfo, projectAclInfo, serviceParam);
    }

    /**
     * 
     * Create a home folder owned by userId with userPassword and permission vector accountsList.
     * 
     * 
     * @param userId
     * @param userPassword
     * @param accountsList
     * @param resourceInfo
     * @param projectAclInfo
     * @param credential
     * @param override
     * @param serviceParam
     * @return home folder ResourceInfo with updated folder sizes
     * @throws ResioXcp
     */
    public static ResourceInfo createHomeFolder(String userId,
            String userPassword,
            Vector accountsList,
            ResourceInfo resourceInfo,
            ProjectAclInfo projectAclInfo,
            String credential,
            String override,
            Hashtable serviceParam) throws ResioXcp
    {
        SharedInfo.getRequester();
        String funcname = "RS::createDefaultUserHomeFolder: ";
        ObjectId homeDirectoryId, credentialId;
        boolean credentialIdExists, targetFolderExists, overrideExisting;
        ObjectId targetFolderId;
        ResourceInfo tmpResourceInfo, targetResourceInfo, existingHomeFolderResourceInfo;
        ResourceInfo oldResourceInfo, newHomeFolderResourceInfo, formerHomeFolderResourceInfo;
        Project project;
        Enumeration e;

        homeDirectoryId = _privServer.getHomeFoldersDirectoryFolderId();
        newHomeFolderResourceInfo = oldResourceInfo = formerHomeFolderResourceInfo = null;

        // *********************************************************************
        // INIT PROJECT_ACL_INFO
        //
        // We initialize the projectAclInfo with the owner, admin and guest
        // entries, without inheritance.

        if (projectAclInfo == null)
        {
            projectAclInfo = new ProjectAclInfo();
            projectAclInfo.setInherit(false);
            // The default home-folder ACL names the user by userId/password, the configured home
            // folder admin with "admin" permission, and guest when a guest vector is configured.
            // Unlike createCloudFolder, an empty guest vector is still added.
            projectAclInfo.addEntry(userId, userPassword,
                    _privServer.getHomeFoldersOwnerPermissions());

            Vector adminPerms = new Vector();
            adminPerms.add("admin");
            projectAclInfo.addEntry(_privServer.getHomeFoldersAdminUser(),
                    _privServer.getHomeFoldersAdminPassword(),
                    adminPerms);

            Vector guestPerms = _privServer.getHomeFolderGuestPermissions();
            if (guestPerms != null)
            {
                projectAclInfo.addEntry(
                        "guest",
                        "guest",
                        guestPerms);
            }
        }

        // *********************************************************************
        // INIT VARIABLES
        //
        // init id/override variables using the passed in parameters.

        if (credential == null)
        {
            System.out.println(funcname + "credential == null");
            System.exit(0);
        }
        credentialId = new ObjectId(credential);
        // new Boolean(String) is true only for "true" in any letter case; null or any other text
        // means no override.
        overrideExisting = (new Boolean(override)).booleanValue();

        // *********************************************************************
        // CHECK THAT THE HOME FOLDERS DIRECTORY IS A FOLDER
        //

        credentialIdExists = targetFolderExists = false;
        targetFolderId = null;
        targetResourceInfo = null;
        existingHomeFolderResourceInfo = null;

        // The home folders directory must itself be a folder, that is, its major type must be
        // x-nlk-project.
        tmpResourceInfo = _privServer.getResourceInfo(homeDirectoryId);
        if (!tmpResourceInfo.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
        {
            throw new ResioXcp(ResioXcp.NOT_A_FOLDER, "");
        }

        // *********************************************************************
        // FIND TARGET FOLDER RESOURCE

        project = ProjectManager.getProject(homeDirectoryId);
        // The target is the first folder-type child whose name equals the requested name exactly.
        // targetResourceInfo holds the last child examined, which is the match only when
        // targetFolderExists is true.
        e = project.getResourceInfoRefs();
        while (e.hasMoreElements())
        {
            targetResourceInfo = (ResourceInfo) e.nextElement();
            if (targetResourceInfo.getResourceName().equals(resourceInfo.getResourceName()) &&
                    targetResourceInfo.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
            {
                targetFolderExists = true;
                targetFolderId = targetResourceInfo.getResourceId();
                break;
            }
        }

        // *********************************************************************
        // FIND CREDENTIAL FOLDER RESOURCE

        try
        {
            // A lookup that throws for any reason counts as "no resource holds the credential id".
            existingHomeFolderResourceInfo = _privServer.getResourceInfo(credentialId);
            credentialIdExists = true;
        }
        catch (Exception xcp)
        {
            credentialIdExists = false;
        }


        // *********************************************************************
        // CASE 1: credential.id && targetFolder exist
        //
        // if IDs are equal, just return existing folder.
        // otherwise, only if overriding, move the credential folder to a new id
        // and give the target folder the credential id.

        if (credentialIdExists && targetFolderExists)
        {
            System.out.println(funcname +
                    "Case 1: credential " +
                    credential +
                    " exists && targetFolder " +
                    targetResourceInfo.getResourceName() +
                    " exists.");

            // *****************************************************************
            // CASE 1,1
            // If id's are equal, skip to return statement.

            if (credentialId.equals(targetFolderId))
            {
                // When the credential id already names the target folder, only read permission on
                // the home directory is checked and the existing info is returned unchanged.
                NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(
                        userId, userPassword, accountsList),
                        "read",
                        homeDirectoryId);
                System.out.println(funcname + "Returning successfully.");
                return targetResourceInfo;
            }

            // *****************************************************************
            // CASE 1,2
            // If ids are NOT equal, throw an error unless overriding.

            if (!overrideExisting)
            {
                throw new ResioXcp(ResioXcp.CREDENTIAL_IN_USE, credentialId.toString());
            }

            // *****************************************************************
            // CASE 1,2,1
            // If you have permissions on both folders, overwrite existing folder.

            // check permissions before any updating
            NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(
                    userId, userPassword, accountsList),
                    "add_modify_delete_resources",
                    credentialId);
            NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(
                    userId, userPassword, accountsList),
                    "add_modify_delete_resources",
                    targetFolderId);

            // =================================================================
            // STEP 1 - REMEMBER THE RESOURCE INFO OF TARGET FOLDER
            // as the oldResourceInfo

            try
            {
                oldResourceInfo = (ResourceInfo) targetResourceInfo.clone();
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }

            // =================================================================
            // STEP 2 - CHANGE THE CREDENTIAL FOLDER ID TO A TEMPORARY ID

            ObjectId newId = new ObjectId();
            try
            {
                ProjectManager.replaceResourceId(credentialId, newId);
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
                if (xcp instanceof ResioXcp)
                    throw (ResioXcp) xcp;
                // A failed first move ends the call, with anything other than a ResioXcp wrapped
                // in IllegalStateException; a failed second move below is only printed.
                throw new IllegalStateException(xcp);
            }

            // remember the (old) credential folder resourceInfo under its new id.
            formerHomeFolderResourceInfo = _privServer.getResourceInfo(newId);

            // =================================================================
            // STEP 3 - REPLACE TARGET FOLDER ID WITH CREDENTIAL ID

            try
            {
                ProjectManager.replaceResourceId(targetFolderId, credentialId);
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }

            // remember the just installed via replacement target folder resourceInfo.
            newHomeFolderResourceInfo = _privServer.getResourceInfo(credentialId);

            System.out.println(funcname + "Returning successfully.");
            return newHomeFolderResourceInfo;
        }

        // *********************************************************************
        // CASE 2: credential && !targetFolder exist
        //
        // only if overriding, move the existing folder to a new id and create a new
        // folder with the credential id.

        if (credentialIdExists && !targetFolderExists)
        {
            System.out.println(funcname +
                    "Case 2: credential " +
                    credential +
                    " exists but targetFolder doesn't exist.");

            // *****************************************************************
            // CASE 2,1
            // If not overriding, throw exception.

            if (!overrideExisting)
            {
                throw new ResioXcp(ResioXcp.CREDENTIAL_IN_USE, credentialId.toString());
            }

            // *****************************************************************
            // CASE 2,2
            // If you are permitted, move existing folder aside, create a new one with the same id.

            // check permissions before any updating
            NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(
                    userId, userPassword, accountsList),
                    "add_modify_delete_resources",
                    credentialId);
            NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(
                    userId, userPassword, accountsList),
                    "add_modify_delete_resources",
                    homeDirectoryId);

            // =================================================================
            // STEP 1 - CHANGE THE CREDENTIAL FOLDER ID TO A TEMPORARY ID

            ObjectId newId = new ObjectId();
            try
            {
                ProjectManager.replaceResourceId(credentialId, newId);
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }

            // remember the (old) credential folder resourceInfo under its new id.
            formerHomeFolderResourceInfo = _privServer.getResourceInfo(newId);

            // =================================================================
            // STEP 2 - CREATE NEW HOME FOLDER WITH ORIGINAL ID

            resourceInfo.setNewResourceId(credentialId);

            newHomeFolderResourceInfo = ResourceService.createFolder(accountsList,
                    userId, userPassword,
                    homeDirectoryId,
                    resourceInfo,
                    projectAclInfo,
                    serviceParam);
            System.out.println(funcname + "Returning successfully.");
            return newHomeFolderResourceInfo;
        }

        // *********************************************************************
        // CASE 3: !credential && targetFolder exist
        //
        // give the existing folder with the same name the credential id.

        if (!credentialIdExists && targetFolderExists)
        {
            System.out.println(funcname +
                    "Case 3: credential " +
                    credential +
                    " does not exist but targetFolder " +
                    targetResourceInfo.getResourceName() +
                    " exists.");

            // check permissions before any updating
            NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(
                    userId, userPassword, accountsList),
                    "add_modify_delete_resources",
                    targetFolderId);

            // =================================================================
            // STEP 1 - REMEMBER THE RESOURCE INFO OF TARGET FOLDER
            // as the oldResourceInfo

            try
            {
                oldResourceInfo = (ResourceInfo) targetResourceInfo.clone();
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }

            // =================================================================
            // STEP 2 - REPLACE TARGET FOLDER ID WITH CREDENTIAL ID

            try
            {
                // No resource holds credentialId, so the target folder is re-keyed directly,
                // without a temporary id.
                ProjectManager.replaceResourceId(targetFolderId, credentialId);
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }

            // remember the just installed via replacement target folder resourceInfo.
            newHomeFolderResourceInfo = _privServer.getResourceInfo(credentialId);

            return newHomeFolderResourceInfo;
        }

        // *********************************************************************
        // CASE 4: !credential && !targetFolder exist
        //
        // just create a folder using the credential id.

        if (!credentialIdExists && !targetFolderExists)
        {
            // *****************************************************************
            // CASE 4
            // There is no conflict--neither id nor folder exists.
            System.out.println(funcname +
                    "Case 4: credential " +
                    credential +
                    " does not exist and targetFolder does not exist.");

            NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(
                    userId, userPassword, accountsList),
                    "add_modify_delete_resources",
                    homeDirectoryId);

            System.out.println(funcname + "calling resourceInfo.setNewResourceId(credentialId == " + credentialId + ")");
            // As in case 2, the caller's resourceInfo receives credentialId before the folder is
            // created.
            resourceInfo.setNewResourceId(credentialId);

            // permission check has succeeded. create the folder with credentialId.
            newHomeFolderResourceInfo = ResourceService.createFolder(accountsList,
                    userId, userPassword,
                    homeDirectoryId,
                    resourceInfo,
                    projectAclInfo,
                    serviceParam);
            System.out.println(funcname + "Returning successfully.");
            return newHomeFolderResourceInfo;
        }

        // all combinations are handled above.
        System.out.println(funcname + "ERROR: Returning null.");
        return null;
    }

    public static ConceptMap getCmap(ObjectId resourceId) throws ResioXcp
    {
        // Reads the cmap part in the "x-serializable" form and casts it to ConceptMap; an
        // IOException from the read is rethrown as READ_RESOURCE_FAILED.
        ResourceReader rr = _privServer.getResourcePartReader(null,
                resourceId,
                "cmap",
                true,
                null,
                "x-serializable");
        try
        {
            return (ConceptMap) rr.readResource();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new ResioXcp(ResioXcp.READ_RESOURCE_FAILED, e);
        }
    }

    public static InputStream getResourceInputStream(ObjectId resourceId,
            String cmapFormat, String requestedCmapFormat) throws ResioXcp, IOException
    {
        System.out.println("Entering getResourceInputStream with resourceId: " + resourceId +
                ", cmapFormat: " + cmapFormat + ", requestedCmapFormat: " + requestedCmapFormat);
        // The cmap part is always read in "xml" form. When cmapFormat equals requestedCmapFormat,
        // the reader's stream is returned unchanged; otherwise the whole map is decoded and
        // re-encoded in memory.
        ResourceReader rr = _privServer.getResourcePartReader(null,
                resourceId,
                "cmap",
                true,
                null,
                "xml");
        InputStream cmapInputStream = rr.getInputStream();
        byte[] cmapByteArray;

        if (!cmapFormat.equals(requestedCmapFormat))
        {
            ConceptMap currentCmap;
            // Only two directions exist: a request for application/cmap+json decodes CXL and
            // encodes JSON, and any other requested format decodes JSON and encodes CXL. For
            // example, stored "application/cmap+xml" requested as "application/cmap+json" takes
            // the first branch. cmapFormat must be non-null for the comparison above.
            if ("application/cmap+json".equals(requestedCmapFormat))
            {
                currentCmap = CXLImporter.getDecodedMap(cmapInputStream);
                try
                {
                    cmapByteArray = JSONExporter.getEncodedMapBytes(currentCmap);
                    System.out.println("CXL Map encoded to JSON.");
                }
                catch (JSONException e)
                {
                    System.out.println("Failed to encode CXL map to JSON. Throwing ResioXcp exception.");
                    throw new ResioXcp(ResioXcp.ENCODING_FAILED, e);
                }
            }
            else
            { //currently only CXL is an alternative.
                currentCmap = JSONImporter.getDecodedMap(cmapInputStream);
                cmapByteArray = CXLExporter.getEncodedMapBytes(currentCmap);
                System.out.println("JSON Map encoded to CXL.");
            }
            cmapInputStream = new ByteArrayInputStream(cmapByteArray);
        }

        return cmapInputStream;
    }

    public static InputStream getResourcePartInputStream(ObjectId resourceId, String partName) throws ResioXcp, IOException
    {
        // Same reader call as getResourceInputStream, for any named part, with no format
        // conversion.
        ResourceReader rr = _privServer.getResourcePartReader(null,
                resourceId,
                partName,
                true,
                null,
                "xml");

        return rr.getInputStream();
    }

    public static ResourceInfo getResourceInfo(ObjectId resourceId) throws ResioXcp
    {
        SharedInfo.getRequester();

        return _privServer.getResourceInfo(resourceId);
    }

    public static void deleteResource(ObjectId containerId, ObjectId resourceId,
            boolean isFolder, Hashtable serviceParam, ObjectId clientId, boolean ignoreClientLock) throws ResioXcp
    {
        String funcname = "ResourceHelper::deleteResource: ";
        String requester = SharedInfo.getRequester();

        // A folder is deleted by its id alone; another resource needs its container plus the
        // client id and the lock override flag.
        if (isFolder)
            _privServer.deleteFolder(resourceId);
        else
            _privServer.deleteResourceFromFolder(containerId, resourceId, clientId, ignoreClientLock);

        if (serviceParam != null)
            _privServer.notifyServiceResourceDeleted(containerId, resourceId, isFolder, serviceParam);

        // After the delete, the container is resized and recached. When a non-root container has
        // no resources left, its parent is recached too; a failure there is only printed.
        ResourceInfo ri = _privServer.getResourceInfo(containerId);
        _privServer.determineFolderSize(ri);
        ProjectManager.markFolderForRecache(containerId, funcname);

        //Take note when a child of root goes to zero resources and recache its parent.
        if (!containerId.equals(_privServer.getRootFolderId()) && ri.getResourceSize() == 0)
        {
            try
            {
                ProjectManager.markFolderForRecache(ProjectManager.getParentId(containerId), funcname);
                ResourceService.log(funcname + "Marked folder " + containerId + " for recaching, because we deleted the last resource from a child folder of the root and that child folder is now empty.", requester);
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }
        }
    }

    public static void setResourceInfo(ObjectId containerId, ObjectId resourceId, ResourceInfo resourceInfo,
            ResourceInfo newResourceInfo, Hashtable serviceParam, ObjectId clientId) throws ResioXcp
    {
        // The stored change uses newResourceInfo; resourceInfo, the previous state, serves only
        // the notification.
        _privServer.setResourceInfo(containerId, resourceId, newResourceInfo, clientId);
        //containerId is the parent folder of this resource.  The resourceId itself is not a project and thus not recached.
        ProjectManager.markFolderForRecache(containerId, "ResourceHelper::setResourceInfo: ");

        if (serviceParam != null)
        {
            // The caller's serviceParam table is modified: it gains the source and destination
            // info under these two keys before the notification is sent.
            serviceParam.put("src.resource.info", resourceInfo);
            serviceParam.put("dst.resource.info", newResourceInfo);
            _privServer.notifyServiceResourceInfoChanged(containerId, resourceId, serviceParam);
        }
    }

    public static ResourceInfo moveResource(ObjectId srcResourceId, ObjectId dstFolderId,
            boolean overwrite, ObjectId clientId) throws ResioXcp
    {
        String requester = SharedInfo.getRequester();
        String funcname = "ResourceHelper::moveResource: ";

        boolean replacingExisting = false;
        Hashtable serviceParam = new Hashtable();

        ResourceInfo dstResourceInfo = null;
        try
        {
            // A clone gives copyOrMoveResource destination metadata that is separate from the
            // stored source info; if cloning fails, the stored object itself is passed.
            dstResourceInfo = (ResourceInfo) _privServer.getResourceInfo(null, srcResourceId).clone();
        }
        catch (CloneNotSupportedException xcp)
        {
            xcp.printStackTrace();
            dstResourceInfo = _privServer.getResourceInfo(null, srcResourceId);
        }

        // A conflict counts as a replacement only when the conflicting id still has a file. This
        // is decided before the move, which may overwrite that resource.
        ObjectId conflictingResourceId = _privServer.findConflictingResourceId(dstFolderId, dstResourceInfo);

        if (conflictingResourceId != null)
        {
            if (ProjectManager.resourceFileExists(conflictingResourceId))
            {
                replacingExisting = true;
            }
        }

        // The source folder is looked up before the move, while the resource still belongs to it.
        ObjectId srcFolderId = ProjectManager.getParentIdNoXcp(srcResourceId);
        ResourceInfo resourceInfo = _privServer.copyOrMoveResource(srcResourceId, dstFolderId,
                dstResourceInfo, clientId, overwrite, false);

        // A replacing move is reported as a replacement in the destination plus a deletion from
        // the source. The deletion carries a "move" logical operation that points at the
        // destination resource under the conflicting id. A plain move gets a single moved notice.
        // Both notices share one serviceParam table.
        if (replacingExisting)
        {
            _privServer.notifyServiceResourceReplaced(dstFolderId, conflictingResourceId, serviceParam);
            ResourceReference dstResourceRef = new ResourceReference(_privServer.getServerId(), dstFolderId, conflictingResourceId);
            LogicalOperationInfo logicalOperationInfo =
                    new LogicalOperationInfo("move", "local", null, dstResourceRef);
            serviceParam.put("logical.operation.info", logicalOperationInfo);
            _privServer.notifyServiceResourceDeleted(srcFolderId, srcResourceId, serviceParam);
        }
        else
        {
            _privServer.notifyServiceResourceMoved(srcFolderId, dstFolderId, srcResourceId, serviceParam);
        }

        _privServer.determineFolderSize(_privServer.getResourceInfo(srcFolderId));
        _privServer.determineFolderSize(_privServer.getResourceInfo(dstFolderId));

        System.out.println(funcname + "srcFolderSize now " + _privServer.getResourceInfo(srcFolderId).getResourceSize());
        System.out.println(funcname + "dstFolderSize now " + _privServer.getResourceInfo(dstFolderId).getResourceSize());

        ProjectManager.markFolderForRecache(srcFolderId, funcname);
        ProjectManager.markFolderForRecache(dstFolderId, funcname);

        //If srcFolderId or dstFolderId are children of root, then mark the root for recaching
        //IE, recache root because the size of a child of root has changed.  Do this for the first time (size goes non-zero)
        //or last time (size goes zero) some resource is added or moved into a child of root.
        if (ResourceService.isChildOfRoot(srcFolderId) || ResourceService.isChildOfRoot(dstFolderId))
        {
            ResourceInfo srcRI = _privServer.getResourceInfo(srcFolderId);
            ResourceInfo dstRI = _privServer.getResourceInfo(dstFolderId);
            // Root is recached when the source folder became empty or the destination got its
            // first resource, checked only if either folder is a child of root. For example,
            // moving the only item out of a root child leaves that child at 0 and triggers the
            // recache.
            if (srcRI.getResourceSize() == 0 || dstRI.getResourceSize() == 1)
            {
                try
                {
                    ProjectManager.markFolderForRecache(ProjectManager.getRootFolderId(), funcname);
                    if (srcRI.getResourceSize() == 0)
                    {
                        ResourceService.log(funcname + "Marked a folder for recaching, because we deleted the last resource from a child folder of the root, and that child folder is now empty.", requester);
                    }
                    if (dstRI.getResourceSize() == 1)
                    {
                        ResourceService.log(funcname + "Marked a folder for recaching, because we added the first resource to a child folder of the root, and that child folder is now non-empty.", requester);
                    }
                }
                catch (Exception xcp)
                {
                    xcp.printStackTrace();
                }
            }
        }

        return resourceInfo;
    }

    public static ResourceInfo copyResource(ObjectId srcResourceId, ObjectId dstFolderId,
            String newName, boolean overwrite, ObjectId clientId) throws ResioXcp
    {
        String funcname = "ResourceHelper::copyResource: ";
        ResourceInfo dstResourceInfo = null;
        String requester = SharedInfo.getRequester();

        boolean replacingExisting = false;
        Hashtable serviceParam = new Hashtable();
        ResourceInfo srcResourceInfo = _privServer.getResourceInfo(srcResourceId);

        try
        {
            dstResourceInfo = (ResourceInfo) srcResourceInfo.clone();
        }
        catch (CloneNotSupportedException xcp)
        {
            xcp.printStackTrace();
        }

        // The copy gets a fresh id and the requested name; the conflict lookup in the destination
        // uses this new metadata.
        dstResourceInfo.setNewResourceId(new ObjectId());
        dstResourceInfo.setResourceName(newName);

        ObjectId conflictingResourceId = _privServer.findConflictingResourceId(dstFolderId, dstResourceInfo);

        if (conflictingResourceId != null)
        {
            if (ProjectManager.resourceFileExists(conflictingResourceId))
            {
                replacingExisting = true;
            }
        }

        ResourceInfo resourceInfo = _privServer.copyOrMoveResource(srcResourceId, dstFolderId,
                dstResourceInfo, clientId, overwrite, true);

        ObjectId resourceId = resourceInfo.getResourceId();
        // The notification uses the parent looked up from the new resource, while the size and
        // recache bookkeeping below uses dstFolderId.
        ObjectId folderId = ProjectManager.getParentId(resourceId);

        if (replacingExisting)
            _privServer.notifyServiceResourceReplaced(folderId, resourceId, serviceParam);
        else
            _privServer.notifyServiceResourceAdded(folderId, resourceId, serviceParam);

        _privServer.determineFolderSize(_privServer.getResourceInfo(dstFolderId));
        // Resizing and recaching touch only the destination, since a copy leaves the source
        // folder's content unchanged.
        ProjectManager.markFolderForRecache(dstFolderId, "Resource::copyResource: ");
        // Take note the first time we add a resource to a child of root (making that child non-zero so now we can offer to delete that child.)
        // and recache its parent.
        if (!dstFolderId.equals(_privServer.getRootFolderId()))
        {
            ResourceInfo ri = _privServer.getResourceInfo(dstFolderId);
            if (ri.getResourceSize() == 1)
            {
                try
                {
                    ProjectManager.markFolderForRecache(ProjectManager.getParentId(dstFolderId), "Resource::copyResource: ");
                    ResourceService.log("Resource::copyResource: Marked a folder for recaching, because we added the first resource to a child folder of the root, and that child folder is now non-empty.", requester);
                }
                catch (Exception xcp)
                {
                    xcp.printStackTrace();
                }
            }
        }

        return resourceInfo;
    }

    /**
     * Set from PrivServer.getPrivServer() when the class initializes; all folder, ACL, reader and
     * notification calls in this class go through this one instance.
     */
    private static PrivServer _privServer = PrivServer.getPrivServer();
}
