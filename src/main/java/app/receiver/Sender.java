package app.receiver;

import java.io.IOException;
import java.io.OutputStream;

import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.tasks.RemoteControlTask;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.MiscUtil;

/**
 * Builds remote control packets and writes them into the buffer of the
 * current connection. Every send method does nothing when there is no
 * connection.
 */
public final class Sender extends SenderBase {
	/** The fixed header written by writeHeader(OutputStream). */
	static byte[]				header;		

	/** Shared logger of the sender. */
	private static FileLogger.TagLogger	log			= FileLogger.createTagLogger("Sender");

	/**
	 * Sends the local screen size.
	 * 
	 * @param width
	 * @param height
	 */
	public static final void sendScreenChange(int width, int height) {
		log.trace( "Sender sendScreenChangeEvent w=" +width + " h=" + height, FileLogger.ZONE_R);
		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState hi = c.getHostInfo();
			// Every packet starts with signature, length, type and the length again. Both length
			// fields hold the packet size minus the 8 bytes of signature and first length, here 28
			// - 8 = 20. Each writeInt gets the slot n from allocate, the offset inside that slot
			// and the slot size.
			int n = hi.allocate( 28 );
			// signature
			hi.writeInt(0x5243544C, n, 0, 28);
			// packet length
			hi.writeInt(20, n, 4, 28);
			// packet type
			hi.writeInt(306, n, 8, 28);
			// packet length
			hi.writeInt(20, n, 12, 28);
			// there is no width and height for additional screen
			hi.writeInt(0x0, n, 16, 28);
			// width
			hi.writeInt(width, n, 20, 28);
			// height
			hi.writeInt(height, n, 24, 28);
		}
	}
	
	public static final void sendCompression(int compression) {
		RemoteControlTask c = getConnection();
		if(null != c){
			 HostState hi = c.getHostInfo();
			int n = hi.allocate( 24 );
			// signature
			hi.writeInt( 0x42987612, n, 0, 24 );
			// size
			hi.writeInt( 24 - 8, n, 4, 24 );
			// packet type
			hi.writeInt( 512, n, 8, 24 );
			// packet length
			hi.writeInt( 24 - 8, n, 12, 24 );
			// compression
			hi.writeInt(compression, n, 16, 24);
			// 2 above 45000, else 1
			hi.writeInt(compression > 45000 ? 2 : 1, n, 20, 24);
		}
	}
	
	public static final void sendRegionUpdate(int x, int y, int width, int height) {
		RemoteControlTask c = getConnection();
		// Region updates, palette, lock state, mouse events, mouse actions, frame data and special
		// actions other than 20 are written only with remote control permission. The other packets
		// are sent without it.
		if(null != c && MainController.hasRemoteControlPermission()){
			 HostState hi = c.getHostInfo();
			int n = hi.allocate( 32 );
			// signature
			hi.writeInt( 0x42987612, n, 0, 32 );
			// packet length
			hi.writeInt( 24, n, 4, 32 );
			// packet type
			hi.writeInt( 510, n, 8, 32 );
			// packet length
			hi.writeInt( 24, n, 12, 32 );
			// x
			hi.writeInt(x, n, 16, 32);
			// y
			hi.writeInt(y, n, 20, 32);
			// width
			hi.writeInt(width, n, 24, 32);
			// height
			hi.writeInt(height, n, 28, 32);
		}
	}

	public static final void sendPing(){
		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState hi = c.getHostInfo();
			int n = hi.allocate( 16 );
			// signature
			hi.writeInt(0x42987612, n, 0, 16);
			// packet length
			hi.writeInt(16 - 8, n, 4, 16);
			// packet type
			hi.writeInt(511, n, 8, 16);
			// packet length
			hi.writeInt(16 - 8, n, 12, 16);
		}
	}
	
	public static final void sendAudioFormat(int sampleRate, int channelCount, int bitsPerSample, int blockAlign,
			int avgBytesPerSec, int defSubFrameLength, int[] srValues, int[] codRValues, int[] bdwValues, int[] bpsValues, int[] lrValues ) {
		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState hi = c.getHostInfo();
			// The packet is 296 bytes: 40 bytes of fixed fields, then five arrays of int slots at
			// 40 (16 slots), 104 (16), 168 (8), 200 (8) and 232 (16), ending at 232 + 16 * 4 =
			// 296. A given array must not hold more entries than its slot count, or it runs into
			// the next array or past the packet.
			int n = hi.allocate( 8 + 0x120);
			// signature
			hi.writeInt(0x42987612, n, 0, 8 + 0x120);
			// packet length
			hi.writeInt(0x120, n, 4, 8 + 0x120);
			// packet type
			hi.writeInt(513, n, 8, 8 + 0x120);
			// packet length
			hi.writeInt(0x120, n, 12, 8 + 0x120);
			// sample rate
			hi.writeInt(sampleRate, n, 16, 8 + 0x120);
			// channel count
			hi.writeInt(channelCount, n, 20, 8 + 0x120);
			// bits per sample
			hi.writeInt(bitsPerSample, n, 24, 8 + 0x120);
			// block align
			hi.writeInt(blockAlign, n, 28, 8 + 0x120);
			// avg Bytes per sec
			hi.writeInt(avgBytesPerSec, n, 32, 8 + 0x120);
			// sample frame length
			hi.writeInt(defSubFrameLength, n, 36, 8 + 0x120);
			
			// each of the following arrays falls back to default values when null or empty
			// sample rates
			if (srValues != null && srValues.length != 0) {
				// For all five arrays only the given entries are written. Slots after them are
				// left as they are, unlike the defaults, which zero the rest.
				for (int i = 0; i < srValues.length; i++) {
					hi.writeInt(srValues[i], n, 40 + i * 4, 8 + 0x120);
				}
			} else {
				hi.writeInt(44100, n, 40, 8 + 0x120);
				for (int i = 1; i < 16; i++) {
					hi.writeInt(0, n, 40 + i * 4, 8 + 0x120);
				}
			}

			// coding rates
			if (codRValues != null && codRValues.length != 0) {
				for (int i = 0; i < codRValues.length; i++) {
					hi.writeInt(codRValues[i], n, 104 + i * 4, 8 + 0x120);
				}
			} else {
				hi.writeInt(16, n, 104, 8 + 0x120);
				for (int i = 1; i < 16; i++) {
					hi.writeInt(0, n, 104 + i * 4, 8 + 0x120);
				}
			}

			// bandwidth values
			if (bdwValues != null && bdwValues.length != 0) {
				for (int i = 0; i < bdwValues.length; i++) {
					hi.writeInt(bdwValues[i], n, 168 + i * 4, 8 + 0x120);
				}
			} else {
				hi.writeInt(2, n, 168, 8 + 0x120);
				for (int i = 1; i < 8; i++) {
					hi.writeInt(0, n, 168 + i * 4, 8 + 0x120);
				}
			}

			// bps values
			if (bpsValues != null && bpsValues.length != 0) {
				for (int i = 0; i < bpsValues.length; i++) {
					hi.writeInt(bpsValues[i], n, 200 + i * 4, 8 + 0x120);
				}
			} else {
				hi.writeInt(-1, n, 200, 8 + 0x120);
				for (int i = 1; i < 8; i++) {
					hi.writeInt(0, n, 200 + i * 4, 8 + 0x120);
				}
			}

			// lr values
			if (lrValues != null && lrValues.length != 0) {
				for (int i = 0; i < lrValues.length; i++) {
					hi.writeInt(lrValues[i], n, 232 + i * 4, 8 + 0x120);
				}
			} else {
				hi.writeInt(32000, n, 232, 8 + 0x120);
				hi.writeInt(64000, n, 236, 8 + 0x120);
				hi.writeInt(128000, n, 240, 8 + 0x120);
				for (int i = 3; i < 16; i++) {
					hi.writeInt(0, n, 232 + i * 4, 8 + 0x120);
				}
			}
		}
	}

	/**
	 * Sends the quality level.
	 * 
	 * @param quality
	 */
	public static final void sendQualityLevel( int quality ) {
		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState hi = c.getHostInfo();
			int n = hi.allocate( 12 + 8 );
			// signature
			hi.writeInt(0x42987612, n, 0, 12 + 8);
			// packet length
			hi.writeInt(12, n, 4, 12 + 8);
			// packet type
			hi.writeInt(501, n, 8, 12 + 8);
			// packet length
			hi.writeInt(12, n, 12, 12 + 8);
			// the quality
			hi.writeInt(quality, n, 16, 12 + 8);
		}
	}
	
	public static final void sendPalette(int defaultPalette){
		RemoteControlTask c = getConnection();
		if(null != c && MainController.hasRemoteControlPermission()){
			HostState hi = c.getHostInfo();
			// The packet is 8 + 0x54 = 92 bytes: the four header ints, a 1 at 16, sixteen zero
			// ints at 20 to 83, then defaultPalette twice at 84 and 88.
			int n = hi.allocate( 8 + 0x54 );
			// signature
			hi.writeInt(0x42987612, n, 0, 8 + 0x54);
			// packet length
			hi.writeInt(0x54, n, 4, 8 + 0x54);
			// packet type
			hi.writeInt(520, n, 8, 8 + 0x54);
			// packet length
			hi.writeInt(0x54, n, 12, 8 + 0x54);
			hi.writeInt(1, n, 16, 8 + 0x54);
			// the first block of data for palette
			for (int i = 0; i < 16; i++)
				hi.writeInt(0, n, 20 + i * 4, 8 + 0x54);
			// the last block of data
			hi.writeInt(defaultPalette, n, 84, 8 + 0x54);
			hi.writeInt(defaultPalette, n, 88, 8 + 0x54);
		}
	}
	
	/**
	 * Queues a special action on the connection.
	 * 
	 * @param action the special action; 20 closes the remote control session
	 */
	public static final void sendSpecialAction2(final int action) {
		
		// Action 20 is logged here and again when it runs, so a close that is queued but never run
		// still shows in the log.
		if(action == 20){
			log.trace("sendSpecialAction(RCPK_SPEC_DISCONNECT) (CLOSE RC) Shouldn't happen after SenderConnection.stop()!", FileLogger.ZONE_R+FileLogger.ZONE_Q );
		}
	
		// The packet is built later on the connection's task. Connection and permission are looked
		// up again when it runs, so a connection gone by then drops the action.
		postToConnection(new Runnable(){
		      @Override
		      public void run(){
		        	if(action == 20){
		        		log.debug("sendSpecialAction(RCPK_SPEC_DISCONNECT).run() (CLOSE RC) Shouldn't happen after SenderConnection.stop()!", FileLogger.ZONE_R+FileLogger.ZONE_Q );
		        	}
		        	doSendSpecialAction2(action);
	        }
		});

	}
	
	/**
	 * Sends the cursor position.
	 * 
	 * @param x
	 * @param y
	 */
	public static final void sendCursorPosition(int x, int y) {
		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState n = c.getHostInfo();
			int m = n.allocate( 20 + 4 );
			// signature
			n.writeInt(0x5354524D, m, 0, 20 + 4);
			// size
			n.writeInt(16, m, 4, 20 + 4);
			// packet type
			n.writeInt(317, m, 8, 20 + 4);
			// size 
			n.writeInt(16, m, 12, 20 + 4);
			// x coordinate
			n.writeInt(x, m, 16, 20 + 4);
			// y coordinate
			n.writeInt(y, m, 20, 20 + 4);
		}
	}
	
	public static final void sendLockState(int state) {
		RemoteControlTask c = getConnection();
		if(null != c && MainController.hasRemoteControlPermission()){
			HostState hi = c.getHostInfo();
			int n = hi.allocate( 16 + 4 );
			// signature
			hi.writeInt(0x434C4950, n, 0, 16 + 4);
			// packet length
			hi.writeInt(12, n, 4, 16 + 4);
			// packet type
			hi.writeInt(304, n, 8, 16 + 4);
			// packet length
			hi.writeInt(12, n, 12, 16 + 4);
			// lock state
			hi.writeInt(state, n, 16, 16 + 4);
		}
	}
	
	/**
	 * Queues the special action that closes the remote control session.
	 */
	public static final void sendDisconnect() {
		log.trace("disconnect() (CLOSE RC)", FileLogger.ZONE_R+FileLogger.ZONE_Q );
		Sender.sendSpecialAction2(20);
	}
	
	private static final void doSendMouse(int event, int x, int y, int key) {
		RemoteControlTask c = getConnection();
		if(null != c && MainController.hasRemoteControlPermission()) {
			HostState hi = c.getHostInfo();
			int n = hi.allocate( 32 );
			// signature
			hi.writeInt(0x5243544C, n, 0, 32);
			// packet length
			hi.writeInt(24, n, 4, 32);
			// packet type
			hi.writeInt(301, n, 8, 32);
			// packet length
			hi.writeInt(24, n, 12, 32);
			// event
			hi.writeInt(event, n, 16, 32);
			// x
			hi.writeInt(x, n, 20, 32);
			// y
			hi.writeInt(y, n, 24, 32);
			// key
			hi.writeInt(key, n, 28, 32);
		}
	}
	
	

	private static final void doSendSpecialAction2(int event) {
		log.trace("doSendSpecialAction("+event+")" + (event == 20?" (CLOSE RC)":""), FileLogger.ZONE_R );
		RemoteControlTask c = getConnection();
		// the close action (20) is sent even without remote control permission
		if(null != c && (event == 20 || MainController.hasRemoteControlPermission())) {
			
			HostState hi = c.getHostInfo();
			int n = hi.allocate( 20 );
			// signature
			hi.writeInt(0x5243544C, n, 0, 20);
			// packet length
			hi.writeInt(12, n, 4, 20);
			// packet type
			hi.writeInt(305, n, 8, 20);
			// packet length
			hi.writeInt(12, n, 12, 20);
			// write the special action () event itself
			hi.writeInt(event, n, 16, 20);
			
			
			log.debug("Special packet ID with event: " + event + 
					" is written to the buffer!" + (event == 20?" (CLOSE RC)":""), FileLogger.ZONE_R );
		}
	}
	
	
	
	/**
	 * Returns null when there is no controller or no current task, and logs an error each time, so
	 * every send without a connection leaves a log line.
	 */
	private static final RemoteControlTask getConnection(){
		SiteConnectionController scc = MainController.getInstance().getConnectionController( false );
		RemoteControlTask remcon = null;
		if (scc != null)
			remcon = scc.getCurrentTask();

		if (remcon == null){
			log.error("Connection is null!", FileLogger.ZONE_R);
		}
		return remcon;
	}
	
	static{
		// Fills header once when the class loads, before any call can reach writeHeader.
		initHeader();
	}
	
	private static final void initHeader(){
		 // + 8 is for packet id (4 bytes) + packet length (4 bytes)
		 header = new byte[ 8 + 8 ];
		 // The four fields are written little-endian as 1, 8, 5, 8; both length fields are 16 - 8
		 // = 8.
		 MiscUtil.writeLittleEndianInt( header, 0, 1 );
		 MiscUtil.writeLittleEndianInt( header, 4, header.length - 8 );
		 MiscUtil.writeLittleEndianInt( header, 8, 5 );
		 MiscUtil.writeLittleEndianInt( header, 12, header.length - 8 );//size of the header minus the 8 id and 8 length.
	}
	
	/**
	 * Without a connection the runnable is dropped, not kept for later.
	 */
	public static final void postToConnection( Runnable runnable) {
	      RemoteControlTask c = getConnection();
	      if(null != c ){
	         c.post( runnable );
	      }
	   }
	
	/**
	 * Sends a stop message.
	 */
	public static final void sendStop(){
		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState hi = c.getHostInfo();
			int n = hi.allocate( 16 );
			// signature
			hi.writeInt(0x5243544C, n, 0, 16);
			// packet length
			hi.writeInt(8, n, 4, 16);
			// packet type
			hi.writeInt(201, n, 8, 16);
			// packet length
			hi.writeInt(8, n, 12, 16);
		}
	}
	
	/**
	 * Sends the start sequence.
	 */
	public static final void sendStart(){
		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState hi = c.getHostInfo();
			// The layout matches the header in writeHeader, but with 2 in place of 5.
			int n = hi.allocate( 16 );
			// signature
			hi.writeInt(0x01, n, 0, 16);
			// packet length
			hi.writeInt(8, n, 4, 16);
			// version
			hi.writeInt( 2 , n, 8, 16);
			// packet length
			hi.writeInt(8, n, 12, 16);
		}
	}
	
	/**
	 * Sends frame data, split into packets of at most 4096 bytes. The first
	 * packet also carries the frame rectangle.
	 */
	public static void sendFrameData( int x, int y, int w, int h, byte[] data)
	  {
	    // data must not be null, because data.length is read before the connection check and
	    // throws NullPointerException even when there is no connection. An empty array sends
	    // nothing.
	    int len = data.length;
		  
		  RemoteControlTask c = getConnection();
		  if(null != c && MainController.hasRemoteControlPermission()){
			  HostState hi = c.getHostInfo();
		  
		  //Split up data into multiple packets.
		  //max packet size is 4096
		  for( int pos = 0; pos < data.length; ){
			  // msgstart is the offset where data begins inside the packet; 8 skips signature and
			  // length.
			  int msgstart = 8;
			  int n;
			  int m;
			  int chunkDataSize;
       		  // Only the first packet carries the type, the total length and the rectangle. Later
       		  // packets have just signature and length (8 bytes) and then up to 4088 data bytes.
       		  // For example, 10000 bytes go out as 4064 + 4088 + 1848 data bytes in packets of
       		  // 4096, 4096 and 1856 bytes, and the total length field reads 10000 + 32 - 8 =
       		  // 10024.
       		  if(pos == 0){
       			 //Leave room for extra fields
       			  
       			  chunkDataSize = data.length - pos;
       			//4 bytes x, 4 bytes y, 4 bytes width, 4 bytes height
       			  int chunkDataTotalHeader = 32;
       			  // The first packet holds 32 header bytes before the data, so it carries at most
       			  // 4096 - 32 = 4064 data bytes.
       			  chunkDataSize = chunkDataSize + chunkDataTotalHeader;
       			  
       			  if (chunkDataSize > 4096)
     				   chunkDataSize = 4096;
       			  
       			  n = hi.allocate( chunkDataSize );
       			
       			  // signature
       			  hi.writeInt(0x434C4950, n, 0, chunkDataSize);
       			  // packet length
       			  hi.writeInt(chunkDataSize - 8, n, 4, chunkDataSize);
       			  // packet type
       			  hi.writeInt(202, n, 8, chunkDataSize);
       			  // packet length
       			  hi.writeInt(len + chunkDataTotalHeader - msgstart, n, 12, chunkDataSize);
       			  // x
       			  hi.writeInt(x, n, 16, chunkDataSize);
       			  // y
       			  hi.writeInt(y, n, 20, chunkDataSize);
       			  // w
       			  hi.writeInt(w, n, 24, chunkDataSize);
       			  // h
       			  hi.writeInt(h, n, 28, chunkDataSize);
       			  
       			  // In the first packet, data starts after the rectangle at offset 32.
       			  msgstart = chunkDataTotalHeader;
       			  
        	  }else{
       			 //No additional fields
       			  chunkDataSize = data.length - pos + msgstart;
       			  if (chunkDataSize > 4096)
       				  chunkDataSize = 4096;
       			  
        		  n = hi.allocate( chunkDataSize );
	        		 
       			  // signature
       			  hi.writeInt(0x434C4950, n, 0, chunkDataSize);
       			  // packet length
       			  hi.writeInt(chunkDataSize - 8, n, 4, chunkDataSize);
        	  }
			  // Now copy the data of the current frame package

       		  //data is written after the packet header fields
       		  for (m = pos; m < len; m++){
    			  // This is the offset inside the current packet. It reaches 4096 exactly when a
    			  // full packet is filled, which matches the cap on chunkDataSize.
    			  int mn = msgstart + m - pos;
    			  if (mn >= 4096)
    				  break;
    			  hi.writeByte(data[m], n, mn, chunkDataSize);
    		  }
       		  // pos moves to the first byte not yet sent, so the next packet continues where this
       		  // one stopped.
       		  pos = m;
       	   }
		  }
	}
	
	public static final void writeHeader(OutputStream out) throws IOException{
		// Without a stream, the same four values go into the connection buffer instead, and
		// nothing happens if there is no connection. With a stream, the shared header array is
		// written as it is and no connection is needed; an IOException from the stream reaches the
		// caller.
		if(out == null){
			
			RemoteControlTask c = getConnection();
			if(null != c ){
				HostState hi = c.getHostInfo();
				int n = hi.allocate( 16 );
				// signature
				hi.writeInt(0x01, n, 0, 16);
				// packet length
				hi.writeInt(8, n, 4, 16);
				// version
				hi.writeInt(0x05, n, 8, 16);
				// packet length
				hi.writeInt(8, n, 12, 16);
			}
		}
		else{
			out.write( header );
		}
	}

	
	public static final void sendSync(){
		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState hi = c.getHostInfo();
			int n = hi.allocate( 16 );
			// signature
			hi.writeInt(0x5243544C, n, 0, 16);
			// packet length
			hi.writeInt(8, n, 4, 16);
			// packet type
			hi.writeInt(316, n, 8, 16);
			// packet length
			hi.writeInt(8, n, 12, 16);
		}
	}
		
	public static final void postMouseEvent(final int event, final int x, final int y, final int key) {
	      postToConnection(new Runnable(){
	          @Override
	          public void run(){
	        	  doSendMouse(event, x, y, key);
	          }
	      });
	   }
	
	public static void sendMouseClick(int x, int y, int key) {
		// Event 1 is always posted before event 0. Each is dropped if there is no connection when
		// it is posted, and permission is checked only when it runs.
		postMouseEvent(1, x, y, key);
		postMouseEvent(0, x, y, key);
	}
	
	/**
	 * To send the mouse events to the server part
	 * 
	 * @param x coordinate of x-axis of the cursor
	 * @param y coordinate of y-axis of the cursor
	 * @param action the mouse action
	 * @param key the buttons mask
	 */
	public static final void sendMouseAction(int x, int y, int action, int key) {
		log.trace("ZS sendMouseAction: x: " + x + ", y: " + y + ", action: " + action + ", buttonsMask: " + key, FileLogger.ZONE_R);
		RemoteControlTask c = getConnection();
		if(null != c && MainController.hasRemoteControlPermission()) {
			HostState hi = c.getHostInfo();
			int n = hi.allocate( 28 + 8 );
			// signature
			hi.writeInt(0x5243544C, n, 0, 28 + 8);
			// packet length
			hi.writeInt(28, n, 4, 28 + 8);
			// packet type
			hi.writeInt(302, n, 8, 28 + 8);
			// packet length
			hi.writeInt(28, n, 12, 28 + 8);
			// x
			hi.writeInt(x, n, 16, 28 + 8);
			// y
			hi.writeInt(y, n, 20, 28 + 8);
			// action
			hi.writeInt(action, n, 24, 28 + 8);
			// value associated with the action
			hi.writeInt(key, n, 28, 28 + 8);
			// always 0
			hi.writeInt(0x0, n, 32, 28 + 8);
		}
	}
	
	public static final void sendViewport(final int width, final int height) {

	      RemoteControlTask c = getConnection();
			if(null != c ){
				HostState hi = c.getHostInfo();
				int n = hi.allocate( 16 + 8 );
				// signature
				hi.writeInt(0x5243544C, n, 0, 16 + 8);
				// packet length
				hi.writeInt(16, n, 4, 16 + 8);
				// packet type
				hi.writeInt(314, n, 8, 16 + 8);
				// packet length
				hi.writeInt(16, n, 12, 16 + 8);
				// width
				hi.writeInt(width, n, 16, 16 + 8);
				// height
				hi.writeInt(height, n, 20, 16 + 8);
			}
	}

	
	public static final void sendZoom(final int viewWidth, final int viewHeight) {

		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState hi = c.getHostInfo();
			int n = hi.allocate( 16 + 8 );
			// signature
			hi.writeInt(0x5243544C, n, 0, 16 + 8);
			// packet length
			hi.writeInt(16, n, 4, 16 + 8);
			// packet type
			hi.writeInt(315, n, 8, 16 + 8);
			// packet length 
			hi.writeInt(16, n, 12, 16 + 8);
			// view width
			hi.writeInt(viewWidth, n, 16, 16 + 8);
			// view height
			hi.writeInt(viewHeight, n, 20, 16 + 8);
		}
	}
	
	  /**
	   * Sends the user id, either as a 64-bit or as a 32-bit value. In the
	   * 64-bit form a user id of -1 is sent as 0xFFFFFFFF.
	   * @param userId
	   *          is the user id
	   */
	public static final void sendUserId(long userId, boolean useLongVersion) {

		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState hi = c.getHostInfo();

			if(useLongVersion){
			   int n = hi.allocate( 16 + 8 );
			   // signature
			   hi.writeInt(0x5243544C, n, 0, 16 + 8);
			   // packet length
			   hi.writeInt(16, n, 4, 16 + 8);
			   // packet type
			   hi.writeInt(313, n, 8, 16 + 8);
			   // packet length 
			   hi.writeInt(16, n, 12, 16 + 8);
			   //Write the user id.
			   if (-1l == userId) {
				   // -1 goes out as four 0xFF bytes followed by four zero bytes, not as eight 0xFF
				   // bytes.
				   hi.writeByte ((byte)-1, n, 16 + 0, 16 + 8);// | 0
				   hi.writeByte ((byte)-1, n, 16 + 1, 16 + 8);// | 8
				   hi.writeByte ((byte)-1, n, 16 + 2, 16 + 8);// | 16
				   hi.writeByte ((byte)-1, n, 16 + 3, 16 + 8);// | 24
				   hi.writeByte ((byte)0, n, 16 + 4, 16 + 8);// | 32
				   hi.writeByte ((byte)0, n, 16 + 5, 16 + 8);// | 40
				   hi.writeByte ((byte)0, n, 16 + 6, 16 + 8);// | 48
				   hi.writeByte ((byte)0, n, 16 + 7, 16 + 8);// | 56 
			   } else {
				   hi.writeLong(userId, n, 16 + 0, 16 + 8);// | 0
			   }
			}
			else{
				   // The short form keeps only the low 32 bits of userId; for example,
				   // 0x100000005L is sent as 5.
				   int n = hi.allocate( 12 + 8 );
					// signature
					hi.writeInt(0x5243544C, n, 0, 12 + 8);
					// packet length
					hi.writeInt(12, n, 4, 12 + 8);
					// packet type
					hi.writeInt(310, n, 8, 12 + 8);
					// packet length 
					hi.writeInt(12, n, 12, 12 + 8);
					// user id
					hi.writeInt((int)userId, n, 16, 12 + 8);
			}
		}

	}
	
	public static final void sendRefresh(int action) {

		RemoteControlTask c = getConnection();
		if(null != c ){
			HostState hi = c.getHostInfo();
			int n = hi.allocate( 12 + 8 );
			// signature
			hi.writeInt(0x5243544C, n, 0, 12 + 8);
			// packet length
			hi.writeInt(12, n, 4, 12 + 8);
			// packet type
			hi.writeInt(308, n, 8, 12 + 8);
			// packet length 
			hi.writeInt(12, n, 12, 12 + 8);
			// the refresh action
			hi.writeInt(action, n, 16, 12 + 8);
		}
	}

}
