package nlk.indexer;

import edu.cyverix.io.CommHelper;
import edu.cyverix.io.CompatibleObjectInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.InvalidParameterXcp;
import nlk.resio.RequestHandler;
import nlk.util.GeneralUtils;
import nlk.util.ServerList;

import us.quadenia.util.Base64FormatException;
import us.quadenia.util.Base64Transcoders;

/**
 * The RemoteQueryThread facilitates communication with the nugget server for the
 * purposes of executing a search.
 *
 */
public class RemoteQueryThread extends Thread
{
    String _query;
    Vector _accountsList;
    Vector _serverList;
    Vector _results;
    ResultListener _rl = null;
    int  _numResults;
    ObjectId _serviceId;
    String _serviceType;
    int _lastHitNum = 0;
    int _maxHits = 200;
    boolean sendSuccess = false;
    public static final int REMOTE_QUERY_TIMEOUT = 120000;  // 2 mins

    /*
     *  RemoteQueryThread has 2 basic operating modes depending on where the
     *  search results go.  The first mode is "to another thread".  This
     *  formulation is used when the search results are expected to be handled
     *  by another thread.  If a ResultListener is specified during constructor
     *  invocation, then the results of the search get shuttled to the thread
     *  that manages the ResultListener (preferable so that a GUI listener
     *  does not get blocked while the search runs).
     *
     *  The second mode is "return the search results to the calling thread"
     *  Under this mode, if no listener is specified, then the search results
     *  get placed into a vector that can be retrieved by the constructing
     *  thread when done.
     */

    public RemoteQueryThread(String query, ObjectId sid, String sType, ResultListener rl)
    {
    	// Same defaults as the field initialisers: start at hit 0 and ask for at most 200 hits.
    	this(query, sid, sType, rl, 0, 200);
    }
    
    /**
     * Server ids and accounts are gathered here, in the constructing thread, not in run(). Every
     * place from ServerList contributes its id string and its accounts. Accounts shared by several
     * servers are kept once.
     */
    public RemoteQueryThread(String query, ObjectId sid, String sType, ResultListener rl, int lastHitNum, int maxHits)
    {
        Enumeration d;
        ServerInfo si;

        _rl = rl;
        _query = query;
        _accountsList = new Vector();
        _results = new Vector();
        _serverList = new Vector();
        d = ServerList.getServerList().getEntirePlacesList().elements();
        while (d.hasMoreElements())
        {
            si = (ServerInfo) d.nextElement();
            ObjectId id = new ObjectId(si.getServerId());
            _serverList.add(id.toString());
            Enumeration j = RequestHandler.getAccountsList (id).elements();
            while (j.hasMoreElements())
            {
                Vector acc = (Vector) j.nextElement();
                // Vector.contains compares with equals, so an account vector equal element by
                // element to one already listed is skipped.
                if (!_accountsList.contains (acc))
                    _accountsList.add (acc);
            }
        }
        _serviceId = sid;
        _serviceType = sType;
        _lastHitNum = lastHitNum;
        _maxHits = maxHits;
    }

    /**
     * In listener mode the streamed results go to the ResultListener, so this vector only fills
     * when no listener was given.
     */
    public Vector getResults()
    {
        return _results;
    }

    /* 
     * Return the number of local results in this thread.
     */
    public int getNumResults()
    {
        // Counts only results delivered by executeQuery. It is reset to 0 at the start of each
        // executeQuery and is not updated by the fallback search in run().
        return _numResults; 
    }

    public boolean getSuccess()
    {
        // Set once the request has been written and flushed, before any reply is read. True
        // therefore does not mean any result arrived.
        return sendSuccess;
    }

    public void dumpXML(String xml)
    {
        String funcname = "ICS::RemoteQueryThread::dumpXML:";
        // A newline is put before every '<' so each tag starts its own log line.
        GeneralUtils.log(xml.replaceAll("<", "\n<"), funcname);
    }
    /*
     * Handle the XML encoded query results.  The response is expected to be a
     * vector of XML parsable strings.
     * 
     * Returns if there was a terminating signal, or not.
     */
    public boolean handleXMLResults(Vector xmlResults, CMDocScore cmds)
    {
    		String funcname = "ICS::RemoteQueryThread::handleXMLResults:"; 
    		String xmlRSR;
    		ResourceSearchResult rsr = null;
        String sid, pid, rid, desc, mimeType, name, thumbnail;
        String score;
        MIMEType mt;
        ImageIcon icn;
        byte[] thbytes;
    	
        for (int i = 0; i < xmlResults.size(); i++)
        {
        	xmlRSR = (String)xmlResults.elementAt(i);
        	if (xmlRSR != null)
        	{
        		sid = XMLResult.getXML(xmlRSR, "sid");
        		pid = XMLResult.getXML(xmlRSR, "pid");
            // "origrid" takes precedence; "rid" is used only when it is absent.
            rid = XMLResult.getXML(xmlRSR, "origrid");
            if (rid == null)
            {
          		rid = XMLResult.getXML(xmlRSR, "rid");
            }
          	name = "---";
          	desc = XMLResult.getXML(xmlRSR, "description");
          	name = XMLResult.getXML(xmlRSR, "title");
          	mimeType = XMLResult.getXML(xmlRSR, "mimetype");
          	if (mimeType == null)
          		mimeType = "x-unknown/x-unknown";
          	mt = null;
          	try
          	{
          		// If the MIME string is rejected, mt stays null and the result is still built with
          		// a null type.
          		mt = new MIMEType(mimeType);
          	}
          	catch (InvalidParameterXcp invalidParameterXcp)
          	{
          		invalidParameterXcp.printStackTrace();
          	}
          	icn = null;
          	thumbnail = XMLResult.getXML(xmlRSR, "thumbnail");
          	thbytes = null;
          	// Either decoding failure clears both the icon and the raw bytes, so the result
          	// carries neither.
          	if (thumbnail != null)
          	{
          		try
          		{
          			thbytes = Base64Transcoders.convertB64StringToByteArray(thumbnail);
          			icn = new ImageIcon(thbytes);
          		}
          		catch (IOException e)
          		{
          			GeneralUtils.log("Error converting the thumbnail", funcname);
          			e.printStackTrace();
          			icn = null;
          			thbytes = null;
          		}
          		catch (Base64FormatException e)
          		{
          			GeneralUtils.log("Error converting the thumbnail", funcname);							
          			e.printStackTrace();
          			icn = null;
          			thbytes = null;
          		}
          	}
            score = XMLResult.getXML(xmlRSR, "score");
            // The score must be present and numeric. Otherwise parseFloat throws out of this
            // method and the whole batch is abandoned.
            Float f = Float.parseFloat(score);
          	rsr = new ResourceSearchResult(name,
          			desc,
                mt,
                sid,
                pid,
                rid,
                f,
                icn,
                XMLResult.getDefaultRSRInfo(xmlRSR));
          	// The raw thumbnail bytes are kept next to the decoded icon.
          	rsr.setThumbnailBytes(thbytes);
       	}
        if (xmlRSR != null && rsr.getName() != null)
        {
            if (rsr.getName().equals("finalResult"))
            {
                return true;
            }
            _numResults++;
            if (_rl != null)
            {
                _rl.addResult(rsr);
            }
            else
            {
                _results.add(rsr);
            }
        }
      }
      return false;
    }
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // Any exception from the streamed query switches to a single CMQuery.searchServer call
        // against the same service. An I/O failure after cancelQuery is swallowed in executeQuery,
        // so a cancelled query does not trigger this fallback.
        String funcname = "ICS::RemoteQueryThread::run:";

        try
        {
            executeQuery();
        }
        catch (Exception xcp)
        {
            GeneralUtils.log("Error sending stream query: " + xcp, funcname);
            GeneralUtils.log("Trying service request method.", funcname);
            Vector results = new Vector();
            CMQuery.searchServer(_serviceId.toString(), _query, results);
            if (_rl != null)
                _rl.addResult(results);
            else
                _results.addAll(results);
        }
    }

    /**
     * This routine executes a searchAll on a particular Place ID and sends
     * the results back to another thread (for instance the Search Panel).
     * @throws Exception
     */
    public void executeQuery() throws Exception
    {
        executeQuery (RequestHandler.talkToService(_serviceId, _serviceType));
    }

    public void executeQuery(CommHelper ch) throws Exception 
    {
        boolean finished = false;
        ObjectOutputStream           oos = null;
        ObjectInputStream              ois = null;
        ResourceSearchResult rsr = null;
        String funcname = "ICS::RemoteQueryThread::executeQuery:";
        // Kept so cancelQuery, called from another thread, can close this connection.
        _commHelper = ch;
        OutputStream os = null;
        CMDocScore cmds = null;
        Socket sock = null;
        Object o;
        GeneralUtils.log("Setting up connection to: " + _serviceId, funcname);
        _numResults = 0;
        
        try
        {
        	sock = ch.getSocket();
         	// A short 30 s timeout covers the handshake and the request. It is raised to
         	// REMOTE_QUERY_TIMEOUT only once the client is waiting for results.
         	sock.setSoTimeout(30000);

        	os = sock.getOutputStream();

        	//Now we send the service request handler a name so that it knows what services to deliver.
        	//The first value is the length of the handler name
        	
        	byte[] nameBytes =  new String("queryThread2").getBytes();
        	//This is the length of the name
        	Integer len = nameBytes.length;
        	// The raw prefix is one length byte followed by the handler name, sent before any
        	// serialized object so the server can pick a handler first. write(int) keeps the low 8
        	// bits, so the name may be at most 255 bytes; "queryThread2" sends 12.
        	os.write(len.byteValue());
        	//Write the service request handlername bytes to the output stream.
        	os.write(nameBytes);
        	// The raw prefix must be flushed before the ObjectOutputStream writes its own stream
        	// header after it.
        	os.flush();

        	oos = new ObjectOutputStream (os);
        	// Flushing the stream header right away lets the server's ObjectInputStream
        	// constructor, which blocks until the header arrives, return.
        	oos.flush();
        	//Send up the real request. 
        	oos.writeObject(_query);
        	oos.writeObject(_accountsList);
        	oos.writeObject(_serverList);
        	oos.writeObject(_lastHitNum);
        	oos.writeObject(_maxHits);
        	oos.flush();
        	
        	GeneralUtils.log("Done sending query.", funcname);
        	
        		//Rather than quitting after the write... loop
        		//until the server sends the final result or an EOF back.
        	sendSuccess = true;

        	// This is created only after the request is sent, because its constructor blocks until
        	// the server's stream header arrives.
        	ois = new CompatibleObjectInputStream(sock.getInputStream());

        	/* Set the timeout to be a LOT longer since we are waiting for
        	 * long lists of results.  Use 2 mins here.
        	 */
        	
        	sock.setSoTimeout(RemoteQueryThread.REMOTE_QUERY_TIMEOUT);
            cmds = new CMDocScore();
            //Loop until the connection is dead.
            while (!finished)
            {	
            	// readObject blocks for up to REMOTE_QUERY_TIMEOUT. A SocketTimeoutException is an
            	// IOException and is rethrown unless the query was cancelled.
            	o = ois.readObject();
            	//Potentially could be an XML set of results
            	if (o instanceof Vector)
            	{
            		finished = handleXMLResults( (Vector)o, cmds);
            	}
            	//or ResourceSearchResult
            	else
            	{
            		// Any other object type raises ClassCastException. That exception is not
            		// caught below and reaches run()'s fallback.
            		rsr = (ResourceSearchResult)o;
            	}
            	if (rsr != null)
            	{
                	GeneralUtils.log("Received object " + rsr.getName(), funcname);
                    if (rsr.getName() != null)
                    {
                        if (rsr.getName().equals("finalResult"))
                        {
                            finished = true;
                            // continue re-tests the loop condition, which now ends the loop.
                            continue;
                        }
                        _numResults++;
                        if (_rl != null)
                        {
                            _rl.addResult(rsr);
                        }
                        else
                        {
                            _results.add(rsr);
                        }
                    }
                }
            }
        }
        catch (EOFException eof)
        {
            // It is possible for nothing to get written back if
            // nothing was found by the remote server - this is
            // not an error case.
            if(!_canceled && _numResults == 0)
                GeneralUtils.log("Server did not find any matches (EOF).", funcname);
            return;
        }
        catch (MalformedURLException mue)
        {
            // MalformedURLException is itself an IOException. Catching it first makes it propagate
            // even when the query was cancelled.
            throw mue;
        }
        catch (IOException ioe)
        {
          // Closing the socket from cancelQuery makes the blocked read fail. That expected failure
          // is dropped here.
          if (!_canceled)
            throw ioe;
        }
        finally
        {
            // Runs on every exit, including the EOF return. After a cancel the connection is
            // closed a second time.
            if (ch != null)
                ch.closeConnection();
        }

    }

    private CommHelper _commHelper;
    private boolean _canceled;
    
    /**
     * This does nothing until executeQuery has stored the CommHelper. Repeated calls close the
     * connection only once.
     */
    public void cancelQuery() {
      String funcname = "ICS::RemoteQueryThread::cancelQuery:";
      if (!_canceled && _commHelper != null) {
        GeneralUtils.log("Canceling query for: " + _commHelper.getSocket().getRemoteSocketAddress(), funcname);
        _canceled = true;
        _commHelper.closeConnection();
      }
    }
}
