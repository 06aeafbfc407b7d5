/*
 * Carries a table of server settings to change, along with the function name and token handed to
 * AdminServiceRequest.
 */
package nlk.adminservice;

import java.util.Hashtable;

import us.quadenia.admintool.common.AdminServiceRequest;

public class ChangeSettingsRequest extends AdminServiceRequest
{
    /**
     * These are key names for entries in the settings table, covering place, ports and SLP
     * options. This class only stores the table and never reads these keys itself.
     */
    public static final String PLACE_NAME = "place.name";
    public static final String PLACE_ORG = "place.org";
    public static final String PORT_NUMBER = "port.number";
    public static final String WS_PORT_NUMBER = "ws.port.number";
    public static final String SLP_SCOPES = "slp.scopes";
    public static final String SLP_ANSWER_BROADCAST = "slp.answer.broadcast";
    public static final String SLP_REGISTER_WITH_DAS = "slp.register.with.das";
    public static final String SLP_DAS = "slp.das";
    
    private Hashtable _settings;
    
    public ChangeSettingsRequest(String functName, Object token, Hashtable settings)
    {
        super(functName,token);
        _settings = settings;
    }
    
    public Hashtable getSettings()
    {
        return _settings;
    }
}
