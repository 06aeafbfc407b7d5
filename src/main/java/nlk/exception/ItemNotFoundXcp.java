package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class ItemNotFoundXcp extends GenericXcp {

    public ItemNotFoundXcp() {
        super();
    }

    public ItemNotFoundXcp(String errMsg) {
        super(errMsg);
    }

  // Returns a fixed marker string rather than an actual stack trace.
  public static String getGenericStackTrace(java.lang.Throwable e) {
    // The argument is ignored, so every call returns the same string.
    return "INFXcp";
  }
}
