/*
 * Routes log messages from per-tag TagLogger objects through one synchronized log method on a
 * shared singleton. That method filters each message by level and formats it as a timestamped
 * entry. It then sends the entry to a daily text file, to Android logcat, to a crash-log line
 * buffer and to an optional listener. log calls openLogFile each time, which picks a per-day file
 * under the external directory (or its Logs subfolder under scoped storage), reopens the writer
 * when the day changes and rechecks at most every five seconds while active. Static flags are
 * global state read on every call, and failures caught while opening or writing clear
 * fileLoggingAllowed, which stops file output until setFileLoggingAllowed is called.
 */
package com.mivilin.ignition.android.util;

import android.os.Environment;
import android.util.Log;

import app.controller.MainController;
import app.crash.CrashLog;
import app.errors.LogListener;
import app.filetransfer.MediaStoreFileSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileLogger {
	
	/**
	 * The relation between the log level and the logcat level is this:
	 * ERROR --> error
	 * WARNING --> warning
	 * INFO --> info
	 * DEBUG --> debug
	 * VERBOSE (aka. TRACE) --> verbose
	 */
	public static int ZONE_S = 8;
    public static int ZONE_T = 9;
    public static int ZONE_Q = 10;
    public static int ZONE_R = 11;
    public static int ZONE_P = 5;
    public static int ZONE_M = 6;
    public static int ZONE_N = 7;
    public static int ZONE_A = 22;
    public static int ZONE_B = 21;
    public static int ZONE_Z = 17;
    public static int ZONE_X = 19;
    public static int ZONE_Y = 16;
    public static int ZONE_V = 15;
    public static int ZONE_U = 14;
    public static int ZONE_W = 18;
    public static int ZONE_K = 12;
	/**
	 * The arithmetic sum 10 + 11 + 6 + 7 = 34 of four zone values, taken from the non-final fields
	 * as they stand at class initialization.
	 */
	public static int ZONE_ALL = 0
        + ZONE_Q
        + ZONE_R
        + ZONE_M
        + ZONE_N;
	// zones value that is not listed in the message
	public static int defaultZones;
    /**
     * Equals INFO (2); log uses it as the threshold when the console is off or the level is INFO
     * or lower in priority.
     */
    private static int defaultLevel = 2;
	private static final String TAG = "MiviLin";
	/**
	 * Indexed directly by the level constants 0..4, so log needs a level in that range to build
	 * its entry.
	 */
	private static final String[] LEVEL_NAMES = { "ERROR", "WARNING", "INFO", "DEBUG", "TRACE/VERBOSE" };
	public static final int ERROR = 0;
	public static final int INFO = 2;
	public static final int DEBUG = 3;
    public static final int WARNING = 1;
    public static final int VERBOSE = 4;
	
	/**
	 * Touched only inside the synchronized log method, which serializes access to this shared
	 * formatter instance.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

	/**
	 * Set true after openLogFile has a usable writer; it arms the five-second recheck throttle.
	 */
	private static volatile boolean active = false;
	public static boolean consoleEnabled = true;
    public static boolean debugEnabled = false;
    public static boolean verboseLogsEnabled = false;
	private static boolean fileLoggingAllowed = true;
    private static boolean logcatEnabled = true;
	private File logFile = null;
    private String logFilePath;
    private String previousLogFilePath;
	private PrintWriter writer;
    private long lastSetupTime = 0L;
	/**
	 * Reused on every log call and cleared before use; valid only under log's lock.
	 */
	private StringBuilder messageBuffer = new StringBuilder();
	private StringBuilder entryBuffer = new StringBuilder();

    /**
     * Created eagerly; every static method delegates instance state to this one object.
     */
    private static FileLogger instance = new FileLogger();
    private static volatile LogListener listener = null;

	private FileLogger() {
	}
	
	private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private void openLogFile() {
		// While active, a call within 5000 ms of the last setup skips all checks. After midnight
		// the new day's file opens on the first call more than 5 s after the previous check.
		if (isEnabled() && (System.currentTimeMillis() - lastSetupTime) <= 5000) { // the setup was proceeded less than 5 seconds ago
            return;
        }
        lastSetupTime = System.currentTimeMillis();
		final String externalDir = MainController.getExternalDirPath();
		if (externalDir != null) {

			File logDir = new File(externalDir);
			// Only the base directory's writability is checked; the Logs subfolder is created
			// afterwards, and the result of mkdirs is not examined.
			if (!logDir.canWrite()) {
				fileLoggingAllowed = false;
				Log.e("FILE_LOGGER","File log disabled because storage can't be written!");
				return;
			}

			try {
				if (MediaStoreFileSource.SCOPED_STORAGE) {
					String logsPath = externalDir + "/Logs";
					logDir = new File(logsPath);
					if (!logDir.exists()) {
						logDir.mkdirs();
					}
				}
			}
			catch (Exception e) {
				fileLoggingAllowed = false;
				Log.e("FILE_LOGGER","File log disabled because storage isn't accessible!");
				return;
			}
			// The name has the form <dir>/<TAG>_yyyy-MM-dd.txt, so each calendar day gets its own
			// file.
			String fileName = logDir.getPath() + "/" + TAG + "_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) + ".txt";
			// Reopens when no file is open yet, the file was deleted (for example by
			// cleanupLogFiles), or the day part of the name changed.
			if ((logFile == null) || (!logFile.exists()) || (getLogFilePath() == null) || (!getLogFilePath().equals(fileName))) {
				setLogFilePath(fileName);
				// 86400000 ms is 24 hours; the name of the day before is kept so cleanupLogFiles
				// can spare it.
				String previousFileName = logDir.getPath() + "/" + TAG + "_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)) + ".txt";
				setPreviousLogFilePath(previousFileName);
				try {
					// Closes the old writer before replacing it, so the previous day's file handle
					// is not left open.
					if (writer != null) {
						writer.close();
						writer = null;
					}
					logFile = new File(getLogFilePath());
					boolean fileAlreadyExists = logFile.exists();
					// Appends when the file exists, so a restart on the same day continues the
					// file instead of truncating it.
					FileWriter fileWriter = new FileWriter(getLogFilePath(), fileAlreadyExists);
					writer = new PrintWriter(fileWriter);
				}
				catch (IOException ioe) {
					fileLoggingAllowed = false;
					Log.e("FILE_LOGGER","File log disabled because: " + ioe.getMessage(), ioe);
					return;
				}
				
				Log.d("FileLogger", "FileLogger setup/update finished.");
			}
			// Runs even when the file is unchanged, which refreshes the throttle window.
			setEnabled(true);
		}
	}
	
	/**
	 * Maps each level constant to the matching Log method, passing the throwable when present. Any
	 * other level only produces an error line under a fixed tag.
	 */
	private void logToLogcat(int level, String tag, String message, Throwable t) {
		switch (level) {
			case ERROR:
				if (t != null) {
					Log.e(tag, message, t);
				}
				else {
					Log.e(tag, message);
				}
			break;
			case INFO:
				if (t != null) {
					Log.i(tag, message, t);
				}
				else {
					Log.i(tag, message);
				}
				
			break;
			case DEBUG:
				if (t != null) {
					Log.d(tag, message, t);
				}
				else {
					Log.d(tag, message);
				}	
			break;
			case WARNING:
				if (t != null) {
					Log.w(tag, message, t);
				}
				else {
					Log.w(tag, message);
				}
			break;
			case VERBOSE:
				if (t != null) {
					Log.v(tag, message, t);
				}
				else {
					Log.v(tag, message);
				}
			break;
			default:
				Log.e("FileLogger", "Unknown log level: " + level);
		}
	}
	
	/**
	 * Does nothing while writer is null. Flushing after every entry keeps the file current if the
	 * process dies.
	 */
	private void writeToFile(String message, Throwable t) {
		try {
            if (writer != null) {
                writer.append(message);
                if (t != null) {
                    t.printStackTrace(writer);
                }
                writer.flush();
            }
		}
		catch (Exception e) {
			fileLoggingAllowed = false;
			Log.e("FILE_LOGGER","File log disabled because: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Scans the stack from index 2 for the first frame whose class is not FileLogger or its nested
	 * TagLogger. It then reports the frame after it, one call level further out. Returns null when
	 * no such frame exists.
	 */
	private String getCallerLocation() {
		String result = null;
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for (int i = 2; i < stack.length; ++i) {
			StackTraceElement element = stack[i];
			String cn = element.getClassName();
			if (cn != null && !cn.contains(".android.util.FileLogger")) {
				if (i < stack.length - 1) {
					element = stack[i + 1];
					cn = element.getClassName();
				}
				// Strips everything up to and including ".android." (9 characters), so
				// com.x.android.util.MiscUtil becomes util.MiscUtil, giving for example
				// "util.MiscUtil.allocateBuffer() 596".
				int ind = cn.indexOf(".android.");
				if (ind > -1) {
					cn = cn.substring(ind + 9);
				}
				result = cn + "." + element.getMethodName() + "() " + element.getLineNumber();
				break;
			}
		}
		return result;
	}
	
	public static String getLogFilePath() {
		return instance.logFilePath;
	}

    public static String getPreviousLogFilePath() {
        return instance.previousLogFilePath;
    }
	
	public static TagLogger createTagLogger(String tag) {
		return new TagLogger(tag);
	}

    public static boolean isDebugEnabled() {
		return debugEnabled;
	}

    public static boolean isConsoleEnabled() {
        return consoleEnabled;
    }
	
	public static boolean isEnabled() {
		return active;
	}

    /**
     * Returns bare file names, not paths: daily logs plus the crash (.xml) and dump (.txt) files
     * with the fixed prefixes below. The list is empty when the directory is null, missing or not
     * writable.
     */
    public static List<String> listLogFiles() {
        final List<String> logFiles = new ArrayList<>();
        final String path = MainController.getExternalDirPath();
        if (path == null) {
            return logFiles;
        }
        final String pathString = MediaStoreFileSource.SCOPED_STORAGE ? path + "/Logs" : path;
        final File logsFolder = new File(pathString);
        final String[] files = (logsFolder.exists() && logsFolder.canWrite()) ? logsFolder.list() : null;
        if (files != null) {
            for (String file : files) {
                if ((file.startsWith(TAG) && file.endsWith(".txt"))
                // crash logs
                   || (file.startsWith("GuardianCrash_") && file.endsWith(".xml"))
                    // dump logs
                   || (file.startsWith("GuardianDump_") && file.endsWith(".txt"))) {
                    logFiles.add(file);
                }
            }
        }
        return logFiles;
    }
	
	/**
	 * Threshold: debug or verbose gives VERBOSE (4), so everything passes. Otherwise both
	 * remaining branches yield 2 with the current defaultLevel. A DEBUG (3) message with debug off
	 * is dropped unless its tag equals TAG.
	 */
	private synchronized void log(int level, String tag, String message, Throwable t, int zones, boolean addCallerTrace) {
        int logLevelToUse = INFO;
        if (debugEnabled || verboseLogsEnabled) {
            logLevelToUse = VERBOSE;
        } else if (!consoleEnabled || level >= INFO) {
            logLevelToUse = defaultLevel;
        }

        // Recorded before level filtering, so the crash log receives every message as a
        // tab-separated line.
        CrashLog.addLogLine(System.currentTimeMillis() + "\t" + Integer.toString(level) + "\t" + tag + "\t" + message + "\t" + (t == null ? "" : t.getMessage()));

		// Messages tagged with TAG always pass, whatever their level.
		if ((level <= logLevelToUse) || (tag != null && tag.equals(TAG))) {
			messageBuffer.delete(0, messageBuffer.length());
			// A thread named "Thread-12" with id 12 yields "Thread-12 - ". A thread "main" with id
			// 1 yields "Thread: main (1) - ".
			if (debugEnabled && addCallerTrace) {
				long threadId = Thread.currentThread().getId();
				String threadName = Thread.currentThread().getName();
				if (threadName == null || !threadName.startsWith("Thread")) {
					messageBuffer.append("Thread: ");
				}
				if (threadName != null) {
					messageBuffer.append(threadName);
				}
				String threadIdString = Long.toString(threadId);
				if (threadName == null || !threadName.endsWith("-" + threadIdString)) {
					messageBuffer.append(" (" + threadIdString + ")");
				}
				messageBuffer.append(" - ");
			}
			messageBuffer.append(message);
            if (debugEnabled && addCallerTrace) {
                String callerLocation = getCallerLocation();
                if (callerLocation != null) {
                    messageBuffer.append(" - ");
                    messageBuffer.append("Called from: " + callerLocation);
                }
            }
            // Zones are printed only when they differ from defaultZones (0 unless set). They are
            // shown as binary left-padded to 24 digits: zones 9 gives "1001" after 20 zeros.
            if ((consoleEnabled || debugEnabled) && addCallerTrace && zones != defaultZones) {
                messageBuffer.append(" - ");
                messageBuffer.append("Zones: ");
                String zoneStr = Integer.toBinaryString(zones);
                for (int i = 0; i < 24 - zoneStr.length(); i++) {
                    messageBuffer.append("0");
                }
                messageBuffer.append(zoneStr);
            }

            // The CRLF terminator is part of msg, so logcat and the listener receive it too.
            messageBuffer.append("\r\n");
            String msg = messageBuffer.toString();

            entryBuffer.delete(0, entryBuffer.length());
            // Entry format is "timestamp - LEVEL - tag - message"; LEVEL_NAMES[level] requires
            // level 0..4.
            entryBuffer.append(timestampFormat.format(new Date(System.currentTimeMillis())))
                    .append(" - ")
                    .append(LEVEL_NAMES[level])
                    .append(" - ")
                    .append(tag)
                    .append(" - ")
                    .append(msg);
            String entry = entryBuffer.toString();

            if (fileLoggingAllowed) {
                // Called on every passing message so that day rollover and a deleted file are
                // noticed.
                openLogFile();
                writeToFile(entry, t);
            }
            if (logcatEnabled) {
                logToLogcat(level, tag, msg, t);
            }

            // Reads the volatile listener once, so a concurrent change cannot swap it between the
            // null check and the call.
            LogListener saLogger = listener;
            if (saLogger != null) {
                saLogger.onLogMessage(msg);
            }
		}
	}
	
	/**
	 * Returns at once when external storage is not mounted. Otherwise it starts a new unnamed
	 * thread on every call.
	 */
	public static void cleanupLogFilesAsync(final boolean all) {
        if (instance == null || !instance.isExternalStorageMounted()) {
			// If external storage isn't available, then ignore the command
			return;
		}
		Thread t = new Thread() {
			@Override
			public void run() {
				cleanupLogFiles(all);
			}	
		};
		t.start();		
	}

    /**
     * Deletes daily log files (TAG prefix, .txt) in the log folder. With all false, the current
     * and previous day's files are kept, and crash and dump files are never matched. Returns false
     * when the folder is null or unwritable or an exception occurs. A file that fails to delete is
     * only logged.
     */
    public static boolean cleanupLogFiles(final boolean all) {
        boolean result = true;
        try {
            String logFolder = MainController.getExternalDirPath();
            if (logFolder == null) {
                return false;
            }
            if (MediaStoreFileSource.SCOPED_STORAGE) {
                logFolder += "/Logs";
            }
            File logFolderFile = new File(logFolder);
            if (!logFolderFile.canWrite()) {
                return false;
            }
            if (!logFolder.endsWith("/")) {
                logFolder += "/";
            }
            String fileName = getLogFilePath();
            String previousFileName = getPreviousLogFilePath();
            List<String> oldFiles = new ArrayList<>();
            String[] logs = logFolderFile.list();
            if (logs != null) {
                for (String file : logs) {
                    // Full stored paths are compared by their "/name" suffix against the bare
                    // names returned by list().
                    boolean ignoreFile = !all && ((fileName != null && fileName.endsWith("/" + file)) || (previousFileName != null && previousFileName.endsWith("/" + file)));
                    if (!ignoreFile && (file.startsWith(TAG) && file.endsWith(".txt"))) {
                        oldFiles.add(file);
                    }
                }
            }

            for (String file: oldFiles) {
                File log = new File(logFolder + file);
                if (log.delete() == false) {
                    // Logged at DEBUG, so with the level 2 threshold this line appears only when
                    // debug or verbose logging is on.
                    instance.log(FileLogger.DEBUG, "FileLogger", "Cannot delete file: " + logFolder + file, null, FileLogger.ZONE_T, false);
                }
            }
            // With all true, active is cleared, so the next openLogFile skips the throttle, sees
            // the file is gone and opens a fresh one.
            setEnabled(!all && isEnabled());
        }
        catch (Exception e) {
            result = false;
            instance.log(FileLogger.DEBUG, "FileLogger", "Cannot maintain log files.", e, FileLogger.ZONE_T, false);
        }
        return result;
	}

    public static void setFileLoggingAllowed(boolean allowed) {
        fileLoggingAllowed = allowed;
    }

	public static void setDebugLogging(boolean debug) {
        setDebugAndNativeLogging(debug, debug);
	}

    /**
     * Debug also switches console output; the native-side flag is passed separately to the
     * library.
     */
    public static void setDebugAndNativeLogging(boolean debug, boolean nativeDebug) {
        debugEnabled = debug;
        consoleEnabled = debug;
        MainController.getIgnitionLib().setNativeLogging(nativeDebug);
    }

    public static boolean isVerboseLogging() {
        return verboseLogsEnabled;
    }

    /**
     * Verbose logging lets VERBOSE messages through as debug logging does.
     */
    public static void setVerboseLogging(boolean verbose) {
        verboseLogsEnabled = verbose;
    }

	public static void setConsoleEnabled(boolean enabled) {
		consoleEnabled = enabled;
	}
	
	public static void setEnabled(boolean enable) {
		active = enable;
	}
	
    /**
     * A null path is stored as "log", so getLogFilePath never returns null after the first setup.
     */
    private static void setLogFilePath(String logFilePath) {
        instance.logFilePath = logFilePath == null ? "log" : logFilePath;
    }

    public static void setPreviousLogFilePath(String previousLogFilePath) {
        instance.previousLogFilePath = previousLogFilePath;
    }

	/**
	 * Binds a tag. Every level method forwards to the singleton's log with caller tracing enabled;
	 * only logBanner disables it.
	 */
	public static class TagLogger {

		private final String tag;
		
		protected TagLogger(String tag) {
			this.tag = tag;
		}


        public void error(String message, int zones) {
            errorWithThrowable(message, null, zones);
        }

        public void errorWithThrowable(String message, Throwable t, int zones) {
			instance.log(FileLogger.ERROR, tag, message, t, zones, true);
		}

        public void info(String message, int zones) {
			infoWithThrowable(message, null, zones);
		}
		
		public void infoWithThrowable(String message, Throwable t, int zones) {
			instance.log(FileLogger.INFO, tag, message, t, zones, true);    
		}
		
		public void debug(String message, int zones) {		
			debugWithThrowable(message, null, zones);
		}
		
		public void debugWithThrowable(String message, Throwable t, int zones) {
			instance.log(FileLogger.DEBUG, tag, message, t, zones, true);
		}

		public void warning(String message, int zones) {
			warningWithThrowable(message, null, zones);
		}
		
		public void warningWithThrowable(String message, Throwable t, int zones) {
			instance.log(FileLogger.WARNING, tag, message, t, zones, true);    
		}
		
		public void trace(String message, int zones) {
			traceWithThrowable(message, null, zones);
		}
		
		/**
		 * Behaves exactly like trace.
		 */
		public void traceShort(String message, int zones) {
			traceWithThrowable(message, null, zones);
		}
		
		public void traceWithThrowable(String message, Throwable t, int zones) {
			instance.log(FileLogger.VERBOSE, tag, message, t, zones, true);
		}

		/**
		 * For module "net", line1 is "*** NET ***" (11 characters) and line2 is 11 asterisks.
		 * Seven INFO lines are written: two blanks, the boxed title and two blanks. Caller tracing
		 * is off, so no thread, caller or zone suffix appears.
		 */
		public void logBanner(String module) {
            StringBuilder buf = new StringBuilder();
            buf.append("*** ");
            buf.append(module.toUpperCase());
            buf.append(" ***");
            String line1 = buf.toString();
            // Deleting line1.length() characters empties the buffer, because that is its whole
            // content.
            buf.delete(0, line1.length());
            for (int i = 0; i < line1.length(); i++) {
                buf.append("*");
            }
            String line2 = buf.toString();
            int zones = 16777215; // all 24 zone bits
            instance.log(FileLogger.INFO, tag, "", null, zones, false);
            instance.log(FileLogger.INFO, tag, "", null, zones, false);
            instance.log(FileLogger.INFO, tag, line2, null, zones, false);
            instance.log(FileLogger.INFO, tag, line1, null, zones, false);
            instance.log(FileLogger.INFO, tag, line2, null, zones, false);
            instance.log(FileLogger.INFO, tag, "", null, zones, false);
            instance.log(FileLogger.INFO, tag, "", null, zones, false);
		}
	}
	
}
