package us.quadenia.util;

import edu.cyverix.io.CommHelper;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The first app to run with this class will become a master, and all others will just ask
 * the master if they can keep running.<br>
 * The answer is given by the isAllowedToRun method: always true for the master, while the slaves get the master's decision.<br>
 * So, if there is an election (that is, the calling process does not know if it is the master
 * or not yet), then it has to call the waitForElectionToComplete method to make sure that it is a master or a slave.<br>
 * On the other hand, if the calling process already knows if it is a master, it does not need to call it: isAllowedToRun has a correctly defined boolean semantic.<br>
 * <br>
 * IMPORTANT: Whether the master must keep running depends on each different process, so the class
 * does not check for that. The master does not refuse any connections from slaves, it just
 * informs them if they should or not keep running.<br>
 * <br>
 * The decision is taken by the canExecute method, which compares the user name of the asking slave
 * with the master's user name and with the names reported by the other running slaves.<br>
 */
public class SocketMultipleAppInstancesManager
       implements Runnable
{

    /**
     * The election thread starts at once, so isMaster and isSlave read false until the thread
     * settles; callers that need a defined answer wait with waitForElectionToComplete.
     */
    public SocketMultipleAppInstancesManager(int port)
    {
        _isMaster = false;
        _isSlave = false;
        _port = port;
        _slaves = new Vector();
        
        if(_debug) System.out.println("MultipleAppInstancesManager: starting up on port " + _port);
        
        Thread t = new Thread(this);
        t.setName("MultipleAppInstancesManager Thread -- [" + t.getName() + "]");
        t.start();
        
    }
    
    /**
     * If we are the master, return true. Otherwise, wait for the master's answer on whether we can keep running.
     */
    public boolean isAllowedToRun()
    {
        if (isMaster())
        {
            if(_debug) System.out.println("MultipleAppInstancesManager.isAllowed :: isMaster. Returning true ");
            return true;
        }
        else
        {
            // Polls every 100 ms with no time limit; a slave whose master never sends a decision
            // blocks here forever.
            while (!_alreadyDecided)
            {
                try
                {
                    Thread.currentThread().sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
            if(_debug) System.out.println("MultipleAppInstancesManager.isAllowed :: is not master. Returning " + _isAllowed);
            return _isAllowed;
        }
    }
    
    /**
     * Waits until the election has completed, which means that this process has either become a master or a slave.
     * Once this is done, the isAllowedToRun method has a correctly defined boolean semantic.
     * @param maxWaitTime
     *          Maximum time, in milliseconds, to wait for the election to complete.
     * @return
     *          Whether the election completed successfully or not.
     */
    public boolean waitForElectionToComplete(long maxWaitTime)
    {
        // The remaining budget shrinks by 100 ms per pass; with 250 ms the sleeps are 100, 100,
        // 50, and the next pass returns false if neither role was reached.
        while (!isMaster() && !isSlave())
        {
            long sleepTime = 100;
            if (maxWaitTime > sleepTime)
            {
                maxWaitTime -= sleepTime;
            }
            else if (maxWaitTime <= 0)
            {
                return false;
            }
            else
            {
                sleepTime = maxWaitTime;
                maxWaitTime = 0;
            }
            
            try
            {
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException e)
            {
            }
        }
        return true;
    }
    
    /**
     * To avoid cycles (that is, the case when several programs start, see that there is no master,
     * so they become masters, then they see that there are others and they disconnect, and so on and so forth),
     * the election goes as follows:
     * While we are not a master,
     *      we try to become one,
     *          and if we become a master, we keep accepting slave connections
     *          but if we cannot become master, then we try to connect to a master,
     *              and if we become one of its slaves, we break out of the loop
     *              otherwise,
     *                  we sleep for a second and try again.
     * This specifies that the boolean semantic is only correctly defined when we know that we are either
     * a master or a slave.
     */
    @Override
    public void run()
    {
        if(_debug) System.out.println("MultipleAppInstancesManager: starting an election");
        
        _isMaster = false;
        _isSlave = false;
        try
        {
            while(true) // main loop: election
            {
                if(_debug) System.out.println("MultipleAppInstancesManager: trying to become master");
                // Binding the port is the election: only one process on the host can hold the
                // server socket, so the first to bind becomes master.
                if (tryToBeMaster() == true) // if we become a master
                {
                    if(_debug) System.out.println("MultipleAppInstancesManager: became the master");
                    _isMaster = true;
                    _isSlave = false;
                    // The master never leaves this loop; a failure with one connecting peer drops
                    // that peer and the loop keeps accepting.
                    while (true)
                    {
                        Socket socketToSlave = null;
                        try
                        {
                            socketToSlave = _masterSocket.accept();
                            CommHelper connToSlave = new CommHelper();
                            // Bounds the handshake in init so a peer that connects but never speaks
                            // cannot stall the accept loop.
                            socketToSlave.setSoTimeout(1000); // make sure that we won't wait forever in the initialization
                            boolean gotConn = connToSlave.init(socketToSlave);
                            if (!gotConn)
                            {
                                socketToSlave.close();
                                continue;
                            }
                            // The slave is registered by its handler once its request has been read.
                            // Reset to no timeout so that later name queries and answers can wait as
                            // long as the slave takes.
                            socketToSlave.setSoTimeout(0); // but we don't want timeouts on the real communication
                            SlaveHandler sh = new SlaveHandler(this, connToSlave);
                            sh.start();
                            if(_debug) System.out.println("MultipleAppInstancesManager: received a connection from a slave");
                        }
                        catch (Exception e)
                        {
                            try
                            {
                                if (socketToSlave != null) socketToSlave.close();
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                } // becoming a master
                
                if(_debug) System.out.println("MultipleAppInstancesManager: trying to connect to the master");
                // Reached only when the port is held by another process; a failed connect below
                // means that process went away or was not a master, so the loop retries.
                _isMaster = false;
                _connToMaster = tryToConnectToMaster();
                
                if (_connToMaster == null) // if we could not connect to the master
                {
                    // We could neither become the master nor connect to the current master,
                    // so wait a second and try again.
                    try
                    {
                        if(_debug) System.out.println("MultipleAppInstancesManager: failed to become or contact the master: waiting for 1 sec before trying again");
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                else // if we were able to become a slave
                {
                    MasterWaiter mw = new MasterWaiter(this, _connToMaster);
                    mw.start();
                    if(_debug) System.out.println("MultipleAppInstancesManager: connected to the master");
                    _isSlave = true;
                    // Ends the election thread; MasterWaiter takes over and starts a fresh
                    // election if the master connection fails.
                    break;
                }
            }
            
            // Here, there should be a master and we should have a connection to it.
            // The MasterWaiter thread starts a new election if that connection fails.
        }
        catch (Exception e)
        {
            // TODO: Does nothing
        }
    }

    protected boolean tryToBeMaster()
    {
        try
        {
            // Binding fails when another process holds the port; any failure counts as not
            // becoming master.
            _masterSocket = new ServerSocket(_port);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    protected CommHelper tryToConnectToMaster()
    {
        try
        {
            // Connects only on the loopback address, so master and slaves must run on the same
            // host.
            Socket socketToMaster = new Socket("127.0.0.1", _port);
            CommHelper connToMaster = new CommHelper();
            socketToMaster.setSoTimeout(1000); // make sure that we won't wait forever in the initialization
            boolean gotConn = connToMaster.init(socketToMaster);
            if (!gotConn)
            {
                socketToMaster.close();
                return null;
            }

            socketToMaster.setSoTimeout(0); // but we don't want timeouts on the real communication
            return connToMaster;

        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Runs on a slave: asks the master whether this process can run, answers the master's
     * name queries and records the master's decision. If the connection to the master fails,
     * a new election is started.
     */
    public class MasterWaiter extends Thread
    {
        private SocketMultipleAppInstancesManager _msc;
        private CommHelper _connToMaster;

        public MasterWaiter(SocketMultipleAppInstancesManager msc,
                            CommHelper connToMaster)
        {
            _msc = msc;
            _connToMaster = connToMaster;
            this.setName("MultipleAppInstancesManager.MasterWaiter[" + this.getName() + "]");

        }

        @Override
        public void run()
        {
            // The slave identifies itself by its user name; the master compares this string
            // against its own and the other slaves'.
            String name = obtainUserName();

            try
            {
                String strAux;
                _connToMaster.sendObject("canConnect?:" + name);
                if(_debug) System.out.println("MasterWaiter ::: sent [canConnect?]:" + name);

                // run this thread forever unless the master dies
                while (true)
                {
                    strAux = (String) _connToMaster.receiveObject();
                    if(_debug) System.out.println("MasterWaiter ::: received ["  + strAux + "] from Master");

                    // Name queries from the master may arrive at any time, before or after the
                    // decision, so this loop answers them for the whole life of the connection.
                    if (strAux.equals("name?"))
                    {
                        // Answer the master our name, so it can evaluate who can keep running.
                        if(_debug) System.out.println("MasterWaiter ::: sending [" + name + "]");
                        _connToMaster.sendObject(name);
                    }
                    else if (strAux.equals("<yes>"))
                    {
                        _msc.setAllowed(true);
                    }
                    else if (strAux.equals("<no>"))
                    {
                        _msc.setAllowed(false);
                    }
                }
            }
            catch (Exception e)
            {
                System.out.println("MasterWaiter ::: there was an error in the connection to the Master. " +
                                   "The Master probably died, will launch the MultipleAppInstancesManager in a new Thread.");

                // Call the initial process so it tries again to become master
                Thread t = new Thread(SocketMultipleAppInstancesManager.this);
                t.setName("MultipleAppInstancesManager Thread -- [" + t.getName() + "]");
                t.start();
            }
        } // MasterWaiter.run()


    } // MasterWaiter class

    /**
     * Runs on the master for each connected slave.<br>
     * The communication is started by the slave, which asks whether it can run; the handler
     * answers with "&lt;yes&gt;" or "&lt;no&gt;" according to canExecute.
     */
    public class SlaveHandler extends Thread
    {
        private SocketMultipleAppInstancesManager _msc;
        private CommHelper _connToSlave;

        public SlaveHandler(SocketMultipleAppInstancesManager msc,
                            CommHelper connToSlave)
        {
            super();
            _msc = msc;
            _connToSlave = connToSlave;
            this.setName("MultipleAppInstancesManager.SlaveHandler[" + this.getName() + "]");

        }

        @Override
        public void run()
        {
            try
            {

                // Handles a single request and then ends; later traffic on this connection is the
                // master's name queries from canExecute.
                String strAux = (String) _connToSlave.receiveObject();
                // Registered only now, so name queries never meet an unread request.
                _slaves.addElement(_connToSlave);
                if(_debug) System.out.println("SlaveHandler ::: received [" + strAux + "]");

                // the request carries the slave's user name after the ':'
                if (strAux.startsWith("canConnect?"))
                {
                    // Everything after the first ':' is the name; with no ':' the whole string,
                    // prefix included, is taken as the name.
                    String name = strAux.substring(strAux.indexOf(":") + 1);
                    if (canExecute(name))
                    {
                        _connToSlave.sendObject("<yes>");
                        if(_debug) System.out.println("SlaveHandler :: sending [<yes>]");
                    }
                    else
                    {
                        _connToSlave.sendObject("<no>");
                        if(_debug) System.out.println("SlaveHandler :: sending [<no>]");
                    }
                } // "canConnect"

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    //  true if we are the master, false otherwise
    private volatile boolean _isMaster;

    //  true if we are a slave, false otherwise
    private volatile boolean _isSlave;

    //  the port in which masters look for clients and clients look for masters
    private int _port;

    //  used by the master to receive slave connections
    private ServerSocket _masterSocket;

    //  used by the slaves to connect to their master
    private CommHelper _connToMaster;

    //  connections to the slaves, used by the master to query their names
    private Vector _slaves;

    /**
     * Both flags are written by MasterWaiter and read by isAllowedToRun without synchronization.
     */
    private volatile boolean _isAllowed = false;

    private volatile boolean _alreadyDecided = false;

    private final boolean _debug = true;

    private boolean isMaster()
    {
        return (_isMaster);
    }

    private boolean isSlave()
    {
        return (_isSlave);
    }

    private void setAllowed(boolean allowed)
    {
        _isAllowed = allowed;
        _alreadyDecided = true;
    }

    private String obtainUserName()
    {
        return System.getProperty("user.name");
    }

    /**
     * A name matching the master is refused; otherwise it is refused only when two or more slaves
     * report it, since the asking slave, already registered, reports its own name once.
     */
    private boolean canExecute(String name)
    {
        String masterName= obtainUserName();
        if (name.equals(masterName))
        {
            if(_debug) System.out.println("MultipleAppInstancesManager.canExecute : same name as master !! [" + name + "]");
            return false;
        }

        int timesNameFound = 0;
        // copy the slaves vector, in case one slave disconnects meanwhile
        Vector slaves = (Vector) _slaves.clone();
        Enumeration slaveEnum = slaves.elements();

        boolean alreadyRunning = false;
        while (slaveEnum.hasMoreElements() && !alreadyRunning)
        {
            CommHelper connToSlave = (CommHelper) slaveEnum.nextElement();
            String slaveName = null;
            try
            {
                // This query shares the connection with the asking slave's own handler, so replies
                // are read here on the master thread serving the request.
                connToSlave.sendObject("name?");
                slaveName = (String) connToSlave.receiveObject();
                if(_debug) System.out.println("MultipleAppInstancesManager.canExecute : checking for name [" + name + " -- " + slaveName + "]");
            }
            catch (Exception ex)
            {
                // if there is some connection problem with that slave, remove it from the list for
                // future requests
                _slaves.remove(connToSlave);
            }

            // A slave that failed to answer leaves slaveName null and is not counted.
            if (slaveName != null && slaveName.equals(name))
            {
                timesNameFound++;
                if (timesNameFound > 1)
                {
                    if(_debug) System.out.println("MultipleAppInstancesManager.canExecute : more that one process with the same name : [" + name + "]");
                    alreadyRunning = true;
                    break;
                }
            }
        }

        return !alreadyRunning;
    }
}; // SocketMultipleAppInstancesManager
