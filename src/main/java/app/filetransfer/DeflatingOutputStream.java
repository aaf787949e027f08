package app.filetransfer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

import com.mivilin.ignition.android.util.FileLogger;

public class DeflatingOutputStream extends CompressedOutputStream {
	Deflater deflater;
	
	public DeflatingOutputStream(OutputStream sink, WebDavConnection callback, boolean finishOnClose) {
		super(sink, callback, finishOnClose);
	}
	
	// flush buffers to sink, with a sync flush of the deflater if doFlush is set
	@Override
	protected void flushBuffer(boolean doFlush) throws IOException {
		synchronized (this) {
			// If nothing to flush, and no sync flush of a compressed stream was requested, do nothing
			if (pendingCount == 0 && !(level > 0 && doFlush))
				return;
	
			// With compression on and a flush requested, an empty buffer still gets here so
			// sink.flush runs.
			if (compressed) {
				// Compressed mode with level 0 or below, as setCompressionMode can leave it, is
				// refused.
				if (level <= 0)
					throw new IOException("Android client doesn't support LZF compression for File Manager streams.");
	
				if (pendingCount <= 0) {
					LOG.warning("No data to compress.", FileLogger.ZONE_N);
				} else {
					deflater.setInput(inBuffer, 0, pendingCount);
	
					// SYNC_FLUSH ends the output on a byte boundary so the receiver can inflate
					// everything sent so far; with NO_FLUSH data may stay inside the deflater.
					int finish = Deflater.NO_FLUSH;
					if (doFlush)
						finish = Deflater.SYNC_FLUSH;
					// Write the deflated data at once into OutputStream
					int result = deflater.deflate(outBuffer, 0, outBuffer.length, finish);
					if (result > 0)
						sink.write(outBuffer, 0, result);
					else LOG.warning("No compressed data returned by deflater.", FileLogger.ZONE_N);
					
					pendingCount = 0;
				}
			} else if (pendingCount > 0) { // In uncompressed state, flush out data put in
				sink.write(inBuffer, 0, pendingCount);
				pendingCount = 0;
			}
			
			if (doFlush)
				sink.flush();
		}
	}

	@Override
	public void setCompressionLevel (int level) throws IOException {
		synchronized (this) {
			// Nothing to do if the level doesn't change
			if (this.level == level)
				return;

			// Flush buffered data when compression is switched on or off
			if (level <= 0 || this.level <= 0)
				flushBuffer(true);

			// nowrap false writes the zlib header and checksum, which the default Inflater in
			// InflatingInputStream expects. A new Deflater starts a new stream even between two
			// positive levels.
			if (deflater != null) {
				deflater.end();
				deflater = null;
			}
			if (level > 0) {
				compressed = true;
				// start with a fresh deflater for the new level
				deflater = new Deflater(level, false);
			} else compressed = false;
			this.level = level;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			synchronized (this) {
				if (deflater != null) {
					deflater.end();
					deflater = null;
				}
			}
		}
	}
}
