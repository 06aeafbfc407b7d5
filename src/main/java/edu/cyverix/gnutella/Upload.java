/*
 * Runs as a thread that sends one file from the share directory over a socket. The socket is
 * either one already open with a requested file name, or, for a push, one it opens itself to a
 * given host and port. run chooses the path by whether _name is null. A named request is first
 * checked with verifyFileName and answered with an HTTP 404 line if that fails; otherwise an HTTP
 * 200 header with a Content-length goes out, followed by the file's bytes. The socket, and the
 * file stream once opened, are closed at the end of each path.
 */
package edu.cyverix.gnutella;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
	A Gnutella upload class.
	This class is to send uploading file through  socket
*/

class Upload extends Thread{
	public Upload(Socket socket, int index, String name){
		_socket = socket;
		_index = index;
		_name = name;
	}


	//we need to connect to the remote host and upload the data to that host
	public Upload(String ip, int port, int index, String serventId){
		// If the connection fails, the exception is only printed and _socket stays null, so run
		// returns at once.
		try {
			_socket = new Socket (ip, port);
		} catch (IOException e) {
			e.printStackTrace();
		}
		_index = index;
		_name = null;
		_serventId = serventId;
	}

	/**
	 * The name must first resolve inside share. Then index picks an entry of the directory
	 * listing, and a null listing or an index outside 0..length-1 fails.
	 */
	public boolean verifyFileName(int index, String name){
		if (!isInShareFolder(name)){
			return false;
		}
		File dir = new File("share/");
		if (dir.isDirectory()){
			String[] f = dir.list();
			if (f == null || index < 0 || index >= f.length){
				return false;
			}
			System.out.println(f[index] + "  " + _name);
			if (_name.equalsIgnoreCase(f[index])){
				return true;
			}
		}
		return true;
	}

	/**
	 * Canonical paths resolve ".." and links, so a name like ../share2/x ends outside share and
	 * fails; the added separator stops share2 from matching share. Any IOException counts as
	 * outside.
	 */
	private static boolean isInShareFolder(String name){
		try {
			String base = new File("share").getCanonicalPath();
			String path = new File("share/" + name).getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * An index outside the listing throws; null is returned only when share is not a directory.
	 */
	public String lookupFileName(int index){
		File dir = new File("share/");
		if (dir.isDirectory()){
			String[] f = dir.list();
			return f[index];
		}
		return null;
	}
	public void run(){
		if (_socket == null) return;
		if( _name != null && !verifyFileName(_index,_name)){
			System.out.println("file not exist");
			String reply = "HTTP 404\r\n";
			try {
			DataOutputStream out = new DataOutputStream( new BufferedOutputStream(_socket.getOutputStream()) );
			out.writeBytes(reply);
			out.flush();
			} catch ( IOException e){ e.printStackTrace();}
			Util.closeQuietly(_socket);
			return;
		}

		if (_name == null )
		{
			//push upload: we connected to the remote host ourselves
			System.out.println("Upload start");
			_index = 123;
			_name = "test.txt";
			String reply = null;
			if (_name == null) reply = "HTTP 404\r\n";
			else
			{
				// tell the remote host which file is offered and which servent sends it
			   reply =   "GIV " +_index + ":" + _serventId + "/" + _name + "\n\n";
			}

			//write the GIV line, read the remote host's request header,
			//then send the file on the same socket

			DataInputStream requestedFile = null;
			try
			{
			OutputStream out = _socket.getOutputStream();
			// The GIV line goes out first; the remote reply header is read and only printed, and
			// does not change which file is sent.
			out.write(reply.getBytes());
			out.flush();
			System.out.println("SEND GIV" + reply);


			 InputStream in = _socket.getInputStream();

             String request = Util.readHeader(in);
			System.out.println("upload::" + request);
			File f = new File("share/" + _name);
			requestedFile = new DataInputStream(new BufferedInputStream( new FileInputStream(f)));

			// Content-length is the count available() reports before any byte is read.
			int fileLen = requestedFile.available();
			 reply = "HTTP 200 OK \r\n";
			reply += "Server: " + "Gnutella" + "\r\n";
			reply += "Content-type: " + "application/binary" + "\r\n";
			reply += "Content-length: " + fileLen + "\r\n\r\n";

			System.out.println(reply);

			out.write(reply.getBytes());
			out.flush();

			 int i = 0;
			//write the file now
			if (f != null)
			{
				// Bytes are copied one at a time until read returns -1 at end of file.
				while ( (i = requestedFile.read()) != -1)
				{
				out.write(i);
				}
			}
			out.flush();

			}	catch(IOException e)
								{
									e.printStackTrace();
								}
			finally
			{
				Util.closeQuietly(requestedFile);
				Util.closeQuietly(_socket);
			}
		}// end main if
	  else{

		DataInputStream is = null;
		try{

			File f = new File("share/" + _name);
			is = new DataInputStream( new BufferedInputStream( new FileInputStream(f)));
			int n = is.available();
			String reply = "HTTP 200 OK \r\n";
			reply += "Server: " + "Gnutella" + "\r\n";
			reply += "Content-type: " + "application/binary" + "\r\n";
			reply += "Content-length: " + n + "\r\n\r\n";
				System.out.println(reply);
			// Output is buffered, so the header may only reach the socket with file bytes or at
			// the final flush.
			DataOutputStream out = new DataOutputStream( new BufferedOutputStream(_socket.getOutputStream()) );
			out.writeBytes(reply);

			int i = 0;
			if (f != null){
				while ( (i = is.read()) != -1){
					out.writeByte(i);
				}
			}
			out.flush();
		}catch(IOException e){ e.printStackTrace(); }
		finally{
			// Closing in finally releases the file and socket even when the copy throws.
			Util.closeQuietly(is);
			Util.closeQuietly(_socket);
		}

	  }//end else

	}

	private Socket _socket = null;
	private int _index;
	private String _name;
	/**
	 * Only the push constructor sets this; it goes into the GIV line.
	 */
	private String _serventId;

}//end class Upload
