package edu.cyverix.gnutella;

class PushMessage extends Message{
  private String _serventId;	// the identifier of the servent holding the file
  private int _fileIndex;			// the index of the queried file

  public PushMessage(QueryHit qh){
    super(0x40);
    _serventId = qh.getServentId();
    _fileIndex = qh.getFileIndex();
    buildPayload();
  }
	/* For push messages received from other hosts */
  public PushMessage(byte[] message){
    // Received pushes leave _serventId null and _fileIndex 0; the getters do not parse the
    // payload.
    super(message);
  }

  public void buildPayload(){
    int port = 6380;
    // 26 bytes, matching validatePayloadSize: id at 0..15, file index at 16..19, IP at 20..23,
    // port at 24..25 little-endian.
    byte[] pushPayload = new byte[26];
    // get service id
    System.arraycopy(_serventId.getBytes(), 0, pushPayload, 0, 16);
    int index = _fileIndex; // get file index
    System.arraycopy(Util.intToByteArray(_fileIndex), 0, pushPayload, 16, 4);
    // get my address
    byte[] myIP = Util.getMyIP();
    System.arraycopy(myIP, 0, pushPayload, 20, 4);
    //get posrt
    pushPayload[24] = (byte) (port & 0xff);
    pushPayload[25] = (byte) ((port & 0xff00) >> 8); // last 2 are the port

    // Append the payload into the message
    addPayload(pushPayload);
  }

  public String getServentId(){
    return _serventId;
  }

  public int getFileIndex(){
    return _fileIndex;
  }
}
