/*
 * Plain mutable holder for negotiated sound stream parameters: channels, rate, format, geometry
 * and decoding bandwidth. Every field starts at 0 until its setter is called.
 */
package sound;

public class SoundParams
{
    private int channels;
    private int rate;
    private int format;
    private int geometry;
    private int decodingBandwidth;

    /**
     * Each getter returns the last value set, or 0 if that setter was never called.
     */
    public int getDecodingBandwidth()
    {
        return decodingBandwidth;
    }

    public int getChannels()
    {
        return channels;
    }

    public int getFormat()
    {
        return format;
    }

    public int getRate()
    {
        return rate;
    }

    public void setDecodingBandwidth(int decodingBandwidth)
    {
        this.decodingBandwidth = decodingBandwidth;
    }

    public void setGeometry(int geometry)
    {
        this.geometry = geometry;
    }

    public void setChannels(int channels)
    {
        this.channels = channels;
    }

    public void setFormat(int format)
    {
        this.format = format;
    }

    public void setRate(int rate)
    {
        this.rate = rate;
    }
}
