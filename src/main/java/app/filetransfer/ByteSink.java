package app.filetransfer;

import java.io.IOException;

/**
 * Target of transfer data, written in blocks from a caller's buffer and then finished to get the
 * transfer result (counterpart of ContentStream).
 */
public interface ByteSink {

    /**
     * Writes the first length bytes of data.
     */
    void writeBlock(byte[] data, int length) throws IOException;

    /**
     * Finishes the data transfer.
     *
     * @return the result of finishing the transfer
     */
    boolean finish() throws IOException;
}
