package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Set;

import app.controller.MainController;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Class to store and handle FMContextParam information
 * 
 */
public class FmContextParams implements Parcelable
{
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("FMContextParams");
	
	/** Contains FMContextParam information */
	private HashMap<String,String> params = null;
	
	/**
	 * Creates new FMContextParams instance.
	 */
	private FmContextParams(Parcel in)
	{
		// Reads the count first, then key/value pairs, in the order writeToParcel writes them. A
		// failing entry drops it and all following entries.
		int size = in.readInt();
    	for (int i = 0; i < size; ++i)
    	{
    		try
    		{
        		this.addFMParam(in.readString(), in.readString());
    		}
    		catch (Exception e)
    		{
    			log.error(e.toString(), FileLogger.WARNING);
    			break;
    		}
    	}
	}

	/**
	 * Creates new FMContextParams instance.
	 * @param params FMContextParams
	 */
	public FmContextParams(HashMap<String,String> params)
	{
		// The caller's map is kept rather than copied, so the defaults added here also appear in
		// it.
		this.params = params;
		if (this.params == null)
			this.params = new HashMap<String,String>();
		
		// These defaults always replace a caller value stored under the exact or lower-case key.
		// They are stored under the lower-case key unless the exact key already exists.
		this.addFMParam("Brand", "MiviLin");
		this.addFMParam("PRODUCTNAME", "Ignition");
		this.addFMParam("HostOS", "Android");
		this.addFMParam("Lang", MainController.getInstance().getLocalizationHandler().getLanguage());
	}

	/**
	 * Appending FMContextParams instance
	 * @param p FMContextParams to append
	 */
	public void addAll(FmContextParams p)
	{
		if (this.params == null)
			this.params = new HashMap<String,String>();
		// Keys are copied as stored, without lower-casing.
		this.params.putAll( p.getAllParamsAsHashMap() );
	}

	/**
	 * Add a FMParam to the params hash.
	 * @param key
	 * @param value
	 */
	public void addFMParam(final String key, final String value)
	{
		if (this.params == null)
			this.params = new HashMap<String,String>();
		
		// A key that already exists exactly keeps its spelling. Otherwise the key is stored
		// lower-cased.
		if (this.params.containsKey(key))
			this.params.put(key, value);
		else
			this.params.put(key.toLowerCase(), value);
	}
	
	/**
	 * Check a FM param based on its key
	 * @param key
	 * @return Boolean
	 */
	protected boolean getBoolean(String key)
	{
		String value = null;
		if (this.params.containsKey(key.toLowerCase()))
		{
			value = this.params.get(key.toLowerCase());
		}
		else if (this.params.containsKey(key))
		{
			value = this.params.get(key);
		}

		if (value != null)
		{
			// "", "0" and "false" in any case give false. Any other value, such as "no", gives
			// true.
			if (value.length() < 1 || value.equals("0") || value.equalsIgnoreCase("false"))
				return false;
			else
				return true;
		}
		else
			return false;
	}
	
	/**
	 * Get a FM param based on its key
	 * @param key
	 * @return Integer
	 */
	protected int getInt(String key)
	{
		String value = null;
		if (this.params.containsKey(key.toLowerCase()))
		{
			value = this.params.get(key.toLowerCase());
		}
		else if (this.params.containsKey(key))
		{
			value = this.params.get(key);
		}

		if (value != null)
		{
			try
			{
				// A non-numeric value returns 0, the same as a missing key.
				return Integer.valueOf(value).intValue();
			}
			catch (NumberFormatException nfe)
			{
			}
		}
		return 0;
	}
	
	/**
	 * Clean params hash
	 */
	public void clear()
	{
		if (this.params != null)
			this.params.clear();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Dumps the FM information into the node log.
	 */
	public void dump()
	{
		if (this.params != null)
		{
			for (String key : this.params.keySet())
			{
				String value = this.params.get(key);
				log.debug("FMParam: " + key + " = " + value, FileLogger.WARNING);
			}
		}
	}
	
	/**
	 * Get all FM Params in HashMap format.
	 * @return HashMap of all FMparams.
	 */
	public HashMap<String,String> getAllParamsAsHashMap()
	{
		return this.params;
	}
    
    public String getBrand() {
    	return getString("Brand");
    }

    public String getCopyright() {
    	String copyright = getString("COPYRIGHT");
        // "a\r\nb" becomes "a b": CR is removed and LF becomes a space.
        copyright = copyright.replace("\n", " ").replace("\r", "");
        return copyright;
    }

    public String getHostLang() {
    	String lang = getString("Lang");
    	// Only exactly "en" maps to empty, since the comparison is case-sensitive.
    	if (lang.equals("en")) {
    		lang = "";
    	}
    	return lang;
    }

    public String getHostOS() {
        return getString("HostOS");
    }
    
    public String getParamByKey ( String key ) {
    	// Looks up only the lower-case key.
    	return this.params.get(key.toLowerCase());
    }
    
    public String getProductName() {
    	return getString("PRODUCTNAME");
    }
    

    /**
	 * Get a FM param based on its key
	 * @param key
	 * @return Long
	 */
	protected long getLong(String key)
	{
		String value = null;
		if (this.params.containsKey(key.toLowerCase()))
		{
			value = this.params.get(key.toLowerCase());
		}
		else if (this.params.containsKey(key))
		{
			value = this.params.get(key);
		}

		long result = 0;
		if (value != null)
		{
			try
			{
				result = Long.valueOf(value).longValue();
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		return result;
	}
	
	protected String getString(String key)
	{
		String str = "";
		if (this.params.containsKey(key.toLowerCase()))
		{
			str = this.params.get(key.toLowerCase());
		}
		else if (this.params.containsKey(key))
		{
			str = this.params.get(key);
		}

		// A key mapped to null reads as "".
		return ((str == null) ? "" : str);
	}
	
	@Override
	/**
	 * Write FMParams to Parcel interface.
	 * @param dest
	 * @param flags
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		// The count and the key/value order must match the Parcel constructor.
		Set<String> keys = this.params.keySet();
		dest.writeInt(this.params.size());
		for (String key : keys)
		{
			dest.writeString(key);
			dest.writeString(this.params.get(key));
		}
	}

	public static final Parcelable.Creator<FmContextParams> CREATOR = new Parcelable.Creator<FmContextParams>()
	{
		@Override
		public FmContextParams createFromParcel(Parcel in)
		{
			return new FmContextParams( in );
		}

		@Override
		public FmContextParams[] newArray(int size)
		{
			return new FmContextParams[size];
		}
	};
}
