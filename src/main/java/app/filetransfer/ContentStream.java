package app.filetransfer;

import java.io.IOException;

/**
 * Source of transfer data, read in blocks into a caller's buffer and then finished to get the
 * transfer result.
 */
public interface ContentStream {

    /**
     * Reads a block of bytes.
     *
     * @param buff The buffer the read data is copied to
     * @param maxLen The max. number of bytes to read
     * @return The number of bytes transferred
     * @throws IOException if any input/output error happens
     */
    int readBlock(byte[] buff, int maxLen) throws IOException;

    /**
     * Finishes the data transfer.
     *
     * @return the result of finishing the transfer
     * @throws IOException if any input/output error happens
     */
    boolean finish() throws IOException;
}
