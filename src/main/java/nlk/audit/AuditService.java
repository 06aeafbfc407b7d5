/*
 * Audits server activity and keeps the server's file tree under Subversion control. initService
 * reads settings from PrivServer, builds an AuditServerListener for XML trace logging and/or an
 * SVN client, starts a VersionControlSynchronizer thread that walks the root folder, and registers
 * the listener with the server. Each file's ResourceInfo is stored as XML in SVN commit messages;
 * a "getResourceVersions" request turns those messages back into ResourceInfo objects whose ids
 * carry a ",v<revision>" suffix. restoreVersionedResource parses that suffix to fetch one
 * revision's content into a sibling file, and static helpers split and test such ids. The
 * constructor stores the instance statically, so getAuditService returns null until one is built.
 */
package nlk.audit;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;
import edu.cyverix.server.exception.ServiceXcp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ResourceInfo;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resio.ServiceRequest;
import nlk.xml.CXLExporter;
import nlk.xml.CXLImporter;

import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNInfoUnversioned;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.javahl.JhlClientAdapterFactory;

public class AuditService extends Service {
	public static final String AUDIT_SERVICE_FN = "AUDIT";
	public static final String SERVICE_NAME = "AuditService";
	public static final String SERVICE_GUI_JAR_FILE = "XXX???";
	
	public final static String GET_RESOURCE_VERSIONS = "getResourceVersions";
	/**
	 * Separates a resource id from an SVN revision number in versioned ids and names; for example,
	 * id "abc" at revision 12 becomes "abc,v12".
	 */
	public final static String VERSION_DELIMITER_STR = ",v";
	
	/**
	 * Shared with the synchronizer thread and the delete thread; it is set in initService, so
	 * every method that uses it needs initService to have run first.
	 */
	public static PrivServer _privServer = null;
	
	
	protected boolean _isRemote;  // Is this service running remotely or locally

	private boolean _xmlTraceEnabled = false;
	private boolean _svnEnabled = false;
	/**
	 * Holds the last constructed instance for getAuditService; a later construction replaces it.
	 */
	private static AuditService _thisClass = null;
	private AuditServerListener _serverChangeListener = null;
	/**
	 * Stays null when SVN is disabled or client creation fails; the sync and version methods use
	 * it without checks, so they need SVN setup to have succeeded.
	 */
	private ISVNClientAdapter _svnClient = null;
	
	public AuditService() { 
		_thisClass = this;
	}
	
	public static AuditService getAuditService() { return _thisClass; }

	@Override
    public Hashtable getAttributes() { return null; }

	@Override
    public String getServiceType() { return null; }

	@Override
    public void handleRequest(CommHelper commHelper, boolean isLocalRequest) {
		System.out.println("AuditService::handleRequest local is " + isLocalRequest);
	}
	
	@Override
    public String getServiceName() { return SERVICE_NAME; }

	@Override
    public void restartService() {
		System.out.println("AuditService::restartService()");
		// Re-registers the listener only under the same condition initService uses, so a service
		// with both features off registers nothing.
		if (_serverChangeListener != null && (_xmlTraceEnabled || _svnEnabled)) {
			_privServer.addListener(_serverChangeListener);
		}
	}

	@Override
    public boolean initService() {
		_privServer = PrivServer.getPrivServer();
		_isRemote = _privServer.isRemote();

		// Boolean.valueOf gives false for a null setting or anything but "true"
		// (case-insensitive), so a missing setting turns the feature off.
		_xmlTraceEnabled = Boolean.valueOf(_privServer.getSetting("audit.log.enabled"));
		if (_xmlTraceEnabled) {
			String auditOutputPath = _privServer.getSetting("audit.log.output.path");
			
			// The default of 1000 KB applies only when the setting is absent; a non-numeric value
			// makes parseInt throw NumberFormatException out of initService.
			int maxFileSizeKbs = 1000;
			String maxStr = _privServer.getSetting("audit.log.output.maxfilesize");
			if (maxStr != null) {
				maxFileSizeKbs = Integer.parseInt(maxStr);
			}
			
			boolean auditReadRequests = Boolean.valueOf(_privServer.getSetting("audit.log.output.read"));
			_serverChangeListener = new AuditServerListener(auditOutputPath, maxFileSizeKbs, auditReadRequests);
		}
		
		_svnEnabled = Boolean.valueOf(_privServer.getSetting("audit.svn.enabled"));
		if (_svnEnabled) {
			String svnId = _privServer.getSetting("audit.svn.repository.id");
			String svnPw = _privServer.getSetting("audit.svn.repository.pw");
			
			try {
				// The JavaHL adapter factory must be set up before a client of type "javahl" can
				// be created.
				JhlClientAdapterFactory.setup();
				_svnClient = JhlClientAdapterFactory.createSVNClient("javahl");
				// Credentials are set only when a non-empty id is configured; the password is
				// passed as read, even if null.
				if (svnId != null && svnId.length() > 0) {
					_svnClient.setUsername(svnId);
					_svnClient.setPassword(svnPw);
				}
				
			} 
			catch (SVNClientException e) {
				// On failure _svnClient stays null, so the check below starts no synchronizer and
				// attaches no client to the listener.
				e.printStackTrace();
			}
			
			if (_svnClient != null) {
				VersionControlSynchronizer vcs = new VersionControlSynchronizer(this);
				vcs.start();
				
				// One listener serves both features: if logging already created it, the SVN client
				// is attached to it; otherwise an SVN-only listener is built.
				if (_serverChangeListener == null)
					_serverChangeListener = new AuditServerListener(_svnClient);
				else
					_serverChangeListener.setSvnClient(_svnClient);
					
			}
		}
		
		// Registration waits until both features are configured, so the listener already holds its
		// final SVN client when it starts receiving events.
		if (_serverChangeListener != null && (_xmlTraceEnabled || _svnEnabled)) {
			_privServer.addListener(_serverChangeListener);
		}
		
		return true;
	}
    
	/**
	 * Recursively brings f and everything below it under version control. Unversioned directories
	 * are added non-recursively and committed at once. Unversioned files are added, and any file
	 * whose current log message lacks "<res-meta" metadata is committed with its ResourceInfo XML
	 * as the message. The root folder is descended into but never added itself.
	 */
	public void syncVersionControl(File f, boolean isRootFolder) {
		// Names starting with "." (such as .svn) and the project.idx file are skipped together
		// with everything beneath them.
		if (f == null || f.getName().startsWith(".") || f.getName().equals("project.idx")) {
			return;			// don't do anything -- these are internal or hidden files
		}
		
		if (f.isDirectory()) {
			// find out if this directory is already in svn control
			boolean isSVNDir = false;
			try {
				ISVNInfo svnInfo = _svnClient.getInfoFromWorkingCopy(f);
				// A directory counts as versioned only if the working copy reports a real revision
				// number; an unversioned info, a null revision or -1 all mean it must still be
				// added.
				if (svnInfo != null && svnInfo instanceof SVNInfoUnversioned == false && svnInfo.getRevision() != null && svnInfo.getRevision().getNumber() != -1) {
					isSVNDir = true;
				}
			}
			catch (SVNClientException e) { // no action (not in svn) 
				isSVNDir = false;
			}
			
			if (!isSVNDir && !isRootFolder) { 
				// its not already in svn control - try to add it
				// ALWAYS add it non-recursively
				try {
					// The add is non-recursive so that each child is handled by its own recursive
					// call below, where hidden entries are filtered out.
					_svnClient.addDirectory(f, false);
				} catch (SVNClientException e) {
					e.printStackTrace();
				}
				// need to commit as well
				try {
					File[] fa = {f};
					// Committing right away makes the directory versioned before any of its
					// children are added inside it.
					_svnClient.commit(fa, "Added during AuditService version synchronization.", false);
				} catch (SVNClientException e) {
					e.printStackTrace();
				}
			}
			
			// process each child of this directory
			File[] childFiles = f.listFiles();
			// listFiles returns null when f cannot be listed, which simply ends the walk on that
			// branch.
			if (childFiles != null && childFiles.length > 0) {
				for (int i = 0; i < childFiles.length; ++i) {
					File cf = childFiles[i];
					if (cf != null && !cf.getName().startsWith(".")) { // skip files and directories starting with . 
						syncVersionControl(cf, false);
					}
				}
			}
			// TODO - check children to make sure they are all under svn control?
			 
		}
		else { // f is a file
			// find out if this file is already in svn control
			boolean isSVNFile = false;
			boolean hasSVNResInfo = false;
			try {
				ISVNInfo svnInfo = _svnClient.getInfo(f);
				if (svnInfo != null && svnInfo instanceof SVNInfoUnversioned == false) {
					isSVNFile = true;
					
					// in addition, see if it has its ResourceInfo in the last SVN commit message
					ISVNLogMessage[] svnLogs = _svnClient.getLogMessages(f, SVNRevision.WORKING, SVNRevision.WORKING);
					if (svnLogs != null && svnLogs.length > 0) {
						String latestMessage = svnLogs[0].getMessage();
						// The tag has to appear after the first character; a message that begins
						// exactly with "<res-meta" returns index 0 and is not counted.
						if (latestMessage.indexOf("<res-meta") > 0) {
							hasSVNResInfo = true;
						}
					}
				}	
			}
			catch (SVNClientException e) { // no action (not in svn) 
				isSVNFile = false;
			}
			
			
			// addFile only schedules the file; the metadata commit below sends it, because an
			// unversioned file never has metadata.
			if (!isSVNFile) {
				// try to add the file to svn control
				try {
					_svnClient.addFile(f);
				} catch (SVNClientException e) {
					System.out.println(e.getMessage());
				}
			} 
			if (!hasSVNResInfo) {
				// we need to add/commit the ResourceInfo metadata
	        	try {
	        		File[] fa = {f};
	        		ResourceInfo ri = getResourceInfoForFile(f);
	        		// The XML written here is what svnLogMessageToResInfo later decodes; any
	        		// exception from lookup, encoding or commit is printed and the walk goes on to
	        		// the next entry.
	        		String riXMLStr = CXLExporter.doEncodeMetadata(ri);
					_svnClient.commit(fa, riXMLStr, false);
				} 
	        	catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}		
	}
	
	public boolean isSVNEnabled() { return _svnEnabled; }
	
	/**
	 * For a directory, returns the ResourceInfo of the project rooted at that folder; for a file,
	 * scans the project of its parent folder for the entry whose filename equals the file's name.
	 * Returns null when nothing matches.
	 */
	ResourceInfo getResourceInfoForFile(File f) throws ResioXcp {
		if (f.isDirectory()) {
			Project p = ProjectManager.getProjectFromFolder(f.getPath());
			if (p != null) {
				return p.getResourceInfoRef();
			}
		}
		else {
			Project p = ProjectManager.getProjectFromFolder(f.getParentFile().getPath());
			Enumeration riEnum = p.getResourceInfoRefs();
			while (riEnum.hasMoreElements()) {
				ResourceInfo candidateRi = (ResourceInfo)riEnum.nextElement();
				String candidateRiFilename = candidateRi.getFilename();
				if (f.getName().equals(candidateRiFilename)) {
					return candidateRi;
				}
			}
		}
		return null;
	}

	@Override
    public boolean okToStopService() { 
		// Removing the listener stops audit logging and SVN tracking of server changes once the
		// service stops.
		_privServer.removeListener(_serverChangeListener);
		return true; 
	}
	
	@Override
    public Serializable requestToService(Serializable request, boolean isLocalRequest) {
		String funcname = "AS::requestService: ";
        if (request instanceof ServiceRequest) {
            ServiceRequest serviceRequest = (ServiceRequest) request;
            Object serviceParam = serviceRequest.getServiceParam();
            
            if (serviceParam instanceof ServiceRequestEvt) {
				System.out.println(funcname + "calling handleServiceRequest");
           		return handleServiceRequestEvt((ServiceRequestEvt)serviceParam, isLocalRequest);
			}			
			else if (serviceParam instanceof Hashtable) {
				return handleHashtable(serviceRequest, (Hashtable)serviceParam, isLocalRequest);
			} else {
				System.out.println(funcname + "returning InvalidParameterException ("+serviceParam.getClass().getName()+")");
                return new InvalidParameterException(serviceParam.getClass().getName());
			}
        } else {
			return null;	
		}
    }
 
	/**
	 * No event functions are recognized, so every event gets a reply carrying NO_SUCH_FUNCTION; a
	 * Throwable raised on the way is returned as the result.
	 */
	private Serializable handleServiceRequestEvt(ServiceRequestEvt serviceRequestEvt, boolean isLocalRequest) {
		String funcname = "AuditService::handleServiceRequestEvt: ";

        try {
            // function is required
            String serviceFunction = serviceRequestEvt.getServiceFunction();
            ServiceRequestRepEvt repEvt = null;

            // handle unrecognized function
            System.out.println(funcname + ": function '" + serviceFunction + "' not recognized.");
            repEvt = new ServiceRequestRepEvt();
            repEvt._exception = new ServiceXcp(ServiceXcp.NO_SUCH_FUNCTION, getServiceName() + ":" + serviceFunction);
            return repEvt;
            
        } catch (Throwable t) {
			return t;
		}
     }
 
	/**
	 * Reads the function name under the key "function.name"; only GET_RESOURCE_VERSIONS is
	 * handled, and any other name returns a FUNCTION_NOT_IMPLEMENTED ResioXcp. A missing request,
	 * param or name throws NullPointerException, while errors raised during dispatch are returned
	 * as the result.
	 */
	private Serializable handleHashtable(ServiceRequest serviceRequest, Hashtable serviceParam, boolean isLocalRequest) {
		String funcname = "AuditService::handleHashtable: ";

        if (serviceRequest == null) {
            throw new NullPointerException("serviceRequest");
        }

        // distinguish request by service param
        Object o = serviceRequest.getServiceParam();

        if (o == null) {
            // The ServiceRequest object we received carried no serviceParam.
           NullPointerException xcp = new NullPointerException(
               funcname + "Expected to find a serviceParam in the ServiceRequest object."
               );
           xcp.printStackTrace();
           throw xcp;
        }

        // function is required
        String serviceFunction = (String)serviceParam.get("function.name");  
        if (serviceFunction == null) {
            throw new NullPointerException("serviceFunction");
        }
        System.out.println(funcname + "function == " + serviceFunction);

        try {
            if (serviceFunction.equals(GET_RESOURCE_VERSIONS)) {
 				return getResourceVersions(serviceRequest, serviceParam);
            } else {
                // handle unrecognized function

                System.out.println(funcname + ": function '" + serviceFunction + "' not recognized.");
                return new ResioXcp(ResioXcp.FUNCTION_NOT_IMPLEMENTED, getServiceName() + ":" + serviceFunction);
            }
        } catch (Throwable t) {
            return t;
        }
    }
 
    /**
     * Finds the file path from the ObjectId under "resource.id"; an unknown id or an SVN error
     * yields an empty Vector instead of an exception.
     */
    private Vector getResourceVersions(ServiceRequest serviceRequest, Hashtable serviceParam) {
    	Vector versions = new Vector();
		ObjectId rid = (ObjectId)serviceParam.get("resource.id");
		String resPath = ProjectManager.findResourcePathname(rid);
		if (resPath == null) return versions;

		File f = new File(resPath);
		try {
			versions = getVersionedResInfoList(f);
		} catch (SVNClientException e) {
			e.printStackTrace(); 
		}
		return versions;
    }

    /**
     * Resolves a versioned id such as "abc,v12" to the ResourceInfo in revision 12's log message,
     * writes that revision's content next to the current file, and then adds the ResourceInfo to
     * the target folder. Any failure, including a null result, is thrown as a ResioXcp.
     */
    public void restoreVersionedResource(ObjectId folderId, ObjectId versionedResId) throws ResioXcp {
		ResourceInfo versRi = null;
		try {
			versRi = getVersionedResourceInfo(versionedResId);
			if (versRi == null) throw new ResioXcp(ResioXcp.NO_CODE, "Error getting ResourceInfo for versioned file. vrid=" + versionedResId);
		} catch (Exception e) {
			throw new ResioXcp(e);
		}
		File versFile = null;
		try {
			versFile = checkoutVersionedResource(versRi);
			if (versFile == null) throw new ResioXcp(ResioXcp.NO_CODE, "Error getting file version from repository. vrid=" + versionedResId);
		} catch (Exception e) {
			throw new ResioXcp(e);
		}
		ProjectManager.addResourceInfoToFolder(folderId, versRi);
    }
    
    /**
     * Only ids with a version suffix are removed, on a separate thread after a 20 second delay;
     * the caller returns at once, and errors are only printed.
     */
    public void deleteResourceEntry(ObjectId versionedResId) {
    	if (isVersionedResourceId(versionedResId)) {
    		final ObjectId fVersionedResId = versionedResId;
    		Thread deleteVersionedResThread = new Thread("Versioned Resource Delete") {
    			@Override
    			public void run() { 
    	    		try { 
    	    			Thread.sleep(20000);
    	    			_privServer.deleteResourceFromFolder(fVersionedResId);
    	    		} catch (Exception e) { 
    	    			e.printStackTrace();
    	    		}
    			}
    		};
    		deleteVersionedResThread.start();
    	}
    }
    
    /**
     * Gets the ResourceInfo of every committed version of the file, newest first.
     */
    private Vector getVersionedResInfoList(File f) throws SVNClientException {
    	// Logs are read by repository URL from START to HEAD, so every commit of the file counts;
    	// each message must hold ResourceInfo XML as committed by syncVersionControl. SVN returns
    	// them oldest first, hence the reverse below.
    	Vector v = new Vector();	
    	
		ISVNInfo finfo = _svnClient.getInfo(f);
		ISVNLogMessage[] commitLogs = _svnClient.getLogMessages(finfo.getUrl(), SVNRevision.START, SVNRevision.HEAD);	// "live" version
		if (commitLogs == null) return v;	// TODO - handle this better
		for (int i = 0; i < commitLogs.length; ++i) {
			ISVNLogMessage log = commitLogs[i];
			ResourceInfo ri = svnLogMessageToResInfo(log);
			v.add(ri);
		}
		Collections.reverse(v);		// reverse order of list - newest versions first
    	return v;
    }

	/**
	 * Decodes the commit message into a ResourceInfo and marks it as a version. At revision 12,
	 * the name "report" becomes ".report,v12" and the id "abc" becomes "abc,v12".
	 */
	private ResourceInfo svnLogMessageToResInfo(ISVNLogMessage log) {
		// ResourceInfo is in the SVN log in XML format
		// convert to nlk ResourceInfo and set name and resid
		String resInfoStr = log.getMessage();
		// getBytes uses the platform default charset to turn the message into bytes for the
		// decoder.
		ByteArrayInputStream bis = new ByteArrayInputStream(resInfoStr.getBytes());
		ResourceInfo riv = CXLImporter.getDecodedResourceInfo(bis);
		
		String versionSuffix = VERSION_DELIMITER_STR + String.valueOf(log.getRevision());
		riv.setResourceName("." + riv.getResourceName() + versionSuffix);
		riv.setNewResourceId(new ObjectId(riv.getResourceId() + versionSuffix));
		
		return riv;
	}
	
	/**
	 * Returns null for an id without a version suffix. The content goes into the original file's
	 * directory, under the filename of the versioned ResourceInfo. A file that already exists
	 * there is returned without being fetched again. Bytes are copied one at a time, and both
	 * streams are closed in the finally block.
	 */
	private File checkoutVersionedResource(ResourceInfo versResInfo) throws SVNClientException, IOException {
		
		String ridStr = getResIdFromVersRid(versResInfo.getResourceId());
		long versNum = getVersionFromVersRid(versResInfo.getResourceId());
		if (ridStr == null || versNum == -1) return null;		// probably an identifier which is not a versioned resource
		
		String resPath = ProjectManager.findResourcePathname(new ObjectId(ridStr));
		if (resPath == null) {
			throw new IOException("Null path returned by ProjectManager for resource id " + ridStr);
		}
		SVNRevision svnRev = new SVNRevision.Number(versNum);

		File origFile = new File(resPath);

		InputStream svnIs = null;
		FileOutputStream fos = null;
		try {
			svnIs = _svnClient.getContent(origFile, svnRev);
			
			// The prefix keeps the directory part, separator included: for "/data/p/a.txt" the
			// last separator is at 7, so filenameStart is 8 and the prefix is "/data/p/". With no
			// separator, -1 + 1 gives 0 and the prefix is empty.
			int filenameStart = resPath.lastIndexOf(File.separator) + 1;
			if (filenameStart >= resPath.length()) filenameStart = 0;
			int filenameEnd = resPath.lastIndexOf('.');
			if (filenameEnd <= 0) filenameEnd = resPath.length();
			StringBuffer versResPath = new StringBuffer(resPath.substring(0, filenameStart));
			String versFilename = versResInfo.getFilename();
			
			versResPath.append(versFilename);
			File versFile = new File(versResPath.toString());
			
			if (versFile.exists()) return versFile;	// already been retrieved from SVN
			
			fos = new FileOutputStream(versFile);
			for (int i = svnIs.read(); i != -1; i = svnIs.read()) {
				fos.write(i);
			}
			// TODO: perf improvement:  use read(byte[]) method			
			// TODO: get save dialog box, give user access to file system and name to save the version as

			return versFile;
			
		} catch (IOException e) {
			throw e;
		} finally {
			if (svnIs != null) svnIs.close();
			if (fos != null) fos.close();
		}
		
		// TODO: provide in-line (web interface) version of viewed file
	}

	/**
	 * Reads the log of exactly one revision for the original file; the first entry is that
	 * revision's message. Returns null when the revision has no log.
	 */
	private ResourceInfo getVersionedResourceInfo(ObjectId versionedResId) throws SVNClientException {
		ObjectId origResId = new ObjectId(getResIdFromVersRid(versionedResId));
		long vers = getVersionFromVersRid(versionedResId);
		SVNRevision svnVers = new SVNRevision.Number(vers);
		
		
		String resPath = ProjectManager.findResourcePathname(origResId);
		File curFile = new File(resPath);
		_svnClient.getInfo(curFile);
		
		ISVNLogMessage[] commitLogs = _svnClient.getLogMessages(curFile, svnVers, svnVers);
		if (commitLogs == null || commitLogs.length == 0) return null;

		ISVNLogMessage versLogMsg = commitLogs[0];
		return svnLogMessageToResInfo(versLogMsg);
	}
    
 
    /**
     * Returns the text before the first ",v" when it occurs after index 0, and otherwise the whole
     * id: "abc,v12" gives "abc", and "abc" stays "abc".
     */
    public static String getResIdFromVersRid(ObjectId versionedResId) {
    	String versRidStr = versionedResId.toString();
    	int delimIdx = versRidStr.indexOf(VERSION_DELIMITER_STR);
    	if (delimIdx > 0) {
    		return versRidStr.substring(0,delimIdx);
    	}
    	return versRidStr;
    }
    
    /**
     * Parses what follows ",v": "abc,v12" gives 12. Returns -1 when there is no delimiter, and
     * throws NumberFormatException when the tail is not a number.
     */
    public static long getVersionFromVersRid(ObjectId versionedResId) {
    	String versRidStr = versionedResId.toString();
    	int delimIdx = versRidStr.indexOf(VERSION_DELIMITER_STR);
    	if (delimIdx > 0) {
    		String versStr = versRidStr.substring(delimIdx + VERSION_DELIMITER_STR.length());
    		return Long.parseLong(versStr);
    	}
    	return -1;
    }
    
    /**
     * Relies on -1 as the "no version" marker, so any id with a parsable suffix counts as
     * versioned.
     */
    public static boolean isVersionedResourceId(ObjectId resourceId) {
    	final long l = AuditService.getVersionFromVersRid(resourceId);
		return (l != -1);
    }

    /**
     * Class used to synchronize the file system with the SVN repository.
     */
    public class VersionControlSynchronizer extends Thread {
    	private AuditService _auditService = null;
    	
    	public VersionControlSynchronizer(AuditService auditService) {
    		super("VersionControlSynchronizer");
    		_auditService = auditService;
    	}
    	
		@Override
        public void run() {
			try {
				// Waits 10 seconds before walking; an interrupt only prints its trace, and the
				// walk still runs.
				sleep(10000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			_auditService.syncVersionControl(new File(_privServer.getRootFolderPath()), true);
		}
    	
    }

}
