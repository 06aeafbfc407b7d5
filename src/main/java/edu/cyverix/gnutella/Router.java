package edu.cyverix.gnutella;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A daemon thread that takes messages queued by route() and handles each one by type. Replies to
 * messages this client originated are consumed here and never forwarded.
 */
class Router extends Thread
{

		protected RoutingTable _originateTable;
    /**
     * Class constructor.
     *
     * @param   hdb     An HostDB reference.
     * @see     HostDB
     */
    public Router(HostDB hdb)
    {
    	super();
        _hdb = hdb;
        _pingRoutingTable = new RoutingTable (MAX_ROUTER_TABLE);
        _queryRoutingTable = new RoutingTable (MAX_ROUTER_TABLE);
        _queryHitRoutingTable=new RoutingTable (MAX_ROUTER_TABLE);
        _originateTable=new RoutingTable (MAX_ROUTER_TABLE);
        _msgQueue = new MsgQueue();
        _queryListeners = new Vector();
        _queryHitListeners = new Vector();
        _statusListeners = new Vector();
		    // As a daemon, the routing loop never keeps the JVM alive by itself.
		    setDaemon(true);
    }

    /**
     * Used to shutdown the router.
     */
    public void shutdown()
    {
        // The flag is read only at the top of each loop pass. A thread blocked in getNextMessage
        // on an empty queue keeps waiting until another message is queued.
        _shutdownFlag = true;
    }

    /**
     * Queues the message for routing if the message is still viable (TTL > 0).
     *
     * @param   m           The message to route.
     * @param   connection  The connection the message was received on.
     */
    public boolean route(Message m, Connection connection)
    {
        // A message with TTL 0 or less is not queued, and the caller gets false.
        if (m.getTTL() < 1)
            return false;
        RouteMessage message = new RouteMessage(m,connection);
        boolean result=true;
        if (null == message) return false;

		// Enqueue and notify run under the same monitor that getNextMessage waits on, so a wakeup
		// cannot fall between its empty check and its wait().
		synchronized (this)
		{
	            result = _msgQueue.enqueue(message);

			notify();
		}
        return result;
    }

		/**
		 * Replies reuse the request's ID. Recording it here lets run() recognise the answers to
		 * this client's own messages. A repeated ID is not stored again.
		 */
		public void routeOriginateMsg(Message m, Connection c)
		{
            _originateTable.put (m.getMsgID(), c);
		}

		public RoutingTable getOrigTable()
		{
			return _originateTable;
		}

    /**
     * Thread for this object.
     * Determines the type of message and then calls the appropriate routine.
     *
     * @see Message
     * @see Connection
     */
    public void run()
    {
        System.out.println("router start.");
        while (!_shutdownFlag)
        {
            try
                 {
                     RouteMessage rm = getNextMessage();
                     if (null == rm) continue;
                     //this message answers one that this client originated, so it is handled here and not routed on.
                     //query hits go only to this client's listeners,
                     //pongs are used to build the client's host list.
                     if (_originateTable.containsID(rm.getMessage().getMsgID()) )
                      {
                        Message m=rm.getMessage();
                        if (m instanceof edu.cyverix.gnutella.SearchReplyMessage)
                        {
                            //decode the query hits and update the query hit listeners only
                            byte []payload = m.getPayload();
                            int len = m.getPayloadLength();
                            QueryHits qhs = new QueryHits (payload, len);
                            Vector results = qhs.getResultSet();
                            Enumeration en = results.elements();

														String id=m.getMsgID();
														// The value stored for this query ID is handed
														// unchanged to every listener, so listeners can tell
														// which search a hit belongs to.
														Object token = GnutellaServent._originatingQueryMsg.get(id);
														// One QueryHit is built per result entry. Here i
														// selects the entry within the shared result set.
														for (int i=0;i< results.size(); i++)
																{
                                  QueryHit qh=new QueryHit(qhs.getFileCount(),
                                    qhs.getPort(), qhs.getIPAddress(),
                                      qhs.getSpeed(), qhs.getServentId(), qhs.getResultSet(),i);
                                  en = _queryHitListeners.elements();
                                  //update all listeners for the result issued by this particular client
                                  while (en.hasMoreElements())
                                  {
                                     QueryHitsListener qhl = (QueryHitsListener) en.nextElement();
                                     qhl.handleQueryHit (qh, token);
                                   }//end while
                             }//end for
                             //we do this here so we update the routing table for query hit responses
                             byte [] msgPayload = m.getPayload();
			                 // The last 16 payload bytes are the replying servent's ID. Mapping
			                 // that ID to the incoming connection lets a later push for the
			                 // servent go back the way the hit came.
			                 byte [] serventId = new byte[16];
			                 System.arraycopy(msgPayload, msgPayload.length - 16, serventId, 0, 16);
					             _queryHitRoutingTable.put (new String(serventId), rm.getConnection() );
                    }//end if instanceof SearchReplyMessage
                    else if  (m instanceof PongMessage)
                    {
                        //add the servent info to the client's connection list
                        byte [] pongMsg=m.getByteArray();
                        ServentInfo si = new ServentInfo (pongMsg);
						// HostDB updates are serialised on the _hdb object itself.
						synchronized (_hdb)
						{
                        _hdb.updateHashtables (si, null, null);
						}
										}//end else if
										// Other message types whose ID is in the originate table
										// are dropped here as well.
										continue;
                }
                // Type values not listed below are silently dropped.
                switch (rm.getMessage().getType())
                {
                    case 0:    //Ping
                            routePingMessage(rm);
                            break;
                    case 1:    //Pong
                            routePongMessage(rm);
                            break;
                    case 0x40:  //PUSH
                            routePushMessage(rm);
                            break;
                    case 0x80:  //Search Query
                            routeQueryMessage(rm);
                            break;
                    case 0x81:    //Search Reply
                            routeQueryReplyMessage(rm);
                            break;
                }//end switch
            } catch (Exception e) {
                e.printStackTrace();
            }//end catch
        }//end while
    }//end method run

   public void addQueryHandler(QueryHandler ql)
   {
      _queryListeners.addElement (ql);
   }

   public void addQueryHitsListener(QueryHitsListener qhl)
   {
      _queryHitListeners.addElement (qhl);
   }

   public void addStatusListener(StatusListener sl)
   {
      _statusListeners.addElement (sl);
   }

    /**
     * Blocks while MsgQueue empty.
     *
     * @return RouteMessage
     */
    private RouteMessage getNextMessage() {
        RouteMessage rm;
        // The while loop re-checks the queue after every wakeup. An interrupt is printed and the
        // wait resumes.
        synchronized (this) {
            while (_msgQueue.empty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            rm = (RouteMessage) _msgQueue.dequeue();
        }
        return rm;
    }

    /**
     * Forwards a ping message on to all connected hosts except the originator.
     * Pings already seen (present in the ping routing table) are dropped.
     *
     * @see HostDB
     * @see RoutingTable
     */
    private void routePingMessage(RouteMessage m) {
        if (!m.getConnection().getStatus()) return;
        // put returns false for an ID already seen. That drops duplicate pings and stops them
        // circulating in loops.
        if (!_pingRoutingTable.put (m.getMessage().getMsgID(), m.getConnection())) return;
        Enumeration e = _hdb.getOnlineConnections();
        while (e.hasMoreElements()) {
            Connection connection = (Connection) e.nextElement();
            // A message is never echoed back on the connection it arrived on.
            if (!connection.equals(m.getConnection()) && m.getConnection().getStatus()) {
                try {
                    connection.send(m.getMessage());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }//end if
        }//end while
    }//end method routingPingMessage

    /**
     * Forwards a pong message back to the originator.
     * If the originator cannot be contacted the pong message is removed from the pong routing table.
     * In either case the servent info of the pong is added to this client's hostDB.
     *
     * @see ServentInfo
     * @see HostDB
     * @see RoutingTable
     */
    private void routePongMessage(RouteMessage m) {
        // A pong follows the reverse path recorded when the matching ping was forwarded.
        Connection originator = _pingRoutingTable.get(m.getMessage().getMsgID());
        if (null != originator && originator.getStatus()) {
            try {
              //send this response only to the originating client
                    originator.send(m.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
		 }else {
            //This reply cannot be sent back since the originating client cannot be contacted.
            _pingRoutingTable.remove (m.getMessage().getMsgID());
		 }
		 //add to this client's host DB
		 synchronized (_hdb) {
		 // The pong's servent info is recorded whether or not the pong could be forwarded.
		 _hdb.updateHashtables (new ServentInfo (m.getMessage().getByteArray()),
                                               null, null);
	      }
    }

  /**
     * Notifies the status listeners and forwards a search message on to all connected hosts except the originator.
     * The originator is answered with this client's own query hits, if there are any.
     *
     * @see RoutingTable
     */
    private void routeQueryMessage(RouteMessage m) {
         //update status events
          Enumeration e = _statusListeners.elements();
          // Listeners are told about every query, including duplicates that are dropped further
          // down.
          while (e.hasMoreElements())
          {
             StatusListener sl = (StatusListener)e.nextElement();
             Connection c = m.getConnection();
             String ip = c.getSocket().getInetAddress().getHostAddress();
             // The whole payload is converted, so the text includes the 2 min-speed bytes and the
             // trailing null.
             String queryStr = new String (((SearchMessage) m.getMessage()).getPayload());
             sl.queryReceived (queryStr, ip);
          }

        if (!m.getConnection().getStatus()) return;
        // Duplicate queries stop here, after the listeners have been notified.
        if (!_queryRoutingTable.put (m.getMessage().getMsgID(), m.getConnection())) return;
        Enumeration e1 = _hdb.getOnlineConnections();
        while (e1.hasMoreElements()) {
            Connection connection = (Connection) e1.nextElement();
            // The else branch runs for the connection the query came from. That connection
            // receives this client's own hits instead of the forwarded query.
            if (!connection.equals(m.getConnection()) && m.getConnection().getStatus()) {
                try {
                    connection.send(m.getMessage());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            else //I need to send the response
            {
              //answer the query with the hits of this client's query handlers
              SearchReplyMessage sr = new SearchReplyMessage ((SearchMessage)m.getMessage(), _queryListeners);
              // A zero payload length means no handler found anything, so nothing is sent.
              if (sr.getPayloadLength()> 0)
              {
              try
              {
                connection.send (sr);
              } catch (IOException ex)
              {ex.printStackTrace();}
             }
            }//end else
        }//end while
    }//end method routingQueryMessage


  /**
     * Forwards a query reply message back to the originator.
     * If the originator cannot be contacted the query reply message is removed from the query routing table and is discarded.
     *
     * @see RoutingTable
     * @see Message
     */
    private void routeQueryReplyMessage(RouteMessage m) {

        Connection originator = _queryRoutingTable.get(m.getMessage().getMsgID());
        if (null != originator && originator.getStatus())
		{
            try
	        {
                originator.send(m.getMessage());
                byte [] payload = m.getMessage().getPayload();
			    byte [] serventId = new byte[16];
			    System.arraycopy(payload, payload.length-16, serventId, 0, 16);
					// The servent-to-connection mapping is recorded only after the reply was sent
					// successfully.
					_queryHitRoutingTable.put (new String(serventId), m.getConnection() );
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            //This reply cannot be sent back since the originating client cannot be contacted.
            _queryRoutingTable.remove (m.getMessage().getMsgID());
            return;
        }

     }

    /**
     * Starts an upload if the push message is addressed to this client,
     * otherwise forwards it on the connection the matching query hit came from.
     */
    private void routePushMessage (RouteMessage m)
    {
		// IDs are compared as Strings built from the raw 16 bytes, the same form used as keys in
		// _queryHitRoutingTable.
		String myServentId = new String(Util.getClientIdentifier());
		 PushMessage pm = (PushMessage)m.getMessage();
		 // payload: servent id (16), file index (4), IP (4), port (2)
		 byte[] payload = new byte[26];  //total for payload
		 System.arraycopy(pm.getByteArray(), Message.SIZE, payload, 0, 26); //payload starts after the 23 byte header

		 //get_servent ID
		 byte []id = new byte[16];
		 //copy the 16 byte servent id the push is addressed to
		 System.arraycopy(payload, 0 ,id, 0 , 16);
		 String serventId = new String (id);


		 if (myServentId.equals(serventId))
		 {
			 //the push is for this client: connect to the remote host and upload the file,
			 //the message is not propagated any further
			 int port0 = payload[24] & 0xFF;
			 int port1 = payload[25] & 0xFF;
			 // The port is little-endian. For example, byte 24 = 0x90 and byte 25 = 0x1F give
			 // 31*256 + 144 = 8080.
			 int port = port1*256 +port0;
			 int IP0 = payload[20] & 0xFF;
             int IP1 = payload[21] & 0xFF;
             int IP2 = payload[22] & 0xFF;
             int IP3 = payload[23] & 0xFF;
             // The IP bytes are in network order, so the first byte is printed first.
             String ipAddress = IP0 + "." + IP1 + "." + IP2 + "." + IP3;
             byte[] temp = new byte[4];
                System.arraycopy(payload, 16, temp, 0, 4);
                int index = Util.byteArrayToInt(temp);

				 // The transfer runs on its own thread, so routing is not blocked while it lasts.
				 Upload upload = new Upload (ipAddress, port, index, serventId);
				 upload.start();

		 }//end if
		 else
		 {
			  // A push is forwarded only if a query hit from that servent passed through this
			  // router. Otherwise it is dropped.
			  Connection conn = _queryHitRoutingTable.get(serventId);
                if (null != conn && conn.getStatus())
                  {
                	  try {
						conn.send(m.getMessage());
					} catch (IOException ex) {
						ex.printStackTrace();
					}
                  }
		 }//end else

    }//end method routePushMessage

    private boolean validateMessage (Message m)
    {
          //make sure it has not been used for more than 7 hops
          if (m.getHops() > MAX_HOPS)
             return false;
          //make sure it has not more than 7 TTL
          if (m.getTTL() > MAX_TTL)
             return false;
          //if TTL > max hops but less than max TTL, set TTL = max hops
          if (m.getTTL() > MAX_HOPS && m.getTTL() < MAX_TTL )
              m.setTTL(MAX_HOPS);
          //if TTL is 7, and hops is 6. Then set TTL = Max Hops - hops. In this case TTL = 1
          if (m.getTTL()+m.getHops() > MAX_HOPS)
              m.setTTL( (byte)(MAX_HOPS-m.getHops()) );

         //message passed all integrity checks, so return true
          return true;
    }

    /**
     * Collects the message and the originating connection together in an object.
     */
    private class RouteMessage {

        /**
         * Class constructor.
         *
         * @param m  The message that was received.
         * @param connection The connection the message originated from.
         */
        public RouteMessage(Message m, Connection connection) {
            _m = m;
            _connection = connection;
        }

        /**
         * Retrieves the message.
         *
         * @return Message
         */
        public Message getMessage() {
            return _m;
        }

        /**
         * Retrieves the originating connection.
         *
         * @return Connection
         */
        public Connection getConnection() {
            return _connection;
        }

        Message _m;
        Connection _connection;
    }//end inner class RouteMessage


    /**
     * Contains the information contained in a search query reply.
     */
    private class QueryHits {
        /**
         * Class constructor.
         *
         * @param qh        The query hit in the form of a byte array.
         * @param len       The payload length.
         */
        public QueryHits(byte[] qh, int len)
        {

        	_fileCount = qh[0] & 0xFF;
            int port0 = qh[1] & 0xFF ;
            int port1 = qh[2] & 0xFF ;
            _port = port1*256 + port0;


            int IP0 = qh[3] & 0xFF ;
            int IP1 = qh[4] & 0xFF ;
            int IP2 = qh[5] & 0xFF ;
            int IP3 = qh[6] & 0xFF ;
            _ipAddress = IP0 + "." + IP1 + "." + IP2 + "." + IP3;
            byte []temp = new byte[4];
            System.arraycopy(qh, 7, temp, 0, 4);


            _speed = Util.byteArrayToInt(temp);


            //get the ServentID..ServentId is at the last 16 bytes of the QueryHits reply
            byte []sId = new byte[16];
            System.arraycopy(qh, len - 16, sId, 0, 16);
            _serventId = new String (sId);

            //the result entries start at byte 11 and are separated by two null bytes
            int beginPosition = 11;
            // The scan stops before the servent ID, so that qh[i+1] stays inside the entry area.
            for ( int i=11;i < len-16-1;i++)
            {
                // An entry must be at least 8 bytes long (4 index + 4 size) before a double null
                // ends it. This keeps zero bytes inside the index or size fields from being taken
                // as the separator.
                if (qh[i]==0 && qh[i+1]==0 && (i-beginPosition >= 8))
                           {
                   byte []rs = new byte[i - beginPosition];
                   System.arraycopy(qh, beginPosition, rs, 0, i - beginPosition);

                   _resultSet.addElement (rs);
                   beginPosition = i+2;
                   // Skips the second null byte. After the loop's i++, scanning resumes at
                   // beginPosition.
                   i+=1;
                }
            }//end for
        }//end construtor

        /**
         * Retrieves # of files.
         *
         * @return int
         */
        public int getFileCount() {
            return _fileCount;
        }

        /**
         * Retrieves port number.
         *
         * @return int
         */
        public int getPort() {
            return _port;
        }

        /**
         * Retrieves client's IP address.
         *
         * @return String
         */
        public String getIPAddress() {
            return _ipAddress;
        }

        /**
         * Retrieves avg speed.
         *
         * @return int
         */
        public int getSpeed() {
            return _speed;
        }

        /**
         * Retrieves the client's servent ID.
         *
         * @return String
         */
        public String getServentId() {
            return _serventId;
        }

        /**
         * Retrieves the result entries as byte arrays.
         *
         * @return Vector
         */
        public Vector getResultSet()
        {
            return _resultSet;
        }

        private int _fileCount;
        private int _port;
        private String _ipAddress;
        private int _speed;
        private String _serventId;
        private Vector _resultSet = new Vector();
    }//end queryHits inner class

    //bound for the routing tables, so they never keep growing in size
    private static int MAX_ROUTER_TABLE = 5000;

    //this is how many hops we allow
    private static byte MAX_HOPS=7;
    // this is the max ttl that we allow
    private static byte MAX_TTL = 7;

    private HostDB _hdb;
    private boolean _shutdownFlag;
    private MsgQueue _msgQueue;

    protected RoutingTable _pingRoutingTable;
    protected RoutingTable _queryRoutingTable;
    protected RoutingTable _queryHitRoutingTable;


    //for event handling
    private Vector _queryListeners;
    private Vector _queryHitListeners;
    private Vector _statusListeners;


}//end class Router
