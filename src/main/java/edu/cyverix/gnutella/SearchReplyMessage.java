package edu.cyverix.gnutella;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Gnutella query reply message.
 * A query reply message should combine rsults that it found and forward them back to the originator.
 */
class SearchReplyMessage extends Message
{
    private Vector _queryListeners;

    /**
     * Constructor that sets message type.
     */
    public SearchReplyMessage()
    {
        super(129);    //query reply message type
    }

	public SearchReplyMessage (byte []response) {
        super(response);


    }

   //takes a search message and builds the response to it with the hits of the query listeners;
   //the response carries the same ID as the search message
   public SearchReplyMessage (SearchMessage message, Vector queryListener)
   {
      super (129);
      _queryListeners=queryListener;
       	byte []searchMsgPayload = message.getPayload();
	// The criteria are the payload minus the 2 speed bytes and the trailing null. A payload
	// shorter than 3 bytes gives a negative array size.
	byte [] searchCriteria = new byte [searchMsgPayload.length-3]; //-3 b/c 2 bytes are speed and 1 the null char
	System.arraycopy (searchMsgPayload, 2, searchCriteria, 0, searchMsgPayload.length-3);
	String msgId = message.getMsgID();
	// The reply keeps the query's ID so routers can send it back along the query's path, and so
	// the originator's _originateTable matches it.
	setMsgID (msgId);
	//set the payload
	buildPayload (new String (searchCriteria) );
    }


  /**
     * This method sets the payloads from a file name
     *
     * @param searchCriteria	The string used by the query to find files.
     */
    public void buildPayload(String searchCriteria)
    {
        Vector hits = new Vector();
        //ask all the query handlers bound to the router; the last one's hits are used
        Enumeration e = _queryListeners.elements();
        while (e.hasMoreElements())
        {
            QueryHandler ql = (QueryHandler)e.nextElement();
            hits = ql.doQuery(searchCriteria);
        }

      // With no hits, no payload is added. Router sees a payload length of 0 and sends nothing.
      if (hits.size() > 0)
      {
          int n=0;
          for (int i=0; i < hits.size(); i++)
          {
             QueryResult r = (QueryResult)hits.get(i);
             n+=r.getName().length();
             n+=2; //for the two null bytes seperating the strings.
          }

        // Example: hits "a.txt" and "b.mp3" give n = 7 + 7 = 14, so payloadLen = 11 + 16 + 16 + 14
        // = 57.
        int payloadLen = 11 + 16  + (4+4)*hits.size() + (n); // 11 = FileCount + port + IP address + speed. 16 for serventid. 8 per hit for index and size
		 // ...and (n) is the length of the file names with their separators
        System.out.println("payloadlen: " + payloadLen);

        byte[]searchReplyPayload = new byte[payloadLen];
							// Only the low 8 bits of the hit count are stored.
							searchReplyPayload[0] = (byte)hits.size();     //file count
							int port = 6380;
							searchReplyPayload[1] = (byte)(port & 0xFF);   //store the least significant byte of port first
							// 6380 is stored little-endian as 0xEC, 0x18.
							searchReplyPayload[2] = (byte)((port & 0xFF00) >> 8); //store second byte of port as second byte

							byte []myIP = Util.getMyIP();
				              // IP starts from 3 till 6 and has 4 bytes in it.
			            	 System.arraycopy(myIP, 0, searchReplyPayload, 3, 4);

							 //speed
							int speed = 1;
				              // 7 -11 bytes are for speed and it's 4 bytes fields
							 System.arraycopy( Util.intToByteArray (speed), 0, searchReplyPayload, 7, 4);

         int position = 11;     //file count + port + IP ADDRESS + speed
         for (int i=0;i<hits.size();i++)
         {
            		 QueryResult r = (QueryResult)hits.get(i);

					 //file index
            		 System.arraycopy( Util.intToByteArray (r.getIndex()), 0, searchReplyPayload, position, 4);
					 position+=4;
					 //SET SIZE IN BYTES OF THIS FILE
            		 System.arraycopy( Util.intToByteArray (r.getSize()), 0, searchReplyPayload, position, 4);
					 position+=4;
					 System.arraycopy (r.getName().getBytes(), 0, searchReplyPayload, position, r.getName().length());
					 position+=r.getName().length();
					 searchReplyPayload[position] = 0x00;
					 searchReplyPayload[position+1] = 0x00;
					 position+=2;
        }

			 //GET SERVENT ID
			 byte []serventId = Util.getClientIdentifier();

			 // The servent ID fills the last 16 bytes, which is where QueryHits and Router read it
			 // back.
			 System.arraycopy( serventId, 0, searchReplyPayload, position, 16);

            addPayload(searchReplyPayload);
      }//end if

    }//end method

	public int getPayloadLen ()
	{
		return _payloadSize;
	}


}
