package edu.cyverix.utils.logger;

import core.util.SysUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The LogAdmin class is the only class in charge to initialize the different
 * loggers. After configuring the loggers we need to reset the HOT SPOT LOGGERS
 * (Using System.setOut/Error(outStream)) MUST be after creating and configuring
 * the Loggers.  The other Loggers are in charge to tell the world how
 * everything is running, and they can catch the exception only when the HotSpot
 * throws them to the loggers. The Logger Manager is waiting for exceptions,
 * messages, warnings etc from the Hot Spot Logger to catch it and then write it
 * to the other loggers.
 *
 * @see InitializationException
 * @see java.util.logging.LogManager
 * @see java.util.logging.Logger
 */
public class LogAdmin {
    public static final int DEBUG = -1;
    public static final int CONFIG = 0;
    public static final int INFO = 1;
    public static final int CONNECTION = 2;
    public static final int WARNING = 3;
    public static final int CRITICAL = 4;

    private static LogAdmin _logAdmin = null;
    //Logger Manager it allows to add other loggers or get them through their name
    private LogManager _manager;
    private Properties _props;
    protected String[] _loggers;
    // Strong references to the loggers in use, since LogManager only holds loggers weakly.
    private final List<Logger> _loggerRefs = new ArrayList<Logger>();

    // Configuration keys
    private static final String LOGGER_ENABLED_KEY = "logger.enabled";
    private static final String LOGGER_FILE_PATH_KEY = "logger.file.path";
    private static final String LOGGER_FILE_PREFIX_KEY = "logger.file.prefix";
    private static final String LOGGER_FILE_SIZE_KEY = "logger.file.size";
    private static final String LOGGER_FILE_NUMBER_KEY = "logger.file.number";

    // Constants
    private static final String FILE_LOGGER = "fileLogger";
    private static final String FILE_LOGGER_HANDLER = "java.util.logging.FileHandler";
    private static final String FILE_LOGGER_LEVEL = "ALL";
    private static final String FILE_LOGGER_FORMATTER = "edu.cyverix.utils.logger.SystemConsoleFormater";

    /**
     * When we use the default LogAdmin we can just use log4j.properties
     * to configure the logs.
     */
    private LogAdmin() throws InitializationException {
        this(new Properties());
    }

    /*
     * By default, all loggers already known to the LogManager have the level set to OFF.
     * To turn a logger on, it should be listed in the loggers property.
     */
    private LogAdmin(Properties props) throws InitializationException {
        try {
            _manager = LogManager.getLogManager();
            _props = props;
            _loggers = new String[0];

            // When disabled, _loggers stays empty. print then logs to no logger at all instead of
            // failing, as long as the singleton exists.
            if (isEnabled()) {
                System.out.println("Starting logger.");

                // Configure file logger.
                configure();

                //So I create the different loggers available in the loggers property ONLY, the _manager adds them to its internal list
                createLoggers();
                //Now I add the handler to each logger... Or we can relate a list of handles to the logMan through a corresponding handler.properties
                addHandlers();
                ///Here I set the level for each Logger, again the levels are taken from the properties.
                setLoggersLevel();
                //Here I set the formatter for each handler, the formatter is taken from the properties.
                setHandlersFormatter();
                // Set any filters.
                addFilters();

                // Redirect System Logger.
                LogPrintStream outStream = new LogPrintStream(System.out);
                System.setOut(outStream);

                LogPrintStream errStream = new LogPrintStream(System.err);
                errStream.setLevel(Level.SEVERE);
                System.setErr(errStream);

                // Configure other loggers like log4j, etc.
                // MUST be after creating and configuring the Loggers.  The other Loggers are in charge
                // to tell the word how everything is running, and they can catch the exception only
                // when the HotSpot throws them to the loggers.
                // The Logger Manager is waiting for exceptions, messages, warnings etc from the Hot Spot Logger to catch it and then write it to the other Loggers.
                configureLog4J();
            }
            else {
                System.out.println("Logger is not enabled.");
            }
        }
        catch (Throwable t) {
            // Every failure, including unchecked ones, is wrapped in InitializationException. The
            // singleton is then left unassigned, so a later getLogAdmin(...) can try again.
            throw new InitializationException(t.getMessage(), t);
        }
    }


    private void createLoggers() {
        String funcname = "LogAdmin::createLoggers: ";

        // Turn off every Logger already known to the LogManager.
        Enumeration e = _manager.getLoggerNames();
        while (e.hasMoreElements()) {
            String loggerName = (String) e.nextElement();
            // Get the logger.
            Logger logger = _manager.getLogger(loggerName);
            // getLoggerNames can list a name whose logger has since been collected, because
            // LogManager holds loggers weakly. Such an entry is skipped.
            if (logger == null) {
                // Perhaps we should "jack" with the LogManager here?  Perhaps we should
                // force it to remove this logger?
                System.out.println(funcname + "The LogManager has a Logger key called " + loggerName + " but the corresponding Logger object is null.");
                continue;
            }
            // Turn this off to start with, we will turn specific loggers on later, if needed.
            logger.setLevel(Level.OFF);
        }

        //Now I will add to the _manager my loggers
        String loggers = _props.getProperty("loggers");
        if (loggers != null && loggers.length() > 0) {
            // At this point, if FILE_LOGGER is in 'loggers', we have success.
            System.out.println(funcname + "Attempting to add the following Loggers to the LogManager's list of Loggers: " + loggers);
            // The names are not trimmed, so a space after a comma becomes part of the logger name.
            _loggers = loggers.split(",");

            //So now here I create the Loggers
            for (int i = 0; i < _loggers.length; i++) {
                Logger log = Logger.getLogger(_loggers[i]);
                if (log == null) {
                    System.out.println(funcname + "Failed to add Logger named " + _loggers[i] + " to the LogManager's list of Loggers because we cannot find it in the Java Logger factory.");
                }
                else {
                    // Without this, records would also reach the root logger's console handler and
                    // appear twice.
                    log.setUseParentHandlers(false);  //Do not use parent handler to yourself.

                    // addLogger returns false for a name that is already registered. That result
                    // is ignored here.
                    _manager.addLogger(log);
                    _loggerRefs.add(log);
                    System.out.println(funcname + "Successfully added Logger " + _loggers[i] + " to the LogManager's list of Loggers.");
                }

            }
        }
    }


    /**
     * Here we will add the handlers to the different _loggers, we read the handlers from the properties file and create the
     * handler using the reflection.
     *
     * @throws NoHandlerException
     */
    private void addHandlers() throws NoHandlerException, ClassNotFoundException, ParamsException, NoSuchMethodException, InvocationTargetException {
        try {
            //I will now create the handlers for each _loggers and I will assign it to their corresponding logger.
            for (int i = 0; i < _loggers.length; i++) {
                Logger logger = _manager.getLogger(_loggers[i]);
                //I get the list of handles as written on the properties file.
                String handlers = _props.getProperty(_loggers[i] + ".handlers");

                //Here I verify the the handlers are not empty (= null)
                if (handlers == null) {
                    // Every listed logger must declare "<name>.handlers". A missing entry aborts
                    // construction, and the NoHandlerException is wrapped by the constructor.
                    throw new NoHandlerException("No handlers found for logger " + _loggers[i]);
                }
                //I split the handler names to transform them in real objects
                String[] handlersArray = handlers.split(",");
                //here I initialize every handler for the list of handlers available in the parameters of this method.
                for (int id = 0; id < handlersArray.length; id++) {
                    //I create the class which should be instantiated.
                    Class handlerClass = Class.forName(handlersArray[id]);

                    //I check if the handler have parameters to pass to its constructor.
                    String params = _props.getProperty(handlersArray[id] + ".params");
                    Handler hndl = null;
                    if (params != null) {
                        hndl = (Handler) getInstanceWithParams(handlerClass, params);
                    }
                    else {
                        // With no params, the handler needs a public no-arg constructor.
                        hndl = (Handler) handlerClass.newInstance();
                    }
                    //the level should be the same level you set on the corresponding _loggers, this level will
                    //work as a second filter to the existing one. By default I will put ALL
                    hndl.setLevel(Level.ALL);
                    logger.addHandler(hndl);
                }
            }
        }
        catch (InstantiationException ie) {
            ie.printStackTrace();
        }
        catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }

    }

    /**
     * It is in charge to create the different filters. The Filters work as second level
     * security. A LogRecord passes through a Filter that should be assigned to a specific handler,
     * It would be able to pass through its handler or not. So between the logger and the handler we have
     * a filter. The different filters should be indicated in the handler properties.
     * So it reads the PROPERTIES that are on the HANDLER subclasses files and reflect an instance of the filter
     * and then it adds the filer to its corresponding handler on its logger using a double foor.
     *
     * @throws ClassNotFoundException
     * @throws ParamsException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    private void addFilters() throws ClassNotFoundException, ParamsException, NoSuchMethodException, InvocationTargetException {
        try {
            //I need to make sure that I apply the filters to the right handler at the rigth logger.
            //so I assign the filters following the LOGGERS step by step using a double loop
            for (int loggerIndex = 0; loggerIndex < _loggers.length; loggerIndex++) {
                //Get the Logger
                Logger logger = _manager.getLogger(_loggers[loggerIndex]);
                // Get the logger handlers:
                Handler[] handlers = logger.getHandlers();
                for (int handlerIndex = 0; handlerIndex < handlers.length; handlerIndex++) {
                    Handler handler = handlers[handlerIndex];

                    //I get the FILTER as it is indicated on the handler PROPERTY FILE.
                    String filterName = _props.getProperty(handler.getClass().getName() + ".filter");

                    //Now I verify that the filterName is not null
                    if (filterName != null) {
                        Filter filter = null;
                        //if the filterName is available (is not null) then I will try to create the instance and a new parameter filter
                        Class objectFilter = Class.forName(filterName);

                        //here I get the parameters of the filter, if they are available in the PROPERTIES FILTER FILE.
                        String params = _props.getProperty(filterName + ".params");
                        if (params != null) {
                            //Now I call the method that will create the instance of the filter with its parameters
                            filter = (Filter) getInstanceWithParams(objectFilter, params);
                        }
                        else {
                            //here since the filter has no parameters I will create an instance by default.
                            filter = (Filter) objectFilter.newInstance();
                        }
                        //Finally the handler sets the corresponding filter
                        handler.setFilter(filter);

                    }
                }
            }
        }
        catch (InstantiationException ie) {
            ie.printStackTrace();
        }
        catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
    }

    /**
     * It creates an instance of the class objectClass class and it passed the parameters
     * retrieved from the properties, like this objectFilter ~= objectFilter(param0,param1,...,paramN).
     * Here we use the reflection and we take the parameters types and values from the building parameters
     * such as params = "String justASemplestring,pattern %h%/loggerOut%g.txt,int 20000,int 6".
     *
     * @param objectClass the class we want to instantiate
     * @param params      The params for instantiate this object objectClass = objectClass (param,param1,param2,...).
     * @return a new instance of the objectClass class built with its params.
     * @throws ParamsException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    private Object getInstanceWithParams(Class objectClass, String params) throws ParamsException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException,
            IllegalArgumentException, InvocationTargetException {
        String[] paramsArray = params.split(",");
        //The parameters types
        Class[] paramsTypes = new Class[paramsArray.length];
        //The parameters values
        Object[] paramsValue = new Object[paramsArray.length];
        //I need to analyze them and create an array of types and an array of values
        //Here I take each parameter and split it using a space as delimiter (only the first one, if yes..)
        for (int i = 0; i < paramsArray.length; i++) {
            // The split is limited to 2, so only the first space separates type from value. A
            // value may contain spaces but never commas, since commas were already split on.
            String typeValue[] = paramsArray[i].split(" ", 2);
            //then if the size of the typeValue array !=2 I should throw an exception
            //because the program could not read the parameters for this file. This could
            //indicate a typing error in the properties file.
            if (typeValue.length != 2) {
                throw new ParamsException("The param " + paramsArray[i] + " for " + objectClass.getName() + " could not be parsed");
            }
            //if everything was fine, then I will take the type and the value, and I will update the arrays
            //we have just 3 types, String, int and pattern, so it would be easy to differentiate.
            String type = typeValue[0];
            if (type.equals("String")) {
                paramsTypes[i] = Class.forName("java.lang.String");
                paramsValue[i] = typeValue[1];
            }
            // Handle the int type.
            else if (type.equals("int")) {
                paramsTypes[i] = Integer.TYPE;
                // The value is boxed here but declared as Integer.TYPE. This lets getConstructor
                // match a primitive int parameter, and reflection unboxes the value when it
                // invokes. A non-numeric value throws NumberFormatException.
                paramsValue[i] = Integer.valueOf(typeValue[1]);
            }
            // Handle the pattern folder type.
            else if (type.equalsIgnoreCase("pattern")) {
                String pattern = typeValue[1];
                String value = "";
                for (int j = 0; j < pattern.length(); ++j) {
                    char ch = pattern.charAt(j);
                    if (ch == '%') {
                        // A '%' as the last character makes charAt(j+1) throw
                        // StringIndexOutOfBoundsException. Any letter other than h, t or g is
                        // dropped together with its '%'.
                        ch = pattern.charAt(++j);
                        ch = Character.toLowerCase(ch);
                        if (ch == 'h') {
                            value = value + System.getProperty("user.home");
                        }
                        else if (ch == 't') {
                            value = value + System.getProperty("java.io.tmpdir");
                        }
                        // Formatter will handle this.
                        else if (ch == 'g') {
                            // %g is kept literally because FileHandler replaces it with the
                            // generation number. For example, "%h/logs/logfile%g.log" with a count
                            // of 3 gives logfile0.log to logfile2.log.
                            value = value + "%g";
                        }
                    }
                    else if (ch == '/') {
                        // Every '/' becomes File.separator so that the lastIndexOf below finds the
                        // directory part on any platform.
                        value = value + File.separator;
                    }
                    else {
                        value = value + ch;
                    }
                }

                // The resolved value must contain a separator, or lastIndexOf returns -1 and
                // substring throws. mkdirs creates the directory up front because FileHandler does
                // not create missing parent directories.
                String dir = value.substring(0, value.lastIndexOf(File.separator));
                File directory = new File(dir);
                directory.mkdirs();

                paramsTypes[i] = Class.forName("java.lang.String");
                paramsValue[i] = value.toString();
            }
            //Unknown type.
            else {
                throw new ParamsException("Error in config file, ONLY pattern, int , and String supported");
            }
        }
        //Now I call the constructor and pass the parameters that I got and return a new instance of the objectClass.
        Constructor ct = objectClass.getConstructor(paramsTypes);
        return ct.newInstance(paramsValue);
    }

    /**
     * Here I set the level for each _loggers based on the PROPERTIES FILE.
     *
     * @throws NoLevelException if no level can be set to a _loggers.
     */
    private void setLoggersLevel() throws NoLevelException {
        Logger logger = null;
        try {
            //Here I retrieve the levels for each logger that I have.
            for (int i = 0; i < _loggers.length; i++) {
                logger = _manager.getLogger(_loggers[i]);
                //I look up the level of each logger like this: loggerName +".level" Ex. fileLogger.level = ALL
                String level = _props.getProperty(_loggers[i] + ".level");
                // If the level is null, I set the level to ALL (low levels to high levels) by default for the loggers which I added manually.
                if (level == null) {
                    logger.setLevel(Level.ALL);
                }
                else if (level.equalsIgnoreCase(Level.ALL.toString())) {
                    logger.setLevel(Level.ALL);
                }
                else if (level.equalsIgnoreCase(Level.OFF.toString())) {
                    logger.setLevel(Level.OFF);
                }
                else if (level.equalsIgnoreCase(Level.CONFIG.toString())) {
                    logger.setLevel(Level.CONFIG);
                }
                else if (level.equalsIgnoreCase(Level.FINE.toString())) {
                    logger.setLevel(Level.FINE);
                }
                else if (level.equalsIgnoreCase(Level.FINER.toString())) {
                    logger.setLevel(Level.FINER);
                }
                else if (level.equalsIgnoreCase(Level.INFO.toString())) {
                    logger.setLevel(Level.INFO);
                }
                else if (level.equalsIgnoreCase(Level.SEVERE.toString())) {
                    logger.setLevel(Level.SEVERE);
                }
                else if (level.equalsIgnoreCase(Level.WARNING.toString())) {
                    logger.setLevel(Level.WARNING);
                }
                else {
                    throw new NoLevelException("Level: " + level + " Not valid for: " + logger.getName());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new NoLevelException("No level was set for the logger: " + logger.getName());
        }

    }


    /**
     * Here I set the formatter for each handler for every _loggers that I have. So the handlers for the there loggers
     * should be the same handlers.
     */
    private void setHandlersFormatter() throws NoFormatterException {
        Handler handler = null;
        try {
            //I a have to retrieve the Handlers list from eacher _loggers
            for (int i = 0; i < _loggers.length; i++) {
                Logger logger = _manager.getLogger(_loggers[i]);
                //Here I get the array of handlers for the current logger
                Handler[] handlers = logger.getHandlers();

                //Now that I have the array of handlers I start to assign the formatter to each one.
                for (int handlerIndex = 0; handlerIndex < handlers.length; handlerIndex++) {
                    handler = handlers[handlerIndex];

                    //If a formatter is available for that handler I will use it, otherwise the handler keeps its own default formatter.
                    String formatter = _props.getProperty(handler.getClass().getName() + ".formatter");
                    if (formatter == null) {
                        System.out.println("!! WARNING no formatter found for handler: " + handler.getClass().getName() + " usgin default");
                    }
                    else {
                        //So I will create the formatter instance and finally I will attach it to its handler.
                        Formatter formatterObj = (Formatter) Class.forName(formatter).newInstance();
                        handler.setFormatter(formatterObj);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new NoFormatterException("No formatter could be set for: " + handler);
        }
    }

    /**
     * Here we can add a handler to any existing logger dynamically. The logger can be found us the
     * _loggers name, however if it does not exist we could throw a NoLoggerException
     *
     * @param loggerName the logger that should take the new handler
     * @param handler
     * @throws NoLoggerException
     */
    public void addHandler(String loggerName, Handler handler) throws NoLoggerException {
        Logger logger = _manager.getLogger(loggerName);
        if (logger == null) {
            throw new NoLoggerException("The logger " + loggerName + " has not been found in the loggManager");
        }
        Handler[] handlers = logger.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            // equals on a Handler is identity unless the handler overrides it. Re-adding the same
            // instance therefore replaces it instead of duplicating it.
            if (handlers[i].equals(handler)) {
                logger.removeHandler(handlers[i]);
                System.out.println("LogAdmin:addHandler:: removed.");
                break;
            }
        }
        // The added handler gets no level, filter or formatter from the properties. Only startup
        // applies those.
        logger.addHandler(handler);
        System.out.println("LogAdmin:addHandler:: added.");
    }

    /**
     * Here we can remove a handler to any existing logger dynamically. The logger can be found us the
     * _loggers name, however if it does not exist we could throw a NoLoggerException.
     *
     * @param loggerName the logger that should take the new handler
     * @param handler
     * @throws NoLoggerException
     */
    public void removeHandler(String loggerName, Handler handler) throws NoLoggerException {
        Logger logger = _manager.getLogger(loggerName);
        if (logger == null) {
            throw new NoLoggerException("The logger " + loggerName + "has not been found in the loggManager");
        }
        Handler[] handlers = logger.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i].equals(handler)) {
                logger.removeHandler(handlers[i]);
                System.out.println("LogAdmin:removeHandler:: removed.");
                break;
            }
        }
    }

    /**
     * Returns the names of the loggers in use.
     *
     * @return the loggers in use.
     */
    public String[] getLoggers() {
        return _loggers;
    }

    /**
     * We  pass the name of the logger and it is added dynamically to the manager (by default a logger
     * with this name would be empty, no handlers, no filters , no level) so we should add their
     * corresponding handlers using their name and the "." as separator consulting.
     *
     * @param loggerName
     * @throws InvalidParameterException (if the logger already exist)
     */
    public void addLogger(String loggerName) {
        // LogManager.getLogger returns null for a name never registered, so this rejects
        // duplicates. It has no effect on a logger created by another class.
        Logger logger = _manager.getLogger(loggerName);
        if (logger != null) {
            throw new InvalidParameterException("Logger: '" + loggerName + "' already exist can not add it twice");
        }
        logger = Logger.getLogger(loggerName);
        //a new array of loggers should be created with all the old loggers that contains now the new one
        logger.setUseParentHandlers(false);  //Do not use parent handler to yourself.

        _manager.addLogger(logger);
        _loggerRefs.add(logger);
        // The grown array gets a new reference, so the array returned earlier by getLoggers keeps
        // the old list.
        String[] loggers = new String[_loggers.length + 1];
        System.arraycopy(_loggers, 0, loggers, 0, _loggers.length);
        // The new logger keeps the level it has, typically inherited, and has no handlers until
        // addHandler is called.
        loggers[loggers.length - 1] = logger.getName();

        _loggers = loggers;
    }


    /**
     * With this method we can change the level of any logger dynamically. We just pass the name of
     * the logger and the new level (Level) whic will substitute without validation the old level
     * for this logger.
     *
     * @param loggerName the name of the logger
     * @param level      the level that could be an existing level or a self defined level.
     * @throws NoLoggerException
     */
    public void setLoggerLevel(String loggerName, Level level) throws NoLoggerException {
        Logger logger = _manager.getLogger(loggerName);
        if (logger == null) {
            throw new NoLoggerException("The logger: " + loggerName + " has not been found on the log manager");
        }
        logger.setLevel(level);
    }

    protected boolean isEnabled() {
        // Only the exact lowercase strings "true" and "yes" enable logging. A missing key means
        // disabled.
        String enabled = _props.getProperty(LOGGER_ENABLED_KEY, "false");
        if (enabled.equals("true") || enabled.equals("yes")) {
            return true;
        }
        return false;
    }

    protected String getFilePrefix() {
        // Get value from properties.
        return _props.getProperty(LOGGER_FILE_PREFIX_KEY, "logfile");
    }

    /**
     * Logging path could have variables in it like %h or %t.
     */
    protected String getFilePath() {
        // This path is parsed by getInstanceWithParams for the java.util.logging handler and by
        // configureLog4J for log4j, so both see the same %h and %t expansion.
        return _props.getProperty(LOGGER_FILE_PATH_KEY, "%h/logs");
    }

    protected int getFileSize() {
        // Default
        int defaultSize = 1024 * 1024; // 1 MB.
        // Get value from properties.
        String s = _props.getProperty(LOGGER_FILE_SIZE_KEY, String
                .valueOf(defaultSize));
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException xcp) {
            // A malformed number is reported and falls back to the 1 MB default instead of failing
            // startup.
            xcp.printStackTrace();
        }
        return defaultSize;
    }

    protected int getFileNumber() {
        // Default
        int defaultNumber = 3;
        // Get value from properties.
        String n = _props.getProperty(LOGGER_FILE_NUMBER_KEY, String
                .valueOf(defaultNumber));
        try {
            return Integer.parseInt(n);
        }
        catch (NumberFormatException xcp) {
            // A malformed count falls back to 3 files.
            xcp.printStackTrace();
        }
        return defaultNumber;
    }

    protected String getFileParams() {
        // This builds the param string parsed by getInstanceWithParams. With the defaults on Unix
        // it gives "pattern %h/logs/logfile%g.log,int 1048576,int 3".
        StringBuffer pattern = new StringBuffer("pattern ");
        pattern.append(this.getFilePath()).append(File.separator);
        pattern.append(this.getFilePrefix()).append("%g.log");
        pattern.append(",int ").append(this.getFileSize());
        pattern.append(",int ").append(this.getFileNumber());
        return pattern.toString();
    }

    /**
     * The default LogAdmin configuration: a single file logger with a FileHandler,
     * its formatter and the file parameters taken from the properties.
     */
    protected void configure() {
        // This overwrites any "loggers" and fileLogger settings from the supplied properties, so
        // only fileLogger is ever created at startup. It must run before createLoggers, which
        // reads these keys.
        _props.setProperty("loggers", FILE_LOGGER);

        _props.setProperty(FILE_LOGGER + ".level", FILE_LOGGER_LEVEL);
        _props.setProperty(FILE_LOGGER + ".handlers", FILE_LOGGER_HANDLER);

        // Formatter.
        _props.setProperty(FILE_LOGGER_HANDLER + ".formatter",
                FILE_LOGGER_FORMATTER);

        // Handler.
        _props.setProperty(FILE_LOGGER_HANDLER + ".params", this.getFileParams());
    }

    /**
     * This is where we just do anything special to tweak log4j.properties files, anything we can't do in log4j.properties.
     */
    protected void configureLog4J() {
        org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
        Enumeration<Object> appenders = rootLogger.getAllAppenders();
        while (appenders.hasMoreElements()) {
            // Get the file appender.
            org.apache.log4j.Appender appender = (org.apache.log4j.Appender) appenders.nextElement();
            if (appender instanceof org.apache.log4j.FileAppender) {
                // Configure.
                org.apache.log4j.FileAppender fileAppender = (org.apache.log4j.FileAppender) appender;

                // Get path.
                String filePath = getFilePath();
                // Only a leading %h or %t is expanded here, and '/' is kept as is. This differs
                // from the handler's pattern parsing, which expands them anywhere.
                if (filePath.startsWith("%h")) {
                    String path = System.getProperty("user.home");
                    if (!path.endsWith("/")) {
                        path += "/";
                    }
                    path += filePath.substring(2);
                    filePath = path;
                }
                else if (filePath.startsWith("%t")) {
                    String path = System.getProperty("java.io.tmpdir");
                    if (!path.endsWith("/")) {
                        path += "/";
                    }
                    path += filePath.substring(2);
                    filePath = path;
                }
                if (!filePath.endsWith("/")) {
                    filePath += "/";
                }

                // Get filename and number.
                String fileName = this.getFilePrefix() + "_ext.log";
                int fileSize = this.getFileSize();
                int fileCount = this.getFileNumber();

                // Create log file.
                File logFile = new File(filePath, fileName);

                // Set log file.
                fileAppender.setFile(logFile.getAbsolutePath());

                // Set file count and size.
                if (fileAppender instanceof org.apache.log4j.RollingFileAppender) {
                    org.apache.log4j.RollingFileAppender rollingFileAppender = (org.apache.log4j.RollingFileAppender) fileAppender;
                    rollingFileAppender.setMaximumFileSize(fileSize);
                    // log4j's backup index counts files besides the active one, so N here gives
                    // N+1 files in total. The FileHandler's count of N gives N files.
                    rollingFileAppender.setMaxBackupIndex(fileCount);
                }

                // Finish up.
                fileAppender.activateOptions();
            }
        }
    }


    /*///////////////////////////////////////////////////////////////////////*/
    /*//////////////////////////// ACCESSOR /////////////////////////////
    /*///////////////////////////////////////////////////////////////////////*/

    public static LogAdmin getDefaultLogAdmin() throws InitializationException {
        // Create if does not exist.
        if (_logAdmin == null) {
            _logAdmin = new LogAdmin();
        }
        else {
            throw new InitializationException(
                    "The LogAdmin has already been started, use getLogAdmin() instead");
        }
        return _logAdmin;
    }

    /**
     * It creates a logAdmin and a Logger out from the PROPERTY FILE.
     *
     * @param fileName the name of the property file. Put the file name
     *                 without path. It assumes that the file is in the classpath.
     */
    public static LogAdmin getLogAdmin(String fileName) throws InitializationException {
        if (fileName == null) {
            throw new NullPointerException("fileName");
        }

        // The Properties List.
        Properties props = new Properties();
        try {
            // Get the file.
            File configFile = SysUtils.locatePackagedFile(fileName);
            // The stream is never closed.
            FileInputStream in = new FileInputStream(configFile);
            // Load the properties.
            props.load(in);
        }
        catch (Exception xcp) {
            xcp.printStackTrace();
        }

        //I call the logAdmin constructor and create a new Instance to LogAdmin class with this properties.
        return getLogAdmin(props);
    }

    /**
     * Create and return the logAdmin based on the specified properties.
     *
     * @param props
     * @return
     * @throws InitializationException
     */
    public static LogAdmin getLogAdmin(Properties props) throws InitializationException {
        // Create if does not exist.
        if (_logAdmin == null) {
            _logAdmin = new LogAdmin(props);
        }
        else {
            throw new InitializationException(
                    "The LogAdmin has already been started, use getLogAdmin() instead");
        }
        return _logAdmin;
    }

    /**
     * Returns the logAdmin. Just in case that we will use it for something else besides loggers.
     *
     * @return LogAdmin instance.
     * @throws InitializationException we should start it first by: LogAdmin.getLogAdmin(logFileName).
     */
    public static LogAdmin getLogAdmin() throws InitializationException {
        if (_logAdmin == null) {
            throw new InitializationException(
                    "The LogAdmin has not been started, use getLogAdmin(String fileName) or getDefaultLogAdmin instead");
        }
        return _logAdmin;
    }


    /**
     * Here we write the MSG on the different handlers.
     * During the development we can put the level to CONFIG.
     * When the program is running it will use INFO.
     * When catching an exception it will write CRITICAL, during the development
     * we are able to view the exceptions on the screen, but when running we will use log files.
     */

    public static void println(String msg, int type) {
        print(msg + System.getProperty("line.separator"), type);
    }

    public static void println(String msg) {
        // DEBUG maps to FINER. It reaches the output only where a logger's level
        // lets FINER through.
        print(msg + System.getProperty("line.separator"), DEBUG);
    }

    public static void print(String msg) {
        print(msg, DEBUG);
    }

    /**
     * This method may not be performant there are to many procedure calls (inferCaller, getLogManager and so on).
     * We can just use the loggers directly in order to avoid these calls that slow down the process. In order to do so
     * we should have an array of loggers instead of logAdmin.
     *
     * @param msg  The message with the information
     * @param type The type, one of the LogAdmin constants (DEBUG, CONFIG, INFO, WARNING, CRITICAL).
     */
    public static void print(String msg, int type) {
        // print fails fast before any instance exists, rather than dropping the message.
        if (_logAdmin == null) {
            throw new NullPointerException("The LogAdmin has not been started, use getLogAdmin(String fileName) or getDefaultLogAdmin first");
        }
        Level level = null;
        String loggedMsg = msg;
        StackTraceElement stack = inferCaller();
        String sourceClass = stack.getClassName();
        String sourceMethod = stack.getMethodName();
        // The line number is passed as the single message parameter. A formatter sees it only if
        // the message contains a {0} placeholder.
        Integer line = stack.getLineNumber();

        switch (type) {
            case (DEBUG):
                level = Level.FINER;
                break;
            case (CONFIG):
                level = Level.CONFIG;
                break;
            case (INFO):
                level = Level.INFO;
                break;
            case (WARNING):
                level = Level.WARNING;
                break;
            case (CRITICAL):
                level = Level.SEVERE;
                break;
            default:
                level = Level.WARNING;
                loggedMsg = "!!!! ERROR: the parameter: " + type + " is not a valid type. Use the LogAdmin constats";
                break;
        }
        LogManager manager = LogManager.getLogManager();
        String[] loggers = _logAdmin._loggers;
        for (int i = 0; i < loggers.length; i++) {
            Logger logger = manager.getLogger(loggers[i]);
            // For an unknown type, the level is WARNING. The message
            // is replaced with the error text rather than the caller's text.
            logger.logp(level, sourceClass, sourceMethod, loggedMsg, line);
        }
    }

    /**
     * Here we write the exception accumulated.
     *
     * @param msg
     * @param t
     * @param type the level of this MSG, one of the LogAdmin constants (DEBUG, CONFIG, INFO, WARNING, CRITICAL)
     */
    public static void writeException(String msg, Throwable t, int type) {
        if (_logAdmin == null) {
            throw new NullPointerException("The LogAdmin has not been started, use getLogAdmin(String fileName) or getDefaultLogAdmin first");
        }
        String loggedMsg = msg;
        StackTraceElement stack = inferCaller();
        String sourceClass = stack.getClassName();
        String sourceMethod = stack.getMethodName();
        Integer line = stack.getLineNumber();
        Level level = null;
        LogManager manager = LogManager.getLogManager();
        String[] loggers = _logAdmin._loggers;
        switch (type) {
            case (DEBUG):
                level = Level.FINER;
                break;
            case (CONFIG):
                level = Level.CONFIG;
                break;
            case (INFO):
                level = Level.INFO;
                break;
            case (WARNING):
                level = Level.WARNING;
                break;
            case (CRITICAL):
                level = Level.SEVERE;
                break;
            default:
                loggedMsg = "!!!! ERROR: the parameter: " + type + " is not a valid type. Use the LogAdmin constats";
                level = Level.WARNING;
                // An unknown type is logged without the Throwable, so its stack trace is lost. The
                // level passed is WARNING.
                for (int i = 0; i < loggers.length; i++) {
                    Logger logger = manager.getLogger(loggers[i]);
                    logger.logp(level, sourceClass, sourceMethod, loggedMsg, line);
                }
                return;
        }
        for (int i = 0; i < loggers.length; i++) {
            Logger logger = manager.getLogger(loggers[i]);
            // This overload attaches the Throwable instead of the line number, so the line number
            // is only passed in the unknown-type branch above.
            logger.logp(level, sourceClass, sourceMethod, loggedMsg, t);
        }


    }

    /**
     * Returns the first stack trace element that does not belong to this class, i.e. the caller.
     * We use this to call logger.logp(level, sourceClass, sourceMethod, msg), which has
     * more information than just log(level, msg).
     */
    private static StackTraceElement inferCaller() {
        // Index 0 is inferCaller itself, so the walk starts at 1 and skips every LogAdmin frame
        // (print, println, writeException). The first other class is the caller. If LogAdmin is
        // the bottom of the stack, the index runs past the array end.
        final int TARGET_LINE = 1;
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        StackTraceElement stackElement = null;
        int n = TARGET_LINE;
        stackElement = stackTrace[n];
        // The loop compares against _logAdmin's class, so it needs the singleton to exist. print
        // and writeException check that before they call here.
        while (stackElement.getClassName().equals(_logAdmin.getClass().getName())) {
            ++n;
            stackElement = stackTrace[n];
        }
        return stackElement;
    }
}
