/*
 * Maps between resource-manager links and URLs so that XML documents can refer to resources. Going
 * from a link to a URL, resource(ResourceLink) asks the resource manager for a reader and takes
 * its URL. Outside auto-save mode it then either follows a URL shortcut or copies the resource
 * into a folder named after the save name below the base location and returns a relative file URL.
 * Going from a URL to a link, resource(URL) puts a file in the temp directory, gets the local
 * server and folder, and imports that file through saveFileAsResource. If that import returns
 * null, it looks for a resource with the same file name in the folder's table of contents. Each
 * request to the resource manager posts one event through an EventSynchronizer and waits for one
 * reply. The constructor used fixes _autoSave, and through it whether _baseLocation and _saveName
 * are set.
 */
package nlk.xml;

import core.base.Core;
import core.base.CoreWnd;
import core.util.EventSynchronizer;
import core.util.SysUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.event.importResource.AddResourcesEvt;
import nlk.event.importResource.AddResourcesRepEvt;
import nlk.event.resourceManager.GetFolderPathToResourceEvt;
import nlk.event.resourceManager.GetFolderPathToResourceRepEvt;
import nlk.event.resourceManager.GetFolderTOCEvt;
import nlk.event.resourceManager.GetFolderTOCRepEvt;
import nlk.event.resourceManager.GetLocalInfoEvt;
import nlk.event.resourceManager.GetLocalInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.resourceChoosers.FileSystemEntry;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.MyFileChooser;
import nlk.util.resourceChoosers.ResourceIdentity;
import nlk.util.xml.ResourceHandler;

public class XMLResourceHandler implements ResourceHandler
{  

    // <FIELD>
    private Core                _core;
    private core.base.Module    _module;
    private boolean             _autoSave;          // if false, resources read are copied below _baseLocation
    private String              _baseLocation;      // if autoSave == true, this needs to be null
    private String              _saveName;          // if autoSave == false, this string is added to the end of _baseLocation
    /**
     * Read only in resource(ResourceLink) outside auto-save mode: with an "x-url" MIME minor type,
     * the link resolves to the URL stored in the resource instead of to a local copy.
     */
    private boolean             _saveAsUrl;         
    /**
     * Used only to supply the file icon for the FileSystemEntry built in saveFileAsResource.
     */
    private MyFileChooser       _mfc;
    // </FIELD>

    public XMLResourceHandler(Core core, core.base.Module module, String baseLocation, String saveName, boolean saveAsUrl)
    {
        _core = core;
        _module = module;
        _saveAsUrl = saveAsUrl;

        // A null base location selects auto-save mode, and _baseLocation then stays null.
        if (baseLocation == null)
        {
            _autoSave = true;
        }
        else
        {
            _autoSave = false;
            _baseLocation = baseLocation;

            // Only one trailing backslash is removed, so the File.separator appended later does
            // not double it; for example "C:\docs\" becomes "C:\docs".
            if (baseLocation.endsWith("\\"))
            {
                _baseLocation = baseLocation.substring(0, baseLocation.length()-1);
            }
        }

        // keep only the part of the save name before the first dot.
        int index = saveName.indexOf('.');
        // Because the test is index > 0, a name that starts with a dot, such as ".page", is kept
        // whole; "page.xml" becomes "page". A null saveName throws NullPointerException here.
        if (index > 0)
        {
            _saveName = saveName.substring(0, index);
        }
        else
        {
            _saveName = saveName;
        }

        SysUtils.HandlePossibleJFileChooserBug();
        _mfc  =  new MyFileChooser();
    }


    /**
     * Always auto-save, so _baseLocation and _saveName stay null: resource(ResourceLink) never
     * reaches its copy branch, and getFileFromURL never rewrites relative URLs.
     */
    public XMLResourceHandler(Core core, core.base.Module module, boolean saveAsUrl)
    {
        _core = core;
        _module = module;
        _saveAsUrl = saveAsUrl;

        _autoSave = true;

        SysUtils.HandlePossibleJFileChooserBug();
        _mfc  =  new MyFileChooser();
    }


    /**
     * @exception FileNotFoundException thrown when the resource file is not found.
     * @exception MalformedURLException thrown when the resource url is incorrectly formed.
     * @exception IOException thrown when the resource file fails to be read.
     */
    @Override
    public URL resource(ResourceLink resLink) throws IOException
    {
        // Get the url to the resource file
        // ---------- references neccessary ----------
        if (resLink == null)
        {
            // A null link fails with NullPointerException, before any event is posted.
            throw new NullPointerException("ResourceHandler: Passed a null ResourceLink.");
        }

        // this is passed to the XML method. If it is not a file URL, then this handle is used to read in the resource file.
        URL url = null;

        // Get reader for the resource
        GetResourceReaderEvt getResourceReaderEvt = new GetResourceReaderEvt(_module, resLink.getResourceReferenceRef().getServerId(), 
            resLink.getResourceReferenceRef().getProjectId(), resLink.getResourceReferenceRef().getResourceId(), "guest","guest", null);

        // Stays null if the synchronizer fails before a reply is read.
        GetResourceReaderRepEvt repEvt = null;
        try
        {
            // Posts one request, expects exactly one GetResourceReaderRepEvt with the timeout set
            // to -1, and runs synchronously off the Swing thread. The reply can be read only after
            // go returns.
            EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
            eventSync.addEventToPost(getResourceReaderEvt);
            eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            
            eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            
            repEvt = (GetResourceReaderRepEvt) eventSync.getReplyEvent();

            // A reply without a reader leaves url null, which ends in the FileNotFoundException
            // below.
            if (repEvt._resourceReader != null)
            {
                ResourceReader rr = repEvt._resourceReader;
                url = rr.getURLToResource();
            } 
        }
        catch(Exception xcp) 
        {
            // Any failure, including a reply of the wrong class, is reported as
            // FileNotFoundException, and the original exception is dropped.
            System.out.println("ResourceHandler: Error getting URL to resource.");
            throw new FileNotFoundException("ResourceHandler: Error getting URL to resource.");
        }

        if (url == null)
        {
            throw new FileNotFoundException("ResourceHandler: Failed to find resource url for a resource.");  
        }

        System.out.println("ResourceHandler: URL started with:"+url.toString());
        // case of some kind of a URL

        // try to figure out the mimetype
        MIMEType mimetype = resLink.getCachedResourceMIMEType();
        // In auto-save mode the reader's URL is returned unchanged.
        if(_autoSave == false)
        {
            // case of an URL reference
            if(mimetype != null && _saveAsUrl == true && mimetype.getMinorType().equalsIgnoreCase("x-url"))
            {
                BufferedReader br = null;
                try
                {
                    String newUrl;


                    // The first line of the resource is taken as the target URL. This matches the
                    // first line written by resource(URL) when it builds a shortcut file.
                    br = new BufferedReader(new InputStreamReader( url.openStream() ));

                    newUrl = br.readLine();
                    url = new URL(newUrl);

                }
                catch (Exception ex)
                {
                    // Failures are only printed, and url keeps the reader's URL. An empty resource
                    // gives a null line, and new URL(null) fails and lands here.
                    ex.printStackTrace();
                }
                finally
                {
                    try
                    {
                        // br is still null when openStream fails, and the exception close then
                        // raises is swallowed by the empty catch.
                        br.close();
                    }
                    catch(Exception eh)
                    {
                    }

                }

            }
            else
            {   // end of Url reference
                // if the resource is anything else except a URL reference
                // create a folder which holds all resources that are created for the XML file.
                StringBuffer resourceFolderPath = new StringBuffer(_baseLocation);
                // With base "C:\docs" and save name "page", the folder path is "C:\docs\page\" on
                // Windows.
                resourceFolderPath.append(File.separator);
                resourceFolderPath.append(_saveName);
                resourceFolderPath.append(File.separator);
               
                File folder = new File(resourceFolderPath.toString());
                try
                {
                    if (folder.exists() == false)
                    {
                        // mkdir creates only the last directory, so _baseLocation itself must
                        // already exist. Its result is not checked; if it fails, the later write
                        // fails inside getFileFromURL.
                        folder.mkdir();
                    }

                    // The file name is the resource name plus the extension mapped from the MIME
                    // type; with no cached MIME type there is no extension.
                    StringBuffer fileName = new StringBuffer(resLink.getResourceName());

                    String type = null;

                    if (mimetype != null)
                    {
                        fileName.append(MIMETypeFileInfoMapper.getFileExtension(mimetype));
                    }


                    // Read the resource to disk
                    File resourceFile = new File(folder, fileName.toString());
                    // Canonical paths are compared, so a resource name with ".." or separators
                    // that resolves outside the folder is refused before anything is written.
                    if (isInsideFolder(folder, resourceFile) == false)
                    {
                        throw new IOException("ResourceHandler: Resource name leads outside the resource folder.");
                    }
                    getFileFromURL(url, resourceFile);

                    StringBuffer newResourceUrl = new StringBuffer("file:///./");
                    newResourceUrl.append(_saveName);
                    newResourceUrl.append("/");
                    newResourceUrl.append(fileName.toString());

                    url = new URL(newResourceUrl.toString());

                }
                catch(MalformedURLException mue)
                {
                   // fillInStackTrace resets the stack trace to this point before the same
                   // exception is rethrown.
                   mue.fillInStackTrace();
                   throw mue;
                }
                catch(IOException ioe)
                {
                   ioe.fillInStackTrace();
                   throw ioe;
                }

            } // end of setup a folder, create all resources that are referenced from the XML file to there.
             
        } // end of autoSave == false

               
        return url;
    }


    
    /**
     * @exception MalformedURLException thrown when the resource url is incorrectly formed.
     * @exception IOException thrown when the resource file fails to be read.
     */
    @Override
    public ResourceLink resource(URL url) throws IOException
    {
        File f = null;

        // get a suitable file for import
        ResourceLink rl = null;
                
        try
        {   
            // A null url fails here, and the catch at the end wraps the failure as IOException.
            String resourceFilename = url.toString();

            // The temp file is created and deleted at once only to learn where the temp directory
            // is; later only its parent is used.
            File tempDir = File.createTempFile("~dummy", null);
            tempDir.delete();

            System.out.println("ResourceHandler:  Resource to be imported: "+url.toString());

            // Figure out if local file or not
            if(url.getProtocol().toLowerCase().startsWith("file")==false)
            {
               // create a Windows compatible filename for the URL: "http://somwhere/sm|th/are/a.gif"
               resourceFilename = url.toString();
               resourceFilename = resourceFilename + ".url";
               resourceFilename = resourceFilename.replace('/','~');
               resourceFilename = resourceFilename.replace('\\','~');
               resourceFilename = resourceFilename.replace(':','^');
               resourceFilename = resourceFilename.replace('|','^');
               resourceFilename = resourceFilename.replace('?','^');

        
               // shorten the name in the beginning (if necessary).
               if(resourceFilename.startsWith("http^~~")==true)
               {
                  // 7 is the length of "http^~~", so the example becomes "host~a.gif.url". Other
                  // schemes, such as "https^~~", keep their prefix.
                  resourceFilename = resourceFilename.substring(7);
               }                              
               
               f = new File(tempDir.getParentFile(), resourceFilename);

               // create the temporary file and write the URL to it.
               FileOutputStream fos = new FileOutputStream(f);
               PrintWriter pw = new PrintWriter(fos);

               // The URL alone on the first line is what resource(ResourceLink) reads back in its
               // x-url branch. The sections after it follow the Windows Internet Shortcut layout.
               pw.println(url.toString());
               pw.println("[DEFAULT]");
               pw.println("BASEURL="+url.toString());
               pw.println("[InternetShortcut]");
               pw.println("URL="+url.toString());
               
               // Closing the PrintWriter also closes fos, so the second close has no further
               // effect.
               pw.close();
               fos.close();
            }
            else
            {
               // Import url as local resource

               // Cut everything but last segments in the filepath from url.toString - Files cannot contain '/'
                int index = resourceFilename.lastIndexOf('/');
                // An index of 0 or -1 means there is no usable '/', so a backslash is tried
                // instead.
                if (index < 1)
                {
                    index = resourceFilename.lastIndexOf('\\');
                }

                if (index > 0)
                {
                    resourceFilename = resourceFilename.substring(index+1);
                }

                // ResourceManager only imports physical files
                f = new File(tempDir.getParentFile(), resourceFilename);
                // An existing temp file with the same name is overwritten. When _baseLocation is
                // set, a URL containing "/./" is first made absolute under it.
                getFileFromURL(url, f);

            }

            System.out.println("ResourceHandler:  Importing from local file: " + f.getAbsolutePath());


            // Supplies the server and folder that the import goes into.
            GetLocalInfoRepEvt glre = null;

            try
            {
                GetLocalInfoEvt gle = new GetLocalInfoEvt(_module);

                EventSynchronizer  es = new EventSynchronizer(_core, _module);

                es.addEventToPost(gle);
                es.addExpectedReplyEvent(new GetLocalInfoRepEvt());
                es.setNrExpectedReplies(1);
                es.setTimeout(-1);

                es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

                glre = (GetLocalInfoRepEvt) es.getReplyEvent();
            }
            catch(Exception xcp) 
            {
                xcp.printStackTrace();
                throw new IOException("ResourceHandler: Couldn't get local server info.");
            }


            // figure out the correct path and resource name/description.
            ObjectId sId = null; 
            ObjectId fId = null;
            // If the reply carries an exception, sId and fId stay null and are passed on as null
            // targets.
            if (glre != null && glre._exception == null)
            {
                sId = glre._resourceInfo.getCachedServerId();
                fId = glre._resourceInfo.getResourceId();
            }

            // import the file to perspective folder.
            rl = saveFileAsResource(f, sId, fId);
            // saveFileAsResource returns null for any failure inside its event handling, so this
            // fallback covers failed imports too.
            if (rl == null)
            {
                // The import gave no resource link, so look for a resource with the
                // same file name in the target folder.
                
                GetFolderTOCRepEvt gftre = null;
                
                try
                {
                    GetFolderTOCEvt gfte = new GetFolderTOCEvt(_module, sId, fId, "guest","guest", null);
                    EventSynchronizer  es = new EventSynchronizer(_core, _module);
                    es.addEventToPost(gfte);
                    es.addExpectedReplyEvent(new GetFolderTOCRepEvt());
                    es.setNrExpectedReplies(1);
                    es.setTimeout(-1);
                    es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                    gftre = (GetFolderTOCRepEvt) es.getReplyEvent();
                }
                catch(Exception xcp) 
                {
                    // Only the message text of the cause survives; the cause itself is not
                    // attached.
                    throw new IOException(xcp.toString());
                }
                

                Vector res = gftre._folderTOC;
                
                // go through the toc, and find anything that matches to our imported resource
                for (int i=0; i<res.size(); i++)
                {
                    ResourceInfo resInfo = (ResourceInfo)res.get(i);
                    StringBuffer wholename = new StringBuffer(resInfo.getResourceName());
                    wholename.append(MIMETypeFileInfoMapper.getFileExtension(resInfo.getResourceMIMETypeRef()));
                    // Resource name plus mapped extension must equal the temp file name exactly,
                    // letter case included, and the first match wins.
                    if (wholename.toString().equals(f.getName()) == true)
                    {
                        Vector v = new Vector();
                        try
                        {
                            GetFolderPathToResourceEvt evt = new GetFolderPathToResourceEvt(_module, sId, fId, resInfo.getResourceId(),"guest", "guest", true);
                            EventSynchronizer es = new EventSynchronizer(_core, _module);
                            es.addEventToPost(evt);
                            es.addExpectedReplyEvent(new GetFolderPathToResourceRepEvt());
                            es.setNrExpectedReplies(1);
                            es.setTimeout(-1);
                            es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                            GetFolderPathToResourceRepEvt repEvt = (GetFolderPathToResourceRepEvt) es.getReplyEvent();
                            v = repEvt._folderPath;
                        }
                        catch(Exception xcp) 
                        {
                            throw new IOException(xcp.toString());
                        }

                        // Returns before deleteOnExit below, so in this path the temp file is not
                        // scheduled for removal.
                        return new ResourceLink(new ResourceReference(sId,fId,resInfo.getResourceId()), resInfo.getResourceName(), resInfo.getResourceDescription(),
                                resInfo.getResourceName(), resInfo.getResourceMIMETypeRef(), v);
                        
                    }
                    
                }


                // No entry in the folder matched the file name.
                throw new IOException("ResourceHandler:  Couldn't import resource.");
            }
            
            // The temp copy is removed when the JVM exits; this is reached only when
            // saveFileAsResource returned a link.
            f.deleteOnExit();      
        }
        catch(Exception e)
        {
           // Every exception, including the IOExceptions thrown above, is wrapped again with only
           // its toString as the message.
           throw new IOException(e.toString());
        }

        return rl;
    }

    /**
     * Imports one file into folder fId on server sId and returns a link to the new resource, with
     * its folder path; returns null when any step inside the event exchange fails.
     */
    protected ResourceLink saveFileAsResource(File file, ObjectId sId, ObjectId fId) throws IOException
    {
        if(file.exists() == false)
        {
            throw new FileNotFoundException("ResourceHandler: Resource not found while importing: " + file.getPath() + file.getName());
        }
            
        // The add request takes a vector of entries; this one holds only the given file.
        FolderEntry fe = new FileSystemEntry(file, _mfc.getFileIcon(file));
        Vector v = new Vector();
        v.add(fe);

        AddResourcesEvt are = new AddResourcesEvt(_module, v, sId, fId, false, false, false, new CoreWnd(_core));
        
        try
        {
            //  
            // BEG SYNCHRONIZED EVENT
            // 
            EventSynchronizer eventSync = new EventSynchronizer(_core, _module);

            // Resets the fresh synchronizer before any event is added.
            eventSync.reset();
            eventSync.addEventToPost(are);
            eventSync.addExpectedReplyEvent(new AddResourcesRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            
            eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            
            // 
            // go get reference where the resource was imported
            // 
            AddResourcesRepEvt repEvt = (AddResourcesRepEvt) eventSync.getReplyEvent();
            //  
            // END SYNCHRONIZED EVENT
            // 

            if (repEvt._resourceIdentities != null)
            {
                // The loop body always returns on its first pass using element 0, so only the
                // first identity is used. An empty vector falls through to the exception below.
                Vector selectedResources = repEvt._resourceIdentities;

                int nroLinks = selectedResources.size();		
                for(int i=0;i<nroLinks;i++)
                {
                // just need to take one
                ResourceIdentity ident = (ResourceIdentity)selectedResources.elementAt(0);
                System.out.println("ResourceHandler: Found resource identity: "+ident._resourceInfo.getResourceId().toString());


                        Vector path = new Vector();
                        try
                        {
                            // Asks for the resource's folder path, using the same server and
                            // folder that were given for the import.
                            GetFolderPathToResourceEvt evt = new GetFolderPathToResourceEvt(_module, sId, fId, ident._resourceInfo.getResourceId(),"guest", "guest", true);
                            EventSynchronizer es = new EventSynchronizer(_core, _module);
                            es.addEventToPost(evt);
                            es.addExpectedReplyEvent(new GetFolderPathToResourceRepEvt());
                            es.setNrExpectedReplies(1);
                            es.setTimeout(-1);
                            es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                            GetFolderPathToResourceRepEvt pathRepEvt = (GetFolderPathToResourceRepEvt) es.getReplyEvent();
                            path = pathRepEvt._folderPath;
                        }
                        catch(Exception xcp) 
                        {
                            throw new IOException(xcp.toString());
                        }
                        return new ResourceLink(new ResourceReference(sId,fId,ident._resourceInfo.getResourceId()), ident._resourceInfo.getResourceName(), ident._resourceInfo.getResourceDescription(),
                            ident._resourceInfo.getResourceName(), ident._resourceInfo.getResourceMIMETypeRef(), path);
                }
            }
            // This exception is caught by the handler just below, so callers get null rather than
            // FileNotFoundException.
            throw new FileNotFoundException("ResourceHandler: Failed to find resource identity.");
        }
        catch(Exception ex)
        {
            // Every failure inside the try, including the IOExceptions above, is printed and
            // turned into a null return.
            ex.printStackTrace();
        }
        return null;
    }


    // checks that the given file lies below the given folder.
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        // Canonical paths resolve ".." and links, so what is compared is where the file will
        // really be written.
        String folderPath = folder.getCanonicalPath();
        if (folderPath.endsWith(File.separator) == false)
        {
            // The trailing separator stops "C:\docs\page" from also accepting "C:\docs\pageX\f".
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }


    // gets a file from the given URL to the already created file f which lies in the correct directory.
    protected void getFileFromURL(URL url, File f) throws IOException
    {
        // in case this is local file, and the url given is relative path, we have to reformat the url to something sensible
        if (_baseLocation != null)
        {
            int relIndex = url.toString().indexOf("/./");
            if (relIndex > 0)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("file:///");
                sb.append(_baseLocation);
                sb.append(url.toString().substring(relIndex+2));
                System.out.println("ResourceHandler:  New local url created: "+sb.toString());
                try
                {
                    url = new URL(sb.toString());
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    throw new MalformedURLException("ResourceHandler: Error creating absolute URL from a relative URL.");
                }

            }
            
        }
        
        // The failure is recorded rather than thrown at once, so both streams are closed before
        // the IOException is raised.
        boolean error = false;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try
        {

            // An existing file at f is truncated.
            bos = new BufferedOutputStream(new FileOutputStream(f));
            bis = new BufferedInputStream(url.openStream());

            int b;
            // Copies one byte per call; the buffered streams keep this from turning into one
            // system call per byte.
            while ((b = bis.read()) != -1)
            {
                bos.write(b);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            error = true;
        }
        finally
        {
            try
            {
                if(bis != null)
                {
                    bis.close();
                }
                if(bos != null)
                {
                    // The output is flushed before close, and any exception during cleanup is
                    // ignored.
                    bos.flush();
                    bos.close();
                }
            }
            catch (Exception e)
            {
                // yep, this is bad, but nothing can really be done now...
            }
        }

        // The caller gets only a generic message; the cause was printed above.
        if (error)
        {
            throw new IOException("ResourceHandler: Error loading file from URL.");
        }
    }
}
