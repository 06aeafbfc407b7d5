package edu.cyverix.gnutella;

import java.nio.charset.StandardCharsets;

/**
 * This is parent of all types of message, such as ping, pong, query  etc.
 * 	23 byte common header
 */
abstract class Message {
	/**
	 * Header layout: id at bytes 0..15, type at 16, TTL at 17, hops at 18, payload length at
	 * 19..22.
	 */
	public static final int SIZE = 23;
	protected String _msgID;
	protected int _type; // msg type: ping, pong, push, query, query-hit
	protected byte _ttl;
	protected byte _hops;
	protected byte[] _payload;
	protected int _payloadSize;


	/* constructors */
	// either have a payload or not
	public Message(int type){
		// Locally created messages get a fresh id, TTL 7 and hops 0.
		_msgID = Util.generateDescriptorID();
		_type = type;
		_ttl = 7;
		_hops = 0;
		_payloadSize = 0;
	}
	public Message(byte[] rawMessage){
		byte[] id = new byte[16]; // gnutella header message descriptor id is 16 bytes

		System.arraycopy(rawMessage, 0, id, 0, 16);
		// ISO-8859-1 maps each byte to one character and back, so getByteArray writes the same 16
		// bytes out again.
		_msgID = new String(id, StandardCharsets.ISO_8859_1); // create the descriptor id from message

		_type = rawMessage[16];
		// Bytes are signed: 0x81 reads as -127, and adding 256 gives 129.
		_type = (_type<0) ? _type+256 : _type;

		_ttl  = rawMessage[17];
		_hops = rawMessage[18];

		byte[] temp = new byte[4]; // next 4 bytes are the payload
		System.arraycopy(rawMessage, 19, temp, 0, 4); // size

		// Only the declared length is read. The payload bytes are not, so _payload stays unset.
		_payloadSize = Util.byteArrayToInt(temp); // convert bytes to int for payload size
	}

	public String getMsgID(){
		return _msgID;
	}

	public void setMsgID(String msgID){
		_msgID = msgID;
	}


	public int getType(){
		return(_type);
	}

	public void setType(int type){
		_type = type;
	}

	public int getTTL(){
		return(_ttl);
	}

	public void setTTL(byte ttl){
		_ttl = ttl;
	}

	public int getHops(){
		return(_hops);
	}

	public void setHops(byte hops){
		_hops = hops;
	}

	public int getPayloadLength(){
		return _payloadSize;
	}

	public void setPayloadLength(int len){
		_payloadSize = len;
	}

	public void addPayload(byte[] payload){
    _payload = payload;	      // Set the payload
    _payloadSize = payload.length;      // Set the size of the payload
	}

	public byte[] getPayload(){
		return(_payload);
	}

	public byte[] getByteArray(){
		byte[] message = new byte[Message.SIZE + _payloadSize]; // size of header is 23 plus payload = message

		byte[] id = _msgID.getBytes(StandardCharsets.ISO_8859_1);
		// An id of 16 characters fills exactly offsets 0..15.
		System.arraycopy(id, 0, message, 0, id.length); // descriptor id
		message[16] = (byte)(_type);
		message[17] = _ttl;
		message[18] = _hops;
		byte[] len = Util.intToByteArray(_payloadSize); // payload size
		System.arraycopy(len, 0, message, 19, 4);

		if(_payloadSize>0){
			System.arraycopy(_payload, 0, message, Message.SIZE, _payloadSize); // copy actual payload
		}
		return message;
	}

	public boolean validatePayloadSize(){
		boolean result = false;
		switch(_type){
			case 0: // -- size must be 0
				if(_payloadSize==0)
					result = true;
				break;
			case 1: // -- size must be 14
				if(_payloadSize==14)
					result = true;
				break;
			case 0x80: // -- size must be greater than 3
				if(_payloadSize>3)
					result = true;
				break;
			case 0x81: // -- size must be greater than 28 and less than 64K
				// Both bounds are exclusive: 29 through 65534 bytes pass.
				if(_payloadSize>28 && _payloadSize<65535)
					result = true;
				break;
			case 0x40: // -- size must be 26
				if(_payloadSize==26)
					result = true;
				break;
			// Any other type is reported as invalid.
			default:
		}
		return(result);
	}

  public String toString(){
  	return _msgID;
  }
}
