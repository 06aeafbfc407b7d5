package nlk.resio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import nlk.base.ExtDate;
import nlk.base.LogicalOperationInfo;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.AccentComposer;
import nlk.util.ImportUtils;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.TextUtils;
import nlk.util.UserInfo;

/**
 * Reindexer brings the project.idx file of a folder back in line with the
 * files actually stored in that folder, and optionally does the same for
 * its subfolders.
 * 
 * The files in the folder and the ResourceInfos of the folder's Project are
 * keyed by their "canonical form" (name and MIME type) and matched against
 * each other:
 * 1) ResourceInfos without a matching file are removed from the Project;
 * 2) files without a matching ResourceInfo get a new ResourceInfo;
 * 3) the matched pairs get their sizes, ids, dates, creators and thumbnails
 *    fixed up; subfolders are reindexed as well when requested.
 * 
 * Old ProjectAclInfos and alias resources are repaired, stale thumbnails
 * are removed, and if anything changed the Project is saved.
 */
public class Reindexer {

	//====================//
	// CONSTRUCTORS       //
	//====================//

	public Reindexer(String folderPath, Project project, boolean projectModified) {

		// Only folderPath is required. A null project makes reindex open or create one for the
		// folder.
		if (folderPath == null) {
			throw new NullPointerException("folderPath");
		}
		System.out.println("Reindexer:<init>:: " + folderPath);

		_folderPath = folderPath;

		_project = project;
		// A parent passes true when it changed the subfolder's Id, so the subfolder's project.idx
		// is saved even if nothing else changes.
		_projectModified = projectModified;
	}

	public Reindexer(String folderPath, Project project) {
		this(folderPath, project, false);
	}


	// Method: reindex
	/**
	 * Reindex the resources in the specified folderPath, and, if
	 * recursively is true, do the same for its subfolders (each of
	 * which has its own project.idx).
	 * 
	 * @return true if a Project could be opened or created for the
	 *         folder and its contents were reindexed; false if no
	 *         Project could be obtained.
	 */
	public synchronized boolean reindex(boolean recursively) {

		String funcname = "Reindexer::reindex: ";

		boolean succeeded = false;

		// Hashtables we will use to keep track of files and resource infos
		//
		Hashtable resourceInfosToMap = new Hashtable();
		Hashtable filesToMap = new Hashtable();
		// Both are keyed by the same File. Every File put in mappedFiles gets its ResourceInfo put
		// in mappedResourceInfos at the same time.
		Hashtable mappedFiles = new Hashtable();
		Hashtable mappedResourceInfos = new Hashtable();

		// Runs before anything else, so all thumbnails of this folder are gone before the
		// stale-thumbnail check.
		if (_eraseThumbnails) {
			String thumbsDir = _folderPath + File.separator + PrivServer.THUMBNAILS_DIR_NAME;
			System.out.println(funcname + "Erasing thumbnails directory " + thumbsDir);
			WriteInfo.deleteDirectory(thumbsDir);
		}

		// If no Project was provided to the constructor, attempt to open
		// (or create) a Project for the folder.
		//
		if (_project == null) {
			_project = getIndexCapableProject(_folderPath);
		}

		// If a Project was successfully opened (or created), proceed with
		// reindexing the contents.
		//
		if (_project != null) {

			buildListOfIndexableFiles(filesToMap);

			buildListOfIndexableResourceInfos(resourceInfosToMap);

			// Match the ResourceInfos to the real Files which provide the data for those
			// Resources. The matching is done using "canonical form" keys in the
			// respective resourceInfosToMap and filesToMap hashtables.
			//
			matchResourceInfosToFiles(resourceInfosToMap, filesToMap,
			                          mappedFiles, mappedResourceInfos);

			// After the mapping, if there are still any ResourceInfos remaining in
			// the resourceInfosToMap hashtable, those are ResourceInfos that did not
			// correspond to anything actually stored in the file system. We should
			// remove them from the project.
			//
			removeUnmappedResourceInfos(resourceInfosToMap);

			// Finally, if there are still any Files remaining in the filesToMap
			// hashtable, then those are Files that were not previously mapped to any
			// existing ResourceInfo (since we removed the corresponding mapped
			// ResourceInfos and Files already from the hashtable at this point).
			// So we create new ResourceInfos for these resources.
			//
			addNewResourceInfosForRemainingFiles(filesToMap, mappedFiles, mappedResourceInfos);

			// Runs after new ResourceInfos were added, so those are fixed up as well. Subfolders
			// are reindexed from inside this step.
			fixupResourceIdsInResourceInfos(mappedFiles, mappedResourceInfos, recursively);

			// Fix the ProjectAclInfo.
			fixOldProjectAclInfos();

			fixAliasResources();

			// Runs after unmatched ResourceInfos were removed, so their thumbnails are found here
			// as orphans and deleted.
			removeUnmappedThumbnails();

			// In case we have modified anything, e.g. we removed some ResourceInfo
			// records, or we found some existing Files that were not yet in the
			// Project, or we fixed something in the ProjectAclInfo, or we JUST
			// changed the file sizes of some Folders when we reindexed them,
			// then we should save the modified project.
			//
			if (_projectModified) {
				// Save the modified Project for this folder
				System.out.println(funcname + "Folder " + _folderPath + " was modified, so save it.");
				try {
					// A failed save is only logged; reindex still returns true.
					ProjectManager.saveProject(_folderPath, _project, true);
				} catch (Exception xcp) {
					System.out.println(funcname +
					        "\7" + "An error occurred while trying to save project in folder " +
					        _folderPath);
					xcp.printStackTrace();
				}
			}

			// Now we clean up. Since the ResourceInfo objects are now probably
			// serialized to project.idx, we should at some point remove any
			// transient data that we stored in that structure.
			//
			java.util.Enumeration children = _project.getResourceInfoRefs();
			// The keys removed are the markers set on new cmap ResourceInfos while saveCmap
			// handled them.
			while (children.hasMoreElements()) {
				ResourceInfo child = (ResourceInfo) children.nextElement();
				child.removeTrans("isReindexing");
				child.removeTrans("parentPathname");
			}
			

			// At this point, RE-indexing has succeeded, however it could be that
			// individual elements within the index were not able to be processed.
			//
			succeeded = true;

			// Both checks run after the save. The cmap check walks a snapshot of the list in its
			// own thread, so this method does not wait for it.
			checkForMissingCmapImages();
			checkForMissingThumbnails();

		}

		return succeeded;
	}

	private void checkForMissingCmapImages() {
		if (!_privServer.useCmapImageService()) {
			return;
		}


        // Collect all ResourceInfos so that we can consume them in a separate thread.
        final List resourceInfos = Collections.list(_project.getResourceInfoRefs());
		// Separate thread to avoid blocking re-indexing while the cmaps are
		// checked for a missing image.
		//
		new Thread() {
			public void run() {
				Iterator i = resourceInfos.iterator();
				while (i.hasNext()) {
					ResourceInfo ri = (ResourceInfo) i.next();
					if (ri.getResourceMIMETypeRef().getMajorType().equals("x-cmap")) {
						checkCmapForMissingImage(ri);
					}
				}
          	}
		}.start();
	}

	/**
	 * Called from the background thread, so the service flag is read again for each ResourceInfo.
	 * A cmap with no stored parts at all is skipped.
	 */
	private void checkCmapForMissingImage(ResourceInfo ri) {

		if (!_privServer.useCmapImageService()) {
			return;
		}

		Hashtable parts = _privServer.getResourceParts(ri.getResourceId());
		if (parts.isEmpty()) {
			return;
		}

		if (parts.containsKey("htmljpeg")) {
			// We already have an image, so jump to next one...
			return;
		}


		System.out.println("checkCmapForMissingImage: will try to generate image for cmap " + ri.getResourceName());

		CmapImageService.doImageGeneration(ri, _project.getId());
	}



	/**
	 * Runs in the calling thread over every ResourceInfo, folders included.
	 */
	private void checkForMissingThumbnails() {
        Enumeration e = _project.getResourceInfoRefs();
        while (e.hasMoreElements()) {
            ResourceInfo ri = (ResourceInfo) e.nextElement();
			ProjectManager.checkForMissingThumbnail(ri);
        }
	}

	private void removeUnmappedThumbnails() {
		String funcname = "Reindexer::removeUnmappedThumbnails: ";

		File thumbsDir = new File(_folderPath + File.separator +
		                          PrivServer.THUMBNAILS_DIR_NAME);
		if (!thumbsDir.exists()) {
			return;
		}

		String[] thumbs = thumbsDir.list();
		int numThumbs = thumbs.length;
		for (int i = 0; i < numThumbs; i++) {
			String thumbFilename = thumbs[i];

			// Ensure that it is a thumbnail (ends with .gif)
			//
			int lastIndex = thumbFilename.lastIndexOf('.');
			// lastIndex > 0 also rejects a bare ".gif". For "abc.gif" the extension is ".gif" and
			// the id string is "abc".
			if (lastIndex > 0) {
				String extension = thumbFilename.substring(lastIndex);
				if (extension.equalsIgnoreCase(".gif")) {
					// The name minus its extension is read as an ObjectId. If it does not parse,
					// the exception is printed below and the thumbnail is kept.
					String resourceIdStr = thumbFilename.substring(0, lastIndex);
					try {
						// Make sure that there is a ResourceInfo for this thumbnail
						ResourceInfo ri = _project.getResourceInfoRef(new ObjectId(resourceIdStr));

						// CHECK MODIFIED TIMES OF THUMBNAIL AND RESOURCE
						//
						String thumbPathname = _folderPath + File.separator +
						                       PrivServer.THUMBNAILS_DIR_NAME + File.separator +
						                       thumbFilename ;
						String resourcePathname = _folderPath + File.separator + ri.getFilename();
						File thumbFile = new File(thumbPathname);
						File resourceFile = new File(resourcePathname);

						if (!thumbFile.exists()) {
							System.out.println(funcname + "ERROR: Thumbnail path " + thumbPathname + " apparently does not exist, but we thought it would.");
						}
						if (!resourceFile.exists()) {
							System.out.println(funcname + "ERROR: Resource path " + resourcePathname + " apparently does not exist, but we thought it would.");
						}

						// File.lastModified() gives 0 for a missing file. So a missing resource
						// never counts as newer, and a missing thumbnail always loses to an
						// existing resource.
						if (resourceFile.lastModified() > thumbFile.lastModified()) {
							System.out.println(funcname + "Resource " + resourcePathname +
							                   " is newer than corresponding thumbnail " + thumbPathname +
							                   ". Delete thumbnail.");
							// If we are out-of-date, then delete thumbnail.
							// It will get regenerated in buildServerIdx
							if (thumbFile.delete()) {
								System.out.println(funcname + "Successfully deleted thumbnail file " + thumbPathname + "; it should get regenerated in buildServerIdx");
							} else {
								System.out.println(funcname + "ERROR: Failed to delete thumbnail file " + thumbPathname);
							}
						}
					} catch (Throwable t) {
						// What kind of exception?
						if (!(t instanceof ItemNotFoundXcp)) {
							t.printStackTrace();
						} else {
							// Delete the orphaned thumbnail (it should get
							// regenerated if there is a ResourceInfo later)
							String filepath = _folderPath + File.separator + PrivServer.THUMBNAILS_DIR_NAME + File.separator + thumbFilename;
							File f = new File(filepath );
							if (f.delete()) {
								System.out.println(funcname + "Successfully deleted orphaned thumbnail file " + filepath);
							} else {
								System.out.println(funcname + "Failed to delete orphaned thumbnail file " + filepath);
							}
						}
					}
				}
			}
		}
	}

	
	private void fixupResourceIdsInResourceInfos(Hashtable mappedFiles,
	        Hashtable mappedResourceInfos,
	        boolean recursively) {

		String funcname = "Reindexer::fri: ";

		Enumeration mappedFileList = mappedFiles.elements();
		while (mappedFileList.hasMoreElements()) {

			File file = (File) mappedFileList.nextElement();
			// Never null, since both tables are filled together.
			ResourceInfo ri = (ResourceInfo) mappedResourceInfos.get(file);

			// If it's a folder, make sure it has a project.idx, that the
			// resourceId of its ResourceInfo matches the Id of the folder's
			// Project, and (optionally) reindex the folder as well.
			//
			if (file.isDirectory()) {
				// The path uses the composed name, matching how the filename is stored.
				String subfolderPath = ProjectManager.makePathname(_folderPath, canonicalFilename(file.getName()));

				Project subProject = getIndexCapableProject(subfolderPath);

				if (subProject == null) {
					System.out.println(funcname + "\7ERROR: During re-indexing, could not create or read a valid Project from folder " +
					                   subfolderPath);

					// REMOVE THE ENTRY IN THE project.idx (we also remove the mapping from mappedFiles since its mapping doesn't match a valid folder)
					//
					ri = (ResourceInfo) mappedResourceInfos.remove(file);
					mappedFiles.remove(file);
					ProjectManager.removeResourceInfoFromProject(_project, ri);

					java.util.Hashtable extraInfo = new Hashtable();
					extraInfo.put("resource.info.key", ri);
					_privServer.notifyServiceResourceDeleted(_project.getId(), ri.getResourceId(), extraInfo);
					continue;

				} else {
					System.out.println(funcname + "Examining RI " + ri.getResourceName() +
					                   " along with Project in subfolder \"" + subfolderPath + "\" " +
					                   "project.getId() == " + subProject.getId() + " " +
					                   subProject.getResourceInfoRef().getResourceName());

					boolean subProjectModified = false;

					if (!ri.getResourceId().equals(subProject.getId())) {

						_projectModified = true;


						System.out.println(funcname + "(1). ResourceName " + ri.getResourceName() +
						                   " has a resourceId == " + ri.getResourceId() +
						                   " which is not equal to the sub project.idx's Id " +
						                   subProject.getId() + " " + subProject.getResourceInfoRef().getResourceName());

						// The folder's ResourceInfo in the parent carries a resourceId that
						// differs from the Id in the subfolder's project.idx. Re-register the
						// subfolder's own ResourceInfo and give the parent's entry the
						// subfolder's Id, so both agree again.
						//
						System.out.println(funcname + "We want to insert ResourceInfo (" +
						                   ri.getResourceName() + ") into the parent folder (" +
						                   _project.getResourceInfoRef().getResourceName() + ")");

						boolean resourceIdConflict = false;

						try {
							// getResourceInfoRef throws ItemNotFoundXcp when no entry has that Id.
							// Finding one means another entry in the parent already uses the
							// subfolder's Id, so that Id cannot be reused.
							ResourceInfo conflictingRI = _project.getResourceInfoRef(subProject.getId());
							System.out.println(funcname + "But there is already a ResourceInfo for folder (" +
							                   conflictingRI.getResourceName() +
							                   ") in the parent project whose project.idx file has an Id of " +
							                   subProject.getId() + " " + subProject.getResourceInfoRef().getResourceName());

							resourceIdConflict = true;
						} catch (ItemNotFoundXcp xcp) {
							System.out.println(funcname + "It is safe to use the existing resourceId found in the project.idx for " +
							                   ri.getResourceName() + " (" + subProject.getId() + " " +
							                   subProject.getResourceInfoRef().getResourceName() + ")");
						}

						if (resourceIdConflict) {
							// The ResourceInfo we want to insert into the parent has a resourceId
							// value which corresponds to a ResourceInfo which already exists in 
							// the parent's project. Due to this conflict, create a new Id for this
							// ResourceInfo, and also (for consistency) assign this new Resource Id
							// to the subProject and likewise to its subResourceInfo.
							//
							ObjectId newResourceId = new ObjectId();

							System.out.println(funcname + "Due to this conflict, we will create a new ResourceId " +
							                   newResourceId + " and we will assign it to the subProject and to the " +
							                   "ResourceInfo (" + ri.getResourceName() + ") that we are attempting " +
							                   "to add to the parent project.");

							subProjectModified = true;
							// The subfolder's Project and its own ResourceInfo both take the new
							// Id before the parent entry is re-added, so all three agree.
							subProject.setIdToNewId(newResourceId);

							ResourceInfo subResourceInfo = subProject.getResourceInfoRef();
							subResourceInfo.setNewResourceId(newResourceId);
						}

						// NOW clear out the stuff from the parent's project
						//
						ProjectManager.removeResourceInfoFromProject(_project, ri);

						ProjectManager.removeResourceEntry(ri.getResourceId());
						try {
							ProjectManager.addResourceInfoEntry(subProject.getResourceInfoRef(),
							                                    _project.getId(), true);
							ProjectManager.addToServerIdx(subProject.getResourceInfoRef());
						} catch (Exception xcp) {
							xcp.printStackTrace();
						}

						// From here the parent's entry and the subfolder's project.idx agree on
						// the Id. If a new Id was made above, the subfolder's own ResourceInfo
						// already carries it too.
						ri.setNewResourceId(subProject.getId());
						try {
							_project.addResourceInfoRef(ri);
						} catch (DuplicateElementXcp xcp) {
							System.out.println(funcname + "ERROR! We supposedly already took care of any \"existing resourceId\" conflicts, but we still got a DuplicateElementXcp!");
							xcp.printStackTrace();
						}


					}

					// Runs after the Id repair, so the child Reindexer gets subProjectModified and
					// saves the new Id into the subfolder's project.idx. The size check below
					// comes afterwards and so sees the size after the subfolder was reindexed.
					if (recursively) {
						Reindexer reindexer = new Reindexer(subfolderPath, subProject, subProjectModified);
						reindexer.reindex(recursively);
					} else if (subProjectModified) {
						try {
							ProjectManager.saveProject(subfolderPath, subProject, true);
						} catch (Exception xcp) {
							xcp.printStackTrace();
						}
					}

					// Keep the folder's size in the ResourceInfo in step with the
					// size of its Project.
					//
					if (ri.getResourceSize() != subProject.getSize()) {
						System.out.println(funcname + "Changing the size field for " + subfolderPath +
						                   " from " + ri.getResourceSize() + " to " + subProject.getSize());
						ri.setResourceSize(subProject.getSize());
						_projectModified = true;
					}
				}
			} else {
				// A file is found to correspond to this ResourceInfo.
				// Update its size if it is unset or differs from the file's.
				//
				if (ri.getResourceSize() == -1 || ri.getResourceSize() != file.length()) {
					try {
						System.out.println(funcname + "\7Setting size of " + file.getCanonicalPath() + " from " +
						                   ri.getResourceSize() + " to " + file.length());
					} catch (Exception xcp) {}
					ri.setResourceSize(file.length());
					_projectModified = true;
				}

			}

			// A ResourceInfo's resourceId must differ from its own Id. The entry leaves the
			// Project before its Id changes and comes back afterwards, so the Project does not
			// keep it under the old Id.
			if (ri.getResourceId().equals(ri.getId())) {
				System.out.println(funcname + "\7ResourceInfo for " + ri.getResourceName() + " has ResourceId equal to its own Id == " + ri.getId());
				ProjectManager.removeResourceInfoFromProject(_project, ri);
				ri.setIdToNewId(new ObjectId());
				try {
					_project.addResourceInfoRef(ri);
				} catch (DuplicateElementXcp xcp) {
					xcp.printStackTrace();
				}
				_projectModified = true;
			}
			String now = _sdf.format(new ExtDate());



			boolean alreadyPrinted = false;
			if (ri.getTimeResourceAddedRef() == null) {
				_projectModified = true;
				try {
					System.out.println(funcname + "The \"ResourceAdded\" time on " + file.getCanonicalPath() +
					                   " was null, so we set it to " + now);
					alreadyPrinted = true;
				} catch (Exception e) {}
			}
			if (ri.get("_timeResourceAdded") == null) {
				_projectModified = true;
				if (!alreadyPrinted) {
					try {
						System.out.println(funcname + "The \"ResourceAdded\" hashtable entry" +
						                   " was empty in " + file.getCanonicalPath() +
						                   " was null, so we set it to " + now);
					} catch (Exception e) {}
				}
			}
			if (ri.getTimeResourceModifiedRef() == null) {
				_projectModified = true;
				try {
					System.out.println(funcname + "The \"ResourceModified\" time on " + file.getCanonicalPath() +
					                   " was null, so we set it to " + now);
					alreadyPrinted = true;
				} catch (Exception e) {}
			}
			if (ri.get("_timeResourceModified") == null) {
				_projectModified = true;
				if (!alreadyPrinted) {
					try {
						System.out.println(funcname + "The \"ResourceModified\" hashtable entry" +
						                   " was empty in " + file.getCanonicalPath() +
						                   " was null, so we set it to " + now);
					} catch (Exception e) {}
				}
			}

			//
			// Replace the "no creator" placeholder with the user name from the
			// appSettings, if those contain a "client.id" key.
			//
			if ("no creator".equalsIgnoreCase(ri.getResourceCreator())) {
				
				// The flag is read once, when the class is loaded.
				if (_clientIdKeyExists) {
					try {
						UserInfo ui = UserInfo.getUserInfo(PrivServer.getAppSettings());

						ri.setResourceCreator(ui.getName());
						_projectModified = true;

					} catch (Exception xcp) {
						xcp.printStackTrace();
					}
				}
			}



			String filePath = null;
			String mimeType = ri.getResourceMIMETypeRef().toString();
			
			try {

				filePath = file.getCanonicalPath();
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}

			
			// Every matched ResourceInfo loses any stored thumbnail. Listeners hear of the change,
			// and the Project is saved.
			if (ri.getThumbnail() != null) {
				ri.setThumbnail(null);
				Hashtable extraInfo = new Hashtable();
				extraInfo.put("resource.info.key", ri);
				_privServer.notifyServiceResourceInfoChanged(_project.getId(), ri.getResourceId(), extraInfo);
				_projectModified = true;
				System.out.println(funcname + "Erasing thumbnail for " + mimeType + " " + filePath);
			}
		}
	}

	// Method: getIndexCapableProject
	/**
	 * Get a project in the specified folder, and it can be
	 * used for an Indexer.
	 * Usually used by the main reindex() method.
	 */
	private Project getIndexCapableProject(String folderPath) {

		return openProject(folderPath);
	}

    private void zipUnzippedCmaps() {

		String funcname = "Reindexer::zipUnzippedCmaps: ";
		Enumeration e = _project.getResourceInfoRefs();

		long total = 0;
		long startTime = System.currentTimeMillis();

		System.out.print(funcname +     "START");

		while (e.hasMoreElements()) {
            ResourceInfo ri = (ResourceInfo) e.nextElement();
			if (ri.getResourceMIMETypeRef().getMajorType().equals("x-cmap")) {

				String pathname = ProjectManager.makePathname(_folderPath, ri.getFilename());

				if (!ProjectManager.inZipFormat(pathname)) {
					System.out.println(funcname + "Zipping up " + pathname);
					ProjectManager.convertFileToZipFormat("cmap", pathname);
				}
			}
		}

		long endTime = System.currentTimeMillis();
		total = (endTime - startTime);

		System.out.println(" END " + total);

		ProjectManager._totalTimeUnzipping += total;

    }


    /**
     * Fills a missing alias target name or type from the alias's own name and type. Values already
     * present are kept.
     */
    private void fixAliasResources() {
		String funcname = "Reindexer::fixAliasResources: ";
		Enumeration e = _project.getResourceInfoRefs();
		while (e.hasMoreElements()) {
            ResourceInfo ri = (ResourceInfo) e.nextElement();
			if (ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-alias")) {
				if (ri.get(ResourceInfo.ALIAS_TARGET_NAME_KEY) == null) {
					System.out.println(funcname + "Setting the resourceName " + ri.getResourceName() + " in the alias.");
					ri.put(ResourceInfo.ALIAS_TARGET_NAME_KEY, ri.getResourceName());
					_projectModified = true;
				}
				if (ri.get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY) == null) {
					System.out.println(funcname + "Setting the resourceMIMEType " + ri.getResourceMIMETypeRef() + " in the alias.");
					ri.put(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY, ri.getResourceMIMETypeRef());
					_projectModified = true;
				}
			}
		}
    }


	private void fixOldProjectAclInfos() {

		String funcname = "Reindexer::fixOldProjectAclInfos: ";

		// Get and fix the ProjectAclInfo. There was an old version which had "write"
		// permission, which is replaced by the finer-grained permissions.
		//
		ProjectAclInfo projectAclInfo = _project.getProjectAclInfo();
		// Maps each user id to its Vector of permissions; only entries holding "write" come back.
		Hashtable oldWritePerms = projectAclInfo.getAllEntriesContainingPermission("write");
		if (oldWritePerms.size() > 0) {

			Enumeration userIds = oldWritePerms.keys();
			while (userIds.hasMoreElements()) {
				// Change the permissions. The "write" permission is
				// removed and replaced by:
				//   modify_delete_folder
				//   add_modify_delete_resources
				//   add_folder
				//
				// The resulting Vector is then stored as the new permissions
				// for the entry.
				//
				String userId = (String) userIds.nextElement();
				Vector perms = (Vector) oldWritePerms.get(userId);

				int removeIndex = -1;
				// Only the first "write", in any letter case, is replaced. For [read, write] the
				// result is [read, modify_delete_folder, add_modify_delete_resources, add_folder].
				for (int i = 0; i < perms.size(); i++) {
					if (((String)perms.elementAt(i)).equalsIgnoreCase("write")) {
						removeIndex = i;
						break;
					}
				}
				if (removeIndex >= 0) {
					perms.removeElementAt(removeIndex);
					perms.addElement("modify_delete_folder");
					perms.addElement("add_modify_delete_resources");
					perms.addElement("add_folder");

					projectAclInfo.setPermissionsForEntry(userId, perms);
					_project.setProjectAclInfo(projectAclInfo);

					System.out.println(funcname + "PROJECT_MODIFIED: CHANGED THE ProjectAclInfo. It was probably an old one.");
					_projectModified = true;
				}
			}
		} // end if
	}

	// Method: printProjectResourceInfos
	/**
	 * Method printProjectResourceInfos can be used for debugging.
	 *
	 * Print the list of ResourceInfos (ResourceInfos) for existing Resources.
	 * For each ResourceInfo, print its "canonical form" key.
	 */
	private void printProjectResourceInfos() {
		String funcname = "Reindexer::printProjectResourceInfos: ";

		Enumeration e = _project.getResourceInfoRefs();

		if (e.hasMoreElements()) {
			System.out.println(funcname + "Here is the list of ResourceInfos:");
			while (e.hasMoreElements()) {
				ResourceInfo ri = (ResourceInfo) e.nextElement();
				System.out.println(canonicalForm(ri) + "<" + ProjectManager.makePathname(_folderPath,
				                   ri.getFilename()) + ">");
			}
		} else {
			System.out.println(funcname + "There are no ResourceInfos in the " +
			                   "Project in folder " + TextUtils.quote(_folderPath));
		}
	}

	// Method: printIndexableFiles
	/**
	 * Method printIndexableFiles can be used for debugging.
	 *
	 * Print the list of File objects which are Indexable; respectively,
	 * these are files that represent the Resources' content in the server
	 * file system.
	 * For each Resource, print its "canonical form" key.
	 */
	private void printIndexableFiles(Hashtable mappedFiles) {
		String funcname = "Reindexer::printIndexableFiles: ";

		Enumeration e = mappedFiles.elements();

		if (e.hasMoreElements()) {
			System.out.println(funcname + "Here is the list of indexable Files:");
			while (e.hasMoreElements()) {
				File file = (File) e.nextElement();
				System.out.println(canonicalForm(file) + "<" +
				                   ProjectManager.makePathname(_folderPath,
				                                               canonicalFilename(file.getName())) + ">");
			}
		} else {
			System.out.println(funcname + "There are no indexable Files in folder "
			                   + TextUtils.quote(_folderPath));
		}
	}

	// Method: printMappedResourceInfos
	/**
	 * Method printMappedResourceInfos can be used for debugging.
	 *
	 * This list of ResourceInfos should match with the list of
	 * Files (Files) that are reported by the printIndexableFiles() method.
	 *
	 * Print the list of ResourceInfos (ResourceInfos) for Files
	 * that are Indexable. For each Resource, print its "canonical form" key.
	 */
	private void printMappedResourceInfos(Hashtable mappedResourceInfos) {
		String funcname = "Reindexer::printMappedResourceInfos: ";

		Enumeration e = mappedResourceInfos.elements();

		if (e.hasMoreElements()) {
			System.out.println(funcname + "Here is the list of indexable ResourceInfos:");
			while (e.hasMoreElements()) {
				ResourceInfo ri = (ResourceInfo) e.nextElement();
				System.out.println(canonicalForm(ri) + "<" + ProjectManager.makePathname(_folderPath,
				                   ri.getFilename()) + ">");
			}
		} else {
			System.out.println(funcname + "There are no ResourceInfos in the " +
			                   "Project in folder " + TextUtils.quote(_folderPath));
		}
	}

	// Method: canonicalFilename
	/**
	 * Returns the canonical form of the specified filename.
	 *
	 * By "canonical form" we mean a filename which is consistent and
	 * repeatable: accented characters are composed, so that the same
	 * name always compares equal regardless of how the file system
	 * reported its accents.
	 */
	public String canonicalFilename(String filename) {

		// Normalize accents into their composed form
		//
		filename = AccentComposer.composeAccents(filename);

		return filename;
	}

	// Method: canonicalForm
	/**
	 * Returns the canonical form of a File which corresponds
	 * to a resource (e.g. "<hello><text/plain>", wherein "hello" is the
	 * resource name and "text/plain" is the mimetype of the Resource. This form
	 * is useful as a key in parallel hashtables which store ResourceInfo
	 * and File objects (see the hashtables resourceInfosToMap and 
	 * filesToMap in the reindex() method). 
	 *
	 */
	public String canonicalForm(File file) {

		String mimeTypeStr = null;
		String filename = canonicalFilename(file.getName());

		// Do a thorough lookup; it helps accommodate random conventions
		//
		MIMEType mimeType = MIMETypeFileInfoMapper.getMIMETypeThorough(file);
		if (file.isDirectory()) {
			// This joined string must match, in text and order, the one
			// canonicalForm(ResourceInfo) builds for either project type. A folder on disk carries
			// no project type of its own, and without the match no subfolder would ever pair with
			// its ResourceInfo.
			mimeTypeStr = "x-nlk-project/x-binary||x-nlk-project/x-nlk-knowledgemodel";
		} else {
			if (mimeType != null) {
				mimeTypeStr = mimeType.toString();

				// audio/mp4, video/mp4 and video/x-m4v are treated as the same type
				//
				if (mimeTypeStr.equalsIgnoreCase("audio/mp4") ||
				    mimeTypeStr.equalsIgnoreCase("video/mp4") ||
				    mimeTypeStr.equalsIgnoreCase("video/x-m4v")) {
					// Kept identical to the string in canonicalForm(ResourceInfo). A file detected
					// as video/mp4 must still match a ResourceInfo stored as audio/mp4 or
					// video/x-m4v, and the other way round.
					mimeTypeStr = "video/mp4" + "||" +
					              "audio/mp4" + "||" +
					              "video/x-m4v";
				}

			} else {
				// A file of unknown type only matches a ResourceInfo stored with exactly this
				// type.
				mimeTypeStr = "x-unknown/x-unknown";
			}
		}

		String resourceName = MIMETypeFileInfoMapper.getResourceName(filename, mimeType);

		return "<" + resourceName + "><" + mimeTypeStr + ">";
	}


	// Method: canonicalForm
	/**
	 * Returns the canonical form of a ResourceInfo which obtains
	 * representing a resource (e.g. "<hello><text/plain>", wherein "hello"
	 * is resourceName and "text/plain" is the mimetype of the Resource. This
	 * form is useful as a key in parallel hashtables which store ResourceInfo
	 * and File objects (see the hashtables resourceInfosToMap and filesToMap
	 * in the reindex() method. 
	 *
	 */
	public String canonicalForm(ResourceInfo ri) {

		String mimeTypeStr = ri.getResourceMIMETypeRef().toString();

		// Allow for possible equivalence of mimetype for binary files in a folder
		//
		if (mimeTypeStr.equalsIgnoreCase("x-nlk-project/x-binary") ||
		    mimeTypeStr.equalsIgnoreCase("x-nlk-project/x-nlk-knowledgemodel")) {
			// Must stay identical to the folder key built in canonicalForm(File), so a
			// ResourceInfo stored with either project type matches the folder.
			mimeTypeStr = "x-nlk-project/x-binary" + "||" +
			              "x-nlk-project/x-nlk-knowledgemodel";
		} else {
			// audio/mp4, video/mp4 and video/x-m4v are treated as the same type
			//
			if (mimeTypeStr.equalsIgnoreCase("audio/mp4") ||
			    mimeTypeStr.equalsIgnoreCase("video/mp4") ||
			    mimeTypeStr.equalsIgnoreCase("video/x-m4v")) {
				mimeTypeStr = "video/mp4" + "||" +
				              "audio/mp4" + "||" +
				              "video/x-m4v";
			}
		}

		return "<" + ri.getResourceName() + "><" + mimeTypeStr + ">";
	}


	//====================//
	// HELPER METHODS     //
	//====================//

	// Method: matchResourceInfosToFiles()
	/**
	 * Match the ResourceInfos to the real Files which provide the data for those
	 * Resources. The matching is done using "canonical form" keys in the
	 * respective resourceInfosToMap and filesToMap hashtables.
	 * Matched entries are removed from both hashtables, so any ResourceInfos
	 * for non-existing Files, and any Files without a ResourceInfo, remain
	 * in them afterwards.
	 *
	 * When Files and ResourceInfos match up, they are stored in mappedFiles
	 * and mappedResourceInfos, keyed by the File.
	 */
	private void matchResourceInfosToFiles(Hashtable resourceInfosToMap,
	                                       Hashtable filesToMap,
	                                       Hashtable mappedFiles,
	                                       Hashtable mappedResourceInfos) {
		String funcname = "Reindexer::matchResourceInfosToFiles: ";

		// Iterate over the RIs and compare their keys to the filesToMap hashtable.
		// If a File is mapped to an RI, then remove it from each hashtable and store
		// it in both mappedResourceInfos and mappedFiles. 
		Enumeration riKeys = resourceInfosToMap.keys();
		while (riKeys.hasMoreElements()) {
			String key = (String) riKeys.nextElement();

			// filesToMap is used as a pool of files: the File mapped by this RI
			// (using the same key) is removed from it, so that afterwards it only
			// contains the files which still need a new ResourceInfo.
			File file = (File) filesToMap.remove(key);

			if (file != null) {
				// Remove the Resource Info from the resourceInfosToMap list, so we are left
				// with only the ResourceInfos that we could not map to a resource.
				//
				mappedFiles.put(file, file);
				ResourceInfo ri = (ResourceInfo) resourceInfosToMap.remove(key);
				mappedResourceInfos.put(file, ri);


				// Check to make sure that there is a filename field that matches the
				// "actual" on-disk filename.
				//
				if (ri.getFilename() == null || !ri.getFilename().equals(file.getName())) {

					String canonicalFilename = canonicalFilename(file.getName());

					System.out.println(funcname + "PROJECT_MODIFIED: Updating the filename field to " +
					                   canonicalFilename);
					_projectModified = true;
					ri.setFilename(canonicalFilename);
				}
			} else {
				System.out.println(funcname + "RI Key " + key +
				                   " did not map to any existing File object in folder " + _folderPath);
			}

		}

	}

	// Method: removeUnmappedResourceInfos
	/**
	 * After the mapping, if there are still any ResourceInfos remaining in
	 * the resourceInfosToMap hashtable, those are ResourceInfos that did not
	 * correspond to anything actually stored in the file system. We should
	 * remove them from the project.
	 */
	public void removeUnmappedResourceInfos(Hashtable resourceInfosToMap) {
		String funcname = "Reindexer::removeUnmappedResourceInfos: ";

		Enumeration ris = resourceInfosToMap.elements();
		while (ris.hasMoreElements()) {
			ResourceInfo ri = (ResourceInfo)ris.nextElement();
			try {
				// Listeners are notified only when the removal actually took place.
				if (ProjectManager.removeResourceInfoFromProject(_project, ri)) {
					System.out.println(funcname + "PROJECT_MODIFIED: Removing orphaned ResourceInfo " + canonicalForm(ri));
					_projectModified = true;
					java.util.Hashtable extraInfo = new Hashtable();
					extraInfo.put("resource.info.key", ri);

					ResourceReference resRef = new ResourceReference(_privServer.getServerId(),
					        _project.getId(),
					        ri.getResourceId());

					String resPath = _folderPath + File.separator + ri.getFilename();
					// Makes the path relative to the server root by cutting off the root's length.
					// For example, root "/srv/r", folder "/srv/r/a" and file "x.txt" give
					// "/a/x.txt". If the cut fails, the catch below skips the notification, but
					// the ResourceInfo stays removed.
					resPath = resPath.substring(_privServer.getRootFolderPath().length());
					LogicalOperationInfo lop = new LogicalOperationInfo("delete", "local",
					        resRef, resPath, null, null);
					extraInfo.put("logical.operation.info", lop);

					_privServer.notifyServiceResourceDeleted(_project.getId(), ri.getResourceId(), extraInfo);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	// Method: addNewResourceInfosForRemainingFiles()
	/**
	 * Finally, if there are still any Files remaining in the filesToMap
	 * hashtable, then those are Files that were not previously mapped to any
	 * existing ResourceInfo (since we removed the corresponding mapped
	 * ResourceInfos and Files already from the hashtable at this point).
	 * So we create new ResourceInfos for these resources, and store in those
	 * new entries in the mappedFiles / mappedResourceInfos hashtables.
	 */
	public void addNewResourceInfosForRemainingFiles(Hashtable filesToMap,
	        Hashtable mappedFiles,
	        Hashtable mappedResourceInfos) {
		String funcname = "Reindexer::addNewResourceInfosForRemainingFiles : ";

		MIMEType originalMimeType = null;

		Enumeration unmappedFiles = filesToMap.elements();
		while (unmappedFiles.hasMoreElements()) {

			File file = (File) unmappedFiles.nextElement();

			String filename = file.getName();
			String filePath = null;

			try {
				filePath = file.getCanonicalPath();
			} catch (Exception xcp) {
				xcp.printStackTrace();
				filePath = _folderPath + File.separator + filename;
			}

			// Uses the plain lookup, while the keys used the thorough one. Only this type decides
			// whether the file is treated as a cmap.
			originalMimeType = MIMETypeFileInfoMapper.getMIMEType(file);

			// Create a ResourceInfo for it
			//
			ResourceInfo newri = ImportUtils.getResourceInfo(file);
			newri.cacheProjectId(_project.getId());		
							

			// A cmap file is imported through saveCmap, which replaces the
			// original file.
			//
			if (originalMimeType.getMinorType().contains("cmap")) {
				StringBuffer cxl = new StringBuffer();

				try {

					// The file is read as UTF-8 line by line, so every line end becomes "\n". If
					// anything fails, the file is left as is and gets no ResourceInfo in this run.
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
					String line = null;

					while ((line = reader.readLine()) != null) {
						cxl.append(line);
						cxl.append("\n");
					}
					reader.close();


					// These transient markers tell saveCmap that a reindex is running and where
					// the file lives. They are removed again at the end of reindex.
					newri.putTrans("parentPathname", file.getParentFile().getPath());
					newri.putTrans("isReindexing", "true");

					ResourceHelper.saveCmap(_project.getId(), newri, cxl.toString(), null, false);

					// The original file is deleted only after saveCmap returned without an
					// exception.
					file.delete();

				} catch (Exception xcp) {
					System.out.println("Problem importing cxl file:  " + file.getPath());
					xcp.printStackTrace();
					continue;
				}
			}


			try {
				// A DuplicateElementXcp here skips the mapping, the modified flag and the
				// notification for this file.
				_project.addResourceInfoRef(newri);
				ProjectManager.addResourceInfoEntry(newri, _project.getId());

				// Store in the hashtables that we have mapped these existing
				// Files to the new ResourceInfos
				//
				mappedFiles.put(file, file);
				mappedResourceInfos.put(file, newri);

				System.out.println(funcname + "PROJECT_MODIFIED: Adding new ResourceInfo " + canonicalForm(newri));
				_projectModified = true;

				LogicalOperationInfo loi = new LogicalOperationInfo();
				loi._operation = "add";
				loi._origin = "local";

				try {
					// Relative to the server root, as in removeUnmappedResourceInfos. The full
					// path is used if the cut fails.
					loi._dstResourcePath = file.getPath().substring(_privServer.getRootFolderPath().length());
				} catch (Exception e) {
					loi._dstResourcePath = file.getPath();
				}

				Hashtable paramHt = new Hashtable();
				paramHt.put("logical.operation.info", loi);

				_privServer.notifyServiceResourceAdded(_project.getId(), newri.getResourceId(), paramHt);

			} catch (DuplicateElementXcp xcp) {
				xcp.printStackTrace();
			}
		}
	}

	// Method: buildListOfIndexableFiles
	/**
	 * Build the list of Files in the folder that are to be mapped onto
	 * ResourceInfos, keyed by their canonical form. Hidden files and
	 * the project.idx file are skipped; subfolders are included.
	 */
	public void buildListOfIndexableFiles(Hashtable filesToMap) {

		String funcname = "Reindexer::buildListOfIndexableFiles: ";

		// Make a separate list of the files to be mapped
		//
		File fStartDir = new File(_folderPath);
		String[] list = fStartDir.list();

		for (int i = 0; i < list.length; i++) {
			String filename = list[i];

			// Normalize accents into their composed form
			//
			filename = AccentComposer.composeAccents(filename);

			// Must avoid "." and ".." entries,  hidden files (.name)
			if (filename != null && !filename.equals("") &&
			    filename.charAt(0) != '.' && filename.charAt(0) != ' ' &&
			    // Extra check to ensure we skip the metadata file
			    !filename.equalsIgnoreCase("project.idx")) {

				String pathname = ProjectManager.makePathname(_folderPath, filename);
				File file = new File(pathname);

				// Extra check to ensure that we avoid hidden files that do not
				// start with the "." prefix
				if (!file.isHidden()) {
					boolean isDirectory = file.isDirectory();

					String key = canonicalForm(file);
					// On a key clash the first listed file wins and the other gets no
					// ResourceInfo. File.list() gives no fixed order, so which file wins can
					// change between runs.
					if (filesToMap.get(key) == null) {
						filesToMap.put(key, file);
					} else {
						File alreadyMappedFile = (File) filesToMap.get(key);
						String alreadyMapped = alreadyMappedFile.getName();
						if (filename.equals(alreadyMapped)) {
							System.out.println(funcname + "BUG: already put filename " + alreadyMapped +
							                   " into our filesToMap hashtable."
							                   + "\nWe shouldn't be finding it again!");
						}
						System.out.println(funcname + "Warning: both files " + alreadyMapped +
						                   " and " + filename + " appear to want to use the exact same"
						                   + " value of MIMEType " +
						                   " for their ResourceInfo.\nNamely " + key + ". We will map " +
						                   alreadyMapped + " but not " + filename);
					}
				}
			}
		}
	}

	// Method: buildListOfIndexableResourceInfos
	/**
	 * The Project object captures a list of ResourceInfos for all of the
	 * resources that presumably are stored within the project (i.e. folder).
	 * We put those ResourceInfos into the given hashtable, keyed by their
	 * canonical form, so that they can later be mapped onto the Files found
	 * by buildListOfIndexableFiles() (they match on resourceName and MIMEType).
	 *
	 * Along the way, ResourceInfos whose key differs from their resourceId
	 * are repaired, ResourceInfos with unreasonable names are removed, and
	 * duplicates with the same canonical form are resolved.
	 */
	public void buildListOfIndexableResourceInfos(Hashtable listOfResourceInfos) {
		String funcname = "Reindexer::buildListOfIndexableResourceInfos: ";

		Enumeration e = _project.getResourceInfoRefs();
		// The n-th ResourceInfo from e is paired with the n-th key from e2, so both enumerations
		// must walk the Project's entries in the same order. The key check below only holds under
		// that rule.
		Enumeration e2 = _project.getResourceInfoKeys();

		while (e.hasMoreElements()) {
			ResourceInfo ri = (ResourceInfo) e.nextElement();

			// There is a very real chance that the "key" to the ResourceInfo in the
			// hashtable does not match the resourceId of the ResourceInfo itself
			//
			// This should be fixed and the entry removed and re-inserted
			//
			String resourceInfoKey = (String) e2.nextElement();
			String resourceIdStr = ri.getResourceId().toString();

			// Key and resourceId disagree. The entry either moves under its resourceId or, when
			// that Id is already taken, takes the key as its resourceId, so no existing entry is
			// overwritten.
			if (!resourceInfoKey.equals(resourceIdStr)) {

				System.out.println(funcname + "\7ResourceInfo " + canonicalForm(ri) +
				                   " has a key which is " + resourceInfoKey +
				                   " but its getResourceId() method returned " + resourceIdStr);

				System.out.println(funcname + "See if there is an existing ResourceInfo"
				                   + " using that resourceId as its key.");

				ResourceInfo existingRI = null;
				try {
					existingRI = _project.getResourceInfoRef(ri.getResourceId());
				} catch (ItemNotFoundXcp xcp) {
					// No ResourceInfo uses that resourceId as its key
				}

				// No entry uses the resourceId as its key yet, so moving this one under it
				// overwrites nothing.
				if (existingRI == null) {
					System.out.println(funcname + "Since no conflicting ResourceInfo exists " +
					                   "using resourceId" + resourceIdStr + " as its key, we'll remove " + canonicalForm(ri) +
					                   " using " + resourceInfoKey + " and re-insert it using " + resourceIdStr);

					try {
						_project.removeResourceInfo(new ObjectId(resourceInfoKey));
						_project.addResourceInfoRef(ri);
					} catch (Exception xcp) {
						xcp.printStackTrace();
						System.out.println(funcname + "Certainly didn't expect to "
						                   + "get any exceptions trying to remove or re-add the ResourceInfo!");
					}
				} else {
					// There already exists a ResourceInfo in the project that uses the
					// resourceId as its key. We cannot remove the existing resource info
					// and try to re-insert, or else we risk losing it. We will opt instead
					// to change the item's resourceId so that it matches its key.
					// This should fix the "inconsistent" key/resourceId
					// pair and not lose data by re-using an already-existing ResourceInfo.
					//
					ri.setNewResourceId(new ObjectId(resourceInfoKey));
					System.out.println(funcname + "Since there already exists a"
					                   + " ResourceInfo using resourceId " + resourceIdStr +
					                   " as its key, we fixed this so that the key is still " +
					                   resourceInfoKey + " and getResourceId() now also returns the same thing, " +
					                   ri.getResourceId());
				}
				System.out.println(funcname + "Will try to remove " + canonicalForm(ri) +
				                   " from the project so that we could re-insert it with its resourceId as the key.");
				_projectModified = true;
			} //end if

			String resourceName = ri.getResourceName();
			// A null, empty or dot-prefixed name is removed and never enters the table, so it
			// cannot be matched to a file.
			if (resourceName == null || resourceName.equals("") ||
			    resourceName.charAt(0) == '.') {
				// Bad or hidden (unreasonable) names are removed from the project.
				if (ProjectManager.removeResourceInfoFromProject(_project, ri)) {
					System.out.println(funcname + "PROJECT_MODIFIED: Removing "
					                   + "unreasonable ResourceInfo " + canonicalForm(ri));
					_projectModified = true;

					java.util.Hashtable extraInfo = new Hashtable();
					extraInfo.put("resource.info.key", ri);
					_privServer.notifyServiceResourceDeleted(_project.getId(), ri.getResourceId(), extraInfo);
				}
			} else {

				// The canonical form should be useful as a key to match the RI
				// to its actual tangible resource (i.e. File object) in the
				// project's folder
				//
				String key = canonicalForm(ri);
				// Duplicate key. The real resourceId is read from the resource itself: a folder's
				// from its project.idx, a cmap's or alias's from the file. The duplicate whose
				// resourceId matches stays in the table and the other is removed. Other types give
				// no such Id, so the later duplicate is dropped and the first kept.
				if (listOfResourceInfos.containsKey(key)) {
					// Duplicate ResourceInfo: find out which one matches the Id of
					// the actual resource, if any.
					ObjectId realResourceId = null;

					System.out.println("Reindexer: project " + _folderPath + " contains more than one resourceInfo with the same name/type! " + key);

					if (ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")) {
						// The folder path is built from the resourceName, not from the stored
						// filename.
						String folderPath = _folderPath + File.separator + ri.getResourceName();
						File folder = new File(folderPath);
						try {
							if (folder.exists()) {
								// We need to get the resourceId of the existing project.idx, then we can determine
								// which of the two duplicate resourceInfos is appropriate.
								Project subfolder = openProject(folderPath);
								realResourceId = subfolder.getId();
							} else {
								ProjectManager.removeResourceInfoFromProject(_project, ri);
								_projectModified = true;
							}
						} catch (java.lang.SecurityException se) {
							se.printStackTrace();
						}
					} else if (ri.getResourceMIMETypeRef().getMajorType().equals("x-cmap") || ri.getResourceMIMETypeRef().getMinorType().contains("cmap") || ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-alias")) {
						String filePath = _folderPath + File.separator + ri.getFilename();
						ResourceInfo cmapRI = ImportUtils.getResourceInfo(new File(filePath), false);
						realResourceId = cmapRI.getResourceId();
					} else {
						System.out.println("Reindexer: does not appear to be an nlk resource: " +
						                   ri.getResourceMIMETypeRef().toString());
						System.out.println("Reindexer: removing the duplicate ri");
						ProjectManager.removeResourceInfoFromProject(_project, ri);
						_projectModified = true;
					}

					// realResourceId stays null when the folder no longer exists. In that case ri
					// was already removed and the first entry stays in the table.
					if (realResourceId != null) {
						if (realResourceId.equals(ri.getResourceId())) {
							System.out.println("Reindexer: the duplicate resourceInfo matches the Id of the resource, using it instead");
							ResourceInfo badRI = (ResourceInfo) listOfResourceInfos.get(key);
							ProjectManager.removeResourceInfoFromProject(_project, badRI);
							_projectModified = true;
							listOfResourceInfos.put(key, ri);
						} else {
							System.out.println("Reindexer: the duplicate resourceInfo doesn't match the Id of the resource, discarding");
							ResourceInfo origRI = (ResourceInfo) listOfResourceInfos.get(key);
							if (origRI.getResourceId().equals(realResourceId)) {
								System.out.println("(original id matches)");
							} else {
								System.out.println("(original id doesn't match either!)");
							}
							// ri is dropped even when the earlier entry does not match either; the
							// earlier one stays in the table.
							ProjectManager.removeResourceInfoFromProject(_project, ri);
							_projectModified = true;
						}
					}


				} else {
					listOfResourceInfos.put(key, ri);
				}
			}
		} // end while
	}


	/**
	 * Open the project in the specified folder. If there is no project.idx
	 * file but a .project.idx backup exists, the backup is defrosted and
	 * renamed to project.idx. If no project could be read, an empty one is
	 * created. Returns null if that fails as well.
	 */
	private Project openProject(String folderPath) {

		String funcname = "Reindexer::openProject: ";
		Project project = null;

		// Paths of the project file and of its backup
		//
		String projectIdxPath = ProjectManager.makeProjectPath(folderPath);
		File projectIdxFile = new File(projectIdxPath);

		String tmpProjectIdxPath = ProjectManager.makeTmpProjectPath(folderPath);
		File tmpProjectIdxFile = new File(tmpProjectIdxPath);

		// The .project.idx backup is only consulted when project.idx itself is missing.
		if (!projectIdxFile.exists()) {
			System.out.println(funcname + projectIdxPath + " apparently doesn't exist." +
			                   " But maybe there is a .project.idx file here.");
			if (tmpProjectIdxFile.exists()) {
				System.out.println(funcname + "Backup file " + tmpProjectIdxPath +
				                   " does exist. Trying to defrost it.");
				try {
					project = ProjectManager.defrostProjectFromPath(tmpProjectIdxPath);
					System.out.println(funcname + "Succeeded in defrosting backup file " + tmpProjectIdxPath + ". Trying to rename it to project.idx");
					if (tmpProjectIdxFile.renameTo(projectIdxFile)) {
						System.out.println(funcname + "Succeeded in renaming .project.idx to " + projectIdxPath);
					} else {
						System.out.println(funcname + "Failed to rename .project.idx to " + projectIdxPath);
					}
				} catch (Throwable t) {
					System.out.println(funcname + "Failed to defrost the backup file " + tmpProjectIdxPath +
					                   ". Exception == " + t);
				}
			} else {
				System.out.println(funcname + "There is no backup file " + tmpProjectIdxPath + " either.");
			}
		}


		// If the project.idx file exists, attempt to defrost it; otherwise,
		// make a new one.
		//
		if (projectIdxFile.exists()) {
			try {
				project = ProjectManager.defrostProject(folderPath);
			} catch (Exception xcp) {
				System.out.println(funcname + "Could not defrost project " +
				                   projectIdxPath + ", even though it exists. Exception == " + xcp);
				xcp.printStackTrace();
			}
		}

		// Reached when nothing could be read, and a fresh empty Project is made. If that also
		// fails, null is returned and the caller skips the folder.
		if (project == null) {

			try {
				System.out.println(funcname + "Will try to create a new project at " +
				                   TextUtils.quote(folderPath));
				project = ProjectManager.createEmptyProject(folderPath);
				System.out.println(funcname + "And that apparently worked. Its " + "project.getId() returns " + project.getId());
			} catch (Exception xcp) {
				System.out.println(funcname +
				                   "Could not create an empty project. Check available disk"
				                   + " space and check permissions in folder " + TextUtils.quote(folderPath));
				xcp.printStackTrace();
			}
		}

		return project;
	}

	public Project getProject() {
		return _project;
	}

	/**
	 * True once anything in this run changed the Project, which is what triggers the save.
	 */
	public boolean modified() {
		return _projectModified;
	}

	public String getFolderPath() {
		return _folderPath;
	}


	//====================//
	// FIELDS             //
	//====================//


	private static SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

	private boolean _succeeded = false;

	// Set to true whenever the Project is modified during reindexing;
	// the Project for this folder is then saved so as to produce an
	// updated project.idx file.
	//
	private boolean _projectModified = false;

	// The Project instance that we will re-index
	//
	private Project _project;

	// The folderPath that is the top-level for reindexing operations.
	// All of the indexable resources will be under this folder.
	//
	private String _folderPath;

	private static PrivServer _privServer = PrivServer.getPrivServer();

	/**
	 * Both flags are read once, when the class is loaded, so later changes to the app settings are
	 * not seen.
	 */
	private static boolean _clientIdKeyExists = (PrivServer.getAppSettings() != null && PrivServer.getAppSettings().get("client.id") != null) ? true : false;
	private static boolean _eraseThumbnails = PrivServer.getPrivServer() != null && PrivServer.getPrivServer().eraseThumbnails();

	//====================//
	// TEST METHODS       //
	//====================//

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.exit(0);
		}
		// Reindexes the folder given as first argument and everything below it. With no argument
		// the program exits at once.
		// Outside a running server the changes still go through a server's store, set up (not
		// started) from its configuration: the file given as second argument, else the one the
		// server itself reads. The folder is expected under that server's root folder.
		boolean ownServer = _privServer == null;
		if (ownServer) {
			CMapServerSettings settings = args.length > 1 ? new CMapServerSettings(args[1])
			                                              : new CMapServerSettings();
			// the MIME types of files by name, as the server loads them at start
			MIMETypeFileInfoMapper.load(new nlk.util.JarMappingsLoader("mappings.txt"), false);
			RemoteServer server = new RemoteServer(settings);
			_privServer = PrivServer.getPrivServer();
			_eraseThumbnails = _privServer.eraseThumbnails();
			_clientIdKeyExists = PrivServer.getAppSettings() != null && PrivServer.getAppSettings().get("client.id") != null;
			server.startProjectManager();
		}
		Reindexer ix = new Reindexer(args[0], (Project)null);
		boolean done = ix.reindex(true);
		System.out.println("Reindexer: " + args[0] + (done ? " reindexed." : " could not be reindexed."));
		if (ownServer) {
			_privServer.shutdown();
			System.exit(done ? 0 : 1);
		}
	}

}
