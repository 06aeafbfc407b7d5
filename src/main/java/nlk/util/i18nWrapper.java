package nlk.util;

import core.util.I18N;

/**
 * Uses the I18N library with a resource bundle to get values for keys.
 * This wraps the i18n package so we don't need to import their packages into other classes.
 * Basically the wrapper will provide a single class that other classes will import
 * instead of having each class import all of those i18n classes.
 */

public class i18nWrapper {

    /**
     * If the bundle cannot be loaded, the wrapper still works: both getters then return each key
     * unchanged.
     */
    public i18nWrapper (String bundlePath) {
      _bundlePath = bundlePath;
      try {
        _i18n = new I18N (_bundlePath);
      } catch (Exception xcp) {
	msg ("Warning: could not initialize i18nWrapper for " + _bundlePath);
        xcp.printStackTrace();
        _i18n = null;
      }
    } // _i18n constructor

    /**
     * When the bundle is loaded but the key is missing, this logs with a stack trace and returns
     * the key bracketed, "save" giving "[save?]".
     */
    public String getstr (String x) {
      // gives a somewhat cleaner and certainly shorter method name for Bundle's getString method.
      if (_i18n==null) return x;
      try {
        return _i18n.getString(x);
      } catch (Exception xcp) {
        msg ("Key [" + x + "] not found in i18nWrapper for " + _bundlePath);
        xcp.printStackTrace();
        return "[" + x + "?]";
      }
    }
    /**
     * Returns the same results as getstr.
     */
    public String getString (String x) {
      // like getstr, but silent when the key is missing
      if (_i18n==null) return x;
      try {
        return _i18n.getString(x);
      } catch (Exception xcp) {
        return "[" + x + "?]";
      }
    }

    private void msg (String s) {
      System.out.println ("\ni18nWrapper: " + s + "\n");
    }

  private I18N _i18n = null;
  private String _bundlePath = null;
} // class i18nWrapper
