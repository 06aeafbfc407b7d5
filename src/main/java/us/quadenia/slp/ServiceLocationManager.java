package us.quadenia.slp;

import java.util.Locale;

import us.quadenia.slp.sa.Advertiser;
import us.quadenia.slp.ua.Locator;

/**
 * Entry point of service location: the Locator (user agent) finds services, the Advertiser
 * (service agent) registers them. There is one of each per process; the locale is not used.
 */
public class ServiceLocationManager {

    public static synchronized Locator getLocator(Locale locale) {
        if (_locator == null)
            _locator = new Locator();
        return _locator;
    }

    public static synchronized Advertiser getAdvertiser(Locale locale) {
        if (_advertiser == null)
            _advertiser = new Advertiser();
        return _advertiser;
    }

    private static Locator _locator = null;
    private static Advertiser _advertiser = null;
}
