package edu.cyverix.net.socket;

import edu.cyverix.io.CompatibleObjectInputStream;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class ObjectTransceiver
{
  /**
   * The ObjectTransceiver passes the object obj via 
   * objwriter to the OTRListener specified during
   * the ObjectTransceiver construction time.
   * 
   * @see ObjectTransceiver
   */
  public interface OTRListener
  { 
    public void objectArrived(ObjectOutputStream objWriter,Object obj);
  }



  /**
   * Constructor for this ObjectTransceiver.
   * 
   * @param port Port to bind.
   * 
   * @param otrListener Listener for arriving objects.
   * 
   * @exception Exception, if a ServerSocket failed to bind.
   */
  public ObjectTransceiver(int port,OTRListener otrListener)
   throws Exception
  {
    _otrListener = otrListener;
    _port = port;
    init(false);
  }


  /**
   * Constructor for this ObjectTransceiver.
   * 
   * @param port Port to bind.
   * 
   * @param otrListener Listener for arriving objects.
   * 
   * @param scanUntilBind If true, the server is created with a
   * TCP backlog of 20; otherwise with a backlog of 0.
   * 
   * @param synCallbacks If true, the listener is called back
   * through a synchronized method.
   * 
   * @exception Exception, if a ServerSocket failed to bind.
   */
  public ObjectTransceiver(int port,OTRListener otrListener,boolean scanUntilBind,boolean synCallbacks)
   throws Exception
  {
    _otrListener = otrListener;
    _synCallbacks = synCallbacks;
    _port = port;
    init(scanUntilBind);
  }


  /**
   * Gets the initial base port passed into the constructor, <i>not</i>
   * the actual port number upon which this ObjectTransceiver
   * is listening.
   * 
   * @return port base bind port number.
   */
  public int getPort()
  {
    return _port;
  }


  /**
   * Determines whether or not this ObjectTransceiver is
   * calling back with synchronized calls to the OTRListener.
   * @return synchCallbacks True, if the ObjectTransceiver is calling
   * back with synchronized calls.
   */
  public boolean synchCallbacks()
  {
    return _synCallbacks;
  }

  
  /**
   * Terminates this ObjectTransceiver.
   */
  public void terminate()
  {
    if (_tcpServer != null)
    {
      _tcpServer.terminate();
    }
  }


  /**
   * Informs the OTRListener about an object leading to calling 
   * of OTRListener.objectArrived() <i>if</i> 
   * this <code>ObjectTransceiver</code> is not synchronizing.<P> 
   */
  public void callbackObjectListener(ObjectOutputStream objWriter,Object obj)
  {
    _otrListener.objectArrived(objWriter,obj);
  }


  /**
   * Informs the OTRListener about an object leading to calling
   * of OTRListener.objectArrived() <i>if</i>
   * this <code>ObjectTransceiver</code> is synchronizing callbacks.<P>
   */
  public synchronized void callbackObjectListenerSynch(ObjectOutputStream objWriter,Object obj)
  {
    _otrListener.objectArrived(objWriter,obj);
  }


  public boolean isRunning()
  {
    boolean result = false;

    if (_tcpServer != null)
      result = _tcpServer.isRunning();
    return result;
  }

  private boolean _running = false;
  private boolean _synCallbacks = false;
  private OTRListener _otrListener;
  private GenericTCPServer _tcpServer;
  private int _port;

  public class GTCPConnectionHandler implements GenericTCPServer.ConnHandler
  {
    public GTCPConnectionHandler(ObjectTransceiver objTransc)
    {
      _objTransc = objTransc;
    }

    public void handleConnection(Socket s)
    {
      if (s != null)
      {
        try
        {
          ObjectInputStream ois = new CompatibleObjectInputStream(s.getInputStream());
          ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;edu.cyverix.**;!*"));
          ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());

          Object obj = ois.readObject();
          // inform the listener
          if (_objTransc.synchCallbacks())
            _objTransc.callbackObjectListenerSynch(oos,obj);
          else
            _objTransc.callbackObjectListener(oos,obj);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    public void setSocket(Socket sock)
    {
      _sock = sock;
    }

    public Object clone()
    {
      GTCPConnectionHandler copy = new GTCPConnectionHandler(_objTransc);
      copy.setSocket(_sock);
      return copy;
    }

    private ObjectTransceiver _objTransc; 
    private Socket _sock;
  }

	private void init(boolean scanFlag) 
    throws Exception
  {
    if (scanFlag)
      _tcpServer = new GenericTCPServer(new ConnHandlerThreadCache(new GTCPConnectionHandler(this)),_port,20);
    else
      _tcpServer = new GenericTCPServer(new ConnHandlerThreadCache(new GTCPConnectionHandler(this)),_port,0);
	  _tcpServer.start();
  }

}
