/*
 * Runs the client side of the host sound channel through five states held in one volatile int.
 * init2 sets STOPPED, and start moves to STARTING and posts either a format-support and get-prefs
 * request pair or, on the old protocol, a CTRLSTART built from stored params. The prefs packet
 * fills params or switches on the old protocol. An init packet with a nonzero channel count moves
 * the client to STARTED, after which audio payloads go to Playback and volume and bandwidth
 * changes go back to the host. End packets and stop return the client to STOPPED.
 */
package sound;

import static com.mivilin.ignition.android.util.FileLogger.ZONE_P;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_Q;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_R;

import app.controller.MainController;
import app.receiver.Sender;
import app.receiver.TransportLimits;
import worker.IncomingCallWatcher;
import com.mivilin.ignition.android.rc.sound.playback.Playback;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Sound transfer client handling the sound packets of the host.
 */
public class SoundTransferClient implements SoundPacketHandler
{
	/**
	 * SoundTransferClient class TagLogger object.
	 */
	private static TagLogger LOG = FileLogger.createTagLogger("SoundTransferClient");

	// State variables

	/**
	 * Lowest possible client state. 
	 * Not initialised yet. State changes to STATE_STOPPED only by calling Init
	 */
	private static final int STATE_UNINITED = 0;

	/**
	 * Initialised, but not started. State changes to STATE_STARTING when start is called 
	 */
	private static final int STATE_STOPPED = 1;

	/**
	 * Client is asked to stop. State changes to STATE_STOPPED once the client is stopped.
	 */
	private static final int STATE_STOPPING = 2;

	/**
	 * Client is being started, that is negotiations with sound server are ongoing. State changes to STATE_STARTED
	 * when the init packet of the host arrives.
	 */
	private static final int STATE_STARTING = 3;

	/**
	 * Initialised and started; incoming audio data is played. 
	 */
	private static final int STATE_STARTED = 4;

	// current state
	/**
	 * Current state.
	 */
	private volatile int state;

	// enable/disable old protocol handling thread
	/**
	 * Enable/disable old protocol.
	 */
	private volatile boolean oldProtocol;

	// parameters acknowledged by the host in the prefs packet
	/**
	 * Sound parameters.
	 */
	private SoundParams params;

	/**
	 * Constructor.
	 * 
	 * Leaves the client in uninitialised state.
	 */
	public SoundTransferClient()
	{
		LOG.trace("SoundTransferClient() (RCSound)", ZONE_P + ZONE_R);
		LOG.debug("State: UNINITED (RCSound)", ZONE_R + ZONE_P);
		// From here start returns false, and every handler guarded by the state does nothing until
		// init2 runs.
		state = STATE_UNINITED;
	}

	/**
	 * Sends CTRLSTART packet
	 */
	private void sendCtrlStart()
	{
		LOG.trace("sendPacketCTRLSTART() (RCSound)", ZONE_R);
		// params come only from a type-1 prefs packet; without them nothing is sent. Callers run
		// this method through Sender.postToConnection.
		if (params != null)
			Sender.sendRegionUpdate(params.getChannels(), params.getRate(), params.getFormat(), params.getDecodingBandwidth());
		else
			LOG.warning("sendPacketCTRLSTART - params is null! (RCSound)", ZONE_R);
	}

	/**
	 * Sends CTRLSTOP packet
	 */
	private void sendCtrlStop()
	{
		LOG.trace("sendPacketCTRLSTOP() (RCSound)", ZONE_R);

		// The ping is handed to Sender.postToConnection rather than sent inline, as with the other
		// send helpers here.
		Sender.postToConnection(new Runnable() {
			@Override
			public void run() {
				Sender.sendPing();
			}
		});

	}

	/**
	 * Sends FORMATSUPPORT packet
	 */
	private void sendFormatSupport()
	{
		LOG.trace("sendPacketFORMATSUPPORT() (RCSound)", ZONE_R);

		// Stream count and sample rate are read now, on the calling thread, and the runnable sends
		// these captured values.
		final int channels = Playback.getInstance().getStreamCount();
		final int rate = Playback.getInstance().getSampleRate();

		Sender.postToConnection(new Runnable() {
			@Override
			public void run() {
				Sender.sendAudioFormat(1, channels, rate, 8, -1, 0x10000, null, null, null, null, null);
			}
		});
	}

	/**
	 * Sends GETPREFS packet
	 */
	private void sendGetPrefs()
	{
		LOG.trace("sendPacketGETPREFS() (RCSound)", ZONE_R);

		Sender.postToConnection(new Runnable() {
			@Override
			public void run() {
				Sender.sendQualityLevel(0);
			}
		});

	}

	/**
	 * Sends SETVOLUMEMIXERCTRL packet
	 *
	 * @param volume Audio volume.
	 */
	private void sendVolumeMixerCtrl(final int volume)
	{
		LOG.trace("sendPacketSETVOLMIXERCTLR (RCSound)", ZONE_R);

		Sender.postToConnection(new Runnable() {
			@Override
			public void run() {
				Sender.sendPalette(volume);
			}
		});

	}

	/**
	 * @return <code>true</code> in case Sound is allowed, <code>false</code> otherwise
	 */
	public static boolean isSoundAllowed()
	{
		boolean isAllowed = true;

	    VolumeObserver sc = MainController.getInstance().getSettingsFor();
		if (sc == null || sc.getVolume() < 1)
		{
			isAllowed = false;
			LOG.debug( "Sound client not started because volume observer not set, or device music volume is < 1 (RCSound)", ZONE_R + ZONE_P );
		}

		// The cast requires the HostVolume preference to hold an Integer. Both checks always run,
		// so each failing reason is logged.
		int hostVolume = ((Integer)MainController.getInstance().getPreference("HostVolume")).intValue();

		if (hostVolume < 1)
		{
			isAllowed = false;
			LOG.debug("Sound client not started because host volume is < 1 (RCSound)", ZONE_R + ZONE_P);
		}

		return isAllowed;
	}

	/**
	 * Internal method to start protocol/data handling engine
	 */
	private void startClient2()
	{
		LOG.trace("startClient() (RCSound)", ZONE_R);
		// Only STOPPED and STARTING get past these two guards. UNINITED, STOPPING and an already
		// STARTED client are left as they are.
		if (state <= 0 || state == 2)
			return;
		if (state >= 4)
			return;

		LOG.debug("State: STARTED (RCSound)", ZONE_R + ZONE_P);
		state = STATE_STARTED;

		// apply the host volume
		final int volume = ((Integer)MainController.getInstance().getPreference("HostVolume")).intValue();

		// This call must come after the state change. setInputVolume returns early below STARTED,
		// so calling it first would skip the mute update and the mixer message.
		setInputVolume(volume);
	}

	/**
	 * Internal method to stop protocol/data handling engine
	 */
	private void stopClient2()
	{
		LOG.trace("stopClient() (RCSound)", ZONE_R);
		// From STOPPING, STARTING or STARTED the client drops to STOPPED and clears oldProtocol.
		// The next start therefore sends the format and prefs requests again.
		if (state <= STATE_STOPPED)
			return;

		oldProtocol = false;

		LOG.debug("state: STOPPED", ZONE_R + ZONE_Q);
		state = STATE_STOPPED;
	}

	// =========================================================================================================================
	// Interface 
	// =========================================================================================================================

	@Override
	public boolean init2()
	{
		LOG.trace("init() (RCSound)", ZONE_P + ZONE_R);

		// Clears params and the old-protocol flag from any earlier session. A call in any state
		// returns the client to STOPPED without sending anything, so the result is always true.
		params = null;
		oldProtocol = false;

		LOG.debug("State: STOPPED", ZONE_P + ZONE_R);
		state = STATE_STOPPED;

		return (state > STATE_UNINITED);
	}

	@Override
	public void handlePacketInit(TransportLimits data)
	{
		LOG.trace("handlePacketINIT (RCSound)", ZONE_R);

		// Fields are read at byte offsets 8, 12, 16 and 20. Only the channel count affects state;
		// the rest are just logged.
		int ctrlChannels = data.getInt(8);
		int ctrlRate = data.getInt(12);
		int ctrlFormat = data.getInt(16);
		int ctrlDeviceID = data.getInt(20);
		LOG.info("Channels:" + ctrlChannels + " rate:" + ctrlRate + " format:" + ctrlFormat + " deviceID:" + ctrlDeviceID + " (RCSound)", ZONE_R);

		// A zero channel count stops the client. Any other count starts it, which takes effect
		// only from STOPPED or STARTING.
		if (ctrlChannels == 0)
			stopClient2();
		else
			startClient2();
	}

	@Override
	public void handlePacketPrefs(TransportLimits data)
	{
		LOG.trace("handlePacketPREFS ()", ZONE_R);

		// preference fields are read at fixed offsets of the packet
		int prefType = 		data.getInt(8);
		int prefMask = 		data.getInt(12);
		int startWithRC = 	data.getInt(16);
		int muteTarget = 	data.getInt(20);

		// The three names are read at offsets 40, 552 and 1064, each with a length argument of 64.
		String inputMixerName = 	data.getString( 5*8, 64 );
		String inputDeviceName = 	data.getString( 69*8, 64 );
		String inputLineName = 		data.getString( 133*8, 64 );

		// The acknowledged values follow at offsets 1640, 1644, 1648, 1652 and 1656, that is
		// 205*8, 205*8+4, 206*8, 206*8+4 and 207*8.
		int ackedChannels = 			data.getInt(205 * 8);
		int ackedRate = 						data.getInt(205 * 8 + 4);
		int ackedFormat =	 					data.getInt(206 * 8);
		int ackedGeometry = 					data.getInt(206 * 8 + 4);
		int ackedDecodingBandwidth =	data.getInt(207 * 8);

		LOG.info("prefType:"   			+ prefType, 					ZONE_R);
		LOG.info("prefMask:"   			+ prefMask, 					ZONE_R);
		LOG.info("startWithRC:"   	+ startWithRC, 				ZONE_R);
		LOG.info("muteTarget:"   		+ muteTarget, 				ZONE_R);
		LOG.info("inputMixerName:"  + inputMixerName, 		ZONE_R);
		LOG.info("inputDeviceName:" + inputDeviceName, 		ZONE_R);
		LOG.info("inputLineName:"   + inputLineName, 			ZONE_R);
		LOG.info("ackedChannels:"   + ackedChannels, 			ZONE_R);
		LOG.info("ackedRate:"   		+ ackedRate, 					ZONE_R);
		LOG.info("ackedFormat:"   	+ ackedFormat, 				ZONE_R);
		LOG.info("ackedGeometry:"  	+ ackedGeometry, 			ZONE_R);
		LOG.info("ackedDecodingBandwidth:" + ackedDecodingBandwidth, 		ZONE_R);

		// Type 1 replaces params with the acknowledged values, which sendCtrlStart and hasParams
		// read. Type 0 turns on the old protocol, and any other type is only logged. This packet
		// is handled in every state.
		if ( prefType == 1 )
		{
			// new protocol
			LOG.debug( "handlePacketPREFS - New protocol (RCSound)", ZONE_R );

			params = new SoundParams();
			params.setChannels( ackedChannels );
			params.setRate( ackedRate );
			params.setFormat( ackedFormat );
			params.setGeometry( ackedGeometry );
			params.setDecodingBandwidth( ackedDecodingBandwidth );
		}
		else if ( prefType == 0 )
		{
			// old protocol
			LOG.debug( "handlePacketPREFS - Old protocol (RCSound)", ZONE_R );

			// The flag stays set until stopClient2 or init2 runs, so each start posts CTRLSTART
			// instead of the format and prefs requests. CTRLSTART still needs params from an
			// earlier type-1 packet; without them it only logs a warning.
			oldProtocol = true;					// enable the feature

			Sender.postToConnection(new Runnable() {
				@Override
				public void run()
				{
					sendCtrlStart();
				}
			});
		}
	}

	@Override
	public void setBandwidth2(final int bandwidth)
	{
		LOG.trace("setBandwidth(" + bandwidth + ") (RCSound)", ZONE_R);
		
		// Bandwidth changes that arrive outside STARTED are dropped, not kept for later.
		if (state != STATE_STARTED)
			return;

		Sender.postToConnection(new Runnable() {
			@Override
			public void run()
			{
				Sender.sendCompression(bandwidth);
			}
		});

	}

	@Override
	public void handlePacketEnd(TransportLimits data)
	{
		LOG.trace("handlePacketEND (RCSound)", ZONE_R);
		
		// Unlike stop, this sends no CTRLSTOP and skips the STOPPING step.
		stopClient2();
	}

	@Override
	public void handlePacketMixerCtrl(TransportLimits data)
	{
		LOG.trace("handlePacketMIXERCTRL", ZONE_R);
		
		// Only logged; the values come from offsets 8, 76 (9*8+4) and 80.
		int ctrlType = 		data.getInt(8);
		int ctrlInfo1 = 	data.getInt(9*8+4);
		int ctrlInfo2 = 	data.getInt(10*8);
		LOG.info("MIXERCTRL - ctrlType:" + ctrlType + " ctrlInfo1:" + ctrlInfo1 + " ctrlInfo2:" + ctrlInfo2  + " (RCSound)", ZONE_R);
	}

	@Override
	public void handlePacketMixerInfo(TransportLimits data)
	{
		LOG.trace("handlePacketMIXERINFO (RCSound)", ZONE_R);		
	    
		// STOPPING also counts as not started here, so mixer info that arrives during a stop is
		// ignored.
		if (state < STATE_STARTED)
		{
			LOG.warning("MIXERINFO - client is not started! (RCSound)", ZONE_R);
			return;
		}

	    int infoType = 	data.getInt(8);
	    int infoID = 	data.getInt(12);
	    // info1 and info2 come from offsets 32 and 36.
	    int info1 = 	data.getInt(8*4);
	    int info2 = 	data.getInt(9*4);

	    LOG.info("MIXERINFO - infoType:" + infoType + " infoID:" + infoID + " info1:" + info1 + " info2:" + info2  + " (RCSound)", ZONE_R);

	    if (infoType == 1)
	    {
	    	if (infoID == 0)
	    	{
	    		// The larger of the two levels becomes HostVolume; for example, 30 and 45 give 45.
	    		// The value is only stored, for isSoundAllowed and the next startClient2 to read;
	    		// it is not applied to playback here.
	    		int volumeLevel = Math.max(info1, info2);
	    		LOG.info("MIXERINFO - volumeLevel: " + volumeLevel + " (RCSound)", ZONE_R); 
				MainController.getInstance().setPreference("HostVolume", volumeLevel);
	    	}
	    }else if (infoType == 2) 
	    {
	    	//just a silencer
	    	if (infoID == 0)
	    	{
	    		LOG.debug("MIXERINFO - silencer (RCSound)", ZONE_R);
	    	}
	    }
	}

	@Override
	public boolean hasParams()
	{
		// True only after a type-1 prefs packet with a positive channel count; init2 clears it
		// again.
		return ((params != null) && (params.getChannels() > 0));
	}

	@Override
	public void handleAudioData(TransportLimits data)
	{
		// Audio is passed on only in STARTED; STOPPING and every other state drop it.
		if (state == STATE_STOPPING)
			return;
		
		if (state >= STATE_STARTED)
		{
			int size = data.getInt(4);
	  		
			ByteBuffer bb = data.getBuffer();
			
			int pos = bb.position();
			
			// size, read at offset 4, covers the whole packet including an 8-byte header. A size
			// under 8, or one larger than the bytes left in the buffer, is rejected.
			if (size < 8 || size > bb.limit() - pos)
			{
				LOG.warning("handleAudioData - invalid packet size: " + size + " (RCSound)", ZONE_R);
				return;
			}
			
			((Buffer) bb).position(pos+8);
			
			((Buffer) bb).limit(pos+size);
			
			// Position and limit now bound just the payload; for example, position 0 and size 520
			// pass bytes 8 to 519. They are not restored afterwards on the buffer from getBuffer.
			// The Buffer casts call the base-class methods, so the code still runs on runtimes
			// before Java 9.
			Playback.getInstance().write(bb);
			
		}
	}

	@Override
	public void setInputVolume(final int volume)
	{
		LOG.trace("setInputVolumeFromHost() (RCSound)", ZONE_R);
		
		if (state < STATE_STARTED)
			return;

		// A volume of 0 mutes local playback and any other value unmutes it; the same value is
		// also sent to the host unchanged.
		Playback.getInstance().setMuted(volume == 0);

		sendVolumeMixerCtrl(volume);
	}

	@Override
	public void handlePacketMixerByName(TransportLimits data)
	{
		LOG.trace("handlePacketMIXERBYNAME() (RCSound)", ZONE_R);		
		
	    int ctrlType = 			data.getInt(8);
	    int ctrlID = 				data.getInt(12);
	    // Only logged; ctrlInfo1 and ctrlInfo2 are read at offsets 1552 and 1556.
	    int ctrlInfo1 = 		data.getInt(1552);
	    int ctrlInfo2 = 		data.getInt(1556);
	    LOG.info("MIXERBYNAME - ctrlType:" + ctrlType + " ctrlID:" + ctrlID + " ctrlInfo1:" + ctrlInfo1 + " ctrlInfo2:" + ctrlInfo2 + " (RCSound)", ZONE_R);
	}

	@Override
	public synchronized boolean start () 
	{
		LOG.trace("start() (RCSound)", ZONE_P + ZONE_R);
		
		// synchronized stops two callers from both passing these checks. STARTING or STARTED
		// return true without new requests, UNINITED returns false, and STOPPED or STOPPING go on.
		if (state >= STATE_STARTING)
			return true;
		
		if( state <= STATE_UNINITED )
			return false;

		LOG.debug("State: STARTING (RCSound)", ZONE_P + ZONE_R);
		state = STATE_STARTING;

		// stop later asks this watcher to stop.
		IncomingCallWatcher.startWatcher();

		if (! oldProtocol)
		{
			//request supported formats

			LOG.debug("SENDING+GETTING PREFS (RCSound)", ZONE_P + ZONE_R);

			// The format-support request is posted before the prefs request.
			sendFormatSupport();
			sendGetPrefs();
		}else
		{
			Sender.postToConnection(new Runnable() {
				@Override
				public void run() {
					sendCtrlStart();
				}
			});
		}
		
		return true;
	}

	@Override
	public void stop() 
	{
		// Does nothing in UNINITED or STOPPED. Otherwise the client passes through STOPPING,
		// during which audio is dropped, then sends CTRLSTOP and ends in STOPPED through
		// stopClient2.
		if (state <= STATE_STOPPED)
			return;
		
		LOG.debug("State: STOPPING (RCSound)", ZONE_Q + ZONE_R);
		state = STATE_STOPPING;
		IncomingCallWatcher.getInstance().requestStop();
		sendCtrlStop();
		stopClient2();
	}
}
