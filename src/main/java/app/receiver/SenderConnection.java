package app.receiver;

import static com.mivilin.ignition.android.util.FileLogger.ZONE_P;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_Q;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_R;

import app.controller.MainController;
import app.crash.CrashReporter;
import app.device.DeviceProperties;
import app.flow.RemoteController;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This is the sender's data socket thread to send packets.
 * Packets are stored in a send buffer and this class sends them
 * to the socket one by one.
 *
 */
public final class SenderConnection implements Runnable {
	/**
	 * SenderConnection class TagLogger object.
	 */
	private final static TagLogger LOG = FileLogger.createTagLogger( "SenderConnection" );

	/**
	 * The flags are volatile because run() reads them on the sender thread while other threads
	 * call requestStop, reset and isReady.
	 */
	private volatile boolean stopRequested;
	private volatile boolean ready = true;
	private volatile boolean exitRequested = false;
	private volatile boolean pendingRelease = false;

	private String sessionKey       = "";
	private String sessionInfo      = "";
	OutputStream outputStream = null;

	HostState sendBuffer = new HostState(65536);

	// ------------------------------------------------------------------------
	// Closing OutputStream of RC connection
	private void closeOutputStream()
	{
		// On success the stream is closed and the field set to null; if close throws, the field
		// keeps the stream.
		LOG.debug("Host socket output stream will be closed... (CLOSE RC)", ZONE_R+ZONE_Q);
		if (this.outputStream != null)
		{
			try
			{
				this.outputStream.close();
				this.outputStream = null;
				LOG.debug("Host socket output stream is closed. (CLOSE RC)", ZONE_R+ZONE_Q);
			} catch (IOException e) {
				LOG.errorWithThrowable("Error closing host socket output stream (CLOSE RC)", e, ZONE_R+ZONE_Q);
			}
		}
	}

	/**
	 * Creates ignition options string.
	 *
	 * @return Ignition options string
	 */
	private String buildInitOptions() {
		LOG.trace("createOptions", ZONE_R);
		String colorQuality 	= "JPEG";
		Integer tmpI = 0;

// -----------------------------------------------------------------------------

		// Encoding quality: JPEG/HIGH/HD
		String s = MainController.getInstance().getPreference("ColorQuality")+"";
		// A missing or non-numeric preference makes parseInt throw (null becomes the text "null"),
		// and the catch keeps JPEG; a oneTimeHDUpgrade that is not a Boolean ends the same way.
		try
		{
			tmpI = Integer.parseInt(s);
			switch (tmpI)
			{
				case 43:
					MainController.getInstance().setPreference("oneTimeHDUpgrade", true);
					colorQuality = "HD";

					break;
				// 42 is upgraded to HD only once: after oneTimeHDUpgrade is set, 42 stays JPEG.
				case 42:
					if ( DeviceProperties.hasSupportedCodec() &&
						!((Boolean)MainController.getInstance().getPreference( "oneTimeHDUpgrade" )).booleanValue() )
					{
						MainController.getInstance().setPreference( "oneTimeHDUpgrade", true );
						MainController.getInstance().setPreference("ColorQuality", 43);
						colorQuality = "HD";                                        // force upgrade once
					}

					break;
				case 26:
					MainController.getInstance().setPreference("oneTimeHDUpgrade", true);
					colorQuality = "HIGH";

					break;
				// Any other value is rewritten to 43 with HD when VP8 or VP9 is present, otherwise
				// to 42 with JPEG.
				default:
					if (DeviceProperties.hasVp8OrVp9Codec())
					{
						MainController.getInstance().setPreference("oneTimeHDUpgrade", true);
						MainController.getInstance().setPreference("ColorQuality", 43);
						colorQuality = "HD";                    // force to maximum
					}
					else MainController.getInstance().setPreference("ColorQuality", 42);

					break;
			}
		}
		catch (Exception e)
		{
			LOG.errorWithThrowable( "Color quality set error! Fallback to JPEG", e, ZONE_R+ZONE_Q );
		}

// -----------------------------------------------------------------------------

		// options string
		StringBuilder b = new StringBuilder();
		// One option per line.
		b.append("REMCTRL").append("\n");

		b.append(sessionKey).append("\n");	// session key
		b.append("0").append("\n");
		b.append(sessionInfo).append("\n");
		b.append("OPTION:SMALLINITPACKET").append("\n");
		b.append("OPTION:NOBACKBUFFER").append("\n");
		b.append("OPTION:SENDCONNTYPE").append("\n");
		b.append("OPTION:CONNECTMSGS").append("\n");
		b.append("OPTION:QUALITYSCALE").append("\n");
		b.append("OPTION:MONITOREX").append("\n");
		b.append("OPTION:DEFAULTQUALITY:").append(colorQuality).append("\n");
		b.append("OPTION:WANTMOVES").append("\n");
		b.append("OPTION:WANTMOVESBB").append("\n");
		b.append("OPTION:CURSORCACHE:32").append("\n");
		b.append("OPTION:CURSORCACHE_ALPHA").append("\n");
		b.append("OPTION:QUALITYCTRL").append("\n");
		b.append("OPTION:DRAWMODE").append("\n");
		b.append("OPTION:LASERPOINTER").append("\n");
		b.append("OPTION:MSGBOX").append("\n");

		// special host connection type: iPhone
		b.append("OPTION:KEYBOARD:IPHONE").append("\n");

		// option: lock console on start
		b.append("OPTION:LOCKCONSOLEALWAYS").append("\n");

		// screen resolution info
		s = "" + MainController.getInstance().getPreference("Resolution");
		// A value containing 'x', e.g. "1280x720" gives OPTION:REQSCREEN:1280:720:0; other values add nothing.
		tmpI = s.indexOf('x');
		if (tmpI >= 0)
		{
			String w = s.substring(0, tmpI);
			String h = s.substring(tmpI + 1, s.length());
			b.append("OPTION:REQSCREEN:").
					append(w).append(":").
					append(h).append(":").
					append("0").append("\n");
		}

		b.append("OPTION:SOUNDTRANSFER2").append("\n");
		b.append("OPTION:JPEG").append("\n");						// always

		// Modern codecs support
		if (DeviceProperties.hasVp8Codec())
			b.append("OPTION:STREAMING:VP8").append("\n");								// on supporting platform, add VP8
		if (DeviceProperties.isVp9Supported())
			b.append("OPTION:STREAMING:VP9").append("\n");								// on supporting platform, add VP9
		if (DeviceProperties.hasVp8OrVp9Codec())
			b.append("OPTION:STREAMING_OPT:RECTS").append("\n");          // on supporting platform, add RECTS

		// An empty line follows the last option.
		b.append("\n");

// -----------------------------------------------------------------------------

		LOG.debug("Options sent: " + b.toString(),0 + ZONE_R+ZONE_Q);
		return b.toString();
	}

	/**
	 * Clears the buffer and flags for reuse and drops the stream reference without closing it.
	 */
	public void release() {
		this.reset();
		this.stopRequested = false;
		this.outputStream = null;
	}

	public HostState getSendBuffer() {
		return this.sendBuffer;
	}

	/**
	 * False while run() loops; true before the first pass and after the stream is closed.
	 */
	public boolean isReady() {
		return ready;
	}

	// ------------------------------------------------------------------------
	// set the class in original state
	//
	public void reset()
	{
		ready = true;
		exitRequested = false;
		sendBuffer.clear();
	}

	/**
	 * setOutputStream must be called first. The options are encoded with the platform default
	 * charset, and a write failure is reported, not thrown.
	 */
	public void sendInitOptions() {
		try {
			LOG.debug("Send init options for Host.", ZONE_R+ZONE_Q);
			String options = buildInitOptions();
			this.outputStream.write(options.getBytes());
			this.outputStream.flush();
		} catch (IOException e) {
			LOG.errorWithThrowable("sendOptions()", e, ZONE_R+ZONE_Q);
			MainController.getSettings().reportErrorCode(0x31, ZONE_R+ZONE_Q, false);
		}
	}

	// ------------------------------------------------------------------------

	public void setSessionInfo(String sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public void setOutputStream(OutputStream os) {
		this.outputStream = os;
	}

	public void setSessionKey(String sk)
	{
		sessionKey = sk;
	}

	/**
	 * Requests the sender loop to stop once nothing is left to send.
	 */
	public void requestStop()
	{
		// Takes effect only on a pass that writes nothing, so packets already buffered are sent
		// first.
		LOG.trace("stop() (CLOSE RC) Shouldn't happen before Sender.sendSpecialAction(RCPK_SPEC_DISCONNECT) and sendSpecialAction(RCPK_SPEC_DISCONNECT).run()!", ZONE_R+ZONE_Q);
		stopRequested = true;
	}

	/**
	 * Main SenderConnection thread function.
	 * <p>
	 * In a loop it sends the buffered packets to the destination and a heartbeat
	 * after 10 seconds without output, until a stop is requested or an error
	 * has occurred (e.g. lost connection).
	 * </p>
	 */
	@Override
	public void run()
	{
		Thread.currentThread().setPriority( Thread.NORM_PRIORITY + 2 );

		try {
			LOG.debug("--== Sender thread starting... ==--", 0 + ZONE_R + ZONE_P);

			// Set only for an error that no stop or exit request preceded; only then is the
			// session ended with a result.
			boolean wasReason = false;
			long lastOut = System.currentTimeMillis();
			boolean justFlushed = false;

			while (!exitRequested) {
				ready = false;
				pendingRelease = false;

				try {
					// Send the first packet from a packet buffer
					justFlushed = false;
					// A result of 0 is taken as nothing sent; after 10000 ms without output a
					// header alone goes out as a heartbeat.
					if(this.sendBuffer.sendNext( this.outputStream ) == 0 ) {
						if ( System.currentTimeMillis() - lastOut >= 10000) {
							LOG.debug("SEND CtrlHeartBeatPacket", ZONE_R);
							Sender.writeHeader( this.outputStream );
							justFlushed = true;
						}
					} else {
						justFlushed = true;
					}

					// Flushing after each write and restarting the idle timer keeps the heartbeat
					// from firing while packets flow.
					if(justFlushed)
					{
						this.outputStream.flush();
						lastOut = System.currentTimeMillis();
					}
					else if ( stopRequested )
					{
						LOG.debug("Nothing is left to send and RC is about to be stopped. (CLOSE RC)", ZONE_R);
						stopRequested = false;     // reset stop flag
						exitRequested = true;      // need to stop sender
						continue;
					}

					// Sleeps at most 50 ms, less when the heartbeat is due sooner, and never a
					// negative time: with lastOut 9980 ms ago it sleeps 20 ms, and once overdue 0.
					Thread.sleep( Math.min(50, Math.max( 0, lastOut + 10000 - System.currentTimeMillis() ) ) );
				}
				catch (Exception e) {
					// An exception after a stop or exit was requested counts as a normal shutdown.
					if (!exitRequested && !stopRequested) {
						LOG.errorWithThrowable("Connection error (CLOSE RC)", e, ZONE_R);
						wasReason = true;
					}else wasReason = false;

					exitRequested = true;
				}
			}

			// exit: close output stream
			LOG.debug("SenderConnection is going to be closed. (CLOSE RC)", ZONE_R+ZONE_Q);
			// Reached on every loop exit, whether by stop or by error.
			closeOutputStream();

			if (wasReason) {
				LOG.error("sender NOREASON", ZONE_R+ZONE_Q);
				RemoteController.getOrCreate(false).exitWithResult(167);
			}

			LOG.debug("--== Sender thread ended... ==--", ZONE_R+ZONE_Q);
			// ready turns true only after the stream is closed.
			ready = true;
			if ( pendingRelease )
			{
				RemoteController.getOrCreate(false).endSessionAndReconnect();
				pendingRelease = false;
			}
		}catch (Exception ex) {
			CrashReporter.reportCrash(ex);
		}
	}

}
