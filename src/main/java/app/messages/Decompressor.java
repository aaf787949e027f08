/*
 * Reads zero-terminated UTF-8 strings from a ByteBuffer and expands a byte-oriented LZ stream made
 * of literal runs and back-references. decompressInto copies the remaining input into an array,
 * decodes it with decodeLz into an output array of the given size, then writes that whole array
 * into the target buffer.
 */
package app.messages;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Decompression and string reading for the messages resource.
 */
public class Decompressor
{
    /**
     * Consumes bytes up to and including the zero terminator and leaves the buffer just past it;
     * without a terminator, ByteBuffer.get throws BufferUnderflowException.
     */
    public static String readString(ByteBuffer byteBuffer)
    {
        String out = "";

        // Accumulate the bytes up to the terminating zero and build the String "out" at the end.
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();

        byte b = 0;
        while ((b = byteBuffer.get()) != 0)
        {
            byteArrayStream.write(b);
        }

        try
        {
            out = byteArrayStream.toString("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * The whole output array goes into `to` even if fewer bytes were decoded, so `to` needs that
     * much room; the result is the decoded count, or 0 on a bounds failure.
     */
    public static int decompressInto(ByteBuffer from, ByteBuffer to, int compressedSize)
    {
        int len = from.remaining();
        byte [] fromArray = new byte[len];
        byte [] toArray = new byte[compressedSize];
        
        from.get(fromArray);
        
        int res = decompress(fromArray, 0, len, toArray, compressedSize);
        to.put(toArray);
        return res;
    }
    
    public static int decompress(byte from[], int fromIndex, int fromSize, byte to[], int toSize)
    {
        return decodeLz(from, fromIndex, fromSize, to, 0, toSize);
    }

    /**
     * Returns the output index reached, or 0 when a literal run or back-reference would overrun a
     * buffer or point before the output start.
     */
    public static int decodeLz(byte from[], int fromIndex, int fromSize, byte to[], int toIndex, int toSize)
    {
        int fromIndexSize = fromIndex + fromSize;
        int toIndexSize = toIndex + toSize;

        do
        {
            int ctrl = from[fromIndex++] & 0xff;
            // A control byte that is the last input byte ends decoding unused.
            if (fromIndex >= fromIndexSize)
            {
                break;
            }

            // Values 0 to 31 mean a literal run of ctrl + 1 bytes; for example, 0x02 copies the
            // next 3 input bytes.
            if (ctrl < 32)
            {
                // directly copy literal bytes from input buffer
                ctrl++;
                if (toIndex + ctrl > toIndexSize)
                {
                    return 0;
                }
                if (fromIndex + ctrl > fromIndexSize)
                {
                    return 0;
                }
                do
                {
                    to[toIndex++] = from[fromIndex++];
                } while (--ctrl != 0 && fromIndex < fromIndexSize);
                if (fromIndex < fromIndexSize)
                {
                    continue;
                }
                break;
            }
            else
            {
                // The top three bits give the length and the low five bits the high part of the
                // distance. For example, ctrl 0x20 followed by 0x03 gives len 1 and ofs = toIndex
                // - 0 - 1 - 3 = toIndex - 4, and the copy writes len + 2 = 3 bytes.
                int len = ctrl >> 5;
                int ofs = toIndex - ((ctrl & 0x1f) << 8) - 1;

                // A length field of 7 is extended by the next byte, so the length can reach 7 +
                // 255.
                if (len == 7)
                {
                    int len2 = from[fromIndex++] & 0xff;
                    len += len2;
                    if (fromIndex >= fromIndexSize)
                    {
                        break;
                    }
                }

                ofs -= from[fromIndex++] & 0xff;
                if (fromIndex > fromIndexSize)
                {
                    break;
                }
                if (toIndex + len + 2 > toIndexSize)
                {
                    return 0;
                }
                if (ofs < 0)
                {
                    return 0;
                }

                // copy previously decoded bytes
                to[toIndex++] = to[ofs++];
                // Copying one byte at a time lets a back-reference overlap its own output, so a
                // distance of 1 repeats the previous byte len + 2 times.
                to[toIndex++] = to[ofs++];
                do
                {
                    to[toIndex++] = to[ofs++];
                } while (--len != 0);
            }
        } while (toIndex < toIndexSize && fromIndex < fromIndexSize);

        return toIndex;
    }
    
}
