/*
 * Forwards every call unchanged to the wrapped InputStream, so results, exceptions and mark/reset
 * behaviour are those of that stream.
 */
package app.filetransfer;

import java.io.IOException;
import java.io.InputStream;

/**
 * The raw stream under an InflatingInputStream: a plain delegate that names the calls the
 * inflater makes on it.
 */
class SourceInputStream {

    private final InputStream in;

    SourceInputStream(InputStream in) {
        this.in = in;
    }

    int bytesAvailable() throws IOException {
        return in.available();
    }

    /**
     * Returns the count actually read, which may be less than count, or -1 at end of stream.
     */
    int readInto(byte[] buffer, int offset, int count) throws IOException {
        return in.read(buffer, offset, count);
    }

    void closeStream() throws IOException {
        in.close();
    }

    void markStream(int readLimit) {
        in.mark(readLimit);
    }

    boolean supportsMark() {
        return in.markSupported();
    }

    /**
     * Needs supportsMark to be true and an earlier markStream call.
     */
    void resetStream() throws IOException {
        in.reset();
    }

    long skipBytes(long count) throws IOException {
        return in.skip(count);
    }

    @Override
    public String toString() {
        return in.toString();
    }
}
