package nlk.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import nlk.annotate.Annotations;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.dtclient.DTLinksPart;
import nlk.presentation.PresentationList;
import nlk.soup.client.SoupClient;
import nlk.xml.CXLExporter;
import nlk.xml.annotate.AnnotationsXMLHelper;
import nlk.xml.dt.DTLinksPartXMLHelper;
import nlk.xml.presentation.PresentationXMLHelper;
import nlk.xml.soup.SoupClientXMLHelper;

import org.apache.axiom.om.OMElement;

/**
 *
 * Reads a zip file, and extracts its entries, with details,
 * returning a Hashtable with a ZipEntry for every part name in the zip file.
 * Calls methods from ZipFile, although if this fails
 * it falls back to code that uses ZipInputStream.
 */


public class ZipParts {
  /**
   * Takes exactly one argument, a file or a folder to test; any other count prints usage and exits
   * with status 1.
   */
  public static void main (String[] args) throws Exception {
    if (args.length!=1) {
      System.out.println("Usage: java testZip <folder>");
      System.exit(1);
    }
    String folderPath = args[0];
    testZip (folderPath);
    System.out.println ("Exited normally.");
  }

  /**
   * If pathname exists and is a file then we try to open it and read it's zip entries and parts, as a zip file.
   * The part's data is turned into XML data if possible, and an error is reported if that fails.
   * If pathname is a folder then the files in the folder are tested.
   * Sub folders are looped through only when the files in pathname have been read.
   * If pathname is a file and doesn't have a .cmap suffix it is ignored.
   * returns  nothing.
   */
  public static void testZip (String pathname) throws Exception {
    String funcname = "testZip:: ";

    // if pathname exists and is a file then we open it.
    // We read the file's zip entries and parts, and test them by converting them to XML.
    // If pathname is a folder then the files in the folder are tested.
    // Sub folders are looped through only when the files in pathname have been read.
    // If pathname is a file and doesn't have a .cmap suffix it is ignored.
    File file = new File (pathname);
    if (!file.exists()) {
      // The pathname doesn't exist, so report this nonexistence.
      System.err.println ("Error: " + pathname + " apparently doesn't exist.");
      return;
    }
    if (file.isDirectory()) {
      // loop through the files and folders in this directory
      File[] files = file.listFiles();
      // listFiles returns null when the folder cannot be listed, so without this check both loops
      // below would throw NullPointerException.
      if (files == null) {
        System.err.println ("Error: " + pathname + " could not be read.");
        return;
      }
      File f;
      // Process non-directory files first
      for (int i=0; i<files.length; i++) {
        f = files[i];
        if (!f.getName().equals(".") &&  !f.getName().equals("..")) {
          if (!f.isDirectory()) {
            testZip (f.getCanonicalPath());
          }
        }
      }
      // Process directories second
      for (int i=0; i<files.length; i++) {
        f = files[i];
        if (!f.getName().equals(".") &&  !f.getName().equals("..")) {
          if (f.isDirectory()) {
            testZip (f.getCanonicalPath());
          }
        }
      }
      return;
    }
    // The suffix is taken from the last dot in the whole path and compared ignoring case, so
    // "maps/x.CMAP" gives ".CMAP" and is tested, while a path with no dot is skipped.
    int lastDot = pathname.lastIndexOf(".");
    if (lastDot<0) return;  // no "." in pathname, so this isn't a cmap file.  no debug message is printed
    String suffix = pathname.substring(lastDot);
    if (!suffix.equalsIgnoreCase(".cmap")) return; // not an cmap file.  no debug message is printed
    // if we get here then we have an file with a filename that ends in .cmap

    Hashtable h = null;
    // Any failure reading the entries, including Errors, is reported and this file is skipped,
    // because h stays null.
    try {
      h = ZipParts.getZipEntries(pathname);
    } catch (Throwable t) {
      System.err.println("Error getting zip entries for " +  pathname + " : " + t);
      t.printStackTrace();
    }
    if (h == null) return;
    // These exact paths are skipped without testing any part. The comparison is exact and case
    // sensitive.
    if (pathname.equals("C:\\Documents and Settings\\user1\\My Documents\\My Cmaps.test2\\xml.cmap")) return;
    if (pathname.equals("C:\\Documents and Settings\\user1\\My Documents\\My Cmaps.test2\\xml1.cmap")) return;
    if (pathname.equals("C:\\Documents and Settings\\user1\\My Documents\\My Cmaps.test2\\testxml\\xml.cmap")) return;
    if (pathname.equals("C:\\Program Files\\Example Server 4.18 Beta2\\serverRootFolder\\Untitled 1.cmap")) return;
    // Enumerate the parts
    String partName;
    Enumeration keys = h.keys();
    while (keys.hasMoreElements()) {
      partName = (String) keys.nextElement();
      // xml problems!  exclude this concept map.
      if (pathname.equals("C:\\Documents and Settings\\user1\\My Documents\\My Cmaps.test2\\xml-test.cmap")) {
        continue;
      }
      // part-specific code.  This uses domain specific methods to turn this part into XML to sanity test the parsability of the file into parts.
      byte[] data = null;
      OMElement ome = null;
      InputStream is;
      ObjectInputStream ois;
      try {
        // These parts are skipped before any stream is opened; a continue inside the try moves
        // straight to the next part.
        if (partName.equals("htmltext") ||
            partName.equals("htmljpeg") ||
            partName.equals("htmlindex") ||
            partName.equals("htmlhead") ||
            partName.equals("htmlfoot") ||
            partName.equals("owl")
            ) continue;
        System.out.println (partName + " : " +pathname);
        is = getInputStream(pathname, partName);
        ois  = new ObjectInputStream (is);
        // The cmap part produces bytes directly; the other parts produce an OMElement that is
        // serialized below.
        if (partName.equalsIgnoreCase("cmap")) {
          ConceptMap cmap = (ConceptMap)ois.readObject();
          ((GraphicalConceptMap)cmap.getSelectedGraphicalRepRef()).prepareImages();
          data = CXLExporter.getEncodedMapBytes (cmap);
        }
        else if (partName.equalsIgnoreCase("Annotations")) {
          Annotations annotations = (Annotations)ois.readObject();
          ome = AnnotationsXMLHelper.toXML(annotations);
        }
        else if (partName.equalsIgnoreCase("DiscussionThreadInfo")) {
          DTLinksPart dtLinksPart = (DTLinksPart)ois.readObject();
          ome = DTLinksPartXMLHelper.toXML(dtLinksPart);
        }
        else if (partName.equalsIgnoreCase("presentation")) {
          PresentationList presentationList = (PresentationList)ois.readObject();
          ome = PresentationXMLHelper.toXML (presentationList);
        }
        else if (partName.equalsIgnoreCase("soup_client_part")) {
          SoupClient soupClient = (SoupClient)ois.readObject();
          ome = SoupClientXMLHelper.toXML (soupClient);
        }
        else {
          // unknown part, skip it
          continue;
        }
        // ome stays null for the cmap part, so its exporter bytes are kept as data.
        if (ome!=null) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          XMLStreamWriter xsw = XMLOutputFactory.newInstance().createXMLStreamWriter (baos);
          ome.serialize(xsw);
          xsw.flush();
          xsw.close();
          data = baos.toByteArray();
        }
      } catch (Throwable t) {
        System.err.println("Error parsing part " +  partName + " in " + pathname + " : " + t);
        // The one-line message is always printed, but a stack trace only for the first occurrence
        // of each distinct exception text, counted across all files in the run.
        if (exceptions.get(t.toString())==null) {
          exceptions.put(t.toString(), t.toString());
          t.printStackTrace();
        }
        continue; //with the next part
      }
      // report data
      if (data == null) {
        // report failed get
        System.err.println("Error: Could not create XML data for part " + partName + " in " + pathname);
      }
    } // while more parts
  } // testZip
  /**
   * Keyed by exception text or message and shared by testZip and getInputStream. It only grows for
   * the life of the process.
   */
  private static Hashtable exceptions = new Hashtable();


  /**
   * Returns a hashtable whose keys are the names of name of the entries in the zip file.
   * The data in the field is the ZipEntry for the part with that key (filename).
   * For each ZipEntry without a comment, it's comment is set to the MIME type mapped from its name.
   * If the hashtable is empty then something went wrong finding the  parts in the zip file.
   * Throws IOException for errors from Zip methods and other errors getting entries and data.
   */
  public static Hashtable getZipEntries (String filename) throws IOException {
    String funcname = "ZipParts::getZipEntries: ";
    if (_debug) System.out.println (funcname + "filename == " + filename);
    Hashtable h = new Hashtable();
    Enumeration entries = null;
    ZipFile zf = null;
    try {
      // ZipFile reads the zip's central directory. If it throws IOException, the catch below
      // swallows it and the ZipInputStream scan further down is used instead.
      zf = new ZipFile (filename);
      entries = (Enumeration) zf.entries();
      ZipEntry ze;
      while (entries.hasMoreElements()) {
        ze = (ZipEntry) entries.nextElement();
        if (ze.getName()==null) continue;
        // Every stored entry ends up with a comment: its mapped MIME type, or
        // "x-unknown/x-unknown" when the name maps to none.
        if (ze.getComment()==null) {
          String mimeType = MIMETypeFileInfoMapper.mapPartNameToMIMEType (ze.getName());
          if (mimeType == null) mimeType = "x-unknown/x-unknown";
          ze.setComment (mimeType);
        }
        // With duplicate names, a later entry replaces an earlier one.
        h.put (ze.getName(), ze);
      }
      if (_debug) {
        // Enumerate the parts
        System.out.print (funcname + "Using ZipFile: The parts are: ");
        String partName;
        for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
          partName = (String) e.nextElement();
          ze = (ZipEntry) h.get(partName);
          System.out.print(partName + "-" + ze.getName() + "-" + ze.getComment() + "-" + ze.getSize() + ":");
        }
        System.out.println();
      }
      return h;
    } catch (IOException e) {
    } catch (java.lang.Throwable e) {
      throw e;
    } finally {
      // zf is null when the ZipFile constructor threw. The resulting exception from close is
      // swallowed here.
      try {zf.close();}
      catch (Exception e){}
    } // try-finally


    // ZipFile failed, so read the entries with ZipInputStream instead.
    ZipEntry ze = null, zePrev = null;
    // If the file cannot be opened here, the IOException goes to the caller.
    ZipInputStream zis = new ZipInputStream (new FileInputStream (filename));
    if (filename.endsWith(".cmap")) {
    }
    while ( (ze = zis.getNextEntry()) != null) {
      if (ze.getName()==null) continue;
      if (ze.getComment()==null) {
        String mimeType = MIMETypeFileInfoMapper.mapPartNameToMIMEType (ze.getName());
        if (mimeType == null) mimeType = "x-unknown/x-unknown";
        ze.setComment (mimeType);
      }
      // Each entry is stored when the next one has been read, and the last one after the loop. The
      // resulting table is the same as storing each entry at once.
      if (zePrev!=null) h.put (zePrev.getName(), zePrev);
      zePrev = ze;
    }
    if (zePrev!=null) h.put (zePrev.getName(), zePrev);
    // The part listing and the empty warning apply only to names ending exactly in ".cmap", case
    // sensitive, unlike the suffix test in testZip.
    if (filename.endsWith(".cmap")) {
      // Enumerate the parts
      Enumeration e = h.keys();
      if (e.hasMoreElements()) {
        if (_debug) {
          // Enumerate the parts
          System.out.print (funcname + "Using ZipInputStream: The parts are: ");
          String partName;
          while (e.hasMoreElements()) {
            partName = (String) e.nextElement();
            ze = (ZipEntry) h.get(partName);
            System.out.print(partName + "-" + ze.getName() + "-" + ze.getComment() + "-" + ze.getSize() + ":");
          }
          System.out.println();
        }
      } else {
        System.out.println (funcname + "ERROR: " + filename + " has no parts!");
      }
    }
    try {zis.close();}
    catch (Exception xcp) {
      xcp.printStackTrace();
    }

    // The table may be empty, without any exception, when the stream held no entries.
    return h;
  } // getZipEntries


    /**
     * If partName==null then this returns an inputstream for the filename.
     * otherwise, this returns an inputstream for the partName inside the filename.
     */
    public static InputStream getInputStream (String pathname, String partName) {
        String funcname = "ZipParts::getInputStream: ";

        InputStream inputStream = null;
        // A null partName gives a stream over the whole file. If it cannot be opened, null is
        // returned after logging.
        if (partName==null) {
          try {
            return new FileInputStream (pathname);
          } catch (java.lang.Exception xcp) {
            System.err.println (funcname + "Failed to open file " +  pathname + " for input. " + xcp);
            if (exceptions.get(xcp.getMessage())==null) {
              exceptions.put (xcp.getMessage(), xcp.getMessage());
              xcp.printStackTrace();
            }
	    return null;
          }
        }
        // zip file.
        ZipEntry ze = null;
        try {
          // The stream returned is this ZipInputStream itself, positioned at the matching entry,
          // so reads yield only that entry's data.
          inputStream = new ZipInputStream (new FileInputStream (pathname));
        } catch (java.lang.Exception xcp) {
          System.err.println (funcname + "Failed to open file " +  pathname + " as a ZipInputStream. " + xcp);
          if (exceptions.get(xcp.getMessage())==null) {
            exceptions.put (xcp.getMessage(), xcp.getMessage());
            xcp.printStackTrace();
          }
	  return null;
        }
        try {
          while ( (ze = ((ZipInputStream)inputStream).getNextEntry()) != null) {
            // The scan stops at the first entry with that name, so later duplicates are never
            // returned.
            if (ze.getName().equals (partName)) break;
          } // while next entry
        } catch (java.lang.Exception xcp) {
          System.err.println("Error: Could not get InputStream for part " +  partName + " in file " + pathname + " " + xcp);
          xcp.printStackTrace();
        } //try
        // ze is null when the scan reached the end without a match, and the caller then gets null.
        if (ze==null) {
          System.out.println(funcname + "Could not find entry for partName " + partName + " in " +  pathname + ". This should not happen!");
          inputStream = null;
        }
        return inputStream;
  } // getInputStream

  private static boolean _debug = false;
} // class ZipParts
