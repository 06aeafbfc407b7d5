/*
 * Records the last registration outcome of one server at one DoP, starting at UNKNOWN.
 * RegistrationChecker compares it with a new result to report only changes, then overwrites it
 * with REGISTERED or NOT_REGISTERED.
 */
package nlk.serverMonitor;

public class RegistrationStatus {

    public static final String UNKNOWN = "unknown";
    public static final String REGISTERED = "registered";
    public static final String NOT_REGISTERED = "not_registered";    

    public RegistrationStatus(DoPInfo dopInfo) {
       _dopInfo = dopInfo;
       _lastStatus = UNKNOWN;
    }

    public DoPInfo getDoPInfo() {
        return _dopInfo;
    }

    public void setLastStatus(String status) {
        _lastStatus = status;
    }

    public String getLastStatus() {
        return _lastStatus;
    }

    private DoPInfo _dopInfo;
    private String _lastStatus;
}
