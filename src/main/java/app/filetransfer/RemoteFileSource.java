/*
 * Talks to a remote file host over one compressed socket connection, turning listing, drive,
 * delete, rename, mkdir, size and time queries and batch sync into requests of an integer opcode
 * plus arguments. connect must run first: it opens the socket, wraps it in the inflating input and
 * compressed output streams that the other methods share, performs a text handshake, and
 * negotiates the protocol value and the compression level. Most requests are written to output and
 * then judged by checkResponse, which reads status codes and passes host questions to the handler.
 * File contents move through ReadChannel and WriteChannel, which split payloads into 61440-byte
 * chunks, each followed by one marker byte. The constructor parses capabilities from the host's
 * feature string, and these limit which flags later requests ask for.
 */
package app.filetransfer;

import android.text.TextUtils;

import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.FMTransferProgressInfo;
import com.mivilin.ignition.android.model.LMIDrive;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.nativeif.FMUserInterfaceCB;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;

import transport.SocketWrapper;
import transport.SocketWrapperFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RemoteFileSource extends AbstractFileSource {

	private static TagLogger log = FileLogger.createTagLogger("FMHostFileSource");

	/**
	 * Socket and its two wrapped streams are created by connect and shared by every request, so
	 * requests on one instance must not interleave.
	 */
	SocketWrapper socket;
	InflatingInputStream input;
	CompressedOutputStream output;
	/**
	 * Set by the PING feature or by a negotiated protocol value of at least 1; ping sends nothing
	 * while it is false.
	 */
	boolean pingEnabled = false;
	/**
	 * Set before the path request is sent, so the request is made at most once even if reading the
	 * reply fails.
	 */
	boolean userPathFetched = false;
	boolean batchOpen = false;
	/**
	 * Highest drive field index the host supports; listDrives caps it at 5.
	 */
	int driveFlags;
	/**
	 * Host-supported listing flag bits; listing requests mask their requested bits with this
	 * value.
	 */
	int fileFlags;
	/**
	 * Cached permission flags; 0 means not fetched yet.
	 */
	int permissions = 0;
	String hostOS;
	/**
	 * Either "/" or "\\", chosen in the constructor from the host OS.
	 */
	String pathSeparator;

	/**
	 * Upload payload framer: every full 61440-byte chunk is followed by a 0 marker, and the last
	 * chunk is closed either by writeBlock or by finish.
	 */
	class WriteChannel implements ByteSink {
		CompressedOutputStream target;
		long position;
		long length;
		/**
		 * Bytes already written into the current chunk, from 0 up to 61439 between calls.
		 */
		int chunkOffset;

		public WriteChannel(CompressedOutputStream target, long length) {
			this.target = target;
			this.length = length;
			position = 0L;
			chunkOffset = 0;
		}

		@Override
		public boolean finish() throws IOException {
			long amount;
			byte[] b;
			if (position < length) {
				// pad the current chunk and close it with the end marker
				amount = length - position;
				b = new byte[1 + (amount > 61440 - chunkOffset ?
					61440 - chunkOffset : (int) amount)];
				b[b.length - 1] = 1;
				target.writeBlock(b, b.length);
				position = length;
			}
			return target.finish();
		}

		@Override
		public void writeBlock(byte[] b, int amount) throws IOException {
			if (amount == 0) {
				return;
			}
			if (position + amount > length) {
				throw new IOException("End of stream reached.");
			}
			int offset = 0;
			int remaining = amount;
			byte[] w = new byte[1];
			w[0] = (byte) 0;
			// position is advanced before any bytes go out, so the end-of-payload test below sees
			// the total that includes this block.
			position += amount;
			// every full 61440-byte chunk is followed by a marker byte
			while (chunkOffset + remaining >= 61440) {
				int len = 61440 - chunkOffset;
				target.write(b, offset, len);
				target.write(w);
				offset += len;
				remaining -= len;
				chunkOffset = 0;
			}
			if (remaining > 0) {
				target.write(b, offset, remaining);
				chunkOffset += remaining;
				if (position == length) {
					target.write(w);
				}
			}
		}
	}

	/**
	 * Download payload reader that mirrors WriteChannel's chunk framing and reports -1 once length
	 * bytes have been delivered.
	 */
	class ReadChannel implements ContentStream {
		InflatingInputStream source;
		long position;
		long length;
		int chunkOffset;

		ReadChannel(InflatingInputStream source, long length) {
			this.source = source;
			this.length = length;
			position = 0L;
			chunkOffset = 0;
		}

		@Override
		public boolean finish() throws IOException {
			byte[] b;
			int amount;
			if (position < length) {
				// drain the rest of the file
				b = new byte[61441];
				while (position < length) {
					int blockSize = 61440 - chunkOffset;
					if (blockSize > length - position) {
						blockSize = (int) (length - position);
					}
					amount = source.readBlock(b, blockSize);
					if (amount <= 0) {
						break;
					}
					position += amount;
					chunkOffset += amount;
					if (chunkOffset == 61440 && position < length) {
						byte[] w = new byte[1];
						source.read(w);
						if (w[0] < 0 || w[0] == 1) {
							break;
						}
						if (w[0] != 0) {
							throw new IOException("Protocol error.");
						}
						chunkOffset = 0;
					}
				}
			}
			return source.finish();
		}

		@Override
		public int readBlock(byte[] b, int requested) throws IOException {
			int amount = -1;
			if (position < length) {
				amount = 61440 - chunkOffset;
				if (amount > length - position) {
					amount = (int) (length - position);
				}
				if (amount > requested) {
					amount = requested;
				}
				amount = source.readBlock(b, amount);
				if (amount > 0) {
					position += amount;
					chunkOffset += amount;
					// a full chunk is followed by a marker byte that must be 0
					if (chunkOffset == 61440 && position < length) {
						byte[] w = new byte[1];
						source.read(w);
						if (w[0] != 0) {
							throw new IOException("Protocol error.");
						}
						chunkOffset = 0;
					}
				}
			}
			return amount;
		}
	}

	private int readInt() throws IOException {
		return readInt(input);
	}

	/**
	 * Reads characters up to a line feed, which is not kept, and drops every carriage return.
	 * Returns null only when the stream ends before any character; a bare line feed gives an empty
	 * string.
	 */
	private String readLine(InputStreamReader r) throws IOException {
		String result = null;
		StringBuilder sb = null;
		int c;

		while ((c = r.read()) != -1) {
			if (sb == null) {
				sb = new StringBuilder();
			}
			if (c == 0x0a) {
				break;
			}
			sb.append((char) c);
		}
		if (sb != null) {
			result = sb.toString().replace("\r", "");
		}
		return result;
	}

	private long readLong() throws IOException {
		return readLong(input);
	}

	/**
	 * Loops over status codes. A code of 0 or more is the length of an error message, which is
	 * read and stored before returning false. -1 means success. -2, -3, -5, -6 and -7 carry flags
	 * and a question text that are shown to the handler, and the answer is sent back. Any other
	 * negative code is skipped. The loop ends only on success, on an error, on an answer of -1,
	 * which aborts, or on an exception.
	 */
	private boolean checkResponse() {
		int code;
		while (true) {
			try {
				code = readInt();
				if (code >= 0) {
					setError2(1, readMessage(code));
					return false;
				} else if (code == -1) {
					return true;
				} else if (code != -7 && code != -6 && code != -5 && code != -3 && code != -2) {
					continue;
				}
				// the host asks a question that the user has to answer
				int flags = readInt();
				String text = readString();
				int response = handler.question(getDisplayPath(), text, code, flags);
				writeInt(response, true);
				if (response == -1) {
					abort();
					return false;
				}
			} catch (Exception e) {
				log.error(e.toString(), FileLogger.ZONE_N + FileLogger.WARNING);
				setExceptionError(e);
				return false;
			}
		}
	}

	private String readString() throws IOException {
		return readString(input);
	}

	private String readMessage(int code) throws IOException {
		return readStringOfLength(input, code);
	}

	/**
	 * The local streams switch level only after the host accepts, so a refused request leaves both
	 * unchanged.
	 */
	private boolean setCompressionLevel(int level) throws IOException {
		writeInt(28, false);
		writeInt(level, true);
		boolean success = checkResponse();
		if (success) {
			input.setCompressionLevel(level);
			output.setCompressionLevel(level);
		}
		return success;
	}

	/**
	 * Only entries whose status has bit 4 set are sent. They are collected first because the count
	 * must be written ahead of the paths.
	 */
	private void sendSelectedPaths(ArrayList<LMIFile> files) throws IOException {
		ArrayList<String> items = new ArrayList<String>();

		for (int i = 0; i < files.size(); i++) {
			if ((files.get(i).getStatus() & 4) != 0) {
				items.add(files.get(i).getFullPath());
			}
		}
		writeInt(items.size(), false);
		for (int i = 0; i < items.size(); i++) {
			writeText(items.get(i));
		}
	}

	/**
	 * With scan set, it issues the listing request itself; otherwise the caller has already sent
	 * it and accepted the response, and only the body is read. Bit 0x20 in requested means the
	 * body starts with a long that is discarded. Bits 1 and 2 add a size and a time to each entry.
	 * Returns null on a refused request or an exception.
	 */
	private ArrayList<LMIFile> parseFileList(int requested, boolean scan, String path) {
		int count = 0;
		boolean flag = true;
		String query = path;

		try {
			if (scan) {
				writeInt(14, false);
				writeInt(requested, true);
				if (!checkResponse()) {
					flag = false;
				} else {
					if ((requested & 0x20) != 0) {
						readLong();
					}
					count = readInt();
				}
			} else {
				if ((requested & 0x20) != 0) {
					readLong();
				}
				count = readInt();
			}
			if (flag) {
				String fullPath;
				String shortName;
				LMIFile lmi;
				long fileSize;
				boolean wantSize = (requested & 1) != 0;
				boolean wantTime = (requested & 2) != 0;
				ArrayList<LMIFile> files = new ArrayList<LMIFile>();
				for (int i = 0; i < count; i++) {
					shortName = readString();
					int fileType = 24;
					fileSize = 0L;
					long modTime = 0L;
					if (wantSize) {
						fileSize = readLong();
					}
					if (wantTime) {
						modTime = FileUtils.fromFileTime(readLong());
					}
					// Sizes -3, -2 and -1 mark special entries; a size that does not fit in an
					// int, such as 5000000000, falls to the default and is treated as a plain
					// file.
					switch (fileSize == (int) fileSize ? (int) fileSize : 0) {
						case -3:
							fileType = 22;
							break;
						case -2:
							fileType = 0;
							break;
						case -1:
							fileType = 23;
							break;
						default:
							fileType = 24;
							break;
					}
					if (shortName.equals("..") && !ConnectionPool.isParentAllowed()) {
						continue;
					}
					// The parent path is query without its trailing separator, cut at the last
					// separator but keeping at least one character. "/home/user/" gives "/home",
					// and "/home" gives "/" because the separator index 0 is raised to 1.
					if (shortName.equals("..")) {
						if (query.endsWith(pathSeparator)) {
							fullPath = query.substring(0, query.length() - 1);
						} else {
							fullPath = query;
						}
						int idx = fullPath.lastIndexOf(getSeparator());
						if (idx != -1) {
							fullPath = fullPath.substring(0, Math.max(idx, 1));
						}
					} else {
						if (!query.endsWith(getSeparator())) {
							fullPath = query + getSeparator() + shortName;
						} else {
							fullPath = query + shortName;
						}
					}

					String extension = getFileExtension(shortName);
					String currentPath = getCurrentPath();
					lmi = new LMIFile(fileType, shortName, shortName, fullPath, extension, fileSize, modTime, false, 0, 0L, shortName, currentPath, 0L, "", "", 0L);
					files.add(lmi);
				}
				return files;
			}
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot set path. Retrieving file list failed. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return null;
	}

	private void writeLine(String s) throws IOException {
		writeStringFlagged(s, true);
	}

	private void writeStringFlagged(String s, boolean flag) throws IOException {
		writeString(output, s, flag);
	}

	private void writeInt(int n, boolean flag) throws IOException {
		writeInt(output, n, flag);
	}

	private void writeLong(long l, boolean flag) throws IOException {
		writeLong(output, l, flag);
	}

	private void writeText(String s) throws IOException {
		writeUtf8(output, s);
	}

	@Override
	protected ArrayList<LMIFile> listDirectory(ArrayList<String> paths, int requested) {
		try {
			requested &= fileFlags;
			writeInt(15, false);
			writeInt(requested, false);
			writeInt(paths.size(), false);
			for (int i = 0; i < paths.size(); i++) {
				writePath(paths.get(i), i == paths.size() - 1);
			}
			if (checkResponse()) {
				boolean includeSize = (requested & 1) != 0;
				boolean includeTime = (requested & 2) != 0;
				readLong();
				int count = readInt();
				ArrayList<LMIFile> files = new ArrayList<LMIFile>();
				String dir = currentDir;
				if (!dir.endsWith(getSeparator())) {
					dir += getSeparator();
				}
				// entries following a folder entry are placed under that folder
				String folder = dir;
				String fullPath;
				LMIFile lmi;
				String shortName;
				long fileSize;
				long modTime;

				for (int i = 0; i < count; i++) {
					shortName = readString();
					int type = 24;
					fileSize = 0L;
					modTime = 0L;
					if (includeSize) {
						fileSize = readLong();
					}
					if (includeTime) {
						modTime = FileUtils.fromFileTime(readLong());
					}
					switch ((int) fileSize) {
						case -3:
							int idx = currentDir.lastIndexOf(getSeparator());
							fullPath = idx > 0 ? currentDir.substring(0, idx) : currentDir;
							type = 22;
							break;
						case -2:
							type = 0;
							fullPath = shortName;
							break;
						case -1:
							folder = dir + shortName;
							String trimmed = FileUtils.trimSlashes(shortName);
							fullPath = dir + trimmed;
							shortName = trimmed.substring(trimmed.lastIndexOf(getSeparator()) + 1);
							type = 23;
							break;
						default:
							fullPath = folder + shortName;
							type = 24;
							break;
					}
					// Parent entries are always dropped here, whatever ConnectionPool allows.
					if (shortName.equals("..")) {
						continue;
					}
					lmi = new LMIFile(type, shortName, shortName, fullPath, getFileExtension(shortName), fileSize, modTime, false, 0, 0L, shortName, getCurrentPath(), 0L, "", "", 0L);
					files.add(lmi);
				}
				return files;
			}
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Retrieving file list failed. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return null;
	}

	@Override
	protected boolean isSameHost() {
		return false;
	}

	@Override
	protected boolean isConnected2() {
		// Reports the BATCHOPEN feature from the constructor, not the socket state.
		return batchOpen;
	}

	@Override
	protected void cancelPending() {
		// nothing to do
	}

	@Override
	protected boolean deleteAll(String[] paths) {
		try {
			writeInt(23, false);
			writeInt(paths.length, true);
			for (int i = 0; i < paths.length; i++) {
				writePath(paths[i], i == paths.length - 1);
			}
			if (checkResponse()) {
				return true;
			}
			log.error("Cannot perform delete. (" + getErrorMessage() + ")", FileLogger.ZONE_N);
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot perform delete. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return false;
	}

	/**
	 * The path is written with a length prefix; the flush argument is not used by this body.
	 */
	protected void writePath(String path, boolean flush) throws IOException {
		writeLengthPrefixed(output, path, true);
	}

	@Override
	protected boolean createDirectory(String path, boolean success) {
		try {
			writeInt(4, false);
			writePath(path, true);
			if (checkResponse()) {
				return true;
			}
			log.error("Cannot make new directory. (" + getErrorMessage() + ")", FileLogger.ZONE_N);
			if (success) {
				return true;
			}
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot make new directory. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return false;
	}

	@Override
	protected ArrayList<LMIFile> getFilesAt(int requested) {
		return parseFileList(requested & fileFlags, true, currentDir);
	}

	@Override
	protected void beginCommand() {
		try {
			// The log text names this opcode 10 request ResetQuestion; it is flushed at once and
			// no response is read.
			writeInt(10, true);
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot write out ResetQuestion command. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
	}

	@Override
	protected void executeTransfer(TransferState state, FMUserInterfaceCB callback, long readSide, long writeSide) {
		// nothing to do
	}

	@Override
	protected void performTransfer(TransferState state, boolean isUpload, FMUserInterfaceCB callback, long fileIndex) {
		// nothing to do
	}

	@Override
	protected long getFileSize(String path) {
		long fileSize = 0L;
		try {
			writeInt(9, false);
			writePath(path, true);
			if (checkResponse()) {
				fileSize = readLong();
			}
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot retrieve file length. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return fileSize;
	}

	@Override
	protected long getModifiedTime(String path) {
		long modTime = 0L;
		try {
			writeInt(17, false);
			writePath(path, true);
			if (checkResponse()) {
				modTime = FileUtils.fromFileTime(readLong());
			}
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot retrieve last modification date of a file. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return modTime;
	}

	@Override
	protected void writeBatch(ArrayList<LMIFile> files, AbstractFileSource alt, int flags, int mode, SyncThread syncThread, FMTransferProgressInfo info) throws IOException {
		log.debug("syncSrc started", FileLogger.ZONE_N);
		writeInt(20, false);
		writeInt(flags, false);
		writeInt(mode, false);
		sendSelectedPaths(files);
		output.flush();
		if (readInt() != 0) {
			throw new IOException("Protocol error");
		}
		log.debug("syncSrc finished", FileLogger.ZONE_N);
		log.debug("syncSrc notifies syncDst", FileLogger.ZONE_N);
		syncThread.notifySyncPoint(true);
	}

	@Override
	protected void receiveBatch(ArrayList<LMIFile> files, int flags, int mode, boolean originRemote, SyncThread syncThread) {
		log.debug("syncDst started", FileLogger.ZONE_N);
		int i = 0;
		try {
			writeInt(21, false);
			writeInt(flags, false);
			writeInt(mode, false);
			sendSelectedPaths(files);
			output.flush();
			log.debug("syncDst notifies syncSrc", FileLogger.ZONE_N);
			syncThread.notifySyncPoint(true);
			log.debug("syncDst waits while syncSrc finishes", FileLogger.ZONE_N);
			syncThread.waitForTermination();
			log.debug("syncDst recognized syncSrc finished", FileLogger.ZONE_N);
			// The loop keeps using i, so after an exception the catch marks only the entries whose
			// codes were not read, keeping codes already stored.
			for (; i < files.size(); i++) {
				if ((files.get(i).getStatus() & 4) != 0) {
					int code = readInt();
					files.get(i).setError(code);
				}
			}
		} catch (Exception x) {
			log.errorWithThrowable("", x, FileLogger.ZONE_N);
			// entries not processed yet get a generic error
			for (; i < files.size(); i++) {
				if ((files.get(i).getStatus() & 4) != 0) {
					files.get(i).setError(10000);
				}
			}
		}
		log.debug("syncDst finished", FileLogger.ZONE_N);
	}

	@Override
	protected ArrayList<LMIDrive> listDrives(boolean fillStructs) {
		ArrayList<LMIDrive> drives = null;
		try {
			// The capped value sets how many fields each drive record carries: path, descriptor,
			// type, total and free, in that order. With driveFlags 3, only path, descriptor and
			// type are read, and total and free stay 0.
			int requested = Math.min(5, driveFlags);
			writeInt(27, false);
			writeInt(requested, false);
			writeInt(fillStructs ? 1 : 0, true);
			if (checkResponse()) {
				int count = readInt();
				for (int i = 0; i < count; i++) {
					int type = 0;
					long total = 0L;
					long free = 0L;
					String descriptor = "";

					String path = requested > 0 ? readString() : "";
					if (requested > 1) {
						descriptor = readString();
					}
					if (requested > 2) {
						type = readInt();
					}
					if (requested > 3) {
						total = readLong();
					}
					if (requested > 4) {
						free = readLong();
					}
					LMIDrive drive = new LMIDrive(type, 0, descriptor, path, total, free, 0L);
					if (drives == null) {
						drives = new ArrayList<LMIDrive>();
					}
					drives.add(drive);
				}
			} else {
				log.error("Retrieving drive list failed. (" + getErrorMessage() + ")", FileLogger.ZONE_N);
			}
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot retrieve drive list. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return drives;
	}

	@Override
	protected boolean connect() {
		disconnect();
		setErrorCode(1);
		try {
			socket = SocketWrapperFactory.createSocketWrapper();
			socket.setTimeout(10000);
			socket.connect((FMHostParams) params, 5000);
			socket.handshake();
			input = new InflatingInputStream(socket.getInputStream(), null, false);
			InputStreamReader reader = new InputStreamReader(input);
			output = CompressedOutputStream.create(socket.getOutputStream(), null, false);
			// The host replies in groups of three lines: a command, an argument and a third line
			// that is read and ignored. FAIL ends the attempt, MSG is logged and the loop reads
			// again, and OK starts negotiation.
			writeLine("FILETRANSFER\n" +  ((FMHostParams)params).getSessionID() + "\n");

			String command;
			String arg;

			while (true) {
				command = readLine(reader);
				arg = readLine(reader);
				readLine(reader);
				if (command.equals("FAIL")) {
					log.error("Server reported failure.", FileLogger.ZONE_N + FileLogger.WARNING);
					break;
				} else if (command.equals("MSG")) {
					log.debug("Message from server: " + arg, FileLogger.ZONE_N + FileLogger.WARNING);
				} else if (command.equals("OK")) {
					log.debug("Server accepted the request.", FileLogger.ZONE_N + FileLogger.WARNING);
					setConnected(true);
					if (!TextUtils.isEmpty(arg)) {
						log.debug("Message from server: " + arg, FileLogger.ZONE_N + FileLogger.WARNING);
					}
					socket.tryP2P();
					// An opcode 17 query for "_:" returns the host's protocol value. The lower of
					// it and the local value is kept, and values under 5 are rejected.
					writeInt(17, false);
					writeText("_:");
					if (!checkResponse()) {
						setErrorMessage("Protocol error.");
					} else {
						// agree on the protocol version
						setPosition(Math.min(getPosition(), readLong()));
						if (position < 5L) {
							setErrorMessage("The host isn't compatible with this client application. Please upgrade the host.");
						} else {
							if (position >= 5L) {
								writeInt(17, false);
								writeText("_:" + getPosition());
								if (checkResponse()) {
									readLong();
								}
							}
							if (position >= 1L) {
								pingEnabled = true;
							}
							// Resumable mode stays on only if the host accepts opcode 36.
							if (isResumable()) {
								writeInt(36, true);
								if (!checkResponse()) {
									setResumable(false);
								}
							}
							getCurrentPath();
							int level = ((FMHostParams) params).getCompressionLevel();
							int adaptive = ((FMHostParams) params).getAdaptiveCompression();
							// Zero or negative turns compression off, adaptive mode always uses 6,
							// and otherwise the level is capped at 9, so a configured 12 becomes
							// 9.
							if (level <= 0) {
								level = 0;
							} else if (adaptive != 0) {
								level = 6;
							} else {
								level = Math.min(9, level);
							}
							setCompressionLevel(level);
							resetError();
						}
					}
					break;
				} else {
					log.error("Unexpected response.", FileLogger.ZONE_N + FileLogger.WARNING);
					break;
				}
			}
		} catch (Exception x) {
			log.error(x.toString(), FileLogger.ZONE_N + FileLogger.WARNING);
		} finally {
			try {
				if (getErrorCode() != 0 && socket != null) {
					socket.close();
				}
			} catch (Exception x) {
			}
		}
		return getErrorCode() == 0;
	}

	@Override
	protected int getListFlags() {
		return fileFlags;
	}

	@Override
	protected void copyFiles(String path0, String path1, ArrayList<LMIFile> files0, ArrayList<LMIFile> files1, boolean isHost, boolean[] sizeTotals, long isUpload, FMTransferProgressInfo info) {
		// nothing to do
	}

	@Override
	protected boolean canCopy(TransferState state) {
		boolean result = false;
		try {
			writeInt(29, false);
			writeInt(state.cancelled ? 1 : 0, false);
			writeInt(state.totalFiles, true);
			writeInt(state.doneFiles, false);
			int offset = getCurrentDirPath().length();
			for (int i = 0; i < state.doneFiles; i++) {
				String path = state.flags[i] ? state.destNames[i].substring(offset) + getSeparator() : state.sourceNames[i];
				writePath(path, false);
				writeLong(state.sizes[i], i == state.doneFiles - 1);
			}
			// Unset state nodes are pointed at this connection's streams, so the transfer that
			// follows reads and writes through this socket.
			if (state.sourceFileNode == null) {
				state.sourceFileNode = input;
			}
			if (state.sourceFolderNode == null) {
				state.sourceFolderNode = output;
			}
			result = checkResponse();
		} catch (Exception e) {
			// An error code of -1 is kept rather than replaced by the exception.
			if (getErrorCode() != -1) {
				setExceptionError(e);
			}
			log.error("Cannot prepare for batch read. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return result;
	}

	@Override
	protected boolean canMove(TransferState state) {
		boolean result = false;
		try {
			writeInt(30, false);
			writeInt(0, false);
			writeInt(state.totalFiles, true);
			writeInt(state.doneFiles, false);
			int offset = getCurrentDirPath().length();
			for (int i = 0; i < state.doneFiles; i++) {
				String path = state.flags[i] ? state.fileNames[i].substring(offset) + getSeparator() : state.sourceNames[i];
				writePath(path, false);
				writeLong(state.sizes[i], false);
				writeLong(state.sizeTotals[i], i == state.doneFiles - 1);
			}
			if (state.destFileNode == null) {
				state.destFileNode = input;
			}
			if (state.destFolderNode == null) {
				state.destFolderNode = output;
			}
			result = checkResponse();
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot prepare for batch write. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return result;
	}

	@Override
	protected boolean hasMore() {
		// True only for macosx or linux hosts, the same test that selects "/" as the separator.
		return hostOS != null && (hostOS.equalsIgnoreCase("macosx") || hostOS.equalsIgnoreCase("linux"));
	}

	@Override
	protected boolean renameEntry(String path, String newName) {
		try {
			writeInt(5, false);
			writeText(path);
			writePath(newName, true);
			if (checkResponse()) {
				return true;
			}
			log.error("Cannot perform rename. (" + getErrorMessage() + ")", FileLogger.ZONE_N);
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot perform rename. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return false;
	}

	@Override
	protected ArrayList<LMIFile> listFilesFrom(String path, int requested) {
		if (!this.isConnected()) {
			return null;
		}
		if (TextUtils.isEmpty(path)) {
			currentDir = path;
			return null;
		}
		requested &= fileFlags;
		try {
			writeInt(24, false);
			writeInt(requested, false);
			writeText(path);
			if (checkResponse()) {
				ArrayList<LMIFile> files = parseFileList(requested, false, path);
				if (files != null) {
					currentDir = path;
					this.files = files;
					this.pendingName = path;
					return files;
				} else {
					this.files.clear();
				}
			} else {
				log.error("Cannot set path. Retrieving file list failed. (" + getErrorMessage() + ")", FileLogger.ZONE_N);
			}
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot set path. Retrieving file list failed. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return null;
	}

	@Override
	protected boolean deleteEntry(String path) {
		try {
			writeInt(12, false);
			writePath(path, true);
			if (checkResponse()) {
				return true;
			}
			log.error("Cannot perform delete. (" + getErrorMessage() + ")", FileLogger.ZONE_N);
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot perform delete. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return false;
	}

	@Override
	protected void disconnect() {
		if (isConnected()) {
			try {
				socket.close();
			} catch (Exception x) {
			} finally {
				input = null;
				output = null;
			}
			setConnected(false);
		}
	}

	@Override
	protected ContentStream startDownload(String path, long fileSize, FMTransferProgressInfo info) {
		ReadChannel channel = null;
		try {
			writeInt(7, false);
			writePath(path, true);
			writeLong(fileSize, true);
			if (checkResponse()) {
				long size = readLong();
				channel = new ReadChannel(input, size);
			}
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot access input stream. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return channel;
	}

	@Override
	protected ByteSink startUpload(String path, long fileSize, long offset, long modTime, int fileMode, FMTransferProgressInfo info) {
		WriteChannel channel = null;
		try {
			writeInt(16, false);
			writePath(path, true);
			writeLong(fileSize, false);
			writeLong(offset, false);
			writeLong(FileUtils.toFileTime(modTime), true);
			if (isResumable()) {
				writeInt(fileMode, true);
			}
			if (checkResponse()) {
				channel = new WriteChannel(output, offset);
			}
		} catch (Exception e) {
			setExceptionError(e);
			log.error("Cannot access output stream. (" + e.toString() + ")", FileLogger.ZONE_N);
		}
		return channel;
	}

	@Override
	protected String getCurrentPath() throws IOException {
		if (!userPathFetched) {
			userPathFetched = true;
			writeInt(19, true);
			currentPath = readString();
		}
		return super.getCurrentPath();
	}

	@Override
	protected String getSeparator() {
		return pathSeparator;
	}

	@Override
	protected void ping() throws IOException {
		if (pingEnabled) {
			log.debug("Pinging " + getCurrentPath(), FileLogger.ZONE_N);
			writeInt(31, true);
			checkResponse();
		}
	}

	@Override
	protected int getProtocolFlags() {
		if (permissions == 0) {
			try {
				writeInt(22, true);
				permissions = readInt();
			} catch (Exception e) {
				setExceptionError(e);
				log.error("Cannot get permissions. (" + e.toString() + ")", FileLogger.ZONE_N);
			}
		}
		return permissions;
	}

	@Override
	public boolean isDirectory2(String path) {
		// nothing to do
		return false;
	}

	/**
	 * Builds a new source with the same session, strings, UI, parameters, protocol value and
	 * resumable setting but a new dialog callback; connection fields start empty and need connect.
	 */
	protected RemoteFileSource(RemoteFileSource source, FMDialogCallback dialogCallback) {
		this(source.session, source.strings, dialogCallback, source.userInterface, (FMHostParams) source.params, source.getPosition(), source.isResumable());
	}

	/**
	 * Features are "|"-separated tokens. For example "GETDRIVELIST:5|FIFLAGS:35|PING" sets
	 * driveFlags to 5, fileFlags to 35 and enables pinging. A non-numeric value after a colon
	 * makes Integer.parseInt throw NumberFormatException out of the constructor.
	 */
	protected RemoteFileSource(OptionStore session, FileManagerMessages strings, FMDialogCallback dialogCallback, FMUserInterfaceCB parentView, FMHostParams params, long position, boolean resumable) {
		super(session, strings, dialogCallback, parentView, params, position, resumable);
		String feats = params.getFeatures();
		if (!TextUtils.isEmpty(feats)) {
			String[] arr;
			arr = feats.split("\\|");
			for (String feat : arr) {
				if (feat.startsWith("GETDRIVELIST:")) {
					driveFlags = Integer.parseInt(feat.substring("GETDRIVELIST:".length()));
				} else if (feat.startsWith("BATCHOPEN")) {
					batchOpen = true;
				} else if (feat.startsWith("FIFLAGS:")) {
					fileFlags = Integer.parseInt(feat.substring("FIFLAGS:".length()));
				} else if (feat.startsWith("PING")) {
					pingEnabled = true;
				} else if (feat.startsWith("UNIXPERMISSIONS:1")) {
					setResumable(true);
				}
			}
		}
		hostOS = params.getHostOS();
		pathSeparator = hostOS != null && (hostOS.equalsIgnoreCase("macosx") || hostOS.equalsIgnoreCase("linux")) ? "/" : "\\";
	}
}
