package nlk.serverManager;

import java.io.File;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import edu.cyverix.utils.AppSettings;

import us.quadenia.slp.SLPConfig;

/**
 * The ServerManager's configuration: the scopes and directories of places used to find servers
 * (kept in the service location configuration), the ping timeouts, secure and offline modes, the
 * agent information sent to directories and where the server cache is kept (in the settings).
 */
public class ServerManagerConfig
{
    /** The scope every public server and client belongs to. */
    public static final String DEFAULT_PUBLIC_SCOPE = SLPConfig.DEFAULT_SCOPE;

    public static final String PING_TIMEOUTS_KEY = "server.manager.ping.timeouts";
    public static final String DEFAULT_PING_TIMEOUTS = "3000,10000";
    public static final String SECURE_MODE_KEY = "server.manager.secure.mode";
    public static final String OFFLINE_MODE_KEY = "server.manager.offline";
    public static final String NON_ENABLED_DOPS_KEY = "server.manager.non.enabled.dops";
    public static final String DEFAULT_DS_LIST_KEY = "server.manager.default.ds.list";
    public static final String CACHE_FILE_KEY = "server.manager.cache.file";
    public static final String CACHE_FILE_NAME = "servercache.xml";

    public ServerManagerConfig(AppSettings settings)
    {
        if (settings == null)
            throw new NullPointerException("settings");
        _settings = settings;
        _slpConfig = SLPConfig.getSLPConfig();
        // The default directory list is taken once, here. The setting overrides the service
        // location configuration, and if neither gives a value it is "". Later calls to setDSList
        // do not change it.
        _defaultDSList = _slpConfig.get(SLPConfig.DA_ADDRESSES_KEY);
        Object d = settings.get(DEFAULT_DS_LIST_KEY);
        if (d != null)
            _defaultDSList = d.toString();
        if (_defaultDSList == null)
            _defaultDSList = "";
    }

    // ------------------------------------------------------------------ location

    public String getScopeList()
    {
        // A missing or blank scope string falls back to the public scope.
        String s = _slpConfig.getScopeString();
        return (s != null && s.trim().length() > 0) ? s.trim() : getDefaultScopeList();
    }

    public void setScopeList(String scopeList)
    {
        // Null or blank stores the public scope, so the scope list is never left empty.
        _slpConfig.put(SLPConfig.SCOPES_KEY, (scopeList != null && scopeList.trim().length() > 0) ? scopeList.trim()
                                                                                              : getDefaultScopeList());
    }

    public String getDefaultScopeList()
    {
        return DEFAULT_PUBLIC_SCOPE;
    }

    /** The directories of places (addresses, comma separated). */
    public String getDSList()
    {
        String s = _slpConfig.get(SLPConfig.DA_ADDRESSES_KEY);
        return (s != null) ? s : "";
    }

    /** @param reload whether the change is stored (true) or only used during this run */
    public void setDSList(String dsList, boolean reload)
    {
        String v = (dsList != null) ? dsList.trim() : "";
        if (reload)
            _slpConfig.put(SLPConfig.DA_ADDRESSES_KEY, v);
        else
            _slpConfig.putTransient(SLPConfig.DA_ADDRESSES_KEY, v);
    }

    public String getDefaultDSList()
    {
        return _defaultDSList;
    }

    /** The directories of places the user turned off. */
    public String getNonEnabledDoPs()
    {
        Object v = _settings.get(NON_ENABLED_DOPS_KEY);
        return (v != null) ? v.toString() : "";
    }

    public void setNonEnabledDoPs(String dops)
    {
        // Null is stored as "", which getNonEnabledDoPs also returns when the setting is unset.
        store(NON_ENABLED_DOPS_KEY, dops != null ? dops : "");
    }

    public int getSLPPort()
    {
        return _slpConfig.getPort();
    }

    // ------------------------------------------------------------------ pinging

    /** The timeouts (ms) a ping is tried with, in order. */
    public int[] getPingTimeouts()
    {
        Object v = _settings.get(PING_TIMEOUTS_KEY);
        String s = (v != null) ? v.toString() : DEFAULT_PING_TIMEOUTS;
        Vector values = new Vector();
        // Tokens are split on commas and spaces. Non-numbers and values of zero or less are
        // skipped, so "abc, 0, 4000" gives [4000].
        StringTokenizer st = new StringTokenizer(s, ", ");
        while (st.hasMoreTokens())
        {
            try
            {
                int t = Integer.parseInt(st.nextToken());
                if (t > 0)
                    values.add(Integer.valueOf(t));
            }
            catch (NumberFormatException xcp)
            {
                // skip
            }
        }
        // When nothing valid is left, as with an empty setting, the same 3000 and 10000 as
        // DEFAULT_PING_TIMEOUTS are used.
        if (values.isEmpty())
            return new int[] { 3000, 10000 };
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Integer) values.elementAt(i)).intValue();
        return result;
    }

    public boolean getSecureMode()
    {
        // An unset setting becomes "null" and so reads as false. Only "true", in any case, turns
        // secure mode on.
        return Boolean.valueOf(String.valueOf(_settings.get(SECURE_MODE_KEY))).booleanValue();
    }

    public void setSecureMode(boolean secureMode)
    {
        store(SECURE_MODE_KEY, String.valueOf(secureMode));
    }

    public boolean isOffline()
    {
        // Read the same way as getSecureMode, so an unset setting means online.
        return Boolean.valueOf(String.valueOf(_settings.get(OFFLINE_MODE_KEY))).booleanValue();
    }

    // ------------------------------------------------------------------ other

    /** What this program tells directories of places about itself (e.g. "id=...,ver=..."). */
    public String getAgentInfo()
    {
        return _agentInfo;
    }

    public void setAgentInfo(String agentInfo)
    {
        _agentInfo = agentInfo;
    }

    /** Where the server cache is written: the setting, or servercache.xml in the working directory. */
    public String getCacheFilePathname()
    {
        Object v = _settings.get(CACHE_FILE_KEY);
        // A blank setting counts as unset.
        if (v != null && v.toString().trim().length() > 0)
            return v.toString().trim();
        String dir = _settings.getWorkingDirectory();
        // Without a working directory, the current directory is used.
        return new File(dir != null ? dir : ".", CACHE_FILE_NAME).getPath();
    }

    private void store(String key, String value)
    {
        try
        {
            // If the setting cannot be stored, it is kept for this run only.
            _settings.put(key, (Serializable) value);
        }
        catch (RuntimeException xcp)
        {
            _settings.putTransient(key, value);
        }
    }

    private final AppSettings _settings;
    private final SLPConfig _slpConfig;
    private String _defaultDSList;
    private String _agentInfo = "";
}
