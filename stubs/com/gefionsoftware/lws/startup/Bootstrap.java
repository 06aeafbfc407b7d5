// Stand-in for LiteWebServer's start-up class (com.gefionsoftware.lws.startup.Bootstrap), a host
// program outside this project, written from its callers here. It serves nothing: it keeps the
// server properties it is given, and start() blocks until stop(), as the host program's does.
package com.gefionsoftware.lws.startup;

import java.util.Properties;

public class Bootstrap {

    private static Bootstrap _instance = null;

    private final Properties _customProperties = new Properties();
    private boolean _running = false;

    private Bootstrap() {
    }

    public static synchronized Bootstrap getInstance() {
        if (_instance == null)
            _instance = new Bootstrap();
        return _instance;
    }

    /** Properties such as "server.port", "server.https.port" and "server.https.enable". */
    public synchronized void setCustomServerProperties(Properties props) {
        _customProperties.clear();
        _customProperties.putAll(props);
    }

    public synchronized Properties getCustomServerProperties() {
        return (Properties) _customProperties.clone();
    }

    public synchronized boolean isRunning() {
        return _running;
    }

    /** Runs until stop() is called. */
    public synchronized void start() {
        System.out.println("Bootstrap: LiteWebServer stand-in started with " + _customProperties
                + " (lws.home=" + System.getProperty("lws.home") + ")");
        _running = true;
        while (_running) {
            try {
                wait();
            } catch (InterruptedException xcp) {
                _running = false;
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("Bootstrap: LiteWebServer stand-in stopped");
    }

    public synchronized void stop() {
        _running = false;
        notifyAll();
    }

    /** Takes up the current properties; the server keeps running. */
    public synchronized void restart() {
        System.out.println("Bootstrap: LiteWebServer stand-in restarted with " + _customProperties);
    }
}
