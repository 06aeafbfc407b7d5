package edu.cyverix.gnutella;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**  This handles the incomming ping messages, generate pong
 *    reply messages describing known candidate hosts.
 */

class HandleIncomingPing extends Thread{
  private Socket _socket;
  private InputStream _is;
  private OutputStream _os;

  private HostDB _hdb;
  private Vector _pingListeners;

  public HandleIncomingPing(Socket s, InputStream is, OutputStream os, HostDB hdb, Vector pingListeners){
    this._socket = s;
    this._is = is;
    this._os = os;
    this._hdb = hdb;
    _pingListeners = pingListeners;
  }

  /**
   * Handles exactly one request per socket. Only a ping (type 0) is answered, and the socket is
   * closed in finally whatever arrives.
   */
  public void run(){
    try{
      InetAddress remoteIP = _socket.getInetAddress(); // get the other address

      byte[] message = Util.readBytes(_is, Message.SIZE); // read the 23 byte message header
      // Masks to 0..255 so that types such as 0x80 are not negative.
      int desc = message[16] & 0xff; // payload descriptor
      Message readMessage;
      switch(desc){
        case 0: // a ping, reply with pong messages
          Enumeration e = _pingListeners.elements();
          while (e.hasMoreElements()) {
            StatusListener sl = (StatusListener) e.nextElement();
            sl.pingReceived(remoteIP.getHostAddress(), _socket.getPort());
          }
          readMessage = new PingMessage(message);
          String msgId = readMessage.getMsgID();
          // Up to 10 candidates, one pong each. Every pong reuses the ping's id so the pinger can
          // match replies to its ping.
          ServentInfo[] hosts = getHosts(10);

          byte[] pongMsg;
          for(int i=0; i<hosts.length; i++){
            pongMsg = buildPongMsg(hosts[i], msgId);
            _os.write(pongMsg);
          }
          _os.flush();

          synchronized(_hdb){
            ServentInfo si = new ServentInfo(remoteIP);
            // The pinger is added as a candidate only after the pongs are written. HostDB skips
            // the add if it is already online.
            _hdb.updateHashtables(si, null, null); // record the pinger as a candidate host
          }
          break;
        default: readMessage = null;

      }
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      Util.closeQuietly(_socket);
    }
  }
/*
    Pong Message format:
    Contents  Byte
    Offset    Description
    ---------------------------
    0        Port
    1
    ---------------------------
    2        IP address
    3
    4
    5
    ---------------------------
    6        Number of files shared
    7
    8
    9
    ---------------------------
    10       Number of kilobytes shared
    11
    12
    13
*/

  protected byte[] buildPongMsg(ServentInfo si, String msgId){
    // Create a pong messages
    byte[] pongPayload;

    // 23-byte header plus 14-byte pong payload gives 37 bytes.
    byte[] message = new byte[Message.SIZE + 14]; // message size of 23, pong has 14

    // The id must encode to at least 16 ISO-8859-1 bytes, one per character, as Message(byte[])
    // produces.
    System.arraycopy(msgId.getBytes(StandardCharsets.ISO_8859_1), 0, message, 0, 16);
    message[16] = (byte)1; // Pong message
    message[17] = (byte)7; // TTL
    message[18] = (byte)0; // Hops
    byte[] payloadLen = Util.intToByteArray(14);
    System.arraycopy(payloadLen, 0, message, 19, 4);

    pongPayload = new byte[14];
    // Every listed host is advertised with port 6380, stored little-endian: 6380 = 0x18EC, so the
    // bytes are 0xEC, 0x18.
    int port = 6380;
    pongPayload[0] = (byte)(port & 0xff);
    pongPayload[1] = (byte)((port & 0xff00) >> 8); // first 2 are the port
    int i = 2;
    String ipStr = si.getIPAddress(); // get the IP from the servent
    StringTokenizer st = new StringTokenizer(ipStr, ".");
    while (st.hasMoreTokens()){
      pongPayload[i] = (byte)Integer.parseInt(st.nextToken());
      i++;
    }
    /*
        Number of shared files and kilobytes are reported as zero.
    */
    System.arraycopy(Util.intToByteArray(0), 0, pongPayload, 6, 4);
    System.arraycopy(Util.intToByteArray(0), 0, pongPayload, 10, 4);

    // Append the payload into the message
    System.arraycopy(pongPayload, 0, message, Message.SIZE, 14);
    return message;
  }

  /**
   * chosing the hosts to give to the pinger
   */
  protected ServentInfo[] getHosts(int numOfHost)
  {
    Enumeration e = _hdb.getCandidateHosts();

    // Returns min(numOfHost, candidate count). For example, 3 candidates and a request for 10
    // gives 3.
    if(numOfHost<=_hdb.getNumberOfCandidatehost())
    {
      ServentInfo[] hosts = new ServentInfo[numOfHost];
      for(int i=0; i<hosts.length; i++)
        hosts[i] = (ServentInfo)e.nextElement();
      return hosts;
    }
    else
    {
      ServentInfo[] hosts = new ServentInfo[_hdb.getNumberOfCandidatehost()];
      for(int i=0; i<hosts.length; i++)
        hosts[i] = (ServentInfo)e.nextElement();
      return hosts;
    }
  }
}
