/*
 * Answers one incoming search request on its own thread and closes the socket when done. The peer
 * first sends a length byte and then that many bytes naming the request kind; only "queryThread"
 * and "queryThread2" get an answer. Through CommHelper, the query, an accounts vector and a server
 * vector then arrive as objects, and "queryThread2" adds a start index and a hit cap. Matching
 * local results are streamed back one object each, followed by a notice when hits were cut off.
 */
package nlk.indexer;

import edu.cyverix.io.CommHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Vector;

public class ThreadedQuery extends Thread
{
    /**
     * Hit cap used for the plain query kind.
     */
    public final static int MAXHITS = 200;
    
    private Socket _socket;


    public ThreadedQuery(Socket incomingSocket, int id)
    {
        super();

        _socket = incomingSocket;
    }

    public void run()
    {
        CommHelper commHelper = null;
        int blockSize = 8192;
        int len;
        byte[] bytes = new byte[blockSize];
        String serverName;
        ResourceSearchResult rsr;
        int numResults = 0;

        try
        {
            //get the flag that says -- queryThread or queryThread2
            InputStream inStr = _socket.getInputStream();
            
            // The length byte is signed, so only values 0 to 127 give a usable length for the name
            // read into the 8192-byte buffer.
            inStr.read(bytes, 0, 1);
            Byte lenByte = bytes[0];
            len = lenByte.intValue();
            System.out.println("ByteLen is " + len);
            inStr.read(bytes, 0, len);
            
            // Decoded with the platform default charset.
            serverName = new String(bytes, 0, len);
            System.out.println("Servername is " + serverName);
            
            if(serverName.equals("queryThread") || serverName.equals("queryThread2")){
                commHelper = new CommHelper();
                // CommHelper gets the socket only after the header bytes have been read from it.
                commHelper.init(_socket);

                //receive query data from central dir
                String query = (String) commHelper.receiveObject();
                // Objects must arrive in this order: query, accounts, servers, then for
                // queryThread2 the start index and cap; a different type makes the cast throw,
                // which the outer handler logs.
                Vector accountsList = (Vector) commHelper.receiveObject();
                Vector serverList = (Vector) commHelper.receiveObject();

                int lastHitNum = 0, maxHits = MAXHITS;
                if(serverName.equals("queryThread2")){
                    Integer lastHitNumObj = (Integer)commHelper.receiveObject();
                    Integer maxHitsObj = (Integer)commHelper.receiveObject();

                    lastHitNum = lastHitNumObj.intValue();
                    maxHits = maxHitsObj.intValue();
                }

                //get search results
                try    
                {
                    // close runs in finally even when the search throws, and a RuntimeException
                    // from it is ignored so it cannot hide what happened before.
                    CMQuery.init();
                    
                    Vector hits = CMQuery.submitLocal(query, null, maxHits,accountsList,null,false);

                      System.out.println(hits.size() + " total matching documents");

                      // Results go from lastHitNum up to min(hits, maxHits); e.g. lastHitNum 50,
                      // maxHits 200 and 230 hits send indices 50 to 199, which is 150 objects,
                      // then a notice counting 30 more matches.
                      int maxReturn = Math.min(hits.size(),maxHits);
                    
                      for(int i=lastHitNum;i<maxReturn;i++)
                      {
                         rsr = (ResourceSearchResult) hits.elementAt(i);
                         commHelper.sendObject(rsr);    
                         numResults++;
                      }
                      // tell the client when the results were truncated
                      if(hits.size() > maxHits) {
                         System.out.println("Returning with max results");  
                         commHelper.sendObject(ResourceSearchResult.createErrorResult(
                              "Maximum number of Results reached, with "+(hits.size() - maxHits)+" total documents matching.",
                              "please add more terms to refine your search"));
                      }
                }
                catch (Exception e)
                {
                    System.out.println("caught a " + e.getClass() + "\n with message: " + e.getMessage());
                    e.printStackTrace();
                }        
                finally {
                    try { CMQuery.close(); } catch(RuntimeException re){}
                }  
                System.out.println("Done.");  

            }


        }

        catch (IOException e)
        {
            System.out.println("Exception reading index data from client" + e);
        
        }
        catch(Exception e){
            System.out.println(" ThreadedQuery caught an exception: "+e );
        }    
        finally
        {
            // The CommHelper is closed before the raw socket, and an IOException while closing is
            // ignored.
            try
            {
                if (commHelper != null)
                    commHelper.closeConnection();
                _socket.close();
            }
            catch (IOException e)
            {}
        }
    }
}
