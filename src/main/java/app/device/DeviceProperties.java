package app.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import app.controller.MainController;
import app.errors.ErrorCodes;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * DeviceProperties
 *
 * Retrieve all device properties and expose them to public interface.
 *
 */
public class DeviceProperties
{
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("DeviceProperties");

	// Defines timeout in reading an output from a process
	private static int maxOutputBytes = 4096; //max 4096 bytes of data
	/**
	 * Both limits apply to each /system/bin/cat read loop below.
	 */
	private static int maxReadMillis = 2000; //max 2000 ms of data

    /** Singleton instance */
    private static DeviceProperties instance = null;

	/** OS Name */
    protected String osName;

	/** OS Version */
	protected String osVersion;

    /** Android API Level */
    protected int apiLevel;

    /** Device RAM (in MBs) */
    protected static int ramMb = -1;

    /** Internal device storage (in MBs) */
    protected static int internalStorageMb = -1;

    /** External device storage (in MBs) */
    protected static int externalStorageMb = -1;

	/** Total device storage (in MBs) */
	protected int totalStorageMb;

	/** Android build fingerprint */
	protected String fingerprint;

	/** Manufacturer string */
	protected String manufacturer;

	/** Brand string */
	protected String brand;

	/** Model string */
	protected String model;
	
	/** Device Serial number */
    protected String serial;

	/** Device Wifi MAC address */
    protected static String wifiMac = "";
	
	/** Generated device name, based on model and serial number or Wifi MAC */
    protected String deviceName;
	
	/** Carrier / Operator name */
    protected String carrierName;

    /** MCC/MNC */
    protected String mccMnc;
    
    /** CPU frequency in MHz */
    protected static String cpuFreqMhz = "";
        
    /** Initialized? */
    private boolean initialized = false;

    /** Codecs already checked? */
    private static boolean codecsChecked = false;

    /**
     * Filled once by detectCodecs with the first codec per type that offers a color format listed
     * in ErrorCodes.codecProfileList. The codec stays null when none matches. The color format can
     * stay -1 even when a codec is set.
     */
    public static MediaCodecInfo vp8Codec = null;
    public static int vp8ColorFormat = -1;
    public static MediaCodecInfo vp9Codec = null;
    public static int vp9ColorFormat = -1;

    /**
     * Creates a new instance.
     */
    private DeviceProperties()
    {
    	// Leave empty by intention
    }

	/**
	 * Triggers codec detection on the first call, and later calls reuse the cached result.
	 */
	public static final boolean isVp9Supported()
	{
		//Check for VP8/VP9 codec
		detectCodecs();
		return (DeviceProperties.vp9Codec != null);
	}

	/**
     * Returns the device serial number. If it is not able to obtain the 
     * serial, an empty string is returned.
     * 
     * @return Serial number or empty string.
     */
    private String readSerial()
	{
		// collectProperties calls length() on this value, so it must not be null.
		return Build.SERIAL;
	}
    
	/**
	 * Sends the collected device properties.
	 * @param time_date_utc 
	 */
	public static void sendDeviceProperties(long time_date_utc)
	{
		// The preferences are cast to String, so a stored value of another type throws
		// ClassCastException here.
		String login_state_device_id = (String)MainController.getInstance().getPreference("logindeviceid");
		String login_state_device_password = (String)MainController.getInstance().getPreference("logindevicepassword");
		// Arguments are positional. Getters return empty strings or 0 until collectProperties has
		// run with a non-null activity.
		MainController.getInstance().getIgnitionLib().setDeviceProperties(time_date_utc, 
				getOsName(),
				getApiLevel(),
				getDeviceName(),
				getModel(),
				getSerial(),
				getRamMb(),
				getTotalStorageMb(),
				getInternalStorageMb(),
				getExternalStorageMb(),
				getCpuFreq(),
				getWifiMac(),
				"",
				"",
				getCarrierName(),
				getMccMnc(),
				login_state_device_id,
				login_state_device_password
				);
	}

	private static String capitalize(String s)
	{
		// Upper-cases only the first character, for example "galaxy" becomes "Galaxy". An empty
		// string is returned unchanged, and null throws.
		return (s.length() > 0) ? new StringBuilder().append(s.substring(0, 1).toUpperCase()).append(s.length() > 1 ? s.substring(1) : "").toString() : s;
	}

    /**
     * Returns the Android API Level of the device.
     * @return Android API Level
     */
    public static int getApiLevel()
    {
		// Returns 0 until collectProperties has run with a non-null activity.
		return (getInstance().isInitialized()) ? getInstance().apiLevel : 0;
    }

    public static String getOsVersion()
    {
		return (getInstance().isInitialized()) ? getInstance().osVersion : "";
    }

	/**
	 * Synchronized and guarded by codecsChecked, so the codec list is scanned at most once per
	 * process. The flag is set before scanning, so later calls never rescan, even if this scan
	 * throws.
	 */
	private static final synchronized void detectCodecs() {
		if (!DeviceProperties.codecsChecked)
		{
			DeviceProperties.codecsChecked = true;
			MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
			for (MediaCodecInfo codecInfo: mediaCodecList.getCodecInfos())
			{
				for (String supportedType: codecInfo.getSupportedTypes())
				{
					if (DeviceProperties.vp8Codec == null || DeviceProperties.vp9Codec == null)
					{
						log.warning("Checking color format of codec with name: " + codecInfo.getName() + " (RCScreen 00)", FileLogger.ZONE_S);
					}
					// After a VP8 codec is chosen, later codecs are skipped for VP8. All color
					// formats of the chosen codec are still walked to pick the primary one.
					if (DeviceProperties.vp8Codec == null && supportedType.equalsIgnoreCase("video/x-vnd.on2.vp8"))
					{
						MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType("video/x-vnd.on2.vp8");
						int[] colorFormats = codecCapabilities.colorFormats;
						for (int i = 0; i < colorFormats.length; i++)
						{
							if (ErrorCodes.codecProfileList.contains(colorFormats[i]))
							{
								log.warning("This codec may be used for VP8: " + codecInfo.getName() + " with color format " + colorFormats[i] + " (RCScreen 00)", FileLogger.ZONE_S);
								DeviceProperties.vp8Codec = codecInfo;
								// Don't select this color format as main
								if (DeviceProperties.vp8ColorFormat == -1 && colorFormats[i] != 2135033992)
								{
									// The first listed format other than 2135033992 becomes the
									// primary. If that is the only listed format, the codec is
									// still selected but vp8ColorFormat stays -1.
									DeviceProperties.vp8ColorFormat = colorFormats[i];
								}
							}
						}
					}
					else if (DeviceProperties.vp9Codec == null && supportedType.equalsIgnoreCase("video/x-vnd.on2.vp9"))
					{
						MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType("video/x-vnd.on2.vp9");
						int[] colorFormats = codecCapabilities.colorFormats;
						for (int i = 0; i < colorFormats.length; i++)
						{
							if (ErrorCodes.codecProfileList.contains(colorFormats[i]))
							{
								log.warning("This codec may be used for VP9: " + codecInfo.getName() + " with color format " + colorFormats[i] + " (RCScreen 00)", FileLogger.ZONE_S);
								DeviceProperties.vp9Codec = codecInfo;
								// Don't select this color format as main
								if (DeviceProperties.vp9ColorFormat == -1 && colorFormats[i] != 2135033992)
								{
									// Same rule as for VP8: the codec can be selected while
									// vp9ColorFormat stays -1.
									DeviceProperties.vp9ColorFormat = colorFormats[i];
								}
							}
						}
					}
				}
			}
			
			if (DeviceProperties.vp8Codec != null)
			{
				log.warning("VP8 codec selected: " + DeviceProperties.vp8Codec.getName() + " with primary color format " + DeviceProperties.vp8ColorFormat + " (RCScreen 00)", FileLogger.ZONE_S);
			}
			if (DeviceProperties.vp9Codec != null)
			{
				log.warning("VP9 codec selected: " + DeviceProperties.vp9Codec.getName() + " with primary color format " + DeviceProperties.vp9ColorFormat + " (RCScreen 00)", FileLogger.ZONE_S);
			}
		}
	}

    /**
     * Returns the manufacturer. If it is not able to obtain the manufacturer,
     * an empty string is returned.
     *
     * @return Device manufacturer or empty string.
     */
    public static String getManufacturer()
    {
		return (getInstance().isInitialized()) ? getInstance().manufacturer.toUpperCase() : "";
    }

    /**
     * Returns the device display name made of the manufacturer and model details.
     * @return Display Name
     */
    public static String getDisplayName()
    {
   		// getManufacturer upper-cases and getModel capitalizes, so "samsung" and "sm-g960f" give
   		// "SAMSUNG Sm-g960f".
   		return (getInstance().isInitialized()) ? (getManufacturer() + " " + getModel()) : "";
    }

    /**
     * Returns the CPU Max. Frequency.
     * @return Frequency in MHz
     */
    public static String getCpuFreq()
    {
   		return (getInstance().isInitialized()) ? cpuFreqMhz : "";
    }

    /**
     * Returns the model. If it is not able to obtain the model, an empty 
     * string is returned.
     * 
     * @return Device model or empty string.
     */
    public static String getModel()
    {
		return (getInstance().isInitialized()) ? DeviceProperties.capitalize(getInstance().model) : "";
    }

    /**
     * Returns the device name. The device name is generated based on the
     * the device model and the serial number. If the device serial is not
     * available MAC address is considered instead of serial.
     * 
     * @return Device name.
     */
    public static String getDeviceName()
    {
		return (getInstance().isInitialized()) ? capitalize(getInstance().deviceName) : "";
    }

    /**
     * Returns the serial number.
     * @return serial
     */
    public static String getSerial()
    {
		return (getInstance().isInitialized()) ? getInstance().serial : "";
    }

	/**
	 * Returns the Wifi MAC.
	 * @return Wifi MAC
	 */
	public static String getWifiMac()
	{
		return (getInstance().isInitialized()) ? wifiMac : "";
	}

    /**
     * Returns singleton instance of {@link DeviceProperties}.
     * 
     * @return Singleton instance
     */
    public static DeviceProperties getInstance()
    {
        // Created on first use. collectProperties must still be called before the getters return
        // data.
        if (instance == null)
        {
            instance = new DeviceProperties();
        }
        return instance;
    }

    /**
     * Returns the MCC/MNC.
     * @return MCC/MNC
     */
    public static String getMccMnc()
    {
		return (getInstance().isInitialized()) ? getInstance().mccMnc : "";
    }
    
    /**
     * Returns the carrier name. If it is not able to obtain carrier, an empty 
     * string is returned.
     * 
     * @return Carrier name or empty string.
     */
    public static String getCarrierName()
    {
		return (getInstance().isInitialized()) ? getInstance().carrierName : "";
    }
        
    /**
     * Returns the OS name. If not initialized, an empty
     * string is returned.
     *
     * @return OS name or empty string.
     */
    public static String getOsName()
    {
		return (getInstance().isInitialized()) ? getInstance().osName : "";
    }
        
    /**
     * Returns the external storage size. If not initialized, an empty
     * string is returned.
     *
     * @return External Storage or empty string.
     */
    public static String getExternalStorageMb()
    {
		return (getInstance().isInitialized()) ? Integer.toString(externalStorageMb) : "";
    }
            
    /**
     * Returns the internal storage size. If not initialized, an empty
     * string is returned.
     *
     * @return Internal Storage or empty string.
     */
    public static String getInternalStorageMb()
    {
		return (getInstance().isInitialized()) ? Integer.toString(internalStorageMb) : "";
    }
            
    /**
     * Returns the RAM memory. If not initialized, an empty
     * string is returned.
     *
     * @return RAM Size or empty string.
     */
    public static String getRamMb()
    {
		return (getInstance().isInitialized()) ? Integer.toString(ramMb) : "";
    }
            
	/**
	 * Returns the total storage memory. If not initialized, an empty
	 * string is returned.
	 *
	 * @return Total Storage Size or empty string.
	 */
	public static String getTotalStorageMb()
	{
		return (getInstance().isInitialized()) ? Integer.toString(getInstance().totalStorageMb) : "";
	}

	/**
	 * Either call runs the one-time codec detection if it has not run yet.
	 */
	public static final boolean hasVp8OrVp9Codec()
	{
		return hasVp8Codec() || isVp9Supported();
	}

	/**
	 * True only when a selected VP8 or VP9 codec name starts, ignoring case, with one of
	 * ErrorCodes.hardwareCodecPrefixes.
	 */
	public static final boolean hasSupportedCodec()
	{
		if (hasVp8OrVp9Codec()) {
			for (int i = 0; i < ErrorCodes.hardwareCodecPrefixes.length; i++) {
				if ((DeviceProperties.vp8Codec != null) && !TextUtils.isEmpty(DeviceProperties.vp8Codec.getName()) &&
						(DeviceProperties.vp8Codec.getName().toLowerCase().startsWith(ErrorCodes.hardwareCodecPrefixes[i].toLowerCase()))) {
					return true;
				}
				if ((DeviceProperties.vp9Codec != null) && !TextUtils.isEmpty(DeviceProperties.vp9Codec.getName()) &&
						(DeviceProperties.vp9Codec.getName().toLowerCase().startsWith(ErrorCodes.hardwareCodecPrefixes[i].toLowerCase()))) {
					return true;
				}
			}
		}
		return false;
	}

	public static final boolean hasVp8Codec()
	{
		//Check for VP8 codec
		detectCodecs();
		return (DeviceProperties.vp8Codec != null);
	}

    /**
     * The method is used to save internal state hash. The state hash is based on
     * device properties used in logon response.
     */
    public void saveStateHash()
    {
        // Nothing is stored until collectProperties has run with a non-null activity.
        if (isInitialized())
        {
            String hash = computeStateHash();
            MainController.getInstance().setPreference("DevicePropertiesStateHash", hash);
        }
    }

    /**
     * The method is used to get new state hash.
     * @return The state hash
     */
    public String computeStateHash()
    {
        // Fields are appended without separators, and a null field appends "null". Brand, serial,
        // RAM and Wifi MAC are not part of the hash, so changes to them do not count as a state
        // change.
        String state = new StringBuilder()
            .append(osVersion)
            .append(totalStorageMb)
			.append(fingerprint)
            .append(manufacturer)
            .append(model)
            .append(cpuFreqMhz)
            .append(mccMnc)
            .toString();
        
        String hash;
        try
        {
            MessageDigest md;
            // Any exception gives an empty hash. That equals the empty default of
            // getStoredStateHash, so isStateChanged reports no change when nothing is stored.
            md = MessageDigest.getInstance("SHA256");
            md.update(state.getBytes());
            byte byteData[] = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++)
            {
                // Masking with 0xff keeps negative bytes from printing as ffffffxx.
                sb.append(Integer.toHexString(0xff & byteData[i]));
            }

            hash = sb.toString();
        }
        catch (Exception e)
        {
            log.error(e.toString(),
                    FileLogger.INFO);
            hash = "";
        }

        return hash;
    }

    /**
     * The method is used to get stored state hash.
     * @return The state hash
     */
    public String getStoredStateHash()
    {
        Object obj = MainController.getInstance().getPreference("DevicePropertiesStateHash");
        
        // A stored value that is not a String counts as no hash.
        if (obj != null && obj instanceof String)
        {
            return (String) obj;
        }
        else
        {
            return "";
        }
    }

    /**
     * Has state changed since last login?
     * @return The state of state hash
     */
    public boolean isStateChanged()
    {
        // An uninitialized instance never reports a change.
        if (!isInitialized())
        {
            return false;
        }

        String actualHash = computeStateHash();
        String storedHash = getStoredStateHash();

        boolean result = !actualHash.equals(storedHash);
        
        return result;
    }

	/**
     * 
     * Collects device properties
     * 
     * @param activity Activity object
     */
	public void collectProperties(Activity activity)
	{
		//
		// Check context
		//
		
		if (activity == null)
		{
			return;
		}
		
		// Set before any property is read, so the getters return partial values if a later step
		// throws out of this method.
		this.initialized = true;

		//
		// Retrieve OS name
		//

		this.osName = "Android OS";
		log.debug("System name: " + this.osName,
				FileLogger.ZONE_T + FileLogger.ZONE_U);


        //
        // Retrieve OS version
        //

        this.osVersion = android.os.Build.VERSION.RELEASE;
        log.debug("Android version: " + this.osVersion,
                FileLogger.ZONE_T + FileLogger.ZONE_U);


        //
        // Retrieve API Level
        //

        this.apiLevel = android.os.Build.VERSION.SDK_INT;
        log.debug("Android API level: " + this.apiLevel,
                FileLogger.ZONE_T + FileLogger.ZONE_U);

		//
		// Retrieve build fingerprint
		//

		this.fingerprint = android.os.Build.FINGERPRINT;
		log.debug("Device fingerprint: " + this.fingerprint,
				FileLogger.ZONE_T + FileLogger.ZONE_U);

            //
            // Retrieve manufacturer
            //
            
            this.manufacturer = android.os.Build.MANUFACTURER;
            log.debug("Device manufacturer (brand): " + this.manufacturer,
                    FileLogger.ZONE_T + FileLogger.ZONE_U);

            //
            // Retrieve brand
            //

            this.brand = android.os.Build.BRAND;
            log.debug("Device OEM brand: " + this.brand,
                    FileLogger.ZONE_T + FileLogger.ZONE_U);

            //
            // Retrieve model
            //

            this.model = android.os.Build.MODEL;
            // The match ignores case, and everything up to the end of the manufacturer text is
            // dropped. For example manufacturer "Samsung" with model "Samsung SM-G960F" gives
            // "SM-G960F".
            if (this.model.toLowerCase().contains(this.manufacturer.toLowerCase()))
            {
            	this.model = this.model.substring(this.model.toLowerCase().indexOf(this.manufacturer.toLowerCase()) + this.manufacturer.length()).trim();
            }
            
            log.debug("Device model: " + this.model,
                    FileLogger.ZONE_T + FileLogger.ZONE_U);

            //
            // Retrieve serial number
            //

            this.serial = readSerial();
            log.debug("Device serial: " + this.serial,
                    FileLogger.ZONE_T + FileLogger.ZONE_U);

			//
			// Retrieve total memory
			//
		
			if (ramMb == -1) {
				// Set to 0 before measuring, so this block never runs again in this process, even
				// if measuring fails.
				ramMb = 0;
				ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo ();
				am.getMemoryInfo(outInfo);
				// totalMem is in bytes. For example 3221225472 / 1048576 = 3072 MB.
				ramMb = (int)(outInfo.totalMem / (1024L * 1024L));

				if (ramMb <= 0) {
					java.lang.Process process = null;
					try {
						//The new method failed - let's read meminfo instead
						String[] arg = {"/system/bin/cat", "/proc/meminfo"};
						ProcessBuilder cmd = new ProcessBuilder(arg);
						process = cmd.start();
						InputStream in = process.getInputStream();
						byte[] re = new byte[1024];
						int outBytesTotal = 0;
						long startTime = System.currentTimeMillis();
						String outString = "";
						while (true) {
							int outBytes = in.read(re);
							boolean eof = outBytes == -1;
							if (!eof) {
								if (outBytes > 0) {
									outString += new String(re);
									outBytesTotal += outBytes;
								}
								// The stream stops after the first read that passes either limit.
								// The time limit is checked only after a read returns, so it does
								// not interrupt a blocking read.
								if (outBytesTotal > maxOutputBytes || (System.currentTimeMillis() - startTime) > maxReadMillis) {
									eof = true;
								}
							}
							if (eof) {
								break;
							}
						}
						in.close();
						//outString looks like this now:
						//MemTotal:        1440860 kB MemFree...
						int startPos = outString.toLowerCase().indexOf("memtotal:");
						if (startPos > -1) {
							outString = outString.substring(startPos);
						}
						// The limit of 3 keeps the whole rest of the output in the third chunk, so
						// only its start is checked for the unit.
						String[] chunks = outString.split("[ ]+", 3);
						if (chunks.length > 1) {
							ramMb = Integer.parseInt(chunks[1]);
						}
						// A value in megabytes is kept as parsed.
						if ((chunks.length > 2) && (chunks[2].toLowerCase().startsWith("kb"))) {
							ramMb = ramMb / 1024;
						}
					}
					catch (IOException e) {
						log.warning(e.toString(),
								FileLogger.ZONE_T + FileLogger.ZONE_U);
						// On IOException this is the Java heap size of this process, not device
						// RAM.
						ramMb = (int) (Runtime.getRuntime().totalMemory() / 1024 / 1024);
					}
					finally {
						if (process != null) {
							process.destroy();
						}
					}
				}
			}
            log.debug("Total RAM: " + ramMb + "MBs",
                    FileLogger.ZONE_T + FileLogger.ZONE_U);

            //
            // Retrieve internal and external storage
            //

			if (internalStorageMb == -1 || externalStorageMb == -1) {
				// Storage is measured once per process. Both values are reset to 0 first, so a
				// failure leaves 0 rather than -1 and the block does not repeat.
				internalStorageMb = 0;
				externalStorageMb = 0;
				try {
					StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
					long blockSize = stat.getBlockSize();
					// blockSize is a long, so the product is computed in long and does not
					// overflow int. For example 524288 blocks × 4096 bytes = 2048 MB.
					internalStorageMb = (int) (stat.getBlockCount() * blockSize / 1024 / 1024);
					boolean externalStorageAvailable = false;
					String state = Environment.getExternalStorageState();
					// A read-only mount counts as available storage.
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						externalStorageAvailable = true;
					} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
						externalStorageAvailable = true;
					}
					if (externalStorageAvailable) {
						stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
						blockSize = stat.getBlockSize();
						externalStorageMb = (int) (stat.getBlockCount() * blockSize / 1024 / 1024);
					}
				}
				catch(Exception ex)
				{
					log.warning(ex.toString(),
							FileLogger.ZONE_T + FileLogger.ZONE_U);
				}
			}
			// Recomputed on every call from the cached static sizes.
			this.totalStorageMb = internalStorageMb + externalStorageMb;
		    log.debug("Total storage: " + this.totalStorageMb + "MBs",
		    		FileLogger.ZONE_T + FileLogger.ZONE_U);
		    log.debug("Total internal storage: " + internalStorageMb + "MBs",
		    		FileLogger.ZONE_T + FileLogger.ZONE_U);
		    log.debug("Total extarnal storage: " + externalStorageMb + "MBs",
		    		FileLogger.ZONE_T + FileLogger.ZONE_U);
		    
		    //
		    // Retrieve CPU frequency
		    //

		    if (cpuFreqMhz == null || cpuFreqMhz.equals("")) {
				DeviceProperties.cpuFreqMhz = "";
				java.lang.Process process = null;
				try {
					String[] arg = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
					ProcessBuilder cmd = new ProcessBuilder(arg);
					process = cmd.start();
					InputStream in = process.getInputStream();
					byte[] re = new byte[1024];
					int outBytesTotal = 0;
					long startTime = System.currentTimeMillis();
					while (true) {
						int outBytes = in.read(re);
						boolean eof = outBytes == -1;
						if (!eof) {
							if (outBytes > 0) {
								DeviceProperties.cpuFreqMhz += new String(re);
								outBytesTotal += outBytes;
							}
							if (outBytesTotal > maxOutputBytes || (System.currentTimeMillis() - startTime) > maxReadMillis) {
								eof = true;
							}
						}
						if (eof) {
							break;
						}
					}
					in.close();
					//DeviceProperties.cpuFreqMhz is the given frequency in kHz
					//Sanity checking...
					DeviceProperties.cpuFreqMhz = DeviceProperties.cpuFreqMhz.trim();
					// Values longer than 8 characters are rejected. A non-numeric value ends in
					// the catch, also leaving it empty.
					if (DeviceProperties.cpuFreqMhz.length() <= 8) {
						int freq = Integer.parseInt(DeviceProperties.cpuFreqMhz);
						//Let's turn the freq what we have into MHz
						while (freq > 99000) {
							freq /= 1000;
						}
						DeviceProperties.cpuFreqMhz = Integer.toString(freq);
					} else {
						DeviceProperties.cpuFreqMhz = "";
					}
				}
				catch(Exception ex)
				{
					DeviceProperties.cpuFreqMhz = "";
					log.warning(ex.toString(),
							FileLogger.ZONE_T + FileLogger.ZONE_U);
				}
				finally
				{
					if (process != null) {
						process.destroy();
					}
				}
			}
		    log.debug("CPU freq: " + cpuFreqMhz + "MHz",
		    		FileLogger.ZONE_T + FileLogger.ZONE_U);

		    //
		    // Retrieve Wifi MAC
		    //

		    if (wifiMac == null || wifiMac.equals("")) {
				DeviceProperties.wifiMac = "";
				try {
					final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					DeviceProperties.wifiMac = wifiInfo.getMacAddress();
				} catch (Exception ex) {
					log.warning(ex.toString(),
							FileLogger.ZONE_T + FileLogger.ZONE_U);
				}
				//"02:00:00:00:00:00" is a placeholder, not the real address
				if (DeviceProperties.wifiMac == null || "02:00:00:00:00:00".equals(DeviceProperties.wifiMac)) {
					DeviceProperties.wifiMac = "";
				}
				log.debug("Wifi MAC is: " + wifiMac,
						FileLogger.ZONE_T + FileLogger.ZONE_U);
			}

            //
            // Retrieve Carrier name
            //
            
            this.carrierName = "";
			this.mccMnc = "";
            try
            {

                TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                this.carrierName = telManager.getNetworkOperatorName();
				this.mccMnc = telManager.getNetworkOperator();
				// Splits after the 3-digit MCC, for example "310260" becomes "310-260". Values of
				// 3 characters or fewer become empty.
				if ((this.mccMnc != null) && (this.mccMnc.length() > 3)) {
					//Split into MCC-MNC after the 3-digit MCC
					this.mccMnc = this.mccMnc.substring(0, 3) + "-" + this.mccMnc.substring(3);
				} else {
					this.mccMnc = "";
				}
            }
            catch (SecurityException ex)
            {
                log.warning(ex.toString(),
                        FileLogger.ZONE_T + FileLogger.ZONE_U);
            }
			catch(Exception ex)
			{
				log.warning(ex.toString(),
						FileLogger.ZONE_T + FileLogger.ZONE_U);
			}
            log.debug("Network provider (operator or carrier) name is: " + this.carrierName,
                    FileLogger.ZONE_T + FileLogger.ZONE_U);
			log.debug("Network MCC-MNC: " + this.mccMnc,
					FileLogger.ZONE_T + FileLogger.ZONE_U);

			this.deviceName = getDisplayName();

			//
            // Generate device (user friendly) name
            //

            if (this.serial.length() > 0)
        	{
        	    // The serial is preferred, and the Wifi MAC is used only when there is no serial.
        	    // When neither is present, the plain display name is kept.
        	    this.deviceName = this.deviceName + " (" + this.serial + ")"; 
        	}
        	else if (DeviceProperties.wifiMac.length() > 0)
        	{
        	    this.deviceName = this.deviceName + " (Wifi MAC: " + DeviceProperties.wifiMac + ")";
        	}

        	log.debug("Device name: " + this.deviceName,
                    FileLogger.ZONE_T + FileLogger.ZONE_U);

			// Convert the hex MAC address into a decimal number string
			if (DeviceProperties.wifiMac.indexOf(":") > -1) {
				try {
					DeviceProperties.wifiMac = DeviceProperties.wifiMac.replace(":", "");
					DeviceProperties.wifiMac = DeviceProperties.wifiMac.replace(".", "");
					DeviceProperties.wifiMac = DeviceProperties.wifiMac.replace("-", "");
					while (DeviceProperties.wifiMac.startsWith("0")) {
						DeviceProperties.wifiMac = DeviceProperties.wifiMac.substring(1);
					}
					// A value that is not valid hex, or too long for a long, ends in the catch and
					// leaves wifiMac empty.
					DeviceProperties.wifiMac = Long.toString(Long.parseLong(DeviceProperties.wifiMac, 16));
				} catch (Exception ex) {
					log.error(ex.toString(),
								FileLogger.ZONE_T + FileLogger.ZONE_U);
					DeviceProperties.wifiMac = "";
				}
			}

        }

    /**
     * Returns initialized status.
     * @return Initialized status
     */
    public boolean isInitialized()
    {
        return this.initialized;
    }
}
