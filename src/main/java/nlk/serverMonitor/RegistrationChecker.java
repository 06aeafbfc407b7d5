package nlk.serverMonitor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.util.ServiceInfo;
import us.quadenia.slp.util.ServiceLocator;

/**
 * For one DoP, queries the registrations of each monitored server type in parallel on the
 * monitor's pool, waits for all of them, then calls finishCheck on the monitor.
 */
public class RegistrationChecker implements Runnable {
    private ServerMonitor _sm;
    private DoPInfo _dopInfo;

    public RegistrationChecker(ServerMonitor sm, DoPInfo dopInfo) {
       _sm = sm;
       _dopInfo = dopInfo;
    }

    public void run() {
      // REGISTRATION TEST
      // connect to the Directory of Places
                
       DAAddress dop = null;


        try {

            ServerMonitor.log("Checking Directory of Places: " + _dopInfo);

            dop = _dopInfo.toDAAddress();
            // Unresolvable DoP host: nothing is checked, but finally still reports the check as
            // finished.
            if(dop == null) {
                ServerMonitor.log("Cannot create DA address for DoP: " + _dopInfo);
                return;
            }

            if(dop != null) {

                // get list of server types being monitored
                Enumeration e = _sm.getServerTypes();

                // query for each type
                while(e.hasMoreElements()) {
                    String st = (String) e.nextElement();
                    startCheck(dop, st);
                }

                // wait for all checks to finish
                waitForChecks();
                
            }
        } catch (Throwable t) {
            t.printStackTrace();
              _sm.reportMonitorError("RegistrationChecker thread failed.",
                    "RegistrationChecker thread for " + _dopInfo + " failed.",
                     t);
        } finally {
            // Always signals the monitor, even after a failure or an early return.
            _sm.finishCheck();
        }              
    }

    /**
     * Blocks until every SingleChecker has called finishCheck; _checks is started minus finished.
     */
    private void waitForChecks() {
        synchronized(_lock) {
            while(_checks > 0) {
                ServerMonitor.log("Waiting: " + _checks + " registration tasks are pending.");
                try {
                    _lock.wait();
                } catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            }
        }
    }

    /**
     * Count goes up before the task is submitted, so a fast checker cannot drive it below zero.
     */
    private void startCheck(DAAddress dop, String st) {
        synchronized(_lock) {
            _checks++;
        }

        // run the check on the monitor's thread pool
        _sm.executeOnThreadPool(new SingleChecker(dop, st));
    }

     /**
      * notify is enough because only the run thread waits on _lock.
      */
     private void finishCheck() {
        synchronized(_lock) {
            _checks--;
            _lock.notify();
        }
    }

    /**
     * Checks one server type at one DoP. It must always reach finishCheck, or waitForChecks blocks
     * for good.
     */
    class SingleChecker implements Runnable {
        private DAAddress _dop;
        private String _serverType;

        public SingleChecker(DAAddress dop, String serverType) {
            _dop = dop;
            _serverType = serverType;
        }

        public void run() {
            try {
            Hashtable servers = new Hashtable();
            boolean emptySet = true;

            // get list of all servers of type serverType from
            // the DoP we are currently checking

            for(int i=0; i<5; i++) {
            try {
            Enumeration e = ServiceLocator.getListOfServices(_serverType,
                    _sm.getScopes(),
                    null,
                    _dop);
                if(e.hasMoreElements()) {
                    emptySet = false;

                    // list of servers of type serverType is not empty
                    while(e.hasMoreElements()) {
                        ServiceInfo sinfo = (ServiceInfo) e.nextElement();
                        if(sinfo != null) {
                            // there is an active server of type serverType at
                            // sinfo.getIpAddress() that port sinfo.getPort().
                            // we store this in a hash table for faster lookup
                            String key = sinfo.getServiceType() + "://" +
                                    sinfo.getIpAddress()+":"+sinfo.getPort();
                            servers.put(key, sinfo);
                        }
                    }
                    ServerMonitor.log("There are " + servers.size() + " servers of type " +
                        _serverType + " registered with " +
                        _dopInfo);
                }
                break;
            } catch (Throwable t) {
                // this is used to catch errors that service location
               // may throw as 'RuntimeExceptions'.
                t.printStackTrace();
                // _errors is static and is never reset here, so only the first 3 such failures
                // across all checkers are reported.
                if(_errors < 3) {
                    _sm.reportMonitorError("cannot get list of services for type " + _serverType ,
                        "",
                         t);
                    _errors++;
                }

                try { Thread.sleep(10000); } catch (Exception e) {}
                    
            }
            }
                  

            // check if this dop is accessible

            if(emptySet) {
                // the returned list is empty -- check whether the dop
                // accepts connections at all

               if(!testDoP()) {
                    // An empty list, or 5 failed queries, may mean the DoP is down; with no TCP
                    // connection within 10 s it is reported, and reportDirectoryIsOK is skipped.
                    _sm.reportDirectoryError("does not respond.", _dopInfo);
                     return;
                }
            } else {

                // for all servers of this type  that are being monitored,
                // check if they have registered

                Enumeration j = _sm.getMonitoredServers(_serverType);
                while(j.hasMoreElements()) {
                    MonitoredServer ms = (MonitoredServer) j.nextElement();
                    
                   // Both tests are substring matches on the checklist and on the DoP list against
                   // the DoP host.
                   if(ms.getChecklist().indexOf("registration") >= 0) {
                    if(ms.getDops().equals("*")  || ms.getDops().indexOf(_dopInfo.getDoPHost()) >= 0) {
                        RegistrationStatus rs = ms.getRegStatus(_dopInfo);

                        if(servers.containsKey(ms.getKey())) {
                            // this server has registered

                            ServerMonitor.log("Server: " + ms + "[registration check = OK, dop = " + _dopInfo.toString()+ "]");

                            // if server wasn't registered before, issue a notification

                            if(rs.getLastStatus().equals(RegistrationStatus.NOT_REGISTERED) ) {
                                // Only a change from NOT_REGISTERED is reported; a server found at
                                // its first check (UNKNOWN) gets no notice.
                                _sm.reportServerRegistered(ms, _dopInfo);
                            }

                            rs.setLastStatus(RegistrationStatus.REGISTERED);

                        } else {
                            // server didn't register

                            ServerMonitor.log("Server: " + ms + "[registration check = FAILED, dop = " + _dopInfo.toString()+ "]");

                            // if server's last state was not NOT_REGISTERED, give a notification

                            if(!rs.getLastStatus().equals(RegistrationStatus.NOT_REGISTERED) ) {
                                // Also fires from UNKNOWN, so a server missing at its first check
                                // is reported.
                                _sm.reportServerNotRegistered(ms, _dopInfo);
                            }

                            rs.setLastStatus(RegistrationStatus.NOT_REGISTERED);
                        }
                    }
                  }
                 }

            }
          // Also reached when all 5 queries failed but the DoP still accepted a connection.
          _sm.reportDirectoryIsOK(_dopInfo);

        } catch (Throwable t) {
            t.printStackTrace();
              _sm.reportMonitorError("SingleChecker thread failed.",
                    "SingleChecker thread for " + _dop + " failed.",
                     t);
        } finally {
            finishCheck();
        }
      }
    }

    private boolean testDoP() {
       Socket s = new Socket();
       try {
          // 10 s connect timeout.
          s.connect(new InetSocketAddress(_dopInfo.getDoPHost(),_dopInfo.getDoPPort()), 10000);
          s.close();
            return true;
        } catch (Exception xcp) {
            return false;
        } finally {
            if(s!=null)  { try { s.close(); } catch (IOException e) {} }
        }
    }

    private static int _errors = 0;
    private Object _lock = new Object();
    private int _checks = 0;
}
