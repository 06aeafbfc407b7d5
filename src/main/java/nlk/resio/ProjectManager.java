/*
 * Keeps a folder tree on disk in step with an in-memory index of resources. Each folder holds a
 * serialized Project (project.idx) listing the ResourceInfo of its children. A ResourceTable,
 * optionally backed by a database, maps each resource id to a ResourceEntry with its parent id,
 * name and child ids. init must run first: it loads the root id, sizes the Project cache,
 * reindexes, builds the table through buildServerIdx, then notifies listeners and starts thumbnail
 * generation. Paths are found by walking ResourceEntry parents up to the root, and Projects come
 * from a Cache keyed by folder id, read from disk on a miss. Most changing methods update both the
 * Project and the entries, then save through saveProject, which writes a temporary file and
 * renames it over project.idx.
 */
package nlk.resio;

import edu.cyverix.utils.AppSettings;
import edu.cyverix.utils.Cache;
import edu.cyverix.utils.SharedInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nlk.base.AccountPassword;
import nlk.base.AccountsPasswords;
import nlk.base.Authentication;
import nlk.base.ExtDate;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.SerializingObjectDefroster;
import nlk.base.SerializingObjectFreezer;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.FreezeXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.resio.ResioXcp;
import nlk.util.AccentComposer;
import nlk.util.IOUtils;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.TextUtils;
import nlk.util.ThumbnailElement;
import nlk.util.ThumbnailGenerator;
import nlk.util.ThumbnailList;

/**
 * Every field and method here is static, so callers use the class directly and all of them share
 * one project cache, one resource table and one optional database.
 */
public class ProjectManager { 

  /**
   * Maps a Project id to its defrosted Project. getProject looks it up by folder id, which works
   * because a folder's id and its Project's id are kept equal (see makeSureIdsArentEqual). init
   * replaces this instance with one sized from settings.
   */
  private static Cache _projectCache = new Cache(1000);

  /**
   * Both root values are read from the root folder's project.idx during init; they stay null until
   * then, so getRootFolderId returns null before init.
   */
  private static ObjectId      _rootFolderId      = null;
  private static ResourceInfo  _rootResourceInfo  = null;

  /**
   * Every managed folder holds a file of this name; saveProject writes a dot-prefixed temporary
   * copy first (see makeTmpProjectPath).
   */
  public  final static String  PROJECT_IDX    = "project.idx";
  /**
   * These two names are only used by createBackupServerIdx and deleteBackupServerIdx.
   */
  private final static String  SERVER_IDX     = "server.idx";
  private final static String  SERVER_IDX_BACKUP = "serveridx.bak";

  /**
   * Set true only at the end of buildServerIdx. getProject(folderId) passes this as its reindex
   * flag, so lazy per-folder reindexing starts only once the resource table is complete.
   */
  private static boolean _initializedServerIdx = false;
  /**
   * Stays null unless initResourceEntryDb enables the database; every database helper below checks
   * for null and then does nothing.
   */
  private static ResourceEntryDB _db;

  public static final boolean SAVE_AS_NEW = true;
  
  /**
   * Clears the way for a new server index in workAreaPath. If server.idx exists, it is moved to
   * the backup name when no backup exists yet, or simply deleted when a backup is already there,
   * so the first backup taken is the one kept. Failure to move or delete throws a ResioXcp
   * carrying the affected path. When server.idx is absent the method only logs.
   */
  private static void createBackupServerIdx( String  workAreaPath ) throws ResioXcp {
    String  funcname = "PM::createBackupServerIdx: ";

    String  serverIdxPath = workAreaPath + File.separator + SERVER_IDX;

    File    idxFile       = new File ( serverIdxPath );
    File    idxFileBackup = null;

    if ( idxFile.exists() ) {
      System.out.println ( funcname + "Re-creating " + workAreaPath );

      String  serverIdxBackupPath = workAreaPath + File.separator + SERVER_IDX_BACKUP;
      idxFileBackup               = new File ( serverIdxBackupPath );

      if ( ! idxFileBackup.exists() ) {
        System.out.println   ( funcname + "First backing up " + serverIdxPath + " to " + serverIdxBackupPath );
        
        // File.renameTo reports failure by returning false rather than throwing, so the result
        // must be checked here.
        if ( ! idxFile.renameTo ( idxFileBackup ) ) {
          ResioXcp  resioXcp = new ResioXcp ( 21, serverIdxBackupPath );
          throw resioXcp;
        }
      }
      else {
        // A backup is already present, so the older backup is kept and the current index is
        // discarded instead of overwriting it.
        if ( ! idxFile.delete() ) {
          ResioXcp  resioXcp = new ResioXcp ( 22, serverIdxPath );
          throw resioXcp;
        }
      }
    }
    else {

      System.out.println ( funcname + "Server Index file " + serverIdxPath + " doesn't exist." );
      System.out.println ( funcname + "Creating it for the first time." );
      System.out.println ( funcname + "Note that so far we don't write out the server index file; we rebuild it in memory each time." );

    }
  }

  private static void deleteBackupServerIdx( String  workAreaPath ) throws ResioXcp {

    // The result of delete is ignored, so a missing backup file is not an error.
    String  serverIdxBackupPath = workAreaPath + File.separator + SERVER_IDX_BACKUP;
    File    idxFileBackup       = new File ( serverIdxBackupPath );

    idxFileBackup.delete();

  }
  
//
// Attempt to remove the given ResourceInfo from the Project, trying several keys in turn.
//
  public static boolean  removeResourceInfoFromProject ( Project project, ResourceInfo ri ) {
    // Tries successively weaker keys until one removes ri from the Project: first
    // ri.getResourceId(), then ri.getId(), then the stored key of an entry equal to ri, then the
    // key of an entry with the same filename or the same resource name and MIME type. Returns true
    // as soon as one removal succeeds and false when every attempt fails. Only an ItemNotFoundXcp
    // on the first attempt leads into the fallbacks; any other exception returns false at once.
    String  funcname = "PM::removeResourceInfoFromProject: ";

    try {
      project.removeResourceInfo( ri.getResourceId() );
      return true;
    }
    catch ( Exception xcp )  {
      // Any failure other than "not found" (for example a null ri) ends the search immediately.
      if ( !(xcp instanceof ItemNotFoundXcp) ) {
        xcp.printStackTrace();
        return false;
      }
              
      System.out.println ( funcname + "(1). Failed to use the key ri.getResourceId() " + 
        ri.getResourceId() + " to remove the ResourceInfo entry for resource " + ri.getResourceName()); 
              
              
      System.out.println ( funcname + "(1). Will try to remove it via the key ri.getId() " + 
                           ri.getId() ); 
              
      try {
        project.removeResourceInfo ( ri.getId() );
        System.out.println ( funcname + "(1). And that worked." );
        return true;
      }
      catch ( Exception xcp1 )  {
        System.out.println ( funcname + "(1). But that failed too." );
        xcp1.printStackTrace();
                
        // Look up the key under which ri is actually stored in the Project
        Enumeration  e1 = project.getResourceInfoRefs();
        // The two enumerations are read in lockstep, pairing each ResourceInfo with the key at the
        // same position, so this relies on getResourceInfoRefs and getResourceInfoKeys yielding
        // their elements in matching order.
        Enumeration  e2 = project.getResourceInfoKeys();
        String       resId = null;

        while ( e1.hasMoreElements() ) {
          ResourceInfo testRI =   (ResourceInfo) e1.nextElement();
          String       testKey = (String) e2.nextElement();

          if ( testRI.equals ( ri ) ) {
            resId = testKey;
            System.out.println ( funcname + "(2). Based on an equals test against all ResourceInfos, it looks like the key we're looking for is " + resId );
            System.out.println ( funcname + "(2). That corresponds to " + ri.getFilename() );
            break;
          }

        }
                
        if ( resId != null ) {
          System.out.println ( funcname + "(2). Try removing it using resourceId " + resId ); 

          // Project keys are enumerated as strings, so the found key is turned back into an
          // ObjectId before removal.
          ObjectId  resourceId = new ObjectId ( resId );
                            
          try {
            project.removeResourceInfo ( resourceId );
            System.out.println ( funcname + "(2). And that worked." );
            return true;
          }
          catch ( Exception xcp2 ) {
            System.out.println ( funcname + "(2). But that failed too." );
            xcp2.printStackTrace();
          }
        }

        // Match by filename, or by resource name and MIME type
        e1 = project.getResourceInfoRefs();
        // Fresh enumerations are needed because the earlier pair was consumed by the equality
        // scan.
        e2 = project.getResourceInfoKeys();

        resId = null;

        while ( e1.hasMoreElements() ) {
          ResourceInfo testRI =   (ResourceInfo) e1.nextElement();
          String       testKey = (String) e2.nextElement();

          // For each entry the filename test comes first and is case-insensitive; the
          // name-plus-MIME test is only tried when filenames differ. The first entry in
          // enumeration order that passes either test supplies the key.
          if ( testRI.getFilename().equalsIgnoreCase ( ri.getFilename() ) ) {
            resId = testKey;
            System.out.println ( funcname + "(3). Based on filename comparison, it looks like the key we're looking for is " + resId );
            System.out.println ( funcname + "(3). That corresponds to filename " + ri.getFilename() );
            break;
          }
          else {
            String  testMimeType = testRI.getResourceMIMETypeRef().toString();
            String  compareMimeType = ri.getResourceMIMETypeRef().toString();

            String  testResourceName = testRI.getResourceName();
            String  compareResourceName = ri.getResourceName();

            if ( testMimeType.equalsIgnoreCase ( compareMimeType ) && 
                 testResourceName.equalsIgnoreCase ( compareResourceName)        
            ) {
              resId = testKey;
              System.out.println ( funcname + "(3). Based on resourcename/mimetype comparisons, it looks like the key we're looking for is " + resId );
              System.out.println ( funcname + "(3). That corresponds to filename " + ri.getFilename() );
              break;
            }
          }
        }
                
        if ( resId != null ) {
          System.out.println ( funcname + "(3). Try removing it using resourceId " + resId ); 

          ObjectId  resourceId = new ObjectId ( resId );
                            
          try {
            project.removeResourceInfo ( resourceId );
            System.out.println ( funcname + "(3). And that worked." );
            return true;
          }
          catch ( Exception xcp2 ) {
            System.out.println ( funcname + "(3). But that failed too." );
            xcp2.printStackTrace();
          }
        }   
      }
              
    }
    // Reached only when every strategy has failed or thrown.
    return false;
  }

  /**
   * _indexedElements and _indexedDirs are handed out by getIndexedElements and getIndexedDirs; no
   * method shown here assigns them.
   */
  private static int   _indexingLevel = 0;

  private static Hashtable _indexedElements;
  private static Hashtable _indexedDirs;

/** 
 * Deletes the project.idx of startDir and returns null if the ids in the Project are inconsistent.
 */

  public static Project  makeSureIdsArentEqual ( String  startDir, Project project ) {

    // Checks the project's own ResourceInfo. It is rejected when its resource id equals its
    // ResourceInfo id, or when its resource id differs from the Project id. In either case
    // project.idx in startDir is deleted and null is returned; otherwise the same Project comes
    // back unchanged. For example, resource id A with Project id A and ResourceInfo id B passes;
    // resource id A with Project id C fails.
    String        funcname = "PM::makeSureIdsArentEqual: ";

    ResourceInfo  ri                    = project.getResourceInfoRef();

    if (           ri.getResourceId().equals ( ri.getId() ) ||
          ( !      ri.getResourceId().equals ( project.getId() )  
          ) 
    )  {
                
      String  fileToDelete = makePathname ( startDir, PROJECT_IDX );

      if ( ri.getResourceId().equals ( ri.getId() ) ) {
        System.out.println ( funcname + "Deleting " + fileToDelete + " because the ResourceId and ResourceInfoId are equal." );
      }
      else {
        System.out.println ( funcname + "Deleting " + fileToDelete + " because the ResourceId in ResourceInfo is " + ri.getResourceId() + 
                             " but the Project.idx thinks that its ProjectId is " + project.getId() 
                           );
      }

      // A failed delete is only logged; the method still returns null, so callers treat the
      // project as invalid either way.
      if ( ! new File ( fileToDelete ).delete() ) {
        System.out.println ( funcname + "For some reason, could not delete " + fileToDelete );
      }

      // Returning null signals to the caller that the folder no longer has a usable project.idx.
      project = null;

    }
    return project;
  }
  /** 
   * Determines if a file is a zipped file or not.
   *
   * @return              true is the file is zipped, else false
   */ 
  
  public static boolean inZipFormat ( String  filename ) {

    // Reports true only when the file exists and a ZipInputStream over it yields at least one
    // entry. A missing file, a file from which no entry can be read, or any I/O exception gives
    // false.
    if ( !( new File ( filename ) ).exists() ) {
      return false;
    }

    try {
      FileInputStream  fis = new FileInputStream  ( filename );
  
      ZipInputStream   zis = new ZipInputStream   ( fis );

      // Both streams are closed before each return, and errors from close are swallowed because
      // the answer is already known.
      if ( zis.getNextEntry() == null ) {
        try {
          zis.close();
        }
        catch ( Throwable t ) {
        }
        
        try {
          fis.close();
        }
        catch ( Throwable t ) {
        }

        return false;
      }
        
      try {
        zis.close();
      }
      catch ( Throwable t ) {
      }
        
      try {
        fis.close();
      }
      catch ( Throwable t ) {
      }

      return true;
    }
    catch ( Exception xcp ) {
      xcp.printStackTrace();
    }

    return false;

  }

  /** 
   * Converts an unzipped file to a zipped file 
   */

  public static void  convertFileToZipFormat  ( String  partName, String  filename ) {
    // Replaces a plain file with a zip holding one entry named partName. The whole file is read
    // into memory, written as a zip to a temporary file under the working directory's tmp folder,
    // the original is deleted and the temporary file renamed into its place. If that rename fails,
    // the in-memory bytes are written back so the original content returns unzipped. A missing
    // file returns quietly; other exceptions are printed and also leave the method without
    // rethrowing.
    String  funcname = "PM::convertFileToZipFormat: ";
    System.out.println ( funcname + "filename == " + filename );

    boolean        conversionSucceeded = false;
    
    File           tmpFile = null;
    FileInputStream       fis = null;
    File           origFile = null;
     String         origPath = null;

    ZipOutputStream          zos = null;
    
    try {
      origFile = new File ( filename );
      origPath = origFile.getPath();

      if ( !origFile.exists() ) {
        System.out.println ( funcname + "<<<<<<<<< " + origPath + " apparently does not exist.>>>>>>" );
        return;
      }

      (new File ( _appSettings.getWorkingDirectory() + File.separator + "tmp" )).mkdirs();

      // The temp file's prefix is the original name; File.createTempFile rejects prefixes shorter
      // than three characters with an exception, which lands in the catch below and leaves the
      // original untouched.
      tmpFile       = File.createTempFile ( origFile.getName(), ".cvt", new File ( _appSettings.getWorkingDirectory() + File.separator + "tmp" ) );

      fis   = new FileInputStream  ( origFile );

//    Reads the file's content into a byte array
    
      ByteArrayOutputStream  baos = new ByteArrayOutputStream  ( 1024 );  

      // Reads in 32767-byte chunks; read returns -1 at end of file, which ends the loop.
      byte[]  b   = new byte [ 32767 ];
      int     i;
                
      while ( ( i = fis.read ( b, 0, 32767 ) ) > 0 ) {
        baos.write ( b, 0, i );  
      }

      fis.close();
      
     
      zos             = new ZipOutputStream ( new FileOutputStream ( tmpFile ) );
      ZipEntry ze     = new ZipEntry ( partName );
      // The entry's size is the uncompressed length, taken from the buffered bytes.
      ze.setSize ( baos.size() ); 
            
      zos.putNextEntry ( ze );
      zos.write ( baos.toByteArray(), 0, baos.size() );  
      zos.closeEntry();
      zos.finish();

      zos.close();
      
      // File.renameTo does not portably replace an existing target, so the original is removed
      // first; from here until the rename succeeds the content lives only in baos.
      origFile.delete();
      if ( !tmpFile.renameTo ( origFile ) ) {
        System.out.println ( funcname + "<<<<<<<<< Could not rename " + tmpFile.getPath() + " to " + origFile.getPath() + ">>>>>>>" );
        // Rename failed after the original was deleted, so the buffered bytes are rewritten to the
        // original path to restore it unzipped.
        FileOutputStream  restoreFos = new FileOutputStream ( origFile );
        try {
          restoreFos.write ( baos.toByteArray(), 0, baos.size() );
        }
        finally {
          restoreFos.close();
        }
        return;
      }
      else {
        System.out.println ( funcname + "Succeeded for " + origFile.getPath() );
        conversionSucceeded = true;
        
      }
    }
    catch ( Exception xcp ) {
      xcp.printStackTrace();
      return;
    }
    finally {
      // These closes repeat earlier ones on the normal path; the empty catches make the repeats
      // harmless. After a successful rename tmpFile no longer exists at its old path, so the final
      // delete does nothing then.
      if ( fis != null ) {
        try {
          fis.close();
        }
        catch ( Exception xcpe ) {
        }
      }
      if ( zos != null ) {
        try {
          zos.close();
        }
        catch ( Exception xcpe ) {
        }
      }

      if ( tmpFile != null ) {
        tmpFile.delete();
      }
    }
    
  }

  /**
   * Constructs a special ResourceInfo for external resources (like http:// urls)
   * These ResourceInfos will be "faked" as children of the pseudo directory 
   * ResourceService.EXTERNAL_FOLDER_ID, with resourceId being the url itself.
   * 
   * @param  resourceId  the resourceId for the object, in this case, a valid external url
   */
  public static ResourceInfo createExternalResourceInfo( ObjectId resourceId ) throws ResioXcp {

    // Builds a ResourceInfo for a resource whose id is a URL. The filename is the text after the
    // last '/'; for example an id ending in /docs/map.png gives map.png, which also drives the
    // MIME type lookup. If there is no slash, or the only slash is at position 0, the whole string
    // is used as the filename.
    String  urlString = resourceId.toString();
    String  fileName  = urlString;

    int nameStartIdx = urlString.lastIndexOf('/');
    if( nameStartIdx > 0 ) {
      fileName = urlString.substring( nameStartIdx + 1 );
    }

    ResourceInfo resourceInfo = new ResourceInfo(fileName, urlString, "", "", "",
                                                 MIMETypeFileInfoMapper.getMIMEType(fileName, false));
    // The URL id becomes the resource id and the project id is set to the pseudo folder
    // EXTERNAL_FOLDER_ID, so such resources appear to live in that folder.
    resourceInfo.setNewResourceId(resourceId);
    resourceInfo.cacheProjectId( ResourceService.EXTERNAL_FOLDER_ID );

    return resourceInfo;
  }

  /*****************************************
   * Public Methods
   *****************************************/

  public static long _totalTimeUnzipping = 0;

  /**
   * Wraps the folder id and filter keys in a FolderTOCSerialized, passing the flag that asks it to
   * use its cached version.
   */
  public static FolderTOCSerialized getCachedFolderTOC ( ObjectId folderId, Vector filterKeys ) throws ResioXcp, IOException {

    return new FolderTOCSerialized ( folderId, filterKeys, 4, true  /* use cached version */ );

  }

  /**
   * _synchronizationForFolder maps a folder id to a lock object (the id itself); _mustRecache maps
   * a folder id to True once it has been marked.
   */
  private static Hashtable  _synchronizationForFolder = new Hashtable();
  private static Hashtable  _mustRecache = new Hashtable();

  /**
   * Marks a folder so its cached table of contents is rebuilt. The pathname is only for the log
   * line and falls back to "unknown!" when it cannot be resolved. Because the method is
   * synchronized on the class, the check-then-put that creates the lock object cannot race with
   * another call of this method.
   */
  public static synchronized void  markFolderForRecache ( ObjectId folderId, String  funcname ) {

    String  pathname = "unknown!";
    try {
      pathname = findPathname ( folderId );
    }
    catch ( Exception e ) {
    }
    log ( funcname + "has marked the folder " + folderId + " " + pathname + " for recaching, because this change affects the folder.", SharedInfo.getRequester() );
    if ( _synchronizationForFolder.get ( folderId ) == null ) {
      _synchronizationForFolder.put ( folderId, folderId );
    }

    // The lock object is stored only on first use, so later calls for an equal folder id
    // synchronize on that same object while setting the flag.
    synchronized ( _synchronizationForFolder.get ( folderId ) ) {
      _mustRecache.put ( folderId, True );
    } 
  }

  public static void  replaceResourceId ( ObjectId existingResourceId, ObjectId newResourceId )
         throws ResioXcp, DuplicateElementXcp, ItemNotFoundXcp {

    // Changes a folder's id everywhere it is recorded. Order matters: the Project is fetched first
    // while the old id still resolves, then the entries are rewritten, the project's own
    // ResourceInfo and id are updated, the cache is re-keyed, the project.idx is saved, and
    // finally the parent's listing of this child is updated and saved.
    String  funcname = "PM::replaceResourceId (" + existingResourceId + ", " + newResourceId + ")";
    System.out.println ( funcname );

    // Must run before replaceIdInResourceEntry: on a cache miss getProject resolves the path
    // through the entry for existingResourceId, which that call removes.
    Project  project = getProject ( existingResourceId );
    replaceIdInResourceEntry ( existingResourceId, newResourceId );

    ResourceInfo  cachedResourceInfo = project.getResourceInfoRef();
    cachedResourceInfo.setNewResourceId ( newResourceId );

    // The path is resolved with the new id, which works because the entry has already been moved
    // under newResourceId.
    String  folderPath = findPathnameNoXcp ( newResourceId );
    project.setIdToNewId ( newResourceId );
    // The cache is keyed by project id, so the old key is dropped and cacheProject re-adds the
    // project under its new id.
    _projectCache.removeObject ( existingResourceId );

    System.out.println ( funcname + " adding object to cache" );
    cacheProject ( project );
    saveProject ( folderPath, project, true );

    // The parent is read from the entry now stored under the new id; null means no parent entry
    // could be found, as for the root.
    ObjectId  parentFolderId = getParentIdNoXcp ( newResourceId );

    if ( parentFolderId != null ) {
      System.out.println ( funcname + "Updating ResourceInfo with newResourceId " + newResourceId +
                           " in parent Project pointed to by folderId " + parentFolderId );

      Project       parentProject = getProject ( parentFolderId );
      // The child is removed under its old key and re-added after its id changes, so the parent
      // Project keys it by the new id.
      ResourceInfo  resourceInfo  = parentProject.getResourceInfoRef ( existingResourceId );

      parentProject.removeResourceInfo ( existingResourceId );
      resourceInfo.setNewResourceId ( newResourceId );
      parentProject.addResourceInfoRef ( resourceInfo );

      String  parentFolderPath = findPathnameNoXcp ( parentFolderId );
      saveProject ( parentFolderPath, parentProject, true );
    }
    else {
      System.out.println ( funcname + "Note that getParentIdNoXcp (" + newResourceId +
                           ") return null, so there is no parent project whose ResourceInfo we can update for newResourceId " +
                           newResourceId );
    }

    // Prints the whole resource table after the change, for tracing.
    dumpResourceTable();
  }

  public static void  replaceIdInResourceEntry ( ObjectId existingResourceId, ObjectId newResourceId )
         throws DuplicateElementXcp {

    // Looks up the entry for the old id and delegates to the three-argument form.
    ResourceEntry re = getResourceEntry ( existingResourceId );
    replaceIdInResourceEntry ( re, existingResourceId, newResourceId );

  }

  public static void  replaceIdInResourceEntry ( ResourceEntry re, ObjectId existingResourceId, ObjectId newResourceId )
         throws DuplicateElementXcp {

    // The steps run in a fixed order: stamp the new id on the entry, remove the old key from table
    // and database, add the entry under the new key, repoint children, then patch the parent's
    // child list. updateResourceEntryChildren looks the entry up by the new id, so it only works
    // after addResourceEntry.
    re.setResourceId ( newResourceId );
    removeResourceEntry ( existingResourceId );
    addResourceEntry ( newResourceId, re );
    updateResourceEntryChildren ( existingResourceId, newResourceId );

    // Read after re-keying so the parent comes from the entry stored under newResourceId.
    ObjectId  parentFolderId = getParentIdNoXcp ( newResourceId );
    if ( parentFolderId != null ) {
      replaceChildIdInResourceEntry ( parentFolderId, existingResourceId, newResourceId );
    }

  }

  public static void  replaceChildIdInResourceEntry ( ObjectId resourceId, ObjectId existingChildId, ObjectId newChildId ) {

    // Swaps one child id for another in the parent's child list; other children keep their place.
    ResourceEntry re = getResourceEntry ( resourceId );
    re.replaceChildId ( existingChildId, newChildId );

  }

  private static void  updateResourceEntryChildren ( ObjectId existingId, ObjectId newResourceId ) {

    // Sets the parent id of each child entry in the table to the new id, then asks the database to
    // make the same change for rows still pointing at existingId.
    ResourceEntry  re = getResourceEntry ( newResourceId );
    Enumeration    e  = re.getChildIds();

    while ( e.hasMoreElements() ) {
      ObjectId       childId    = (ObjectId) e.nextElement();
      ResourceEntry  childEntry = getResourceEntry ( childId );
      childEntry.setParentId ( newResourceId );
    }

    updateResourceEntryChildrenInDb ( existingId, newResourceId );

  }

  /**
   * Walks up the parent chain starting at child and returns true if parent appears among its
   * ancestors. For C in B in A, isChildFolder(A, C) reads C's parent B, then B's parent A, and
   * returns true. The child itself is never compared, so isChildFolder(C, C) does not match on the
   * first step. The walk returns false when it reaches the root's null parent or an id with no
   * entry.
   */
  public static boolean  isChildFolder ( ObjectId parent, ObjectId child ) throws ResioXcp {

    ObjectId  parentId = child;

    do {
      ResourceEntry re = getResourceEntry ( parentId );
      if ( re == null ) {
        return false;
      }
      parentId = re.getParentId();
      if ( parent.equals ( parentId ) ) {
        return true;
      }
    } while ( parentId != null );

    return false;
  }

  /**
   * Returns null while the table has not been built by buildServerIdx. A table hit is returned
   * directly; on a miss the database is consulted and a found entry is stored in the table, so
   * later lookups stay in memory. With the database disabled, a miss returns null.
   */
  public static ResourceEntry  getResourceEntry ( ObjectId resourceId ) {

    if ( _resourceTable == null ) {
      return null;
    }

    String  funcname = "PM::getResourceEntry: ";
    ResourceEntry  re;

    synchronized ( _resourceTable ) {
      re = _resourceTable.get ( resourceId );
    }

    // Fall back on the database and keep what it returns in the table
    if ( re == null ) {
      // The database read happens outside the table lock so other threads are not held up during
      // the query; if two threads miss on the same id, each puts its result and the later put
      // stays.
      re = getResourceEntryFromDb ( resourceId );
      if ( re != null ) {
        synchronized ( _resourceTable ) {
          _resourceTable.put ( resourceId, re );
        }
      }
    }

    return re;
  }

  /**
   * True only when initResourceEntryDb opened the resource entry database.
   */
  public static boolean  isDbEnabled() {
    return _db != null;
  }

  /**
   * Dereferences _db directly, so callers need isDbEnabled to be true first.
   */
  public static ResultSet  getResourceEntriesFromDb() {
    return _db.getAllEntries();
  }

  private static ResourceEntry  getResourceEntryFromDb ( ObjectId resourceId ) {
    if ( _db != null ) {
      return _db.getResourceEntry ( resourceId );
    }
    return null;
  }

  private static void  removeResourceEntryFromDb ( ObjectId resourceId ) {
    if ( _db != null ) {
      _db.removeResourceEntry ( resourceId );
    }
  }

  /**
   * Without a database this reports success, so memory-only mode behaves like a successful insert.
   */
  private static boolean  addResourceEntryToDb ( ResourceEntry re ) throws DuplicateElementXcp {
    if ( _db != null ) {
      return _db.addResourceEntry ( re );
    }
    return true;
  }

  /**
   * Removes the entry from the database first, then from the table, and returns the table's
   * previous entry or null. While the table is not built, neither store is touched.
   */
  public static ResourceEntry  removeResourceEntry ( ObjectId resourceId ) {

    if ( _resourceTable == null ) {
      return null;
    }

    String  funcname = "PM::removeResourceEntry: ";
    removeResourceEntryFromDb ( resourceId );

    ResourceEntry  entry;
    synchronized ( _resourceTable ) {
      entry = _resourceTable.remove ( resourceId );
    }
    return entry;
  }

  /**
   * Stores re under resourceId after stamping that id onto it. The database insert runs first, so
   * a DuplicateElementXcp from it propagates before the table changes; a false result is only
   * logged and the table is still updated. The table put replaces any earlier entry under the same
   * key. Nothing happens while the table is not built.
   */
  public static void  addResourceEntry ( ObjectId resourceId, ResourceEntry re ) throws DuplicateElementXcp {

    if ( _resourceTable == null ) {
      return;
    }

    re.setResourceId ( resourceId );
    String  funcname = "PM::addResourceEntry: ";

    if ( !addResourceEntryToDb ( re ) ) {
      System.err.println ( funcname + "failed to add resource entry to db for " + re.toString() );
    }

    synchronized ( _resourceTable ) {
      _resourceTable.put ( resourceId, re );
    }
  }

  /**
   * Builds one line per table key, formatted as "id -> entry", and prints them together. Each
   * entry goes through getResourceEntry, so a missing one may be loaded from the database.
   */
  public static void  dumpResourceTable() {

    String        funcname = "PM::dumpResourceTable: ";
    StringBuffer  sbuf     = new StringBuffer();

    sbuf.append ( funcname + "The Resource Entry table now looks as follows:\n" );

    Enumeration  e = _resourceTable.getKeys();
    while ( e.hasMoreElements() ) {
      ObjectId       rid = (ObjectId) e.nextElement();
      ResourceEntry  re  = getResourceEntry ( rid );
      sbuf.append ( funcname + rid + " -> " + re.toString() + "\n" );
    }

    System.out.println ( sbuf.toString() );
  }

  /**
   * Delegates to the settings loaded in init; calling before init fails on the null settings.
   */
  public static String  getWorkingDirectory() {
    return _appSettings.getWorkingDirectory();
  }

  public static ResourceInfo  createProjectInFolder ( ObjectId parentFolderId, ResourceInfo resourceInfo,
                                                      ProjectAclInfo projectAclInfo ) throws ResioXcp {

    // Creates a subfolder with its project.idx under an existing folder and registers it there.
    // The parent path must resolve to a non-empty string, otherwise a ResioXcp carrying the parent
    // id is thrown. Added and modified times are set to the same instant. Returns the new
    // project's own ResourceInfo.
    String  funcname   = "PM::createProjectInFolder: ";
    String  parentPath = findPathname ( parentFolderId );

    if ( parentPath != null && !parentPath.equals ( "" ) ) {

      ExtDate  now = new ExtDate();
      resourceInfo.setTimeResourceModifiedRef ( now );
      resourceInfo.setTimeResourceAddedRef ( now );

      Project  parent = getProject ( parentFolderId );
      Project  project;

      // Locking the parent Project serializes folder creation with other code that synchronizes on
      // the same Project, such as addResourceInfoToFolder and saveProject; Java monitors are
      // reentrant, so those nested locks on the same object do not block.
      synchronized ( parent ) {
        project = createProjectOnDisk ( parentPath, resourceInfo, projectAclInfo );

        System.out.println ( funcname + "createProjectOnDisk returned with project == " + project );
        System.out.println ( funcname + "project.getId() == " + project.getId() );
        System.out.println ( funcname + "Mapping folderId " + project.getId() + " to pathname " +
                             makePathname ( parentPath, resourceInfo.getResourceName() ) );

        // Passing false makes the new ResourceEntry start as reindexed, so getProject will not run
        // a Reindexer on the freshly created folder.
        addResourceInfoToFolder ( parentFolderId, resourceInfo, false );
      }

      return project.getResourceInfoRef();
    }

    ResioXcp  resioXcp = new ResioXcp ( 1, parentFolderId.toString() );
    throw resioXcp;
  }

  /**
   * Writes ri into the Project that lists it and saves that Project. For the root, ri becomes the
   * root project's own ResourceInfo; otherwise the parent found from the resource's entry drops
   * the entry under oldResourceId and adds ri. Every failure, including a missing entry or parent,
   * is printed and swallowed.
   */
  public static void  replaceResourceInfo ( ResourceInfo ri, ObjectId oldResourceId ) {

    String    funcname          = "PM::replaceResourceInfo: ";
    ObjectId  resourceId        = ri.getResourceId();
    ObjectId  containerFolderId = null;
    Project   containerProject  = null;

    try {
      if ( resourceId.equals ( _rootFolderId ) ) {
        containerFolderId = _rootFolderId;
        containerProject  = getProject ( _rootFolderId );
        containerProject.setResourceInfoRef ( ri );
      }
      else {
        containerFolderId = getParentId ( resourceId );
        containerProject  = getProject ( containerFolderId );
        containerProject.removeResourceInfo ( oldResourceId );
        containerProject.addResourceInfoRef ( ri );
      }

      // debugFindPathname returns null instead of throwing when the path cannot be resolved.
      String  parentPathname = debugFindPathname ( containerFolderId );
      saveProject ( parentPathname, containerProject, true );
    }
    catch ( Throwable t ) {
      t.printStackTrace();
    }
  }

  /**
   * Passing ri's own id as the old id makes replaceResourceInfo rewrite the entry in place and
   * save the container.
   */
  public static void  syncResourceInfo ( ResourceInfo ri ) {
    replaceResourceInfo ( ri, ri.getResourceId() );
  }

  /**
   * The folder path is the parent path plus the resource name; saveProjectToNewDirectory throws if
   * a project.idx already exists there and creates only the last directory level.
   */
  public static Project  createProjectOnDisk ( String parentPath, ResourceInfo resourceInfo,
                                               ProjectAclInfo projectAclInfo ) throws ResioXcp {

    Project  project    = new Project ( resourceInfo, projectAclInfo );
    String   folderPath = makePathname ( parentPath, resourceInfo.getResourceName() );

    saveProjectToNewDirectory ( folderPath, project );
    return project;
  }

  /**
   * The two-argument form marks the new entry as needing reindexing.
   */
  public static void  addResourceInfoToFolder ( ObjectId folderId, ResourceInfo resourceInfo ) throws ResioXcp {
    addResourceInfoToFolder ( folderId, resourceInfo, true );
  }

  public static void  addResourceInfoToFolder ( ObjectId folderId, ResourceInfo resourceInfo, boolean needsReindexing )
         throws ResioXcp {

    // Records the folder id on the ResourceInfo, then, holding the folder Project's lock, replaces
    // any listing with the same resource id, rebuilds the resource entry under this folder and
    // saves project.idx. The thumbnail check runs after the lock is released.
    String  funcname = "PM::addResourceInfoToFolder: ";
    System.out.println ( funcname + "folderId == " + folderId );

    ObjectId  resourceId       = resourceInfo.getResourceId();
    String    resourceName     = resourceInfo.getResourceName();
    Project   containerProject = getProject ( folderId );

    resourceInfo.cacheProjectId ( folderId );

    synchronized ( containerProject ) {
      boolean  itemExisted = false;

      try {
        // Removing first lets the following add act as a replace; for a new item the
        // ItemNotFoundXcp is expected and ignored, and itemExisted only feeds the diagnostics
        // below.
        containerProject.removeResourceInfo ( resourceId );
        itemExisted = true;
      }
      catch ( ItemNotFoundXcp xcp ) {
      }

      try {
        containerProject.addResourceInfoRef ( resourceInfo );
        // deleteResourceEntry also unlinks the id from the parent recorded in the old entry, so
        // moving a resource between folders leaves no stale child link before the new entry is
        // added with folderId as parent.
        deleteResourceEntry ( resourceId );
        addResourceInfoEntry ( resourceInfo, folderId, needsReindexing );
      }
      catch ( DuplicateElementXcp xcp ) {
        System.out.println ( funcname + "Failed to add ResourceInfo for " + resourceName + " to folder " + findPathname ( folderId ) );
        xcp.printStackTrace();
        System.out.println ( funcname + "We shouldn't have gotten this exception." );
        if ( itemExisted ) {
          System.out.println ( funcname + "Apparently the resourceInfo existed and we deleted it before trying to re-add it." );
        }
        else {
          System.out.println ( funcname + "Apparently the resourceInfo never existed, so we should have been able to add it." );
        }
      }

      saveProject ( findPathname ( folderId ), containerProject, true );
    }

    checkForMissingThumbnail ( resourceInfo );
  }

  /**
   * Queues thumbnail generation for a resource that needs one. It applies only when the server
   * generates thumbnails and the MIME major type is exactly image, x-cmap or video, or the minor
   * type is pdf in any case; for example application/pdf qualifies through its minor type. The
   * resource's path must resolve, the file must exist, and the server must not already have a
   * thumbnail for it.
   */
  public static void  checkForMissingThumbnail ( ResourceInfo resourceInfo ) {

    if ( !_privServer.generateThumbnails() ) {
      return;
    }

    String    funcname   = "ProjectManager::checkForMissingThumbnail: ";
    ObjectId  resourceId = resourceInfo.getResourceId();
    MIMEType  mimeType   = resourceInfo.getResourceMIMETypeRef();

    if ( mimeType != null ) {
      String  majorType = mimeType.getMajorType();
      String  minorType = mimeType.getMinorType();

      if ( majorType != null && ( majorType.equals ( "image" ) || majorType.equals ( "x-cmap" ) ||
                                  majorType.equals ( "video" ) ||
                                  minorType != null && minorType.equalsIgnoreCase ( "pdf" ) ) ) {

        String  resourcePath = findResourcePathname ( resourceId );

        if ( resourcePath == null ) {
          if ( _debug ) {
            System.out.println ( funcname + "Not even a resource path exists yet for RID " + resourceId +
                                 " so we won't enqueue it for thumbnail generation." );
          }
        }
        else {
          File  f = new File ( resourcePath );

          if ( !f.exists() ) {
            if ( _debug ) {
              System.out.println ( funcname + "No resource exists yet for RID " + resourceId + " (" + resourcePath +
                                   ") so we won't enqueue it for thumbnail generation." );
            }
          }
          else if ( !_privServer.hasThumbnail ( resourceId ) ) {
            System.out.println ( funcname + "No thumbnail exists yet for RID " + resourceId + " with pathname " + resourcePath +
                                 " so we will enqueue it for thumbnail generation." );
            ThumbnailList.getInstance().addElement ( new ThumbnailElement ( resourceId ) );
          }
        }
      }
    }
  }

  /**
   * Removes a listing from a folder's Project and saves it; a missing listing is ignored. The
   * ResourceEntry for the id is not touched here.
   */
  public static void  deleteResourceInfoFromFolder ( ObjectId folderId, ObjectId resourceId ) throws ResioXcp {

    String  funcname = "PM::deleteResourceInfoFromFolder: ";
    System.out.println ( funcname + "folderId == " + folderId );

    Project  containerProject = getProject ( folderId );
    if ( containerProject == null ) {
      return;
    }

    synchronized ( containerProject ) {
      try {
        containerProject.removeResourceInfo ( resourceId );
      }
      catch ( ItemNotFoundXcp xcp ) {
      }
      saveProject ( findPathname ( folderId ), containerProject, true );
    }
  }

  public static Project  getProject ( ObjectId folderId ) throws ResioXcp {
    // Reindexing is requested only once the server index is built, because _initializedServerIdx
    // is passed as the reindex flag.
    return getProject ( folderId, _initializedServerIdx );
  }

  public static Project  getProject ( ObjectId folderId, boolean reindex ) throws ResioXcp {
    // Uses the cache unless a caller asks otherwise through the three-argument form.
    return getProject ( folderId, reindex, true );
  }

  /**
   * Returns the Project of a folder. A null id throws NullPointerException. With useCache the
   * cached Project is tried first; otherwise, or on a miss, the path is resolved from the resource
   * entries and project.idx is defrosted, which also caches it. An unresolvable path throws a
   * ResioXcp carrying the folder id. When reindex is set, the folder is reindexed at most once per
   * ResourceEntry, guarded by the entry's reindexed flag; a reindex failure is logged, the flag
   * stays false so a later call retries, and the Project is still returned.
   */
  public static Project  getProject ( ObjectId folderId, boolean reindex, boolean useCache ) throws ResioXcp {

    String  funcname = "PM::getProject: ";

    if ( folderId == null ) {
      System.out.println ( funcname + ": folderId can't be null. Throw NullPointerException." );
      throw new NullPointerException ( funcname + ": folderId" );
    }

    Project  project = null;
    if ( useCache ) {
      project = (Project) _projectCache.getObject ( folderId );
    }

    String  folderPath = null;

    if ( project == null ) {
      folderPath = findPathname ( folderId );
      if ( _debug ) {
        System.out.println ( "getProject: " + folderId + " findPathname returned " + folderPath );
      }
      if ( folderPath == null ) {
        ResioXcp  resioXcp = new ResioXcp ( 6, folderId.toString() );
        throw resioXcp;
      }
      project = defrostProject ( folderPath );
    }
    else if ( _debug ) {
      System.out.println ( "getProject " + folderId + " found cached project" );
    }

    // Reindex the folder lazily the first time it is asked for
    if ( reindex ) {
      // Prints a stack trace as a marker when reindexing is asked for before the server index
      // exists; execution continues normally.
      if ( !_initializedServerIdx ) {
        new Exception().printStackTrace();
      }

      ResourceEntry  re = getResourceEntry ( folderId );

      if ( re == null ) {
        System.err.println ( funcname + "No resourceEntry found for " + folderId + ", not reindexing" );
      }
      else {
        // Locking the entry means only one thread reindexes a given folder; others wait and then
        // find the flag already set.
        synchronized ( re ) {
          if ( !re.isReindexed() ) {
            // folderPath is still null when the Project came from the cache, so the path is
            // resolved only when needed.
            if ( folderPath == null ) {
              folderPath = findPathname ( folderId );
            }
            System.out.println ( "reindexing " + folderPath );

            Reindexer  reindexer = new Reindexer ( folderPath, project );
            try {
              reindexer.reindex ( false );
              re.setReindexed ( true );
              // Persists the reindexed flag to the database when one is in use.
              updateResourceEntryInDb ( re );
            }
            catch ( Throwable t ) {
              System.err.println ( funcname + "Problem reindexing folder " + folderPath );
              t.printStackTrace();
            }
          }
        }
      }
    }

    return project;
  }

  private static void  updateResourceEntryChildrenInDb ( ObjectId existingId, ObjectId newResourceId ) {
    if ( _db != null ) {
      _db.updateResourceEntryChildren ( existingId, newResourceId );
    }
  }

  /**
   * Entries with a null parent, such as the root, are not written back to the database.
   */
  private static void  updateResourceEntryInDb ( ResourceEntry re ) {
    if ( _db != null && re.getParentId() != null ) {
      _db.updateResourceEntry ( re );
    }
  }

  /**
   * Returns the root project's own ResourceInfo after setting its size from the Project, so the
   * cached ResourceInfo is updated on each call.
   */
  public static ResourceInfo  getRootResourceInfo() throws ResioXcp {

    Project                    project = getProject ( getRootFolderId() );
    ResourceInfo               ri      = project.getResourceInfoRef();

    ri.setResourceSize ( project.getSize() );

    return ri;

  }

  /**
   * Resolves a resource id to its ResourceInfo. The root gets the root ResourceInfo with its size;
   * a URL id gets a newly built external ResourceInfo; any other id is looked up in the Project of
   * the parent named by its entry. A missing entry, a null parent or an id absent from the parent
   * Project throws a ResioXcp carrying the resource id, after printing diagnostics.
   */
  public static ResourceInfo  getResourceInfo ( ObjectId resourceId ) throws ResioXcp {

    String                     funcname = "PM::getResourceInfo: ";
    
    if ( resourceId.equals ( getRootFolderId() ) ) {
      return getRootResourceInfo();
    }

    if ( IOUtils.isURL ( resourceId ) ) {
      return createExternalResourceInfo ( resourceId );
    }

    ObjectId      folderId = getParentId ( resourceId );

    // getParentId already throws when there is no entry, so null here means an entry exists but
    // has no parent while the id is not the root id.
    if ( folderId == null ) {
      System.out.println ( funcname + "Failed to find parent folderId for resourceId " + resourceId +
                           ". Here is the RE table right now:" );
      dumpResourceTable();
      throw new ResioXcp ( 39, resourceId.toString() );
    }

    Project                    project = getProject ( folderId );

    try {
      ResourceInfo             ri = project.getResourceInfoRef ( resourceId );

      if ( ri.isProject() ) {
      }

      return ri;
    }
    catch ( ItemNotFoundXcp xcp ) {

      // Before throwing, every key and every listed ResourceInfo of the parent Project is printed
      // so the mismatch between keys and ids can be traced.
      ResioXcp                   resioXcp = new ResioXcp ( 39, resourceId.toString() );

      System.out.println ( funcname + "Could not find ResourceInfo keyed by " + resourceId + " in Project of folder " +
                           ProjectManager.findPathnameNoXcp ( folderId )
                         );

      System.out.println ( funcname + "Here are the keys to the ResourceInfos: " );

      Enumeration  e = project.getResourceInfoKeys();
      String       objectId;

      while ( e.hasMoreElements() ) {
        objectId = (String) e.nextElement();
        System.out.println ( funcname + objectId );
      }
      
      System.out.println ( funcname + "Here are the ResourceInfos: " );

      e = project.getResourceInfoRefs();

      ResourceInfo             ri;

      while ( e.hasMoreElements() ) {
        ri = (ResourceInfo) e.nextElement();
        System.out.println ( funcname + ri.getResourceName() + " ri.getResourceId == " + ri.getResourceId() + " ri.getId() == " + ri.getId() );
      }

      throw resioXcp;
    }

  }   

  /** 
   * Returns the ResourceInfo of a folder.
   *
   * @param  folderPath  the path to the folder
   * @return resourceInfo the ResourceInfo for the specified folder.
   */
  public static ResourceInfo  getResourceInfoFromFolder ( String  folderPath ) throws ResioXcp {

    // Reads the folder's project.idx through defrostProject rather than looking in the cache; the
    // result is cached as a side effect.
    Project                    project = null;

    project = defrostProject ( folderPath );
    if ( project == null ) {
      return null;
    }
    return project.getResourceInfoRef();

  }

  /** 
   * Returns the id of a folder
   *
   * @param  folderPath  the path to the folder
   * @return the id for the specified folder.
   */
  public static ObjectId  getFolderIdFromFolder ( String  folderPath ) throws ResioXcp {

    // Also defrosts from disk; init uses this to learn the root id, and deleteFolderRecursively
    // uses it to find a folder's id.
    Project                    project = null;

    project = defrostProject ( folderPath );

    if ( project == null ) {
      return null;
    }

    return project.getId();

  }

//
// Moves the folder into a scratch directory and deletes it there in the background.
//
  public static boolean  scheduleForDelete( ObjectId  folderId ) throws ResioXcp {

    // Removes a folder by renaming it into a scratch directory and deleting that in the
    // background. The root is refused with a ResioXcp. Returns whether the rename succeeded; only
    // then are the folder's listing in its parent and its resource entries removed. If the folder
    // is already absent on disk the rename is skipped and the cleanup still proceeds. On failure,
    // when the scratch name is free, problem tokens on the original path are reported.
    String                    funcname = "PM::scheduleForDelete: ";

    System.out.println ( funcname + " folderId == " + folderId );

    if ( folderId.equals ( getRootFolderId() ) ) {
      ResioXcp                resioXcp = new ResioXcp ( 28, folderId.toString() );
      throw resioXcp;
    }

    String                    folderPath = findPathname ( folderId );
    File                      origDir    = new File ( folderPath );

    File scratchDir = WriteInfo.createTmpDir ( origDir.getName() );

    boolean  renameSucceeded  = true;
    boolean  tmpDirWasDeleted = true;

//
// The scratch directory has to be gone for the rename to succeed.
//
    if ( origDir.exists() ) {
      System.out.println ( funcname + "Trying to rename " + origDir.getAbsolutePath() + " to " + scratchDir.getAbsolutePath() );

      // File.delete removes a directory only when it is empty, so a leftover populated scratch
      // directory makes the following rename fail.
      if ( ! scratchDir.delete() ) {
        System.out.println ( funcname + "This rename won't work because " + scratchDir.getAbsolutePath() + " still exists, even though I had tried to delete it. Maybe there is a permissions problem?" );
        tmpDirWasDeleted = false;
      }
      renameSucceeded = origDir.renameTo ( scratchDir );
    }

    System.out.println ( funcname + "renameSucceeded == " + renameSucceeded );

    if ( renameSucceeded ) {

// Remove the resourceId from the parent container folder Project.
    
      removeResourceIdFromContainerFolder ( folderId );

      // Runs after removeResourceIdFromContainerFolder, which needs this folder's entry to find
      // its parent; the folder's entry and those of all descendants are then removed by following
      // child ids.
      deleteResourceEntryRecursively ( folderId );

      Runnable  r = _privServer.getRecursiveDirectoryDeletion ( scratchDir.getAbsolutePath() );
      
      // The cleanup runs on its own thread, so this method returns before the files are actually
      // gone.
      new Thread ( r, "ProjectManager-TempFileCleanup" ).start();
    }
    else {

      System.out.println ( funcname + "Failed to rename " + origDir.getAbsolutePath() + " to " + scratchDir.getAbsolutePath() );

      if ( scratchDir.exists() ) {
        System.out.println ( funcname + "The rename of " + origDir.getAbsolutePath() + " to " + scratchDir.getAbsolutePath() + " probably failed because that name already exists." );
        if ( tmpDirWasDeleted ) {
          System.out.println ( funcname + "I didn't expect this because I had just deleted " + scratchDir.getAbsolutePath() );
        }
        else {
          System.out.println ( funcname + "This is what we expected because we couldn't successfully delete " + scratchDir.getAbsolutePath() );
        }
      }
      else {

        // With the scratch name free, the failure is put down to open files, so tokens held on the
        // original path are reported.
        ResourceTokenManager.getInstance().reportProblemTokensByPathname ( origDir.getAbsolutePath() );

      }
    }

    return renameSucceeded;
  }

  /** 
   * Deletes a folder recursively and drops the resource entries of its contents.
   *
   * @param  startDir   the folder to start at
   * @return true is the folder and its contents were successfully deleted 
   */
  public static boolean  deleteFolderRecursively ( String  startDir ) {

    // Deletes a directory tree depth first and drops the resource entries of what it held. Unless
    // the path contains ".svn", the folder id and its Project's listing are read first; if that
    // fails, only files are deleted. The walk stops at the first file or subfolder it cannot
    // delete and returns false, leaving what was already removed. On success the folder's cached
    // Project and its own entry are dropped.
    String                               funcname = "PM::deleteFolderRecursively: ";
    System.out.println(funcname + "(" + startDir + ")" );

    String[]                             list;
    ObjectId    folderId = null;
    Enumeration                          e       = null;

    File                                 fStartDir        = new File ( startDir );

    // The test is a substring check on the whole path, so any directory whose path contains .svn
    // anywhere skips the Project lookup.
    if ( startDir.indexOf(".svn") == -1 ) { // this directory is not a .svn dir 
        try {
              folderId = getFolderIdFromFolder ( startDir );
            }
            catch ( Throwable t ) {
              System.out.println ( funcname + "Couldn't get folder Id from directory " + startDir );
              t.printStackTrace();
            }

            try {
              // If the id lookup failed, folderId is null and getProject throws
              // NullPointerException, which is caught here and leaves e null.
              Project project = getProject ( folderId );
              e               = project.getResourceInfoRefs();

            }
            catch ( Throwable t ) {
              System.out.println ( funcname + "(" + startDir + ") Could not obtain the Project object for folderId " + folderId );
              System.out.println ( funcname + "Here is the stack trace." );
              t.printStackTrace();
            }
    
    }       
    list =  fStartDir.list();

    for ( int i=0; i<list.length; i++ ) {

      String candidateName = startDir + File.separator + list[i];

      File candidate = new File ( candidateName );

      if ( candidate.isDirectory() ) {
        System.out.println ( funcname + candidateName + " is a directory; so delete it recursively.");

        if ( ! deleteFolderRecursively ( candidateName ) ) {
          System.out.println ( funcname + "(" + startDir + ") failed to delete directory " + candidateName );
          return false;
        }
      }
      else {
        System.out.println ( funcname + candidateName + " is just a file; so just delete it.");

        if ( ! candidate.delete() ) {
          System.out.println ( funcname + "(" + startDir + ") failed to delete file " + candidateName );
          return false;
        }
      }
    
    }

    if ( e != null ) {
        while ( e.hasMoreElements() ) {
            ResourceInfo ri = (ResourceInfo) e.nextElement();
            // Only non-folder entries are removed here; each subfolder removes its own entry
            // inside its recursive call.
            if ( ri.isProject() == false ) deleteResourceEntry ( ri.getResourceId() );
        }

    }

    boolean  success = fStartDir.delete();

    if ( success ) {
      if ( folderId != null ) {
        _projectCache.removeObject ( folderId );
        deleteResourceEntry ( folderId );
      }
    }
    else {
      System.out.println ( funcname + "(" + startDir + ") failed to delete " + startDir  );
    }

    return success;
  }

  /**
   * Writes a Project into a folder that must not have a project.idx yet; if one exists a ResioXcp
   * is thrown. A missing folder is created with mkdir, which makes only the last level, so the
   * parent must exist. If saving fails, a folder created by this call is deleted again before the
   * exception is rethrown.
   */
  public static void  saveProjectToNewDirectory ( String  folderPath, Project project ) throws ResioXcp {

    boolean  createdFolder = false;

    String   projectPath   = makeProjectPath ( folderPath );
    File     f             = new File ( projectPath );

    if ( f.exists() ) {
      ResioXcp resioXcp = new ResioXcp ( 26, folderPath );
      throw resioXcp;
    }

    File fFolder = new File ( folderPath );
    if ( !fFolder.exists() ) {
      if ( !fFolder.mkdir() ) {
        ResioXcp resioXcp = new ResioXcp ( 13, folderPath );
        throw resioXcp;
      }
      else {
        createdFolder = true;
      }
    }

    try {
      saveProject ( folderPath, project, true );
    }
    catch ( ResioXcp xcp ) {

      if ( createdFolder ) {
        fFolder.delete();
      }

      throw xcp;
    }

  }

  /**
   * Principal from the first successful LDAP login for the root folder account; later
   * createEmptyProject calls reuse it without logging in again.
   */
  private static Principal _ldapAdmin = null;
  public static Project  createEmptyProject ( String  folderPath ) throws ResioXcp {

    // Creates and saves a Project for an existing folder, named after the folder's last path
    // element and holding placeholder description and owner strings. On a local server the default
    // ACL is used. On a remote server with LDAP support the LDAP root principal is given admin
    // with inheritance; if LDAP is unsupported or its setup throws ResioXcp, the root folder
    // account and password get admin with inheritance instead.
    String                     funcname = "PM::createEmptyProject: ";

    System.out.println ( funcname + "folderPath == " + folderPath );

    File                                 dir = new File ( folderPath );
    String                               projectName = dir.getName();

    System.out.println ( funcname + "Creating a new project with name " + TextUtils.quote(projectName) );
    
    ProjectAclInfo          projectAclInfo = null;

    if ( !_privServer.isRemote() ) {
      projectAclInfo  = ProjectAclInfo.createDefaultProjectAclInfo();  
    }
    else {
      if ( Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP) ) {
        try {
          if ( _ldapAdmin == null ) {
            _ldapAdmin = Authentication.authenticateUser ( _privServer.getLdapRootFolderAccount(), _privServer.getLdapRootFolderPassword() );
          }
          projectAclInfo = new ProjectAclInfo();

          Vector perms = new Vector();
          perms.add ( "admin" );

          projectAclInfo.addEntry ( _ldapAdmin, perms );
          projectAclInfo.setInherit ( true );
        }
        catch ( ResioXcp resioXcp ) {
          System.out.println ( "createEmptyProject: problem creating LDAP projectAclInfo for " + folderPath + ", will fall back to using plain root folder admin" );
          resioXcp.printStackTrace();
        }
      }
      if ( projectAclInfo == null ) {
          projectAclInfo = new ProjectAclInfo ( _privServer.getRootFolderAccount(), _privServer.getRootFolderPassword(), "admin", true );
      }
    } 

    Project newProject = new Project ( projectName, "An artificially created project." ,"unknown", "unknown", new ExtDate(), projectAclInfo );

    System.out.println ( funcname + "Calling saveProject for folder path " + TextUtils.quote(folderPath) );
//
// Save the project.idx
    saveProject ( folderPath, newProject, true );
    return newProject;
  }

  /** 
   * Defrosts/unserializes a project.idx file into a Project object
   *
   * @param  folderPath   the folder containing the project.idx file
   *
   * @return a project object
   */
  public static Project  defrostProject ( String  folderPath ) throws ResioXcp {

    // Checks that folderPath exists and is a directory, throwing a different ResioXcp for each
    // case, then reads its project.idx.
    String                               funcname = "PM::defrostProject: ";

    if ( _debug ) {
      System.out.println ( funcname + "(" + folderPath + ")" );
    }

		File f = new File ( folderPath );

		if ( !f.exists() ) {
      ResioXcp  resioXcp = new ResioXcp ( 2, folderPath );
      resioXcp.printStackTrace();
      throw resioXcp;
    }

		if ( !f.isDirectory() ) {
			throw new ResioXcp ( 8, folderPath );
		}

		String projectIdxPath = makeProjectPath ( folderPath );

    return defrostProjectFromPath ( projectIdxPath );

  }

  public static Project  defrostProjectFromPath ( String  projectFilePath ) throws ResioXcp {

    // Reads a Project from a project.idx file. A missing file, a failure to open it and a failure
    // to deserialize each throw their own ResioXcp; the stream is closed in every case. After
    // loading, the server id and project id are stamped on the project's own ResourceInfo and on
    // each listed child, and the Project is cached under its id.
    String                               funcname = "PM::defrostProjectFromPath: ";

		InputStream                          is = null;
    SerializingObjectDefroster           sdefroster = null;

		if ( !( new File ( projectFilePath ) ).exists() ) {
			System.out.println ( funcname + "Throwing a ResioXcp (PROJECT_IDX_NOT_FOUND) for " + projectFilePath );

			ResioXcp resioXcp = new ResioXcp ( 3, projectFilePath );
			throw resioXcp;
		}

    if ( _debug ) {
		  System.out.println ( funcname + "Found " + projectFilePath );
    }

    if ( _debug ) {
      System.out.println ( funcname + "Calling the Serialization Defroster on " + projectFilePath );
    }

    Project project = null;

		try {
			is =  new BufferedInputStream ( new FileInputStream ( projectFilePath ) );
	       	sdefroster = new SerializingObjectDefroster ( is );
		}
		catch ( Exception xcp ) {

			if ( is != null ) {
				try {
					is.close();	
				} 
				catch ( java.io.IOException ex ) { 
					// don't do anything cause we are already throwing this exception anyway 
				}
			}

			ResioXcp resioXcp = new ResioXcp ( 4, projectFilePath );
			throw resioXcp;

		}

    try {
            // The stream is closed in the finally block below even when loading fails.
            project = (Project) sdefroster.loadObject();
    }
    catch ( Exception xcp ) {
        xcp.printStackTrace();
		System.out.println ( funcname + "defroster failed in directory " + projectFilePath + ")" );

        ResioXcp resioXcp = new ResioXcp ( 5, projectFilePath );

		throw resioXcp;

    }
    finally {
            try {
                is.close();
            }
            catch ( Exception e ) {
            }
    }

    ObjectId id = project.getId();

    if ( _debug ) {
      System.out.println ( funcname + projectFilePath + " project.getId() == " + id );
    }

    ObjectId serverId = _privServer.getServerId();

    Enumeration                e = project.getResourceInfoRefs();
    ResourceInfo               ri = project.getResourceInfoRef();

    ri.cacheServerId ( serverId );
    ri.cacheProjectId ( id );

		  while ( e.hasMoreElements() ) {
          ri = (ResourceInfo) e.nextElement();

				  ri.cacheProjectId ( id );
				  ri.cacheServerId ( serverId );
		  }

    cacheProject ( project );

		return project;

  }

  /**
   * Reads a Project like defrostProjectFromPath but prefers the cache: if a Project with the same
   * id is already cached, that instance is returned and the one just read is discarded. Otherwise
   * only the project id, not the server id, is stamped on the ResourceInfos before caching. It
   * checks that the folder exists but not that it is a directory.
   */
  public static Project  defrostProjectStandalone ( String  folderPath ) throws ResioXcp {

    String                               funcname = "PM::defrostProjectStandalone: ";

		InputStream                          is = null;
    SerializingObjectDefroster           sdefroster = null;

		if ( !( new File ( folderPath ) ).exists() ) {

			ResioXcp resioXcp = new ResioXcp ( 2, folderPath );
      resioXcp.printStackTrace();
			throw resioXcp;

		}
		
    String  projectIdxPath = folderPath + File.separator + PROJECT_IDX;

		if ( !( new File ( projectIdxPath ) ).exists() ) {

			System.out.println ( funcname + "Throwing a ResioXcp (PROJECT_IDX_NOT_FOUND) for " + projectIdxPath );

			ResioXcp resioXcp = new ResioXcp ( 3, projectIdxPath );
			throw resioXcp;
		}

    Project project = null;

		try {
			is =  new BufferedInputStream ( new FileInputStream ( projectIdxPath ) );
		    sdefroster = new SerializingObjectDefroster ( is );
		}
		catch ( Exception xcp ) {

			if ( is != null ) {
				try {
					is.close();	
				} 
				catch ( java.io.IOException ex ) { 
					// don't do anything cause we are already throwing this exception anyway 
				}
			}

			ResioXcp resioXcp = new ResioXcp ( 4, projectIdxPath );
			throw resioXcp;

		}
  	
    try {
      project = (Project) sdefroster.loadObject();
    }
    catch ( Exception xcp ) {
        xcp.printStackTrace();
				System.out.println ( funcname + "defroster failed in directory " + projectIdxPath + ")" );

        ResioXcp resioXcp = new ResioXcp ( 5, projectIdxPath );

				throw resioXcp;

    }
    finally {
          try {
              is.close();
          }
          catch ( Exception e ) {
          }
    }

    ObjectId id = project.getId();

		Project  cachedProject = (Project) _projectCache.getObject ( id );
		if ( cachedProject != null ) {


			Enumeration                e = cachedProject.getResourceInfoRefs();
			ResourceInfo               ri;

			while ( e.hasMoreElements() ) {

				ri = (ResourceInfo) e.nextElement();

			}

			return cachedProject;

		}

		Enumeration                e = project.getResourceInfoRefs();
		ResourceInfo               ri = project.getResourceInfoRef();

    ri.cacheProjectId ( id );

		while ( e.hasMoreElements() ) {

			ri = (ResourceInfo) e.nextElement();
			ri.cacheProjectId ( id );

		}

    System.out.println ( funcname + " adding object to cache" );
    cacheProject ( project );
    
		return project;

  }
  
  public static void  cacheProject  ( Project  p ) {

    // Cached under the Project's own id, which is also the folder id getProject looks up.
    _projectCache.addObject ( p.getId(), p );

  }    

  public static void  removeFromCache ( ObjectId  projectId ) {

	  _projectCache.removeObject ( projectId );

  }

  /** 
   * Deletes the project.idx file of a folder
   *
   * @param  folderPath   the location of the folder
   */

  public static void deleteProject ( String folderPath ) throws ResioXcp {

		// Removes only the folder's project.idx; the result of delete is ignored and the folder
		// itself stays.
		boolean createdFolder = false;

    String   projectPath   = makeProjectPath ( folderPath );
    File     f             = new File ( projectPath );

		f.delete();

  }

  /** 
   * Writes a project serialized on disk (project.idx) in its destination directory.
   *
   * @param  folderPath   the location of the directory
   * @param  project      the Project object to serialize.
   */

  public static void  saveProject ( String  folderPath, Project project, boolean saveAsNew ) throws ResioXcp {

    // Serializes a Project into folderPath/project.idx. Holding the Project's lock, it writes to
    // .project.idx, then deletes the old project.idx and renames the temporary file into place.
    // Before writing, server and project ids are stamped on every ResourceInfo and missing added
    // or modified times are filled. saveAsNew selects saveObjectAsNew over saveObject on the
    // freezer. Failures to open or write throw a ResioXcp and delete the temporary file; failures
    // to delete or rename are only logged.
    String                               funcname = "PM::saveProject: ";
    System.out.println ( funcname + "(" + folderPath + ")" );

    String                               projectIdxPath = makeProjectPath   ( folderPath );
    String                               tmpfilePath    = null;
    
    synchronized ( project ) {

      File             tmpfile        = null;

      tmpfile        = new File ( makeTmpProjectPath ( folderPath ) );
      
      tmpfilePath    = tmpfile.getAbsolutePath();

      System.out.println ( funcname + "We'll save to " + tmpfilePath + " and then rename it to " + projectIdxPath );

      FileOutputStream                     fos = null;
      SerializingObjectFreezer             sfreezer = null;

      try {
          fos = new FileOutputStream ( tmpfile );
          sfreezer = new SerializingObjectFreezer ( fos );
      }
      catch ( Exception xcp ) {

  		    xcp.printStackTrace();

  				System.out.println ( funcname + "Failed to serialize the Project to tmpfile " + tmpfilePath );

  				ResioXcp resioXcp = new ResioXcp ( 16, projectIdxPath );

          // If the FileOutputStream never opened, fos is null and the exception from close is
          // swallowed by the empty catch.
          try {
              fos.close();
          }
          catch ( Exception e ) {
          }
          try {
              tmpfile.delete();
          }
          catch ( Exception e ) {
          }

			    throw resioXcp;
		  }


      System.out.println ( funcname + "Successfully opened tmpfile " + tmpfilePath );


      ObjectId serverId = _privServer.getServerId();
      ObjectId projectId = project.getId();

      ResourceInfo   ri = project.getResourceInfoRef();
            ri.cacheServerId ( serverId );
          ri.cacheProjectId ( projectId );

      Enumeration    e = project.getResourceInfoRefs();

      if ( e.hasMoreElements() ) {
        while ( e.hasMoreElements() ) {
          ri = (ResourceInfo) e.nextElement();
          ri.cacheServerId   ( serverId  );
          ri.cacheProjectId  ( projectId );
          // A child with neither time gets both set to the same instant; one with only an added
          // time gets that as its modified time.
          if ( ri.getTimeResourceAddedRef() == null ) ri.setTimeResourceAddedRef ( new ExtDate() );
          if ( ri.getTimeResourceModifiedRef() == null ) ri.setTimeResourceModifiedRef( ri.getTimeResourceAddedRef() );
        }
      }

  		try {

        if ( saveAsNew ) {
    			sfreezer.saveObjectAsNew ( project );
        }
        else {
    			sfreezer.saveObject ( project );
        }
  		}
  		catch ( FreezeXcp xcp ) {

            xcp.printStackTrace();

  			System.out.println ( funcname + "Failed to save Project to " + tmpfilePath );

  			ResioXcp resioXcp = new ResioXcp ( 15, folderPath );

  		    try {
  		        tmpfile.delete();
  		    }
  		    catch ( Exception e1 ) {
  		    }

  			throw resioXcp;
  		}
  		finally {
  		        try {
      		        fos.close();
  		        }
          		catch ( Exception e1 ) {
          		}
  		}
  		
  		System.out.println ( funcname + "Successfully saved Project to " + tmpfilePath );
    
      // The temporary file must exist for the replace step; otherwise the old project.idx is left
      // as it was.
      if ( tmpfile.exists() ) {

          File            projectIdxFile = new File ( projectIdxPath );

          // File.renameTo does not portably overwrite an existing target, so the old file is
          // deleted first; if that delete fails the old project.idx stays and the temporary file
          // is left beside it.
          if ( projectIdxFile.exists() && !projectIdxFile.delete() )  {
                  System.out.println ( funcname + "Failed to delete " + 
                                       makeProjectPath ( folderPath ) + 
                                       " so cannot rename " + 
                                       tmpfilePath + 
                                       " to " + 
                                       makeProjectPath ( folderPath ) 
                                     ); 
          }
          else {
                  System.out.println ( funcname + "Successfully deleted " + projectIdxPath + " or it didn't exist; now rename " + tmpfilePath + " to " + projectIdxPath );
                  if ( tmpfile.renameTo ( projectIdxFile ) ) {

                      System.out.println ( funcname + "Successfully renamed " + tmpfilePath + " to " + projectIdxPath );

                  }
                  else {
                      System.out.println ( funcname + "BAD ERROR: Failed to rename " + tmpfilePath + " to " + projectIdxPath + " and now the project.idx no longer exists!" );
                  }
          }

      }

    }

    if ( _debug ) {
      System.out.println ( funcname + "saved project " + folderPath );
    }

  }

/**
 * Makes a full pathname out of two pieces
 * @param   directoryPath   pathname for the enclosing directory
 * @param   filename        name of the item itself
 *
 * @return String           path to the object
 */

  public static String makePathname ( String directoryPath, String filename ) {

    // Joins the parts with the platform separator and passes the result through
    // AccentComposer.composeAccents, so every path built here is normalized the same way.
    String pathname = directoryPath + File.separator + filename ;
    return AccentComposer.composeAccents ( pathname );

  }

/**
 * Makes a full pathname out of two pieces and an extension
 *
 * @param   directoryPath   pathname for the enclosing directory
 * @param   pathname        pathname of the item itself, without extension
 * @param   extension       extension to add onto the pathname
 *
 * @return String           path to the object
 */

  public static String makePathname ( String directoryPath, String pathname, String extension ) {

    // The extension is appended with no separator, so it should carry its own dot: ("/d", "a",
    // ".txt") gives "/d/a.txt". An extension equal to File.separator is dropped, so on Unix ("/d",
    // "a", "/") gives "/d/a".
    String outputPathname = directoryPath + File.separator + pathname;

    if ( !extension.equals ( File.separator ) ) {
      outputPathname = outputPathname + extension ;
    }

    return AccentComposer.composeAccents ( outputPathname );

  }

/**
 * Gets the path to the project.idx file of a given directory
 *
 * @param  folderPath   the location of the directory
 *
 * @return the location of the project.idx file
 */

	public static String makeProjectPath ( String folderPath ) {

    // For example "/srv/x" gives "/srv/x/project.idx".
    return makePathname ( folderPath, PROJECT_IDX );

  }

/**
 * Gets the path to the temporary .project.idx file of a given directory
 *
 * @param  folderPath   the location of the directory
 *
 * @return the location of the temporary project file
 */


	public static String makeTmpProjectPath ( String folderPath ) {

    // For example "/srv/x" gives "/srv/x/.project.idx", the file saveProject writes before
    // renaming it.
    return makePathname ( folderPath, "." + PROJECT_IDX );

  }

/*
 * Private methods
 */

	private static boolean projectExists ( String folderPath ) {

		// True when the folder already holds a project.idx.
		return ( new File ( makeProjectPath ( folderPath ) ) ).exists();

  }

/**
 * Renames a resource on disk inside its container folder and updates its resource entry.
 */

  public static void  rename ( Project containerProject, 
                               ObjectId    containerFolderId, 
                               ObjectId    resourceId,
                               ResourceInfo       resourceInfo,
                               String      currentFilename,
                               String      newFilename
                             ) throws ResioXcp {
    // Renames a resource's file or folder inside its container and syncs the records. resourceInfo
    // should already carry the new resource name, since it is copied into the entry and, for a
    // folder, into its project.idx. A rename that only changes letter case is routed through a
    // temporary file. The rename is refused with a ResioXcp when the new name is taken or the
    // current file is missing, and any failed move reports problem tokens before throwing.
    String                               funcname = "PM::rename: ";

      System.out.println ( funcname + "Changing filename from " + currentFilename + " to " + newFilename );

      String                             containerPath = findPathname ( containerFolderId );
      String                             currentPathname, newPathname;

      if ( containerPath == null ) {
        ResioXcp  resioXcp = new ResioXcp ( 6, containerFolderId.toString() );
        throw resioXcp;
      }

      currentPathname = makePathname ( containerPath, currentFilename  );
      newPathname     = makePathname ( containerPath, newFilename      );

      File fCurrent  = new File ( currentPathname );
      File fNew      = new File ( newPathname );

      // If the two names differ only by case, first move the current file aside
      // into the tmp directory of the working directory.

      if ( (      fNew.exists()              ) &&
           (      fCurrent.exists()          ) &&
           (  (fNew.getName()).equalsIgnoreCase ( fCurrent.getName() ) )
         ) {

        // On a case-insensitive file system "Map.cxl" and "map.cxl" both report existing because
        // they name one file; moving the file to a temporary name first frees the new spelling so
        // the final rename can take it.
        try {
        
          (new File ( _appSettings.getWorkingDirectory() + File.separator + "tmp" )).mkdirs();
          File   tmpFile = File.createTempFile ( fNew.getName(), ".tmp", new File ( _appSettings.getWorkingDirectory() + File.separator + "tmp" ) );

          if ( tmpFile.exists() ) {
            // createTempFile creates the file, so it is removed to leave the name free for
            // renameTo.
            tmpFile.delete();
          }

          if ( !fCurrent.renameTo ( tmpFile ) ) {

            StringBuffer sbuf = new StringBuffer();

            sbuf.append ( funcname + "Failed to rename pathname from " + TextUtils.quote ( currentPathname ) + " to " + TextUtils.quote ( newPathname )  );
            sbuf.append ( " presumably because " + TextUtils.quote ( currentPathname ) + " is opened by some process." );

            System.out.println ( sbuf.toString() );

            ResourceTokenManager.getInstance().reportProblemTokensByPathname ( currentFilename );

            throw new ResioXcp ( 62, resourceId.toString() );

          }

          // From here on the temporary file stands in for the current file.
          fCurrent = tmpFile;

        }
        catch ( IOException e ) {

          StringBuffer sbuf = new StringBuffer();

          sbuf.append ( funcname + "Failed to rename pathname from " + TextUtils.quote ( currentPathname ) + " to " + TextUtils.quote ( newPathname )  );
          sbuf.append ( " presumably because " + TextUtils.quote ( currentPathname ) + " is opened by some process." );

          System.out.println ( sbuf.toString() );

          ResourceTokenManager.getInstance().reportProblemTokensByPathname ( currentFilename );

          throw new ResioXcp ( 62, resourceId.toString() );

        }

      }
      
      if (     (       fNew.exists()             ) ||
           (    ( ! fCurrent.exists() )          )
         ) {

        StringBuffer sbuf = new StringBuffer();

        sbuf.append ( funcname + "Failed to rename pathname from " + TextUtils.quote ( currentPathname ) + " to " + TextUtils.quote ( newPathname )  );

        if ( fNew.exists() ) {
          // The file is moved back only when its original name is now free, which happens only
          // after the case-change detour above.
          if ( !new File ( currentPathname ).exists() ) {
            fCurrent.renameTo ( new File ( currentPathname ) );
          }
          sbuf.append ( " because " + TextUtils.quote ( newPathname ) + " already exists." );
          System.out.println ( sbuf.toString() );
          throw new ResioXcp ( 37, resourceId.toString() );
        }
        else {
          if ( ! fCurrent.exists() ) {
            sbuf.append ( " because " + TextUtils.quote ( currentPathname ) + " does not exist." );
            System.out.println ( sbuf.toString() );
            throw new ResioXcp ( 32, resourceId.toString() );
          } 
        }

      }
      
      if ( fCurrent.renameTo ( fNew ) ) {

        System.out.println ( funcname + "Successfully changed pathname from " + TextUtils.quote ( currentPathname ) + " to " + TextUtils.quote ( newPathname ) );

        System.out.println ( funcname + "ProjectManager::rename: First remap resourceId " + 
             resourceId + " from " + debugFindPathname ( resourceId ) + " to " + newPathname 
           );

        // The entry name is updated before any path lookup, so paths resolved later through the
        // entries, as in getProject below, lead to the renamed location.
        ResourceEntry re = getResourceEntry( resourceId );
        if( re != null && !(re.getName().equals( resourceInfo.getResourceName() ))) {
          re.setName ( resourceInfo.getResourceName() );
          updateResourceEntryInDb(re);
        }

        // A folder carries its project.idx inside, so its own ResourceInfo is replaced and the
        // Project is saved at the new path.
        if ( fNew.isDirectory() ) {
          Project project = getProject( resourceId );
          project.setResourceInfoRef( resourceInfo );
          saveProject ( newPathname, project, true );
        }

        System.out.println ( funcname + "After renaming " + currentPathname + " to " + newPathname + ", the resource name is " + debugFindPathname ( resourceId ) );

        return;

      }
      else {
        StringBuffer sbuf = new StringBuffer();

        sbuf.append ( funcname + "Failed to rename pathname from " + TextUtils.quote ( currentPathname ) + " to " + TextUtils.quote ( newPathname )  );
        sbuf.append ( " presumably because " + TextUtils.quote ( currentPathname ) + " is opened by some process." );

        System.out.println ( sbuf.toString() );

        ResourceTokenManager.getInstance().reportProblemTokensByPathname ( currentFilename );

        throw new ResioXcp ( 62, resourceId.toString() );

      }

    }

  /**
   * Prints each table key with its resolved path and its parent id, or "root" when the parent is
   * null; an empty table is reported as an error.
   */
  public static void  debugPrintIdMap() {

    String       funcname = "PM::debugPrintIdMap: ";
    Enumeration  keys     = _resourceTable.getKeys();

    if ( !keys.hasMoreElements() ) {
      System.out.println ( funcname + "ERROR: There are no indexed resourceIds (not even the root!)" );
    }
    else {
      System.out.println ( funcname + "debugPrintIdMap:Here are all the indexed Ids" );
      System.out.println ( "--------------------------------------------------------------" );

      while ( keys.hasMoreElements() ) {
        ObjectId       resourceId   = (ObjectId) keys.nextElement();
        ResourceEntry  re           = getResourceEntry ( resourceId );
        String         resourcePath = debugFindPathname ( resourceId );

        if ( re != null ) {
          ObjectId  parentId = re.getParentId();
          String    parentIdStr;

          if ( parentId != null ) {
            parentIdStr = parentId.toString();
          }
          else {
            parentIdStr = "root";
          }

          System.out.println ( resourceId.toString() + " --> " + resourcePath + " (parent:" + parentIdStr + ")" );
        }
      }

      System.out.println ( "--------------------------------------------------------------" );
    }
  }

  /**
   * _debug enables the extra trace output in getProject, defrostProject and related methods.
   */
  private static                    boolean _debug = false;
  public  static                    boolean _reindexDebug = false;

  public static int                 BYTES_PER_RESOURCE_INFO  = 600;                                 // bytes per index entry
  /**
   * Formats timestamps for log() as day/month/year:hour:minute:second with an abbreviated month
   * name.
   */
  private static SimpleDateFormat _dateFormatter = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
  /**
   * Null until buildServerIdx creates it; methods that read or add entries return early or return
   * null while it is null.
   */
  public static ResourceTable _resourceTable;
  /**
   * These three are set in init and are used by nearly every method afterwards.
   */
  private static String _rootFolderPath;
  private static AppSettings _appSettings;
  private static PrivServer   _privServer;
  /**
   * Copies the table under its lock into a new ResourceTable. Each copy is built only from the id,
   * parent id, name, pending-thumbnail flag and folder flag of the original, so changes to the
   * copies do not reach the live entries.
   */
  public static ResourceTable cloneResourceTable() {
    ResourceTable clone = new ResourceTable();
    synchronized (_resourceTable) {
        for (Object entryObj : _resourceTable.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            ObjectId rid = (ObjectId) entry.getKey();
            ResourceEntry re = (ResourceEntry) entry.getValue();
            clone.put(rid, new ResourceEntry(re.getResourceId(), re.getParentId(), re.getName(),
                                             re.pendingThumbnail(), re.isFolder()));
        }
    }
    return clone;
  }

  /**
   * Shared Boolean instances; True is the value stored in _mustRecache.
   */
  public static Boolean False = Boolean.valueOf(false);
  public static Boolean True = Boolean.valueOf(true);

  /**
   * Defaults to true and is replaced in init by the cache.root.folder.toc setting when that is
   * present.
   */
  public static boolean _cachingFolderTOCs = true;

  /**
   * Set at the end of init; after that, addResourceInfoEntry logs every entry it adds.
   */
  public static boolean _doneReindexing = false;

  /**
   * Starts the manager and must run before any other method. It records the settings, ensures the
   * root folder exists, clears the scratch area and loads the root id and ResourceInfo. It then
   * reads the caching options, builds the Project cache, optionally opens the database, reindexes
   * from the root, builds the resource table, marks reindexing done, notifies the index service,
   * starts thumbnail generation and optionally the background reindexer. A null appSettings throws
   * NullPointerException.
   */
  public static void init(AppSettings appSettings) throws ResioXcp {
    String funcname = "PM::init: ";

    if( appSettings == null ) {
      throw new NullPointerException("appSettings");
    }

    _appSettings = appSettings;
    _privServer  = PrivServer.getPrivServer();

    _rootFolderPath = (String) _appSettings.get("server.rootfolder");
    System.out.println (funcname + "The root folder path is " + _rootFolderPath);

    InitUtils.ensureRootFolderExists(_rootFolderPath, _appSettings);

    WriteInfo.getRootScratchDirectory();
    WriteInfo.clearRootScratchDirectory();
    _appSettings.getWorkingDirectory();

    // Must precede buildServerIdx, which compares the root ResourceInfo's resource id with this
    // folder id.
    _rootFolderId       = getFolderIdFromFolder ( _rootFolderPath );
    _rootResourceInfo   = getResourceInfoFromFolder ( _rootFolderPath );

    System.out.println ( funcname + "The root folder id in the root project.idx is " + _rootFolderId.toString() );

//////////////////// ////////////////////////////
// See if folders should be cached
///////////////////// //////////////////////////

    try {

      String  cacheRootFolderTOCStr = (String) _appSettings.get ( "cache.root.folder.toc" );

      if ( cacheRootFolderTOCStr  != null ) {

        // Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
        // turns caching off.
        _cachingFolderTOCs = (Boolean.valueOf ( cacheRootFolderTOCStr )).booleanValue();

      }

    }
    catch ( Exception xcp ) {

      xcp.printStackTrace();
      System.out.println ( funcname + "Error occurred when trying to read config value for key cache.root.folder.toc" );

    }

    if ( _cachingFolderTOCs ) {
      System.out.println ( funcname + "We are caching all folder TOCs." );
    }
    else {
      System.out.println ( funcname + "We will not cache any folder TOCs" );
    }

    ////////////////////////////////////////////////
    // Sizing the project cache
    ////////////////////////////////////////////////

      String projectCacheSizeStr = null;
      int    projectCacheSize    = 1000;

      try {

	projectCacheSizeStr = (String) _appSettings.get("project.cache.size");
        if (projectCacheSizeStr != null) {
          // A value such as "abc" makes Integer.valueOf throw NumberFormatException, which is
          // caught below and leaves the size at 1000.
          projectCacheSize = Integer.valueOf(projectCacheSizeStr);
        }
      }
      catch (Exception xcp) {
        xcp.printStackTrace();
        System.out.println(funcname + "Error occurred when trying to establish the project cache size. " +
                           "Will default to " + projectCacheSize);
      }

    System.out.println(funcname + "Project cache size == " + projectCacheSize);

    // Replaces the cache, so Projects cached while reading the root above are dropped and later
    // reads start from disk.
    _projectCache = new Cache(projectCacheSize);
    initResourceEntryDb();
    long startTime =0;
    long endTime =0;
    
    // Boolean.valueOf(null) is false, so a missing setting means no forced full reindex.
    boolean reindexAll = Boolean.valueOf( (String) _appSettings.get("cmapserver.reindex"));

    try {
    	startTime = System.currentTimeMillis();
        Reindexer reindexer = new Reindexer ( _rootFolderPath, null );
        // Checked before buildServerIdx creates the table, so a brand-new database forces every
        // resource to be reindexed.
        if (_db != null && !_db.exists()) {
            // db is new so all resources need to be indexed
            reindexAll = true;
        }
        System.out.println("Reindexing all? " + reindexAll);
        // Runs before buildServerIdx, so _resourceTable is still null during this pass and methods
        // here that read or add entries return early.
        reindexer.reindex(reindexAll);
        endTime = System.currentTimeMillis();
        
        System.out.println (funcname + "Reindexer finished in " + (endTime - startTime) + " millis." ); 
        System.out.println("" + funcname + "Total Time Unzipping == " + _totalTimeUnzipping);
    }
    catch (Exception xcp) {
    	 // A reindexing failure is logged with its elapsed time and startup continues.
    	 endTime = System.currentTimeMillis();
        System.out.println(funcname + "Reindexer ERROR: aborted at " + (endTime - startTime) + " millis." );
        System.out.println("" + funcname + "Total Time Unzipping == " + _totalTimeUnzipping);
        xcp.printStackTrace();
    }
    
    System.out.println ( funcname + "Building the list of resource indices." );
    startTime = System.currentTimeMillis();
    // A ResioXcp from buildServerIdx leaves init at this point, skipping the notification,
    // thumbnail generator and background reindexer.
    buildServerIdx ( _rootFolderPath );
    endTime = System.currentTimeMillis();
    System.out.println ( funcname + "Done Building the list of resource indices (" + (endTime - startTime) + " millis)" );


    _doneReindexing = true;
    notifyReindexingComplete();

    System.out.println ( funcname + "Starting the ThumbnailGenerator." );
    new ThumbnailGenerator();

    // The background reindexer starts only when this setting parses as true; missing or other
    // values keep it off.
    if( Boolean.valueOf( (String) _appSettings.get("background.reindex.enable") ) ) {
      Thread bgri = new BackgroundReindexThread();
      bgri.start();
    }
  }

  /**
   * Enables the resource entry database only on a remote server and only when the system property
   * db.resourceEntries.enable is "true". For an existing database, reindexed status is reset to
   * false there, so folders are reindexed lazily again through getProject.
   */
  private static void initResourceEntryDb() {
      String funcname = "initResourceEntryDb::";
      boolean useDb = false;
      if (_privServer.isRemote()) {
          useDb = Boolean.valueOf(System.getProperty("db.resourceEntries.enable", "false"));
      }
      System.out.println(funcname + "resource entry database enabled: " + useDb);
      if (useDb) {
          long start = System.currentTimeMillis();
          _db = DerbyResourceEntryDB.getInstance();
          System.out.println("getting instance of db took " + (System.currentTimeMillis() - start));
          if (_db.exists()) {
              start = System.currentTimeMillis();
              _db.setReindexedStatus(false);
              System.out.println("Setting reindexed status took " + (System.currentTimeMillis() - start));
          }
      }
  }

  /**
   * Tells the index service that startup reindexing is done. Without a database it passes a
   * snapshot of the whole table taken on the calling thread; with a database it passes a new,
   * empty ResourceTable. The call runs on its own thread so init does not wait for it.
   */
  private static void notifyReindexingComplete() {
    ResourceTable table = new ResourceTable();
    if (_db == null) {
        table = cloneResourceTable();
    }
    final ResourceTable resourceTable = table;
    new Thread () {
      public void run() {
        System.out.println ( "Notifying the IndexService that reindexing is complete." );
        long startTime = System.currentTimeMillis();
        _privServer.notifyServiceReindexingComplete(resourceTable);
        long endTime = System.currentTimeMillis();
        System.out.println ( "Done  Notifying the IndexService that reindexing is complete. (" + (endTime - startTime) + " millis)"  );
      }
    }.start();
  }

   /*****************************************
   * Nested Classes
   *
   *****************************************/

  private static class BackgroundReindexThread extends Thread {
    /**
     * A daemon thread, so it does not keep the JVM alive. Missing or non-numeric settings make
     * valueOf throw NumberFormatException, which keeps the defaults; field initializers run before
     * this constructor body even though they appear later in the class, so depth 2 and sleep 500
     * ms are the defaults.
     */
    public BackgroundReindexThread() {
      super("BackgroundReindexThread");
      this.setDaemon(true);
      try {
        this._depth = Integer.valueOf( (String)_appSettings.get("background.reindex.depth") );
      } catch (NumberFormatException e) {}
      try {
        this._sleep = Long.valueOf( (String)_appSettings.get("background.reindex.sleep") );
      } catch (NumberFormatException e) {}
    }
    
    /**
     * Milliseconds to sleep before visiting each subfolder.
     */
    public void setSleepIntervalBetweenFolders( long ms ) {
      this._sleep = ms;
    }

    /**
     * Deepest folder level to visit, with the root at level 0.
     */
    public void setDepth( int depth ) {
      this._depth = depth;
    }

    private long _sleep = 500;
    private int  _depth = 2;
    
    /**
     * Walks the tree depth first so that getProject triggers each folder's lazy reindex. With
     * depth 2 the root (0), its subfolders (1) and theirs (2) are loaded, and the children of
     * level-2 folders are not enumerated because depth + 1 exceeds the limit. An interrupt during
     * sleep ends the loop at that level only; the caller's loop carries on. Other failures are
     * logged per folder.
     */
    private void reindexFolder( ObjectId projectId, int depth ) {
      if( depth > this._depth ) return;
      try {
        Project project = getProject(projectId);
        System.out.println("BackgroundReindexer: finished reindexing " + getPathname( projectId ));
        if( depth + 1 > this._depth ) return;
        Enumeration ris = project.getResourceInfoRefs();
        while( ris.hasMoreElements() ) {
          ResourceInfo ri = (ResourceInfo)ris.nextElement();
          if( ri.isProject() ) {
            this.sleep(_sleep);
            reindexFolder(ri.getResourceId(), depth + 1 );
          }
        }
      } catch (InterruptedException e) {
        //stop
      } catch(Throwable t) {
        System.err.println("Problem reindexing folder: " + projectId);
        t.printStackTrace();
      }
    }
 
    public void run() {
      // Begins at the root id recorded by init.
      reindexFolder( _rootFolderId, 0 );
    }
  }

   /**
    * Returns the id of the root folder.
    *
    * @return  the root folder id.
    */

  public static ObjectId getRootFolderId() {

    return _rootFolderId;

  }

   /** 
   * Not implemented; always returns null.
   *
   * @param   pathname to the folder to convert
   */


  private static Project  createProject ( String  pathname ) throws ResioXcp {

    // Logs and dumps the stack, then returns null.
    String  funcname = "PM::createProject: ";
    System.out.println ( funcname + " (pathname " + pathname + ") UNIMPLEMENTED." );
    Thread.dumpStack();
    return null;

  }


  /**
   * Maps a filesystem path to a resource id. The root is matched by canonical path; any other path
   * is looked up by reading its parent folder's project.idx and comparing the final name
   * case-insensitively with each listed filename. For example "/srv/root/B/Map.cxl" matches a
   * listing in B whose filename is map.cxl. Returns null when nothing matches or any exception
   * occurs.
   */
  public static ObjectId  findIdFromPath ( String  pathname ) {

    try {
        File  f  = new File (  pathname  );

        File  f2 = new File ( _rootFolderPath );
        if ( f.getCanonicalPath().equals ( f2.getCanonicalPath() ) ) {
          return _rootFolderId;
        }

        String  parentPath = f.getParent();
        String  filename   = f.getName();
        Project  project    = getProjectFromFolder ( parentPath );
        Enumeration  e = project.getResourceInfoRefs();

        ResourceInfo  ri;
        while ( e.hasMoreElements() ) {      
          ri = (ResourceInfo) e.nextElement();

          if ( filename.equalsIgnoreCase ( ri.getFilename() ) ) {
            return ri.getResourceId();
          }

        }
    }
    catch ( Exception xcp ) {
      xcp.printStackTrace();
    }

    return null;

  }


  /** 
   * Returns the Project of a folder anywhere in the file system.
   *
   * @param  folderPath  the location of the folder to return.
   * @return  Project the Project object
   * @exception ResioXcp
   */

  public static Project  getProjectFromFolder ( String  folderPath ) throws ResioXcp {

    // Reads from disk through defrostProject rather than the cache, and caches the result.
    return defrostProject ( folderPath );

  }   

  public static PrivServer getServer() {

    return _privServer;

  }

  public  static Hashtable getIndexedDirs() {
    return _indexedDirs;
  }

  public  static Hashtable getIndexedElements() {
    return _indexedElements;
  }
 
  /**
   * Builds the resource table from the root down. The root must be a directory or a ResioXcp is
   * thrown. With a database, the table caches up to db.resourceEntries.cache entries (default
   * 100000); a missing database is created, an incomplete one or a requested rebuild clears it,
   * and a rebuild runs when it was cleared, new or empty. Without a database the table is always
   * rebuilt in memory. Ends by throwing if the table is empty, otherwise marking the index
   * initialized.
   */
  private static void buildServerIdx ( String rootDir ) throws ResioXcp {

    String funcname = "PM::buildServerIdx: ";

    if ( rootDir == null ) throw new NullPointerException ( "rootDir" );

    File            fStartDir        = new File ( rootDir );

    if ( !fStartDir.isDirectory() ) {
      ResioXcp resioXcp = new ResioXcp ( 8, rootDir );
      throw resioXcp;
    }


    boolean useDb = _db != null;
    boolean rebuildResourceEntries = !useDb;

    _resourceTable     = new ResourceTable(useDb);
    if (useDb) {
        _resourceTable.setMaxSize(Integer.valueOf(System.getProperty("db.resourceEntries.cache", "100000")));
        boolean rebuildDb = Boolean.valueOf(System.getProperty("db.resourceEntries.rebuild", "false"));
        long start = System.currentTimeMillis();
        boolean dbExists = _db.exists();
        System.out.println("checking db exists took " + (System.currentTimeMillis() - start));
        if (!dbExists) {
            System.out.println(funcname + "resource entry database doesn't exist, creating");
            start = System.currentTimeMillis();
            _db.createTable();
            System.out.println("creating db took " + (System.currentTimeMillis() - start));
        }
        else {
            if (!_db.isComplete()) {
                System.out.println("database building did not complete, rebuilding");
                rebuildDb = true;
            }
            if (rebuildDb) {
                System.out.println(funcname + "rebuild = true, clearing resource entry database");
                start = System.currentTimeMillis();
                _db.clear();
                System.out.println("clearing db took " + (System.currentTimeMillis() - start));
            }
        }
        // Any one of these conditions makes the tree walk below repopulate the entries; otherwise
        // the database contents are trusted.
        if (rebuildDb || !dbExists || _db.isEmpty()) {
            System.out.println(funcname + "rebuilding resource entry database"); 
            rebuildResourceEntries = true;
        }
    }
    
    // The root ResourceInfo's resource id must equal the root folder id; if not, it is overwritten
    // and written back to the root project.idx.
    if ( !_rootResourceInfo.getResourceId().equals ( _rootFolderId ) ) {

      System.out.println ( funcname + "resourceId inside _rootResourceInfo is " + _rootResourceInfo.getResourceId() +
                           " but this is not equal to _rootFolderId " + _rootFolderId
                         );
      System.out.println ( funcname + "Setting _rootResourceInfo's resourceId to _rootFolderId " + _rootFolderId );

      _rootResourceInfo.setNewResourceId ( _rootFolderId );

      syncResourceInfo ( _rootResourceInfo );
    }

    // Index the root

    ResourceEntry rootEntry = null;
    long start = System.currentTimeMillis();

    // The root entry is added with a null parent, which marks the top of every parent chain walked
    // by getPathSequence and the other path methods.
    rootEntry = getResourceEntry ( _rootResourceInfo.getResourceId() );
    System.out.println("getting root resource info took " + (System.currentTimeMillis() - start));
    start = System.currentTimeMillis();

    if ( rootEntry == null ) {

        try {
          if ( addResourceInfoEntry ( _rootResourceInfo, null ) ) { // parent folder is null for root
            syncResourceInfo ( _rootResourceInfo );
          }          
        }
        catch ( DuplicateElementXcp d )  {
          d.printStackTrace();
        }

    }
    else {
    	_resourceTable.put(rootEntry.getResourceId(), rootEntry);
    }

    System.out.println("putting root resource info took " + (System.currentTimeMillis() - start));
    start = System.currentTimeMillis();

    if ( rebuildResourceEntries) {
      if (_db != null) {
          // The whole walk runs inside one database batch, and the database is marked complete
          // only after endBatch; a build that stops part way leaves it incomplete, so the next
          // startup clears and rebuilds it.
          _db.startBatch();
      }
      addToServerIdx( _rootResourceInfo );
      if (_db != null) {
          _db.endBatch();
          _db.markAsComplete();
      }
    }
    System.out.println("rebuild resource entries took " + (System.currentTimeMillis() - start));

    // An empty table here means not even the root could be registered.
    if ( _resourceTable.isEmpty () ) {

      System.out.println ( funcname + "ERROR: There are no indexed resourceIds (not even the root " + rootDir + ")!" );
      ResioXcp  resioXcp = new ResioXcp ( 8, rootDir );
      throw resioXcp;

    }

    _initializedServerIdx = true;
  }

  public static void shutdown() {
      if (_db != null) {
          _db.shutdown();
      }
  }

  /**
   * Registers every child of a folder and then recurses into subfolders. The folder's Project is
   * read without the cache and without reindexing; a read failure is logged and that branch is
   * skipped. A child whose id is already registered elsewhere receives a new id, is re-keyed in
   * the Project and, if it is a folder, gets its own project.idx updated. The Project is saved
   * only when something changed.
   */
  public static void addToServerIdx( ResourceInfo resourceInfo ) throws ResioXcp {
    if (_resourceTable == null) return;
    String funcname = "PM::addToServerIdx: ";
    boolean projectModified = false;

    Project project = null;

    ObjectId    folderId  = resourceInfo.getResourceId();

    try {
      project = getProject ( folderId, false, false );     
    }
    catch ( Exception xcp ) {
      xcp.printStackTrace();
      return;
    }

    Enumeration e = project.getResourceInfoRefs();

    // Children are copied into a list first because the loop below removes and re-adds them in the
    // Project.
    ArrayList<ResourceInfo> resourceInfoRefs = new ArrayList<ResourceInfo>();
    while(e.hasMoreElements()){
        resourceInfoRefs.add((ResourceInfo)e.nextElement());
    }

    ResourceInfo ri = null;
    Iterator<ResourceInfo> it = resourceInfoRefs.iterator();
    while(it.hasNext()){
        ri = it.next();
        ObjectId originalId = ri.getResourceId();
        boolean unique = false;

        ObjectId latestId = originalId;
        // On the first pass latestId equals the child's id, so nothing is re-keyed. After a
        // DuplicateElementXcp, latestId keeps the old id and the child gets a fresh ObjectId; the
        // next pass removes the old key from the Project, re-adds the child under the new id and
        // tries to register it again. For example X clashing becomes Y, and if Y clashed too it
        // would become Z.
        while(!unique){
          try {
              if( !latestId.equals( ri.getResourceId() )) {
                  try{
                      project.removeResourceInfo( latestId );
                  }catch(ItemNotFoundXcp itemNotFound){
                      itemNotFound.printStackTrace();
                  }
                  // if the id was resolved because of a duplicate entry, reflect the change in the project
                  project.addResourceInfoRef( ri );
              }
              if ( addResourceInfoEntry ( ri, folderId ) ) {
                  projectModified = true;
              }
              unique = true;
          } catch (DuplicateElementXcp d){
            latestId = ri.getResourceId();
            ri.setNewResourceId( new ObjectId() );
            projectModified = true;
          }
        }

        // Compares object references rather than using equals.
        if( originalId != ri.getResourceId() ){
            System.out.println( funcname + " found duplicate resourceId for " + ri.getFilename() + "(" +
                                originalId + "), changed to " + ri.getResourceId() );
            if(ri.isProject()) {
                // The subfolder's path resolves through the entry just added under its new id; its
                // Project is updated to that id and saved, and the copy cached under the original
                // id is dropped.
                Project subproject = getProject( ri.getResourceId(), false );
                subproject.setNewResourceId( ri.getResourceId() );
                saveProject( getPathname( ri.getResourceId() ), subproject, false );                
                removeFromCache( originalId );
            }
        }
    }

    // getPathname returns the root path directly for the root and otherwise builds the path from
    // the entries.
    if( projectModified ) saveProject( getPathname( project.getId() ), project, false );

    // Re-enumerated after the changes so recursion follows the possibly new child ids.
    e = project.getResourceInfoRefs();

    while ( e.hasMoreElements() ) { // recurse subdirectories
        ri = (ResourceInfo) e.nextElement();

      if( ri.isProject() ) addToServerIdx( ri );

    }

  }

  /**
   * Collects ResourceInfos from a resource upward, each taken from its parent's Project, nearest
   * first. For file F in folder B under root R the result is [F's info from B, B's info from R];
   * the root adds nothing because it has no parent. A missing starting entry throws a ResioXcp
   * carrying the resource id; failures reading a parent's Project or listing throw one carrying
   * that parent id.
   */
  public static Vector getResourceInfoPathToResource ( ObjectId  resourceId ) throws ResioXcp {

    if ( resourceId == null ) {
      throw new NullPointerException ( "resourceId" );
    }
    
    Vector        v        = new Vector();
    ObjectId      parentId = null;
    ResourceEntry re       = getResourceEntry( resourceId );
    Project       project  = null;

    if ( re == null ) {
      throw new ResioXcp ( 39, resourceId.toString() );
    }

    while ( ( parentId = re.getParentId() ) != null ) { 

      try {
        project   = getProject   ( parentId );
      }
      catch ( Exception xcp ) {
        xcp.printStackTrace();
        throw new ResioXcp ( 6, parentId.toString() );
      }

      try {

        ResourceInfo ri =  project.getResourceInfoRef( resourceId );
        v.addElement ( ri );

      }
      catch ( Exception xcp ) {

        xcp.printStackTrace();
        throw new ResioXcp ( 6, parentId.toString() );

      }
      try {

        re = getResourceEntry( parentId );

        if ( re == null ) {
          break;
        }

      }
      catch ( Exception xcp ) {

        xcp.printStackTrace();
        throw new ResioXcp ( 6, parentId.toString() );

      }

      resourceId = parentId;
        
    }

    return v;
  }

  /**
   * Lists names from the resource up to, but not including, the root, then appends the root path.
   * For F in B under root "/srv/root" the result is ["F", "B", "/srv/root"]; for the root itself
   * it is ["/srv/root"]. A missing entry anywhere on the chain throws a ResioXcp carrying the
   * starting id.
   */
  public static Vector getPathSequence ( ObjectId  resourceId ) throws ResioXcp {
    String funcname = "PM::getPathSequence: ";

    if ( resourceId == null ) {
      throw new NullPointerException ( "resourceId" );
    }
    
    Vector            v= new Vector();
    ResourceEntry re = getResourceEntry( resourceId );

    if ( re == null ) {
      throw new ResioXcp ( 39, resourceId.toString() );
    }

    ObjectId parentId = re.getParentId();

    while( parentId != null ) {
        v.addElement( re.getName() );
        re = getResourceEntry( parentId );
        if (re == null) {
          System.err.println("Error: null resourceEntry for " + parentId);
          throw new ResioXcp ( 39, resourceId.toString() );
        }

        parentId = re.getParentId();
    }
    
    v.addElement(_rootFolderPath);

    return v;
  }

  /**
   * Lists ids from the resource itself up to the root, nearest first: for F in B under R the
   * result is [F, B, R]. A missing entry on the chain throws a ResioXcp carrying the starting id.
   */
  public static Vector getIdPathSequence ( ObjectId  resourceId ) throws ResioXcp {

    if ( resourceId == null ) throw new NullPointerException ( "resourceId" );
    Vector            v= new Vector();
    ResourceEntry re = getResourceEntry( resourceId );

    if ( re == null ) {
      throw new ResioXcp ( 39, resourceId.toString() );
    }

    ObjectId parentId = resourceId;

    while( parentId != null ) {
        v.addElement( parentId );
        re = getResourceEntry( parentId );

        if (re == null) {
          throw new ResioXcp ( 39, resourceId.toString() );
        }
        parentId = re.getParentId();
    }
    
    return v;
  }

  /**
   * Joins getPathSequence in reverse with the platform separator: ["F", "B", "/srv/root"] becomes
   * "/srv/root/B/F". Although the parameter is called folderId, any resource id resolves the same
   * way.
   */
  public static String findPathname ( ObjectId  folderId ) throws ResioXcp {

    Vector    v    = getPathSequence( folderId );
    int       size = v.size();
    String    s    = "";
    
    for ( int i=size-1; i>=0; i-- ) {
      s += (String) v.elementAt(i);
      if ( i > 0 ) {
        s += File.separator;
      }
    }

    return s;

  }
  
  /**
   * Same joining as findPathname, but any failure gives null instead of an exception.
   */
  public static String findPathnameNoXcp ( ObjectId  folderId ) {
      
    try {
        Vector    v = getPathSequence( folderId );
        int       size = v.size();
        String    s    = "";

        for ( int i=size-1; i>=0; i-- ) {
          s += (String) v.elementAt(i);
          if ( i > 0 ) {
            s += File.separator;
          }
        }
        return s;
    }
    catch (Exception xcp) {
    }
    return null;
  }

  /**
   * Removes a resource's listing from its parent's Project and saves it. Every failure, such as a
   * missing entry, a null parent or an absent listing, is swallowed silently.
   */
  public static void removeResourceIdFromContainerFolder ( ObjectId  resourceId ) {

    try {
        ObjectId   parentFolderId = null;

        parentFolderId = getParentId ( resourceId );

      Project     parentProject   = getProject    ( parentFolderId );

      parentProject.removeResourceInfo ( resourceId );
        
        String  containerFolderPath = findPathname ( parentFolderId );
            
        saveProject ( containerFolderPath, parentProject, true );
    }
    
    catch ( Exception xcp ) {
    }
   
  }
  
  /**
   * Wraps findPathname and returns null on failure, for use in log messages and best-effort
   * lookups.
   */
  public static String debugFindPathname ( ObjectId  resourceId ) {

    String  s = null;

    try {
        s = findPathname ( resourceId );
    }
    catch ( Exception e ) {
    }

    return s;

  }

  /**
   * funcname and folderId are ignored; the parent comes from the resource's entry.
   */
  public static ObjectId getParentId ( String funcname, ObjectId folderId, ObjectId resourceId ) throws ResioXcp {

    return getParentId ( resourceId );

  }

  /**
   * URL ids report the external pseudo folder; other ids need an entry or a ResioXcp is thrown.
   * The root's entry yields null.
   */
  public static ObjectId getParentId ( ObjectId resourceId ) throws ResioXcp {

    if ( IOUtils.isURL ( resourceId ) )
      return ResourceService.EXTERNAL_FOLDER_ID;

    ResourceEntry re = getResourceEntry( resourceId );

    if ( re == null ) {
      throw new ResioXcp ( 39, resourceId.toString() );
    }

    return re.getParentId() ;

  }

  /**
   * Returns null both for the root, which has no parent, and for ids with no entry.
   */
  public static ObjectId getParentIdNoXcp ( ObjectId resourceId ) {

    if ( IOUtils.isURL ( resourceId ) )
      return ResourceService.EXTERNAL_FOLDER_ID;

    ResourceEntry re = getResourceEntry( resourceId );

    if ( re == null ) {
      return null;
    }

    return re.getParentId() ;

  }

  /**
   * Unlinks the id from its parent's child list; it must run while the child's entry still exists,
   * since that entry names the parent.
   */
  public static void deleteResourceChildEntry ( ObjectId resourceId ) {

    ObjectId parentId = getParentIdNoXcp ( resourceId );
    if( parentId != null ) {
      ResourceEntry re = getResourceEntry( parentId );
      if( re != null ) {
        re.removeChildId( resourceId );
      }
    }

  }

  /**
   * Gives an entry a new name and moves it to a new id, reparenting its children and patching its
   * parent. The stack dump is a trace of the caller. A missing entry throws a ResioXcp carrying
   * the old id, and a DuplicateElementXcp is wrapped in a ResioXcp.
   */
  public static void changeResourceEntry ( ObjectId oldResourceId, ObjectId newResourceId, String resourceName ) throws ResioXcp {
    String funcname = "PM::changeResourceEntry: ";
    
    System.out.println ( funcname + "Removing " + oldResourceId + " and adding " + newResourceId );
    Thread.dumpStack();

    ResourceEntry re = getResourceEntry( oldResourceId );
    if ( re == null ) {
      System.out.println ( funcname + "Throwing RESOURCE_ID_NOT_FOUND for " + oldResourceId );
      throw new ResioXcp ( 39, oldResourceId.toString() );
    }
    re.setName( resourceName );
   
    try {
        replaceIdInResourceEntry(re, oldResourceId, newResourceId);
    } catch (DuplicateElementXcp xcp) {
        throw new ResioXcp(0, xcp);
    }
  }

  /**
   * Unlinks from the parent first, because that lookup needs the entry that removeResourceEntry
   * then deletes; an unlink failure is printed and removal still proceeds.
   */
  public static void deleteResourceEntry ( ObjectId resourceId ) {

    String funcname = "PM::deleteResourceEntry: ";

    try {
      deleteResourceChildEntry ( resourceId );
    }
    catch ( Exception xcp ) {
      xcp.printStackTrace();
    }

    removeResourceEntry(resourceId);

  }

  /**
   * Removes entries bottom-up: all descendants reached through child ids first, then the entry
   * itself.
   */
  public static void deleteResourceEntryRecursively ( ObjectId resourceId ) {
      
      String funcname = "PM::deleteResourceEntryRecursively: ";
      
      ResourceEntry re = getResourceEntry ( resourceId );
      if( re != null ) {
        Enumeration childIds = re.getChildIds();
        if( childIds.hasMoreElements() ) {
          while( childIds.hasMoreElements() ) {
            ObjectId childId = (ObjectId) childIds.nextElement();
            deleteResourceEntryRecursively( childId );
          }
        }
      }
      deleteResourceEntry(resourceId);
  }

  public static boolean addResourceInfoEntry( ResourceInfo resourceInfo, ObjectId parentFolderId )
         throws DuplicateElementXcp {
      return addResourceInfoEntry(resourceInfo, parentFolderId, true);
  }

  /**
   * Builds a ResourceEntry for resourceInfo under parentFolderId, marked as already reindexed
   * unless needsReindexing is set, stores it, and adds the id to the parent's child list. A null
   * parent, as for the root, links nothing; a parent without an entry is only logged. A
   * DuplicateElementXcp from storing propagates before the parent is touched.
   */
  public static boolean addResourceInfoEntry( ResourceInfo resourceInfo, ObjectId parentFolderId, boolean needsReindexing )
         throws DuplicateElementXcp {
    if (_resourceTable == null) return false;
    String funcname = "PM::addResourceInfoEntry: ";
    boolean projectModified = false;

    ObjectId resourceId = resourceInfo.getResourceId();

    ResourceEntry re = new ResourceEntry(resourceInfo, parentFolderId, false);
    re.setReindexed(!needsReindexing);

    if (_doneReindexing) {
        System.out.println(funcname + "Adding resourceEntry " + re.toString());
    }

    addResourceEntry ( resourceId, re );

    if ( parentFolderId != null ) {

        ResourceEntry parentRe = getResourceEntry( parentFolderId );

        if ( parentRe != null ) {
            parentRe.addChildId( resourceId );
        } else {
            System.out.println ( funcname + "ERROR:We just added resourceId " + resourceId + " and set its parentId to " + parentFolderId + " but that Id doesn't have a mapping!"  );
        }

    }
    
    return projectModified;
  }

  /**
   * Unknown ids are ignored.
   */
  public static void setPendingThumbnail( ObjectId resourceId, boolean status ) {

    ResourceEntry re = getResourceEntry( resourceId );
    if( re != null ) {
      re.setPendingThumbnail( status );
    }

  }

  /**
   * Unknown ids report false.
   */
  public static boolean pendingThumbnail( ObjectId resourceId ) {

    ResourceEntry re = getResourceEntry( resourceId );
    if( re != null ) {
      return re.pendingThumbnail();
    }
    return false;

  }
    
    /**
     * Same result as findResourcePathname.
     */
    public static String getPathname ( ObjectId resourceId ) {
        return findResourcePathname ( resourceId );
    }

  /**
   * Builds the on-disk path of a resource: the root id gives the root path, a URL id gives the
   * URL's path part, and any other id gives its parent folder's path plus the filename listed in
   * the parent's Project, which can differ from the resource name. For F listed in B as "f.cxl"
   * under "/srv/root", the result is "/srv/root/B/f.cxl". Returns null when any step fails.
   */
  public static String findResourcePathname ( ObjectId resourceId ) {

    String  funcname = "PM::findResourcePathname: ";

    if ( resourceId.equals( getRootFolderId() ) ) {
      return _rootFolderPath;
    }

    try {
      if ( IOUtils.isURL ( resourceId ) ) {
        URL url = new URL( resourceId.toString() );
        return url.getPath();
      }

      ObjectId parentId = getParentIdNoXcp ( resourceId );
      if( parentId == null ) return null;
      Project project = getProject( parentId, false );
      ResourceInfo resourceInfo = project.getResourceInfoRef( resourceId );
      String folderPath = debugFindPathname ( parentId );
      if( folderPath == null ) return null;
      return makePathname(folderPath, resourceInfo.getFilename());

    } catch (Throwable t) {
      t.printStackTrace();
      return null;
    }
  }

    /**
     * Returns the path of the folder holding a resource, after checking that the parent's Project
     * lists it; if not, the lookup throws and null is returned. For a URL id the whole URL path is
     * returned. The root has no parent and gives null.
     */
    public static String findResourceParentPathname ( ObjectId resourceId ) {
        String  funcname = "PM::findResourceParentPathname: ";
        try {
            if ( IOUtils.isURL ( resourceId ) ) {
                URL url = new URL( resourceId.toString() );
                return url.getPath();
            }
            
            ObjectId parentId = getParentIdNoXcp ( resourceId );
            if( parentId == null ) return null;
            Project project = getProject( parentId, false );
            project.getResourceInfoRef( resourceId );
            return debugFindPathname ( parentId );
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

  /**
   * Finds the default ACL for new items in a folder. The folder's own level-1 default wins; for
   * the root without one, the built-in level-1 default is used. Otherwise ancestors are searched
   * upward for a level-2 default, and reaching the top without one gives the built-in level-2
   * default. For F in B under R, B and R are asked for level 2 after F has none at level 1.
   */
  public static ProjectAclInfo getDefaultProjectAclInfo ( ObjectId folderId ) throws ResioXcp {

    Project          project        = getProject ( folderId );
    ProjectAclInfo   projectAclInfo = project.getDefaultProjectAclInfo ( 1 );

    if ( projectAclInfo != null ) {

      return projectAclInfo;

    }

// If folderId IS the root then return the default permissions given by the program
  
    if ( folderId.equals ( getRootFolderId() ) ) {

      return  ProjectAclInfo.createDefaultRootLevel1ProjectAclInfo();

    }

// Else walk up the parents for folder-level defaults; without any, use the root defaults.
  
    ObjectId   parentFolderId = folderId;

    while ( projectAclInfo == null ) {

      parentFolderId = getParentIdNoXcp ( parentFolderId );

      if ( parentFolderId == null ) {
        return ProjectAclInfo.createDefaultRootLevel2ProjectAclInfo();
      }

      project        = getProject ( parentFolderId );
      projectAclInfo = project.getDefaultProjectAclInfo ( 2 );
    }

    return projectAclInfo;

  }


  public static EffectivePermissions getEffectivePermissions ( Vector allAccounts, ObjectId folderId, ProjectAclInfo userAclInfo ) throws ResioXcp {
    if ( folderId == null ) throw new NullPointerException ( "folderId" );

    Project          project        = getProject ( folderId );
    ProjectAclInfo   diskAclInfo    = project.getProjectAclInfo();

      // The caller's ACL is reconciled with the ACL stored in the folder's project.idx before the
      // walk starts at this folder.
      userAclInfo = ProjectAclInfo.fixup ( userAclInfo, diskAclInfo );
  
    return getEffectivePermissions ( allAccounts, getParentIdNoXcp ( folderId ), folderId, userAclInfo );

  }

  /**
   * Returns the permissions that apply on a given folder, combining the ACLs of the folder and its ancestors.
   *
   * @param  parentFolderId   Object ID of the parent of the folder
   * @param  folderId   Object ID of the folder where you want permission information
   * @param  userAclInfo  the ACL of the folder
   * @return the effective permissions and, per account, the folders contributing to them
   */
  public static EffectivePermissions getEffectivePermissions ( Vector allAccounts, 
                                                               ObjectId parentFolderId, 
                                                               ObjectId folderId, 
                                                               ProjectAclInfo userAclInfo ) 
      throws ResioXcp {

    // Combines ACLs from a folder up to the root into one effective ACL. Each level's entries are
    // added; once a level has inherit off, its ancestors contribute only "admin", reduced to
    // exactly admin, or their full permissions when they also hold "force_inherit". Named accounts
    // are told apart by lowercase userId:password, and folderIdMap records which folders granted
    // each alias. The loop ends at the root and returns both maps.
    String                               funcname              = "PM::getEffectivePermissions: ";

    AccountsPasswords                    accountsPasswords;
    String                               userId                ;
    String                               userIdLower           ;
    String                               passwordLower         ;
    String                               alias                 ;
    String                               password              ;
    String                               userIdPassword        ;
    String                               value                 ;
    int                                  n                     ;

    Hashtable                            userIdMap         = new Hashtable(); //maps userId to userId:password and otherwise unique userId.
    Hashtable                            folderIdMap       = new Hashtable(); //maps userId or alias to a Vector of folderIds.

    Vector                               adminPerm;

    //This ProjectAclInfo will have the resultant effective accounts and permissions for this folder.
    ProjectAclInfo                       effectiveProjectAclInfo = new ProjectAclInfo(); 

    boolean                              inheriting              = true;

    adminPerm = new Vector (1);
    adminPerm.addElement ( "admin" );

    Hashtable allPerms;
    AccountPassword ap;
    Enumeration e;
    Object key;
    Vector allUserPerms;
    Vector folderIds;
    Project project;

    while ( true ) {

      accountsPasswords   = userAclInfo.getAccountsPasswords();
      allPerms            = userAclInfo.getPermissions();

      e                   = allPerms.keys();

      while( e.hasMoreElements() ) {
          key               = e.nextElement();
          if ( key instanceof String ) {
              userId            = (String) key;
              ap                = (AccountPassword) accountsPasswords.get ( userId );
              password          = ap._password;
              userIdLower       = userId.toLowerCase();
              passwordLower     = password.toLowerCase();
              userIdPassword    = userIdLower + ":" + passwordLower;
              
              alias             = userIdLower;
              value             = (String) userIdMap.get ( alias );
              
              n = 1;
              // A user whose stored password differs gets a numbered alias: "bob" with x, then
              // "Bob" with y, gives "bob" and "bob(1)". The same user and password, ignoring case,
              // reuses the existing alias so its folder ids accumulate.
              while ( value != null && !value.equals ( userIdPassword ) ) { //bail out if new userId or not alias.
                  
                  alias = userIdLower + "(" + n + ")";
                  value = (String) userIdMap.get ( alias );
                  n ++;
              }
              
              userIdMap.put ( alias, userIdPassword );
              
              allUserPerms = userAclInfo.getPermissionsForEntry ( userId );
              
              if ( inheriting ) {
                  effectiveProjectAclInfo.addPermissionsForEntry ( alias, allUserPerms );
              }
              else {

                  if ( allUserPerms.contains ( "admin" ) ) { //set to only admin (unless force_inherit below)
                      effectiveProjectAclInfo.addPermissionsForEntry ( alias, adminPerm );
                  
                  }
                  else {
                      
                      if ( allUserPerms.contains ( "force_inherit" ) ) {
                        effectiveProjectAclInfo.addPermissionsForEntry ( alias, allUserPerms );
                      }
                  }
              }
              
              //a vector of Object IDs which identify the folders granting the account permissions
              folderIds = (Vector) folderIdMap.get ( alias );
              
              if ( folderIds == null ) {
                  
                  folderIds = new Vector();
                  folderIdMap.put ( alias, folderIds );
              }
              
              // Principal entries are handled in the else branch and do not add to folderIdMap.
              if ( folderId != null ) {
                  folderIds.addElement ( folderId );
              }
          }
          else {

              allUserPerms = userAclInfo.getPermissionsForEntry ( (Principal)key );
          
              if ( inheriting ) {
                  effectiveProjectAclInfo.addPermissionsForEntry ( (Principal)key, allUserPerms );
              }
              else {
                  if ( allUserPerms.contains ( "admin" ) ) { //set to only admin (unless force_inherit below)
                      effectiveProjectAclInfo.addPermissionsForEntry ( (Principal)key, adminPerm );
                  }
                  else {
                      
                      if ( allUserPerms.contains ( "force_inherit" ) ) {
                        effectiveProjectAclInfo.addPermissionsForEntry ( (Principal)key, allUserPerms );
                      }
                  }
              }
          }
      }
    
    // A null parent means the current level is the root, so the walk ends here.
    if ( parentFolderId  == null ) {
      return new EffectivePermissions ( effectiveProjectAclInfo, folderIdMap );
    }
    else if ( !userAclInfo.getInherit() ) {
      inheriting = false;
    }
    
    // Moves one level up: the parent's stored ACL becomes the next level to merge.
    project         = getProject ( parentFolderId );
    
    userAclInfo     = project.getProjectAclInfo();
    folderId        = parentFolderId;
    parentFolderId  = getParentIdNoXcp ( parentFolderId );
    
    }
    
  }
  
  /** 
   * Tells whether the file behind a resourceId exists on disk.
   */
  public static boolean resourceFileExists ( ObjectId  resourceId ) {

    // URL ids are checked through the path part of the URL on the local file system; a malformed
    // URL gives false. Other ids resolve through findResourcePathname, and an unresolvable path
    // also gives false.
    if ( IOUtils.isURL( resourceId ) ) {
      try {
        URL resourceURL = new URL( resourceId.toString() );
        File resourceFile = new File( resourceURL.getPath() );
        return resourceFile.exists();
      } catch(MalformedURLException e){
        e.printStackTrace();
        return false;
      }
    }

    String  pathname   = findResourcePathname ( resourceId );

    if ( pathname == null ) {
      return false;
    }

    File   resourceFile = new File ( pathname );
    if ( resourceFile.exists() ) {
      return true;
    }
    return false;

  }

  /**
   * Prints one line in the form "[timestamp] requester message to service: S, command: C",
   * omitting each null part; any failure is printed instead of thrown.
   */
  private static void log(String message, String service, String command, String requester) {
    try {
      StringBuffer logMsg = new StringBuffer();
      logMsg.append("[");
      logMsg.append(_dateFormatter.format(new Date()));
      logMsg.append("] ");
      if (requester != null) {
        logMsg.append(requester).append(" ");
      }
      if (message != null) {
        logMsg.append(message);
      }
      if (service != null) {
        logMsg.append(" to service: ").append(service);
      }
      if (command != null) {
        logMsg.append(", command: ").append(command);
      }
      System.out.println(logMsg);
    } catch (Throwable t) { t.printStackTrace(); }

  }

    public static void log(String message, String requester) {
        // Logs without service or command parts.
        log(message, null, null, requester);
    }
  }
