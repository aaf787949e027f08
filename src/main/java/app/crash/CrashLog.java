package app.crash;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import app.bga.FeedbackUtil;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Class for building crash reports and dump text.
 */
public class CrashLog {

    static final boolean DEBUG = FileLogger.debugEnabled;
    /**
     * Rolling buffer of the newest log lines, oldest first. addLogLine caps it at 320 entries and
     * appendLog reads it. It is shared by every report built in this process.
     */
    private static LinkedList<String> logLines = new LinkedList<String>();
    /**
     * Set by createReport before the XML is built. writeStack uses it as the "dllname" of frames
     * outside the com.mivilin. packages, so it must be assigned before buildReportXml runs.
     */
    private static String processName;

    /**
     * Function that takes a dump-text and appends the last lines of the log to it.
     * @param originalText Text to which the log lines should be appended.
     * @return The text with the lines appended to it.
     */
    private static String appendLog(String originalText) {
        int i;
        // The log lines are added after buildReportText has done its CRLF conversion, so they keep
        // plain "\n" endings.
        String returnValue = originalText + "\n\n" + "Last lines in our log:\n";
        synchronized (logLines) {
            for (i = 0; i < logLines.size(); i++) {
                returnValue += logLines.get(i) + "\n";
            }
        }
        return returnValue;
    }

    /**
     * Function that looks for native methods in a stack trace's elements.
     * @param callStack Pointer to am array of StackTraceElement entries to search in.
     * @return True is a native method was found in the call stack.
     */
    private static boolean hasNativeFrame(StackTraceElement[] callStack) {
        int i;
        // An empty stack has no native frame and yields false.
        for (i = 0; i < callStack.length; i++) {
            if (callStack[i].isNativeMethod()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a text representation of the threads information to a StringBuilder object. An optional
     * exception's information will also be appended to the text if a pointer to an exception object
     * is passed as the 2nd parameter.
     * @param result StringBuilder to append the thread's information to.
     * @param thread Thread whose data is to be appended.
     * @param extraData An optional exception object's data. Can be NULL if there isn't any exception.
     */
    private static void appendThreadInfo(StringBuilder result, Thread thread, Exception extraData) {
        StackTraceElement[] callStack;
        int i;

        result.append("Thread id: " + Long.toString(thread.getId()) + " thread name: " + thread.getName() + "\n");
        if (null != extraData) {
            result.append("Exception: " + extraData.toString() + "\n");
        }
        // With an exception, the frames come from where it was thrown. For the crashed thread,
        // getStackTrace would instead show this reporting code, since createReport runs on that
        // thread.
        if (null == extraData) {
            callStack = thread.getStackTrace();
        } else {
            callStack = extraData.getStackTrace();
        }
        // An empty stack writes no header, but the blank lines below still separate the threads.
        if (callStack.length > 0) {
            result.append("\nStack trace: \n");
            for (i = 0; i < callStack.length; i++) {
                StackTraceElement element = callStack[i];
                result.append(formatMethod(element) + " " + formatLocation(element) + "\n");
            }
        }
        result.append("\n\n");
    }

    /**
     * "Low-level" function that writes a key-value pair to an XmlSerializer object.
     * @param serializer XmlSerializer to serialize the data to.
     * @param key Key of the key-value pair.
     * @param value Value data of the key-value pair.
     * @throws IOException If problems arise while trying to write to the supplied XmlSerializer object.
     */
    static void writeTextTag(XmlSerializer serializer, String key, String value) throws IOException {
        // A null key or value writes nothing, not even an empty element. An empty string still
        // writes an element, as for "minidumperrorcode".
        if (null != key && null != value) {
            serializer.startTag(null, key);
            serializer.text(value);
            serializer.endTag(null, key);
        }
    }

    /**
     * Creates a text representation out of the given thread list. If additional user data has been
     * supplied, then that will also be appended to the returned string.
     * @param threads List of threads to return the data of.
     * @param userData Additional text to append to the data.
     * @return The built crash report.
     */
    private static String buildReportText(ArrayList<ThreadInfo> threads, String userData) {
        StringBuilder result = new StringBuilder();

        //Run through all the threads and build a text representation of the stack traces.
        for (ThreadInfo curThread : threads) {
            appendThreadInfo(result, curThread.getThread(), curThread.getException());
        }

        if (null != userData) {
            //Append the additional text about the crash.
            result.append("\n\n");
            result.append(userData);
        }

        // Turns every "\n" into "\r\n". Text that already had "\r\n" would become "\r\r\n", so the
        // second replace collapses that. For example, "a\r\nb" becomes "a\r\r\nb", then "a\r\nb".
        return result.toString().replace("\n", "\r\n").replace("\r\r", "\r");
    }

    /**
     * Creates an XML representation of a crash report.
     * @param crashInfo CrashInfo object describing the data of the crash.
     * @param threads ArrayList of threads containing the callstacks of the supplied crash.
     * @return The built crash report.
     * @throws IOException
     * @throws XmlPullParserException
     */
    private static String buildReportXml(CrashInfo crashInfo, ArrayList<ThreadInfo> threads) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory;
        XmlSerializer serializer;
        StringWriter result = new StringWriter();

        //Create a new XML serializer.
        factory = XmlPullParserFactory.newInstance("org.kxml2.io.KXmlParser,org.kxml2.io.KXmlSerializer", null);
        serializer = factory.newSerializer();
        serializer.setOutput(result);
        // The output is a String, so the declared encoding is only a label. No bytes are encoded
        // here.
        serializer.startDocument("ISO-8859-1", null);

        //Include the XML encoding and crashlog-tags at the beginning.
        serializer.startTag(null, "crashlog");
        //Write the exception time.
        writeWhen(serializer);
        //Write data from the supplied crashInfo object.
        crashInfo.writeUser(serializer);
        // The child order is when, user, product, os, custom, dump, then one thread element per
        // entry. writeDump needs the dump name and size that createReport sets before calling
        // this.
        crashInfo.writeProduct(serializer);
        crashInfo.writeOs(serializer);
        crashInfo.writeCustom(serializer);
        crashInfo.writeDump(serializer);
        //Run through all the threads and write their callstacks into the XML.
        for (ThreadInfo threadInfo : threads) {
            writeThread(serializer, threadInfo.getThread(), threadInfo.getException());
        }

        serializer.endTag(null, "crashlog");
        serializer.endDocument();
        return result.toString();
    }

    private static String formatLocation(StackTraceElement position) {
        String result = "";
        // Without a file name the result is empty, even if a line number is known.
        if (null != position && null != position.getFileName()) {
            result = position.getFileName();
            // Non-positive line numbers mark an unknown or native line and are left out. This
            // gives "Foo.java:42" or just "Foo.java".
            if (0 < position.getLineNumber()) {
                result += ":" + Integer.toString(position.getLineNumber());
            }
        }
        return result;
    }

    private static String formatMethod(StackTraceElement position) {
        if (null == position) {
            return "";
        }
        // For example, "java.lang.Thread.run".
        return position.getClassName() + "." + position.getMethodName();
    }

    /**
     * Function that creates a crash report out of the latest logs and current data.
     * @param crashInfo CrashInfo object describing the data to be saved.
     * @param exception Exception that caused the crash.
     * @return A CrashReport object containing the report data, or null on failure.
     */
    public static CrashReport createReport(CrashInfo crashInfo, Exception exception) {
        // The order matters: processName is needed by writeStack, and the text is built first
        // because its length and name go into the XML. Any exception, including a null exception
        // argument reaching collectThreads, makes this return null, so callers must handle null.
        String xml, text;

        try {
            processName = crashInfo.getProcessName();

            //Collect threads of the currently running process into the list.
            ArrayList<ThreadInfo> threads = collectThreads(exception);

            //Build a text version of the report and append the lines from the log to it.
            text = appendLog(buildReportText(threads, crashInfo.getUserName()));
            //Update the crashInfo object with the dump's data.
            crashInfo.setDumpSize(text.length());
            crashInfo.setDumpName("dump.txt");

            //Build an XML version of the report.
            xml = buildReportXml(crashInfo, threads);

            //Return a new CrashReport object with the built data.
            return new CrashReport(xml, text);
        } catch (Exception exception2) {
            if (DEBUG) {
                exception2.printStackTrace();
            }

            return null;
        }
    }

    private static ArrayList<ThreadInfo> collectThreads(Exception exception) {
        ArrayList<ThreadInfo> threads = new ArrayList<ThreadInfo>();
        long crashedThreadID = Thread.currentThread().getId();
        Thread curThread;

        //Always list the crashed thread's call stack first.
        threads.add(new ThreadInfo(Thread.currentThread(), exception));
        // When the exception's stack holds a native frame, only the crashed thread is reported.
        if (false == hasNativeFrame(exception.getStackTrace())) {
            //If the crash didn't happen in a native method, then we take a snapshot of the
            //stack traces of ALL the threads of the current process.
            Map<Thread, StackTraceElement[]> allStacks = Thread.getAllStackTraces();
            // getAllStackTraces includes the current thread, so it is skipped by ID to keep it
            // listed exactly once, first. The other threads follow the map's iteration order,
            // which is unspecified.
            for (Thread curKey : allStacks.keySet()) {
                curThread = curKey;
                if (null != curThread && crashedThreadID != curThread.getId()) {
                    //Add non-crashed threads to the list.
                    threads.add(new ThreadInfo(curThread, null));
                }
            }
        }
        return threads;
    }

    /**
     * Function that adds the supplied log-line to the lines of the log data. Only the newest
     * log lines are stored by this function.
     * @param logLine Line to store.
     */
    public static void addLogLine(String logLine) {
        // Drops the oldest lines before appending, so the buffer never holds more than 320.
        synchronized (logLines) {
            while (320 <= logLines.size()) {
                logLines.removeFirst();
            }
            logLines.addLast(logLine);
        }
    }

    /**
     * Function handling the currently pending report; the report itself is not used.
     */
    public static void clearPending(CrashReport report) {
        try {
            // The report argument is ignored. Failures are swallowed and only printed when
            // debugging is enabled.
            FeedbackUtil.sendFeedbackWithLogs(false);
        } catch (Exception exception) {
            if (DEBUG) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Function that writes a list of a thread's call stack into the XML serializer.
     * @param serializer XMLSerializer object to add the call stack into.
     * @param callStack Array of StackTraceElement objects describing the call stack.
     * @throws IOException
     */
    public static void writeStack(XmlSerializer serializer, StackTraceElement[] callStack) throws IOException {
        int i;
        boolean isGuardianFunc;
        String curLine, curClass, curFunc;
        int posSep;

        serializer.startTag(null, "stack");
        //Run through the functions on the crashed thread's call stack and record
        //them to the XML serializer.
        for (i = 0; i < callStack.length; i ++) {
            serializer.startTag(null, "stackitem");
            curFunc = formatMethod(callStack[i]);
            writeTextTag(serializer, "fnname", curFunc);
            //Determine whether the current call stack entry is a Guardian one.
            curClass = callStack[i].getClassName();
            // A frame counts as Guardian only if both the class and "class.method" start with
            // com.mivilin.; a null value also counts. Such frames are labelled "mivilin.exe", and
            // all others get processName.
            isGuardianFunc = (null == curClass || curClass.startsWith("com.mivilin."))
                              && (null == curFunc || curFunc.startsWith("com.mivilin."));
            writeTextTag(serializer, "dllname", isGuardianFunc ? "mivilin.exe" : processName);
            curLine = formatLocation(callStack[i]);
            // There is no "reladdr" element when the frame has no file name.
            if (null != curLine && 0 < curLine.length()) {
                if (!isGuardianFunc) {
                    //Entries outside Guardian are reported with the file name only.
                    posSep = curLine.indexOf(':');
                    // Frames outside Guardian lose their line number, so "Foo.java:42" becomes
                    // "Foo.java". The check requires posSep > 0, so a string starting with ':' is
                    // kept whole.
                    if (0 < posSep) {
                        curLine = curLine.substring(0, posSep);
                    }
                }
                writeTextTag(serializer, "reladdr", curLine);
            }
            serializer.endTag(null, "stackitem");
        }
        serializer.endTag(null, "stack");
    }

    /**
     * Function that writes a thread's name and its call stack into the supplied XML serializer.
     * @param serializer XMLSerializer object to write the data to.
     * @param curThread Thread object to add to the XML.
     * @throws IOException
     */
    private static void writeThread(XmlSerializer serializer, Thread curThread, Exception extraData) throws IOException {
        serializer.startTag(null, "thread");
        if (null != extraData) {
            writeTextTag(serializer, "exception", extraData.toString());
            // A hash of the exception text in hex, so identical texts give identical codes. A hash
            // of 255 gives "0xff", and negative hashes give eight hex digits.
            writeTextTag(serializer, "exceptioncode", "0x" + Integer.toHexString(extraData.toString().hashCode()));
        }
        //Record the current thread's ID.
        writeTextTag(serializer, "threadid", Long.toString(curThread.getId()));
        //Record the current thread's name.
        writeTextTag(serializer, "threadname", curThread.getName());
        //Write the current thread's call stack into the serializer.
        writeStack(serializer, (null == extraData) ? curThread.getStackTrace() : extraData.getStackTrace());
        serializer.endTag(null, "thread");
    }

    /**
     * Function that writes the current date and time into the given XML serializer.
     * @param serializer XMLSerializer to write the current date and time to.
     * @throws IOException
     */
    private static void writeWhen(XmlSerializer serializer) throws IOException {
        // One Date is used for both fields so the date and time agree. Both are formatted in the
        // default time zone.
        final Date date = new Date();

        //<when>
        serializer.startTag(null, "when");
            //<date>
            writeTextTag(serializer, "date", new SimpleDateFormat("yyyy-MM-dd").format(date));
            //</date>
            //<time>
            writeTextTag(serializer, "time", new SimpleDateFormat("HH:mm:ss").format(date));
            //</time>
        serializer.endTag(null, "when");
        //</when>
    }

    /**
     * Helper class for storing crash report data (XML and dump text).
     */
    public static class CrashReport implements Serializable {

        /**
         * The report is Serializable so it can travel as an Intent extra from CrashReporter to
         * CrashActivity.showCrash.
         */
        public String xml;
        public String text;

        CrashReport(String _xml, String _text) {
            xml = _xml;
            text = _text;
        }

    } //class CrashReport

}
