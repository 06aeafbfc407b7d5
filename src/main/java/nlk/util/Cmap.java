/*
 * Reads and writes concept maps kept either as a plain Java-serialized file or as a zip archive
 * whose "cmap" entry holds the map next to other entries. The constructor records the archive's
 * entry table once, readCmap deserializes the "cmap" entry or the whole file, and writeCmapPart
 * only stores a replacement map. save then writes a temp file beside the destination, copying
 * every other entry byte for byte, and swaps it in. getResourceInfo works from a URL instead,
 * trying zip, then plain serialized, then XML, and reopens the connection for each attempt.
 */
package nlk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.PushbackInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nlk.base.ConceptMap;
import nlk.base.ResourceInfo;
import nlk.xml.CXLImporter;

//---------------------------------------------------------------
//This is a utility class for reading and writing cmaps.
//Its graceful treatment of zipfiles permit one to do things
//like read the cmap part of a large cmap containing images,
//and write it out so that the image part isn't thrashed. 
//---------------------------------------------------------------
public class Cmap {
/**
 * Entry name to ZipEntry, as returned by ZipParts.getZipEntries; save walks it to rebuild the
 * archive in the same set of entries.
 */
private Hashtable     _partsHash;
private String        _pathname;
private boolean       _isZipfile;
/**
 * Map to write, set only by writeCmapPart; while null, save copies an existing "cmap" entry
 * unchanged instead of reserializing it.
 */
private ConceptMap    _conceptMap;

/**
 * Returns the map's ResourceInfo, or null when no format could be read; failures inside the
 * attempts are swallowed, and only the first openConnection or getInputStream can throw.
 */
public static ResourceInfo getResourceInfo(URL url)
throws IOException {
ConceptMap   cmap       = null;
ObjectInputStream ois       = null;
URLConnection     urlc      = url.openConnection();
InputStream       is        = urlc.getInputStream();

try {
	// First try this as a zipfile--if it fails, then try as a conceptmap.
	ZipInputStream zis = new ZipInputStream(is);
	ZipEntry       ze = null;

	// Stops at the first entry named "cmap"; if none exists, ze ends null and control falls
	// through to the non-zip attempts below.
	while ((ze = zis.getNextEntry()) != null) {
		if (ze.getName() != null && ze.getName().equals("cmap")) {
			break;
			}
		}


	if (ze != null) {
		// Treat as a zipfile.  Streamed entries carry no comment, so look at the data itself.
		String comment = ze.getComment();
		// Two bytes of pushback let isSerialized peek at the stream header and return it before
		// the reader starts.
		PushbackInputStream pis = new PushbackInputStream(zis, 2);
		// An "x-cmap" comment marks a serialized map; with no comment the stream header decides,
		// and a comment that fits neither branch leaves cmap null.
		if (comment != null ? comment.startsWith("x-cmap") : isSerialized(pis)) {
			// This is a java-serialized bytecode map.
			try {
				ois = new ObjectInputStream(pis);
				cmap = (ConceptMap) ois.readObject();
				}
			catch (Exception xcp) {
				}
			}
		else if (comment == null || comment.endsWith("xml")) {
			// This is an XML map.
			cmap = CXLImporter.getDecodedMap(pis);
			}

		// Once a "cmap" entry is found the result is final, even null; the other formats are not
		// tried.
		return (cmap != null ? cmap.getResourceInfoRef() : null);
		}
	}
catch (Exception xcp) {
	}
finally {
	try {
		// Runs on every path, including the return above, so the first stream is always closed
		// before any retry.
		is.close();
		}
	catch (Exception xcp) {
		}
	}
// If control reaches here, then assume it's an old cmap (i.e. not a zipfile).

try {
	// Open new connection because we already read some stuff.
	urlc = url.openConnection();
	is        = urlc.getInputStream();
	// A fresh connection is needed because the first stream was partly consumed and closed.
	ois = new ObjectInputStream(is);
	cmap = (ConceptMap) ois.readObject();

	return cmap.getResourceInfoRef();
	}
catch (Exception xcp) {
	try {
		is.close();
	}
	catch (Exception xcp2) {
		}

	try {
		// Last chance!  Try to read as XML map.
		urlc = url.openConnection();
		is        = urlc.getInputStream();
		// Third and last attempt: the whole resource parsed as an XML map.
		cmap = CXLImporter.getDecodedMap(is);
		return cmap.getResourceInfoRef();
		}
	catch (Exception xcp2) {
		}
	}
finally {
	try {
		is.close();
		}
	catch (Exception xcp3) {
		}
	}

// Reached only when all three attempts failed.
return null;
}

/**
 * Rejects a null path with NullPointerException and a missing file with IOException.
 */
public Cmap(String pathname)
throws IOException {
if (pathname == null) {
	throw new NullPointerException("pathname");
	}
else {
	File f = new File(pathname);
	if (!f.exists()) {
		throw new IOException("File does not exist.");
		}
	}
_partsHash = ZipParts.getZipEntries(pathname);
// A non-empty entry table makes readCmap and save treat the file as a zip; otherwise the whole
// file is one serialized map.
_isZipfile   = !_partsHash.isEmpty();
_pathname    = pathname;
}

public ConceptMap readCmap()
throws IOException {
ObjectInputStream ois       = null;
File              f         = new File(_pathname);
int               length    = 0;

if (_isZipfile) {
	// Try to read from zipfile.
	ZipEntry      ze = (ZipEntry) _partsHash.get("cmap");

	// A missing entry and a zero-size entry are reported with the same message.
	if (ze == null) {
		throw new IOException("Part \"cmap\" does not exist in zipfile.");
		}
	else if (ze.getSize() == 0) {
		throw new IOException("Part \"cmap\" does not exist in zipfile.");
		}
	else {
		ois = new ObjectInputStream(ZipParts.getInputStream(_pathname, "cmap"));
		length  = (int) ze.getSize();
		}
	}
else {
	ois = new ObjectInputStream(new FileInputStream(_pathname));
	length  = (int) f.length();
	}

try {
	// A ClassCastException passes through unchanged when the stored object is not a ConceptMap;
	// other non-I/O failures become an IOException, and the stream is closed in every case.
	return (ConceptMap) ois.readObject();
	}
catch (IOException ioXcp) {
	throw ioXcp;
	}
catch (ClassCastException e) {
	throw e;
	}
catch (Exception e) {
	e.printStackTrace();
	throw new IOException("Failed to read the \"cmap\" part.");
	}
finally {
	try {
		if (ois != null) {
			ois.close();
			}
		}
	catch (Exception xcp) {
		}
	}
}

/**
 * Only keeps the reference; nothing reaches disk until a save call.
 */
public void writeCmapPart(ConceptMap conceptMap)
throws Exception {
if (conceptMap == null) {
	throw new NullPointerException("conceptMap");
	}
else {
	_conceptMap = conceptMap;
	}
}

public void save()
throws Exception {
save(_pathname);
}

public void save(ConceptMap conceptMap)
throws Exception {
writeCmapPart(conceptMap);
save();
}

/**
 * Writes into a temp file first, so a failure while writing leaves the destination untouched; the
 * temp file is removed in the finally block whatever happens.
 */
public void save(String pathname)
throws Exception {
InputStream        is        = null;
ObjectOutputStream oos       = null;
ZipOutputStream    zos       = null;
ZipEntry					 tmpZipEntry = null;
File               dstFile   = null;
File               tmpZipFile= null;
String             tmpZipFilename = null;

if (pathname == null) {
	throw new NullPointerException("pathname");
	}
else {
	dstFile = new File(pathname);
	// Placing the temp file in the destination's directory keeps the final renameTo inside one
	// directory.
	tmpZipFile = File.createTempFile("cmap", ".cmap", dstFile.getAbsoluteFile().getParentFile());
	tmpZipFilename = tmpZipFile.getAbsolutePath();
	}

try {
	if (_isZipfile) {
		zos = new ZipOutputStream(new FileOutputStream(tmpZipFilename));
			{
		String       partname;
		Enumeration  parts      = _partsHash.keys();
		ZipEntry     ze         = null;

		while (parts.hasMoreElements()) {
			partname = (String) parts.nextElement();
			ze = (ZipEntry) _partsHash.get(partname);

			// A fresh entry gets only the name and the comment of the old one, so
			// getResourceInfo's "x-cmap" check still sees the comment after a save.
			tmpZipEntry = new ZipEntry(partname);

			tmpZipEntry.setComment(ze.getComment());
			
			tmpZipEntry.setMethod(ZipEntry.DEFLATED);

			if (partname.equals("cmap") && _conceptMap != null) {
				zos.putNextEntry(tmpZipEntry);
				// Flushed rather than closed, since closing would close zos and end the archive;
				// clearing oos keeps the finally block from closing zos through it.
				oos = new ObjectOutputStream(zos);
				oos.writeObject(_conceptMap);
				oos.flush(); 
				oos = null;
				zos.closeEntry();
				}
			else {
				is = ZipParts.getInputStream(_pathname, ze.getName());
				// Entries other than a replaced "cmap" are copied byte for byte from the original
				// file.
				addZipEntry(tmpZipEntry, is, zos);

				try {
					is.close();
					is = null;
					}
				catch (Exception xcp) {
					xcp.printStackTrace();
					}
				}
			}
		}
		}
	else {
		oos = new ObjectOutputStream(new FileOutputStream(tmpZipFilename));
		oos.writeObject(_conceptMap);
		oos.close(); 
		oos = null;
		}

	if (zos != null) {
		try {
			zos.close();
			zos = null;
			}
		catch (Exception xcp) {
			xcp.printStackTrace();
			}
		}

	// The destination is deleted before the rename, so between these two steps it does not exist.
	if (dstFile.exists() && !dstFile.delete()) {
		throw new IOException("Cannot delete destination file " + 
													dstFile.getAbsolutePath());
		}
	else if (!tmpZipFile.renameTo(dstFile)) {
		throw new IOException("Cannot rename " + 
													tmpZipFile.getAbsolutePath() +
													" to destination file " + dstFile.getAbsolutePath());
		}
	else {
		System.out.println("Successfully renamed " + 
												tmpZipFile.getAbsolutePath() +
												" to destination file " + dstFile.getAbsolutePath());
		}

}
catch (Exception e) {
	e.printStackTrace();
	throw e;
	}
finally {
	if (oos != null) {
		try {
			oos.close();
			}
		catch (Exception xcp) {
			xcp.printStackTrace();
			}
		}

	if (zos != null) {
		try {
			zos.flush();
			}
		catch (Exception xcp) {
			xcp.printStackTrace();
			}

		try {
			zos.close();
			}
		catch (Exception xcp) {
			xcp.printStackTrace();
			}
		}

	if (is != null) {
		try {
			is.close();
			}
		catch (Exception xcp) {
			xcp.printStackTrace();
			}
		}

	// ALWAYS clean up tmpZipfile (regardless of whether or not exception thrown).
	if (tmpZipFile != null && tmpZipFile.exists()) {
		// After a successful rename the temp file is gone, so this branch runs only when an
		// earlier step failed.
		if (!tmpZipFile.delete()) {
			System.out.println("Warning: Could not delete tmp zipfile " + 
												tmpZipFilename);
			}
		else {
			System.out.println("Successfully deleted tmp zipfile " + 
												tmpZipFilename);
			}
		}
	}

}

/**
 * Reads up to two bytes and unreads them in reverse order so b0 comes first again, then compares
 * them with the serialization stream magic. An empty stream gives b0 = b1 = -1 and (-1 << 8) | -1
 * = -1, and a one-byte stream also ORs in -1, so both return false.
 */
private static boolean isSerialized(PushbackInputStream pis)
throws IOException {
int b0 = pis.read();
int b1 = (b0 < 0) ? -1 : pis.read();

if (b1 >= 0) {
	pis.unread(b1);
	}
if (b0 >= 0) {
	pis.unread(b0);
	}
return ((b0 << 8) | b1) == (ObjectStreamConstants.STREAM_MAGIC & 0xFFFF);
}

private void addZipEntry(ZipEntry ze, InputStream is, ZipOutputStream zos)
throws Exception {
int           count;
byte          bytes[]      = new byte[2048];

zos.putNextEntry(ze);

// read returns -1 only at end of stream; a zero-byte read just loops again.
while ((count = is.read(bytes)) >= 0) {
	zos.write(bytes, 0, count);
	}

zos.closeEntry();
}

/**
 * Reads the map at the path given as the first argument, prints its concept count and writes it
 * back to the same path.
 */
public static void main(String args[])
throws Exception {
Cmap cmap = new Cmap(args[0]);
ConceptMap conceptMap = cmap.readCmap();
System.out.println(conceptMap.getNumConcepts() + " concepts.");
cmap.save(conceptMap);
}
}
