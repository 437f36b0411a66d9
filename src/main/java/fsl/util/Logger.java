package fsl.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * This class provides a simple interface to which objects can log messages
 * about bugs, debugging output, questionable situations, verbose information
 * and usage, as well as significant events, for later analysis.
 *
 * Which message types are logged to which destination can be configured
 * through the following properties:  "fxc.log.stderr" lists the types that
 * are logged to standard error; "fxc.log.file" lists the types that are
 * logged to the main log file; and "fxc.log.individual" lists the types that
 * are logged to individual per-type log files.  Items in the property values
 * are to be separated by commas, and may be any or all of the following:
 * bug debug problem verbose usage event, in any position, regardless of case,
 * and duplicate entries are ignored.  By default, all types are logged to
 * standard error and to the main log file, and none to individual log files.
 * Log files are only created if a log directory is given.
 *
 * Each log message written to a file is preceded by the time (in GMT) at
 * which it was logged; messages other than usage messages also name the
 * class and method within which they were logged.  If an exception is
 * supplied, its stack trace is logged as well.  Log file names consist of the
 * base name followed by the date and time of initialization; individual log
 * files are placed in subdirectories named after the message type.
 */
public class Logger
{
    // Private static constants:
    private static final int BUG = 0;
    private static final int DEBUG = 1;
    private static final int PROBLEM = 2;
    private static final int VERBOSE = 3;
    private static final int USAGE = 4;
    private static final int EVENT = 5;
    private static final int TYPE_COUNT = 6;
    private static final String TYPE_NAMES[] =
    {
        "BUG", "DEBUG", "PROBLEM", "VERBOSE", "USAGE", "EVENT"
    };
    private static final String NEWLINE_STRING =
        System.getProperty("os.name").indexOf("Windows") != -1 ? "\r\n" : "\n";

    // Private static variables:
    private static String fileName = null;
    private static String[] individualFileNames = new String[TYPE_COUNT];
    private static String logDir = null;
    private static boolean enabled = true;
    private static boolean stderrLogging[] = new boolean[TYPE_COUNT];
    private static boolean fileLogging[] = null;
    private static boolean individualLogging[] = null;
    private static boolean initialized = false;
    private static PrintStream out = null;
    private static PrintStream individualOut[] = new PrintStream[TYPE_COUNT];
    private static Object lock = new Object();

    // Public static methods:

    /**
     * Method initialize() specifies a base name for the log file(s) to be
     * created (for inclusion in the name(s)), using the default log directory
     * and specifying that all log types are written to stderr unless the
     * corresponding property says otherwise.
     *
     * The provided base name is followed by a date and time so the caller
     * should not worry about a file name conflict arising from the same name
     * having been used before.
     */
    public static void initialize(String baseName)
    {
        initialize(baseName,
                   System.getProperty("fxc.home", "../..") + "/fsl/data/logs",
                   null);
    }

    /**
     * Method initialize() specifies a base name for the log file(s) to be
     * created (for inclusion in the name(s)) and the directory in which they
     * are to be placed (if null then no log files are created), specifying
     * that all log types are written to stderr unless the corresponding
     * property says otherwise.
     *
     * The provided base name is followed by a date and time so the caller
     * should not worry about a file name conflict arising from the same name
     * having been used before.
     */
    public static void initialize(String baseName, String logDir)
    {
        initialize(baseName, logDir, null);
    }

    /**
     * Method initialize() specifies a base name for the log file(s) to be
     * created (for inclusion in the name(s)), the directory in which they are
     * to be placed (if null then no log files are created), and the default
     * value for the standard error log types string (if null then all log
     * types are written to stderr).
     *
     * The provided base name is followed by a date and time so the caller
     * should not worry about a file name conflict arising from the same name
     * having been used before.
     */
    public static void initialize(String baseName, String logDir,
                                  String stderrDefault)
    {
        synchronized (lock)
        {
            if (logDir != null)
            {
                fileLogging = new boolean[TYPE_COUNT];
                individualLogging = new boolean[TYPE_COUNT];
            }
            for (int i = 0; i < (logDir != null ? 3 : 1); i++)
            {
                String propertyName = (i == 0 ? "fxc.log.stderr"
                                             : (i == 1 ? "fxc.log.file"
                                                       : "fxc.log.individual"));
                String defaultValue = (i < 2 ? (i == 0 && stderrDefault != null
                                               ? stderrDefault
                                               : "bug,debug,problem,verbose,"
                                                 + "usage,event")
                                            : "");
                boolean arrayToSet[] = (i == 0 ? stderrLogging
                                              : (i == 1 ? fileLogging
                                                        : individualLogging));
                String value = System.getProperty(propertyName, defaultValue);
                value = value.trim().toLowerCase();
                StringTokenizer stringTokenizer = new StringTokenizer(value,
                                                                      ",");
                while (stringTokenizer.hasMoreTokens())
                {
                    String token = stringTokenizer.nextToken().trim();
                    token = token.toLowerCase();
                    if (token.equals("bug"))
                    {
                        arrayToSet[BUG] = true;
                    }
                    else if (token.equals("debug"))
                    {
                        arrayToSet[DEBUG] = true;
                    }
                    else if (token.equals("problem"))
                    {
                        arrayToSet[PROBLEM] = true;
                    }
                    else if (token.equals("verbose"))
                    {
                        arrayToSet[VERBOSE] = true;
                    }
                    else if (token.equals("usage"))
                    {
                        arrayToSet[USAGE] = true;
                    }
                    else if (token.equals("event"))
                    {
                        arrayToSet[EVENT] = true;
                    }
                }
            }
            Logger.logDir = logDir;
            if (logDir != null)
            {
                // Construct the name(s) of the log file(s):  The main one is
                // the specified base name, followed by the current time; the
                // individual ones are constructed as the main one, but placed
                // in a directory bearing the name of the message type.
                GregorianCalendar currentTime = new GregorianCalendar();
                currentTime.setTimeZone(TimeZone.getTimeZone("GMT"));
                String asStringified
                    =   baseName
                      + "_"
                      +  currentTime.get(Calendar.YEAR)
                      + "-"
                      + convertToString(currentTime.get(Calendar.MONTH) + 1, 2)
                      + "-"
                      + convertToString(currentTime.get(Calendar.DATE), 2)
                      + "_"
                      + convertToString(currentTime.get(Calendar.HOUR_OF_DAY),
                                        2)
                      + "."
                      + convertToString(currentTime.get(Calendar.MINUTE), 2)
                      + "."
                      + convertToString(currentTime.get(Calendar.SECOND), 2)
                      + "."
                      + convertToString(currentTime.get(Calendar.MILLISECOND),
                                        3)
                      + ".txt";
                fileName = logDir + "/" + asStringified;
                for (int i = 0; i < individualFileNames.length; i++)
                {
                    if (   individualLogging != null
                        && individualLogging[i] == true)
                    {
                        individualFileNames[i]
                            = logDir + "/" + TYPE_NAMES[i] + "/"
                              + asStringified;
                    }
                }
            }
            initialize();
        }
    }

    /**
     * Returns a boolean that is true if and only if logging is currently
     * enabled.
     */
    public static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Sets whether or not logging is enabled.  If it is being turned on and
     * the logger is not initialized, then the log file(s) are created.  In
     * either case, a message labeled as an event is logged to record the
     * change.
     */
    public static void setEnabled(boolean enabledValue)
    {
        synchronized (lock)
        {
            if (enabledValue == false)
            {
                log(EVENT, "Logging has been disabled.", null);
            }
            enabled = enabledValue;
            if (enabledValue == true)
            {
                if (initialized == false)
                {
                    initialize();
                }
                log(EVENT, "Logging has been enabled.", null);
            }
        }
    }

    /**
     * Method disableAndPurge() stops the logging and closes and deletes the
     * existing log file(s).
     */
    public static void disableAndPurge()
    {
        synchronized (lock)
        {
            enabled = false;
            purge();
        }
    }

    /**
     * Method logBug() logs a message about a bug, along with the stack trace
     * of the supplied exception (if any).
     */
    public static void logBug(String message, Exception exception)
    {
        log(BUG, message, exception);
    }

    /**
     * Method logDebug() logs a message for the purpose of debugging.
     */
    public static void logDebug(String message)
    {
        log(DEBUG, message, null);
    }

    /**
     * Method logProblem() logs a problem with trying to perform an operation;
     * this is intended to capture user errors, where the problems were due to
     * the environment or the user and not the software's bugs.
     */
    public static void logProblem(String message)
    {
        log(PROBLEM, message, null);
    }

    /**
     * Method logVerbose() logs a miscellaneous message that may be worth
     * observing.
     */
    public static void logVerbose(String message)
    {
        log(VERBOSE, message, null);
    }

    /**
     * Method logEvent() logs a significant, normal occurrence in the execution
     * of the program.
     */
    public static void logEvent(String message)
    {
        log(EVENT, message, null);
    }

    /**
     * Method logUsage() logs a usage message giving the product key, the
     * number of frames, the scale and whether the source was local or remote.
     */
    public static void logUsage(long key, int framesAvailable, String scale,
                                boolean catalogHit)
    {
        String forLog =   "key=" + key
                        + " frames=" + framesAvailable
                        + " scale=" + scale
                        + " source=" + (catalogHit ? "local" : "remote");
        log(USAGE, forLog, null);
    }

    /**
     * Method logThreadStackTraceDump() logs the current stack trace for each
     * thread running throughout the JVM (i.e. the system, not just the thread
     * invoking this method).
     */
    public static void logThreadStackTraceDump()
    {
        Map stackTraceMap = Thread.getAllStackTraces();
        Iterator iter = stackTraceMap.keySet().iterator();
        StringBuffer bufferedLog = new StringBuffer();
        bufferedLog.append("THREAD STACK TRACE DUMP:" + NEWLINE_STRING);
        while (iter.hasNext())
        {
            Thread currentThread = (Thread) iter.next();
            bufferedLog.append(NEWLINE_STRING + currentThread.getName() + " ("
                               + currentThread.getThreadGroup().getName() + "): ID = "
                               + currentThread.getId() + ", priority = "
                               + currentThread.getPriority() + ", state = "
                               + currentThread.getState() + NEWLINE_STRING);
            StackTraceElement[] trace
                = (StackTraceElement[]) stackTraceMap.get(currentThread);
            if (trace != null)
            {
                for (int i = 0; i < trace.length; i++)
                {
                    bufferedLog.append("\t" + trace[i] + NEWLINE_STRING);
                }
            }
            else
            {
                bufferedLog.append("(no stack trace info)" + NEWLINE_STRING);
            }
        }
        log(DEBUG, bufferedLog.toString(), null);
    }

    // Private static methods:

    /**
     * Method initialize() is the workhorse that initializes for logging (using
     * the values already set by other methods that call initialize()):  It
     * attempts to create the directory into which the logging files will be
     * placed and also attempts to create the log file(s) into which logged
     * messages will be written, modifying permissions where necessary.
     */
    private static void initialize()
    {
        initialized = true;
        if (logDir == null)
        {
            return;
        }
        try
        {
            new File(logDir).mkdir();
        }
        catch (Exception e)
        {
            // No big deal.
        }
        for (int i = 0; i < individualFileNames.length; i++)
        {
            if (individualFileNames[i] != null)
            {
                try
                {
                    new File(logDir + "/" + TYPE_NAMES[i]).mkdir();
                }
                catch (Exception e)
                {
                    // No big deal.
                }
            }
        }
        try
        {
            out = new PrintStream(new FileOutputStream(fileName), true);
        }
        catch (Exception e)
        {
            out = null;
        }
        if (out == null)
        {
            try
            {
                Runtime.getRuntime().exec("chmod 775 " + logDir).waitFor();
                out = new PrintStream(new FileOutputStream(fileName), true);
            }
            catch (Exception e)
            {
                System.err.println("WARNING:  The log file \"" + fileName
                                   + "\" could "
                                   + "not be created, and therefore no "
                                   + "logging to the main log file will be "
                                   + "done.  The problem is: " + e);
                out = null;
            }
        }
        for (int i = 0; i < individualFileNames.length; i++)
        {
            if (individualFileNames[i] != null)
            {
                try
                {
                    individualOut[i]
                        = new PrintStream(new FileOutputStream(individualFileNames[i]),
                                          true);
                }
                catch (Exception e)
                {
                    individualOut[i] = null;
                }
                if (individualOut[i] == null)
                {
                    try
                    {
                        Runtime.getRuntime().exec("chmod 775 " + logDir + "/"
                                                  + TYPE_NAMES[i]).waitFor();
                        individualOut[i]
                            = new PrintStream(new FileOutputStream(individualFileNames[i]),
                                              true);
                    }
                    catch (Exception e)
                    {
                        System.err.println("WARNING:  The log file \""
                                           + individualFileNames[i] + "\" could "
                                           + "not be created, and therefore no "
                                           + "logging to the individual log "
                                           + "file for " + TYPE_NAMES[i] + " "
                                           + "messages will be done.  The "
                                           + "problem is: " + e);
                        individualOut[i] = null;
                    }
                }
            }
        }
    }

    /**
     * Method purge() closes and deletes existing log file(s).  This
     * effectively removes all logging from the most recent call to
     * initialize().
     */
    private static void purge()
    {
        if (out != null)
        {
            out.close();
        }
        out = null;
        if (fileName != null)
        {
            try
            {
                new File(fileName).delete();
            }
            catch (Exception e)
            {
                // Never mind.
            }
        }
        for (int i = 0; i < individualFileNames.length; i++)
        {
            if (individualOut[i] != null)
            {
                individualOut[i].close();
            }
            individualOut[i] = null;
            if (individualFileNames[i] != null)
            {
                try
                {
                    new File(individualFileNames[i]).delete();
                }
                catch (Exception e)
                {
                    // Never mind.
                }
            }
        }

        initialized = false;
    }

    /**
     * Method log() is the private method to which all of the other public
     * methods of this class funnel their requests to log messages; it is where
     * the work is done (specifically writing the log information to stderr
     * and the produced files).  If the logging is disabled, then only the
     * stack trace of the exception, if one was provided, is printed to
     * stderr.
     */
    private static void log(int type, String message, Exception e)
    {
        if (enabled == false)
        {
            if (e != null)
            {
                e.printStackTrace(System.err);
            }
            return;
        }
        if (initialized == false)
        {
            System.err.println("Logger.log(): Log file has not yet been "
                               + "initialized!");
            return;
        }
        synchronized (lock)
        {
            String entryToLog = null;
            if (type == USAGE)
            {
                entryToLog = "USAGE: " + message;
            }
            else
            {
                entryToLog = TYPE_NAMES[type] + ": "
                             + getInvokingClassAndMethod() + ": " + message;
            }

            // Write the entry to stderr if requested; the time is only
            // included when no log files are in use.
            String currentTime = getCurrentTime();
            if (stderrLogging[type] == true)
            {
                System.err.println((fileLogging != null
                                    || individualLogging != null
                                   ? "" : currentTime + " ")
                                   + entryToLog);
            }
            if (e != null)
            {
                // This will almost always be a "bug"-type message.
                e.printStackTrace(System.err);
            }
            System.err.flush();
            // If the main log file is supposed to be written to, ensure that we
            // have a valid file in which to write (and if so, do so).
            if (fileLogging != null && fileLogging[type] == true)
            {
                if (out != null)
                {
                    out.println(currentTime + " " + entryToLog);
                    if (e != null)
                    {
                        e.printStackTrace(out);
                    }
                }
                else
                {
                    System.err.println("Logger.log(): Cannot write "
                                       + "message to main log file!");
                }
            }
            // If this type is supposed to be written to its own individual
            // file, then do so (doing the same to be sure that the file is
            // valid along the way).
            if (individualLogging != null && individualLogging[type] == true)
            {
                if (individualOut[type] != null)
                {
                    individualOut[type].println(currentTime + " " + entryToLog);
                    if (e != null)
                    {
                        e.printStackTrace(individualOut[type]);
                    }
                }
                else
                {
                    System.err.println("Logger.log(): Cannot write "
                                       + TYPE_NAMES[type] + " message to "
                                       + "individual log file!");
                }
            }
        }
    }

    /**
     * Method getInvokingClassAndMethod() returns a string naming the class
     * and method that invoked the method from which this method is invoked;
     * thus, the only use of this method that will make any sense is if you
     * invoke it from within a method of interest.
     */
    private static String getInvokingClassAndMethod()
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        new Throwable().printStackTrace(printWriter);
        printWriter.flush();
        StringTokenizer stringTokenizer
            = new StringTokenizer(stringWriter.toString());
        final int CLASS_FACING_STACK_FRAME_LINE = 8;
        for (int i = 0; i < CLASS_FACING_STACK_FRAME_LINE; i++)
        {
            String nextToken = stringTokenizer.nextToken();
            // Account for the possibility that the method facing the class
            // that invoked this method has been JIT-compiled.
            if (nextToken.endsWith("ompiled"))
            {
                i--;
            }
        }
        String desiredToken = stringTokenizer.nextToken();
        int index = desiredToken.indexOf('(');
        if (index == -1)
        {
            return "(UNKNOWN METHOD)";
        }
        desiredToken = desiredToken.substring(0, index);
        stringTokenizer = new StringTokenizer(desiredToken, ".");
        boolean passedClass = false;
        StringBuffer longNameBuf = new StringBuffer();
        while (stringTokenizer.hasMoreTokens())
        {
            if (passedClass)
            {
                // This should be the method name.
                longNameBuf.append("." + stringTokenizer.nextToken());
            }
            else
            {
                // It might be a component of a fully-qualified class name, OR
                // it could be the class name itself, if that class is a nested
                // class.
                String token = stringTokenizer.nextToken();
                // Assume a convention that class names (or any object names)
                // should begin with a capital letter, and use that to
                // distinguish them from package names (which don't).
                if (Character.isUpperCase(token.charAt(0)))
                {
                    // We passed the class name without knowing it.
                    passedClass = true;
                    longNameBuf.append(token);
                }
            }
        }
        return longNameBuf.toString() + "()";
    }

    /**
     * Method getCurrentTime() returns a string indicating the current time.
     */
    private static String getCurrentTime()
    {
        String result = "";

        GregorianCalendar currentTime = new GregorianCalendar();
        currentTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        result += convertToString(currentTime.get(Calendar.HOUR_OF_DAY), 2) + ":"
                  + convertToString(currentTime.get(Calendar.MINUTE), 2) + ":"
                  + convertToString(currentTime.get(Calendar.SECOND), 2)
                  + "."
                  + convertToString(currentTime.get(Calendar.MILLISECOND), 3);
        return result;
    }

    /**
     * Method convertToString(), given an integer and the number of places into
     * which it should be padded (2 to 4), returns the string representation
     * of the integer, padded on the left with the necessary zeros to fill out
     * the requested number of places; for any other number of places, an
     * error is printed and null is returned.
     */
    private static String convertToString(int numberToPad, int desiredPlaces){
        if (desiredPlaces == 2)
        {
            return (numberToPad < 10 ? "0" : "") + numberToPad;
        }
        else if (desiredPlaces == 3)
        {
            return (numberToPad < 10 ? "00" : (numberToPad < 100 ? "0" : ""))
                   + numberToPad;
        }
        else if (desiredPlaces == 4)
        {
            return (numberToPad < 10 ? "000" : (numberToPad < 100 ? "00" :
                         (numberToPad < 1000 ? "0" : ""))) + numberToPad;
        }
        else
        {
            System.err.println("Logger.padWithZeros(): bad number of places "
                               + desiredPlaces + ".");
        }
        return null;
    }

    // Constructor:

    /**
     * Private constructor prevents instantiation.
     */
    private Logger()
    { }

}
