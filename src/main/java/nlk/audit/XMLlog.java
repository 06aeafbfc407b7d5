package nlk.audit;

import core.util.SysUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

/*
 * <p>Title: XMLlog</p>
 * <p>Description: Sequential write file for an XML log</p>
 *
 */

public class XMLlog {
	public XMLlog(String xmlFilePath, String xmlHeader, String xmlFooter, String seqNumPrefix, long maxLenKBs) throws IOException {
		_xmlFilePath = xmlFilePath;
		_xmlHeader = xmlHeader;
		_xmlFooter = xmlFooter;
		_seqNumPrefix = seqNumPrefix;
		_maxLenKBs = maxLenKBs;

		// OS X specific hacks
		//
		if (SysUtils.currentOS() == SysUtils.MAC_OS_X) {
			// no synchronous writes on 10.3 or an unknown version
			//
			String osVersion = System.getProperties().getProperty("os.version");
			if (osVersion == null) {
				_writeOptions = "rw";
			}
			else
			if (osVersion.startsWith("10.3")) {
				_writeOptions = "rw";
			}
		}

		_writeQueue = new LinkedBlockingQueue();

		// get the starting sequential number
		//
		setupSeq();

		// fire up the write thread to handle queued write requests
		XMLLogWriteThread writeThread = new XMLLogWriteThread();
		writeThread.start();
	}

	/**
	 * get next sequential event number
	 * @return the next sequential number for the log file
	 */
	public synchronized String getNextSeq() throws IOException {
		// The counter is incremented before it is read, so after a fresh start the first number
		// handed out is 1. The increment is synchronized, so callers on several threads each
		// get their own number.
		return Long.valueOf(++_nextSeqNum).toString();
	}

	/**
	 * put this xml fragment in a queue to be written
	 * @param xmlStr the xml string to write
	 */
	public void write(String xmlStr) {
		if (_debug) {
			System.out.println("Queued write request");
		}
		try {
			// The queue is unbounded, so put only waits if interrupted; an interrupted write is
			// dropped.
			_writeQueue.put(xmlStr);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	/**********************************************
	 ***************** Private ********************
	 **********************************************/

	private void open() throws IOException {
		if (_debug) {
			System.out.print("o");
		}

		// If the audit file does not exist then just create it and write the
		// header info, otherwise we want to get the file length, remove the
		// footer length and then we know where we want to start our next append
		// (by backing up the length of the footer)
		//
		_xmlFile = new RandomAccessFile(_xmlFilePath, _writeOptions);
		// An existing file is assumed to end with the footer; appends start where the footer
		// begins and close writes it back.
		long fileLen = _xmlFile.length();
		if (fileLen == 0) {
			// first event, generate the header
			//
			String stdXMLHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			// Header bytes use the platform charset, while events are written in UTF-8.
			_xmlFile.write(stdXMLHeader.getBytes());
			_xmlFile.write(_xmlHeader.getBytes());
		}
		else {
			// back up a bit so we don't write on the footer info
			//
			long footerStart = fileLen - _xmlFooter.length();
			_xmlFile.seek(footerStart);
		}
	}

	private void resetLogFile() throws FileNotFoundException, IOException {
		if (_debug) {
			System.out.print("\n********** Reset XML file ************ ");
		}

		// Link our source of xml data
		//
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(_xmlFilePath));
		// The archive name cuts the last three characters from the path and adds a millisecond
		// timestamp, so "audit.xml" becomes "audit." plus the millis plus ".xml.gz".
		BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(
		                                                           new FileOutputStream(_xmlFilePath.substring(0, _xmlFilePath.length()-3)+ System.currentTimeMillis() + ".xml.gz")));

		int c;
		while ((c = in.read()) != -1) {
			out.write(c);
		}

		in.close();
		out.close();

		File f = new File(_xmlFilePath);
		// Deleting the file means the next open sees length 0 and writes a fresh header.
		f.delete();

		// prevent possible rollover
		//
		long l = Long.MAX_VALUE;
		// Numbering restarts only within a million of Long.MAX_VALUE, so the increment cannot
		// overflow.
		synchronized (this) {
			if (_nextSeqNum > l - 1000000) {
				_nextSeqNum = 0;
			}
		}
	}

	private void setupSeq() throws IOException {
		// Runs once, while _nextSeqNum still holds its initial -1.
		if (_nextSeqNum >= 0) {
			return;
		}

		// if this is the first time called and the we have been closed
		// we have to get the event number from the stream
		//
		_xmlFile = new RandomAccessFile(_xmlFilePath, "rw");

		long fileLen = _xmlFile.length();
		if (fileLen == 0) {
			// first time
			_nextSeqNum = 0;
			_xmlFile.close();
			return;
		}

		// normally we should go back a 100 characters (2 lines) and search for last event seq num
		// however this request could be only once and we do not know if there are 100 bytes in the file.
		//
		long seqCheckLength = 1000; // go back 1000 bytes and search for the last event seq num
		long seqCheckStart = 0;
		// For files shorter than 1000 bytes plus the footer, the scan starts at offset 0. For
		// example, with a 20-byte footer and a 5000-byte file, the scan starts at 3980.
		if ((fileLen - _xmlFooter.length()) < seqCheckLength) {
			seqCheckLength = fileLen - 1;
			seqCheckStart = 0;
		}
		else {
			seqCheckStart = fileLen - (_xmlFooter.length() + seqCheckLength);
		}

		try {
			_xmlFile.seek(seqCheckStart);
			byte[] b = new byte[1000];
			_xmlFile.read(b);
			String s = new String(b);
			// The last occurrence of the prefix is the newest event; its id runs up to the next
			// quote.
			int x = s.lastIndexOf(_seqNumPrefix);
			int xend = s.indexOf('"', x + _seqNumPrefix.length() + 1);
			String seqNumStr = s.substring(x + _seqNumPrefix.length(), xend);
			_nextSeqNum = Long.parseLong(seqNumStr);
			_xmlFile.close();
		}
		catch (Exception e) {
			// the last seq num could not be read, numbering starts over
			//
			e.printStackTrace();
			_xmlFile.close();
		}
	}

	private void close() throws IOException {
		if (_debug) {
			System.out.print("x");
		}
		// The footer is written at the current file pointer, ending the document again after each
		// batch.
		_xmlFile.write(_xmlFooter.getBytes());
		_xmlFile.close();
	}

	// write the xml string to the file one at a time
	//
	private class XMLLogWriteThread extends Thread {
		public XMLLogWriteThread() {
			super("Audit Log Writer");
		}

		public void run() {
			while (true) {
				try {
					String xmlStr = (String)_writeQueue.take();
					open();
					_xmlFile.write(xmlStr.getBytes(XMLlog.CHARSET_ENCODING));

					// start file length calculation
					long fileLen = _xmlFile.length();
					// if there is more in the queue to write keep going
					while (_writeQueue.isEmpty() == false) {
						xmlStr = (String)_writeQueue.take();
						_xmlFile.write(xmlStr.getBytes(XMLlog.CHARSET_ENCODING));
						fileLen = _xmlFile.length();
					}

					close();
					// compress file before continuing
					if (fileLen > (_maxLenKBs * 1024)) {
						resetLogFile();
					}

				}
				catch (Exception e) {
					e.printStackTrace();
					try {
						// After a failure, the footer is written again so the file stays well
						// formed where possible.
						close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	// test cases only
	public static void main(String[] args) {
		try {
			// the log file named as argument, else test.xml in the working directory
			XMLlog log = new XMLlog(args.length > 0 ? args[0] : "test.xml", "<xml version=\"1.0\"><eventlist>", "</eventlist></xml>", "<event id=\"",10000);
			for (int i = 0; i< 3000;++i) {
				System.out.print(i);
				log.write("<event id=\""+ log.getNextSeq() +  "\">aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\naaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\naaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\naaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\naaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\naaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\naaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\naaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\naaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\naaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa</event>");
				System.out.print(".");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Stream impl
	private boolean 			_debug = false;
	private RandomAccessFile 	_xmlFile = null;
	private String 				_xmlFilePath = null;
	private String 				_xmlHeader = null;
	private String 				_xmlFooter = null;
	private String 				_seqNumPrefix = null;
	private LinkedBlockingQueue _writeQueue = null;
	/**
	 * "rws" syncs content and metadata on every write; on OS X 10.3 or an unknown version, plain
	 * "rw" is used.
	 */
	private String 				_writeOptions = "rws";
	private long 				_nextSeqNum = -1;
	private long 				_maxLenKBs = 1000;	// default 1M

	public static final String CHARSET_ENCODING = "UTF-8";
}
