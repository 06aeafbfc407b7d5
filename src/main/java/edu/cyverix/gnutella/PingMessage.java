package edu.cyverix.gnutella;

/**
 *
  This extends from parent Msg,
  When receiving a ping message, reply a ping reply message, pong message.
 *
 */
class PingMessage extends Message{

  public PingMessage(){	  // type is ping, use parent constructor
    // Type 0 with no payload, so getByteArray emits only the 23-byte header.
    super(0x00);
  }

  public PingMessage(byte[] message){
    super(message);
  }
}
