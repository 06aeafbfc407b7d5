/*
 * Runs a standalone monitor that reads smonitor.conf, and optionally a server list file, then
 * keeps checking configured servers and Directories of Places and mails alerts and reports about
 * them. main builds the instance and calls startMonitor, which loads admins, users, mailing lists,
 * scopes, directories and servers into shared collections, schedules recurring timer tasks, and
 * runs one immediate round of checks. Check objects are given this monitor and run on a thread
 * pool, while the protected report methods format text and route it through sendMessage (per-type
 * mailing lists) or sendAdminMessage (administrators). A counter guarded by _lock tracks pending
 * checks so summary reports can wait for them, and every message is also logged to standard output
 * with a timestamp.
 */
package nlk.serverMonitor;

import edu.cyverix.io.RequestSender;
import edu.cyverix.utils.logger.InitializationException;
import edu.cyverix.utils.logger.LogAdmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import us.quadenia.mail.Mailer;
import us.quadenia.net.HCISocketCreator;
import us.quadenia.net.NormalSocketFactory;
import us.quadenia.slp.SLPConfig;
import us.quadenia.util.ConfigHandler;
import us.quadenia.util.ThreadPool;

public class ServerMonitor {

    public static final String CONFIG_FILE = "smonitor.conf";
    public static final int DEFAULT_MAIL_PORT = 25;
    /**
     * Upper bound for the numbered entries user.email.N, mailing.N, dop.N and server.N: indexes 0
     * through 1023 are read and missing indexes are skipped, so numbering may have gaps.
     */
    public static final int MAX_ENTRIES = 1024;
    public static final String CHECK_STATUS_ENABLED_KEY = "check.status.enabled";
    public static final String CHECK_REGISTRATION_ENABLED_KEY = "check.registration.enabled";
    public static final String CHECK_DOP_ENABLED_KEY = "check.dop.enabled";
    public static final String STATS_ENABLED_KEY = "stats.enabled";
    public static final String STATUS_REPORT_ENABLED_KEY = "status.report.enabled";
    public static final String STATUS_TIMEOUT_KEY = "status.timeout";
    public static final String STATUS_PERIOD_KEY = "status.period";
    public static final String REGISTRATION_REPORT_ENABLED_KEY = "registration.report.enabled";
    public static final String REGISTRATION_PERIOD_KEY = "registration.period";
    public static final String DOP_PERIOD_KEY = "dop.period";
    public static final String DOP_DELAY_KEY = "dop.delay";
    public static final String DAILY_REPORT_ENABLED_KEY = "daily.report.enabled";
    public static final String DAILY_REPORT_HOUR_KEY = "daily.report.hour";
    public static final String DOP_REPORT_PERIOD_KEY = "dop.report.period";
    public static final String SUMMARY_REPORT_ENABLED_KEY = "summary.report.enabled";
    public static final String SUMMARY_REPORT_HOURS_KEY = "summary.report.hours";
    public static final String MAILER_ENABLED = "mailer.enabled";
    public static final String MAIL_SMTP_PORT = "mail.smtp.port";
    public static final String MAIL_SMTP_HOST = "mail.smtp.host";
    public static final String SCOPES_KEY = "scopes";
    public static final String ALL_DOPS = "*";
    /**
     * Checklist given to every server read from the servers file; the status and registration code
     * looks for these words by substring, and ALL_DOPS ("*") makes such a server count for every
     * directory.
     */
    public static final String DEFAULT_CHECKLIST = "status,registration";
    public static final String COMMENT_CHAR = "#";
    public static final String FOOTER = "";

    /**
     * Creates the monitor. An optional single argument names a file that
     * lists the servers to monitor.
     */
    public ServerMonitor(String[] args) {

        // Only exactly one argument selects a servers file; with none or several, servers come
        // from the server.N configuration entries instead. A named file that does not exist ends
        // the process with status 1.
        if (args.length == 1) {
            _serversFile = args[0];
            File f = new File(_serversFile);
            if (!f.exists()) {
                System.out.println("File not found: " + f.getAbsolutePath());
                System.exit(1);
            }
        }

        _threadPool = new ThreadPool("ServerMonitorThreadPool", 5, 30, true);

        _servers = new Hashtable();
        // Timer(true) runs its tasks on a daemon thread, which by itself does not keep the JVM
        // alive; main's endless sleep loop does that.
        _timer = new Timer(true);
        _admins = new Vector();
        _users = new Vector();
        _mailing = new Hashtable();
        _scopes = new Vector();
        _dops = new Vector();
        _downDops = new Vector();

        String myHostname = null;

        // The local host name only decorates the From address; a lookup failure is swallowed and
        // the sender without a host name is used.
        try {
            myHostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
        }

        if (myHostname != null) {
            _sender = "ServerMonitor v3.0 (" + myHostname + ") <alerts@status-host.example>";
        } else {
            _sender = "ServerMonitor v3.0 <alerts@status-host.example>";
        }

        // Start of the period shown in the statistics report; the daily report task sets it again
        // after each run.
        _startTime = new Date();

        // The socket creator used by RequestSender is given a factory list holding only a
        // NormalSocketFactory.
        Vector factories = new Vector();
        factories.add(new NormalSocketFactory());
        HCISocketCreator sc = RequestSender.getSocketCreator();
        sc.setSocketFactories(factories);
    }

    /**
     * Starts the monitoring process.
     */
    public void startMonitor() {
        // load configuration.

        File f = new File(CONFIG_FILE);
        // Both the logger and ConfigHandler read this file, so it must exist as a regular file
        // before anything else runs; otherwise the process exits with status 1.
        if ((!f.exists()) || (!f.isFile())) {
            System.out.println("Configuration file not found: " + f.getAbsolutePath());
            System.exit(1);
        }

        try {
            // A logger setup failure is only printed and startup continues.
            LogAdmin.getLogAdmin(CONFIG_FILE);
        } catch (InitializationException iXcp) {
            iXcp.printStackTrace();
        }

        log("Starting Server Monitor v3.0");



        // loadConfiguration must come first because it creates _config, which every later loader
        // and setupTimers read; setupTimers comes after the loaders so the scheduled tasks iterate
        // filled collections.
        loadConfiguration();
        loadAdmins();
        loadUsers();
        loadMailing();
        loadScopes();
        loadDops();
        loadServers();
        setupTimers();

        // The mail host is read after the timers are set but before the first mail, which is the
        // startup report. A blank or whitespace-only value becomes null, so sendMail falls back to
        // the Mailer overload without host and port.
        _mailServerHost = _config.getString(MAIL_SMTP_HOST, null);
        if (_mailServerHost != null) {
            if (_mailServerHost.trim().length() == 0) {
                _mailServerHost = null;
            }
        }

        _mailServerPort = _config.getInt(MAIL_SMTP_PORT, DEFAULT_MAIL_PORT);

        reportStartup();

        // One round of checks runs right away; the matching timer tasks only fire after their
        // first period, e.g. 300000 ms for status with the defaults.
        if (_config.getBoolean(CHECK_STATUS_ENABLED_KEY)) {
            checkStatus();
        }
        if (_config.getBoolean(CHECK_REGISTRATION_ENABLED_KEY)) {
            checkRegistration();
        }
        // Started after the checks above, so sendSummaryReport's waitForChecks blocks until the
        // checks counted by startCheck have each been ended with finishCheck.
        if (_config.getBoolean(SUMMARY_REPORT_ENABLED_KEY)) {
            sendSummaryReport();
        }
    }

    /**
     * Sends a message to the users. The users to send to are chosen based on
     * the text of the mlist parameter. If this parameter contains the string
     * "!prefix", the user with that prefix is excluded. Otherwise the user is
     * included if the list contains "*" or contains the prefix.
     */
    public void sendMessage(String subject, String message,
            String mlist) {
        // Concatenating with "" turns a null message into the text "null", so logging and mailing
        // never receive null.
        message = ("" + message);

        log("Send message to all users:");
        log("Subject: " + subject);
        log("Message: " + message);

        // The message is logged in every case but mailed only when mailer.enabled is true (default
        // false); a null mlist is reported to the admins only inside this branch.
        if (isMailerEnabled()) {
            if (mlist == null) {
                reportMonitorError("No mailing list found.",
                        "No mailing list found for message: " + subject, null);
                return;
            }
            for (Enumeration e = _users.elements(); e.hasMoreElements();) {
                String email = e.nextElement().toString();
                // Each user address must contain '@'; the text before it is the prefix matched
                // against mlist. Without '@', indexOf returns -1 and substring throws
                // StringIndexOutOfBoundsException.
                String prefix = email.substring(0, email.indexOf('@'));

                // Example: with mlist "*,!bob", bob@x is skipped by the first test while alice@x
                // is mailed because "*" is present; with mlist "alice", bob@x is skipped because
                // neither "*" nor "bob" occurs. Matching is by substring, so a prefix contained in
                // another listed name also matches.
                if ((mlist.indexOf("!" + prefix) >= 0) || ((mlist.indexOf("*") < 0) && (mlist.indexOf(prefix) < 0))) {
                    continue;
                }

                sendMail(email, subject, message);
            }
        }
    }

    /**
     * With a configured SMTP host the mail goes to that host and port; otherwise the shorter
     * Mailer overload taking only recipient, sender, subject and body is used.
     */
    private void sendMail(String email, String subject, String message) {
        if (_mailServerHost != null) {
            Mailer.sendMessage(_mailServerHost, _mailServerPort, new String[]{email},
                    _sender, subject, message, null);
        } else {
            Mailer.sendMessage(email, _sender, subject, message);
        }
    }

    /**
     * Sends a message to the administrators. The message is formed by
     * prepending "[admin]" to the subject.
     */
    public void sendAdminMessage(String subject, String message) {
        message = ("" + message);
        subject = "[admin] " + subject;

        log("Send message to all admins:");
        log("Subject: " + subject);
        log("Message: " + message);

        // Admin mail ignores mailing lists: every address in _admins receives it, again only when
        // the mailer is enabled.
        if (isMailerEnabled()) {
            for (Enumeration e = _admins.elements(); e.hasMoreElements();) {
                String email = e.nextElement().toString();

                sendMail(email, subject, message);
            }
        }
    }

    protected void checkStatus() {
        // status.timeout (default 10000) is passed unchanged to each StatusChecker.
        int timeout = _config.getInt(STATUS_TIMEOUT_KEY);

        for (Enumeration sts = getServerTypes(); sts.hasMoreElements();) {
            String serverType = (String) sts.nextElement();

            for (Enumeration e = getMonitoredServers(serverType); e.hasMoreElements();) {
                MonitoredServer ms = (MonitoredServer) e.nextElement();
                // Only servers whose checklist contains "status" get a checker; each one is
                // counted through startCheck so waitForChecks knows about it.
                if (ms.getChecklist().indexOf("status") >= 0) {
                    StatusChecker sc = new StatusChecker(this, ms, timeout);
                    startCheck(sc);
                }
            }
        }
    }

    protected void checkRegistration() {
        // One RegistrationChecker is created per directory, not per server, and each is counted
        // through startCheck.
        for (int i = 0; i < _dops.size(); i++) {
            RegistrationChecker rc = new RegistrationChecker(this, (DoPInfo) _dops.get(i));
            startCheck(rc);
        }
    }

    protected void checkDoPs() {
        for (int i = 0; i < _dops.size(); i++) {
            // Directory checks are queued straight on the pool without startCheck, so
            // waitForChecks never waits for them.
            DoPChecker dopc = new DoPChecker((DoPInfo) _dops.get(i), 5000);
            executeOnThreadPool(dopc);
        }

    }

    /**
     * Builds the startup mail for admins: whether each check is on with its period in seconds
     * (300000 ms shows as "every 300 seconds."), then the servers of each type, then every
     * directory.
     */
    protected void reportStartup() {
        StringBuffer report = new StringBuffer();

        report.append("ServerMonitor started.\n\n");

        report.append(" - status checking enabled? ......... ").append((_config.getBoolean(CHECK_STATUS_ENABLED_KEY)) ? "Yes, every " + (_config.getInt(STATUS_PERIOD_KEY) / 1000) + " seconds." : "No").append("\n");
        report.append(" - registration checking enabled? ... ").append((_config.getBoolean(CHECK_REGISTRATION_ENABLED_KEY)) ? "Yes, every " + (_config.getInt(REGISTRATION_PERIOD_KEY) / 1000) + " seconds." : "No").append("\n");

        report.append("\n\n");
        report.append("Servers: \n\n");
        Enumeration e = getServerTypes();
        // The outer test only chooses between listing servers and the "No servers" line; the
        // dashed separator is written between types, never after the last one.
        if (e.hasMoreElements()) {
            while (e.hasMoreElements()) {
                String st = (String) e.nextElement();
                report.append("  - " + st).append(":\n\n");

                for (Enumeration j = getMonitoredServers(st); j.hasMoreElements();) {
                    MonitoredServer ms = (MonitoredServer) j.nextElement();

                    report.append(ms.getUserFriendlyInfo("       "));
                    report.append("\n");
                }

                if (e.hasMoreElements()) {
                    report.append("  ---------------------------------------------------\n\n");
                }
            }
        } else {
            report.append("  - No servers to monitor.\n\n");
        }

        report.append("Directories of Places: \n\n");
        for (Enumeration h = _dops.elements(); h.hasMoreElements();) {
            DoPInfo dopInfo = (DoPInfo) h.nextElement();
            report.append(dopInfo.getUserFriendlyInfo("       "));
            report.append("\n");
        }

        sendAdminMessage("ServerMonitor started.", report.toString());
    }

    protected void reportServerDown(MonitoredServer ms) {
        // Gated by status.report.enabled as read at load time; with it false neither down nor up
        // notices are mailed.
        if (!_stsReportEnabled) {
            return;
        }
        // The same wording is used in both subject and body, chosen by whether the server reported
        // an internal error rather than not answering.
        String errorType = (ms.hasInternalError()) ? " has an internal error" : " is not responding";
        String subject = ms.getServerName() + errorType + ".";

        StringBuffer message = new StringBuffer("\n");
        message.append("\nThe server \"").append(ms.getServerName()).append("\" running on \"").append(ms.getServerHost()).append("\" (");
        message.append(ms.getServerAddress()).append(")").append(errorType).append(".");
        message.append("\n\n");
        message.append(ms.getUserFriendlyInfo(""));
        message.append("\n");

        if (ms.getErrorMessage() != null) {
            message.append("\n");
            message.append(ms.getErrorMessage()).append("\n\n");
        }

        // Possible causes and exceptions are appended only when present, and each exception
        // contributes its full stack trace via getStackTrace.
        Enumeration e = ms.getPossibleCauses();
        if (e.hasMoreElements()) {
            message.append("\n");
            message.append("Possible causes are: ").append("\n\n");
            while (e.hasMoreElements()) {
                message.append(" - ").append(e.nextElement()).append("\n");
            }
            message.append("\n");
        }

        e = ms.getXcps();
        if (e.hasMoreElements()) {
            message.append("Exception's details: ").append("\n\n");
            while (e.hasMoreElements()) {
                message.append(getStackTrace((Throwable) e.nextElement())).append("\n\n");
            }
        }

        // The list may be null when no mailing entry exists for this server type, and sendMessage
        // then reports a monitor error to the admins if the mailer is enabled.
        String list = (String) _mailing.get(ms.getServerType());
        sendMessage(subject, message.toString(), list);
    }

    protected void reportServerUp(MonitoredServer ms, boolean hadInternalError) {
        if (!_stsReportEnabled) {
            return;
        }
        String status = (hadInternalError) ? " is functional again" : " is reachable again";
        String subject = ms.getServerName() + status + ".";

        // Milliseconds since the last recorded status, used to tell the outage length in the
        // subject.
        long timePassed = System.currentTimeMillis() - ms.getLastStatusTimestamp();
        // Example: with status.period 300000 the threshold is 600000 ms; if 1500000 ms have passed
        // the subject ends "(after 25 minutes)." A zero timestamp means no earlier status and
        // keeps the short subject.
        if ((ms.getLastStatusTimestamp() != 0) && (timePassed > (_config.getInt(STATUS_PERIOD_KEY) * 2))) {
            subject = ms.getServerName() + status + " (after " + (timePassed / 1000 / 60) + " minutes).";
        }

        String message = "\n\nThe server \"" + ms.getServerName() + "\" running on \"" +
                ms.getServerHost() + "\" (" + ms.getServerAddress() + ") " +
                status + ".";

        String list = (String) _mailing.get(ms.getServerType());

        // Unlike reportServerDown, a missing list is handled here by a monitor error to the
        // admins, so sendMessage is never called with null from this method.
        if (list != null) {
            sendMessage(subject, message, list);
        } else {
            reportMonitorError("No mailing list found.",
                    "No mailing list found for service type: " + ms.getServerType(),
                    null);
        }
    }

    /**
     * Web page notices have no enable flag of their own; they always go to the server type's
     * mailing list, and a null list is handled inside sendMessage.
     */
    protected void reportWebServerDown(MonitoredServer ms) {
        String subject = ms.getServerName() + "' web page is not available.";

        StringBuffer message = new StringBuffer("\n");
        message.append("\nThe web page of \"").append(ms.getServerName()).append("\" (").append(ms.getURL()).append(")");
        message.append(" is not available.");
        message.append("\n\n");
        message.append(ms.getUserFriendlyInfo(""));
        message.append("\n");

        if (ms.getErrorMessage() != null) {
            message.append("\n");
            message.append(ms.getErrorMessage()).append("\n\n");
        }

        String list = (String) _mailing.get(ms.getServerType());
        sendMessage(subject, message.toString(), list);
    }

    protected void reportWebServerUp(MonitoredServer ms) {
        String subject = ms.getServerName() + "' web page is available again.";
        String message = "\n\nThe web page of \"" + ms.getServerName() + "\" (" +
                ms.getURL() + ") is available again.";

        String list = (String) _mailing.get(ms.getServerType());
        sendMessage(subject, message, list);
    }

    protected void reportServerNotRegistered(MonitoredServer ms, DoPInfo dopInfo) {
        // Gated by registration.report.enabled as read at load time; reportServerRegistered uses
        // the same flag.
        if (!_regReportEnabled) {
            return;
        }
        String subject = ms.getServerName() + " is not registered with " + dopInfo.getDoPHost();

        StringBuffer message = new StringBuffer("\n");
        message.append("\nThe server \"").append(ms.getServerName()).append("\" running on \"");
        message.append(ms.getServerHost()).append("\" (" + ms.getServerAddress())
                .append(") is not registered  with the Directory of Places \"")
                .append(dopInfo.getDoPHost()).append("\".");
        message.append("\n\n");
        message.append(ms.getUserFriendlyInfo(""));
        message.append("\n");

        String list = (String) _mailing.get(ms.getServerType());
        sendMessage(subject, message.toString(), list);
    }

    protected void reportServerRegistered(MonitoredServer ms, DoPInfo dopInfo) {
        if (!_regReportEnabled) {
            return;
        }
        String subject = ms.getServerName() + " is registered again with " + dopInfo.getDoPHost();
        String message = "\n\nThe server \"" + ms.getServerName() + "\" running on \"" +
                ms.getServerHost() + "\" (" + ms.getServerAddress() + ") is " +
                "registered again with the Directory of Places \"" + dopInfo.getDoPHost() + "\"" +
                ".\n";

        String list = (String) _mailing.get(ms.getServerType());
        sendMessage(subject, message, list);
    }

    protected void reportDirectoryError(String subject, DoPInfo dopInfo) {
        // Makes directory errors one-shot: the first error for a directory is recorded and mailed,
        // later ones are dropped until reportDirectoryIsOK removes it. Testing and adding under
        // one lock means two simultaneous failures produce a single mail.
        synchronized (_downDops) {
            if (_downDops.contains(dopInfo)) {
                return;
            }
            _downDops.add(dopInfo);
        }
        subject = "Directory Error: " + dopInfo.getDoPHost() + " " + subject;
        String message = "See log file for further information about this error.";

        sendAdminMessage(subject, message);
    }

    protected void reportDirectoryIsOK(DoPInfo dopInfo) {
        synchronized (_downDops) {
            // Mails only when the directory had been recorded as down, so repeated healthy results
            // stay silent; the admin mail is sent while the lock is held.
            if (_downDops.remove(dopInfo)) {
                String message = "Directory is OK: " + dopInfo.getDoPHost();
                sendAdminMessage(message, message);
            }
        }
    }

    protected void reportMonitorError(String subject, String message, Throwable t) {
        subject = "Server Monitor Error: " + subject;
        // The stack trace is appended only when a Throwable is given; the subject always gets the
        // "Server Monitor Error: " prefix.
        if (t != null) {
            message += "\n\n" + getStackTrace(t);
        }
        sendAdminMessage(subject, message);
    }

    protected void executeOnThreadPool(Runnable task) {
        _threadPool.execute(task);
    }

    protected void startCheck(Runnable task) {
        // The count is raised before the task is queued, so a fast task calling finishCheck cannot
        // drive it below zero. Every startCheck needs a matching finishCheck, otherwise
        // waitForChecks blocks forever.
        synchronized (_lock) {
            _checks++;
        }
        executeOnThreadPool(task);
    }

    protected Enumeration getServerTypes() {
        // Hashtable key order is unspecified, so reports per server type come out in no fixed
        // order.
        return _servers.keys();
    }

    protected Enumeration getMonitoredServers(String serverType) {
        Vector l = (Vector) _servers.get(serverType);

        // An unknown type yields an empty enumeration, so callers never need a null check.
        if (l == null) {
            l = new Vector(0);
        }

        return l.elements();
    }

    protected Vector getScopes() {
        return _scopes;
    }

    protected boolean isMailerEnabled() {
        return _config.getBoolean(MAILER_ENABLED);
    }

    private void loadConfiguration() {
        // Anonymous subclass supplying defaults for keys missing from the file; periods and
        // timeouts are in milliseconds, e.g. status every 300000 ms (5 minutes) and registration
        // every 600000 ms (10 minutes).
        _config = new ConfigHandler(CONFIG_FILE) {
            public Properties getDefaultProperties() {
                Properties defs = new Properties();

                defs.setProperty(CHECK_STATUS_ENABLED_KEY, "true");
                defs.setProperty(CHECK_REGISTRATION_ENABLED_KEY, "true");
                defs.setProperty(CHECK_DOP_ENABLED_KEY, "false");
                defs.setProperty(STATUS_REPORT_ENABLED_KEY, "true");
                defs.setProperty(STATUS_TIMEOUT_KEY, "10000");
                defs.setProperty(STATUS_PERIOD_KEY, "300000");
                defs.setProperty(REGISTRATION_REPORT_ENABLED_KEY, "true");
                defs.setProperty(REGISTRATION_PERIOD_KEY, "600000");
                defs.setProperty(DOP_PERIOD_KEY, "30000");
                defs.setProperty(DOP_DELAY_KEY, "1000");
                defs.setProperty(DAILY_REPORT_ENABLED_KEY, "false");
                defs.setProperty(DAILY_REPORT_HOUR_KEY, "18");
                defs.setProperty(DOP_REPORT_PERIOD_KEY, "300000");
                defs.setProperty(SUMMARY_REPORT_ENABLED_KEY, "false");
                defs.setProperty(SUMMARY_REPORT_HOURS_KEY, "10,13,22");
                defs.setProperty(MAILER_ENABLED, "false");
                defs.setProperty(STATS_ENABLED_KEY, "false");

                return defs;
            }
        };

        // Read once here; these flags later decide whether the status and registration up/down
        // notices are mailed.
        _stsReportEnabled = _config.getBoolean(STATUS_REPORT_ENABLED_KEY);
        _regReportEnabled = _config.getBoolean(REGISTRATION_REPORT_ENABLED_KEY);

        // summary hours parsing
        if (_config.getBoolean(SUMMARY_REPORT_ENABLED_KEY)) {

            // _summaryHours is filled only when summary reports are enabled, and its readers (the
            // hourly summary task and the startup summary) run only under the same condition.
            // Entries must be plain integers: "10,13,22" gives [10, 13, 22], while "10, 13" makes
            // parseInt throw on " 13".
            String[] hours = _config.getString(SUMMARY_REPORT_HOURS_KEY).split(",");

            _summaryHours = new int[hours.length];

            System.out.print("Summary hours: ");
            for (int i = 0; i < hours.length; i++) {
                _summaryHours[i] = Integer.parseInt(hours[i]);
                System.out.print("[" + _summaryHours[i] + "]");
            }
            System.out.println("");
        }
    }

    private void loadAdmins() {
        // Unlike the other loaders this stops at the first missing index and has no MAX_ENTRIES
        // bound: with admin.email.0 and admin.email.2 but no admin.email.1, only the first is
        // loaded. Duplicate addresses are kept once.
        for (int i = 0; true; i++) {
            String s = _config.getString("admin.email." + i);
            if (s == null) {
                break;
            }
            if (_admins.contains(s)) {
                continue;
            }

            _admins.add(s);
        }
    }

    private void loadUsers() {
        // Scans all 1024 indexes and skips missing ones, so user numbering may have gaps;
        // duplicate addresses are kept once.
        for (int i = 0; i < MAX_ENTRIES; i++) {
            String s = _config.getString("user.email." + i);
            if (s == null) {
                continue;
            }
            if (_users.contains(s)) {
                continue;
            }

            _users.add(s);
        }
    }

    private void loadMailing() {
        for (int i = 0; i < MAX_ENTRIES; i++) {
            String prefix = "mailing." + i;

            // An entry without .type is ignored; .list defaults to "*", meaning all users. A later
            // index with the same type replaces the earlier list.
            String type = _config.getString(prefix + ".type");
            if (type == null) {
                continue;
            }

            String list = _config.getString(prefix + ".list", "*");
            _mailing.put(type, list);
        }
    }

    private void loadScopes() {
        // Scopes are whitespace-separated tokens; with no scopes key the single scope "default" is
        // used.
        String scopeList = _config.getString(SCOPES_KEY, "default");
        StringTokenizer stoken = new StringTokenizer(scopeList);

        while (stoken.hasMoreTokens()) {
            _scopes.add(stoken.nextToken());
        }
    }

    private void loadDops() {
        for (int i = 0; i < MAX_ENTRIES; i++) {
            String s = _config.getString("dop." + i);
            if (s == null) {
                continue;
            }

            // Entries that parse to null and directories already present (by equals) are skipped.
            DoPInfo dopInfo = DoPInfo.parseDoPInfo(s);
            if (dopInfo == null) {
                continue;
            }
            if (_dops.contains(dopInfo)) {
                continue;
            }

            _dops.add(dopInfo);
        }

        // Joins the directories' toString values with commas, e.g. two directories give "a,b";
        // with no directories the empty string is stored.
        String dopList = "";
        for (Enumeration e = _dops.elements(); e.hasMoreElements();) {
            dopList += e.nextElement().toString();
            if (e.hasMoreElements()) {
                dopList += ",";
            }
        }

        // The joined list is handed to the SLP configuration as net.slp.DAAddresses.
        SLPConfig.getSLPConfig().put("net.slp.DAAddresses", dopList);
    }

    private void addMonitoredServer(MonitoredServer ms) {
        // Groups servers by type in _servers, creating the type's Vector on its first server; a
        // server equal to one already listed is not added again.
        Vector list = (Vector) _servers.get(ms.getServerType());
        if (list == null) {
            list = new Vector();
            _servers.put(ms.getServerType(), list);
        }
        if (!list.contains(ms)) {
            list.addElement(ms);
        }
    }

    private void loadServers() {
        if (_serversFile != null) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(new File(_serversFile)));
                String line;
                while ((line = reader.readLine()) != null) {
                    int port = 4447;
                    int wsPort = 80;
                    String serviceType = "cmapV3";

                    StringTokenizer stoken = new StringTokenizer(line, ",\t");
                    if (stoken.countTokens() < 2) {
                        continue;
                    }

                    String ip = stoken.nextToken().trim();
                    String name = stoken.nextToken().trim();

                    if (stoken.hasMoreTokens()) {
                        // Only IOException is caught, so a non-numeric port throws
                        // NumberFormatException out of loadServers and startMonitor.
                        port = Integer.parseInt(stoken.nextToken().trim());

                        if (stoken.hasMoreTokens()) {
                            wsPort = Integer.parseInt(stoken.nextToken().trim());

                            if (stoken.hasMoreTokens()) {
                                // The type token is not trimmed like the others, so surrounding
                                // spaces stay part of the type and of its mailing list lookup key.
                                serviceType = stoken.nextToken();
                            }
                        }
                    }

                    MonitoredServer ms = new MonitoredServer(serviceType, name, ip, port, wsPort,
                            DEFAULT_CHECKLIST, ALL_DOPS);
                    addMonitoredServer(ms);
                }
            } catch (IOException ioXcp) {
                ioXcp.printStackTrace();
            }

        } else {
            for (int i = 0; i < MAX_ENTRIES; i++) {
                String prefix = "server." + i;
                // Each server.N prefix is parsed from the configuration; a null result means no
                // usable entry at that index and is skipped.
                MonitoredServer ms = MonitoredServer.parseMonitoredServer(prefix, _config);
                if (ms == null) {
                    continue;
                }
                addMonitoredServer(ms);
            }
        }
    }

    private void setupTimers() {
        // setup tasks to check for status.
        int period = _config.getInt(STATUS_PERIOD_KEY);
        boolean checkStatus = _config.getBoolean(CHECK_STATUS_ENABLED_KEY);
        if (checkStatus) {
            // Each periodic task catches every Throwable because an exception escaping a TimerTask
            // ends the Timer's thread and cancels all its tasks; the error notice has its own try
            // so a failing mail cannot escape either.
            _timer.schedule(new TimerTask() {
                        public void run() {
                            try {
                                checkStatus();
                            } catch (Throwable t) {
                                t.printStackTrace();
                                try {
                                    reportMonitorError("Internal Error",
                                            "Internal error executing the " +
                                            "checkStatus() task.", t);
                                } catch (Throwable t2) {
                                    System.out.println("Error sending notification: ");
                                    t2.printStackTrace();
                                }
                            }
                        }
                    }, period, period);
        }

        // setup tasks to check for registration
        int regPeriod = _config.getInt(REGISTRATION_PERIOD_KEY);
        boolean checkRegistration = _config.getBoolean(CHECK_REGISTRATION_ENABLED_KEY);
        if (checkRegistration) {
            _timer.schedule(new TimerTask() {
                        public void run() {
                            try {
                                checkRegistration();
                            } catch (Throwable t) {
                                t.printStackTrace();
                                try {
                                    reportMonitorError("Internal Error",
                                            "Internal error executing the " +
                                            "checkRegistration() task.", t);
                                } catch (Throwable t2) {
                                    System.out.println("Error sending notification: ");
                                    t2.printStackTrace();
                                }
                            }
                        }
                    }, regPeriod, regPeriod);
        }

        // setup tasks to check for Directories.
        int dopDelay = _config.getInt(DOP_DELAY_KEY);
        // Directory checks start after dop.delay (default 1000 ms) and then repeat every
        // dop.period, while status and registration wait one full period before their first run.
        int dopPeriod = _config.getInt(DOP_PERIOD_KEY);
        boolean checkDoPs = _config.getBoolean(CHECK_DOP_ENABLED_KEY);
        if (checkDoPs) {
            _timer.schedule(new TimerTask() {
                        public void run() {
                            try {
                                checkDoPs();
                            } catch (Throwable t) {
                                t.printStackTrace();
                                try {
                                    reportMonitorError("Internal Error",
                                            "Internal error executing the " +
                                            "checkDoPs() task.", t);
                                } catch (Throwable t2) {
                                    System.out.println("Error sending notification: ");
                                    t2.printStackTrace();
                                }
                            }
                        }
                    }, dopDelay, dopPeriod);
        }

        // set up a timer for the daily report
        int dailyReportHour = _config.getInt(DAILY_REPORT_HOUR_KEY);
        boolean dailyReportEnabled = _config.getBoolean(DAILY_REPORT_ENABLED_KEY);

        if (dailyReportEnabled) {
            // First run is tomorrow at daily.report.hour:00:00 local time, then every 24 hours.
            // Example: started at 09:30 with hour 18, the first report comes at 18:00 of the next
            // day, not the same day.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, dailyReportHour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            java.util.Date time = cal.getTime();

            _timer.schedule(new TimerTask() {
                        public void run() {
                            try {
                                // Failure counters are reset only for cmapV3 servers, and only
                                // when stats.enabled is true.
                                if (_config.getBoolean(STATS_ENABLED_KEY)) {
                                    resetStats("cmapV3");
                                }

                                for (Enumeration e = getServerTypes(); e.hasMoreElements();) {
                                    String st = (String) e.nextElement();
                                    if (_config.getBoolean(CHECK_STATUS_ENABLED_KEY)) {
                                        sendStatusDailyReport(st);
                                    }
                                    if (_config.getBoolean(CHECK_REGISTRATION_ENABLED_KEY)) {
                                        sendRegistrationDailyReport(st);
                                    }
                                }

                                // Resetting the start time here makes the next statistics report
                                // cover the time since this daily run.
                                _startTime = new Date();
                            } catch (Exception xcp) {
                                xcp.printStackTrace();
                            }
                        }
                    }, time, 1000 * 60 * 60 * 24);

            System.out.println("Daily report is enabled.");
        }


        // set up a timer for summary reports
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // First run at the top of the next hour, then hourly; each run decides for itself whether
        // the current hour is a summary hour.
        cal.set(Calendar.HOUR_OF_DAY, (cal.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        java.util.Date time = cal.getTime();

        boolean summaryReportEnabled = _config.getBoolean(SUMMARY_REPORT_ENABLED_KEY);

        if (summaryReportEnabled) {
            _timer.schedule(new TimerTask() {
                        public void run() {
                            Calendar cal = Calendar.getInstance();

                            try {
                                // With hours 10,13,22 a summary goes out on the runs falling in
                                // hours 10, 13 and 22; an hour listed twice sends twice in that
                                // run.
                                int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

                                for (int i = 0; i < _summaryHours.length; i++) {
                                    if (_summaryHours[i] == hourOfDay) {
                                        sendSummaryReport();
                                    }
                                }
                            } catch (Exception xcp) {
                                xcp.printStackTrace();
                            }
                        }
                    }, time, 1000 * 60 * 60);

        }

        //set up a timer to periodically send the statistics report
        cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, (cal.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        time = cal.getTime();

        // Always scheduled, every 2 hours (7200000 ms) from the next whole hour; stats.enabled is
        // checked on each run.
        _timer.schedule(new TimerTask() {
                    public void run() {
                        try {
                            if (_config.getBoolean(STATS_ENABLED_KEY)) {
                                sendStatsDailyReport("cmapV3");
                            }

                        } catch (Exception xcp) {
                            xcp.printStackTrace();
                        }
                    }
                }, time, 1000 * 60 * 60 * 2);

        // set up a timer to report the DoP tests
        final int dopReportPeriod = _config.getInt(DOP_REPORT_PERIOD_KEY);
        // First run one dop.report.period after now, then every period; sending then resetting
        // means each report covers the accepted and rejected counts since the previous one.
        _timer.schedule(new TimerTask() {
                    public void run() {
                        try {
                            if (_config.getBoolean(CHECK_DOP_ENABLED_KEY)) {
                                sendDoPsReport();
                                resetDoPStats();
                            }
                        } catch (Exception xcp) {
                            xcp.printStackTrace();
                        }
                    }
                }, new Date(System.currentTimeMillis() + dopReportPeriod), dopReportPeriod);
    }

    private void resetStats(String serverType) {
        for (Enumeration e = getMonitoredServers(serverType); e.hasMoreElements();) {
            MonitoredServer ms = (MonitoredServer) e.nextElement();
            // Only the failure counters are cleared; status and registration state stay as they
            // are.
            ms.resetFailureCounter();
        }
    }

    private void sendStatsDailyReport(String serverType) {
        StringBuffer report = new StringBuffer(" -- ServerMonitor Statistics --\n\n");

        report.append("Start time: ").append(_startTime).append("\n");
        report.append("End time:   ").append(new Date()).append("\n\n");
        report.append("Number of Failures to Get the Root Folder TOC (each 2 hours):").append("\n\n");

        // Header columns are two-hour windows starting at daily.report.hour. Example with 18:
        // "18-20", "20-22", "22-00", "00-02" and so on up to "16-18", hours padded to two digits.
        int baseHour = _config.getInt(DAILY_REPORT_HOUR_KEY);
        int nextHour;

        for (int i = 0; i < 24; i += 2) {
            nextHour = (baseHour + 2) % 24;
            report.append(((baseHour < 10) ? "0" + baseHour : "" + baseHour) +
                    "-" + ((nextHour < 10) ? "0" + nextHour : "" + nextHour) +
                    "\t");
            // After 12 steps of 2 hours baseHour is back at its start value, since 24 wraps to 0
            // modulo 24, so the data loop below starts from the same hour as the header.
            baseHour = nextHour;
        }
        report.append("Total\tCmapServer's Name\n\n");

        for (Enumeration e = getMonitoredServers(serverType); e.hasMoreElements();) {
            MonitoredServer ms = (MonitoredServer) e.nextElement();

            int[] failures = ms.getFailureCounter();
            int total = 0;
            int n = 0;

            for (int i = 0; i < 24; i += 2) {
                // Each column sums two hourly slots of the counter array, so it must hold 24
                // entries; with base hour 18 the first column is failures[18] + failures[19] and
                // the last failures[16] + failures[17].
                n = failures[(baseHour + i) % 24] + failures[(baseHour + i + 1) % 24];
                report.append(n + "\t");
                total += n;
            }

            report.append(total + "\t");
            report.append(ms.getServerName());
            report.append("\n\n");
        }

        sendAdminMessage("Statistics", report.toString());
    }

    /**
     * Maps known type keys to readable plural names; any other type is quoted, e.g. "foo" becomes
     * "'foo' Servers".
     */
    private String serverTypeToString(String serverType) {
        if (serverType.equals("cmapV3")) {
            return "CmapServers";
        } else if (serverType.equals("wordnetService")) {
            return "Wordnet Servers";
        } else if (serverType.equals("glServer")) {
            return "GeoLookup Servers";
        } else if (serverType.equals("indexer")) {
            return "Cmap Search Servers";
        } else if (serverType.equals("wsSearchV2")) {
            return "Web Search Servers";
        } else {
            return "'" + serverType + "' Servers";
        }

    }

    public void finishCheck() {
        // Pairs with startCheck; notify wakes one waiting thread, and waitForChecks is the only
        // code here that waits on _lock.
        synchronized (_lock) {
            _checks--;
            _lock.notify();
        }
    }

    private void waitForChecks() {
        synchronized (_lock) {
            // The count is rechecked after every wake-up; an interrupt is printed and waiting
            // simply continues.
            while (_checks > 0) {
                log("Waiting: " + _checks + " tasks are pending.");
                try {
                    _lock.wait();
                } catch (InterruptedException xcp) {
                    xcp.printStackTrace();
                }
            }
        }
        log("No more tasks are pending.");
    }

    private void sendSummaryReport() {
        // Blocks until every counted check has finished, then sends one status report and one
        // registration report per server type.
        waitForChecks();
        for (Enumeration e = getServerTypes(); e.hasMoreElements();) {
            sendSummaryReport((String) e.nextElement());
        }
    }

    private void sendSummaryReport(String serverType) {
        sendStatusReport(serverType, "Summary Report: Status Of " + serverTypeToString(serverType),
                false);
        sendRegistrationReport(serverType, "Summary Report: Registration Of " + serverTypeToString(serverType),
                false);
    }

    private void sendStatusDailyReport(String serverType) {
        sendStatusReport(serverType, "Daily Report: Status Of " + serverTypeToString(serverType), true);
    }

    /**
     * resolve adds the host name column; daily reports pass true, summary reports false. The
     * report is mailed to the type's mailing list.
     */
    private void sendStatusReport(String serverType, String subject, boolean resolve) {
        StringBuffer report = new StringBuffer();
        boolean sendReport = false;

        int nUp = 0;
        int nDown = 0;
        StringBuffer upServers = new StringBuffer();
        StringBuffer downServers = new StringBuffer();

        String timestamp = DateFormat.getInstance().format(new Date());

        for (Enumeration e = getMonitoredServers(serverType); e.hasMoreElements();) {
            MonitoredServer ms = (MonitoredServer) e.nextElement();

            // Servers whose checklist lacks "status" are left out; if none remain, sendReport
            // stays false and no mail is sent.
            if (ms.getChecklist().indexOf("status") < 0) {
                continue;
            }

            sendReport = true;

            // Any last status other than "up" is counted and listed as DOWN.
            if (ms.getLastStatus().equals("up")) {
                nUp++;

                upServers.append(timestamp).append("\t");
                upServers.append("UP\t");

                if (resolve) {
                    upServers.append(ms.getServerHost());

                    int colWidth = 30;

                    // Pads the host name to 30 characters; a longer name gets no padding because
                    // the loop bound is negative.
                    for (int i = 0; i < (colWidth - ms.getServerHost().length()); i++) {
                        upServers.append(" ");
                    }
                }

                upServers.append(ms.getServerAddress());

                int colWidth = 16;

                for (int i = 0; i < (colWidth - ms.getServerAddress().length()); i++) {
                    upServers.append(" ");
                }

                upServers.append("  (").append(ms.getServerPort()).append(", ");
                upServers.append(ms.getWebServerPort()).append(")");
                upServers.append("\t").append(ms.getServerName()).append("\n");

            } else {
                nDown++;

                downServers.append(timestamp).append("\t");
                downServers.append("DOWN\t");

                if (resolve) {
                    downServers.append(ms.getServerHost());

                    int colWidth = 30;

                    for (int i = 0; i < (colWidth - ms.getServerHost().length()); i++) {
                        downServers.append(" ");
                    }
                }

                downServers.append(ms.getServerAddress());

                int colWidth = 16;

                for (int i = 0; i < (colWidth - ms.getServerAddress().length()); i++) {
                    downServers.append(" ");
                }

                downServers.append("  (").append(ms.getServerPort()).append(", ");
                downServers.append(ms.getWebServerPort()).append(")");
                downServers.append("\t").append(ms.getServerName()).append("\n");
            }
        }

        if (!sendReport) {
            return;
        }

        report.append("\n");

        int total = nUp + nDown;

        report.append("# SUMMARY:\n#\n");

        // Each count line appears only when nonzero, e.g. 2 down of 5 gives "2 out of 5 servers
        // are NOT RESPONDING." followed by "3 out of 5 servers are up and running."
        if (nDown > 0) {
            report.append("#  -> " + nDown + " out of " + total + " servers are NOT RESPONDING.\n");
        }

        if (nUp > 0) {
            report.append("#  -> " + nUp + " out of " + total + " servers are up and running.\n");
        }

        report.append("# \n");
        report.append("# DETAILS:\n#\n");

        if (nDown == 0) {
            report.append("# No problems to report.\n");
            report.append("#\n");
        } else {
            report.append("# THE FOLLOWING SERVERS ARE NOT RESPONDING: \n#\n");
            report.append(downServers);
            report.append("#\n");
        }

        if (nUp > 0) {
            if (nDown > 0) {
                report.append("# These servers are up and running: \n#\n");
            } else {
                report.append("# All servers are up and running: \n#\n");
            }
            report.append(upServers);
            report.append("#\n");
        }

        if (nDown > 0) {
            // The subject is flagged whenever at least one server is down, so the problem shows
            // without opening the mail.
            subject = subject + " (SOME SERVERS ARE NOT RESPONDING)";
        }

        String list = (String) _mailing.get(serverType);
        sendMessage(subject, report.toString(), list);
    }


    private void sendRegistrationDailyReport(String serverType) {
        sendRegistrationReport(serverType, "Daily Report: Registration Of " + serverTypeToString(serverType), true);
    }

    /**
     * Builds one mail per server type covering every directory: header holds per-directory counts,
     * footer the NOT REGISTERED sections of all directories, and secondFooter the OK and
     * registered sections, so all problems come before the healthy lists.
     */
    private void sendRegistrationReport(String serverType, String subject, boolean resolve) {
        boolean needAttention = false;
        boolean sendReport = false;

        StringBuffer header = new StringBuffer();
        StringBuffer footer = new StringBuffer();
        StringBuffer secondFooter = new StringBuffer();

        String timestamp = DateFormat.getInstance().format(new Date());

        header.append("# SUMMARY:\n#\n");

        for (Enumeration e = _dops.elements(); e.hasMoreElements();) {
            DoPInfo dopInfo = (DoPInfo) e.nextElement();

            int nReg = 0;
            int nNotReg = 0;
            StringBuffer regServers = new StringBuffer();
            StringBuffer notRegServers = new StringBuffer();
            for (Enumeration j = getMonitoredServers(serverType); j.hasMoreElements();) {
                MonitoredServer ms = (MonitoredServer) j.nextElement();

                // A server is included for a directory only if its checklist has "registration"
                // and its directory filter is "*" or contains that directory's host by substring.
                if ((ms.getChecklist().indexOf("registration") < 0) ||
                        ((!ms.getDops().equals("*")) &&
                        ((ms.getDops().indexOf(dopInfo.getDoPHost()) < 0)))) {
                    continue;
                }

                sendReport = true;
                // Last status other than "registered" and "not_registered" counts in neither total
                // nor any list.
                RegistrationStatus rs = ms.getRegStatus(dopInfo);
                if (rs.getLastStatus().equals("registered")) {
                    nReg++;

                    regServers.append(timestamp).append("\t");
                    regServers.append(dopInfo.getDoPHost()).append("\t");
                    regServers.append("REGISTERED\t");


                    if (resolve) {
                        regServers.append(ms.getServerHost());

                        int colWidth = 30;

                        for (int i = 0; i < (colWidth - ms.getServerHost().length()); i++) {
                            regServers.append(" ");
                        }
                    }

                    regServers.append(ms.getServerAddress());

                    int colWidth = 16;

                    for (int i = 0; i < (colWidth - ms.getServerAddress().length()); i++) {
                        regServers.append(" ");
                    }

                    regServers.append("  (").append(ms.getServerPort()).append(", ");
                    regServers.append(ms.getWebServerPort()).append(")");
                    regServers.append("\t").append(ms.getServerName()).append("\n");


                } else if (rs.getLastStatus().equals("not_registered")) {
                    nNotReg++;

                    notRegServers.append(timestamp).append("\t");
                    notRegServers.append(dopInfo.getDoPHost()).append("\t");
                    notRegServers.append("NOT REGISTERED\t");

                    if (resolve) {
                        notRegServers.append(ms.getServerHost());

                        int colWidth = 30;

                        for (int i = 0; i < (colWidth - ms.getServerHost().length()); i++) {
                            notRegServers.append(" ");
                        }
                    }

                    notRegServers.append(ms.getServerAddress());

                    int colWidth = 16;

                    for (int i = 0; i < (colWidth - ms.getServerAddress().length()); i++) {
                        notRegServers.append(" ");
                    }

                    notRegServers.append("  (").append(ms.getServerPort()).append(", ");
                    notRegServers.append(ms.getWebServerPort()).append(")");
                    notRegServers.append("\t").append(ms.getServerName()).append("\n");

                    needAttention = true;
                }
            }
            int total = nReg + nNotReg;

            // A count section is written for every directory, even one no server of this type
            // matched; it then shows only the host and, further down, a "No problems" line.
            header.append("#  " + dopInfo.getDoPHost() + ":\n");

            if (nNotReg > 0) {
                header.append("#   -> " + nNotReg + " out of " + total + " servers are NOT REGISTERED with this Directory.\n");
            }

            if (nReg > 0) {
                header.append("#   -> " + nReg + " out of " + total + " servers are registered with this Directory.\n");
            }
            header.append("#\n");


            if (nNotReg == 0) {
                secondFooter.append("# No problems to report for ").append("\"").append(dopInfo.getDoPHost()).append("\"").append(".").append("\n");
                secondFooter.append("#\n");
            } else {
                footer.append("# THE FOLLOWING SERVERS ARE NOT REGISTERED WITH ").append(dopInfo.getDoPHost()).append(":\n#\n");
                footer.append(notRegServers);
                footer.append("#\n");
            }

            if (nReg > 0) {
                if (nNotReg > 0) {
                    secondFooter.append("# These servers are registered with ").append(dopInfo.getDoPHost()).append(":\n#\n");
                } else {
                    secondFooter.append("# All servers are registered with ").append(dopInfo.getDoPHost()).append(":\n#\n");
                }
                secondFooter.append(regServers);
                secondFooter.append("#\n");
            }


        }


        if (!sendReport) {
            return;
        }

        // needAttention is set by any not-registered server in any directory, and marks the
        // subject.
        if (needAttention) {
            subject = subject + " (SOME SERVERS ARE NOT REGISTERED)";
        }

        // DETAILS follows the per-directory summary, with all problem sections ahead of the OK
        // sections.
        header.append("# DETAILS:\n#\n");
        header.append(footer);
        header.append(secondFooter);

        String list = (String) _mailing.get(serverType);
        sendMessage(subject, header.toString(), list);
    }

    private void sendDoPsReport() {
        int dopReportPeriod = _config.getInt(DOP_REPORT_PERIOD_KEY);
        int dopPeriod = _config.getInt(DOP_PERIOD_KEY);
        StringBuffer report = new StringBuffer();

        for (Enumeration e = _dops.elements(); e.hasMoreElements();) {
            DoPInfo dopInfo = (DoPInfo) e.nextElement();

            // Percentages are computed only when there were attempts; e.g. 3 accepted and 1
            // rejected give 75.0% and 25.0%, and a total of zero leaves both at 0.
            int total = dopInfo.getAccepted() + dopInfo.getRejected();
            double pAccepted = 0;
            double pRejected = 0;

            if (total > 0) {
                pAccepted = (dopInfo.getAccepted() * 100.0) / total;
                pRejected = (dopInfo.getRejected() * 100.0) / total;
            }

            report.append(dopInfo.getDoPHost()).append(":\n");
            report.append("   TOTAL   : ").append(total).append("\n");
            report.append("   ACCEPTED: ").append(dopInfo.getAccepted()).append(" ( ").append(round(pAccepted)).append("% )\n");
            report.append("   REJECTED: ").append(dopInfo.getRejected()).append(" ( ").append(round(pRejected)).append("% )\n");
            report.append("\n\n");
        }

        report.append("Notes:\n");
        // Both intervals are shown through getTimeString, e.g. the default 300000 ms report period
        // reads "5.0 minute(s)."
        report.append("Report interval: ").append(getTimeString(dopReportPeriod)).append("\n");
        report.append("A connection is attempted every " + getTimeString(dopPeriod) + "\n\n");

        sendAdminMessage("Directory of Places Test Report", report.toString());
    }

    private void resetDoPStats() {
        for (Enumeration e = _dops.elements(); e.hasMoreElements();) {
            DoPInfo dopInfo = (DoPInfo) e.nextElement();
            dopInfo.setAccepted(0);
            dopInfo.setRejected(0);
        }
    }

    public static String getStackTrace(Throwable t) {
        // Prints the stack trace into a StringWriter and returns it as text, for use in mail
        // bodies.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();

        return sw.toString();
    }

    public static void log(String msg) {
        // Prefixes each line with a timestamp in the form day/abbreviated month
        // hours:minutes:seconds.
        System.out.println("[" + DATE_FORMATTER.format(new Date()) + "] " + msg);
    }

    public static void abort(String msg) {
        // Logs the reason, then ends the process with status 1.
        log(msg);
        System.exit(1);
    }

    /**
     * Example: 300000 ms gives 300000/60 = 5000, then /1000.0 = 5.0, so "5.0 minute(s)."; 30000
     * gives "30.0 second(s)."; 3600000 gives "1.0 hour(s)." Because the cut-offs are 59 s and 59
     * min, 59000 ms already reads "0.98 minute(s)."
     */
    private String getTimeString(long millis) {
        if (millis < 1000) {
            return millis + "ms.";
        } else if (millis < 59000) {
            return round(millis / 1000.0) + " second(s).";
        } else if (millis < 3540000) {
            return round(millis / 60 / 1000.0) + " minute(s).";
        } else {
            return round(millis / 60 / 60 / 1000.0) + " hour(s).";
        }
    }

    private double round(double f) {
        // Truncates toward zero to two decimals instead of rounding: 66.6667 becomes 6666, then
        // 66.66.
        return ((int) (f * 100) / 100.0);
    }
    private String _serversFile = null;
    private ThreadPool _threadPool;
    private Timer _timer;
    private ConfigHandler _config;
    /**
     * Maps each server type to a Vector of its MonitoredServer objects, filled by
     * addMonitoredServer.
     */
    private Hashtable _servers;
    private Vector _admins;
    private Vector _users;
    /**
     * Maps each server type to its mlist string as understood by sendMessage.
     */
    private Hashtable _mailing;
    private Vector _dops;
    private Vector _scopes;
    private String _sender;
    /**
     * Directories currently reported as down; reads and changes happen while holding its own
     * monitor.
     */
    private Vector _downDops;
    private Date _startTime;
    private String _mailServerHost = null;
    private int _mailServerPort = DEFAULT_MAIL_PORT;
    /**
     * Set only when summary reports are enabled; stays null otherwise.
     */
    private int[] _summaryHours;
    private boolean _regReportEnabled = true;
    private boolean _stsReportEnabled = true;
    private Object _lock = new Object();
    /**
     * Number of checks started but not yet finished; changed only while holding _lock.
     */
    private int _checks = 0;
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(
            "dd/MMM HH:mm:ss");

    public static void main(String[] args) {
        ServerMonitor sm = new ServerMonitor(args);
        sm.startMonitor();

        // Keeps the main thread, and with it the JVM, alive, since the Timer's thread is a daemon.
        while (true) {
            try {
                Thread.sleep(5000);
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }
    }
}
