/*
 * Keeps the remote screen's state (resolution, monitor and display lists, cursor images, scroll
 * mode) and turns incoming screen data into dirty tile rectangles that are drawn through two
 * alternating rectangle sets. initRemoteScreen loads a bitmap header into the shared ImageDecoder
 * and builds a grid of square tiles, and getBuffers builds the vertex quads and a zero-filled byte
 * buffer per tile. JPEG regions (uploadRegion), rectangle lists (applyUpdate), move and paint
 * commands (writeBytes) and run-length deltas (fill through decodeDelta) all write into the
 * decoder's bitmap and then call markUpdateRectangles, which merges the changed area into the
 * collecting set. close swaps the sets under the bufferIndex lock, copies each non-empty rectangle
 * into its tile buffer through drawTexture and hands the set to the ScreenView. The tile grid must
 * exist before marking works, so markUpdateRectangles waits up to three seconds for it.
 */
package com.mivilin.ignition.android.rc.ui;

import static com.mivilin.ignition.android.util.FileLogger.ZONE_P;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_R;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_S;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_W;

import com.mivilin.ignition.android.nativeif.NativeInterface;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;
import com.mivilin.ignition.android.util.MiscUtil;

import app.controller.MainController;
import app.cursor.CursorImage;
import decoder.ImageDecoder;
import app.dialog.RcSettingsFragment;
import app.flow.RemoteController;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RemoteScreenImpl implements NativeScreen {

    private static TagLogger log = FileLogger.createTagLogger("RemoteScreenData");

    /**
     * Supplies the settings, the ScreenView, the settings fragment and viewport refreshes; every
     * notification from this class goes through it.
     */
    private final RemoteController host;

    /**
     * Parsed from the selected resolution string; height is also the row count used to flip y when
     * addressing the bottom-up bitmap.
     */
    private int width;
    private int height;
    /**
     * Tile grid size, computed by ceiling division of the bitmap size by tileSize in
     * initRemoteScreen.
     */
    private int columnCount;
    private int rowCount;
    /**
     * Two sets of rectangles with one per tile: bufferIndex[0] names the set being drawn, and 1 -
     * bufferIndex[0] the set collecting new marks.
     */
    private UpdateRect tiles[][];
    /**
     * Maps a top-down grid index (columnCount * row + col) to a tile number counted from the
     * bottom row; that number is stored as UpdateRect.bufferIndex and selects the tile buffer.
     */
    private int tileOrder[];

    /**
     * Stored as given by putInts; monitorOffsets is what getCursorRects returns.
     */
    private String displayNames[];
    private int monitorOffsets[];
    private int monitorCount;

    /**
     * Current cursor image; cursorId is the cache slot last chosen through isEnabled.
     */
    private CursorImage cursor;
    private int cursorId;

    /**
     * Set by setLayer and used as bits per texel: tile buffers hold bufferSize / 8 bytes per
     * texel, and close checks its writes against the same figure.
     */
    private int bufferSize;
    /**
     * A one-element array so that the array itself can be the lock shared by markUpdateRectangles
     * and close when the sets are swapped.
     */
    private int bufferIndex[] = new int[1];  // index of the rectangle set handed over for drawing
    /**
     * One buffer per tile, allocated and zeroed in getBuffers and freed in releaseTileBuffers.
     */
    private ByteBuffer tileBuffers[];
    /**
     * -1 means not loaded yet; getCursorCount then reads the "ScrollMode" preference.
     */
    private int scrollMode;
    /**
     * Stays 0 until initRemoteScreen sets it; markUpdateRectangles waits while it is 0.
     */
    private int tileSize;

    /**
     * Each entry is parsed as width, 'x', height in setResolutionList2.
     */
    private String resolutions[] = null;
    private int resolutionIndex = 0;

    private String monitors[] = null;
    private long monitorIds[] = null;
    private int monitorIndex = 0;

    /**
     * Cursor images indexed by cursor id; only ids 0..31 are accepted.
     */
    private CursorImage cursorCache[] = null;
    /**
     * Set whenever the cursor changes and cleared by flush once the image has been handed to the
     * ScreenView.
     */
    private boolean cursorDirty = false;
    /**
     * Carries the decoding position across fill calls, so one delta rectangle can span several
     * packets.
     */
    private DeltaState deltaState = new DeltaState();
    /**
     * Cleared when uploadRegion suspends base-texture updates and set once decoded rows arrive;
     * close resumes base-texture updates only when it is true.
     */
    private volatile boolean updatePending;

    public RemoteScreenImpl(RemoteController host) {
        this.host = host;
        cursorCache = new CursorImage[32];
        // -1 makes the first getCursorCount read the stored preference.
        scrollMode = -1;
    }
    
    /**
     * A dirty area in bitmap coordinates together with its place in a tile buffer: offsetX from
     * the tile's left edge, offsetY from the tile's bottom edge, and bufferIndex naming the tile
     * buffer.
     */
    public class UpdateRect extends RectData {
        int offsetX;
        int offsetY;
        int bufferIndex;
        
        public UpdateRect() {
        	reset();
        }
        
        // Make the rectangle empty
        public void reset() {
        	// Only the size is cleared; x, y and the offsets stay, but isEmpty already reports the
        	// rectangle as empty and the next mark overwrites them.
        	width = 0;
        	height = 0;
        }
        
        public boolean isEmpty() {
        	return width == 0 || height == 0;
        }
        
        public void setRect(int left, int top, int width, int height, int offsetX, int offsetY, int bufferIndex) {
            x = left;
            y = top;
            this.width = width;
            this.height = height;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.bufferIndex = bufferIndex;
        }
    }
    
    /**
     * Resumable state for decodeDelta: x is the absolute byte position in the decoder's bitmap,
     * rows counts bytes written in the current row, rowsWritten counts finished rows, and
     * firstByte and secondByte hold a command pair already read when a packet ended before its
     * payload.
     */
    private class DeltaState{
    	private boolean isValid;
    	private int x;
    	private int rows;
    	private int rowsWritten;
    	private boolean secondByteRead;
    	private int firstByte;
    	private int secondByte;
            
    	public DeltaState(){
    		reset();
    	}
    	
        /**
         * isValid true tells the next decodeDelta call to compute a fresh start position for a new
         * rectangle.
         */
        public final void reset(){
        	isValid = true;
        	x = 0;
        	rows = 0;
        	rowsWritten = 0;
        	secondByteRead = false;
        	firstByte = 0;
        	secondByte = 0;
        }
    }
    
    @Override
    public void setNames(String names[], int index){
    	setResolutionList2(names, index);
    };
    
    @Override
    public final String[] getKeys(){
        log.trace("getResolutionList()", ZONE_S);
        return resolutions;
    }

    @Override
    public final int getOffset(){
        log.trace("getMonitorIndex()", ZONE_S);
        return monitorIndex;
    };
    
    /**
     * Expects list[index] as two decimal numbers around an 'x': "1280x720" gives width 1280 and
     * height 720. Without an 'x', indexOf returns -1 and substring throws; a null list fails
     * already at the log line.
     */
    public final void setResolutionList2(String list[], int index) {
        log.trace("MMM setResolutionList(String["+ list.length +"] list): " + list[index], ZONE_R + ZONE_W);
        resolutions = list;
        resolutionIndex = index;

        String resolution = resolutions[resolutionIndex];

        int pivotIndex = resolution.indexOf('x');
        int width = Integer.parseInt(resolution.substring(0, pivotIndex));
        int height = Integer.parseInt(resolution.substring(pivotIndex + 1, resolution.length()));

        // Only a real size change asks the host to refit the screen; settings, message and
        // fragment are refreshed on every call.
        if ((this.width != width) || (this.height != height)) {
            this.width = width;
            this.height = height;
            host.fitScreenWhenReady();
        }

        host.getSettings().setResolution(width, height);

        ScreenView controller = host.getController();
        if (controller != null) {
            controller.showMessage("List of resolutions was updated.");
        }

        RcSettingsFragment targetScreen = host.getTargetScreen();
        if (targetScreen != null) {
            targetScreen.refreshResolutionList(true);
        }
    }

    @Override
    public final String[] listNames(){
        log.trace("getMonitorList()", ZONE_S);
        return monitors;
    };
    
    @Override
    public final void putLongs(String list[], long ids[], int index) {
        // The arrays are kept by reference; getTimestamp later indexes monitorIds directly.
        monitors = list;
        monitorIds = ids;
        monitorIndex = index;

        RcSettingsFragment targetScreen = host.getTargetScreen();
        if (targetScreen != null) {
            targetScreen.refreshMonitorList(true);
        }
    }

    @Override
    public final long getTimestamp(int index){
    	// Throws if no id list was stored or the index is out of range.
    	return monitorIds[index];
    }
    
    @Override
    public final int getResolutionIndex(){
    	 log.trace("getResolutionIndex()", ZONE_S);
         return resolutionIndex;
    	
    }
    @Override
    public int getHeight(){
    	return height;
    }
    
    @Override
    public void setLayer(int val){
        this.bufferSize = val;
    }

    @Override
    public void setFlags(int val){
       // The preference is written only on a change, so repeating the same value does not store it
       // again.
       if(scrollMode != val){
            scrollMode = val;
            MainController.getInstance().setPreference("ScrollMode", scrollMode);
       }
    }
    
    @Override
    public int getWidth(){
       return width;
    }

    @Override
    public int getCount(){
       return monitorCount;
    }
    
    @Override
    public int getIndex(){
       return tileSize;
    }
    
    @Override
    public int getSize(){
    	return bufferSize;
    }
    @Override
    public String[] getNames(){
    	return displayNames;
    }
    @Override
    public void putInts(String names[], int values[], int cnt){
        displayNames = names;
        monitorOffsets = values;
        monitorCount = cnt;
    }
    
    @Override
    public int[] getCursorRects(){
    	return monitorOffsets;
    }
    
    @Override
    public int getCursorCount(){
      // Lazily reloads the scroll mode after reset or applySettings set it to -1, then keeps the
      // cached value.
      if(scrollMode == -1) {
         scrollMode = (Integer) MainController.getInstance().getPreference("ScrollMode");	  
      }
      return scrollMode;
    }
    
    @Override
    public void flush(){
    	// Without an image with pixels, this logs and returns, leaving cursorDirty set.
    	if(cursor == null || cursor.getPixels() == null) {
	        log.warning("prepareCursorData() cursor or cursor.texture is null!", ZONE_R + ZONE_W);
	        return;
	    }
	    cursorDirty = false;
	    ScreenView controller = host.getController();
	    if (controller != null) {
	        controller.setCursorData(cursor);
	    }
    }
    
    @Override
    public void reset(){
    	
        // Tile buffers are freed first; the grid size and tileOrder below are cleared, so marking
        // waits again until initRemoteScreen runs.
        releaseTileBuffers();
        
        monitors = null;
        monitorIds = null;
        monitorIndex = 0;

        log.debug("MMM Set size to 0x0", 0);
        this.width = 0;
        this.height = 0;
        
        columnCount = 0;
        rowCount = 0;
        tileOrder = null;

        resolutions = null;
        resolutionIndex = 0;

        displayNames = null;
        monitorOffsets = null;
        monitorCount = 0;

        cursor = null;
        cursorId = 0;
        // A fresh array drops every cached cursor, so ids must be sent again through setListener.
        cursorCache = new CursorImage[32];  // up to 32 cached cursors
        cursorDirty = false;

        // Forces the next getCursorCount to reread the preference.
        scrollMode = -1;

        // With tileSize 0, markUpdateRectangles waits up to three seconds and then marks nothing.
        tileSize = 0;
        bufferSize = 0;
         
    };
	

    private void setTileSizeDefault() {
        // Fixed tile edge of 256 pixels; getBuffers sizes every buffer from this field, not from
        // its own tileSize argument.
        tileSize = 256;

    }

    /**
     * Frees each buffer through MiscUtil and nulls its slot, then drops the array, so
     * getTileBuffer returns null until getBuffers allocates again.
     */
    private void releaseTileBuffers() {
        if (tileBuffers != null) {
            for (int i = 0; i < tileBuffers.length; i++) {
                if (tileBuffers[i] != null) {
                    MiscUtil.freeBuffer(tileBuffers[i]);
                    tileBuffers[i] = null;
                }

            }
            tileBuffers = null;

        }

    }
    
    /**
     * 
     * @param i
     * @return the tile buffer
     */
    public ByteBuffer getTileBuffer(int i) {
        // Gives null when no buffers exist or i is past the end; close treats null as an
        // uninitialised texture and marks the area again.
        if ((tileBuffers != null) && (i < tileBuffers.length)) {
            return tileBuffers[i];
        } else {
            return null;
        }
    }
    
    /**
     * Reads the DIB header and sets up the tile grid for the remote screen.
     */
    @Override
    public synchronized void initRemoteScreen(ByteBuffer header, boolean force) {
        log.trace("initRemoteScreen() (RCScreen start-stop)", ZONE_P + ZONE_W);
        ImageDecoder decoder = ImageDecoder.getInstance();
        // The format is read before loading the new header so that a format change can be detected
        // and the bitmap reset.
        int previousFormat = decoder.getFormat();
        decoder.loadHeader(header);
        // On an invalid header, error code 497 is reported and the grid is left as it was.
        if (!decoder.isHeaderValid()) {
            log.error("Error while loading and allocating memory for the DIB header!", ZONE_R + ZONE_W);
            MainController.getSettings().reportErrorCode(497);
        } else {
            if (previousFormat != decoder.getFormat() || force) {
                decoder.resetBitmap();
            }
            setTileSizeDefault();
            // Ceiling division so partial tiles count: a 1920x1080 bitmap with 256-pixel tiles
            // gives (1920+255)/256 = 8 columns and (1080+255)/256 = 5 rows.
            columnCount = (decoder.getBitmapWidth() + tileSize - 1) / tileSize;
            rowCount = (decoder.getBitmapHeight() + tileSize - 1) / tileSize;

            // Two sets of rectangles: one is collected while the other one is drawn.
            tiles = new UpdateRect[2][columnCount * rowCount];
            // Each cell gets its own UpdateRect because markUpdateRectangles and close lock
            // rectangles one by one.
            for (int i = 0; i < tiles.length; i++) {
                for (int j = 0; j < tiles[i].length; j++) {
                    tiles[i][j] = new UpdateRect();
                }
            }

            int tileCount = columnCount * rowCount;
            // The order array is reused when the tile count has not changed.
            if (tileOrder == null || tileOrder.length != tileCount) {
                tileOrder = new int[tileCount];
            }
            // Tiles are numbered starting from the bottom row.
            int order = 0;
            // With 2 rows and 3 columns, row 1 is numbered first: tileOrder[3..5] become 0, 1, 2
            // and tileOrder[0..2] become 3, 4, 5.
            for (int row = rowCount - 1; row >= 0; row--) {
                for (int col = 0; col < columnCount; col++) {
                    tileOrder[columnCount * row + col] = order;
                    order++;
                }
            }

            if (host != null && host.getSettings() != null) {
                // Centres the view on the bitmap midpoint, e.g. 960, 540 for 1920x1080.
                host.getSettings().setViewCenter(decoder.getBitmapWidth() / 2, decoder.getBitmapHeight() / 2);
            }
            // A forced init marks the whole bitmap, so the next close redraws every tile.
            if (force) {
                markUpdateRectangles(0, 0, decoder.getBitmapWidth(), decoder.getBitmapHeight());
            }
        }
    }
    
    @Override
    public void uploadRegion(ByteBuffer data, boolean force, int compression, int chroma, int components) {
        ScreenView controller = host.getController();
        if (controller != null) {
            // Base-texture updates stay suspended until close sees updatePending set by a later
            // decode.
            controller.setUpdateBaseTextureSuspended(true);
            updatePending = false;
        }

		int nRows = ImageDecoder.getInstance().decodeJpeg(data, force, compression, chroma, components); 
		
	    // Any positive row count marks the whole screen through start(), whatever rows the JPEG
	    // covered.
	    if (nRows > 0) {
	        start();

	    } else {
	        log.error("No rows updated from JPEG. (RCScreen 20)", ZONE_W + ZONE_S);
	    }
    }

    /**
     * Adds the specified cursor into the cursorCache.
     */
    @Override
    public void setListener(int id, CursorImage cursor) {
        log.trace("addCursorCache() - id:" + id, ZONE_S);
	    // Ids outside 0..31 are logged and ignored.
	    if (id >= 0 && id < cursorCache.length) {
            cursorCache[id] = cursor;
	        // Replacing the slot of the current cursor reselects it, so the new image takes effect
	        // at once.
	        if (id == cursorId) {
                isEnabled(id);
	        }
	    } else { 
	    	log.trace("addCursorCache - invalid id", ZONE_S); 
	    }
    }
    
    /**
     * Sets the given cursor as the cursor image. 
     */
    @Override
    public boolean accept(CursorImage cursor) {
        log.trace("setCursor()", ZONE_S);
        // Rejects null, a cursor without pixels, or an empty pixel buffer; the current cursor then
        // stays unchanged.
        if ((cursor == null) || (cursor.getPixels() == null) || (cursor.getPixels().remaining() < 1)) {
            log.error("setCursor() - invalid cursor data", ZONE_S);
            return false;
		}

		// cursorId is not changed here, so a later setListener for the old id will reselect the
		// cached image.
		this.cursor = cursor;
		cursorDirty = true;
        host.refreshViewport();
		return true; 
    }
    
    /**
     * Sets the cursor image from the cursorCache by the ID. 
     */
    @Override
    public boolean isEnabled(int id) {
        log.trace("setCursorFromCache() - id:" + id, ZONE_S);
	    // An empty cache slot is still selected; flush then logs and returns because the cursor is
	    // null.
	    if ((id >= 0) && (id < cursorCache.length)) {
			cursorId = id;
	        cursor = cursorCache[id];
	        cursorDirty = true;
            host.refreshViewport();
		    return true;
		}
        log.error("setCursorFromCache - invalid id", ZONE_S);
	    return false;
    }

    @Override
    public void setQuality(int jpegQuality) {
    	// Applies the value to each cached cursor through setScale; a cursor set only through
    	// accept is not in the cache and is not touched.
    	if ((cursorCache != null) && (cursorCache.length > 0)) {
			for (int i = 0; i < cursorCache.length; i++) {
				if (cursorCache[i] != null) {
					cursorCache[i].setScale(jpegQuality);
				}
			}
		}
    }

	/**
     * Calculates the tile vertex coordinates (16.16 fixed point, tiles ordered from the top of the surface)
     * and clears or allocates the tile buffers.
     */
    @Override
    public int[][] getBuffers(int sampleWidth, int sampleHeight, int tileSize) {
        // Ceiling division, as for the tile grid in initRemoteScreen.
        int cols = (sampleWidth + tileSize - 1) / tileSize;
        int rows = (sampleHeight + tileSize - 1) / tileSize;

        // Eight ints per tile: four corners as x, y pairs in the order (left, lower), (left,
        // upper), (right, upper), (right, lower).
        int result[][] = new int[cols * rows][8];

        // Half the sample size in 16.16 fixed point, used to centre the quads on the origin: width
        // 1921 gives 960 * 0x10000 + 0x8000, i.e. 960.5, while width 1920 gives exactly 960.0.
        final int correctionX = sampleWidth / 2 * 0x10000 + sampleWidth % 2 * 0x10000 / 2;
        final int correctionY = sampleHeight / 2 * 0x10000 + sampleHeight % 2 * 0x10000 / 2;

        // Tile edge in 16.16 fixed point; coordinates stay within int range while sample sizes
        // stay below 32768 pixels.
        final int tileClamp = tileSize * 0x10000;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // We are recounting the coordinates from the top of the surface.
                int index = ((rows - 1 - row) * cols) + col;
                result[index][0] = (col * tileClamp) - correctionX;
                result[index][1] = (row * tileClamp) - correctionY;
                result[index][2] = result[index][0];
                result[index][3] = ((row + 1) * tileClamp) - correctionY;
                result[index][4] = ((col + 1) * tileClamp) - correctionX;
                result[index][5] = result[index][3];
                result[index][6] = result[index][4];
                result[index][7] = result[index][1];
            }
        }
        // Fill buffers with empty bytes
        final int newSize = (bufferSize / 8) * this.tileSize * this.tileSize;
        
        // New buffers are allocated when none exist, the tile count changed, or the first buffer
        // is smaller than needed; otherwise the existing ones are only zeroed.
        if ((tileBuffers == null) || (tileBuffers.length != result.length)
                || ((tileBuffers.length > 0) && (tileBuffers[0] != null) && (tileBuffers[0].capacity() < newSize))) {
            releaseTileBuffers();
            tileBuffers = new ByteBuffer[result.length];
            try {
                for (int i = 0; i < result.length; i++) {
                    tileBuffers[i] = MiscUtil.allocateBuffer(newSize);

                    if (tileBuffers[i] == null) {
                        // A null allocation becomes an OutOfMemoryError so one catch covers both;
                        // slots after the failure stay null, and close then marks those tiles
                        // again instead of drawing.
                        throw new OutOfMemoryError();
                    } else {
                        NativeInterface.fillByteBufferWithByte(tileBuffers[i], 0, newSize, (byte) 0);
                    }
                }
            } catch (OutOfMemoryError e) {
                log.error("generateVertices() - out of memory error!!!", ZONE_S + ZONE_W);
                MainController.getSettings().reportErrorCode(497);
            }
        } else {
            for (int i = 0; i < tileBuffers.length; i++) {
                ByteBuffer tmp = tileBuffers[i];
                if (tmp != null) {
                    // Locks the same buffer object that close locks around drawTexture, so zeroing
                    // and drawing never overlap.
                    synchronized (tmp) {
                        NativeInterface.fillByteBufferWithByte(tmp, 0, tmp.capacity(), (byte) 0);
                    }
                }
            }
        }

        return result;
    }
    

    /**
     * mark rectangles for the invalid screen regions to be dirty
     */
    public void markUpdateRectangles(int left, int top, int width, int height) {
        long timeStart = System.currentTimeMillis();
        long now = timeStart;
        // Waits in 50 ms steps for up to 3000 ms until initRemoteScreen has built the grid;
        // interrupts are ignored. On timeout the call marks nothing.
        while (((tileOrder == null) || (tileSize == 0)) && ((now - timeStart) < 3000L)) {
            // The size of the screen has not been received yet, so we are waiting.
            try { Thread.sleep(50); } catch (InterruptedException ie) { /* Ignore */ }
            now = System.currentTimeMillis();
        }

        if ((tileOrder != null) && (tileSize != 0) && ((now - timeStart) < 3000L)) {
            // Converts the area to an inclusive tile range: left 300, width 100 with 256-pixel
            // tiles gives columns 1 to (399)/256 = 1, and top 0, height 512 gives rows 0 to 1. A
            // zero width or height yields empty crops that are skipped below.
            int top1 = top / tileSize;
            int bottom = top + height;
            int bolow1 = (bottom - 1) / tileSize;
            int left1 = left / tileSize;
            int right = left + width;
            int right1 = (right - 1) / tileSize;
            int numRectangles = columnCount * rowCount;

            // Holding the bufferIndex lock keeps close from swapping sets while this area is being
            // merged.
            synchronized (bufferIndex) {
                // Process on the limits of tileSize.
                for (int row = top1; row <= bolow1; row++) {
                    for (int col = left1; col <= right1; col++) {
                        int index = (columnCount * row) + col;
                        // Tiles beyond the grid, such as areas past the bitmap edge, are logged
                        // and skipped.
                        if ((index >= 0) && (index < numRectangles)) {
                            int newBufferIndex = tileOrder[index];

                            // Crops the area to the tile; offsetY is measured from the tile's
                            // bottom edge as bottomClamped - bottomCropped.
                            int bottomClamped = (row + 1) * tileSize;
                            int leftClamped = col * tileSize;
                            int leftCropped = Math.max(leftClamped, left);
                            int topClamped = Math.max(row * tileSize, top);
                            int rightClamped = Math.min((col + 1) * tileSize, right);
                            int bottomCropped = Math.min(bottomClamped, bottom);
                            // Skips crops with zero width or height.
                            if (!((leftCropped == rightClamped) || (topClamped == bottomCropped))) {
                                // Only work with the "current" updateRectangles.
                                UpdateRect updateRectangle = tiles[1 - bufferIndex[0]][newBufferIndex];
                                synchronized (updateRectangle) {  // We need sychronization, because both the process and the UI thread can it.
                                    // An empty rectangle takes the crop; otherwise the union is
                                    // kept. E.g. existing x 10, width 20 (10..30) and a new crop
                                    // 40..50 give x 10, width 40, and offsetX 10 for tile column
                                    // 0.
                                    if (updateRectangle.isEmpty()) {
                                    	updateRectangle.setRect(leftCropped, topClamped, rightClamped - leftCropped, bottomCropped - topClamped, leftCropped - leftClamped, bottomClamped - bottomCropped, newBufferIndex);
                                    } else {
                                        int oldLeft = updateRectangle.x;
                                        int oldTop = updateRectangle.y;
                                        updateRectangle.x = Math.min(leftCropped, oldLeft);
                                        updateRectangle.y = Math.min(topClamped, oldTop);
                                        updateRectangle.width = Math.max(rightClamped, oldLeft + updateRectangle.width) - updateRectangle.x;
                                        updateRectangle.height = Math.max(bottomCropped, oldTop + updateRectangle.height) - updateRectangle.y;
                                        updateRectangle.offsetX = updateRectangle.x - leftClamped;
                                        updateRectangle.offsetY = bottomClamped - (updateRectangle.y + updateRectangle.height);
                                    }
                                }
                            }
                        } else {
                            log.error("Indexing error in setUpdateRectangles(). (RCSreen 20)", ZONE_R + ZONE_W);
                        }
                    }
                }
            }
        }
    }
    
	@Override
	public synchronized void writeBytes(byte[] array, int count) {
		log.trace("handlePacketMOVE()", ZONE_R + ZONE_W);

		ImageDecoder decoder = ImageDecoder.getInstance();
		// Nothing is applied until a valid header has been loaded.
		if (!decoder.isHeaderValid()) {
			// we have to init
			return;
		}

		int topmost;
		int lowermost;
		// A nonzero value is used as bytes per pixel; zero selects packed half-byte addressing,
		// where pixel x is byte x >> 1 and w pixels take (w + 1) >> 1 bytes.
		int declaredBytesPerPixel = decoder.getSubsampling();
		int bitsPerPixel = decoder.getPixelDepth();
		
		//the dword lengths of each scan row
		int gridWidthInBytes = decoder.getStride(); 
		
		int offsetOfDibBitsRelativedToDcs = decoder.getBaseOffset();

		RectData deltaRect = new RectData(width, height, 0, 0);
		RectData sourceRect = new RectData();
		
		// Each entry is 16 bytes: a 2-byte big-endian type at 0, left, top, right and bottom at
		// 2..8, then for type 0 a target x and y at 10 and 12, and for type 1 a 4-byte colour at
		// 10.
		for (int i = 0, offset = 0; i < count; i++, offset += 16) {
			int moveType = MiscUtil.readBigEndianInt(array, 2, offset);
			sourceRect.x = MiscUtil.readBigEndianInt(array, 2, offset + 2); // source rect left
			sourceRect.y = MiscUtil.readBigEndianInt(array, 2, offset + 4); // source rect top
			sourceRect.width = MiscUtil.readBigEndianInt(array, 2, offset + 6) - sourceRect.x; //source rect right minus source rect left  
			sourceRect.height = MiscUtil.readBigEndianInt(array, 2, offset + 8)	- sourceRect.y; //source rect bottom minus source rect top

			// Entries outside the bitmap are skipped; the bounding box below grows for any valid
			// entry, whatever its type.
			if (!isMoveAreaInside(sourceRect.x, sourceRect.y, sourceRect.width, sourceRect.height, declaredBytesPerPixel, gridWidthInBytes)) {
				log.error("handlePacketMOVE() - rectangle outside of the bitmap", ZONE_R + ZONE_W);
				continue;
			}

			// Extend the bounding rectangle of all moves (width/height hold right/bottom here)
			if (sourceRect.x < deltaRect.x) {
				deltaRect.x = sourceRect.x;
			}
			if (sourceRect.y < deltaRect.y) {
				deltaRect.y = sourceRect.y;
			}
			if (sourceRect.width + sourceRect.x > deltaRect.width) {
				deltaRect.width = sourceRect.width + sourceRect.x;
			}
			if (sourceRect.height + sourceRect.y > deltaRect.height) {
				deltaRect.height = sourceRect.height + sourceRect.y;
			}
			if (moveType == 0) {
				int x_to = MiscUtil.readBigEndianInt(array, 2, offset + 10);
				int y_to = MiscUtil.readBigEndianInt(array, 2, offset + 12);
				if (!isMoveAreaInside(x_to, y_to, sourceRect.width, sourceRect.height, declaredBytesPerPixel, gridWidthInBytes)) {
					log.error("handlePacketMOVE() - target outside of the bitmap", ZONE_R + ZONE_W);
					continue;
				}
				// Y axis is reverted: So we are recounting the coordinates
				// from the bottom of the view.
				
				int targetRight = declaredBytesPerPixel != 0 ? sourceRect.width * declaredBytesPerPixel : (sourceRect.width+1) / 2;
				
				final int targetRectOffsetX = declaredBytesPerPixel != 0 ? sourceRect.x * declaredBytesPerPixel : sourceRect.x / 2;
				
				// The bitmap is stored bottom-up, so y maps to row height - 1 - y; with height
				// 1080, y 0 is row 1079. This is the byte after the first row of the rectangle
				// read at offsets 2..8.
				int destUpperRightCorner = (height - 1 - sourceRect.y) * gridWidthInBytes + targetRectOffsetX + targetRight;

				// Start of that rectangle's last row, which has the lowest address of its rows.
				int deltaSrcUpperRightCorner = destUpperRightCorner - targetRight - (sourceRect.height-1)  * gridWidthInBytes; 
				
				
				// The same two positions for the rectangle at x_to, y_to.
				int sourceSecondCornerPos1 = height - 1 - y_to;
				int sourcePosX = declaredBytesPerPixel > 0? x_to * declaredBytesPerPixel : x_to >>> 1;
				int sourceUpperRightCorner = sourceSecondCornerPos1 * gridWidthInBytes + sourcePosX + targetRight;
				int deltaSrcLowerRightCorner = sourceUpperRightCorner - targetRight - (sourceRect.height-1)  * gridWidthInBytes;
				
				// The walk direction depends on which rectangle begins lower in memory; both walks
				// pair rows at the same distance and pass targetRight bytes per row to copyWithin.
				if (deltaSrcUpperRightCorner - deltaSrcLowerRightCorner < 0) {
					topmost = deltaSrcLowerRightCorner + offsetOfDibBitsRelativedToDcs;
					lowermost = deltaSrcUpperRightCorner + offsetOfDibBitsRelativedToDcs;
					
					for (int row = sourceRect.height ;row > 0; row--) {

						decoder.copyWithin(topmost, lowermost, targetRight);
						lowermost += gridWidthInBytes;
						topmost += gridWidthInBytes;
					}
				} else {
					lowermost = destUpperRightCorner + offsetOfDibBitsRelativedToDcs - targetRight;
					topmost = sourceUpperRightCorner + offsetOfDibBitsRelativedToDcs - targetRight;

					for (int row = sourceRect.height ;row > 0 ; row--) {
						decoder.copyWithin(topmost, lowermost, targetRight);
						lowermost -= gridWidthInBytes;
						topmost -= gridWidthInBytes;
					}
				}
			} else if (moveType == 1) {
					log.debug("RAMIRRORMOVE_PAINT", ZONE_R + ZONE_W);
					// The colour is read big-endian as ARGB.
					int color = MiscUtil.readBigEndianInt(array, 4, offset + 10);
					
					//argb order
					byte a = (byte)((color >> 24) & 0xFF);
					byte r = (byte) ((color >> 16) & 0xFF);
					byte g = (byte)((color >> 8) & 0xFF);
					byte b = (byte) (color & 0xFF);
					
					// low nibble of blue repeated for 4 bit pixels
					byte nibble = (byte) ((b&0xF) | ((b&0xF) << 4));
					
					final int targetRight = declaredBytesPerPixel != 0 ? sourceRect.width * declaredBytesPerPixel : (sourceRect.width+1)>>1;
					final int targetRectOffsetX = declaredBytesPerPixel > 0? sourceRect.x * declaredBytesPerPixel :  sourceRect.x>>1;

					// For 8 bits and more, the row length must cover width * bitsPerPixel / 8
					// bytes: 3 bytes per pixel at 32 bits gives 30 < 40 for width 10, and the
					// entry is skipped.
					if (bitsPerPixel >= 8 && sourceRect.width * (bitsPerPixel / 8) > targetRight) {
						log.error("handlePacketMOVE() - pixel depth does not match the bitmap", ZONE_R + ZONE_W);
						continue;
					}
					
					// Starts just past the last byte of the rectangle's first row; the loops write
					// backwards with --pos, so 32-bit pixels end up as B, G, R, A in memory.
					int pos = (height - 1 - sourceRect.y) * gridWidthInBytes + targetRectOffsetX + targetRight + offsetOfDibBitsRelativedToDcs;
					
					// After a row, pos sits at the row start; subtracting stride minus row length
					// lands just past the end of the next row down in memory.
					int increment = gridWidthInBytes - targetRight;
					
					// Each depth writes its own byte count per pixel: 24 bits gives B, G, R in
					// memory, 16 bits writes the blue then green byte, 8 bits the blue byte, and 4
					// bits fills targetRight bytes with the doubled nibble.
					if(bitsPerPixel == 32){			
						for (int j = sourceRect.height; j > 0; j--) {
							for (int k = sourceRect.width; k > 0; k--) {
							    decoder.setByte(--pos, a); // ALPHA
							    decoder.setByte(--pos, r); // RED
							    decoder.setByte(--pos, g); //GREEN
							    decoder.setByte(--pos, b); //BLUE
							}
							pos -= increment;
						}					
					}else if(bitsPerPixel == 24){
						
						for (int j = sourceRect.height; j > 0; j--) {
							for (int k = sourceRect.width; k > 0; k--) {
								decoder.setByte(--pos, r); // RED
								decoder.setByte(--pos, g); //GREEN
								decoder.setByte(--pos, b); //BLUE
							}
							pos -= increment;
						}
					}else if(bitsPerPixel == 16){
						
						for (int j = sourceRect.height; j > 0; j--) {
							for (int k = sourceRect.width; k > 0; k--) {
								decoder.setByte(--pos, g); //GREEN
								decoder.setByte(--pos, b); //BLUE
							}
							pos -= increment;
						}
					}else if(bitsPerPixel == 8){
						
						for (int j = sourceRect.height; j > 0; j--) {
							for (int k = sourceRect.width; k > 0; k--) {
								decoder.setByte(--pos, b); //BLUE
							}
							pos -= increment;
						}
						
					} else if(bitsPerPixel == 4){
						
						for (int j = sourceRect.height; j > 0; j--) {
							for (int k = targetRight; k > 0; k--) {
								decoder.setByte(--pos, nibble);
							}
							pos -= increment;
						}
					} 
			}
		}
		// Turns the accumulated right and bottom back into width and height.
		deltaRect.width = deltaRect.width - deltaRect.x;
		deltaRect.height = deltaRect.height - deltaRect.y;

		// Marking receives rows counted from the bottom: with height 1080, a box at y 0 of height
		// 100 is marked from 980.
		markUpdateRectangles(deltaRect.x, height - (deltaRect.y + deltaRect.height), deltaRect.width, deltaRect.height);
		
		
	}
	

	private boolean isMoveAreaInside(int x, int y, int rectWidth, int rectHeight, int bytesPerPixel, int stride) {
		// The vertical limit is checked against height and the horizontal one in bytes against the
		// stride.
		if (x < 0 || y < 0 || rectWidth < 0 || rectHeight < 0 || bytesPerPixel < 0 || y + rectHeight > height) {
			return false;
		}
		// E.g. stride 7680, 4 bytes per pixel, x 1900 and width 20 give 7600 + 80 = 7680, which
		// still fits.
		int startByte = bytesPerPixel != 0 ? x * bytesPerPixel : x >> 1;
		int byteCount = bytesPerPixel != 0 ? rectWidth * bytesPerPixel : (rectWidth + 1) >> 1;
		return startByte + byteCount <= stride;
	}

	///
	/// Processes screen delta protocol packet
	/// @param	buffer	ByteBuffer that contains the photo delta
	/// @param	nextUpdateRect	Rectangle the delta belongs to
	/// @ret	Number of processed rows or -1 if error in parsing occurred.
	///
	private int decodeDelta(java.nio.ByteBuffer buffer, RectData nextUpdateRect) {
		ImageDecoder decoder = ImageDecoder.getInstance();
		int declaredBytesPerPixel = decoder.getSubsampling();	
		//the dword lengths of each scan row
		int gridWidthInBytes = decoder.getStride();
		int offsetOfDibBitsRelativedToDcs = decoder.getBaseOffset();
	
		// 1 while continuing a row interrupted by the previous packet
		int cursor = 1;
	    // Total bitmap bytes, used only to bound the computed start position.
	    final int ravioli_size = gridWidthInBytes * height;
	    final int xoffs = declaredBytesPerPixel != 0 ? nextUpdateRect.x * declaredBytesPerPixel : nextUpdateRect.x >> 1;
	    final int xcnt = declaredBytesPerPixel != 0 ? nextUpdateRect.width * declaredBytesPerPixel : (nextUpdateRect.width + 1) >> 1;
	    // Bytes from the end of the rectangle's part of a row to its start in the next row.
	    final int ravioli_gap = gridWidthInBytes - xcnt;
	    
	    //base pos
	    
	    if (deltaState.isValid) {
	        deltaState.reset();
	        // Starts at the rectangle's lowest-address row: with height 1080, y 100 and height 50,
	        // that is row 930, so x = base + xoffs + 930 * stride. Rows are then decoded at rising
	        // addresses.
	        deltaState.x = offsetOfDibBitsRelativedToDcs + xoffs + (height - nextUpdateRect.y - nextUpdateRect.height) * gridWidthInBytes;
	        if ((deltaState.x >= ravioli_size) || (deltaState.x < 0)) {
	            return -1;
	        }

	        // A new rectangle starts at the beginning of a row
	        cursor = 0;
	    }

	    // Makes getInt below read the 4-byte fill value little-endian.
	    buffer.order(ByteOrder.LITTLE_ENDIAN);

	    // Marked incomplete until every row is written, so a packet ending early is resumed on the
	    // next call.
	    deltaState.isValid = false;
	    rowLoop:
	    for (; deltaState.rowsWritten < nextUpdateRect.height;) {
	        if (cursor != 0) {
	            cursor = 0;
	        } else {
	            deltaState.rows = 0;
	        }

	        // Commands are byte pairs of opcode and count; a row ends once it holds xcnt bytes.
	        while (deltaState.rows < xcnt) {
	        	int val;
	            if (!deltaState.secondByteRead) {
	                // The pair is read only when both bytes are there, and it is kept with
	                // secondByteRead so a command whose payload is in the next packet resumes with
	                // the same pair.
	                if (buffer.remaining() < 2) {
	                    // we need 2 following bytes
	                    break rowLoop;
	                }
	                deltaState.firstByte = ((int)buffer.get() & 0xff);
	                deltaState.secondByte = ((int)buffer.get() & 0xff);
	                deltaState.secondByteRead = true;
	            }
	            val = deltaState.firstByte;
	            switch (val) {
	                case 0x05:
	                case 0x06: {
	                	// Opcode 5 repeats a 2-byte pattern and 6 a 3-byte pattern count times: 6
	                	// with count 4 writes 12 bytes, after which the buffer is moved past the
	                	// pattern explicitly.
	                	int copyLen = val - 3;
	                	if (buffer.remaining() < copyLen) {
	                        // we need "copyLen" following bytes
	                        break rowLoop;
	                    }
	                    deltaState.rows = deltaState.rows + deltaState.secondByte * copyLen;
	                    // In every case, a row byte count above the stride aborts with -1.
	                    if (deltaState.rows > gridWidthInBytes) {
	                        return -1;
	                    }
	                    while (deltaState.secondByte != 0) {
	                    	decoder.copyBytes(buffer, deltaState.x, copyLen, false);
	                        deltaState.x = deltaState.x + copyLen;
	                        deltaState.secondByte--;
	                    }
	                    // move cursor forward, in to the next record
	                    ((Buffer) buffer).position(buffer.position() + copyLen);
	                    break;
	                }
	                case 0x01: {
	                    // Opcode 1 skips count bytes and opcode 0x0A skips count * 4 bytes,
	                    // leaving the bitmap there unchanged.
	                    deltaState.rows = deltaState.rows + deltaState.secondByte;
	                    if (deltaState.rows > gridWidthInBytes) {
	                        return -1;
	                    }
	                    deltaState.x = deltaState.x + deltaState.secondByte;
	                    break;
	                }
	                case 0x0A: {
	                    deltaState.rows = deltaState.rows + deltaState.secondByte * 4;
	                    if (deltaState.rows > gridWidthInBytes) {
	                        return -1;
	                    }
	                    deltaState.x = deltaState.x + deltaState.secondByte * 4;
	                    break;
	                }
	                case 0x0D: {
	                    // Opcode 0x0D copies count * 4 literal bytes, and opcode 3 below copies
	                    // count literal bytes.
	                    int copyLen = deltaState.secondByte * 4;
	                    if (buffer.remaining() < copyLen) {
	                        // we need "copyLen" following bytes
	                        break rowLoop;
	                    }

	                    deltaState.rows = deltaState.rows + copyLen;
	                    if (deltaState.rows > gridWidthInBytes) {
	                        return -1;
	                    }
	                    decoder.copyBytes(buffer, deltaState.x, deltaState.secondByte * 4, true);
	                    deltaState.x += deltaState.secondByte * 4;
	                    break;
	                }
	                case 0x03: {
	                    int copyLen = deltaState.secondByte;
	                    if (buffer.remaining() < copyLen) {
	                        // we need "copyLen" following bytes
	                        break rowLoop;
	                    }

	                    deltaState.rows = deltaState.rows + copyLen;
	                    if (deltaState.rows > gridWidthInBytes) {
	                        return -1;
	                    }
	                    decoder.copyBytes(buffer, deltaState.x, deltaState.secondByte, true);
	                    deltaState.x += deltaState.secondByte;
	                    break;
	                }
	                case 0x04: {
	                	// Opcode 4 fills count bytes with the single byte that follows.
	                	int copyLen = deltaState.secondByte;
	                	if (!buffer.hasRemaining()) {
	                        // we need the fill byte
	                        break rowLoop;
	                    }

	                    deltaState.rows = deltaState.rows + copyLen;
	                    if (deltaState.rows > gridWidthInBytes) {
	                        return -1;
	                    }
	                    decoder.fillBytes(deltaState.x, deltaState.secondByte, buffer.get());
	                    deltaState.x += deltaState.secondByte;
	                    
	                    break;
	                }
	                case 0x07:
	                {
	                	// Opcode 7 fills count 4-byte ints with the following int, so it advances
	                	// 4 * count bytes.
	                	int copyLen = (deltaState.secondByte << 2);
	                	if (buffer.remaining() < 4) {
	                        // we need the 4 byte fill value
	                        break rowLoop;
	                    }
	                	
	                	
	                    deltaState.rows = deltaState.rows + copyLen;
	                    if (deltaState.rows > gridWidthInBytes) {
	                        return -1;
	                    }
	                    
	                    final int fillInt = buffer.getInt();
	                    decoder.fillInts(deltaState.x, deltaState.secondByte, fillInt);
	                    
	                    deltaState.x += copyLen;
	                    break;
	                    
	                }
	                default: {
	                    // An unknown opcode aborts with -1; fill then resets deltaState so the
	                    // next packet starts a new rectangle.
	                    log.error("Fatal error while processing delta packets!", ZONE_R + ZONE_W);
						return -1;
					}
				}
				// Cleared only after the command completes, so the next pass reads a new pair.
				deltaState.secondByteRead = false;
			}

			// Move cursor to the next line in the bitmap
			deltaState.x += ravioli_gap;
			deltaState.rowsWritten++;
		}

		// The returned count is cumulative over all calls for this rectangle, not just this
		// packet.
		if (deltaState.rowsWritten >= nextUpdateRect.height) {
			deltaState.isValid = true;
		}

		return deltaState.rowsWritten;
	}
	
    /**
     * Decodes the given rectangles into the frame buffer and marks them as dirty.
     */
    @Override
    public boolean applyUpdate(ByteBuffer data, int resolutionFlags, boolean alpha, int imageHeight, int gridWidth,
			int gridHeight, int maxRectCnt, int compression, int left, int top, int bufWidth, int bufHeight, int[] rects) {
    	if(rects == null){
    		// Without a list, one rectangle from (0, 0) to (bufWidth, bufHeight) is decoded.
    		rects = new int[]{0,0,bufWidth,bufHeight};// groups of 4: left, top, right, bottom
    	}
    	
    	final int UPDATE_THREAD_PRIO = Thread.MAX_PRIORITY - 2;
    	
        // Decoding runs at MAX_PRIORITY - 2, and the previous priority is put back after the loop.
        int previousPriority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(UPDATE_THREAD_PRIO);

        int localTop;
        int localRight;
        int localBottom;
        int rowCount = 0;
        // Trailing entries beyond a multiple of four are ignored.
        for (int i = 0; i < rects.length/4 ; i++) {
        	final int base = i << 2;
        	final int rectLeft = rects[base + 0];
        	localTop = rects[base + 1];
        	localRight = rects[base + 2];
        	localBottom = rects[base + 3];
        	
        	final int rectWidth = localRight - rectLeft;
    		final int rectHeight = localBottom - localTop;
        	int rectRows = ImageDecoder.getInstance().decodeRect(data, resolutionFlags, alpha, 
        			imageHeight, gridWidth, gridHeight, maxRectCnt, compression, left, top, 
        			rectLeft, localTop, rectWidth, rectHeight, bufWidth, bufHeight);

        	if (rectRows > 0) {
        		// Offset by left and top, then flipped: with height 1080, top 0 and a rect bottom
        		// of 100, marking starts at row 980.
        		markUpdateRectangles(left + rectLeft, height - (top + localBottom), rectWidth, rectHeight);
        		rowCount += rectRows;
        	} else {
        		log.error("No rows updated from a rect. (RCScreen 20)", ZONE_W + ZONE_S);
        	}
		}

        Thread.currentThread().setPriority(previousPriority);

         // updatePending lets the next close resume base-texture updates.
         if (rowCount > 0) {
                updatePending = true;
                host.refreshViewport();
            }
            else {
                log.error("No rows were updated at all! (RCScreen 20)", ZONE_W + ZONE_S);
            }
        // Only positive row counts are added, so failed rectangles alone do not make the result
        // false.
        return rowCount >= 0;
    }
	
	/**
     * Copies the updated regions into the tile buffers and passes them to the surface.
     * We are using buffer swapping, so while we are drawing one buffer,
     * we are using another buffer to update the rectangle data.
     * This way we can make as many updates to the rectangle data without
     * getting in to a synchronization problem.
     */
	@Override
    public synchronized void close() {
        ImageDecoder decoder = ImageDecoder.getInstance();
		// Each early return leaves the sets unswapped, so marked rectangles wait in the collecting
		// set for a later call.
		if (!decoder.isHeaderValid()) {
            log.error("Dib isn't ready! (RCScreen 30)", ZONE_W + ZONE_S);
            return;
        }

        if (!host.isRemoteScreenInited()) {
        	log.error("Screen is not initialized! (RCScreen 30)", ZONE_W + ZONE_S);
            return;
        }

        ScreenView controller = host.getController();
        if (controller == null) {
        	log.error("Surface null! (RCScreen 30)", ZONE_W + ZONE_S);
            return;
        }

        if (bufferSize == 0) {
        	log.error("Buffer size is not set! (RCScreen 30)", ZONE_W + ZONE_S);
        	return;
        }

        long timeStart = System.currentTimeMillis();

        // Changing row buffer we are storing the draw data in.
        synchronized (bufferIndex) {
            // The set that was collecting becomes the drawing set, and new marks now go to the
            // other one.
            bufferIndex[0] = 1 - bufferIndex[0];
        }

        // This method processes all the updated rectangles calling draw.
        UpdateRect[] updateRectangles = this.tiles[bufferIndex[0]];
        if ((updateRectangles != null) && (updateRectangles.length > 0)) {
            for (int index = 0; index < updateRectangles.length; index++) {
            	UpdateRect updateRectangle = updateRectangles[index];

                if (!updateRectangle.isEmpty()) {
                    try {
						// bufferIndex is the tile number from tileOrder, which selects the tile
						// buffer.
						ByteBuffer tmp = getTileBuffer(updateRectangle.bufferIndex);
						if (tmp == null) {
							log.error("Texture is not initialized. (RCScreen 30)", ZONE_W + ZONE_S);
							// Without a buffer the area is marked again in the collecting set and
							// this rectangle is reset below.
							markUpdateRectangles(updateRectangle.x, updateRectangle.y, updateRectangle.width, updateRectangle.height);

						} else {
							// Start offset in texels: offsetX 10, offsetY 20 and tile edge 256
							// give 5130. Width 100 and height 50 then end at 5130 + 100 + 49 * 256
							// = 17774 texels, or 71096 bytes at 32 bits, within a 262144-byte
							// buffer.
							int tmpStartPosition = updateRectangle.offsetX + (updateRectangle.offsetY * getIndex());
							int tmpMaxSize = tmpStartPosition + (updateRectangle.width + (updateRectangle.height - 1) * getIndex());
                            if (tmpMaxSize * getSize() / 8 > tmp.capacity()) {
                                log.error("Misallocated texture. (RCScreen 30)", ZONE_W + ZONE_S);
                                markUpdateRectangles(updateRectangle.x, updateRectangle.y, updateRectangle.width, updateRectangle.height);

                            } else {
                                // The same lock getBuffers takes while zeroing the buffer.
                                synchronized (tmp) {
                                    ((Buffer) tmp).rewind();
                                    decoder.drawTexture(tmp, 
                                    						getSize(), 
                                    						updateRectangle.x, 
                                    						updateRectangle.y, 
                                    						updateRectangle.width, 
                                    						updateRectangle.height, 
                                    						getIndex(), 
                                    						tmpStartPosition);

                                }
                                // The drawn rectangle stays set for the surface.
                                continue;

                            }

                        }

                    	// Reached only by rectangles marked again; drawn ones skip this through
                    	// continue and stay non-empty in the set passed to updateRects.
                    	updateRectangle.reset();
                    } catch (Throwable t) {
                        log.errorWithThrowable("Unknown error in updateTexturesFromCollectedUpdateRectsToDraw! (RCScreen 30)", t, ZONE_W + ZONE_S);
                    }

                }

            }

            // Base-texture updates resume only after a decode has set updatePending.
            if(updatePending){
                controller.setUpdateBaseTextureSuspended(false);
            }
            controller.updateRects(updateRectangles);
        }
        // Reports the elapsed drawing time in milliseconds to the host.
        host.onSyncTimeout(System.currentTimeMillis() - timeStart);
    }


	@Override
	public void fill(RectData deltaRect, ByteBuffer data) {
		ImageDecoder decoder = ImageDecoder.getInstance();
		if (!decoder.isHeaderValid()) {
			return;
		}

		int y = 0;

		// When continuing an unfinished rectangle, y holds the rows already marked, so only the
		// new rows are marked below.
		if (!deltaState.isValid) {
			y = deltaState.rowsWritten;
		}

		int lines = decodeDelta(data,  deltaRect);
		// E.g. height 1080, a rect at y 100 of height 50, 20 rows from earlier and 50 cumulative
		// now: 30 rows are marked, starting at 1080 - (100 + 30) = 950.
		if (lines > 0) {
			markUpdateRectangles(deltaRect.x,
					height- (deltaRect.y + (deltaRect.height - y)),
					deltaRect.width, lines - y);
		} else {
			log.error("Error in screendelta processing. No lines processed.",
					ZONE_R + ZONE_W);
			// An error or zero rows drops the partial state, so the next packet starts a new
			// rectangle.
			deltaState.reset();
		}

		// updatePending is set only once a whole rectangle has been decoded.
		if (deltaState.isValid) {
			updatePending = true;
		}
	}
	
	/**
	 * Reads the scroll mode again and redraws the whole screen, if it is set up.
	 */
	@Override
	public void applySettings() {
		// Makes the next getCursorCount reread the preference.
		scrollMode = -1;
		if (tileOrder != null && tileSize != 0) {
			markUpdateRectangles(0, 0, width, height);
		}
	}

	@Override
	public void start() {
		// Marks the whole screen; if the grid is not ready, this blocks for up to three seconds
		// and then marks nothing.
		markUpdateRectangles(0, 0, width, height);
	}

}
