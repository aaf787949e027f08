package app.receiver;

import app.controller.MainController;
import app.crash.CrashReporter;
import app.device.DeviceProperties;
import app.flow.RemoteController;
import app.prefs.AppSettings;
import com.mivilin.ignition.android.util.FileLogger;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class ReceiverConnection implements Runnable {
	private static final FileLogger.TagLogger logger = FileLogger.createTagLogger("ReceiverConnection");
	private volatile boolean stopped = true;
	private volatile boolean stopRequested = false;
	InputStream inputStream = null;
	TransportLimits buffer = null;
	Map<Integer, TransportLimits> channelBuffers = new HashMap<Integer, TransportLimits>();
	
	private synchronized void closeInput() {
		logger.debug("Host input stream will be closed...", FileLogger.ZONE_R + FileLogger.ZONE_Q);
		if ( inputStream != null )
		{
			try {
				inputStream.close();
				inputStream = null;
			}
			catch (IOException ioex) {
				logger.errorWithThrowable("Error closing host input stream", ioex, FileLogger.ZONE_R + FileLogger.ZONE_Q);
			} // catch
			
			logger.debug("Host input stream is closed.", FileLogger.ZONE_R + FileLogger.ZONE_Q);
		}
		else
		{
			logger.warning("Host input stream is (already)" + " null", FileLogger.ZONE_R + FileLogger.ZONE_Q);
		}
	} // closeInput

	// returns channel name for a channel ID
	private String channelName ( int channel )
	{
		String channelName = "Unknown";
		
		switch ( channel )
		{
			case 1 :
				channelName = "CONTROL";
			break;
			case 1380144204:
				channelName = "REMOTECONTROL";
			break;
			case 1129468754:
				channelName = "REMOTECURSOR";
			break;
			case 1398035021:
				channelName = "STREAMING";
			break;
			case 1129072976:
				channelName = "CLIPBOARD";
			break;
			case 1481000274:
				channelName = "FILEXFER";
			break;
			case 1347571527:
				channelName = "PROGRESSIVE";
			break;
			case 1347571284:
				channelName = "REMOTEPRINT";
			break;
			case 1117287954:
				channelName = "SOUND";
			break;		
		} // switch
		
		return channelName;
	} // channelName

	// it will return singleton instance of the TransportLimits holding the incoming bytes for the given channel 
	private TransportLimits getChannelBuffer ( SenderBase channelManager, int channel )
	{
		channelManager.selectChannel(channel);
		
		TransportLimits channelBuffer = channelBuffers.get(channel);
		if ( channelBuffer != null )
		{
			return channelBuffer;
		} // if
		else
		{
			// first time we meet the channel
			logger.debug("MMM Create collector buffer for channel: " + channelName(channel) + " (" + channel + ")", FileLogger.ZONE_R);
			channelBuffer = new TransportLimits(11, false);
			
			channelBuffer.setChannel(channel);
			channelBuffer.reset();
			
			channelBuffers.put(channel, channelBuffer);
			
			return channelBuffer;
		} // else
	} // getChannelBuffer
	
	private boolean isValidChannel ( int channel )
	{
		boolean valid = true;
		boolean reserved = false; // for all, but yet unused or invalid channels
		
		switch ( channel )
		{
			case 1 :
			case 1380144204 :
			case 1129468754 :
			case 1398035021 :
			case 1129072976 :
			case 1347571527 :
			case 1117287954 :
			break;
			
			case 1347571284 :
			case 1481000274 :
				reserved = true;
			break;
			
			default:
				valid = false;
				reserved = true;
			break;	
		} // switch
		
		if ( valid && reserved )
		{
			logger.warning("Valid, but unused channelID (" + channel + ") found!", FileLogger.ZONE_R);			
		} // if
		
		return valid;
	} // isValidChannel

	/**
	 * Parse options and initial connection response messages
	 * Returns true, if connection can be created
	 * false otherwise
	 */
	private boolean parseOptionsResponse() {
		logger.trace("parseOptionsResponse", FileLogger.ZONE_R);
	
		AppSettings settings = AppSettings.getInstance();
		settings.resetOptions();
	
		String[] lines = new String[3];
	    boolean failAsDefault = true;
	    String msgDetails = "";

	    while(true)
	    {
		    try
		    {
	            for (int i = 0; i < 3; i++)
	            {
	            	lines[i] = readLine(inputStream);
	            	if (lines[i] != null) logger.debug("RC handshake line nr" + i + ": " + lines[i], FileLogger.ZONE_R);
	            } // for
		    } // try
		    catch (IOException ioe)
		    {
		    	 logger.errorWithThrowable("IOException caught in parseOptionsResponse!", ioe, FileLogger.ZONE_R);
		    	 return false;
		    } // catch

		    if ( stopRequested )
		    {
	        	return false;
	        }
		    else if ( "OK".equals(lines[0]) )
		    {
		    	logger.info(MainController.getInstance().getRawMessage(134), FileLogger.ZONE_R);
		    	return true;
		    }
		    else if ( "FAIL".equals(lines[0]) )
		    {
	    		if ( !"".equals(lines[1]) )
	    		{
					MainController.getSettings().reportMessageDetails(lines[1], FileLogger.ZONE_R, false, null);
				} // if
				else if ( !msgDetails.equals("") )
				{
					MainController.getSettings().reportMessageDetails(msgDetails, FileLogger.ZONE_R, false, null);
				} // else if

		    	logger.info(MainController.getInstance().getRawMessage(223), FileLogger.ZONE_R);
		    	
		    	return false;
		    } // else if
		    else
		    {
	           	if ( "MSG".equals(lines[0]) )
	           	{ // message
	           		msgDetails = lines[1];
		    		// multi line message, until an empty line or the end of the stream
		    		while ( lines[2] != null && !"".equals(lines[2]) )
		    		{
		    			try
		    			{
		    				// read next line
		    				lines[2] = readLine(inputStream);
		    				// append next line
		    				msgDetails += " " + lines[2];
		    			} // try
		    			catch (IOException ioex)
		    			{
		    				logger.errorWithThrowable("Unknown error in receiving MSG: ", ioex, FileLogger.ZONE_R);		
		    				break;
		    			} // catch
		    		} // while
	           	} // if (MSG)
	           	else if ( "BANDWIDTH".equals(lines[0]) )
	           	{ /// do nothing
	           	} // else if
	           	else if ( "OPTIONSSUPPORTED".equals(lines[0]) )
	           	{ /// do nothing
	           	} // else if
	           	else if ( "OPTIONNOTSUPPORTED".equals(lines[0]) )
	           	{
	           		if ( "QUALITYCTRL".equals(lines[1]) )
	           		{
	           			settings.setOption(0, false);
	           			logger.debug("Option set: QUALITYCTRL_SUPPORTED false", FileLogger.ZONE_R);
	           		} // if
	           		else if ( "QUALITYSCALE".equals(lines[1]) )
	           		{
	           			settings.setOption(1, false);
		    			logger.debug("Option set: QUALITYSCALE_SUPPORTED false", FileLogger.ZONE_R);
	           		} // else if
	           		else if ( "DRAWMODE".equals(lines[1]) )
	           		{
	           			settings.setOption(2, false);
	       				logger.debug("Option set: DRAWMODE_SUPPORTED false", FileLogger.ZONE_R);
	           		} // else if
	           		else if ( lines[1].startsWith("CURSORCACHE:") )
	           		{
	           			settings.setOption(3, false);
	          			logger.debug("Option set: CURSORCACHE_SUPPORTED false", FileLogger.ZONE_R);
	           		} // else if
	           		else if ( lines[1].startsWith("CURSORCACHE_ALPHA:") )
	           		{
	           			settings.setOption(4, false);
	          			logger.debug("Option set: CURSORCACHE_ALPHA_SUPPORTED false", FileLogger.ZONE_R);
	           		} // else if
	           		else if ( "LASERPOINTER".equals(lines[1]) )
	           		{
	           			settings.setOption(5, false);
	           			logger.debug("Option set: LASERPOINTER_SUPPORTED false", FileLogger.ZONE_R);
	           		} // else if
	           		else if ( "KEYBOARD:IPHONE".equals(lines[1]) )
	          		{
	           			settings.setOption(7, false);
	           			logger.debug("Option set: KEYBOARD:IPHONE false", FileLogger.ZONE_R);
	          		} // else if
	           		else if ( "STREAMING:VP8".equals(lines[1]) )
	          		{
	           			DeviceProperties.vp8Codec = null;
	           			logger.debug("Option set: STREAMING:VP8 false", FileLogger.ZONE_R);
	          		} // else if
	           		else if ( "STREAMING:VP9".equals(lines[1]) )
	          		{
	           			DeviceProperties.vp9Codec = null;
	           			logger.debug("Option set: STREAMING:VP9 false", FileLogger.ZONE_R);
	          		} // else if
	           		else if ( "STREAMING_OPT:RECTS".equals(lines[1]) )
	          		{
	           			logger.debug("Option set: STREAMING_OPT:RECTS false", FileLogger.ZONE_R);
	          		} // else if
	           	} // else if
	           	else if ( "CONNECTMSG".equals(lines[0]) )
	           	{ /// do nothing
	           	} // else if
	           	else if ( "CONNTYPE".equals(lines[0]) )
	           	{ /// parse
	           		settings.setOption(6, !"RW".equals(lines[1])); 
	           		logger.debug("Option set: MONITORINGMODE " + settings.getOption(6), FileLogger.ZONE_R);
	           	} // else if

	           	else
	           	{
	           		String errorMessage = failAsDefault ? "Connection has been rejected by the host! Maybe simultanous connection has interrupted it to the same host." : "Undecipherable error!";
	           		if (  failAsDefault )
	           		{
						logger.error(errorMessage, FileLogger.ZONE_R);
	           			MainController.getSettings().reportErrorCode(167, FileLogger.ZONE_R, false);
		    			return false;
		    		} // if
		    		else
		    		{
						logger.error("Undecipherable error!", FileLogger.ZONE_R);
						MainController.getSettings().reportErrorCode(49, FileLogger.ZONE_R, false);

						return false;
		    		} // else
	           	} // else
	           	failAsDefault = false;
	    	} // else
	    } // while
	} // parseOptionsResponse

	private String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = null;
		while (true) {
			int i = in.read();
			if (i == -1)
				break;
			if (bytes == null) bytes = new ByteArrayOutputStream();
			if (i == '\n')
				break;
			bytes.write(i);
		}
		return bytes == null ? null : bytes.toString().replace("\r", "");
	} // readLine

    private void releaseBuffers()
    {
    	for (TransportLimits channelBuffer : channelBuffers.values())
    	{
    		channelBuffer.release();
    	} // for
    	channelBuffers.clear();
    } // releaseBuffers

	public boolean connect()
	{
		buffer = new TransportLimits(16);
		buffer.reset();

		return parseOptionsResponse();
	} // connect

	public void reset () {
		stopped = true;
		stopRequested = false;
	}

	public void setInputStream(InputStream inputStream2) {
		inputStream = inputStream2;
	}


	public void stop3() {
		logger.trace("stop()", FileLogger.ZONE_R + FileLogger.ZONE_Q);
		stopRequested = true;
		closeInput();
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
        int n;
		boolean noErrorIfStreamClosed = false;
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY+1);
		
		SenderBase channelManager = RemoteController.getOrCreate(false).getInputHandler();
		channelManager.start();
		
		logger.debug("MMM --== Receiver thread starting... ==-- (RCScreen)", FileLogger.ZONE_R + FileLogger.ZONE_P);

		long bytesSumParsedFromRemoteConnection = 0;

		try {
		    while (true)
		    {
	            if ( stopRequested ) break;

				if (inputStream == null)
					break;

				stopped = false;

				try
				{
					
					buffer.clear();
					
					// read minimum packet header
					buffer.readFrom(inputStream, 8);

					if (buffer.getLimit() > 0) 
					{ // bytes were read from the socket
						
						n = buffer.getLimit();
						
							logger.debug("MMM Available some bytes: " + n, FileLogger.ZONE_R + FileLogger.ZONE_P);
							
							// channel number
							int channel = buffer.readInt();
							if ( isValidChannel(channel) )
							{
							    // then the size of the enclosed data
								buffer.setChannel(channel);
							    
							    int fullPacketSize = buffer.readInt();
							    
							    if ( fullPacketSize < 0 )
							    {
							    	logger.error("MMM Invalid enclosed data size (" + fullPacketSize + ") found!", FileLogger.ZONE_R);
							    	
							    	throw new Exception("MMM Invalid enclosed data size (" + fullPacketSize + ") found!");
							    } // if
							    
							    logger.debug("MMM Channel: " + channelName(channel) + " - Enclosed data size: " + fullPacketSize, FileLogger.ZONE_R);

							    int currentRestToReadPackageSize = buffer.getLimit();
							    
							    // as we know the packet size, read it fully
								if ( fullPacketSize > currentRestToReadPackageSize )
								{
									logger.debug("MMM Try to make all data available.", FileLogger.ZONE_R + FileLogger.ZONE_P);
									
									buffer.readFrom(inputStream, fullPacketSize);
								} // if
								
								TransportLimits channelBuffer = getChannelBuffer(channelManager, channel);
								
								if ( channelBuffer.getLimit() > 0 )
								{ // we might have detected some buffer inside, there can be spread data among the channel buffers at this point
									
									logger.debug("MMM Some data was already read into the channel's buffer. Already available bytes: " + channelBuffer.getLimit(), FileLogger.ZONE_R);									

									if ( channelBuffer.getPacketSize() == 0 )
									{ // if the header was not even parsed
										
										logger.debug("MMM Header wasn't parsed before.", FileLogger.ZONE_R);
										
										// still let's see if we have a header, whether the appended data ends up with it
										
										if ( channelBuffer.getLimit() < 8 )
										{ // not even the whole header was read into the channel's buffer
											int thisChannelBufferSize = channelBuffer.getLimit();
											int howMuchBytesStillNeededForTheHeader = 8 - thisChannelBufferSize;
											
											logger.debug("MMM There was not enough header data in the buffer of the channel: " + channelBuffer.getLimit(), FileLogger.ZONE_R);
											
											// is there enough buffered
											if ( fullPacketSize >= howMuchBytesStillNeededForTheHeader )
											{ // yes, we should be able to read full header even from the channels buffer
												
												logger.debug("MMM At least the missing header bytes has just arrived.", FileLogger.ZONE_R); 
												
												// read needed bytes to resolve header
												buffer.transferTo(channelBuffer, howMuchBytesStillNeededForTheHeader);
												
												channelBuffer.setPacketId(channelBuffer.getInt(0));
												channelBuffer.setPacketSize(channelBuffer.getInt(4));
												
												if ( channelBuffer.getPacketSize() < 8 )
												{
													logger.error("MMM Invalid packet size (" + channelBuffer.getPacketSize() + ") found!", FileLogger.ZONE_R);
													
													throw new Exception("MMM Invalid packet size (" + channelBuffer.getPacketSize() + ") found!");
												} // if
												
												logger.debug("MMM Enclosed single packet ID: " + buffer.getPacketId(), FileLogger.ZONE_R);
												logger.debug("MMM Enclosed single packet size: " + buffer.getPacketSize(), FileLogger.ZONE_R);
												
												// room for this channel's packet (it was reserved by the outer buffer's size)
												channelBuffer.ensureCapacity( channelBuffer.getPacketSize() - 8 );
												
												// decrease overall packet size limit as we read as much bytes, as this channels buffer had
												fullPacketSize -= howMuchBytesStillNeededForTheHeader;
											} // if
											else
											{ // we already know, that we still need some bytes for the header, let's copy them all to the channel's buffer
												
												logger.debug("MMM unfortunately still need some byte for the header, as now arrived only: " + fullPacketSize, FileLogger.ZONE_R);
												
												buffer.transferTo(channelBuffer, fullPacketSize);
												
												// header didn't even started, have nothing to do more
												continue;
											} // else
										} // if
									} // if
									else
									{
										logger.debug("MMM Header was already parsed before.", FileLogger.ZONE_R);
									} // else
									
									// header was already parsed for this channel	
									int packetSizeFromHeader = channelBuffer.getPacketSize();
									// data amassed so far in the channel's buffer
									int thisChannelBuffersSize = channelBuffer.getLimit();
									
									// let's check, whether the packet is completely read
									
									if ( ( thisChannelBuffersSize + fullPacketSize ) < packetSizeFromHeader )
									{
										// still couldn't finish resolve the packet cause of so far available bytes didn't enough
										logger.debug("MMM " + fullPacketSize + " bytes arrived, but still has to read more (" + ( (channelBuffer.getPacketSize() - channelBuffer.getLimit()) ) + ") to reach " + channelBuffer.getPacketSize() + " bytes full size.", FileLogger.ZONE_R);

										int channelBuffersPosition = channelBuffer.getPosition();							
										
										// simply move all arrived data to the channel's buffer (maybe a few bytes of the header as well)
										buffer.transferTo(channelBuffer, fullPacketSize);
										
										// hand the partial packet to the channel manager, then restore the position
										channelManager.processPartial(channelBuffer);

										channelBuffer.setPosition(channelBuffersPosition);
										
										continue;
									} // if
									else
									{ // we have enough bytes arrived to complete the packet for this channel
										
										int bytesRestToParseFromPreviousPacket = packetSizeFromHeader - thisChannelBuffersSize;
										
										// decrease by the amount we read now
										fullPacketSize -= bytesRestToParseFromPreviousPacket;
										
										// complete rest of the packet
										buffer.transferTo(channelBuffer, bytesRestToParseFromPreviousPacket);
	
										bytesSumParsedFromRemoteConnection += channelBuffer.getLimit();
										
										logger.debug("MMM At least a packet completely arrived. Total bytes parsed: " + bytesSumParsedFromRemoteConnection, FileLogger.ZONE_R);
										
										channelManager.process(channelBuffer);
										
										channelBuffer.reset();
									} // else
								} // if
								else
								{
									logger.debug("MMM Nothing was read previously into the channel's buffer.", FileLogger.ZONE_R);
								} // else
								
								// handle the remaining packets of this chunk
								
								while ( fullPacketSize > 0 )
								{ // we still have data to read
									
									if ( stopRequested )
									{
										// interrupt quick
										logger.debug("MMM Stopped. Exit as soon as possible.", FileLogger.ZONE_R);
										break;
									}
									
									if ( fullPacketSize < 8 )
									{ // more packet should follow in the next step
										
										logger.debug("MMM Less than a packet header arrived. Simply move " + fullPacketSize + " bytes to the buffer of the channel.", FileLogger.ZONE_R);
										
										// grab still amassed bytes as well
										buffer.transferTo(channelBuffer, fullPacketSize);
	                                    
										break;
									} // if
									
									// read next packet header
									int packetID = buffer.getInt(0);
									int packetSize = buffer.getInt(4);
									
									if ( packetSize < 8 )
									{
										logger.error("MMM Invalid packet size (" + packetSize + ") found!", FileLogger.ZONE_R);
										
										throw new Exception("MMM Invalid packet size (" + packetSize + ") found!");
									} // if
									
									logger.debug("MMM Enclosed single packet ID: " + packetID, FileLogger.ZONE_R);
									logger.debug("MMM Enclosed single packet size: " + packetSize, FileLogger.ZONE_R);
									
									if ( fullPacketSize < packetSize )
									{
										// the whole packet hasn't arrived yet, move what we have to the channel's buffer
										
										logger.debug("MMM Less than the full packet arrived. Simply move " + fullPacketSize + " bytes to the buffer of the channel.", FileLogger.ZONE_R);
										
										channelBuffer.setPacketId(packetID);
										channelBuffer.setPacketSize(packetSize);
										channelBuffer.ensureCapacity(packetSize);
										
										buffer.transferTo(channelBuffer, fullPacketSize);
	
										int channelBuffersPosition = channelBuffer.getPosition();							
										
										// hand the partial packet to the channel manager, then restore the position
										channelManager.processPartial(channelBuffer);
										
										channelBuffer.setPosition(channelBuffersPosition);
										
										break;
									} // if
									
									// at least a full packet could be read
									
									int buffersPosition = buffer.getPosition();
									int buffersLimit = buffer.getLimit();
									
									buffer.setPacketId(packetID);
									buffer.setPacketSize(packetSize);
									// limit the buffer to this packet
									buffer.setLimit(packetSize);
									
									bytesSumParsedFromRemoteConnection += buffer.getLimit();
									
									logger.debug("MMM At least a full packet arrived. We can pass it directly. Total bytes parsed: " + bytesSumParsedFromRemoteConnection, FileLogger.ZONE_R);
									
									// pass the packet directly
									channelManager.process(buffer);
									
									// decrease by the size of the handled packet
									fullPacketSize -= packetSize;
									
									// restore the buffer and step over the handled packet
									channelManager.selectChannel(channel);
									buffer.setLimit(buffersLimit);
									buffer.setPosition(buffersPosition + packetSize);
									
									logger.debug("MMM Remained available bytes to handle: " + fullPacketSize, FileLogger.ZONE_R);									
								} // while
							} // if
							else
							{
								logger.error("MMM Invalid channel ID (" + channel + ") found!", FileLogger.ZONE_R);
								
								throw new Exception("MMM Invalid channel ID (" + channel + ") found!");
							} // else
	
					}  //if (n > 0)
				} // try
				catch ( OutOfMemoryError ome )
				{
					logger.errorWithThrowable("MMM Out of memory exception in ReceiverConnection! ", ome, FileLogger.ZONE_R);
					MainController.getSettings().reportErrorCode(497, FileLogger.ZONE_R, false);
					MainController.getInstance().setPreference("previous_rc_outofmem_crash", Boolean.TRUE);
					MainController.getInstance().setPreference("Resolution", "800x600");

					RemoteController.getOrCreate(false).disconnect();
				} // catch
				catch (Exception ioex)
				{
					// ok, only terminate here
					if ( !stopRequested )
					{ // not reported when the stop was already requested
						logger.errorWithThrowable("MMM Connection error ", ioex, FileLogger.ZONE_R);
						stopRequested = true;
						noErrorIfStreamClosed = true;
					} // if
					else
					{
						noErrorIfStreamClosed = false;
					} // else
				} // catch
		    } // while
		} // try
		catch (Exception e) {
			logger.debug("--== Receiver thread crashed...: " + e.getMessage() + " ==-- (RCScreen)", FileLogger.ZONE_R + FileLogger.ZONE_Q);

			CrashReporter.reportCrash(e);
		}
		finally {
			closeInput();
			releaseBuffers();
			
			channelManager.finish();
			
			if ( noErrorIfStreamClosed )
			{
				RemoteController.getOrCreate(false).exitWithResult(167);
			} // if

			logger.debug("--== Receiver thread ended... ==-- (RCScreen)", FileLogger.ZONE_R + FileLogger.ZONE_Q);
			
			stopped = true;
		} // finally
	} // run
} // ReceiverConnection
