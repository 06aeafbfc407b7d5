/*
 * Receives server change notifications and records each one as an XML AuditEvent in a size-limited
 * log, when a log exists. For most resource changes it also mirrors the change into a Subversion
 * working copy through an ISVNClientAdapter, when a client is set. The two fields _auditLog and
 * _svnClient each switch a half of the work on or off independently, and every handler checks them
 * before use. File paths come from ProjectManager or from the server root folder plus the event's
 * path. Metadata encoded by CXLExporter becomes the commit message, with the event's own XML as
 * the fallback.
 */
package nlk.audit;

import core.util.I18N;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.RuleJustification;
import nlk.resio.CMapServerListener;
import nlk.resio.ProjectManager;
import nlk.resio.ResourceTable;
import nlk.xml.CXLExporter;

import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNInfoUnversioned;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public class AuditServerListener implements CMapServerListener {
	/**
	 * Stays null when the SVN-only constructor is used or when building the XMLlog threw
	 * IOException, and every handler checks it before writing.
	 */
	private XMLlog _auditLog;
	/**
	 * Read events are audited only when this is true; it is false by default and for the SVN-only
	 * constructor.
	 */
	private boolean _auditReadRequests = false;
	/**
	 * Null disables all Subversion mirroring; the log-based constructor leaves it null until
	 * setSvnClient is called.
	 */
	private ISVNClientAdapter _svnClient = null;
	/**
	 * Supplies the fallback server name when getServerName returns null, so the server-name prefix
	 * can still be stripped from event paths.
	 */
	private static I18N _i18N = new I18N("nlk.resourceManager.encodings.ResourceManagerMod");
			
	/**
	 * SVN-only setup: no audit log is built, so every handler skips the log write and only mirrors
	 * changes into Subversion.
	 */
	public AuditServerListener(ISVNClientAdapter svnClient) {
		_svnClient = svnClient;
	}
	/**
	 * Opens audit.xml under auditOutputPath, passing XMLlog the root element carrying this
	 * server's id, its closing tag, the per-event prefix and the size limit in kilobytes.
	 */
	public AuditServerListener(String auditOutputPath, int maxFileSizeKbs, boolean auditReadRequests) {
		_auditReadRequests = auditReadRequests;
		try {
			File auditFolder = new File(auditOutputPath);
			// The folder and any missing parent folders are created before the log file is opened.
			if (!auditFolder.exists())
				auditFolder.mkdirs();
			_auditLog = new XMLlog(
				auditFolder.getAbsolutePath() + File.separatorChar + "audit.xml", 
				"<cmap-audit " + "server-id=\"" + AuditService._privServer.getServerIdStr() + "\">",
				"</cmap-audit>",
				"<event " + "id=\"",
				maxFileSizeKbs);
		} catch (IOException e1) {
			// The failure is only printed, which leaves _auditLog null, so later events are not
			// logged.
			e1.printStackTrace();
		}		
	}
	/**
	 * Enables mirroring for a listener built by the log constructor; events that arrive before
	 * this call are never mirrored.
	 */
	public void setSvnClient(ISVNClientAdapter svnClient) {
		_svnClient = svnClient;
	}
	public void handleCondition(ObjectId resourceId, String condition, RuleJustification rj) {
		System.out.println("AuditService::ServerChangedListener::handleCondition *************** " + condition);
	}
	/**
	 * Logs a "permission" event that has no resource id, with the boolean set that resourceDeleted
	 * otherwise fills from its folder flag. No Subversion work follows.
	 */
	public void projectAclModified(ObjectId serverId, ObjectId folderId) {
		System.out.println("AuditService::ServerChangedListener::projectAclModified *************** ");
		AuditEvent aevt = new AuditEvent("permission", true, null);
		aevt.setSource(serverId, folderId, null);
		if (_auditLog != null)
			writeAuditLog(aevt);
		if (_svnClient != null)
			;
	}
	/**
	 * Read events only ever reach the log, never Subversion, and are dropped entirely unless read
	 * auditing was enabled.
	 */
	public void resourceRead(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		if (_auditReadRequests) {
			System.out.println("AuditService::ServerChangedListener::resourceRead *************** ");
			AuditEvent aevt = new AuditEvent("read", false, serviceParam);
			aevt.setSource(serverId, folderId, resourceId);
			if (_auditLog != null)
				writeAuditLog(aevt);
		}
	}
	public void resourceAdded(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		// The printed overhead time covers both the log write and the Subversion work.
		long timerStart = System.currentTimeMillis();
		System.out.println("AuditService::ServerChangedListener::resourceAdded *************** ");
		AuditEvent aevt = new AuditEvent("add", false, serviceParam);
		aevt.setDestination(serverId, folderId, resourceId);
		if (_auditLog != null)
			writeAuditLog(aevt);
		if (_svnClient != null) {
			try {
				String destPath = null;
				try
				{
					// A RuntimeException from the lookup is treated the same as a null result.
					destPath = ProjectManager.findResourcePathname(resourceId);
				}
				catch(RuntimeException npe)
				{
					// Lookup failed; fall back to the event's destination path below.
					destPath = null;
				}
				
				if( destPath == null )
					destPath = AuditService._privServer.getRootFolderPath() + aevt.getDestinationResourcePath();
				
				File f = new File(destPath);
				
				// The encoded metadata serves as the commit or copy message for the added
				// resource.
				String resMetaXML = CXLExporter.doEncodeMetadata(aevt.getDestinationResourceInfo());
				// Fall back to the event XML when the metadata cannot be encoded.
				if( resMetaXML == null )
				{
				// The event XML gets the fixed sequence "0" here, unlike writeAuditLog, which
				// takes the next sequence from the log.
				resMetaXML = aevt.toXML("0");	// use unique commit
				}
				
				// An SVNClientException from here is only printed; the audit entry has already
				// been written by then.
				addToSVN( f, resMetaXML );
			} catch (org.tigris.subversion.svnclientadapter.SVNClientException sce) {
				sce.printStackTrace();
			}
		}
		System.out.println("AuditServerListener::resourceAdded::SVN overhead time (ms) = " + (System.currentTimeMillis() - timerStart));
	}
	/**
	 * The folder itself is added and committed non-recursively first, so it is versioned before
	 * its children are added one by one from the server's table of contents.
	 */
	private void addWithContentsToSVN(File folder, String resMetaXML, ObjectId resourceId) throws org.tigris.subversion.svnclientadapter.SVNClientException {
		addToSVN( folder, resMetaXML );
		addFolderContentsToSVN( folder, resourceId );
	}
	/**
	 * Handles three cases. A versioned path is locked and its working file copied to its
	 * repository URL, then the method returns. An unversioned directory gets a non-recursive
	 * addDirectory and a commit. An unversioned file gets addFile and a commit.
	 */
	private void addToSVN(File f, String resMetaXML) throws org.tigris.subversion.svnclientadapter.SVNClientException {
		{
			// Perform an "svn add" only if the name is not already under
			// version control, to avoid an "object already exists" SVN exception
			// when the resource is added again.
			ISVNInfo fInfo = null;
			try {
				// If getInfo throws, the message is printed and fInfo stays null, so the path is
				// handled as unversioned.
				fInfo = _svnClient.getInfo(f);
				// Already versioned: lock it and copy the working file to its URL.
				if( fInfo != null && !(fInfo instanceof org.tigris.subversion.svnclientadapter.SVNInfoUnversioned) )
				{
					org.tigris.subversion.svnclientadapter.SVNUrl fUrl = fInfo.getUrl();
					// With no URL of its own, the URL is built from the parent's, e.g. a parent at
					// .../maps and a file named a.cmap give .../maps/a.cmap.
					if( fUrl == null )
					{
						fUrl = _svnClient.getInfo(f.getParentFile()).getUrl();
						fUrl = fUrl.appendPath(f.getName());
					}
					File[] fa = {f};
					_svnClient.lock(fa, "re-add", true);
					_svnClient.copy(f, fUrl, resMetaXML);
					return;
				}
			} catch (org.tigris.subversion.svnclientadapter.SVNClientException sce) {
				System.out.println( sce.getMessage() );
			}
      // If getInfo() fails, presume it does so because it is not under version control...
				if (f.isDirectory()) 
				{
					// fInfo can still be versioned here if lock or copy threw after getInfo
					// succeeded; then the add is skipped and only the commit runs.
					if(fInfo == null || fInfo instanceof org.tigris.subversion.svnclientadapter.SVNInfoUnversioned)
					{
						try
						{
							// Non-recursive, so children are not scheduled here. An add failure is
							// printed and the commit below is still attempted.
							_svnClient.addDirectory(f, /*recurse=*/false);
						}
						catch (org.tigris.subversion.svnclientadapter.SVNClientException sce)
						{
							System.out.println("AuditServerListener::resourceAdded:" + sce.getMessage());
						}
					}
					
					File[] fa = {f};
					// The number returned by the commit is only printed.
					long l = _svnClient.commit(fa, resMetaXML, /*recurse=*/false);
					
					System.out.println("AuditServerListener::resourceAdded:directory commit result = " + l);
				} 
				else 
				{
					if(fInfo == null || fInfo instanceof org.tigris.subversion.svnclientadapter.SVNInfoUnversioned)
					{
						try
						{
							_svnClient.addFile(f);
						}
						catch (org.tigris.subversion.svnclientadapter.SVNClientException sce)
						{
							System.out.println("AuditServerListener::resourceAdded:" + sce.getMessage());
						}
					}
					
					File[] fa = {f};
					long l = _svnClient.commit(fa, resMetaXML, /*recurse=*/false);
					
					System.out.println("AuditServerListener::resourceAdded:file commit result = " + l);
				}
			
		}
	}
	/**
	 * Deletes the .svn admin folder in this folder and in every subfolder, depth first, so the
	 * tree no longer looks like a working copy and can be added as new. A plain file is ignored.
	 */
	private void removeAllSVNSubfolders(File folder)
	{
		if(folder.isDirectory())
		{
			String svnDirPath = folder.getPath()+File.separator+".svn";
			File svnDir = new File(svnDirPath);
			if(svnDir.exists())
			{
				ProjectManager.deleteFolderRecursively( svnDirPath );
			}
				
			File[] contents = folder.listFiles(new FileFilter(){public boolean accept(File pathname){ return pathname.isDirectory(); }});
			for(int i=0; i<contents.length; i++)
			{
				File contentDir = contents[i];
				removeAllSVNSubfolders(contentDir);
			}
		}
	}
	
	/**
	 * Fetches the server's table of contents for folderId and matches each entry to a file on disk
	 * by file name. Entries with no file are skipped, and files missing from the table are
	 * ignored. Each match is added and committed on its own, with that entry's metadata as the
	 * message. Directories recurse using the entry's resource id. If fetching the table fails, it
	 * is printed and nothing is added.
	 */
	private void addFolderContentsToSVN(File folder, ObjectId folderId)
	{
		Vector folderTOC = null;
		try {
				folderTOC = AuditService._privServer.getFolderTOC(folderId);
		} catch (ResioXcp e1) {
			e1.printStackTrace();
		}
		File[] folderContents = folder.listFiles();
		
		if (folderTOC != null && folderTOC.size() != 0 && folderContents.length != 0) 
		{
			// The map is sized at twice the number of files, e.g. 8 files give a capacity of 16.
			Hashtable nameToFileHt = new Hashtable(folderContents.length * 2);
			for(int n=0; n < folderContents.length; n++)
			{
				File nf = folderContents[n];
				nameToFileHt.put(nf.getName(), nf);
			}
			for(int i=0; i < folderTOC.size(); i++)
			{
				ResourceInfo resInfo = (ResourceInfo)folderTOC.elementAt(i);
				String resFilename = resInfo.getFilename();
				File matchFile = (File)nameToFileHt.get(resFilename);
				if (matchFile == null)
					continue;
				String resMetaXML = CXLExporter.doEncodeMetadata(resInfo);
				
				// Add failures are printed and the commit is still tried, so an item that is
				// already versioned is simply committed.
				if (matchFile.isDirectory()) 
				{
					try
					{
						_svnClient.addDirectory(matchFile, false);
					}
					catch (org.tigris.subversion.svnclientadapter.SVNClientException e)
					{
						System.out.println(e.getMessage());
					}
					
					File[] fa = {matchFile};
					try
					{
						_svnClient.commit(fa, resMetaXML, false);
					}
					catch (org.tigris.subversion.svnclientadapter.SVNClientException e)
					{
						e.printStackTrace();
					}
					
					// The recursion runs after the directory's own commit, so each parent is in
					// the repository before its children are added.
					addFolderContentsToSVN(matchFile, resInfo.getResourceId());
				}
				else
				{
					try
					{			
						_svnClient.addFile(matchFile);
					}
					catch (org.tigris.subversion.svnclientadapter.SVNClientException e)
					{
						System.out.println(e.getMessage());
					}
					
					File[] fa = {matchFile};
					try
					{
						_svnClient.commit(fa, resMetaXML, false);
					}
					catch (org.tigris.subversion.svnclientadapter.SVNClientException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	// If the source has version info, remove it from SVN before adding the destination.
	private void moveOrRename(File srcFile, File dstFile, String resMetaXML, ObjectId resourceId) throws org.tigris.subversion.svnclientadapter.SVNClientException, java.net.MalformedURLException
	{
		// The destination tree is stripped of .svn folders first, so the later add treats it as a
		// fresh, unversioned tree.
		if(dstFile.isDirectory())
			removeAllSVNSubfolders(dstFile);
		
		ISVNInfo srcSVNInfo = null;
		try {
			srcSVNInfo = _svnClient.getInfo(srcFile);
		} catch (org.tigris.subversion.svnclientadapter.SVNClientException sce)
		{
			// When the repository lookup fails, the working-copy information is used instead; an
			// exception from this call propagates.
			srcSVNInfo = _svnClient.getInfoFromWorkingCopy(srcFile);
		}
		if(srcSVNInfo!=null && !(srcSVNInfo instanceof org.tigris.subversion.svnclientadapter.SVNInfoUnversioned))
		{
			try {				
				// A failed removal is printed and the destination is still added.
				removeFromSVN(srcFile, resMetaXML);
			} catch (org.tigris.subversion.svnclientadapter.SVNClientException sce)
			{
				sce.printStackTrace();
			}
			
			if(dstFile.isDirectory())
				addWithContentsToSVN(dstFile, resMetaXML, resourceId);
			else
				addToSVN(dstFile, resMetaXML);				
		}
		else
		{
			// For an unversioned source, only addToSVN runs, so a destination directory is added
			// without walking its contents.
			addToSVN( dstFile, resMetaXML );
		}
	}
	
	/**
	 * Logs a move with both the old and the new folder, then mirrors it as a removal of the source
	 * plus an add of the destination. Any exception in the Subversion part is printed.
	 */
	public void resourceMoved(ObjectId serverId, ObjectId oldFolderId, ObjectId newFolderId, ObjectId resourceId, Hashtable serviceParam) {
		long timerStart = System.currentTimeMillis();	
		System.out.println("AuditService::ServerChangedListener::resourceMoved");
		AuditEvent aevt = new AuditEvent("move", false, serviceParam);
		aevt.setSource(serverId, oldFolderId, resourceId);
		aevt.setDestination(serverId, newFolderId, resourceId);
		if (_auditLog != null)
			writeAuditLog(aevt);
		if (_svnClient != null) {
			try {
				String srcPath = aevt.getSourceResourcePath();
				
				String serverName = AuditService._privServer.getServerName();
				if (serverName == null)
					serverName = _i18N.getString("myCMaps");
				
				// A path that starts with the server name is rebased on the root folder, skipping
				// the name and one separator, e.g. "Srv/maps/a.cmap" becomes the root path
				// followed by "maps/a.cmap".
				if(srcPath.startsWith(serverName))
					srcPath = AuditService._privServer.getRootFolderPath() + srcPath.substring(serverName.length() + 1);
				
				File srcFile = new File(srcPath);
				
				String destPath = AuditService._privServer.getRootFolderPath() + aevt.getDestinationResourcePath();
				
				if(destPath.startsWith(serverName))
					destPath = AuditService._privServer.getRootFolderPath() + destPath.substring(serverName.length() + 1);
				
				File dstFile = new File(destPath);
				
				String resMetaXML = CXLExporter.doEncodeMetadata(aevt.getDestinationResourceInfo());
				
				// Fall back to the event XML when the metadata cannot be encoded.
				if( resMetaXML == null )
				{
					resMetaXML = aevt.toXML("0");	// use unique commit
				}
				
				moveOrRename(srcFile, dstFile, resMetaXML, resourceId);
			} catch (Exception sce) {
				sce.printStackTrace();
			}
		}
		System.out.println("resourceMoved::SVN overhead time (ms) = " + (System.currentTimeMillis() - timerStart));
	}

	/**
	 * Delegates with the folder flag false.
	 */
	public void resourceDeleted(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		resourceDeleted(serverId, folderId, resourceId, false, serviceParam);
	}
	/**
	 * Logs a delete event with the given folder flag, then removes the resource's repository URL.
	 */
	public void resourceDeleted(ObjectId serverId, ObjectId folderId, ObjectId resourceId, boolean folder, Hashtable serviceParam) {
		long timerStart = System.currentTimeMillis();
		System.out.println("AuditService::ServerChangedListener::resourceDeleted:");
		AuditEvent aevt = new AuditEvent("delete", folder, serviceParam);
		aevt.setSource(serverId, folderId, resourceId);
		if (_auditLog != null)
			writeAuditLog(aevt);
		if (_svnClient != null) {
			try {
				String srcPath = AuditService._privServer.getRootFolderPath() + aevt.getSourceResourcePath();
				File srcFile = new File(srcPath);
				
				String resMetaXML = CXLExporter.doEncodeMetadata(aevt.getSourceResourceInfo());
				
				// Fall back to the event XML when the metadata cannot be encoded.
				if( resMetaXML == null )
				{
					resMetaXML = aevt.toXML("0");	// use unique commit
					
				}
				
				removeFromSVN(srcFile, resMetaXML);				
			} catch (org.tigris.subversion.svnclientadapter.SVNClientException sce) {
				sce.printStackTrace();
			}
		}
		System.out.println("resourceDeleted::SVN overhead time (ms) = " + (System.currentTimeMillis() - timerStart));
	}
	/**
	 * Only versioned paths are touched. The repository URL is removed with the metadata as the
	 * message, and then the local path is updated recursively to HEAD, so the working copy matches
	 * the repository. A getInfo exception propagates to the caller.
	 */
	private void removeFromSVN(File srcFile, String resMetaXML) throws org.tigris.subversion.svnclientadapter.SVNClientException {
		ISVNInfo sinfo;
		sinfo = _svnClient.getInfo(srcFile);				
		if (sinfo != null && !(sinfo instanceof org.tigris.subversion.svnclientadapter.SVNInfoUnversioned))
		{
			org.tigris.subversion.svnclientadapter.SVNUrl surl = sinfo.getUrl();
			
			if(surl == null)
			{
				// A null URL is rebuilt from the parent's URL plus the file name, as in addToSVN.
				org.tigris.subversion.svnclientadapter.ISVNInfo pinfo = _svnClient.getInfo(srcFile.getParentFile());
				if(pinfo!=null)
					surl = pinfo.getUrl().appendPath(srcFile.getName());
			}
			
			org.tigris.subversion.svnclientadapter.SVNUrl svnurla[] = new org.tigris.subversion.svnclientadapter.SVNUrl[] {surl};
			_svnClient.remove(svnurla, resMetaXML);
			_svnClient.update(srcFile, org.tigris.subversion.svnclientadapter.SVNRevision.HEAD, true);
		} else {
			System.out.println("AuditServerListener::resourceDeleted: Not under version control " + srcFile.getPath());
		}

	}		
	/**
	 * Logs a "save" event and commits the file with metadata taken from the server's current
	 * ResourceInfo.
	 */
	public void resourceModified(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		long timerStart = System.currentTimeMillis();
		System.out.println("AuditService::ServerChangedListener::resourceModified:");
		AuditEvent aevt = new AuditEvent("save", false, serviceParam);
		aevt.setSource(serverId, folderId, resourceId);
		if (_auditLog != null)
			writeAuditLog(aevt);
		if (_svnClient != null) {
			try {
				String filePath = ProjectManager.findResourcePathname(resourceId);
				File f = new File(filePath);
				File[] fa = {f};    		
				ResourceInfo ri = AuditService._privServer.getResourceInfo(resourceId);
				
				String resMetaXML = CXLExporter.doEncodeMetadata(ri);
				// Fall back to the event XML when the metadata cannot be encoded.
				if( resMetaXML == null )
				{
					resMetaXML = aevt.toXML("0");	// use unique commit
				}
				    		
				// The info is read before the commit so that its URL is available to the copy
				// fallback below.
				ISVNInfo fInfo = _svnClient.getInfo(f);
				
				try
				{
					long l = _svnClient.commit(fa, resMetaXML, /*recurse=*/false);
					System.out.println("AuditServerListener::resourceModified:commit result = " + l);
				}
				catch(org.tigris.subversion.svnclientadapter.SVNClientException sce1)
				{
					// When the commit fails, the working file is copied straight to its repository
					// URL instead.
					_svnClient.copy(f, fInfo.getUrl(), resMetaXML);
					System.out.println("AuditServerListener::resourceModified:performed copy since commit failed.");
				}
			} catch (org.tigris.subversion.svnclientadapter.SVNClientException sce) {
				sce.printStackTrace();
			} catch (ResioXcp e) {
				e.printStackTrace();
			}
		}
		System.out.println("resourceModified::SVN overhead time (ms) = " + (System.currentTimeMillis() - timerStart));
	}
	/**
	 * Logs a replacement carrying only destination ids, then picks a Subversion action according
	 * to where the source lies.
	 */
	public void resourceReplaced(ObjectId newServerId, ObjectId newFolderId, ObjectId newResourceId, Hashtable serviceParam) {
		long timerStart = System.currentTimeMillis();
		System.out.println("AuditService::ServerChangedListener::resourceReplaced:");
		AuditEvent aevt = new AuditEvent("replace", false, serviceParam);
		aevt.setDestination(newServerId, newFolderId, newResourceId);
		if (_auditLog != null)
			writeAuditLog(aevt);
		if (_svnClient != null) {
			try {
				// Only the destination was set on this event, so the new resource id is used.
				ObjectId dstResourceId = newResourceId;
				ResourceInfo newResInfo = null;
				try
				{
					// If the server lookup fails, the event's own destination info is encoded
					// instead.
					newResInfo = AuditService._privServer.getResourceInfo(dstResourceId);
				} catch (ResioXcp e)
				{
					e.printStackTrace();
					newResInfo = aevt.getDestinationResourceInfo();
				}
				String resMetaXML = CXLExporter.doEncodeMetadata(newResInfo);
				
				// Fall back to the event XML when the metadata cannot be encoded.
				if( resMetaXML == null )
				{
					resMetaXML = aevt.toXML("0");	// use unique commit
				}
				String destPath = ProjectManager.findResourcePathname(dstResourceId);
				File dstFile = new File(destPath);
				
				// A source on the same server as the destination is mirrored as a move or rename
				// from the source path, rebased on the root folder as in resourceMoved.
				if(aevt.getSourceServerId()!=null && aevt.getSourceServerId().equals(aevt.getDestinationServerId()))
				{
					String srcPath = aevt.getSourceResourcePath();
					
					String serverName = AuditService._privServer.getServerName();
					if (serverName == null)
						serverName = _i18N.getString("myCMaps");
					
					if(srcPath.startsWith(serverName))
						srcPath = AuditService._privServer.getRootFolderPath() + 
							      srcPath.substring(serverName.length() + 1);
					
					File srcFile = new File(srcPath);
					
					moveOrRename(srcFile, dstFile, resMetaXML, newResourceId);
										
					System.out.println("AuditServerListener::resourceReplaced: commit result = " );
				}
				else
				if(dstFile.isDirectory())
					addFolderContentsToSVN(dstFile, dstResourceId);
				else
				{
					File[] fa = {dstFile};
					_svnClient.commit(fa, resMetaXML, false);
				}
			} catch (Exception sce) {
				sce.printStackTrace();
			}
		}
		System.out.println("resourceReplaced::SVN overhead time (ms) = " + (System.currentTimeMillis() - timerStart));
	}
	/**
	 * Logs a "meta" event and commits the new metadata, or mirrors the change as a move when the
	 * versioned name no longer matches the file name.
	 */
	public void resourceInfoChanged(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		long timerStart = System.currentTimeMillis();
		System.out.println("AuditService::ServerChangedListener::resourceInfoChanged:");
		AuditEvent aevt = new AuditEvent("meta", false, serviceParam);
		aevt.setSource(serverId, folderId, resourceId);
		
		ResourceInfo newResInfo = null;
		try
		{
			// The current info is fetched before the log write; if the lookup fails, the event's
			// source info is used.
			newResInfo = AuditService._privServer.getResourceInfo(resourceId);
		} catch (ResioXcp e)
		{
			e.printStackTrace();
			newResInfo = aevt.getSourceResourceInfo();
		}
		
		if (_auditLog != null)
			writeAuditLog(aevt);
		if (_svnClient != null) {
			try {
				
				String dstPath = ProjectManager.findResourcePathname(resourceId);
				File dstFile = new File(dstPath);
				
				ISVNInfo dstInfo = _svnClient.getInfo(dstFile);
				
				String resMetaXML = CXLExporter.doEncodeMetadata(newResInfo);
				
				// Fall back to the event XML when the metadata cannot be encoded.
				if( resMetaXML == null )
				{
					resMetaXML = aevt.toXML("0");	// use unique commit
				}
				// If the dst has version info and its URL name matches the dst file name,
				// set a property and commit the metadata; otherwise treat it as a move.
				if(dstInfo != null && !(dstInfo instanceof org.tigris.subversion.svnclientadapter.SVNInfoUnversioned) && dstInfo.getUrl() != null && dstInfo.getUrl().getLastPathSegment().equals(dstFile.getName()))
				{
					File[] fa = {dstFile};
					// Setting a date property gives the commit a change to record even when the
					// file contents did not change.
					_svnClient.propertySet(dstFile, "metadata_mod_date", new Date().toString(), false );
					long l = _svnClient.commit(fa, resMetaXML, /*recurse=*/false);
					System.out.println("AuditServerListener::resourceInfoChanged:metadata commit result = " + l);
				}
				else
				{
					String srcPath = AuditService._privServer.getRootFolderPath() + aevt.getSourceResourcePath();
					File srcFile = new File(srcPath);
					
					moveOrRename(srcFile, dstFile, resMetaXML, resourceId);
				}
			} catch (Exception sce) {
				sce.printStackTrace();
			}
		}
		System.out.println("resourceInfoChanged::SVN overhead time (ms) = " + (System.currentTimeMillis() - timerStart));
	}
	/**
	 * For versioned resource ids, asks the audit service to restore the resource before it is
	 * read; any failure is printed. Nothing is logged.
	 */
	public void resourceReaderRequested(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		if (AuditService.isVersionedResourceId(resourceId)) {
			try {
				AuditService.getAuditService().restoreVersionedResource(folderId, resourceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * For versioned resource ids, drops the audit service's entry once the token is released.
	 */
	public void resourceTokenReleased(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		if (AuditService.isVersionedResourceId(resourceId)) {
			AuditService.getAuditService().deleteResourceEntry(resourceId);
		}
	}
	public void reindexingComplete(ResourceTable resourceTable) {
		System.out.println("AuditService::ServerChangedListener::reindexingComplete *************** ");
	}
	public void rootDirectoryChanged() {
		System.out.println("AuditService::ServerChangedListener::rootDirectoryChanged *************** ");
		System.out.println("++++++++++++++++++++++++++++++++++++++++++++++" + new Date().toString() + " \n");
		
	}
	 /**
	  * Logs joining or leaving a collaboration session with only the resource id set; there is no
	  * Subversion work.
	  */
	 public void clientCollaborationChanged(boolean joined,ObjectId resourceId,Hashtable serviceParam ){
		 System.out.println("AuditService::ServerChangedListener::resourceInfoChanged:");
		 AuditEvent aevt = null;
		 if(joined)
			 aevt = new AuditEvent("collab-join", false, serviceParam);//Joined a session
		 else
			 aevt = new AuditEvent("collab-leave", false, serviceParam);//Left the session
		 
		aevt.setSource( null, null, resourceId);
		if (_auditLog != null)
			writeAuditLog(aevt);
	} 
	 /**
	  * Logs a chat message event with only the resource id set.
	  */
	 public void clientCollaborationChatSent(ObjectId resourceId,Hashtable serviceParam ){
		 System.out.println("AuditService::ServerChangedListener::clientCollaborationChatSent:");
    	AuditEvent aevt = new AuditEvent("collab-msg", false, serviceParam);
		aevt.setSource( null, null, resourceId);
		if (_auditLog != null)
			writeAuditLog(aevt);
	 }
	/**
	 * Callers must check _auditLog first. The log's next sequence number goes into the event XML,
	 * and an IOException is printed, so that event is lost.
	 */
	private void writeAuditLog(AuditEvent aevt) {
		try {
			_auditLog.write(aevt.toXML(_auditLog.getNextSeq()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
