/*
 * Runs a remote-control session with one host for the life of the task. The constructor's init()
 * creates the receiver and sender connections and starts a serial executor thread at once.
 * doInBackground opens a socket from the params, wires its streams into the receiver and sender,
 * sends the init options, checks receiver.connect, then starts the Sender and Receiver threads,
 * optional sound and the remote-control screen, and polls every 100 ms until a cancel is
 * requested. Each setup failure reports an error code and calls cancel(false), which skips the
 * later steps. onCancelled tears the session down, and the capability checks read HostOS and
 * msgVersion from params.
 */
package app.tasks;

import android.os.Bundle;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.crash.CrashReporter;
import app.flow.RemoteController;
import app.prefs.AppSettings;
import app.receiver.HostState;
import app.receiver.ReceiverConnection;
import app.receiver.Sender;
import app.receiver.SenderConnection;
import sound.SoundPacketHandler;
import sound.SoundTransferClient;
import transport.SocketWrapper;
import transport.SocketWrapperFactory;

import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.util.FileLogger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public class RemoteControlTask extends LmiAsyncTask<String, String, String> {
	/**
	 * Sleep between checks in the keep-alive loop at the end of doInBackground, so a cancel is
	 * noticed within about 100 ms.
	 */
	private final long pollIntervalMs = 100;
	private static final FileLogger.TagLogger log = FileLogger.createTagLogger( "RCTask" );
	/**
	 * Set true just before the keep-alive loop; onPostExecute reads it to avoid a second
	 * finishProgress call.
	 */
	private boolean connectionDone;
	private Thread senderThread, executorThread;
	private Thread receiverThread;
	private HashMap<String,String> params;
    private SocketWrapper socket = null;
    long hostId = 0;

    SenderConnection sender;
    ReceiverConnection receiver;
    private SerialExecutor executor;
	String fragmentTag;
    long requestId;

    public RemoteControlTask(HashMap<String,String> aParams, String tag, long requestId)
    {
        super();
        params = aParams;
        fragmentTag = tag;
        this.requestId = requestId;
        // selectedhost must be present and numeric, or Long.parseLong throws and the task is never
        // built; init() then starts the executor thread before the task is executed.
        hostId = Long.parseLong(aParams.get("selectedhost"));
        init();
    }

	private void updateNetworkSpeed()
	{
		// The NetworkSpeed preference is cast to Integer, so it must be stored as one.
		int speed = (Integer) MainController.getInstance().getPreference("NetworkSpeed");
        Sender.sendSpecialAction2(speed);
	}

	/**
	 * check if host selected is MAC
	 * @return true if yes. false otherwise
	 */
	public boolean isHostMac() {
		// A present HostOS decides on its own, compared case-insensitively with "macosx"; only
		// without HostOS is msgVersion matched against the fixed list. Example: HostOS null and
		// msgVersion "649" gives true, HostOS "Windows" gives false whatever the build.
		if (params != null) {
			String osType = params.get("HostOS");
			log.trace("isHostMac called: " + osType, FileLogger.ZONE_S);
            // Parsed before HostOS is looked at, so getHostBuild runs on both branches.
            int msgVersion = Long.valueOf(getHostBuild()).intValue();
			if (osType != null) {
				return "macosx".equals(osType.toLowerCase());
			} else {
				if (msgVersion == 622 ||
                        msgVersion == 649 ||
                        msgVersion == 675 ||
                        msgVersion == 681 ||
                        msgVersion == 685 || msgVersion == 697 ||
                        msgVersion == 684 ||
						msgVersion == 608 ||
						msgVersion == 609 ||
						msgVersion == 610 ||
						msgVersion == 611 ||
						msgVersion == 612) {
					return true;
				}
			}
		}
		return false;
	}

	public long getHostBuild()
	{
		// Parses msgVersion from params; 0 is returned only when params is null.
		if(params != null)
			return Long.valueOf( params.get("msgVersion") );

		log.error( "determining host build version did not succeed",
				FileLogger.ZONE_S );
		return 0L;
	}

	public long getHostId() {
		return hostId;
	}

	public String getFragmentTag() {
		return fragmentTag;
	}

	public HashMap<String,String> getParams() {
		return params;
	}

	public HostState getHostInfo() { return sender.getSendBuffer(); }

	public long getRequestId() {
		return requestId;
	}

	public boolean isHostAtLeast2100()
	{
		boolean isMac = this.isHostMac();
		// True for every non-Mac host; a Mac host must report build 2100 or later, so a Mac at
		// 1950 gives false.
		return !isMac
				|| isMac && getHostBuild() >= 2100;
	}

	public boolean isFeatureSupported()
	{
		long hostBuild = getHostBuild();
		// Non-Mac hosts need build 912 or later; Mac hosts need 1900 or later and AppSettings flag
		// 7 enabled. Example: Windows build 911 gives false, a Mac at 2000 with the flag off gives
		// false.
		if(isHostMac() == false)
		{
			if(hostBuild < 912)
			{
				return false;
			}
		} else { // MAC
			boolean isHostApiVersionSupported = hostBuild >= 1900;
			if(!isHostApiVersionSupported || !AppSettings.getInstance().isEnabled( 7 ))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs queued Runnables one at a time, in posting order, on executorThread. The take loop ends
	 * when the thread is interrupted; any other exception is sent to CrashReporter and also ends
	 * the loop.
	 */
	private class SerialExecutor implements Executor, Runnable {
	    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

	    public synchronized void execute(Runnable r) {
	        try{
                // The LinkedBlockingQueue has no bound, so put does not wait for space.
                queue.put(r);
            } catch (InterruptedException ignored) {}
	    }

	    @Override public void run() {
	        try {
                while(true) {
                    queue.take().run();
                }
            } catch (InterruptedException ignored) {
	        }
	        catch (Exception e)
            {
                CrashReporter.reportCrash(e);
            }
	    }
	}

	public void post(Runnable r)
	{
	    // Once onCancelled has set executor to null, posted work is dropped.
	    if(executor != null)
	        executor.execute(r);
    }

	/**
	 * Teardown order: stop the receiver, send disconnect, ask the sender to stop, wait up to 1000
	 * ms for each thread, then close the socket. The stop is posted behind the disconnect on the
	 * serial executor, so the sender stops only once the disconnect is buffered.
	 */
	@Override
	protected void onCancelled() {
        receiver.stop3();
        Sender.sendDisconnect();
		post(new Runnable() {
			@Override
			public void run() {
				sender.requestStop();
			}
		});

		// Each join waits at most 1000 ms, so teardown goes on even if a thread is still running;
		// the finally block closes the socket even when the wait is interrupted.
		try {
			if(senderThread != null)
				senderThread.join(1000);

			if(receiverThread != null)
				receiverThread.join(1000);
		} catch (InterruptedException e) {
            log.error("Caught interrupted exception while closing the host connection!", FileLogger.ZONE_Q);
			e.printStackTrace();
		} finally {
            closeSocket();
		}

		senderThread = null;
		receiverThread = null;
        // The sender is released only if it reports ready.
        if(sender.isReady())
        {
            sender.release();
        }
        // Uses the same "RCTask:" plus requestId key that doInBackground passed to
        // registerHostUsage, pairing the logout with that registration.
        MainController.getInstance().hostLogout2(hostId, "RCTask:"+getRequestId());
        log.trace("stopHostRemCtrlConnection() END", FileLogger.ZONE_Q );
        // The interrupt makes queue.take() throw InterruptedException, which ends
        // SerialExecutor.run.
        if (executorThread != null) {
            executorThread.interrupt();
        }
        executorThread = null;
        executor = null;
        MainFlows.Companion.finishProgress(fragmentTag,requestId);

        SiteConnectionController connector = MainController.getInstance().getConnectionController(false);
        if (connector!=null) {
            connector.clearCurrentTask();
        }
	}

    public void closeSocket() {
        // The field is cleared before closing, so a second call sees null and closes nothing; the
        // close runs on its own thread so the caller does not wait on it.
        final SocketWrapper wrapper = socket;
        socket = null;
        if (wrapper != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        wrapper.close();
                    } catch (Exception e) {
                        log.errorWithThrowable("Connection error ", e, FileLogger.ZONE_Q + FileLogger.ZONE_R);
                    }
                    log.info("Host socket is closed.", FileLogger.ZONE_Q + FileLogger.ZONE_R);
                }
            }.start();
        }
    }

    public boolean isHostAtLeast3000()
    {
        boolean isMac = this.isHostMac();
        // Same rule as isHostAtLeast2100 with a threshold of 3000: any non-Mac host passes.
        return !isMac
                || isMac && getHostBuild() >= 3000;
    }

	@Override
	protected String doInBackground(String... bparams)
	{
        MainController c = MainController.getInstance();
        String result = null;
        // Registered before the params check; onCancelled undoes it through hostLogout2 with the
        // same key.
        c.registerHostUsage( hostId,
                "RCTask:"+getRequestId() );
        if( params == null )
        {
            log.error( "Doesn't have parameters of remote controll !!!", FileLogger.ZONE_P);
            return null;
        }
        log.debug( "Start Host connection", FileLogger.ZONE_P );
        for (String key : params.keySet())
        {
            // the session key is not written to the log
            log.debug( "RCParam: " + key + " : '" + ("SessionID".equals( key ) ? "***" : params.get( key )) + "'", FileLogger.ZONE_P);
        }

        MainFlows.Companion.updateProgress(fragmentTag, requestId, 70);

        String sessionId = null;

        // The host comes from HTTP.HOST, or from MMHOST when that is missing or empty; the port is
        // always 443, and https is used only when RAWSSLv2 is "1". fullPath is used only in log
        // lines, while the socket is built from FMHostParams with HOST and PORT.
        String hostexpr = params.get("HTTP.HOST");
        if (hostexpr == null || hostexpr.length() == 0) {
            // fall back to MMHOST when HTTP.HOST is missing
            hostexpr = params.get("MMHOST");
        }
        String portexpr = String.valueOf(443);
        String root = "http://";
        if("1".equals( params.get("RAWSSLv2") ))
        {
            root = "https://";
        }
        sessionId = params.get("SessionID");
        String msgVersion = params.get("msgVersion");
        String fullPath = root + hostexpr;

        log.debug("Host control URL: " + fullPath + ":" + portexpr, FileLogger.ZONE_P + FileLogger.ZONE_R);
        try {
            FMHostParams hostParams = new FMHostParams(params);
            hostParams.addFMParam("HOST", hostexpr);
            hostParams.addFMParam("PORT", portexpr);
            socket = SocketWrapperFactory.createSocketWrapper(hostParams);
            // The timeout is 0 during the handshake and is set to 20000 after receiver.connect
            // succeeds.
            socket.setTimeout(0);
            socket.setKeepAlive(true);
            // Both streams, the session key and the session info must be in place before
            // sendInitOptions, and the receiver's connect below depends on the same socket.
            receiver.setInputStream(socket.getInputStream());
            sender.setSessionKey(sessionId);
            sender.setSessionInfo(msgVersion);
            sender.setOutputStream(socket.getOutputStream());
            sender.sendInitOptions();
        } catch (ConnectException ex) {
            log.error("Host: " + fullPath + ":" + portexpr + "\n" + ex.getMessage(), FileLogger.ZONE_P + FileLogger.ZONE_R);
            ex.printStackTrace();
            c.getSettings().reportErrorMessage(258, null, FileLogger.ZONE_P + FileLogger.ZONE_R, false);
            cancel(false);
        } catch (UnknownHostException ex) {
            log.error("Host: " + fullPath + ":" + portexpr + "\n" + ex.getMessage(), FileLogger.ZONE_P + FileLogger.ZONE_R);
            ex.printStackTrace();
            c.getSettings().reportErrorMessage(77, null, FileLogger.ZONE_P + FileLogger.ZONE_R, false);
            cancel(false);
        } catch (SocketException ex) {
            log.error("Host: " + fullPath + ":" + portexpr + "\n" + ex.getMessage(), FileLogger.ZONE_P + FileLogger.ZONE_R);
            ex.printStackTrace();
            c.getSettings().reportErrorMessage(281, null, FileLogger.ZONE_P + FileLogger.ZONE_R, false);
            cancel(false);
        } catch (IOException ex) {
            log.error("Host: " + fullPath + ":" + portexpr + "\n" + ex.getMessage(), FileLogger.ZONE_P + FileLogger.ZONE_R);
            ex.printStackTrace();
            // A plain IOException is reported only when no cancel was requested.
            if( !isCancelRequested() )
            {
                c.getSettings().reportErrorMessage(49, null, FileLogger.ZONE_P + FileLogger.ZONE_R, false);
            }
            cancel(false);
        }

        if( !isCancelRequested() )
        {
            result = null;
            // If connect fails, result carries the raw text for code 258 and the task is
            // cancelled.
            if( !receiver.connect() )
            {
                result = c.getRawMessage(258);
                cancel(false);
            }
            log.debug("Options response parsed.", FileLogger.ZONE_R);
            if(!isCancelRequested())
            {
                try {
                    // The P2P attempt follows the raised timeout; on a SocketException it reports
                    // code 49 and cancels, and the code below in this block still runs.
                    socket.setTimeout(20000);
                    socket.tryP2P();
                } catch (SocketException e) {
                    log.errorWithThrowable("startHostConnection()", e, FileLogger.ZONE_P + FileLogger.ZONE_R);
                    c.getSettings().reportErrorMessage(49, null, FileLogger.ZONE_P + FileLogger.ZONE_R, false);
                    cancel(false);
                }

                RemoteController ctrl = RemoteController.getOrCreate(true);
                ctrl.setContext(c.getContext());

                // Each connection is reset before its thread starts.
                sender.reset();
                senderThread = new Thread(sender, "Sender");
                senderThread.start();

                receiver.reset();
                receiverThread = new Thread(receiver, "Receiver");
                receiverThread.start();

				updateNetworkSpeed();

				// start sound thread
				if(c.hasRemoteControlPermission())
				{
					SoundPacketHandler audioThread = ctrl.getZoomState();


					if(audioThread.init2() && SoundTransferClient.isSoundAllowed())
						audioThread.start();

					if (MainController.getInstance().getSessionState()!=null)
						MainController.getInstance().getSessionState().stopCurrentTask();
				}

                // The remote-control screen opens only if no cancel came during setup.
                if(!isCancelRequested())
                {
                    Bundle bnd = new Bundle();
                    bnd.putString("parentFragmentTag", fragmentTag);
                    MainFlows.Companion.showRemoteControl(bnd);
                }

            } else {
                log.error( "Connection to host failed!", FileLogger.ZONE_P + FileLogger.ZONE_R );
                cancel(false);
            }
        }

        // The usage counter, finishProgress and connectionDone run on every path past the params
        // check, including failed connects.
        LMITrackHelper.increase( LMITrackHelper.getSingleClientUseSummaryProperties(
                false), LMITrackHelper.PROP_CSUS_RC_COUNT );
        MainFlows.Companion.finishProgress(fragmentTag, requestId);
        connectionDone = true;
        // Keeps the background thread alive for the whole session; an interrupt is logged and the
        // loop keeps polling until a cancel is requested.
        while(!isCancelRequested()) {
			try {
				Thread.sleep(pollIntervalMs);
			} catch (InterruptedException e) {
				log.warningWithThrowable("RCTask has just been interrupted. Can be normal!", e, FileLogger.ZONE_Q);
			}
        }
		// Null on a normal session, or the message from getRawMessage when receiver.connect
		// failed.
		return result;
	}

	/**
	 * Provides initialization
	 */
	public void init() {
        log.trace("init()", FileLogger.ZONE_P);
		// Makes fresh receiver and sender objects and a new executor with its own started thread.
		connectionDone = false;
        receiver = new ReceiverConnection();
        sender = new SenderConnection();
        executor = new SerialExecutor();
        executorThread = new Thread(executor);
        executorThread.start();
	}

	@Override
	protected void onPostExecute(String result)
	{
        // Only a non-empty result is reported; the remote controller is disconnected, and
        // finishProgress runs here only if doInBackground never reached its own call.
        if(result != null && result.length() != 0) {
            MainController.getInstance().getSettings().reportMessageDetails(result, FileLogger.ZONE_Q, false, null);
            RemoteController.getOrCreate(false).disconnect();
            if(!connectionDone) MainFlows.Companion.finishProgress(fragmentTag, requestId);
        }
    }
}
