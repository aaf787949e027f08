/*
 * Static helpers for native and graphics code. They cover direct buffer allocation with a running
 * count, reading integers and UTF-16 strings from raw memory, and locale-aware date formatting.
 * They also provide file-name escaping, inflating zlib data and logging an EGL configuration. Two
 * decompressors share one format: opcodes below 32 start a literal run, and the others copy
 * earlier output. allocateBuffer and freeBuffer share allocatedCount, so every allocation must be
 * paired with a free for the count to mean anything. allocateBuffer and unzip report errors
 * through the tag logger instead of throwing.
 */
package com.mivilin.ignition.android.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.mivilin.ignition.android.nativeif.NativeInterface;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MiscUtil {
	
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("Util");
	
	/**
	 * Counts buffers returned by allocateBuffer that have not yet been passed to freeBuffer.
	 */
	private static int allocatedCount = 0;

    /**
     * Shared scratch buffer, which is why sanitizeFileName is synchronized.
     */
    private static final StringBuilder sanitizeBuffer = new StringBuilder(240);

    /**
     * Takes the separator from the first non-digit character of a formatted sample. Field letters
     * come from the locale pattern, and the order from getDateFormatOrder. Pattern "dd.MM.yyyy"
     * with order d, M, y rebuilds "dd.MM.yyyy".
     */
    private static String getLocalDatePattern(Context context, Date date) {
        java.text.DateFormat localDateFormat = DateFormat.getDateFormat(context);
        String localPattern = ((SimpleDateFormat) localDateFormat).toPattern();
        String formattedDate = localDateFormat.format(date);

        // substring throws if the formatted date has no non-digit character; formatDateTime
        // catches this and falls back.
        String separator = formattedDate.replaceAll("[0-9]", "").substring(0,1);

        String yearPart = localPattern.replaceAll("[^y]", "");
        String monthPart = localPattern.replaceAll("[^M]", "");
        String dayPart = localPattern.replaceAll("[^d]", "");

        StringBuilder datePattern = new StringBuilder();
        for (char ch : DateFormat.getDateFormatOrder(context)) {
            if (datePattern.length() > 0) datePattern.append(separator);
            switch (ch) {
                case 'd':
                    datePattern.append(dayPart);
                    break;
                case 'M':
                    datePattern.append(monthPart);
                    break;
                case 'y':
                    datePattern.append(yearPart);
                }
        }
        return datePattern.toString();
    }

    /**
     * Allocates through the native interface, sets native byte order and rewinds. On
     * OutOfMemoryError it logs and returns null, and the count grows only on success.
     */
    public static ByteBuffer allocateBuffer(int bufferSize) {
		ByteBuffer buffer;
		try {
			buffer = NativeInterface.allocateDirect(bufferSize);
			buffer.order(ByteOrder.nativeOrder());
			buffer.position(0);
			allocatedCount++;
		}
		catch (OutOfMemoryError err) {
			buffer = null;
			log.error("Out of memory error occured, cannot allocate direct buffer! - " + err.toString(), FileLogger.ZONE_T);
		}		
		return buffer;
	}
	
	/**
	 * Reads the bytes buf[count] through buf[count + index - 1], starting from the highest
	 * address. With index 2, count 0 and bytes 0x12, 0x34, v becomes 0x34 and then 0x3412.
	 */
	public static final int readBigEndianInt(byte[] buf, int index, int count) {
		int i = 0;
		int v = 0;
		for (i = 0; i < index; i++) {
			v = ((v << 8) | (0xff & buf[count + index - 1 - i]));
		}
		return v;
	}
	
	/**
	 * Stores the lowest byte first: 0x12345678 is written as 78 56 34 12.
	 */
	public static final void writeLittleEndianInt(byte[] buf, int offset, int val) {
		buf[offset + 0] = (byte)(val & 0x000000ff);
		buf[offset + 1] = (byte)((val & 0x0000ff00) >>> 8);
		buf[offset + 2] = (byte)((val & 0x00ff0000) >>> 16);
		buf[offset + 3] = (byte)((val & 0xff000000) >>> 24);
	}
	
	/**
	 * Reads from cmp's position and writes at raw's position, using absolute raw indices for
	 * back-references. Returns raw.position() when input or output runs out, and 0 when a run
	 * would pass rawEnd or point before index 0. Decoding stops as soon as the input cursor
	 * reaches cmpEnd after any read.
	 */
	public static final int decompressRleFromBuffer(ByteBuffer cmp, int cmpCount, ByteBuffer raw, int rawCount)
	{
        int opcode, ofs, len, loc;
        int cmpEnd = cmpCount + cmp.position();
        int rawEnd = rawCount + raw.position();
        byte i=0;
        for(;;) {
            try {
                i=cmp.get();
            } catch(BufferUnderflowException e) {
                return raw.position();
            }
            opcode = 0xff & i;
            if (cmp.position() >= cmpEnd)
                return raw.position();
            
            // Opcode 0..31 copies opcode + 1 literal bytes, so 31 gives 32.
            if (opcode < 32) {
                /* uncompressed code, 1..32 raw bytes follow literally */
                len = ++opcode;
                if (raw.position() + len > rawEnd)
                    return 0;
                if (cmp.position() + len > cmpEnd)
                    return raw.position();

                do {i=cmp.get();raw.put(i);} while (--len != 0 && cmp.position() < cmpEnd);
                if (cmp.position() >= cmpEnd)
                    return raw.position();
            } else {
                /* compressed opcode */

                /* top three opcode bits are the repeat length */
                len = opcode >> 5;

                /* bottom five bits are high offset bits */
                ofs = (raw.position() - ((opcode & 31) << 8)) - 1;

                /* extension to repeat length? */
                if (len == 7) {
                    len += 0xff & cmp.get();
                    if (cmp.position() >= cmpEnd)
                        return raw.position();
                }

                /* low byte of offset */
                ofs -= 0xff & cmp.get();
                if (cmp.position() >= cmpEnd)
                    return raw.position();    

                // A back-reference always writes len + 2 bytes. Opcode 0x41 with low byte 5 gives
                // len 2 and ofs = pos - 256 - 1 - 5 = pos - 262, then copies 4 bytes.
                if (raw.position() + len + 2 > rawEnd)
                    return 0;

                if (ofs < 0) /* Buffer under-run */
                    return 0;

                loc=ofs;          /* copy the repeat pattern to the current position */
                raw.put(raw.get(loc++));
                raw.put(raw.get(loc++));
                // Copying one byte at a time lets the source overlap the output, so distance 1
                // repeats the last byte len + 2 times.
                do {raw.put(raw.get(loc++));} while (--len != 0);
            }
            if (raw.position() >= rawEnd || cmp.position() >= cmpEnd)
                return raw.position();
        }
	}
	
	/**
	 * clear() resets position and limit to the full buffer without erasing data. The method reads
	 * up to size 16-bit chars at absolute offsets in the buffer's byte order and stops early at a
	 * zero char. A size of 0 or less returns "".
	 */
	public static final String readString16(ByteBuffer buf, int offset, int size) {
		buf.clear();
		
		String ret = "";
		
		if(size <= 0)
			return ret;
		
		char c;
		for(int i = offset, len = offset + size*2; i < len; i += 2) {
			c = (char)buf.getShort(i);
			if((int)c == 0)
				break;
			ret += c;
		}
		return ret;
	}

    /**
     * Same format as decompressRleFromBuffer on arrays. It returns the absolute dst index reached,
     * which includes dst_offset. It returns 0 on output overflow, back-reference under-run, or a
     * literal run longer than the remaining input.
     */
    public static final int decompressRleInto(byte[] cmp, int cmp_offset, int cmpCount, byte[] dst, int dst_offset, int rawCount)
    {
        int opcode, ofs, len, loc;
        int rawIdx = dst_offset;
        int cmpEnd = cmpCount + cmp_offset;
        int rawEnd = rawCount + dst_offset;
        for(;;) {
            opcode = 0xff & cmp[cmp_offset++];/* grab opcode */
            if (cmp_offset >= cmpEnd)
                return rawIdx;

            if (opcode < 32)
            {
                len = ++opcode;
                if (rawIdx + len > rawEnd)
                    return 0;
                if (cmp_offset + len > cmpEnd)
                    return 0;

                do
                {
                    dst[rawIdx++] = cmp[cmp_offset++];
                }
                while (--len != 0 && cmp_offset < cmpEnd);
                if (cmp_offset >= cmpEnd)
                    return rawIdx;

            }
            else
            {
                len = opcode >> 5;
                ofs = (rawIdx - ((opcode & 31) << 8)) - 1;

                if (len == 7)
                {
                    len += 0xff & cmp[cmp_offset++];
                    if (cmp_offset >= cmpEnd)
                        return rawIdx;
                }


                ofs -= 0xff & cmp[cmp_offset++];
                if (cmp_offset >= cmpEnd)
                    return rawIdx;


                if (rawIdx + len + 2 > rawEnd)
                    return 0;

                if (ofs < 0) /* Buffer under-run */
                    return 0;

                loc = ofs;          /* copy the repeat pattern to the current position */
                dst[rawIdx++] = dst[loc++];
                dst[rawIdx++] = dst[loc++];
                do
                {
                    dst[rawIdx++] = dst[loc++];
                }
                while (--len != 0);
            }
            if (rawIdx >= rawEnd || cmp_offset >= cmpEnd)
                return rawIdx;
        }
    }

    /**
     * Starts writing at index 0, so the result is the number of bytes produced, or 0 on failure.
     */
    public static final int decompressRle(byte[] cmp, int cmp_offset, int cmpCount, byte[] raw, int rawCount)
    {
        return decompressRleInto(cmp, cmp_offset, cmpCount, raw, 0, rawCount);
    }

    /**
     * Direct buffer of 4 bytes per int in native order, rewound so reads start at element 0.
     */
    public static IntBuffer toIntBuffer(int[] data) {
        ByteBuffer bb = ByteBuffer.allocateDirect(data.length * 4);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer ib = bb.asIntBuffer();
        ib.put(data);
        ib.position(0);
        return ib;
    }

    public static ShortBuffer toShortBuffer(short[] data) {
        ByteBuffer bb = ByteBuffer.allocateDirect(data.length * 2);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer b = bb.asShortBuffer();
        b.put(data);
        b.position(0);
        return b;
    }

    /**
     * A null context yields "". Otherwise the reconstructed local date pattern is used, and any
     * failure falls back to the system date format; the system time format is appended after a
     * space.
     */
    public static String formatDateTime(Date dateTime, Context context) {
        String date = null;
        if (context == null) {
            return "";
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(getLocalDatePattern(context, dateTime));
            date = formatter.format(dateTime);
        } catch (Exception ex) {
            // in weird cases we cannot format the date,
            // then we show the standard format.
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
            date = dateFormat.format(dateTime);
        }
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        return date + " " + timeFormat.format(dateTime);
    }

    public static synchronized String sanitizeFileName(String name) {
        // reserved chars that are not appropriate in file names, even when being percent escaped
        // (sorted ascending for the binary search)
        char [] reserved = {0x20, 0x22, 0x25, 0x26, 0x2a, 0x2f, 0x3a, 0x3c, 0x3e, 0x3f, 0x5c, 0x7c};
        sanitizeBuffer.delete(0, sanitizeBuffer.length());

        for (int i = 0; i < name.length(); i++) {
            // char is reserved, so it is escaped with &
            if (Arrays.binarySearch(reserved, name.charAt(i)) >= 0) {
                // %C prints code point 0x26 and %X the byte at the same index of name.getBytes()
                // in uppercase hex. Byte and char indices line up only while every earlier
                // character encodes to one byte, so a reserved char with code 0x3a becomes "&3A".
                sanitizeBuffer.append(String.format("%C%X", 0x26, name.getBytes()[i]));
            } // accepted char
            else {
                sanitizeBuffer.append(name.charAt(i));
            }
        }
        return sanitizeBuffer.toString();
    }
	
	/**
	 * Decrements the count unconditionally, so it stays meaningful only for buffers from
	 * allocateBuffer.
	 */
	public static void freeBuffer(ByteBuffer buffer) {
		NativeInterface.freeDirect(buffer);
		allocatedCount--;
	}
	
	public static int getAllocatedCount() {
		return allocatedCount;
	}

	/**
	 * Inflates into out from index 0 until leftlen bytes are produced or inflate returns 0 (more
	 * input needed, finished, or dictionary needed). Corrupt data is logged, and the bytes
	 * produced so far are still returned. end() releases the native zlib state in every case.
	 */
	public static int unzip(byte in[], int offset, int inlen, byte out[], int leftlen) {
		int dstpos = 0;
		Inflater decompresser = new Inflater();
		try {
			decompresser.setInput(in, offset, inlen);
			while (leftlen > 0) {
				int result = decompresser.inflate(out, dstpos, leftlen);
				leftlen -= result;
				dstpos += result;
				if(result == 0) {
					break;
				}
			}
		}
		catch(DataFormatException e) {
			log.error("DataFormatException in Util.unzip! stack="
					+ "\n"
					+ e.toString(), FileLogger.defaultZones);
		}
		finally {
			decompresser.end();
		}

		return dstpos;
	}

	/**
	 * Reuses a one-element array for each query, and attributes whose query fails are left out.
	 * The single line is logged at DEBUG, so it appears only with debug or verbose logging on.
	 */
	public static void logEglConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
		int attrs[] = new int[1];
		StringBuffer buffer = new StringBuffer();
		if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, attrs)) {
			buffer.append(" ConfigID:" + attrs[0]);
		}
		if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, attrs)) {
			buffer.append(" R:" + attrs[0]);
		}
		if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, attrs)) {
			buffer.append(" G:" + attrs[0]);
		}
		if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, attrs)) {
			buffer.append(" B:" + attrs[0]);
		}
		if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, attrs)) {
			buffer.append(" A:" + attrs[0]);
		}
		if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, attrs)) {
			buffer.append(" Depth:" + attrs[0]);
		}
		if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, attrs)) {
			buffer.append(" Stencil:" + attrs[0]);
		}
		if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_SURFACE_TYPE, attrs)) {
			buffer.append(" Supported surfaces: " + 
					((attrs[0]&EGL10.EGL_WINDOW_BIT) != 0 ? "WINDOW " : "") +
					((attrs[0]&EGL10.EGL_PBUFFER_BIT) != 0 ? "PBUFFER " : "") +
					((attrs[0]&EGL10.EGL_PIXMAP_BIT) != 0 ? "PIXMAP " : "") +
					"("+attrs[0]+")");
		}
		if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_CAVEAT, attrs)) {
			buffer.append(" Caveats: " +
					(attrs[0] == EGL10.EGL_NONE ? "NONE" :
						(attrs[0] == EGL10.EGL_SLOW_CONFIG ? "SLOW_CONFIG" :
							(attrs[0] == EGL10.EGL_NON_CONFORMANT_CONFIG ? "NON_CONFORMANT" : "?")
						)
					) + " ("+attrs[0]+")");
		}
		if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, attrs)) {
			buffer.append(" bit depth:" + attrs[0]);
		}

		log.debug(buffer.toString(), FileLogger.ZONE_S);
	}
}
