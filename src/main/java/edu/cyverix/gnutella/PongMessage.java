/*
 * Builds pong messages, which carry type 1 and a 14-byte payload: new ones take a fresh descriptor
 * ID or copy a ping's ID, and both then call buildPayload, which lays out the port, the local IP
 * address and zero file and kilobyte counts. The raw-byte constructor only parses the header.
 */
package edu.cyverix.gnutella;

class PongMessage extends Message{
  public PongMessage(){
    super(0x01);
    buildPayload();
  }
  public PongMessage(PingMessage message){
    super(0x01);
    String msgId = message.getMsgID();
    this.setMsgID(msgId);
    buildPayload();
  }

  public PongMessage(byte[] message){
    super(message);
  }

  public void buildPayload(){
    int port = 6380;
    byte[] pongPayload = new byte[14];

    // The port is written low byte first: 6380 is 0x18EC, so byte 0 is 0xEC and byte 1 is 0x18.
    pongPayload[0] = (byte) (port & 0xff);
    pongPayload[1] = (byte) ((port & 0xff00) >> 8); // first 2 are the port

    byte[] myIP = Util.getMyIP();    // get the local host's address
    System.arraycopy(myIP, 0, pongPayload, 2, 4);

    int fileNumber = 0;
    byte[] fileNum = Util.intToByteArray(fileNumber);
    System.arraycopy(fileNum, 0, pongPayload, 6, 4);

    int fileByte = 0;
    byte[] fileSize = Util.intToByteArray(fileByte);
    System.arraycopy(fileSize , 0, pongPayload, 10, 4);

      // Append the payload into the message
    addPayload(pongPayload);
  }
}
