// Stand-in for the SOCKS library's proxy base class (socks.Proxy), written from its callers in this
// project. The jsocks build served by Maven Central names that class socks.CProxy, so this one
// hands the default-proxy calls on to it.
package socks;

public abstract class Proxy {

    /** Every SocksSocket made without a proxy of its own goes through this one. */
    public static void setDefaultProxy(CProxy proxy) {
        CProxy.setDefaultProxy(proxy);
    }

    public static CProxy getDefaultProxy() {
        return CProxy.getDefaultProxy();
    }
}
