package nlk.util;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resio.WriteInfo;

import us.quadenia.util.ImageUtils;

public class ThumbnailGenerator
implements Runnable
{
	/**
	 * This constructor starts no thread and sets no fields, so _runner, _alarm and _javaTmpdir
	 * stay null and startTimer and cancelTimer do nothing. main uses it to run ffmpegTest without
	 * the request loop.
	 */
	public ThumbnailGenerator(int howmany)
	{
	}
	
	public ThumbnailGenerator ()
	{
		// The no-argument form starts the worker thread under a default name.
		this ("Thumbnail-Generator");
	}
	
	// Constructor
	public ThumbnailGenerator (String threadName){

    	String funcname = "GregTG::<init>: ";

        _javaTmpdir = System.getProperties().getProperty("java.io.tmpdir");

        // The worker thread runs this object's run method, which loops forever taking thumbnail
        // requests.
        _runner = new Thread(this, threadName);
        // NORM_PRIORITY - 3 is priority 2, so thumbnail work yields to normal-priority threads.
        _runner.setPriority(Thread.NORM_PRIORITY - 3);

        _runner.start();
        
    }
	
	/**
	 * Remove leftover temporary files: asks imgman to delete its "magick*"
	 * files and deletes the "imageio*" files in the Java temp directory.
	 */
	private void cleanOutTempFiles (String executable, String [] envp)
	{
		String funcname = "GregTG::cleanOutTempFiles: ";

		// First let's call imgman and have it clean-out any temp files
		// that begin with "magick".
		if (executable != null)
		{
			try
			{
				String extraCommandLine [] = new String [1];
				extraCommandLine [0] =  _executable;

				Process imgmanProcess = _runtime.exec(extraCommandLine, envp);

				// Both output streams are drained on their own threads so the child cannot block
				// on a full pipe while waitFor is waiting for it. A false flag means the lines are
				// neither printed nor kept.
				StreamGobbler errorGobbler  = new StreamGobbler(imgmanProcess.getErrorStream(),  "" + _thmbNum, false);            
				StreamGobbler outputGobbler = new StreamGobbler(imgmanProcess.getInputStream(), "" + _thmbNum, false);

				System.out.println (funcname + "Making the cleanup call to imgman to delete temp files that look like \"magick*\" and calling waitFor."); 

				int ret = imgmanProcess.waitFor();

				System.out.println (funcname + "Cleanup call to imgman returned " + ret);
			}
			catch (Throwable t)
			{
				System.out.println (funcname + "Didn't expect this simple extra call to imgman to cause any problems, but it generated an exception.");
				t.printStackTrace();
			}
		}

		File imagesDir = new File (_javaTmpdir);
		if (! imagesDir.exists())
		{
			// There's nothing there, so nothing to clean up.
			return;
		}

		File[] fileList = imagesDir.listFiles();

		for (int i = 0; i < fileList.length; i++)
		{
			String filename = fileList[i].getName();

			// Only names starting with "imageio" are removed. Other files in the shared temp
			// directory are left alone.
			if (filename.startsWith("imageio"))
			{
				if (! fileList[i].delete())
				{
					System.out.println (funcname + "Could not delete temp file " + filename + " of size " + fileList[i].length());
				}
			}
		}
			
	}

	/**
	 * Look on the stack of requests and process them one at a time.
	 * Requests are processed even if the PrivServer says thumbnails
	 * should not be generated; only a warning is printed in that case.
	 */
	public void run()
	{
		String funcname = "GregTG::run: ";

		// On JVM shutdown, any imgman still running is destroyed so it does not outlive the
		// process.
		Runtime.getRuntime().addShutdownHook (new Thread ()
		{
			public void run()
			{
				try
				{
					terminateImageProcessing();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		});

		_clientIdKeyExists =  PrivServer.getAppSettings() != null && PrivServer.getAppSettings().get("client.id") != null;
		
		String userDir = System.getProperties().getProperty("user.dir");
		String osname  = System.getProperties().getProperty("os.name");

		boolean bIsMac = osname.toLowerCase().indexOf("mac") != -1;

		// Assume that first this is a Unix or Linux or Mac box...
		_executable = userDir + File.separator + "imgman";

		// The three variables point the child at the "lib" folder and install root one level above
		// user.dir. For example, a user.dir of /app/bin gives /app/lib.
		_envp = new String[3];
		File pwd = new File (userDir);
		
		_envp[0] = "LD_LIBRARY_PATH=" + pwd.getParent() + File.separator + "lib";
		_envp[1] = "DYLD_LIBRARY_PATH=" + pwd.getParent() + File.separator + "lib";
		_envp[2] = "MAGICK_HOME=" + pwd.getParent();

		if (! new File (_executable).exists())
		{
			// If there is no "imgman" then assume that this is a Windows box...
			_executable = userDir + File.separator + "imgman.exe";
			// A null environment makes Runtime.exec pass this process's own environment to the
			// child.
			_envp = null;
			if (! new File (_executable).exists())
					
			{
				// Couldn't find either "imgman" or "imgman.exe" ...
				_executable = null;
			}
		}

		System.out.println (funcname + "_executable == " + _executable);

		if (_executable == null)
		{
			System.out.println (funcname + "WARNING: There is no executable for \"imgman\" or \"imgman.exe\"");
		}
		
		if (_envp == null)
		{
			System.out.println (funcname + "_envp == null");
		}
		else
		{
			System.out.println (funcname + "_envp == ");
			for (int i = 0; i < _envp.length; i++)
			{
				System.out.println (funcname + "   " + _envp[i]);
			}
		}
		
		cleanOutTempFiles (_executable, _envp);
		
		// The Alarm is used to time out image processing. It is instantiated
		// here so we are sure that it is up and running before any thumbnail
		// is processed.
		System.out.println (funcname + "Instantiating Alarm");
		
		// The Alarm must be running before the first startTimer call, or that request would have
		// no timeout.
		_alarm = new Alarm();
		_alarm.start();

		// Now that the Alarm is started, make sure we get scheduled and continue
		Thread.yield();

		System.out.println (funcname + "Instantiated Alarm and started alarm. Calling ThumbnailList.getInstance()");

		_thumbnailList = ThumbnailList.getInstance();

		System.out.println (funcname + Thread.currentThread () + " has started.");

		ObjectId        rid = null;
		File dstFile = null;
		File srcFile = null;
		
		// Every "continue" below returns here. The previous request's pending flag is cleared, and
		// its temporary source and destination files are deleted, before the next request is
		// taken.
		while (true)
		{
			// rid still holds the previous request's id, including one that ended early with
			// continue or an exception.
			if (rid != null)
			{
				try
				{
					ProjectManager.setPendingThumbnail(rid, false);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				
			}
			
			// The image processing routines may leave temporary files behind, so
			// whenever the stack is empty we make sure we do not have any extra
			// temporary files lying around.
			if (_thumbnailList.stackEmpty())
			{
				System.out.println (funcname + "The thumbnail stack is empty, so we will sleep for " + IMGMAN_RECOVERY_TIME + " ms. and then try to get rid of any temp files mistakenly left behind by the image processing routines.");
				cleanOutTempFiles (_executable, _envp);
			}
			
			// srcFile holds a converted video or cmap frame or a retry copy from the last pass.
			// dstFile holds the last pass's output, which setThumbnail has already used by this
			// point.
			if (srcFile != null && srcFile.exists() && !srcFile.delete())
			{
				System.out.println (funcname + "Error: Couldn't delete temporary srcFile " + srcFile.getAbsolutePath());
			}
									
			if (dstFile != null && dstFile.exists() && !dstFile.delete())
			{
				System.out.println (funcname + "Error: Couldn't delete temporary dstFile " + dstFile.getAbsolutePath());
			}
			
			srcFile = null;
			dstFile = null;
			
			long totalStartTime = System.currentTimeMillis(); 

			try
			{
				ThumbnailElement te = _thumbnailList.nextElement();
				
				// A request on the stack is processed even if the PrivServer
				// says we shouldn't be generating thumbnails.
				if (! _privServer.generateThumbnails())
				{
					System.out.println (funcname + "WARNING: The PrivServer says we shouldn't be generating thumbnails, but since this request is on the stack, we will try to generate the thumbnail!");
				}

				rid = te.getResourceId();
				System.out.println (funcname + "Examining thumbnail element for RID " + rid);

				String srcPath    = ProjectManager.getPathname(rid);
				ResourceInfo ri   = _privServer.getResourceInfo(rid);
				
				// With no ResourceInfo there is nothing to attach a thumbnail to, so the request
				// is dropped.
				if (ri == null)
				{
					System.out.println (funcname + "No ResourceInfo found for RID " + rid);
					continue;
				}
				
				ObjectId parentId = ProjectManager.getParentId(rid);
				String parentPath = ProjectManager.getPathname(parentId);
				
				// A resource with no parent path gets its thumbnails folder under the root folder.
				if (parentPath == null)
				{
					parentPath = _privServer.getRootFolderPath();
				}
				
				// Empty-cmap requests are handled before the path checks, so they need no source
				// file on disk.
				if (te.getType() == ThumbnailElement.TYPE_EMPTY_CMAP)
				{
					System.out.println (funcname + "Need to generate the \"empty cmap\" thumbnail for RID " + rid + " : " + srcPath);					

					_privServer.setEmptyCmapThumbnail (ri, parentId);
					
					continue;
				}
				
				if (srcPath == null)
				{
					System.out.println (funcname + "Couldn't find a path for RID " + rid + ". Completely unexpected because we already found the parentId " + parentId);					
					_privServer.setNullThumbnail (ri, parentId);
					continue;
				}

				// A missing file is not an error. The request is simply dropped and the pending
				// flag is cleared on the next pass.
				File src = new File (srcPath);

				if (! src.exists())
				{
					// Either the resource has been deleted or it doesn't yet exist.
					// In either case, it's not an error.
					System.out.println (funcname + "Either the resource " + srcPath + " has been deleted or it doesn't yet exist.");
					continue;
				}
				
				System.out.println (funcname + "Trying to generate a non-empty thumbnail for RID " + rid + " : " + srcPath);					

				// realSrcPath keeps the resource's own path for the logs. srcPath may later point
				// at a converted temporary JPEG instead.
				String realSrcPath = srcPath;

				// The thumbnails directory is created under the parent folder. If it cannot be
				// created the request is dropped, although the output file itself is written to a
				// temp file.
				File thumbsdir = new File (parentPath + File.separator + THUMBNAILS_DIR_NAME);

				if (! thumbsdir.exists() && ! thumbsdir.mkdirs())
				{
					System.out.println (funcname + "Could not create thumbnail for " + srcPath + " because we couldn't create thumbnails directory " + thumbsdir.getAbsolutePath());
					continue;
				}

				dstFile = WriteInfo.createTmpFile(".gif");

				String tmpDstPath = dstFile.getAbsolutePath();

				System.out.println (funcname + "Created path " + tmpDstPath + " exists == " + dstFile.exists());
				
				String majorType = ri.getResourceMIMETypeRef().getMajorType();
				String minorType = ri.getResourceMIMETypeRef().getMinorType();
				// Video and x-cmap resources are first turned into a temporary JPEG. Any other
				// non-image type is passed to imgman as it is.
				if (! majorType.equalsIgnoreCase("image"))
				{
					if (majorType.equalsIgnoreCase("video"))
					{
						srcFile = createTmpJPEGFromVideoFile(srcPath);
						
						if (srcFile == null)
							continue;
							
						srcPath = srcFile.getAbsolutePath();
					}
					else if (majorType.equalsIgnoreCase("x-cmap"))
					{
						srcFile = createTmpJPEGFromCmapFile(rid, srcPath); 			
												
						if (srcFile == null)
						{
							continue;
						}
						
						srcPath = srcFile.getAbsolutePath();						
					}
				}
							
					Dimension dimension = ImageUtils.getDimension(srcPath);
					
					dimension.getHeight();
					dimension.getWidth();
					
					// ret stays -1 unless imgman or the fallback succeeds, so any failed path ends
					// without calling setThumbnail.
					int ret = -1;
					String [] commandLine = new String [7];
					StringBuffer sbuf = new StringBuffer (128);

					String suffix = "";
					int idx=-1;

					long duration  = 0;
					long startTime = 0;
					long endTime   = 0;
					
					String pdfPageZero = "";

					// On non-Mac systems, "[0]" is appended to a pdf source path. The Mac command
					// line gets the bare path.
					if (!bIsMac)
					{
						if (minorType != null)					
						{
							if (minorType.equalsIgnoreCase("pdf"))
							{
								pdfPageZero = "[0]";
							}
						}
					}		
									
					// The first try at creating the temp file is through the
					// hidden imgman utility. We will give it a maximum of 30 seconds
					// or so to complete its work. It requires that we tell it at which
					// point in time it should forcefully give up and exit (just in case
					// it makes no progress on its own). We are almost certain that if it
					// has taken more than 30 seconds, then it has "hung", and so even
					// though we will ultimately tell it to exit, we have already given up.
					if (_executable != null)
					{
						startTime = System.currentTimeMillis();
						try
						{
							// Arguments 4 and 5 are the input and output paths. The failure log
							// and the retry rewrite those two positions by index, so keep them in
							// place.
							commandLine [0] = _executable;
							commandLine [1] = "-m";
							commandLine [2] = "128x128";
							commandLine [3] = "none";
							commandLine [4] = srcPath + pdfPageZero;
							commandLine [5] = tmpDstPath;
							// Argument 6 is IMGMAN_TIMEOUT (30000 ms), the time after which imgman
							// is asked to give up on its own. That is 10 s less than the 40000 ms
							// Alarm set by startTimer.
							commandLine [6] = String.valueOf(IMGMAN_TIMEOUT);

							startTimer();
							_imgmanProcess = _runtime.exec(commandLine, _envp);

							StreamGobbler errorGobbler  = new StreamGobbler(_imgmanProcess.getErrorStream(),  "" + _thmbNum, true);            
							StreamGobbler outputGobbler = new StreamGobbler(_imgmanProcess.getInputStream(), "" + _thmbNum, true);
							
							// _thmbNum only labels the output gobblers and wraps from 255 back to
							// 0.
							_thmbNum ++;

							if (_thmbNum > 255) _thmbNum = 0;
							
							System.out.println (funcname + "Calling imgman and calling waitFor."); 
							
							ret = _imgmanProcess.waitFor();
							// Clearing the field before cancelTimer means a later
							// terminateImageProcessing has no process left to destroy.
							_imgmanProcess = null;
							cancelTimer();

							System.out.println (funcname + "Primary call to imgman returned " + ret + " for " + srcPath);
						}
						catch (Throwable t)
						{
							// The timer is cancelled and the child destroyed before the cause is
							// examined, so no alarm or process is left over from this attempt.
							cancelTimer();
							terminateImageProcessing();
							
							// If the Throwable is an actual exception, so be it.
							if (t instanceof java.lang.InterruptedException)
							{
								// Thread.interrupted clears the interrupt status so the next
								// waitFor in this loop is not cut short at once.
								boolean b = Thread.interrupted();
								System.out.println (funcname + "Thread.interrupted returned " + b);
								
								Throwable t1 = t.getCause();
								
								if (t1 == null)
								{
									System.out.println (funcname + "We must have been interrupted by the Alarm, and there is no cause.");
								}
								else
								{
									System.out.println (funcname + "We must have been interrupted by the Alarm, and here is the cause.");
									t1.printStackTrace();
								}
							}
							else
							{
								System.out.println (funcname + "Here is the stacktrace (1) for " + t);
								t.printStackTrace();
							}
						}
						finally
						{
							endTime = System.currentTimeMillis();
							terminateImageProcessing();
						}
						
						duration = endTime - startTime;
						
						if (ret == 0)
						{
							sbuf.append (funcname + "path:" + realSrcPath + ":(1) Command succeeded after " + duration + " ms.:" + commandLine[0]);
							for (int i = 1; i < commandLine.length; i++)
							{
								sbuf.append(" " + commandLine[i]);
							}
							System.out.println (sbuf.toString());
						}	
						else
						{
						 	// Result was not OK return code.
							sbuf.append ("path:" + realSrcPath + ":(1) Command " + commandLine[0] + " failed after " + duration + " ms. (ret == " + ret + ")");
							System.out.println (funcname + sbuf.toString());
							sbuf = new StringBuffer (128);
							for (int i = 0; i < commandLine.length; i++)
							{
								sbuf.append(" ");
								if (i == 4 || i == 5)
									sbuf.append("\"");
								sbuf.append(commandLine[i]);
								if (i == 4 || i == 5)
									sbuf.append("\"");
							}
							System.out.println (funcname + sbuf.toString());

							// -1000 is the return code imgman gives when it times itself out. The
							// request is dropped with no fallback.
							if (ret == -1000)
							{
								System.out.println (funcname + "imgman timed itself out; it exceeded the allowed " + IMGMAN_TIMEOUT + " ms. for " + srcPath);							
								continue;
							}
							else if ((duration) >= IMAGE_GENERATION_TIMEOUT)
							{
								System.out.println (funcname + "We timed out imgman; it was exceeding the " + IMAGE_GENERATION_TIMEOUT + " ms. for " + srcPath);
								System.out.println (funcname + "Since we timed out imgman, we will sleep for " + IMGMAN_RECOVERY_TIME + " ms. in order to allow imgman to be properly terminated.");

								try
								{
									Thread.sleep(IMGMAN_RECOVERY_TIME);
								}
								catch (Exception e)
								{}
								
								continue;
							}
							else if (srcFile == null && containsNonOrdinaryChars (srcPath))
						 	{
								try
								{
									suffix = "";

									// The copy keeps the source's extension, for example ".png"
									// for "a.b.png". A path with no dot gets no suffix.
									idx = srcPath.lastIndexOf(".");
									if (idx >= 0)
									{
										suffix = srcPath.substring(idx);
									}
									// The copy is stored in srcFile so it is deleted at the top of
									// the next pass.
									srcFile = WriteInfo.createTmpFile(suffix);
									
									commandLine [4] = srcFile.getAbsolutePath();

									System.out.println (funcname + "Trying to copy realSrcPath " + realSrcPath + " to " + commandLine [4] + " and try imgman again.");

									startTime = System.currentTimeMillis();

									if (_privServer.copyFile(srcPath , commandLine [4]))
									{
										endTime = System.currentTimeMillis ();
										duration = endTime - startTime;
										System.out.println (funcname + "Took " + duration + " ms. to copy realSrcPath " + realSrcPath + " to " + commandLine [4]);
										
                                                                                // The pdf page suffix goes on the copy's path, not
                                                                                // on the path used for copying.
                                                                                commandLine [4] = commandLine [4] + pdfPageZero;

										_imgmanProcess = _runtime.exec(commandLine, _envp);

										StreamGobbler errorGobbler  = new StreamGobbler(_imgmanProcess.getErrorStream(),  "" + _thmbNum, true);            
										StreamGobbler outputGobbler = new StreamGobbler(_imgmanProcess.getInputStream(), "" + _thmbNum, true);
										
										_thmbNum ++;

										if (_thmbNum > 255) _thmbNum = 0;
										
										startTimer();
										startTime = System.currentTimeMillis();
										ret = _imgmanProcess.waitFor();
										_imgmanProcess = null;
										cancelTimer();

										System.out.println (funcname + "Secondary call to imgman returned " + ret + " for realSrcPath " + realSrcPath + " and " + commandLine[4]);

										endTime = System.currentTimeMillis ();
										duration = endTime - startTime;

										if (ret == 0)
										{
											sbuf.append (funcname + "path:" + realSrcPath + ":(2) Command succeeded after " + duration + " ms.:" + commandLine[0]);
											for (int i = 1; i < commandLine.length; i++)
											{
												sbuf.append(" " + commandLine[i]);
											}
											System.out.println (sbuf.toString());
										}
										else
										{
											sbuf.append ("path:" + realSrcPath + ":(2) Command failed after " + duration + " ms. (ret == " + ret + "):" + commandLine[0]);
											for (int i = 1; i < commandLine.length; i++)
											{
												sbuf.append(" " + commandLine[i]);
											}
											System.out.println (sbuf.toString());
										}
									} // end if success on the copy 
									else
									{
										System.out.println (funcname + "Failed to copy srcPath " + srcPath + " to tmpfile " + commandLine[4]);
										
										// A failed copy leaves ret at -1, so the ImageUtils
										// fallback runs next.
										ret = -1;
									}
								}
								catch (Throwable t)
								{
									cancelTimer();
									terminateImageProcessing();
									
									if (t instanceof java.lang.InterruptedException)
									{
										boolean b = Thread.interrupted();
										System.out.println (funcname + "Thread.interrupted returned " + b);
									}
									else
									{
										System.out.println (funcname + "Here is the stacktrace (2) for " + t);
										t.printStackTrace();
									}
								}
								finally
								{
									terminateImageProcessing();
								}
							}
							else
							{
								continue;
							}
						}
					} // end if _executable

					// Final try at creating the thumbnail,
					// using ImageUtils.resize.
					if (ret != 0)
					{
						int retCode = -1;
						InputStream is = null;
						OutputStream os = null;

						startTime = System.currentTimeMillis();
						try
						{
							is = new FileInputStream (srcPath);
							os = new FileOutputStream (tmpDstPath);

							ImageUtils iu = new ImageUtils();

							// 100 is the highest JPEG quality.
							iu.setJPEGQuality(100.0F);
							
							startTimer();
							// The Alarm also covers the resize. An interrupt from it is handled in
							// the catch below.
							retCode = iu.resize(is, os,128, 128, true, false);
							cancelTimer();
								
							System.out.println (funcname + "ImageUtils.resize returned " + retCode);
						}
						catch (Throwable t)
						{
							cancelTimer();
							
							if (t instanceof java.lang.InterruptedException)
							{
								boolean b = Thread.interrupted();
								System.out.println (funcname + "Thread.interrupted returned " + b);
							}
							else
							{
								System.out.println (funcname + "Here is the stacktrace (3) for " + t);
								t.printStackTrace();
							}
						}
						finally
						{
							// Both streams are closed even on failure, since the output file is
							// read and then deleted later.
							endTime = System.currentTimeMillis();
							
							if (is != null)
							{
								try
								{
									is.close();
								}
								catch (Exception e)
								{}
								
							}
								
							if (os != null)
							{
								try
								{
									os.close();
								}
								catch (Exception e)
								{}	
							}
						}
						
						duration = endTime - startTime;
											
						if (retCode == 0)
						{
							ret = 0;
							System.out.println (funcname + "path:" + realSrcPath + ":ImageUtils succeeded after " + duration + " ms.:resize returned " + retCode + " for resizing " + srcPath + " to " + tmpDstPath);																													
						}
						else
						{
							ret = -1;
							System.out.println (funcname + "path:" + realSrcPath + ":ImageUtils failed after " + duration + " ms.:resize returned " + retCode + " for resizing " + srcPath + " to " + tmpDstPath);
						}
							
					} // end if imgman had a problem

				long totalEndTime = System.currentTimeMillis();
				
				System.out.println (funcname + "Total processing time for " + realSrcPath + " was " + (totalEndTime - totalStartTime) + " ms.");
				
				// setThumbnail gets the temp output path. That file is deleted at the top of the
				// next pass.
				if (ret == 0)
				{
					_privServer.setThumbnail (ri, tmpDstPath);
				}
			} // end try
			catch (Throwable t)
			{
				// ResioXcp code 39 is left unlogged. Every other failure prints a stack trace, and
				// the loop carries on with the next request.
				if (t instanceof ResioXcp)
				{
					ResioXcp xcp = (ResioXcp) t;

					if (xcp.getCode() != ResioXcp.RESOURCE_ID_NOT_FOUND)
					{
						t.printStackTrace();
					}
				}	
				else
				{
					t.printStackTrace();
				}
				
				// Don't know what might have gone wrong, but don't continually die...
				continue;
			}
		} // end infinite loop
	}
	
	/**
	 * Create a temporary file formatted like a jpeg which
	 * we can feed to imgman & ImageUtils.resize.
	 * 
	 * The first preference for which stream to use is the
	 * "htmljpeg" part, since this is already rendered.
	 * If that fails, then we will get the "cmap" part.
	 */
	private File createTmpJPEGFromCmapFile (ObjectId rid, String srcPath)
	{
		String funcname = "GregTG::createTmpJPEG: ";
		String partName   = "htmljpeg";
		InputStream  is   = null;
		String tmpPath = null;

		boolean foundJpegPart = false;
		boolean foundCmapPart = false;
		
		File srcFile  = new File (srcPath);

		if (! srcFile.exists())
		{
			System.out.println (funcname + srcPath + " doesn't exist.");
			return null;
		}
		
		ResourceReader rr = null;

		try
		{
			rr = _privServer.getResourcePartReader(null, rid, partName, true, null);

			foundJpegPart = true;
		}
		catch (ResioXcp xcp)
		{
			// Code 54 is treated as "part not present" and is not logged, because the "cmap" part
			// is tried next.
			if (xcp.getCode () != 54)
			{
				System.out.println (funcname + "Error trying to find part \"" + partName + "\" in " + srcPath + " ... Cannot generate a thumbnail. Error == " + xcp.getCode());
			}
			
			// Doesn't matter if the part doesn't exist.
			// We won't throw the exception since we
			// are going to try to construct the jpeg from
			// the "cmap" part.
		}
		
		if (rr == null)
		{
			try
			{
				partName = "cmap";
				
				rr = _privServer.getResourcePartReader(null, rid, partName, true, null);

				foundCmapPart = true;
			}
			catch (ResioXcp xcp)
			{
				if (xcp.getCode() != ResioXcp.PART_NOT_FOUND)
				{
					System.out.println (funcname + "Error trying to find part \"" + partName + "\" in " + srcPath + " ... Cannot generate a thumbnail. Error == " + xcp.getCode());
				}
				else
				{
					System.out.println (funcname + "Highly unexpected error: Could not find part \"" + partName + "\" in " + srcPath + " ... Cannot generate a thumbnail. Error == " + xcp.getCode());
				}
			}
		}
					
		// If neither part could be opened, no temporary file is created.
		if (! foundJpegPart && ! foundCmapPart)
		{
			return null;
		}
		
		File tmpFile = null;
		FileOutputStream fos  = null;

		try
		{
			tmpFile = WriteInfo.createTmpFile(".jpg");
			
			if (foundJpegPart)
			{
				// We got the jpeg part: We will copy the part stream into the temporary file
	
				fos = new FileOutputStream (tmpFile);
	
				byte [] bytes = new byte [1024];
				int nbytesRead;
				// The part is copied in 1024-byte chunks until readResourceBytes returns a
				// negative count.
				while ((nbytesRead = rr.readResourceBytes(bytes, 0, 1024)) >= 0)
				{
					fos.write(bytes, 0, nbytesRead);
				}
	
				System.out.println (funcname + "Apparently successfully created jpeg tmpfile " + tmpFile.getAbsolutePath() + " from the \"" + partName + "\" part of srcPath " + srcPath);
			}
			else if (! _privServer.useCmapImageService())
			{
				// We got the cmap: We will convert the cmap to a jpg and write it to the temporary file
	
				ConceptMap cmap = null;
				cmap = (ConceptMap) (rr.readResource());
				
				// Rendering from the "cmap" part happens only when the cmap image service is not
				// used.
				SimpleCMapComp.exportMapToImageFile (cmap,  tmpFile.getAbsolutePath(), 100, 1.0d, true);
	
				System.out.println (funcname + "Apparently successfully created jpeg tmpfile " + tmpFile.getAbsolutePath() + " from the \"" + partName + "\" part of srcPath  " + srcPath);
			}
			else
			{
				// When the cmap image service is used, the empty temp file is removed and null is
				// returned.
				tmpFile.delete();

				tmpFile = null;
			}
		}
		catch (Exception xcp)
		{
			xcp.printStackTrace();
			
			if (tmpFile != null)
			{
				System.out.println (funcname + "Failed to create jpeg tmpfile " + tmpFile.getAbsolutePath() + " from the cmap part of srcPath  " + srcPath);

				if (tmpFile.exists())
				{
					tmpFile.delete();
				}
			}
			
			tmpFile = null;
		}
		finally
		{
			// The empty catches also absorb the case where rr or fos was never assigned.
			try
			{
				rr.closeResource();
			}
			catch (Exception e)
			{}
		
			try
			{
				fos.close();
			}
			catch (Exception e)
			{}		
		}
		
		return tmpFile;
	}
       
	//  DO NOT REMOVE unless you remove the main at the end of this file!
	//    This allows us to test video thumbs quickly w/out NLK infrastructure	
	public void ffmpegTest (String srcPath)
	{
            String userDir = new File(srcPath).getParent();
            System.getProperties().setProperty("user.dir", userDir);
            createTmpJPEGFromVideoFile (srcPath);
	}	

	/**
	 * Return a temporary file containing a JPEG version of the video 
	 * at srcPath.
	 * */
	private File createTmpJPEGFromVideoFile (String srcPath)
	{
		String funcname = "GregTG::createTmpVideoJPEG: ";
		File tmpFile   = null;
		File srcFile  = new File (srcPath);

		int sec=0;
		// 640x360 is used whenever the size cannot be parsed from ffmpeg's output.
		String arSize = "640x360";

		if (! srcFile.exists())
		{
			System.out.println (funcname + srcPath + " doesn't exist.");
			return null;
		}
		
		String   userDir = System.getProperties().getProperty("user.dir");
		String ffmpegExe = userDir + File.separator + "ffmpeg";

		if (! new File (ffmpegExe).exists())
		{
			ffmpegExe = userDir + File.separator + "ffmpeg.exe";
			
			if (! new File (ffmpegExe).exists())
			{
				System.out.println (funcname + "Unable to locate either ffmpeg or ffmpeg.exe so unable to generate video thumbnails.");
				return null;
			}
		}

		// Ask ffmpeg for the video's duration and frame size.
		Process proc = null;
		try
		{
			StreamGobbler sbe;
			StreamGobbler sbs;
			// With only "-i", ffmpeg prints the stream details and exits with a nonzero code,
			// which is expected here.
			String[] cmdffmpeg = { ffmpegExe,
		                           "-i", srcFile.getPath().replaceAll(" ", "\\ ")
				                      };
                        proc = Runtime.getRuntime().exec(cmdffmpeg, _envp);
			int exitValue;
			startTimer();
                        // These gobblers keep their lines so the duration and size can be parsed
                        // after waitFor.
                        sbe = new StreamGobbler(proc.getErrorStream(), "ffmpegInfoERR", true, true); 
                        sbs = new StreamGobbler(proc.getInputStream(), "ffmpegInfoOUT", true, true);

			System.out.println (funcname + "Calling ffmpeg and calling waitFor."); 
			exitValue = proc.waitFor();
			cancelTimer();
			proc=null;
			System.out.println (funcname + "Call to ffmpeg to get video format info returned.  Expecting '1' got: " 
			                            + exitValue + " for " + srcPath);

			Vector<String> allOutput = new Vector<String>();
			String line;
			if (sbe.output != null) allOutput.addAll(sbe.output);
			if (sbs.output != null) allOutput.addAll(sbs.output);
			
			Enumeration<String> es = allOutput.elements();
			int duration = -1;
			int aspectRatio=-1;
			int index=-1;			
			
			while (es.hasMoreElements() && (duration==-1||aspectRatio==-1))
			{
				line = es.nextElement().trim().toLowerCase();
				 
				// The fixed offsets assume "duration: HH:MM:SS". For example, "duration:
				// 01:02:03.00" gives 3600 + 120 + 3 = 3723 s.
				if (duration==-1 && line.startsWith("duration:") && line.length()>=18)
				{
					try {
						duration = 3600 * Integer.parseInt(line.substring(10, 12));
						duration += 60 * Integer.parseInt(line.substring(13, 15));
						duration += Integer.parseInt(line.substring(16, 18));
					} catch (NumberFormatException nfe) {duration = -1; }
				} 
				
				if (aspectRatio==-1 && line.startsWith("stream") && -1 != (index = line.indexOf("video:")))
				{
					// In the text after "video:", the first comma field from the third on that starts
					// with a WxH size gives the size. For example, "h264, yuv420p, 1280x720 [sar 1:1]"
					// gives "1280x720".
					String s[] = line.substring(index+6).split(",");
					if (s.length >= 3)
					{
						int k = 2;
						while (k < s.length - 1 && !s[k].trim().matches("\\d+x\\d+.*")) k++;
						s = s[k].trim().split(" ");
						arSize = s[0].trim();	
						try {
				 			String[] tst = arSize.split("x");
							if (tst.length == 2 && Integer.parseInt(tst[0])!=-1 && Integer.parseInt(tst[1])!=-1)
								aspectRatio = 1;
						} catch (NumberFormatException nfe) {aspectRatio = -1; arSize = "640x360";}
						if (aspectRatio == -1) arSize = "640x360";
					}
				} 
			}
			
			System.out.println (funcname + " duration = " + duration + " ar = '" + arSize + "'");
			// sec stays 0 for videos shorter than 12 s or of unknown length, so the first frame is
			// used.
			if (duration >= 12) sec = 12; 
		}
		catch (Exception xcp)
		{
			// If the probe fails, the defaults are kept and the frame grab below is still
			// attempted.
			cancelTimer();
			if (proc != null) proc.destroy();
			xcp.printStackTrace();
			System.out.println (funcname + "Failed to get video info from the video at " + srcPath +" Just going to use the default values");
		}

		proc = null;
		try
		{
			StreamGobbler sbe;
			StreamGobbler sbs;
			// The temp JPEG becomes the caller's srcFile, which the request loop deletes on its
			// next pass.
			tmpFile = WriteInfo.createTmpFile("video", ".jpg");
			// "-y": the temp file exists already, and without it ffmpeg asks whether to overwrite
			// it and waits for an answer.
			String[] cmdffmpeg = { ffmpegExe, "-y",
					               "-i", srcFile.getPath().replaceAll(" ", "\\ "),
					               "-f", "image2",
					               "-vframes", "1", 
					               "-ss", ""+sec,
					               "-s", arSize,
					               tmpFile.getPath().replaceAll(" ", "\\ ")};
            proc = Runtime.getRuntime().exec(cmdffmpeg, _envp);
            int exitValue;
            
			startTimer();
            sbe = new StreamGobbler(proc.getErrorStream(), "ffmpegERR", true); 
            sbs = new StreamGobbler(proc.getInputStream(), "ffmpegOUT", true);
			
			System.out.println (funcname + "Calling ffmpeg and calling waitFor."); 
			exitValue = proc.waitFor();
			cancelTimer();
			proc=null;
			System.out.println (funcname + "Call to ffmpeg returned " + exitValue + " for " + srcPath);
		}
		catch (Exception xcp)
		{
			cancelTimer();
			if (proc != null) proc.destroy();
			xcp.printStackTrace();
			
			if (tmpFile != null)
			{
				System.out.println (funcname + "Failed to create jpeg tmpfile " + tmpFile.getAbsolutePath() + " from the video at " + srcPath);

				if (tmpFile.exists())
				{
					tmpFile.delete();
				}
			}
			
			tmpFile = null;
		}
		return tmpFile;
	}
	
	/**
	 * Always true, so every imgman failure is retried on a temporary copy
	 * of the source file.
	 */
	private boolean containsNonOrdinaryChars(String path)
	{
		return true;
	}

	/** 
	 * Start an image processing timer.
	 */
	public void startTimer()
	{
        if (_alarm != null)
        {
        	_alarm.startTimer(_runner, IMAGE_GENERATION_TIMEOUT);
        }
	}
	
	/**
	 * Attempt to terminate any running imgman utility.
	 */
	private void terminateImageProcessing()
	{
		if (_imgmanProcess != null)
		{
			try
			{
				_imgmanProcess.destroy();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}

		_imgmanProcess = null;
	}

	/**
	 * Cancel an image processing timer.
	 */
	public void cancelTimer()
	{
        if (_alarm != null)
        {
        	_alarm.cancelTimer();
        }
	}
	
	/**
	 * Reads one child stream line by line on its own thread so the child never stalls writing
	 * output. It starts itself in the constructor.
	 */
	public static class StreamGobbler extends Thread
	{
	    InputStream is;
	    String type;
	    /**
	     * Vector is synchronized, so lines added here can be read by the waiting thread. It stays
	     * null unless retainOutput is set.
	     */
	    Vector<String> output = null;
	    private boolean _printOutput;
	   
	    StreamGobbler(InputStream is, String type, boolean printOutput, boolean retainOutput)
	    {
	        this.is = is;
	        this.type = type;
	        
	        // Quite sensibly, make sure the JVM can destroy us properly.
	        this.setDaemon(true);
	        
	        if (retainOutput) output = new Vector<String>(41);
	        
	        _printOutput = printOutput;
	        
	        this.start();
	        
	        return;
	    }
	    
	    StreamGobbler(InputStream is, String type, boolean printOutput)
	    {
	    	this (is, type, printOutput, false);
	    }
	    
	    public void run()
	    {
	        String funcname = "StreamGobbler::run: ";
	        try
	        {
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            String line=null;
	            while ((line = br.readLine()) != null)
	            {
	                if (output != null) output.add(line);
	                if (_printOutput) System.out.println(funcname + type + ">" + line);    
	            }
	            
	        } catch (IOException ioe)
	            {
	              ioe.printStackTrace();  
	            }
	    }
	}	
	
	private static String NEWLINE = System.getProperty("line.separator");
	
	private Alarm         _alarm;
	private boolean _imgmanProcessRunning = false;
	private Process _imgmanProcess; // Running imgman process; destroyed by terminateImageProcessing
	private ThumbnailList _thumbnailList;
	private PrivServer    _privServer = PrivServer.getPrivServer();
	private Runtime       _runtime = Runtime.getRuntime();
	private Thread        _runner;
	private String        _executable = null;
	private String [] _envp = null; 
	private int _thmbNum = 0;
	
	// Don't even attempt to process requests that are too big
	public int MAX_SIZE_FOR_THUMBNAIL_PROCESSING = 10 * 1024 * 1024;
	
	private boolean _clientIdKeyExists = false;

	public static String THUMBNAILS_DIR_NAME = ".cmapthumbs";
	
	// imgman might hang, so image generation is timed out.
	public static int IMAGE_GENERATION_TIMEOUT = 40000; // milliseconds
	/**
	 * 40000 - 10000 = 30000 ms, so imgman gives up before our own timer fires.
	 */
	public static int IMGMAN_TIMEOUT           = IMAGE_GENERATION_TIMEOUT - 10000; // assuming we won't hang on the Java processes...

	public static int IMGMAN_RECOVERY_TIME = 10000; // 10 seconds
	
	/**
	 * 16*4*1024*1024 = 67108864.
	 */
	public static int MAX_IMAGE_SIZE = 16*4 * 1024 * 1024; // 64 * 1024 x 1024
	
	public String _javaTmpdir;
	
	public static void main (String [] Args)
	{
		// This constructor starts no worker thread, so only the video frame grab is exercised.
		ThumbnailGenerator tng = new ThumbnailGenerator (0);
		// The video is the one named as argument (ffmpeg is looked for beside it).
		tng.ffmpegTest(new java.io.File(Args.length > 0 ? Args[0] : "./VIDEO_0.m4v").getAbsolutePath());
	}
}
