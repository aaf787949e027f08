package com.mivilin.ignition.android.rc.sound.playback;

import com.mivilin.ignition.android.util.FileLogger;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Buffer class to handle audio stream data, it stores them
 * till not consumed (till not read for sound decoding) 
 */
class StreamBuffer {

	private ByteBuffer buffer;	// Actual data buffer
	private int writePos;
	private int readPos;
	/**
	 * Ring buffer: unread bytes run from readPos to writePos. wrapped means writePos restarted at
	 * 0, so the unread data crosses the end of the array.
	 */
	boolean wrapped;			// Indicate if the write position wrapped around
	
	private static final FileLogger.TagLogger log = FileLogger.createTagLogger( "OggVorbisDecoder" );
	
    /**
     * Set only while a reader waits in consumeBlocking(). By then the ring is drained, so write()
     * fills this window before storing anything.
     */
    private volatile OggVorbisDecoder.DecodeWindow consumer = null;

    public StreamBuffer( int capacity ) {
        this( ByteBuffer.allocateDirect( capacity ) );
    }

    public StreamBuffer( ByteBuffer buffer ) {
        this.buffer = buffer;
        writePos = 0;
        readPos = 0;
        wrapped = false;
    }

    private void onResize() {
    }

    /**
     * Returns current capacity of buffer.
     * @return Capacity in bytes
     */
    public int getCapacity() {
    	return buffer.capacity();
    }
    
    /**
     * Makes buffer clean. Discards all stored data in it.
     */
    public synchronized void clear2() {
    	wrapped = false;				// Buffer not filled to capacity
    	readPos = 0;
    	writePos = 0;					// Nothing to read
    	buffer.clear();
    }
    
    // greedy fill algorithm
    public synchronized boolean consumeBlocking( OggVorbisDecoder.DecodeWindow other ) {
    	OggVorbisDecoder.DecodeWindow window = other;

    	// consume as much as is available
    	fillDecoder( window );

    	if( !window.hasRemaining() ) {
            return true; // consumed and done - nothing is blocked on us
    	}

    	// queue the rest up
        consumer = window;

    	// Waits until write() fills the window and clears consumer. The 30 s timeout and spurious
    	// wakeups just wait again; an interrupt returns false.
    	do {
            try {
                wait( 30000 );
            } catch( InterruptedException e ) {
                if( consumer == window )
                    consumer = null;
                return false;
            }
    	} while( consumer == window );

    	return true;
    }

    /**
     * Fills Decoder buffer with data stored in StreamBuffer
     * @param other Window object
     */
    public void fillDecoder( OggVorbisDecoder.DecodeWindow other ) {
    	OggVorbisDecoder.DecodeWindow window = other;
    	
        // Not synchronized itself; consumeBlocking() calls it while holding the object lock.
        buffer.clear();
        final int avail = Math.min( available(), window.remaining() );
        // Unread data crosses the array end, so copy from readPos to capacity, then from 0 onward.
        // With capacity 100, readPos 90 and avail 20, that is 10 + 10 bytes, and readPos becomes
        // 10. An exact fit leaves the second copy empty and readPos at 0.
        if( wrapped && readPos + avail >= buffer.capacity() ) {
            buffer.position( readPos );
            window.copyFrom( buffer );

            buffer.clear();
            buffer.limit( readPos + avail - buffer.capacity() );

            window.copyFrom( buffer );

            wrapped = false;
        } else {
            buffer.position( readPos );
            buffer.limit( readPos + avail );

            window.copyFrom( buffer );
        }
        readPos = buffer.position();
    }

    /**
     * Stores data to buffer, if buffer is not large enough it will be enlarged.
     * If a consumer is waiting, the data is handed to it directly.
     * @param stream
     */
    public void write( ByteBuffer stream ) {
    	// Restarts whenever a reader registers between the locked sections, so a waiting reader
    	// gets data before the ring does.
    	while( true ) {
    		synchronized( this ) {
    			if( null != consumer ) {
	    			// Consume as much as we can
	                final int oldlimit = stream.limit();
	                if( consumer.remaining() >= stream.remaining() ) {
	                    // we can copy the whole input buffer
	                    consumer.copyFrom( stream );
	                    if( !consumer.hasRemaining() ) {
	                        consumer = null;
	                        this.notify();
	                    }
	                    return ;
	                }
	                // we copy from limited view of the input buffer
	                stream.limit( stream.position() + consumer.remaining() );
	                consumer.copyFrom( stream );
	                stream.limit( oldlimit );
	
	                // Wake-up the one that consumes all the contents
	                consumer = null;
	                this.notify();
    			}
    		}
            // Now see if there's enough room to save the rest:
            final int free = getFreeSpace();
            final int remaining = stream.remaining();
            if( remaining > free ) {

            	// Just enough room for the rest: capacity 16384, free 1000 and remaining 3000 give
            	// 18384.
            	int size = buffer.capacity() + remaining - free;
            	
            	log.warning( "Ogg sound buffer too small. Enlarging: "+ getCapacity() +"=>"+size
            			+ " (RCSound)", FileLogger.ZONE_S);
            	
        		synchronized( this ) {
        			if( null != consumer )
        				continue; // Start over.
        			grow( size );
        		}
            }

	        synchronized( this ) {
				// Again check, as it might changed in the meantime
				if( null != consumer )
					continue;
				writeChunk( stream );
				return ;
	        }
    	}
    }

    // writes at most getFreeSpace() bytes
    // removes written bytes from the 'data' ByteBuffer
    private void writeChunk( ByteBuffer data ) {
        buffer.clear();

        if( data.remaining() > getFreeSpace() ) {
            throw new BufferOverflowException();
        }

        final int oldlimit = data.limit();
        // The first part stops at the array end, and any rest continues at index 0. With capacity
        // 100, writePos 90 and 25 bytes, 10 are written and then 15, leaving writePos at 15.
        data.limit( data.position() + Math.min( buffer.capacity() - writePos
                , data.remaining() ) );
        buffer.position( writePos );
        buffer.put( data );
        data.limit( oldlimit );

        // If the buffer is completely full, then as they say
        // "wrap it up!"
        if( !buffer.hasRemaining() ) {
        	wrapped = true;
            buffer.position( 0 );
            buffer.put( data );
        }

        writePos = buffer.position();
    }

    // number of bytes of data inside the buffer for reading
    public int available() {
        if( !wrapped ) {
            return writePos - readPos;
        } else {
            // writePos is behind readPos after a wrap: capacity 100, readPos 80 and writePos 30
            // give 50.
            return writePos - readPos + buffer.capacity();
        }
    }

    // number of bytes of data for writing
    public int getFreeSpace() {
        return buffer.capacity() - available();
    }

    /**
     * Enlarges buffer
     * @param size New buffer size
     */
    public void grow( int size ) {
        replaceBuffer( ByteBuffer.allocateDirect( size ) );
    }

    /**
     * Replace internal buffer with another one.
     * Note: Unread contents of the old buffer are copied to the start of the new buffer
     * @param newBuffer New ByteButter to store data
     */
    public void replaceBuffer( ByteBuffer newBuffer ) {
    	int cp = newBuffer.capacity();
        onResize();
        
        if( cp < available() )
            throw new BufferOverflowException();

        newBuffer.clear();
        buffer.clear();
        buffer.position( readPos );
        if( wrapped ) {
            newBuffer.put( buffer );
            buffer.clear();
        }
        buffer.limit( writePos );
        newBuffer.put( buffer );
        buffer = newBuffer;

        // True when the copied data fills the new buffer exactly; the write position then restarts at 0.
        wrapped = buffer.position() == buffer.capacity();
        readPos = 0;
        writePos = wrapped ? 0 : buffer.position();
        buffer.clear();
    }

}
