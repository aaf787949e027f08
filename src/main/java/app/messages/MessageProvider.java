/*
 * Loads the bundled messages resource and builds one merged string table for a language. The
 * resource begins with a little-endian int giving the decoded size, followed by compressed data.
 * The decoded data holds a table count, that many zero-terminated table names, an unnamed default
 * table, then one table per name. Each default string is replaced by the first non-empty string at
 * the same index among tables whose names match the candidate keys, tried in a fixed priority
 * order, and then escape markers are rewritten.
 */
package app.messages;

import android.content.res.Resources;

import com.mivilin.ignition.android.util.FileLogger;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageProvider
{
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("MessageProvider");

    /**
     * Merged table read by getString; filled in the constructor.
     */
    private StringTable table;
    private String[]    strings;
    private String      name;

    /**
     * Pairs a lookup key with the stored table whose name equals it, or null if none does.
     */
    public class Candidate
    {
        public String key;
        public StringTable table;

        // Constructor
        Candidate(String key)
        {
            this.key = key;
            table = null;
        }

    }

    public MessageProvider(String language, String country, String productName, Resources res, int messagesRaw)
    {
        log.trace("IGNAMessages(" + language + "," + country + "," + productName + ")", FileLogger.ZONE_T + FileLogger.ZONE_W);

        this.name = language;

        // reading file
        InputStream is = null;
        try
        {
            is = res.openRawResource(messagesRaw);

            // The buffer is sized from available(), so that call must report the full resource
            // length; reading more bytes than that makes put throw, and the catch below logs it.
            ByteBuffer byteBuffer = ByteBuffer.allocate(is.available());
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            
            int a = 0;
            while ((a = is.read()) != -1)
            {
                // cast to byte to have a signed value
                byteBuffer.put((byte) a);
            }
            ((Buffer) byteBuffer).position(0);
            
            // This leading int is used as the size of the decompressed output.
            int compressedSize = byteBuffer.getInt();
            ByteBuffer uncompressed = ByteBuffer.allocate(compressedSize);
            uncompressed.order(ByteOrder.LITTLE_ENDIAN);
            Decompressor.decompressInto(byteBuffer, uncompressed, compressedSize);
            ((Buffer) uncompressed).position(0);

            // Number of named tables; the names read next are in the same order as the tables that
            // follow the default one.
            int size = uncompressed.getInt();
            StringTable stringTables[] = new StringTable[size];

            this.strings = new String[size];
            for (int ix = 0; ix < size; ix++)
            {
                this.strings[ix] = Decompressor.readString(uncompressed);
            }

            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.indexOf("win") > -1)
            {
                osName = "windows";
            }
            else if (osName.indexOf("lnx") > -1)
            {
                osName = "linux";
            }
            else if (osName.indexOf("mac") > -1)
            {
                osName = "maxosx";
            }

            // A country of "ra" is treated as no country.
            if (country.equalsIgnoreCase("ra"))
            {
                country = "";
            }
            
            // For example, with language "de", country "" and osName "linux", the keys are
            // "de.linux.", "linux.", "de.", "", "linux.de", "linux" and "de"; earlier keys win in
            // fillFromCandidates.
            Candidate[] searchOrder =
            {
                    // Try from most specialized to less: language + OS + country, then OS + country, then language + country, so on.
                    new Candidate(language + "." + osName + "." + country),
                    new Candidate(osName + "." + country),
                    new Candidate(language + "." + country),
                    new Candidate(country),
                    new Candidate(osName + "." + language),
                    new Candidate(osName),
                    new Candidate(language), };

            // bundle
            this.table = new StringTable(uncompressed); // has no name, not relevant
            // The default table is read first, then each named table in header order, each
            // advancing the buffer position, so this order must match the resource layout; if two
            // tables share a name, the later one is bound to the candidate.
            for (int ix = 0; ix < size; ix++)
            {
                stringTables[ix] = new StringTable(uncompressed, this.strings[ix]);

                // Look for matching candidates
                for (int i2 = 0; i2 < searchOrder.length; i2++)
                {
                    if (stringTables[ix].getName().equals(searchOrder[i2].key))
                    {
                        searchOrder[i2].table = stringTables[ix];
                    }
                }

            }
            // Overwrites the default strings in place, so each id keeps its meaning across
            // languages.
            this.table.fillFromCandidates(searchOrder);
            
            // Search and replace from the loaded text
            this.table.replaceInAll("\\\\ ", " "); // remove the added whitespace space
            // The patterns are regexes. This one matches a literal backslash, n, backslash, n,
            // dollar sign and e; it must run before the next step turns each backslash-n into a
            // newline, or the marker would no longer match.
            this.table.replaceInAll("\\\\n\\\\n\\$e", ""); // remove double \n followed by end
            this.table.replaceInAll("\\\\n", "\n"); // add the \n
            // LocalizationHelper passes "", so the placeholder is simply removed.
            this.table.replaceInAll("%PRODUCTNAME", productName);

        }
        catch (Exception e)
        {
            // On any failure the provider is left partly built; getString may then throw, and
            // LocalizationHelper turns that into an empty message.
            log.error(e.toString(), FileLogger.ZONE_T + FileLogger.ZONE_W);
            e.printStackTrace();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception cet)
                {
                }
            }
        }

    }

    // ---------------------------------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------------------------------
    public String getName()
    {
        return name;
    }

    // ---------------------------------------------------------------------------------------------
    // Message detection
    // ---------------------------------------------------------------------------------------------
    public String getString(int id) throws Exception
    {
        // Throws for an id outside the merged table.
        return this.table.getString(id);
    }

    public String[] getStrings()
    {
        return strings;
    }
}
