/*
 * Receives remote-control packets, dispatches them by type in onPacket, and turns each one into
 * screen, cursor, monitor, session or notification updates on the RemoteController's NativeScreen
 * or through RemoteControlFlows. Screen deltas are decoded into a reusable buffer and handed to a
 * DeltaSubmitter thread that draws them. A delta packet can arrive in pieces, so pendingOffset and
 * pendingBuffer, shared with that thread, record how far drawing got. Video streams use a
 * MediaCodec built by handleVideoInit. handleStreamingFrame feeds it frames, while a DecoderThread
 * drains the output, pairs each buffer with queued FrameInfo in arrival order and applies it to
 * the screen. Screen data is drawn only after a screen-info packet has set screenReady; before
 * that a single screen init is requested, and decoder failures lower the color quality through
 * fallbackColorQuality.
 */
package app.receiver;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.mivilin.ignition.android.rc.ui.NativeScreen;
import com.mivilin.ignition.android.rc.ui.RectData;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.MiscUtil;
import com.mivilin.ignitionpro.android.R;

import app.cursor.CursorImage;
import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.crash.CrashReporter;
import app.device.DeviceProperties;
import decoder.ImageDecoder;
import app.errors.DeviceInfo;
import app.errors.ErrorCodes;
import app.events.IdleImminentNotification;
import app.events.NotificationMessage;
import app.flow.RemoteControlFlows;
import app.flow.RemoteController;
import app.prefs.AppSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import static com.mivilin.ignition.android.util.FileLogger.ZONE_P;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_Q;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_R;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_S;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_W;

public class ScreenReceiver extends SenderBase implements PacketHandler {

	private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("Receiver");

	/** alignments tried when the codec output is padded */
	private static final Integer[] xAlignments;
	private static final List<Integer> xAlignmentList;
	/** alignments of the whole codec output buffer */
	private static final Integer[] bufferAlignments;
	private static final List<Integer> bufferAlignmentList;

	static {
		// The order matters: both alignment searches in DecoderThread start at the index of the
		// current alignment and only move forward, so from 1 they try 16 and then 8.
		xAlignments = new Integer[] {1, 16, 8};
		xAlignmentList = Arrays.asList(xAlignments);
		// DecoderThread takes element 0, the value 1, as its whole-buffer alignment.
		bufferAlignments = new Integer[] {1, 8192, 4096};
		bufferAlignmentList = Arrays.asList(bufferAlignments);
	}

	private RemoteController session;
	/**
	 * Created by the first screen delta and shut down and cleared by release2.
	 */
	private DeltaSubmitter submitter;

	/**
	 * Grow-only scratch array shared by cursor image and cursor shape decoding; see
	 * ensureByteCapacity.
	 */
	private byte[] byteCache = null;
	/**
	 * Grow-only heap buffer that receives decompressed delta data. The submitter thread may still
	 * be reading it, which is why handleScreenDelta calls canSubmit before writing into it.
	 */
	private ByteBuffer bufferCache = null;
	
	/**
	 * The aim of the pending buffer logic is handling the situation when the
	 * incoming buffer is not fully decoded and only a part of it result useful
	 * data in the bitmap. In this case, we need to know where to begin to 
	 * decode the next buffer. 
	 */
	private boolean hasPendingPartial;		// is there any incomplete buffer
	private ByteBuffer pendingBuffer;		// previous input buffer
	/**
	 * For raw deltas this counts packet data bytes already drawn; for RLE and deflate deltas it
	 * counts decompressed bytes. The submitter lowers it by whatever it could not draw. Example:
	 * after 4000 raw bytes are submitted and 16 are left over, it becomes 3984, and the next
	 * arrival of the same growing packet is sliced from that point.
	 */
	private int pendingOffset;				// offset out of the incoming buffer
											// where the processing should start

	private DeltaInflater inflater = new DeltaInflater();
	/**
	 * Set when onPartialPacket2 catches a Throwable; it blocks delta and cursor-image packets
	 * until a screen init packet (102 or 108) clears it.
	 */
	private boolean deltaFailed = false;
	/**
	 * Mode of the last delta handled; onControlEvent reads it to decide whether to wait for
	 * drawing.
	 */
	private boolean compressedDelta;
	
	private MediaCodec codec = null;
	/**
	 * Index of an input buffer dequeued ahead of time after queuing a frame, so the next frame can
	 * skip the blocking dequeue; -1 means none is held.
	 */
	private int inputBufferIndex = -1;
	/**
	 * Thread draining the codec's output; releaseDecoder only signals it to stop.
	 */
	private DecoderThread decoder = null;
	
	/** keep track of incoming delta data */
	long reportedData;
	/**
	 * ticks and frequency come with reportedData from a 32-byte packet of type 4, as three 64-bit
	 * values at offsets 8, 16 and 24.
	 */
	long ticks;
	long frequency;

	/**
	 * Time of the last processed partial delta, used to throttle partial packets; 0 after any
	 * complete delta or JPEG packet.
	 */
	long lastDeltaTime;

	/**
	 * Set after a packet of type 101 is handled, even when its monitor list was rejected; packets
	 * 104, 112, 129, 134 and 135 are drawn only once it is true.
	 */
	boolean screenReady = false;
	/**
	 * requestScreenInit sends its request only while this is false.
	 */
	boolean screenInitRequested = false;
	/**
	 * Makes returnToComputerList act once until onReset clears it.
	 */
	boolean returnedToList = false;

	/**
	 * Posted to the connection when packet 201 arrives.
	 */
	private Runnable pauseTask = new Runnable() {
		@Override public void run() {
			Sender.sendStop();
		}
	};

	/**
	 * Posted when a paused notification (type 1) arrives, after the callbacks have been told about
	 * the pause, so that a start is sent back.
	 */
	private Runnable resumeTask = new Runnable() {
		@Override public void run() {
			Sender.sendStart();
		}
	};

	public ScreenReceiver(RemoteController session) {
		LOG.trace("MMM Created.", ZONE_R);
		this.session = session;
	}

	
	private void handleCursorVisibility(TransportLimits packet) {
		/* uint NewState */
		int newState = packet.readInt(8);
		// The new state is read at offset 8 and passed straight to the screen.
		RemoteController.getOrCreate(false).getScreen().isEnabled(newState);
	}
	
	private void handleIdleTimeout(TransportLimits packet) {
		returnToComputerList();
	}
	
	private void handleIdleImminent(TransportLimits packet) {
		// Waits for the session so that the notification below has somewhere to go.
		session.waitForSession();
		/* uint IdleImminentTimeout */
		int seconds = packet.readInt(8);
		// Before Android S the warning counts down from seconds - 1. From S onward it starts 5
		// seconds earlier: 30 becomes 24. Exactly 5 leaves the session at once, and values below 5
		// do nothing.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			RemoteControlFlows.Companion.sendCommandWithArg(new IdleImminentNotification(0L, seconds - 1));
		} else if (seconds > 5) {
			RemoteControlFlows.Companion.sendCommandWithArg(new IdleImminentNotification(0L, seconds - 5 - 1));
		} else if (seconds == 5) {
			LOG.warning("Early exit from RC.", ZONE_Q);
			returnToComputerList();
		}
	}
	
	private void handleJpegFrame(TransportLimits packet) {
		/* uint dwRegionSize;
		 * uint dwQuality;
		 * uint dwFullInit;
		 * RECT Rect; */
		releaseDecoder();
		ImageDecoder di = ImageDecoder.getInstance();
		if (!di.isHeaderValid()) {
			return;
		}
		if (di.getPixelDepth() != 32) {
			if (FileLogger.consoleEnabled)
				LOG.error("PacketJPEG - bitcount is not 32!", ZONE_R);
			return;
		}

		final int packetLength = packet.getLength();
		// Incomplete JPEG packets are ignored; only a fully received one is drawn.
		if (packet.getRemaining() < packetLength)
			return;

		lastDeltaTime = 0;

		// The first 40 bytes are the header, so a packet of 40 bytes or fewer carries no image.
		if (packetLength <= 40) {
			return;
		}
		int regionSize = packet.readInt(4);
		int quality = packet.readInt(8);
		boolean fullInit = packet.readInt(12) != 0;
		int bufferStart = packet.getOffset() + 8 * 5;
		// The region size is capped by what was received, and the 40-byte header is removed.
		// Example: region size 5040 with 6000 bytes received gives 5000 image bytes starting 40
		// bytes into the packet.
		int bufferSize = Math.min(regionSize, packet.getRemaining()) - 8 * 5;
		
		RemoteController rc = RemoteController.getOrCreate(false);
		boolean frameBufferReady = rc.isFrameBufferReady();

		if (frameBufferReady) {
			ByteBuffer image = packet.getBuffer();
			rc.getScreen().uploadRegion(image, fullInit, quality, bufferStart, bufferSize);
		} else {
			LOG.error("Frame buffer is not initialized and there is incoming JPEG packet!", ZONE_R);
		}
	}

	private void handleLzfScreenInit(TransportLimits packet) {
		LOG.trace("LZFSCREENINIT", ZONE_R);
		/* uint compressed size;
		 * uint uncompressed size;
		 * compressed data..
		 */
		int compSize = packet.readInt(8) ;
		int uncompSize = packet.readInt(12);
		screenInitCommon2(packet, 16, compSize, uncompSize, false);
	}

	private void handleMonitorInfo(TransportLimits packet) {
		/* uint ActiveMonitor;
		 * uint NumMonitor;
		 * Monitor[] ... (0x108 bytes each, the name is read from offset 8)
		 */
		final int activeMonitor = packet.readInt(8);
		final int numMonitor = packet.readInt(12);
		final int initialOffset = 16;
		// The record area is bounds-checked in long arithmetic so a huge count cannot overflow
		// int. Counts of 0 or 1 read no records and skip the check.
		if (numMonitor < 0 || (numMonitor > 1 && initialOffset + (long) numMonitor * 264 > packet.getRemaining())) {
			LOG.error("Invalid monitor count: " + numMonitor, ZONE_R);
			return;
		}

		// A count of 0 is treated like 1: a single entry named "Single Monitor" with the active
		// monitor's ID.
		final int numMonitorParsed = numMonitor == 0 ? 1 : numMonitor;
		int currentActive = 0;
		long[] mIDs = new long[numMonitorParsed];
		String[] mNames = new String[numMonitorParsed];
		if (numMonitorParsed < 2) {
			mNames[0] = "Single Monitor";
			mIDs[0] = (long) activeMonitor;
		}
		else {
			int offset = initialOffset;
			// Records are 264 bytes each from offset 16, holding a 32-bit ID at +4 and a name of
			// up to 128 characters at +8. The active index stays 0 when no ID matches.
			for (int i = 0; i < numMonitorParsed; i++) {
				final String monitorName = packet.readString(offset + 8, 128);
				final int mID = packet.readInt(offset + 4);
				offset = offset + 264;

				mIDs[i] = (long) mID;
				mNames[i] = monitorName;
				if (mID == activeMonitor)
					currentActive = i;
				LOG.debug(monitorName, ZONE_R);
			}
		}

		NativeScreen s = RemoteController.getOrCreate(false).getScreen();
		s.putLongs(mNames, mIDs, currentActive);
		RemoteControlFlows.Companion.refreshMonitors();
	}

	/**
	 * Same result as handleMonitorInfo, but the active ID is 64-bit at offset 8, the count sits at
	 * 16, and records start at 24 with their 64-bit ID first.
	 */
	private void handleMonitorInfoEx(TransportLimits packet) {
		/* uint64 ActiveMonitor;
		 * uint NumMonitor;
		 * Monitor[] ... (0x108 bytes each, starting with the 64 bit monitor ID)
		 */
		final long activeMonitorLong = packet.readLong(8);
		final int numMonitor = packet.readInt(16);
		// Header of 24 bytes plus 264 per record, computed in long as in handleMonitorInfo.
		if (numMonitor < 0 || (numMonitor > 1 && 24 + (long) numMonitor * 264 > packet.getRemaining())) {
			LOG.error("Invalid monitor count: " + numMonitor, ZONE_R);
			return;
		}

		final int numMonitorParsed = numMonitor == 0 ? 1 : numMonitor;
		int currentActive = 0;
		long[] mIDs = new long[numMonitorParsed];
		String[] mNames = new String[numMonitorParsed];
		int offset;
		if (numMonitorParsed < 2) {
			mNames[0] = "Single Monitor";
			mIDs[0] = activeMonitorLong;
			LOG.debug("MONITOR_EX " + 0 + ": " + mNames[0], ZONE_R);
		}
		else {
			offset = 24;
			for (int i = 0; i < numMonitorParsed; i++) {
				final String monitorName = packet.readString(offset + 8, 128);
				final long mID = packet.readLong(offset);
				offset = offset + 264;

				mIDs[i] = mID;
				mNames[i] = monitorName;
				if (mID == activeMonitorLong) {
					currentActive = i;
				}
				LOG.debug("MONITOR_EX " + i + ": " + monitorName + " ID:" + mID, ZONE_R);
			}
		}

		NativeScreen s = session.getScreen();
		s.putLongs(mNames, mIDs, currentActive);
		RemoteControlFlows.Companion.refreshMonitors();
	}

	private void handleCursorImage(TransportLimits packet) {
		/* int value passed to the screen;
		 * int UnZippedSize;
		 * int ZippedSize;
		 * int type;
		 * byte[] data;
		 */
		int offsetY = packet.readInt(8);
		int UnZippedSize = packet.readInt(12);
		int ZippedSize = packet.readInt(16);
		int type = packet.readInt(20);
		int index = packet.getOffset() + 24;
		// Negative sizes are rejected before any buffer is sized from them.
		if (ZippedSize < 0 || UnZippedSize < 0) {
			return;
		}
		
		byte[] image = null;
		// Type 0 is copied as-is after a bounds check; type 1 is unzipped and type 2 is
		// RLE-decoded. All three write into the shared byteCache, which may be longer than the
		// data.
		if (type == 0) {// Raw, possibly with alpha
			if (ZippedSize > packet.getRemaining() - 24) {
				return;
			}
			image = ensureByteCapacity(ZippedSize);
			System.arraycopy(packet.getArray(), index, image, 0, ZippedSize);
		} else if (type == 1) { //api uncompress()
			image = ensureByteCapacity(ZippedSize);			
			MiscUtil.unzip(packet.getArray(), index, UnZippedSize, image, ZippedSize);
		} else if (type == 2) {
			image = ensureByteCapacity(ZippedSize);			
			MiscUtil.decompressRle(packet.getArray(), index, UnZippedSize, image, ZippedSize);
		}
		
		NativeScreen s = RemoteController.getOrCreate(false).getScreen();
		s.writeBytes(image, offsetY);
		RemoteController.getOrCreate(false).refreshViewport();
	}


	private void handleMessageBox(TransportLimits packet) {
		/* RC_MSGBOX_DATA msgData */
		int PacketLen = packet.readInt(4);
		int MsgBoxId = packet.readInt(8);
		
		if (5 == MsgBoxId) {
			return; // logoff and shutdown notifications are not shown
		}
		
		if (2 == MsgBoxId) {
			// we don't want to display the message of the Key Lock, if we don't have to
			if (!(Boolean) MainController.getInstance().getPreference("KeyLockNotification")) {
				return;
			}
		}
		
		if (3 == MsgBoxId) {
			// we don't want to display the Blank Screen message from computer, if we don't have to
			if ((Boolean) MainController.getInstance().getPreference("ScreenBlankNotification")) {
				return;
			}
		}

		final int msgBoxSize = packet.readInt(12);
		
		int caption[] = new int[4];
		int textSize[] = new int[4];
		int offset = 16;
		int capValid = 0;
		// Four caption/text-size pairs of 8 bytes follow the header at 16, so the variable data
		// starts at 48; a pair counts as valid when its caption is positive.
		for(int i = 0; i < 4; i++) {
			caption[i] = packet.readInt(offset);
			textSize[i] = packet.readInt(offset + 4);
			offset += 8;
			if (caption[i] > 0)
				capValid++;
		}
		
		// The declared length must equal the 48-byte header plus the message and all four texts.
		// Example: a 20-byte message and texts of 10, 0, 0 and 0 bytes require a length of 78.
		if ((textSize[0] + msgBoxSize + textSize[1] + textSize[2] + textSize[3] + 48)!= PacketLen) { // packet.getLength may not hold for PARTIAL packets
			return;
		}
		
		String msgText;
		String[] addition = new String[4];
		
		if (! (msgBoxSize == 0)) {
			// Sizes are byte counts and are halved into character counts for readString; the four
			// texts follow the message in order.
			msgText = packet.readString(48, msgBoxSize/2);
			offset = 48 + msgBoxSize;
			for(int i = 0; i < 4; i++) {
				addition[i] = packet.readString(offset, textSize[i]/2);
				offset += textSize[i];
			}
		} else {
			// NOTE: this is not the "hide all" notification - this is intended to hide ONLY one message box with a given type (specified by the MsgBoxId)
			LOG.debug("cbMsg == 0 -> remove Notification", ZONE_R);
			RemoteControlFlows.Companion.sendCommandWithInt(MsgBoxId);
			return;
		}
		int notificationAdditions[] = new int[capValid]; 
		String notificationText[] = new String[capValid];
		int cnt = 0;
		// Only pairs with a positive caption are kept, packed to the front, which matches the
		// capValid sizing of both arrays.
		for (int i = 0; i < 4; i++) {
			// the same test the arrays were sized by (it tested textSize, which overran them or
			// left trailing nulls when the two disagreed)
			if (caption[i] > 0) {
				notificationAdditions[cnt] = caption[i];
				notificationText[cnt] = addition[i];
				cnt = cnt + 1;
			}
		}

		session.waitForSession();
		RemoteControlFlows.Companion.sendCommandWithArg(new NotificationMessage(MsgBoxId, msgText, notificationAdditions, notificationText));
	}

	private void handleOnTheFlyItem(TransportLimits packet) {
		/* uint ItemID;
		 * uint CurrentState;
		 * uint CanToggle;
		 * WCHAR[] Title; */
		int bufferSize = packet.readInt(4); // includes the 20 byte header
		int nItemID = packet.readInt(8);
		int nCurrentState = packet.readInt(12); // ON, OFF
		int nCanToggle = packet.readInt(16);
		// The length at 4 includes the 20-byte header, so the title has (length - 20) / 2
		// characters.
		String sTitle = packet.readString(20, (bufferSize - 20) / 2);

		LOG.trace("ONTHEFLY_ITEM - nItemID:" + nItemID + " nCurrentState:" + nCurrentState + " nCanToggle:" + nCanToggle + " sTitle:" + sTitle, ZONE_R);

		// When feature 6 is enabled, both permission and active become false and the item is
		// ignored.
		boolean isRestricted = AppSettings.getInstance().isFeatureEnabled(6);
		
		boolean permission = (nCanToggle != 0) && isRestricted == false;
		boolean active = (nCurrentState != 0) && isRestricted == false;

		if (permission) {
			String notificationPrefs = null;
			switch (nItemID) {
				case 3: // key lock
					notificationPrefs = "KeyLock";
					MainController.getInstance().setPreference("KeyLock", active);
					// Check if we need to show the privacy notice
					if (!active) {
						boolean isShowPrivacyHint = (Boolean) MainController.getInstance().getPreferenceOr("isShowPrivacyHint", Boolean.TRUE);
						boolean isDone = DeviceInfo.isSecure() || ((Boolean) MainController.getInstance().getPreference("RCPrivacyShown")).booleanValue();
						if (! isDone && isShowPrivacyHint) {
							session.waitForSession();
							RemoteControlFlows.Companion.sendCommand309();
							MainController.getInstance().setPreference("RCPrivacyShown", Boolean.TRUE);
						}
					}
					break;
				case 2: // screen blank
					notificationPrefs = "ScreenBlank";
					MainController.getInstance().setPreference("ScreenBlank", active);
					// Check if we need to show the privacy notice
					if (!active) {
						boolean isShowPrivacyHint = (Boolean) MainController.getInstance().getPreferenceOr("isShowPrivacyHint", Boolean.TRUE);
						boolean isDone = DeviceInfo.isSecure() || ((Boolean) MainController.getInstance().getPreference("RCPrivacyShown")).booleanValue();
						if (!isDone && isShowPrivacyHint) {
							session.waitForSession();
							RemoteControlFlows.Companion.sendCommand309();
							MainController.getInstance().setPreference("RCPrivacyShown", Boolean.TRUE);
						}
					}
					break;
				case 6: // console lock
					// Console lock forces the toolbar on and ties fit-to-screen to the item's
					// state.
					session.setToolbarShown(true);
					session.setFitToScreen(active);
					notificationPrefs = "LockConsoleAlways";
					break;
				default:
					//nothing to do
					break;
			}
			// Items other than 2, 3 and 6 leave notificationPrefs null, so no lock state is set.
			if (notificationPrefs != null) {
				session.setLockState(notificationPrefs, active);
			}
		}
	}


	private void handleResolutionChange(TransportLimits packet) {
		LOG.trace("PERMISSION_RESCHANGE - The resolution can be changed.", ZONE_R);
		/* Not Implemented */
	}

	private void handleScreenDelta(TransportLimits packet) {
		// Deltas and codec streaming are not used together, so any video decoder is stopped first.
		releaseDecoder();
		MainController mainController = MainController.getInstance();
		SiteConnectionController connectionController = mainController.getConnectionController(false);
		if (session == null
			|| connectionController == null
			|| connectionController.getCurrentTask() == null) {
					return;
		}
		final long start = System.currentTimeMillis();
		final int length = packet.getLength();
		// A partial packet can arrive several times as more of it is received. The first arrival
		// only records the time. Later ones are processed once at least 200 ms have passed since
		// the last processed one. Example: arrivals at 1000, 1100 and 1250 ms are skipped, skipped
		// and processed.
		if (packet.getRemaining() < length) {
			// partial packet: drop it unless enough time has passed since the last one
			long now = System.currentTimeMillis();
			if (now - lastDeltaTime < 200) {
				return;
			}			
			if (lastDeltaTime == 0) {
				lastDeltaTime = now;
				return;
			}
		} else {
			lastDeltaTime = 0;
		}
		// The header is 40 bytes; the rectangle is at 16 through 28 and the mode at 36.
		if (length <= 40) {
			return;
		}

		int dataSize = packet.readInt(8);
		if (dataSize == 0) {
			return;
		}
		int uncompressedSize = packet.readInt(12) ;
		RectData region = new RectData(packet.readInt(16), packet.readInt(20),
					packet.readInt(24) , packet.readInt(28) );
		final int mode = packet.readInt(36);
		// Mode 1 is deflate, 2 is RLE, and any other value is raw pixel data.
		compressedDelta = 1 == mode || 2 == mode;
		final boolean rle = 2 == mode;
		
		int bufferStart = packet.getOffset() + 8 * 5;
		// bufferSize counts only the payload received so far, while dataSize at 8 is the full
		// payload size; the two are equal when the packet is complete.
		int bufferSize = packet.getRemaining() - 8 * 5;

		if (submitter == null) {
			submitter = new DeltaSubmitter();
			submitter.start();
		}

		// A partial arrival is dropped while the previous delta is still being drawn, since a
		// later arrival of the same packet will carry its data. A complete packet waits for
		// drawing to finish.
		if (!submitter.canSubmit(bufferSize == dataSize)) {
			return;
		}

		ByteBuffer uploadBuffer;
		if (compressedDelta) {
			final int processedSize;
			if (rle) {
				// The whole RLE prefix received so far is decompressed again each time. Bytes
				// already drawn, counted by pendingOffset, are then skipped by slicing.
				uploadBuffer = ensureBufferCapacity(uncompressedSize);						
				uploadBuffer.clear();
				// Read-only duplicates leave the packet buffer's own position and limit untouched.
				final ByteBuffer src = packet.getBuffer().asReadOnlyBuffer();
				src.position(bufferStart);
				processedSize = MiscUtil.decompressRleFromBuffer(src, bufferSize, uploadBuffer, uncompressedSize);
				uploadBuffer.clear();
				uploadBuffer.limit(processedSize);
				if (hasPendingPartial) {
					uploadBuffer.position(pendingOffset);
					uploadBuffer = uploadBuffer.slice();
				}
			} else {
				ByteBuffer input = packet.getBuffer().asReadOnlyBuffer();
				input.position(bufferStart);
				input.limit(bufferStart + bufferSize);
				// The first output guess is twice the compressed bytes plus any carried-over
				// bytes. Growth is capped at the uncompressed size minus what was already drawn,
				// plus the carried bytes.
				int outSize = 2 * bufferSize;
				int maxSize = uncompressedSize;
				if (hasPendingPartial) { // skip bytes on inflater: previous pendingOffset (some were already inflated)
					inflater.setInput(input);
					maxSize -= pendingOffset;
					if (pendingBuffer != null) {
						outSize += pendingBuffer.remaining();
						maxSize += pendingBuffer.remaining();
					}
				} else { // no need to skip bytes: no previous pending data
					inflater.setRawInput(input);
				}
				
				uploadBuffer = ensureBufferCapacity(outSize);
	
				uploadBuffer.clear();
				// Bytes the submitter could not draw last time are placed first, so drawing
				// resumes where it stopped.
				if (hasPendingPartial && pendingBuffer != null) {
					uploadBuffer.put(pendingBuffer);
					pendingBuffer = null;
				}
				try {
					inflater.read(uploadBuffer);
					while (inflater.hasMore()) {							
						// Each round doubles the capacity up to maxSize. When a larger cache is
						// allocated, the bytes inflated so far are copied into it before inflating
						// continues.
						final int newLen = Math.min(uploadBuffer.capacity() * 2, maxSize);
						// the intermediate buffer probably was too small
						ByteBuffer oldBuffer = uploadBuffer;
						uploadBuffer.flip();							
						ByteBuffer newBuffer = ensureBufferCapacity(newLen);
						newBuffer.clear();
						if (!newBuffer.equals(oldBuffer)) {
							newBuffer.put(oldBuffer);
						}
						uploadBuffer = newBuffer;
						inflater.read(uploadBuffer);
					}
				} catch (IOException e) {
					LOG.errorWithThrowable("Error while inflating delta packet.", e, ZONE_R);							
				}
				uploadBuffer.flip();
				processedSize = inflater.getCount();
			}

			// Becomes the skip point for the next arrival of the same packet.
			pendingOffset = processedSize;
		} else {
			uploadBuffer = packet.getBuffer().asReadOnlyBuffer();
			uploadBuffer.position(bufferStart);
			uploadBuffer.limit(bufferStart + bufferSize);
			// Only the bytes past the point already drawn are submitted.
			if (hasPendingPartial) { // a partial image was uploaded: next slice will start from pendingOffset
				uploadBuffer.position(bufferStart + pendingOffset);
				uploadBuffer = uploadBuffer.slice();
			}
			pendingOffset = bufferSize;
		}
		
		// Cleared before submitting so that only what the submitter leaves over from this round is
		// carried forward.
		pendingBuffer = null;
		if (RemoteController.getOrCreate(false).isFrameBufferReady()) {
			// Recomputed here for the next arrival: true while the packet is still incomplete.
			// Without a frame buffer, partial state is dropped.
			hasPendingPartial = bufferSize != dataSize; // there's still some partial buffer to deal with
			if (uploadBuffer.hasRemaining())
				submitter.submit(region, uploadBuffer, hasPendingPartial);
		} else {
			hasPendingPartial = false;
			LOG.error("Frame buffer is not initialized and there is incoming Screen Delta!", ZONE_R);
		}
		
		// Timestamps a processed partial arrival for the 200 ms throttle above.
		if (packet.getRemaining() < length) {
			lastDeltaTime = System.currentTimeMillis();
		}
		// Reports how long this delta took to process.
		session.onRefreshTimeout(System.currentTimeMillis() - start);
	}

	private void handleScreenInfo(TransportLimits packet) {
		int screenWidth = packet.readInt(8);
		int screenHeight = packet.readInt(12);
		LOG.trace("Packet SCREENINFO - res:" + screenWidth + "x" + screenHeight, ZONE_R);
		// skippedWords counts 4-byte words between the 32-byte header and the monitor entries.
		// Example: 2 words and 3 monitors put entries at 40 and need 64 bytes. The check is made
		// in long and only when there are monitors.
		int skippedWords = packet.readInt(24);
		int monitorCount = packet.readInt(28);
		if (monitorCount < 0 || (monitorCount > 0 && (skippedWords < 0
				|| (long) skippedWords * 4 + 32 + (long) monitorCount * 8 > packet.getRemaining()))) {
			LOG.error("Invalid monitor count: " + monitorCount, ZONE_R);
			return;
		}
		int offset = skippedWords * 4 + 32;
		
		MonitorList monitorList = new MonitorList(monitorCount, screenWidth, screenHeight);
		// Each entry is 8 bytes: an ID followed by a size.
		for (int i = 0; i < monitorCount; i++) {
			int id, size;
			id = packet.readInt(offset);
			size = packet.readInt(offset + 4);
			monitorList.add(new MonitorEntry(id, size));			
			offset += 8;
		}
		RemoteController.getOrCreate(false).getScreen().setNames(monitorList.getNames(), monitorList.getCount());
	}

	/* like LZFSCREENINIT, with an additional full init flag */
	private void handleScreenInit(TransportLimits packet) {
		LOG.trace("SCREENINIT", ZONE_R);
		/* compressed size;
		 * uncompressed size;
		 * full init flag;
		 * compressed data..
		 */
		boolean fullInit = packet.readInt(16) != 0;
		// Same layout as the LZF init, plus a full-init flag at 16, so the data starts at 20.
		screenInitCommon2(packet, 20, packet.readInt(8), packet.readInt(12), fullInit);
	}
	
	/**
	 * 
	 * @param packet
	 * @param streamingFrames false when this packet with 0 streaming frames is accepted;
	 * 		  true when packet with streaming frames is accepted;
	 */
	private void handleStreamingFrame(TransportLimits packet, boolean streamingFrames) throws Exception {
		// Frames are dropped until handleVideoInit has created both the codec and its decoder
		// thread.
		if (this.codec == null || this.decoder == null)
			return;
		ImageDecoder di = ImageDecoder.getInstance();
		if (!di.isHeaderValid())
			return;
		if (di.getPixelDepth() != 32) {
			LOG.error("Streaming frame packet - bitcount is not 32! (RCScreen 10)", ZONE_W + ZONE_R);
			return;
		}
		final int length = packet.getLength();
		if (packet.getRemaining() < length)
			return;
		if (length <= 40) {
			return;
		}
		int framesCount = packet.readInt(12);
		// Type 134 must have no change rectangles and type 135 at least one. The thrown exception
		// reaches onPacket, which falls back to a lower color quality for these types.
		if (!streamingFrames && framesCount != 0) {
			throw new Exception("RCPACKETID_STREAMING_FRAME packet must contain 0 number of frames. (RCScreen 10)");
		}
		if (streamingFrames && framesCount == 0) {
			throw new Exception("RCPACKETID_STREAMING_FRAMEWITHRECTS packet must contain at least 1 frame. (RCScreen 10)");
		}
		// Each rectangle takes 8 bytes after the 40-byte header, checked in long arithmetic.
		if (framesCount < 0 || 40 + 8L * framesCount > length) {
			LOG.error("Invalid frame count in streaming frame packet. (RCScreen 10)", ZONE_W + ZONE_R);
			return;
		}
		// Milliseconds from the packet become microseconds for MediaCodec.
		long presentationTime = 1000L * packet.readInt(8);
		int frameNumber = packet.readInt(16);
		int x = packet.readInt(20) ;
		int y = packet.readInt(24) ;
		int w = packet.readInt(28) ;
		int h = packet.readInt(32) ;
		int[] regions = null;
		if (framesCount > 0) {
			regions = new int[4 * framesCount];
			for (int i = 0; i < framesCount; i++) {
				// Rectangle i starts at 40 + 8i as four 16-bit values. Example: with 2 rectangles
				// they fill 40 to 55, and the payload starts at 56.
				final int tmpPosition = 40 + 2 * (4 * i) ;
				regions[4*i+0] = packet.readShort(tmpPosition + 2 * 0) ;
				regions[4*i+1] = packet.readShort(tmpPosition + 2 * 1) ;
				regions[4*i+2] = packet.readShort(tmpPosition + 2 * 2) ;
				regions[4*i+3] = packet.readShort(tmpPosition + 2 * 3) ;
			}
		}
		
		int bufferSize = packet.readInt(36) ;
		if (bufferSize < 0 || 40 + 8L * framesCount + bufferSize > length) {
			LOG.error("Invalid buffer size in streaming frame packet. (RCScreen 10)", ZONE_W + ZONE_R);
			return;
		}

		try {
			int index = -1;
			long startMs = System.currentTimeMillis();
			long timeout = 8L;
			// Uses the index fetched ahead of time if there is one. Otherwise it polls with
			// timeouts of 8, 16 and then 32 ms for up to about one second.
			if (inputBufferIndex < 0) {
				boolean timedOut;
				do {					
					index = codec.dequeueInputBuffer(timeout * 1000L);
					timedOut = System.currentTimeMillis() >= startMs + 1000;
					if (index < 0 && !timedOut) {
						timeout = Math.min(2 * timeout, 32L);
						Thread.currentThread().yield();
					}
				} while (index < 0 && !timedOut);
			} else {
				index = inputBufferIndex;
				inputBufferIndex = -1;
			}

			// The time measured from here is only the copy into the input buffer; it is stored as
			// the frame's decodeTime.
			long start = System.currentTimeMillis();
			if (index >= 0) {
				ByteBuffer inputBuffer = codec.getInputBuffer(index);
				inputBuffer.put(packet.getArray(), packet.getOffset() + 40 + 8 * framesCount, bufferSize);
				// The FrameInfo is queued before the input is handed to the codec, so the decoder
				// thread always finds frame data in the same order as the outputs.
				decoder.enqueueFrame(new FrameInfo(frameNumber, x, y, w, h, regions, System.currentTimeMillis() - start));
				codec.queueInputBuffer(index, 0, bufferSize, presentationTime, MediaCodec.BUFFER_FLAG_KEY_FRAME);
				int queueLength = decoder.getDecodeDelay();
				// Tells the peer which frame arrived and the decoder's current delay, so it can
				// pace its sending.
				Sender.postToConnection(new StreamFrameTask(frameNumber, queueLength));
				// try to return a new buffer without blocking
				inputBufferIndex = codec.dequeueInputBuffer(8 * 1000L); 
			} else {
				LOG.error("Finally we have no input buffer available to pass stream data. Dropping the frame. (RCScreen 10)", ZONE_W + ZONE_R);
			}
		} catch(IllegalStateException e){			
			if (decoder == null || !decoder.stopped) {
				throw e;
			}
		}
	}

	private void handleVideoInit(TransportLimits packet) throws UnsupportedEncodingException {
		final int length = packet.getLength();
		// Only complete packets of at least 24 bytes are handled: width at 8, height at 12, codec
		// code at 16.
		if (packet.getRemaining() < length)
			return;
		if (length < 6 * 4) {
			return;
		}
		int width = packet.readInt(8) ;
		int height = packet.readInt(12) ;
		LOG.debug("Streaming vframe size:" + width + " x " + height, ZONE_R);
		int value4 = packet.readInt(16) ;

		// construct SCREENINIT data object
		ByteBuffer bmi = ByteBuffer.allocateDirect( 32 + 8 ).order(ByteOrder.LITTLE_ENDIAN);
		bmi.putInt(0, 40);// biSize
		bmi.putInt(4, width);// biWidth
		bmi.putInt(8, height);// bHeight
		bmi.putShort(14, (short) 32);// biBitCount
		bmi.putInt(16, 0);// biCompression
		bmi.putInt(32, 0); // ColorUsed
		applyScreenInit(bmi, true);
		
		// The stream must be VP8 or VP9 with a matching device decoder. Otherwise the exception
		// reaches onPacket, which reports it as a crash.
		if ((value4 != ErrorCodes.VP8_FOURCC || !DeviceProperties.hasVp8Codec()) && (value4 != ErrorCodes.VP9_FOURCC || !DeviceProperties.isVp9Supported())) {
			throw new UnsupportedEncodingException("Protocol error. Unsupported video encoding.");
		}
		releaseDecoder();
		try {					
			MediaFormat format = null;
			int primaryFormat = -1;
			if (value4 == ErrorCodes.VP8_FOURCC) {
				// A codec found by DeviceProperties is created by name and its color format
				// becomes the primary one. Otherwise a decoder is taken by MIME type, and the
				// primary format stays -1.
				if (DeviceProperties.vp8Codec != null) {
					LOG.warning("Creating codec by name: " + DeviceProperties.vp8Codec.getName() + " (RCScreen 00)", ZONE_W + ZONE_R);
					codec = MediaCodec.createByCodecName(DeviceProperties.vp8Codec.getName());
					primaryFormat = DeviceProperties.vp8ColorFormat;
				} else {
					LOG.warning("Creating codec by type: " + MediaFormat.MIMETYPE_VIDEO_VP8 + " (RCScreen 00)", ZONE_W + ZONE_R);
					codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_VP8);
				}
				// the MediaFormat is created without setting the color format first
				format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, width, height);
			} else if (value4 == ErrorCodes.VP9_FOURCC) {
				if (DeviceProperties.vp9Codec != null) {
					LOG.warning("Creating codec by name: " + DeviceProperties.vp9Codec.getName() + " (RCScreen 00)", ZONE_W + ZONE_R);
					codec = MediaCodec.createByCodecName(DeviceProperties.vp9Codec.getName());
					primaryFormat = DeviceProperties.vp9ColorFormat;
				} else {
					LOG.warning("Creating codec by type: " + MediaFormat.MIMETYPE_VIDEO_VP9 + " (RCScreen 00)", ZONE_W + ZONE_R);
					codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_VP9);
				}
				// the MediaFormat is created without setting the color format first
				format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, width, height);
			}
			if (format != null) {
				int colorFormat = -1;
				LOG.warning("Keep the default color format (we don't know at this point). (RCScreen 00)", ZONE_W + ZONE_R);
				codec.configure(format, null, null, 0);
				codec.start();
				colorFormat = codec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);							
				LOG.warning("Codec will provide output with color format: " + colorFormat + " (RCScreen 00)", ZONE_W + ZONE_R);
				// If the codec's default output color format is not in the supported list, it is
				// stopped, released, created again and configured with the primary format. If that
				// still fails, the exception path below applies.
				if (!ErrorCodes.codecProfileList.contains(colorFormat)) {
					LOG.warning("Default color format is not supported. Try to switch to primary. (RCScreen 00)", ZONE_W + ZONE_R);
					// switch to primary color format
					codec.stop();
					codec.release();
					if (value4 == ErrorCodes.VP8_FOURCC) {
						if (DeviceProperties.vp8Codec != null) {									
							codec = MediaCodec.createByCodecName(DeviceProperties.vp8Codec.getName());					
						} else {								
							codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_VP8);
						}
					} else if (value4 == ErrorCodes.VP9_FOURCC) {
						if (DeviceProperties.vp9Codec != null) {									
							codec = MediaCodec.createByCodecName(DeviceProperties.vp9Codec.getName());					
						} else {								
							codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_VP9);
						}
					}
					format.setInteger(MediaFormat.KEY_COLOR_FORMAT, primaryFormat);
					codec.configure(format, null, null, 0);
					codec.start();
					colorFormat = codec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);							
					if (!ErrorCodes.codecProfileList.contains(colorFormat)) {
						throw new IllegalArgumentException("Changing default color format did not work.");
					}							
				}  
				if (colorFormat == primaryFormat) {
					LOG.warning("Primary and final color format match. (RCScreen 00)", ZONE_W + ZONE_R);
				} else  if (primaryFormat != -1){
					LOG.warning("Primary (" + primaryFormat + ") and final (" + colorFormat + ") color format do not match "
							+ "but we keep the final, because that is also supported. (RCScreen 00)", ZONE_W + ZONE_R);
				} 					
				// A fresh codec starts without a prefetched input buffer.
				inputBufferIndex = -1;
				decoder = new DecoderThread(codec);
				decoder.start();
			}					
		} catch (Exception e1) {					
			// Any failure leaves no codec, so streaming frames are ignored, and asks the peer for
			// the lower color quality.
			LOG.error(e1.toString(), ZONE_R);
			codec = null;
			fallbackColorQuality();			
		}
	}

	private void handleWtsInfo(TransportLimits packet) {
		LOG.trace("handlePacketWTSINFO", ZONE_R);
		
		int capCount = packet.readInt(8);
		int currentSession = packet.readInt(12); // session marked in the list
		int selected = packet.readInt(16); // session selected by default
		// Records are 268 bytes from offset 20: session ID at +0, name length at +4, name at +6
		// and connection state at +264.
		if (capCount < 0 || 20 + (long) capCount * 268 > packet.getRemaining()) {
			LOG.error("Invalid session count: " + capCount, ZONE_R);
			return;
		}
		String[] displayNames = new String[capCount];
		int[] sessionIds = new int[capCount];
		int defaultItem = 0;
		
		for (int i = 0; i < capCount; ++i) {
			int offs = 12 + 8 + i * 268;
			int sessionID = packet.readInt(offs + 0);
			short usernameLen = packet.readShort(offs + 4);
			int conntectState = packet.readInt(offs + 264);
			String userName = packet.readString(offs + 6, usernameLen);

			String connectStateStr;
			switch (conntectState) {
				case 0: connectStateStr = MainController.getInstance().getRawMessage(432); break;
				case 1: connectStateStr = MainController.getInstance().getRawMessage(300); break;
				case 2: connectStateStr = MainController.getInstance().getRawMessage(536); break;
				case 3: connectStateStr = MainController.getInstance().getRawMessage(557); break;
				case 4: connectStateStr = MainController.getInstance().getRawMessage(293); break;
				case 5: connectStateStr = MainController.getInstance().getRawMessage(339); break;
				default: connectStateStr = "Unknown"; break;
			}
			
			LOG.debug(connectStateStr, ZONE_R);
			
			// An empty or backslash-only user name is replaced by message 532.
			if (userName.equals("") || userName.equals("\\")) {
				userName = MainController.getInstance().getRawMessage(532);
				LOG.debug(userName, ZONE_R);
			}
			// Entries read "ID - name - state"; the current session also gets message 532 inserted
			// after its ID.
			if (sessionID == currentSession) {
				userName = sessionID + " - " + " "+ MainController.getInstance().getRawMessage(532) + " - " + userName + " - " + connectStateStr;
			} else {
				userName = sessionID + " - " + userName + " - " + connectStateStr;
			}
			displayNames[i] = userName;
			sessionIds[i] = sessionID;
			if (sessionID == selected)
				defaultItem = i;
		}
		NativeScreen s = session.getScreen();
		s.putInts(displayNames, sessionIds, defaultItem);
	}
	
	private synchronized void requestScreenInit() {
		// screen data arrived before the screen was initialized: request the screen init once
		LOG.error("MMM Cannot handle any screen data before initializing the screen.", ZONE_R);
		// Sends the request at most once, using the ColorQuality preference.
		if (!screenInitRequested) {
			screenInitRequested = true;
			Sender.sendSpecialAction2(((Integer) MainController.getInstance().getPreference("ColorQuality")).intValue());
		}
	}
	
	/**
	 * Rounds size up to a multiple of the alignment, which must be positive. With even set, the
	 * multiple count must also be even. Examples: (100, 16, false) gives 112; (112, 16, true)
	 * gives 128, because 7 sixteens is odd; (96, 16, true) stays 96.
	 */
	private int alignSize(int size, int alignement, boolean even) {
		int resultRemainder = size % alignement;
		int resultQuotient = size / alignement;
		if (resultRemainder != 0 || (even && resultQuotient % 2 != 0)) {
			// make the size align to variable "alignment" bytes
			size = (resultQuotient + 1);
			if (even && size % 2 != 0) {
				size++;
			}
			size *= alignement;
		}
		return size;
	}

	private synchronized void returnToComputerList() {
		if (!returnedToList) {
			returnedToList = true;
			LOG.debug("Returning to computer list.", ZONE_Q);
			// Runs once until onReset clears returnedToList, so both idle packets can call it
			// safely.
			session.exitWithResult(183);
			session.setRenderMode(R.layout.notification_idleimminent);
		} else {
			LOG.warning("Already returned to computer list.", ZONE_Q);
		}
	}
	
	private void screenInitCommon2(TransportLimits packet, int offset, int compressedSize, int uncompressedSize, boolean fullUpdate) {
		LOG.debug("Receiver.screenInitCommon data size=" + packet.getLength() + //
				", comp. size=" + compressedSize + ", uncomp. size=" + uncompressedSize + ", fullInit=" + fullUpdate + " (RCScreen start-stop)", ZONE_R);
		// Negative sizes, or compressed data beyond the received bytes, are rejected before
		// anything is allocated.
		if (compressedSize < 0 || uncompressedSize < 0 || compressedSize > packet.getRemaining() - offset) {
			LOG.error("Invalid screen init data size.", ZONE_R);
			return;
		}
		ByteBuffer uncompressed = ByteBuffer.allocateDirect(uncompressedSize).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer image = packet.getBuffer();
		// Unlike the delta path, this moves the packet buffer's own position to the start of the
		// RLE data.
		image.position(packet.getOffset() + offset);
		MiscUtil.decompressRleFromBuffer(image, compressedSize, uncompressed, uncompressedSize);		
		applyScreenInit(uncompressed, fullUpdate);		
	}

	private void applyScreenInit(ByteBuffer uncompressed, boolean fullRefresh) {
		LOG.trace("screenInitCommon() (RCScreen start-stop", ZONE_P + ZONE_W);

		// Rendering stops and the frame buffer is marked not ready before the screen is rebuilt.
		// Handlers that check isFrameBufferReady therefore skip their data until the new buffer is
		// in place and rendering restarts.
		RemoteController.getOrCreate(false).stopRendering();
		RemoteController.getOrCreate(false).setFrameBufferInitialized(false);
		RemoteController.getOrCreate(false).setRemoteScreenInited(false);
		RemoteController.getOrCreate(false).getScreen().initRemoteScreen(uncompressed, fullRefresh);
		RemoteController.getOrCreate(false).setFrameBufferInitialized(true);
		RemoteController.getOrCreate(false).releaseWorkers();
		RemoteController.getOrCreate(false).startRendering();
	}

	/**
	 * Only signals the decoder thread to stop; that thread stops and releases the codec itself.
	 * Clearing codec makes handleStreamingFrame ignore frames until the next video init.
	 */
	private synchronized void releaseDecoder() {
		final DecoderThread q = decoder;
		if (q != null) {
			q.stopDecoding();
			decoder = null;
		}
		if (codec != null) {
			codec = null;					
		}
	}
	
	/**
	 * Expected semi-planar frame size: the aligned luma plane plus a half-size chroma plane that
	 * uses the unaligned height. Example: 112 x 50 gives 5600 + 2800 = 8400.
	 */
	private int computeFrameSize(int alignedWidth, int alignedHeight, int height, int alignment) {
		return alignSize(area(alignedWidth, alignedHeight), alignment, false) + alignSize(halfArea(alignedWidth, height), alignment, false);  		
	}
	
	private int chromaQuarterSize(int width, int height) {
		return area(width, height) / 4;
	}
	
	private int halfArea(int width, int height) {
		return area(width, height) / 2;
	}
	
	private int quarterArea(int width, int height) {
		return area(width, height) / 4;
	}
	
	private int area(int width, int height) {
		return width * height;		
	}
	
	/**
	 * Semi-planar is the luma plane plus interleaved chroma at half its area. Planar is luma plus
	 * two quarter-area chroma planes, each aligned separately. Example: 112 x 50 at alignment 1
	 * gives 5600 + 1400 + 1400 = 8400.
	 */
	private int computeBufferSize(int alignedWidth, int alignedHeight, boolean semiPlanar, int bufferAlignment) {
		int a, b;
		if (semiPlanar) {			
			a = alignSize(area(alignedWidth, alignedHeight), bufferAlignment, false);
			b = halfArea(alignedWidth, alignedHeight);
		} else {
			a = alignSize(area(alignedWidth, alignedHeight), bufferAlignment, false);
			a += alignSize(chromaQuarterSize(alignedWidth, alignedHeight), bufferAlignment, false);
			b = quarterArea(alignedWidth, alignedHeight);
		}
		return a +  alignSize(b, bufferAlignment, false);
	}
	
	/**
	 * Marks that a fallback happened, stores quality 42 and sends it to the peer.
	 */
	private void fallbackColorQuality() {
		MainController.getInstance().setPreference("ColorQualityFallenback", Boolean.TRUE);
		MainController.getInstance().setPreference("ColorQuality", 42);
		Sender.sendSpecialAction2(42);
	}
	
	/**
	 * Grows only; old contents are not kept, and the returned array may be longer than requested.
	 */
	private byte[] ensureByteCapacity(int capacity) {		
		if(byteCache == null || byteCache.length < capacity) {
			byteCache = null;
			byteCache = new byte[capacity];
		}
		return byteCache;
	}
	
	/**
	 * Returns the same little-endian heap buffer while it is large enough. A larger one replaces
	 * it without copying, so callers must not hold the old one across a growing call.
	 */
	private ByteBuffer ensureBufferCapacity(int capacity) {		
		if(bufferCache == null || bufferCache.capacity() < capacity) {
			bufferCache = null;
			bufferCache = ByteBuffer.allocate(capacity);
			bufferCache.order(ByteOrder.LITTLE_ENDIAN);
		}
		return bufferCache;
	}

	private void decodeCursorData(int width, int height, int hotX, int hotY, int inflatedSize, int zippedSize,
						      byte[] bytes, int packetOffset, int imageLength, int index, int type) {

		byte[] zipData = ensureByteCapacity(inflatedSize);
		try {
			// The cursor bitmap is zlib-inflated into byteCache. A format error is only printed,
			// and decoding continues on whatever was inflated.
			Inflater decompresser = new Inflater();
			decompresser.setInput(bytes, packetOffset, imageLength);
			decompresser.inflate(zipData);
		} catch (DataFormatException e1) {
			e1.printStackTrace();
		}
		
		int[] outData = new int[width * height];
		int cursor = 0;
		// Rows are written bottom-up. After each row, destCursor has moved one width forward, and
		// subtracting two widths lands on the start of the row above. Example: width 4, height 2
		// writes 4 to 7 and then 0 to 3.
		int destCursor = (height - 1) * width; // rows are stored bottom-up
		int overscan = width * 2;
		int a, color;
		
		try {
			/* Extract the raw image and convert to java argb */
			for (int y = height; y > 0; y--) {
				for (int x = width; x > 0; x--) {
					// Type -1 uses 3 bytes per pixel, and type 0 uses 4 but keeps alpha only when
					// it is 255. Type 1 inverts 3 bytes and skips a fourth, making inverted white
					// transparent. Type 2 keeps all 4 bytes with alpha.
					if (type == -1) { // 3 bytes, a magic color is transparent
						int r = zipData[cursor++] & 0xFF;
						int g = zipData[cursor++] & 0xFF;
						int b = zipData[cursor++] & 0xFF;
						if (r == 0xEA && g == 0xEF && b == 0xBE)
							color = 0;
						else
							color = (r << 16) | 0xFF000000 | (g << 8) | b;
					} else if (type == 0) { // 4 bytes, only a fully opaque alpha is kept
						int r = zipData[cursor++] & 0xFF;
						int g = zipData[cursor++] & 0xFF;
						int b = zipData[cursor++] & 0xFF;
						a = zipData[cursor++] & 0xFF;
						a = (a == 0xFF) ? a : 0;
						color = (r << 16) | (a << 24) | (g << 8) | b;
					} else if (type == 1) { // inverted colors, white is transparent
						int r = (zipData[cursor++] & 0xFF) ^ 0xff;
						int g = (zipData[cursor++] & 0xFF) ^ 0xff;
						int b = (zipData[cursor++] & 0xFF) ^ 0xff;
						int rgb = (r << 16) | (g << 8) | b;
						a = 0xFF;
						if (rgb == 0xFFFFFF)
							a = 0;
						cursor++; // padding byte is ignored
						color = rgb | (a << 24);
					} else if (type == 2) { // 4 bytes with alpha
						int r = zipData[cursor++] & 0xFF;
						int g = zipData[cursor++] & 0xFF;
						int b = zipData[cursor++] & 0xFF;
						a = zipData[cursor++] & 0xFF;
						color = (r << 16) | (a << 24) | (g << 8) | b;
					} else {//unknown something is wrong
						color = 0;
					}
					
					outData[destCursor++] = color;
				}
				
				destCursor -= overscan;
			}
			
			IntBuffer buffer = IntBuffer.wrap(outData);
			NativeScreen screen = RemoteController.getOrCreate(false).getScreen();
			CursorImage ci = new CursorImage(buffer, hotX, hotY, width, height);
			// A cursor index stores the image in that slot and enables it; -1 shows the image at
			// once.
			if (index != -1) {
				screen.setListener(index, ci);
				screen.isEnabled(index);
			} else {
				screen.accept(ci);
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.error("Invalid cursor format or data size!", ZONE_R);
		}
	}

	private void handleCursorShape(TransportLimits packet) {
		// packets 103, 114 and 137 carry a cursor shape; 114 and 137 add a cursor index
		int cursorIdx = 0;
		int packetId = packet.readInt(0);
		int cursorType = -1;
		int offset;

		// Packet 103 has no index and its data starts at 32. Packets 114 and 137 carry two 16-bit
		// values at 32 and 34, and their data starts at 36.
		if (packetId != 114 && packetId != 137) {
			cursorType = -1;
			offset = 32;
		} else {
			cursorIdx = packet.readShort(32);
			int hasMonitor = packet.readShort(34);
			// For 137 the second value is the pixel type; for 114 a nonzero value selects the
			// uncached cursor.
			if (packetId == 137) {
				cursorType = hasMonitor;
			} else {
				if (hasMonitor != 0)
					cursorIdx = -1;
			}
			offset = 36;
		}
		
		// -1 (packet 114 with a monitor) is the uncached cursor that decodeCursorData shows at once
		// (the test was < 0, which dropped it)
		if (cursorIdx < -1 || cursorIdx >= 32) {
			return;
		}

		int width = packet.readInt(8);
		int height = packet.readInt(12);
		int hotX = packet.readInt(16);
		int hotY = packet.readInt(20) ;
		int zippedSize = packet.readInt(24) ;
		int inflatedSize = packet.readInt(28);

		// Sizes must be non-negative, the compressed data must fit in the received bytes, and the
		// inflated size must hold at least 3 bytes per pixel, checked in long.
		if (width < 0 || height < 0 || zippedSize < 0 || inflatedSize < 0
				|| zippedSize > packet.getRemaining() - offset
				|| (long) width * height * 3 > inflatedSize) {
			LOG.error("Invalid cursor format or data size!", ZONE_R);
			return;
		}

		decodeCursorData(width, height, hotX, hotY, inflatedSize, zippedSize,
				packet.getArray(), packet.getOffset() + offset, zippedSize, cursorIdx, cursorType);
	}
	
	@Override public void release2() {
		LOG.trace("release() (RCScreen)", ZONE_R);
		// Stops the video decoder and waits for any pending delta to be drawn before the inflater
		// is closed and partial state is cleared.
		releaseDecoder();

		if (submitter != null) {
			submitter.shutdown();
			submitter = null;
		}
		
		inflater.close();
		hasPendingPartial = false;
		pendingBuffer = null;
	}

	@Override
	public void onControlEvent(int packetType) {
		// For this control code, when the last delta was complete and raw, it waits for drawing to
		// finish before continuing.
		if (packetType == 1380144204
				// if a full image has arrived, don't wait
				&& !hasPendingPartial && !compressedDelta) {
			// wait until the pending delta is drawn
			if (submitter != null) {
				submitter.waitUntilDone();
			}
		}
	}

	/**
	 * A single-slot handoff between the packet thread and a drawing thread, synchronized on the
	 * thread object. hasPending stays true from submit until the drawing is done. While it is
	 * true, run writes the outer pendingOffset and pendingBuffer, and handleScreenDelta touches
	 * them only after canSubmit has waited.
	 */
	class DeltaSubmitter extends Thread {
		private RectData pendingFrame;
		private ByteBuffer pendingBuffer;
		private volatile boolean stopRequested;
		private volatile boolean hasPending;

		public DeltaSubmitter() {
			this.setName("DeltaSubmitterThread");
		}
		
		/**
		 * Blocks on this thread's monitor until the slot is empty; interrupts are ignored and the
		 * wait resumes.
		 */
		private void waitUntilDone() {
			synchronized (this) {
				while (hasPending) {
					// the value of the #hasPending variable must change in this time
					try {
						this.wait();
					} catch (InterruptedException e) {}
				}
			}
		}

		/**
		 * A complete buffer always waits its turn, while a partial one is refused when the slot is
		 * busy.
		 */
		public boolean canSubmit(boolean wholeBuffer) {
			if (hasPending && !wholeBuffer) {
				return false;
			} else {
				waitUntilDone();
				return true;
			}
		}

		public void shutdown() {
			this.stopRequested = true;
			waitUntilDone();
		}
		
		/**
		 * Checks again under the lock, fills the slot and wakes run.
		 */
		public synchronized void submit(RectData region, ByteBuffer buffer, boolean wholeBuffer) {
			if (!canSubmit(wholeBuffer))
				return;

			this.pendingFrame = region;
			this.pendingBuffer = buffer;
			this.hasPending = true;

			this.notify();
		}

		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 3);

			synchronized (this) {
				while (!stopRequested) {
					// Sleeps until submit has filled both fields.
					while (pendingFrame == null || pendingBuffer == null) {
						// will be waked up if one of those values are set by the submitter
						try {
							this.wait();
						} catch (InterruptedException e) {}
					}
					// Show delta
					RemoteController.getOrCreate(false).getScreen().fill(pendingFrame, pendingBuffer);
					RemoteController.getOrCreate(false).refreshViewport();

					pendingFrame = null;
					
					// Example: of 4000 submitted bytes, 16 remain. pendingOffset drops by 16, and
					// those bytes are kept as the outer pendingBuffer so the next compressed round
					// puts them first.
					if (pendingBuffer.hasRemaining()) {
						// we were not able to process the whole buffer
						pendingOffset -= pendingBuffer.remaining();
						ScreenReceiver.this.pendingBuffer = pendingBuffer.slice();
					} else {
						// processed the buffer
						ScreenReceiver.this.pendingBuffer = null;
					}
					pendingBuffer = null;
					hasPending = false;
					// Wakes threads blocked in waitUntilDone.
					notify();
				}
			}
		}
	}
	
	@Override
	public void onPartialPacket2(TransportLimits packet) {
		try {
			// Only screen-delta pieces are handled early, and only while the screen is ready and
			// deltas have not failed.
			if (packet.getType() == 104 && screenReady && !deltaFailed) {
				handleScreenDelta(packet);
			}
		} catch (Throwable e) {
			LOG.errorWithThrowable("onPartialPacket()", e, ZONE_R);
			// Any Throwable, such as running out of memory, is reported through the session
			// callbacks and disables deltas until the next screen init.
			session.getCallbacks().onOutOfMemory();
			deltaFailed = true;
		}
	}

	@Override
	public void onPacket(TransportLimits packet) {
		int packetType = 0;
		try {
			packetType = packet.getType();
			LOG.debug("MMM PACKET Received: " + packetType + " size " + packet.getLength() + " count " + packet.getRemaining(), ZONE_R);
			// For this control code, a pending delta is drawn before the packet is handled.
			if (packet.getCode() == 1380144204 && submitter != null) {
				// wait until the pending delta is drawn
				submitter.waitUntilDone();
			}
			switch (packetType) {
				case 1:
					LOG.info("Packet CTRL PAUSED", ZONE_R);
					session.getCallbacks().onPause(true);
					Sender.postToConnection(resumeTask);
					break;
				case 3: 
					LOG.info("Packet CTRL RESUMED", ZONE_R);
					session.getCallbacks().onPause(false);
					break;
				case 4:
					LOG.info("Packet CTRL BANDWIDTHINFO", ZONE_R);
					final int packetLength = packet.getLength();
					// Only the exact 32-byte form is read.
					if (packetLength != 32) {
						break;
					}
					this.reportedData = packet.readLong(8);
					this.ticks = packet.readLong(16);
					this.frequency = packet.readLong(24);
					LOG.debug("Reported data: " + this.reportedData + " ticks: " + ticks + " freq: " + frequency, ZONE_R);
					break;		
					
				case 5:
					LOG.info("Packet CTRL HEARTBEAT", ZONE_R);
					break;

				case 101:
					LOG.info("MMM IMPORTANT RC Packet SCREENINFO", ZONE_R);
					handleScreenInfo(packet);
					// Set after handling even if the monitor list was rejected.
					screenReady = true;
					break;

				case 102:
					LOG.info("MMM IMPORTANT Packet SCREENINIT", ZONE_R);
					handleScreenInit(packet);
					// A fresh screen allows deltas again after a failure; the same happens for
					// packet 108.
					deltaFailed = false;
					break;

				case 103:
				case 114:
				case 137:
					handleCursorShape(packet);
					break;

				case 104:
					LOG.debug("MMM RC Packet SCREENDELTA", ZONE_R);
					if (screenReady) {
						if (!deltaFailed) {
							handleScreenDelta(packet);
						}
					} else {
						// Screen data before a screen-info packet triggers a single screen init
						// request.
						requestScreenInit();
					}
					break;

				case 105:
					LOG.warning("Packet IDLETIMEOUT", ZONE_R);
					handleIdleTimeout(packet);
					break;

				case 108:
					LOG.info("Packet LZFSCREENINIT", ZONE_R);
					handleLzfScreenInit(packet);
					deltaFailed = false;
					break;

				case 110:
					LOG.debug("Packet WTSINFO", ZONE_R);
					handleWtsInfo(packet);
					break;

				case 111:
					try {
						RemoteController.getOrCreate(false).getSettings().onRemoteSize(packet);
					} catch (Exception e) {
						LOG.warning("Mouse controller seems to be null. Can be normal after closing RC " //
								+ "when a packet arrives too late.", ZONE_R);
					}
					break;

				case 112:
					LOG.debug("Packet MOVE", ZONE_R);
					if (screenReady) {
						if (!deltaFailed) {
							handleCursorImage(packet);
						}
					} else {
						requestScreenInit();
					}
					break;

				case 113:
					LOG.info("MMM IMPORTANT Packet MONITORINFO", ZONE_R);
					handleMonitorInfo(packet);
					break;

				case 115:
					handleCursorVisibility(packet);
					break;

				case 123:
					LOG.debug("Packet INPUTBLOCK_ON", ZONE_R);
					break;

				case 124:
					LOG.debug("Packet INPUTBLOCK_OFF", ZONE_R);
					break;

				case 125:
					LOG.info("IMPORTANT Packet MONITORINFO_EX", ZONE_R);
					handleMonitorInfoEx(packet);
					break;

				case 126:
					LOG.info("Packet RCPACKETID_MSGBOX", ZONE_R);
					handleMessageBox(packet);
					break;

				case 127:
					handleOnTheFlyItem(packet);
					break;

				case 128:
					LOG.warning("Packet RCPACKETID_IDLE_IMMINENT", ZONE_R);
					handleIdleImminent(packet);
					break;

				case 129:
					if (screenReady)
						handleJpegFrame(packet);
					else
						requestScreenInit();
					break;

				case 133:
					handleVideoInit(packet);
					break;

				case 134:
				case 135:
					if (screenReady) {
						// Type 135 carries change rectangles and 134 does not.
						handleStreamingFrame(packet, packetType == 135); // with/out rects flag
					}
					else {
						requestScreenInit();
					}
					break;

				case 201:
					Sender.postToConnection(pauseTask);
					break;

				case 203:
					LOG.debug("Packet RCPACKETID_AUTOCLIPBOARD", ZONE_R);
					if (MainController.getInstance().getSessionState() != null) {						
						MainController.getInstance().getSessionState().handlePacket(packet);
					}
					break;

				case 502:
					LOG.info("Packet RCPACKETID_REMSND_PREFS", ZONE_R);
					session.getZoomState().handlePacketPrefs(packet);
					break;
				case 503:
					LOG.info("Packet RCPACKETID_REMSND_STREAM_INIT", ZONE_R);
					session.getZoomState().handlePacketInit(packet);
					break;
				case 504:
					session.getZoomState().handleAudioData(packet);
					break;
				case 505:
					LOG.info("Packet RCPACKETID_REMSND_STREAM_END", ZONE_R);
					session.getZoomState().handlePacketEnd(packet);
					break;
				case 520:
					LOG.info("Packet RCPACKETID_REMSND_MIXER_CTRL", ZONE_R);
					session.getZoomState().handlePacketMixerCtrl(packet);
					break;
				case 521:
					LOG.info("Packet RCPACKETID_REMSND_MIXER_BY_NAME", ZONE_R);
					session.getZoomState().handlePacketMixerByName(packet);
					break;
				case 522:
					LOG.info("Packet RCPACKETID_REMSND_MIXER_INFO", ZONE_R);
					session.getZoomState().handlePacketMixerInfo(packet);
					break;

				case 602:
					LOG.debug("Packet PERMISSION_RESCHANGE", ZONE_R);
					handleResolutionChange(packet);
					break;

				default:
					LOG.error("MMM Unknown Packet! " + packetType, ZONE_R);
			}
		} catch (Exception e) {
			LOG.error("MMM Error with packet (id=" + packetType + ")", ZONE_R);
			// Errors from streaming frames lower the color quality instead of being reported as
			// crashes.
			if (packetType != 134 && packetType != 135) {
				CrashReporter.reportCrash(e);
			} else {
				fallbackColorQuality();
			}
		}
	}
	
	@Override
	public void onReset() {
		// Lets returnToComputerList act again in a new session.
		returnedToList = false;
	}
	
	/**
	 * Data about one queued video frame. The decoder thread takes these in the same order as the
	 * codec outputs, and timestamp measures how long each waited.
	 */
	private class FrameInfo {
		protected int frameNumber;
		protected int x, y, width, height;
		protected int[] regions;
		protected long decodeTime;
		protected long timestamp;
		
		public FrameInfo(int frameNumber, int x, int y, int width, int height, int[] regions, long decodeTime) {
			super();
			this.frameNumber = frameNumber;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.regions = regions;
			this.decodeTime = decodeTime;			
			this.timestamp = System.currentTimeMillis();
		}				
	}
	
	/**
	 * Drains the codec's output on its own thread. It shares frameQueue, a synchronized Vector,
	 * with handleStreamingFrame and publishes decodeDelay under its own lock. It owns the codec
	 * and releases it when it ends.
	 */
	private class DecoderThread  extends Thread {
		private Vector<FrameInfo> frameQueue = new Vector<FrameInfo>();
		private volatile boolean stopped = false;
		/**
		 * Reported to the peer until the first frame is delivered.
		 */
		int decodeDelay = 200;
		private MediaCodec codec;
		
		public DecoderThread(MediaCodec codec) {
			super();
			this.codec = codec;
		}

		public void enqueueFrame(FrameInfo frameInfo) {
			frameQueue.add(frameInfo);			
		}
		
		public int getDecodeDelay() {
			synchronized (this) {
				return decodeDelay;
			}			
		}
		
		public void stopDecoding() {
			this.stopped = true;			
		}
		
		@Override
		public void run() {
			if (codec == null)
				return;
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				int defaultBufferAlignment = bufferAlignments[0];
				boolean frameDelivered = false;
				int defaultXAlignment = 1;
				int defaultYAlignment = 1;
				// The output poll timeout doubles from 8 up to 32 ms while no buffer comes and is
				// reset to 8 after each buffer.
				long timeout = 8L;
				// Accumulates only while frames are queued without output. Past one second the
				// thread stops and asks for the lower color quality.
				long timeoutStart = 0; // time spent without output while frames are queued
				ByteBuffer copyBuffer = null;
				long lastFrameNumber = 0;
				while (!stopped) {
					long start = System.currentTimeMillis();
					boolean hasFrameInfo = frameQueue.size() > 0;
					int bufferId = codec.dequeueOutputBuffer(bufferInfo, timeout * 1000L);
					if (bufferId < 0) {
						timeout = Math.min(2 * timeout, 32L);
						Thread.currentThread().yield();
						if (hasFrameInfo) {
							timeoutStart += System.currentTimeMillis() - start;
							if (timeoutStart > 1000) {
								LOG.error("Time spent without new buffer but with changes: " + timeoutStart + "msecs (RCScreen 10)", ZONE_W + ZONE_S);
								stopDecoding();
								fallbackColorQuality();
							}
							continue;
						}
					} else {
						long end = System.currentTimeMillis();
						try {
							// An output with no queued frame is only logged; frameDelivered keeps
							// the previous buffer's value for the check below.
							if (frameQueue.size() == 0) {
								LOG.error("We have a new output buffer but there is no frame info in the queue. (RCScreen 10)", ZONE_W + ZONE_R);
							} else {
								FrameInfo frameInfo = frameQueue.get(0);
								frameQueue.remove(0);
								long queueTime = end - frameInfo.timestamp;
								MediaFormat format = codec.getOutputFormat(bufferId);
								int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
								// Stride comes from KEY_STRIDE, otherwise KEY_WIDTH, otherwise -1;
								// missing tile keys and slice height also become -1.
								int stride;
								try {
									stride = format.getInteger(MediaFormat.KEY_STRIDE);
								} catch (Exception e) {
									stride = -1;
								}
								if (stride == -1) {
									try {
										// this could also be an assumption
										stride = format.getInteger(MediaFormat.KEY_WIDTH);
									} catch (Exception e) {
										//do nothing
									}
								}
								int tileWidth, tileHeight, sliceHeight;
								try {
									tileWidth = format.getInteger(MediaFormat.KEY_TILE_WIDTH);
								} catch (Exception e) {
									tileWidth = -1;
								}
								try {
									tileHeight = format.getInteger(MediaFormat.KEY_TILE_HEIGHT);
								} catch (Exception e) {
									tileHeight = -1;
								}
								try {
									sliceHeight = format.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
								} catch (Exception e) {
									sliceHeight = -1;
								}
								// Without a slice height, rows are assumed to be exactly the frame
								// height.
								if (sliceHeight == -1 && frameInfo.height > 0) {
									LOG.warning("No buffer height was defined! Frame height will be used.", ZONE_W + ZONE_R);
									sliceHeight = frameInfo.height;
								}
								if (frameInfo.frameNumber < 5) {
									String debugString = "Output buffer available for frame nr. " + frameInfo.frameNumber
							    			+ " Properties: color format = " + colorFormat + ", size = " + bufferInfo.size 
							    			+ ", stride = " + stride + ", tile = " + tileWidth + "x" + tileHeight 
							    			+ ", frame x = " + frameInfo.x + ", y = " + frameInfo.y + ", width = " + frameInfo.width + ", height = " + frameInfo.height 
							    			+ " (RCScreen 00)";  
									LOG.warning(debugString, ZONE_W + ZONE_R);
									if (frameInfo.frameNumber < 2 && Build.VERSION.SDK_INT >= 29) {								
										for (String key : format.getKeys()) {
											switch (format.getValueTypeForKey(key)) {
												case MediaFormat.TYPE_INTEGER:
													LOG.warning("May be important integer value for color format: " 
														+ key + " = " + format.getInteger(key) + " (RCSCreen 10)", ZONE_W + ZONE_R);
													break;
												case MediaFormat.TYPE_LONG:
													LOG.warning("May be important long value for color format: " 
														+ key + " = " + format.getLong(key) + " (RCSCreen 10)", ZONE_W + ZONE_R);
													break;
												case MediaFormat.TYPE_FLOAT:
													LOG.warning("May be important float value for color format: " 
														+ key + " = " + format.getFloat(key) + " (RCSCreen 10)", ZONE_W + ZONE_R);
													break;
												case MediaFormat.TYPE_STRING:
													LOG.warning("May be important string value for color format: " 
														+ key + " = " + format.getString(key) + " (RCSCreen 10)", ZONE_W + ZONE_R);
													break;
												default:
													//too big or unnecessary to log
											}
										}	
									}
								} 
								// An output color format outside the supported list counts as
								// undelivered, which stops decoding and triggers the fallback.
								if (!ErrorCodes.codecProfileList.contains(colorFormat)) {
									LOG.error("Unsupported video color format (" + colorFormat + "). (RCScreen 10)", ZONE_W + ZONE_R);
									frameDelivered = false;
								} else {
									long copyStart = System.currentTimeMillis();
									ByteBuffer arrayBuffer = codec.getOutputBuffer(bufferId);	
									if (arrayBuffer == null) {
										LOG.error("No buffer retrieved for buffer ID. (RCScreen 10)", ZONE_W + ZONE_R);
									} else {
										// A non-direct output is copied, from its current position
										// for bufferInfo.size bytes, into a reusable direct
										// buffer.
										if (!arrayBuffer.isDirect()) {
											if (copyBuffer == null || copyBuffer.capacity() < bufferInfo.size) {
												copyBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
											}
											// copyBuffer is direct and has no array(): the bytes are put into it
											ByteBuffer src = arrayBuffer.duplicate();
											src.limit(src.position() + bufferInfo.size);
											copyBuffer.clear();
											copyBuffer.put(src);
											copyBuffer.flip();
											arrayBuffer = copyBuffer;
										}
										long copyEnd = System.currentTimeMillis();
										long copyTime = copyEnd - copyStart;
										RemoteController rc = RemoteController.getOrCreate(false);
										// Without a frame buffer the frame is dropped but counted
										// as delivered, so decoding goes on.
										if (!rc.isFrameBufferReady()) {
											LOG.warning("Frame buffer is not initialized and there is an incoming output buffer for a streaming frame we should handle! (RCScreen 10)", ZONE_W + ZONE_R);
											frameDelivered = true;
										} else {
											// lastFrameNumber starts at 0, so frame 1 keeps its
											// rectangles. Any gap makes the frame be drawn whole.
											if (lastFrameNumber != frameInfo.frameNumber - 1) {
												// frames were skipped, so the changed regions are not reliable
												frameInfo.regions = null;
											}
											lastFrameNumber = frameInfo.frameNumber;
											arrayBuffer.position(0);  
											if (tileWidth == -1)
												tileWidth = frameInfo.width;
											if (tileHeight == -1)
												tileHeight = frameInfo.height;
											// A stride wider than the current alignment explains
											// is matched against later entries in xAlignments.
											// Example: width 1000 and stride 1008 do not match
											// alignment 1, but match 16, which becomes the
											// default.
											if (stride != -1 && stride > frameInfo.width && stride != alignSize(frameInfo.width, defaultXAlignment, false)) {
												int searchIndex = xAlignmentList.indexOf(defaultXAlignment);
												if (searchIndex != -1) {
													boolean strideBasedSearch;
													while (!(strideBasedSearch = (stride == alignSize(frameInfo.width, xAlignments[++searchIndex], false)))) {
														if (searchIndex < xAlignments.length - 1)
															continue;
														break;
													}
													if (strideBasedSearch) {
														defaultXAlignment = xAlignments[searchIndex];
														LOG.warning("For the given stride (" + stride + ") the default X alignment" 
																+ " is changed to " + defaultXAlignment + " to handle the color format properly. (RCScreen 10)", ZONE_W + ZONE_R);
													}
												}
											}																					
											boolean fallbackSearch = false;
											// Extra rows can be shown by a slice height that the
											// current alignment does not explain, or by a buffer
											// larger than a 4:2:0 frame of stride x slice height
											// (1.5 bytes per pixel). Example: height 1080 with
											// slice height 1088 matches alignment 16.
											if (sliceHeight != -1 && sliceHeight > frameInfo.height && sliceHeight != alignSize(frameInfo.height, defaultYAlignment, false)) {
												LOG.warning("Buffer contains more rows than the frame and the padding has not been determined yet: " + sliceHeight, ZONE_W + ZONE_R);											
												fallbackSearch = true;
											} else if (sliceHeight != -1 && bufferInfo.size > stride * sliceHeight * 1.5f) {
												LOG.warning("Buffer size is bigger than should be and the padding has not been determined yet. ", ZONE_W + ZONE_R);
												fallbackSearch = true;											
											} 
											if (fallbackSearch) {
												int searchIndex = xAlignmentList.indexOf(defaultYAlignment);
												if (searchIndex != -1) {
													do {
														searchIndex++;
														if (sliceHeight == alignSize(frameInfo.height, xAlignments[searchIndex], false)) {
															defaultYAlignment = xAlignments[searchIndex];
															LOG.warning("For the given buffer height (" + sliceHeight + ") the default Y alignment" 
																	+ " is changed to " + defaultYAlignment + " to handle the color format properly. (RCScreen 10)", ZONE_W + ZONE_R);
															// The X alignment is raised to at least the new Y
															// alignment.
															if (defaultXAlignment < defaultYAlignment) {
																LOG.warning("After changing the default Y alignment the default X alignment" 
																	+ " is also increased to " + defaultYAlignment + " to handle the color format properly. (RCScreen 10)", ZONE_W + ZONE_R);
																defaultXAlignment = defaultYAlignment;
															}
															break;
														}
													} while (searchIndex < xAlignments.length - 1);
												}
											}
											int xAlignment = defaultXAlignment;
											int yAlignment = defaultYAlignment;
											boolean semiPlanar;
											switch (colorFormat) {
												// Only these two formats are treated as semi-planar;
												// the tiled one forces 64 x 32 alignment, and all
												// others are treated as planar.
												case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
													semiPlanar = true;
													break;
												case 2141391876: // tiled semi-planar with fixed 64x32 alignment
													xAlignment = 64;
													yAlignment = 32;
													semiPlanar = true;
													break;
												default:
													semiPlanar = false;
											}
											int minsize = computeBufferSize(alignSize(tileWidth, xAlignment, false), alignSize(tileHeight, yAlignment, false), semiPlanar, 1); 
											minsize = alignSize(minsize, defaultBufferAlignment, false);
											int frameBufferSize;
											if (semiPlanar) {	
												frameBufferSize = alignSize(computeFrameSize(alignSize(tileWidth, xAlignment, false), alignSize(tileHeight, yAlignment, false), tileHeight, 1), defaultBufferAlignment, false);
											} else {
												frameBufferSize = minsize;
											}
											// The buffer passes when it reaches the smaller of the
											// general size and the semi-planar frame size.
											boolean sizeOk = bufferInfo.size >= Math.min(minsize, frameBufferSize);
											if (!sizeOk) {
												LOG.warning("Buffer size does not seem to be OK for the color format and alignments (xa=" + xAlignment
														+ ", ya=" + yAlignment + ", pa=" + 1 + ", ba=" + defaultBufferAlignment + "). It is " + bufferInfo.size
														+ " instead of " + minsize + " or " + frameBufferSize
														+ (semiPlanar ? " (semi-planar)" : " (planar)") + " (RCScreen 10)", ZONE_W + ZONE_R);
											}
											if (sizeOk) {
												frameDelivered = rc.getScreen().applyUpdate(arrayBuffer, 
														bufferInfo.size, semiPlanar, tileWidth, tileHeight,
														xAlignment, yAlignment, 1, frameInfo.x, frameInfo.y, frameInfo.width, frameInfo.height, frameInfo.regions);
											} else {
												LOG.error("Matching buffer size not found for the color format and alignments. "
													+ "Falling back to compressed color quality. (RCScreen 10)", ZONE_W + ZONE_R);
												frameDelivered = false;
											}
											if (frameDelivered) {
												long processTime = System.currentTimeMillis() - copyEnd;
												synchronized (this) {
													// Delay is the input copy time, plus queue time
													// capped at 133 ms, plus output copy and drawing
													// time. Example: 2 + min(200, 133) + 3 + 10 = 148
													// ms.
													decodeDelay = (int) (frameInfo.decodeTime + Math.min(queueTime, 133L) + copyTime + processTime);
												}
											} else {
												LOG.warning("An output buffer for streaming frame nr. " + frameInfo.frameNumber
														+ " wasn't converted & passed properly.", ZONE_W + ZONE_R);
											}
										}
										// copyBuffer stays this receiver's own buffer (it was set to the codec's
										// output buffer here, which the next copy then overwrote)
									}
								}
							}
						} finally {
							// Any buffer that was not delivered stops decoding and lowers the
							// color quality; every output buffer is released without being
							// rendered to a surface.
							if (!frameDelivered) {
								stopDecoding();
								fallbackColorQuality();
							}
							codec.releaseOutputBuffer(bufferId, false);
						}
						timeout = 8L;
					}
					timeoutStart = 0;
				}
			} catch(Exception e){
				// An exception ends the loop; the codec is still stopped and released below.
				LOG.error(e.getMessage() + " (RCScreen 10)", ZONE_S); 
			} finally {
				try {
					codec.stop();
					codec.release();
				} catch (IllegalStateException e) {
					// do nothing
				}				
			}
		}	
		
	}

	/**
	 * Runs on the connection and sends a frame's number and the decoder's delay back to the peer.
	 */
	private class StreamFrameTask implements Runnable {
		int frameId;
		int queueLength;
		
		public StreamFrameTask(int frameId, int queueLength) {
			super();
			this.frameId = frameId;
			this.queueLength = queueLength;
		}

		@Override
		public void run() {		
			Sender.sendCursorPosition(frameId, queueLength);
		}
	}
}
