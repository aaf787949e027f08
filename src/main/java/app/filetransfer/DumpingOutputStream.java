/*
 * Wraps an OutputStream and passes writes, flushes and closes straight through to it. When the
 * dumping flag is on, each write also logs its byte count and appends the same bytes to a private
 * app file named once per instance.
 */
package app.filetransfer;

import android.content.Context;

import com.mivilin.ignition.android.util.FileLogger;

import app.controller.MainController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * A wrapper for an OutputStream, which can log and dump the bytes written. Used for debugging purposes.
 */
public class DumpingOutputStream {
    private final static FileLogger.TagLogger LOG = FileLogger.createTagLogger("OutputStreamWrapper");

    private OutputStream out;
    private boolean dumping = false;
    /**
     * Joins the creation time in milliseconds with one random digit from 0 to 9, and ".dump" is
     * added when the file is opened.
     */
    private final String dumpFileName = "AppOutputStream_" + System.currentTimeMillis() +
            new Random().nextInt(10);

    public DumpingOutputStream(OutputStream out) {
        this.out = out;
    }

    public void close() throws IOException {
        out.close();
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // The real write happens first, and every failure in the dump path below is caught, so
        // dumping never stops bytes reaching the wrapped stream.
        out.write(b, off, len);

        try {
            if (dumping) {
                LOG.trace(len + " bytes written.", FileLogger.ZONE_N);

                // Without a Context there is no app storage to open, so only the byte count is
                // logged.
                Context context = MainController.getInstance().getContext();
                if (context != null) {
                    try {
                        // MODE_APPEND together with reopening the file on each call makes
                        // successive writes pile up in one file in the order they were written.
                        FileOutputStream dumpOut = context.openFileOutput(dumpFileName + ".dump",
                                Context.MODE_APPEND);
                        dumpOut.write(b, off, len);
                        dumpOut.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("XXX");
        }
    }
}
