package app.messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A named list of strings read from a ByteBuffer.
 */
class StringTable
{
    private ArrayList<String> strings;
    private String            name;

    /**
     * Create a default StringTable from a ByteBuffer
     */
    public StringTable(ByteBuffer byteBuffer)
    {
        this(byteBuffer, "");
    }

    /**
     * Create a StringTable from a ByteBuffer and name it.
     */
    public StringTable(ByteBuffer byteBuffer, String name)
    {
        // leading int is skipped
        byteBuffer.getInt();
        // Layout: one skipped int, an int count, then count zero-terminated strings. The buffer is
        // left just after the last string, so tables can be read back to back.
        int stringCount = byteBuffer.getInt();

        strings = new ArrayList<String>(stringCount);
        for (int i = 0; i < stringCount; i++)
        {
            strings.add(i, Decompressor.readString(byteBuffer));
        }

        this.name = name;
    }

    public String getString(int id) throws Exception
    {
        // Valid ids run from 0 to size - 1.
        if (id < 0 || id >= strings.size())
        {
            throw new Exception("DEBUG! Invalid string resource identifier - " + id + "!");
        }

        return strings.get(id);
    }

    /**
     * Replace each string with the first non-empty one found in the candidates, in priority order.
     */
    public void fillFromCandidates(MessageProvider.Candidate[] candidates)
    {
        String found = null;
        // Index i in each candidate table is taken as the same message as index i here. The first
        // candidate in array order with a non-empty string wins; otherwise the current string is
        // kept.
        for (int i = 0; i < strings.size(); i++)
        {
            for (int a = 0; a < candidates.length; a++)
            {
                if (candidates[a].table != null)
                {
                    // Reset per lookup: a candidate that lacks index i (getString throws) must not
                    // reuse the string of an earlier candidate or index.
                    found = "";
                    try
                    {
                        found = candidates[a].table.getString(i);
                    }
                    catch (Exception e)
                    {
                    }

                    if (found.length() > 0)
                    {
                        // Found: do not continue
                        strings.set(i, found);
                        break;
                    }
                }
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public void replaceInAll(String from, String to)
    {
        for (int i = 0; i < strings.size(); i++)
        {
            // from is a regular expression and to is a replacement pattern, so '$' and '\' in to
            // have special meaning.
            strings.set(i, strings.get(i).replaceAll(from, to));
        }
    }
}
