/*
 * Holds shared lookup tables: codec four-character codes packed into ints, codec color format
 * values, hardware codec name prefixes, printable login type names and a map from error codes to
 * English names. Static initializers fill all of them when the class loads, with the
 * four-character codes computed by fourCcToInt.
 */
package app.errors;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Error code names, login type names and codec related constants.
 */
public class ErrorCodes {
	static public final int VP8_FOURCC = fourCcToInt("VP8");
	static public final int VP9_FOURCC = fourCcToInt("VP9");

	/**
	 * Packs up to four characters into one int, with the first character in the lowest byte. For
	 * "VP8" the bytes hold 'V', 'P' and '8' from low to high; the top byte stays 0 because the
	 * length check skips indexes past the end. Characters after the fourth are ignored.
	 */
	static private int fourCcToInt(String strFourCc)
	{
		int result = 0;
		for (int byteIndex = 0; byteIndex < 4; byteIndex++)
		{
			if (strFourCc.length() > byteIndex)
			{
				result += (strFourCc.charAt(byteIndex) << (byteIndex * 8));
			}
		}
		return result;
	}

	// Color format values of android.media.MediaCodecInfo.CodecCapabilities
    private static final Integer[] codecProfiles = new Integer[] {0x00000013, 0x00000015, 0x7fa30c04, 0x7f420888};
    /**
     * Arrays.asList gives a fixed-size view backed by codecProfiles, so add or remove on this list
     * throws.
     */
    public static final List<Integer> codecProfileList = Arrays.asList(codecProfiles);

    // Name prefixes of hardware codecs
    public static final String[] hardwareCodecPrefixes = {"OMX.qcom.", "OMX.Exynos.", "OMX.IMG.", "OMX.hisi.",
            "c2.qti.", "OMX.google."};

    /**
     * Evaluates to 7: the inner max of 7 and 6 is 7, and the outer max of 7 and 7 is also 7.
     */
    public static final int maxItemCount = Math.max(7, Math.max(7, 6));

    /**
     * Each entry's array index equals the number in its parentheses, running from 0 to 9.
     */
    public static final String[] loginTypeNames = {
            "LMIIGNLOGIN_TYPE_GENERAL (0)",
            "LMIIGNLOGIN_TYPE_WINPWD (1)",
            "LMIIGNLOGIN_TYPE_ACCESSCODE (2)",
            "LMIIGNLOGIN_TYPE_PERSONALPW (3)",
            "LMIIGNLOGIN_TYPE_RSA_Q1 (4)",
            "LMIIGNLOGIN_TYPE_RSA_Q2 (5)",
            "LMIIGNLOGIN_TYPE_RSA_Q2B (6)",
            "LMIIGNLOGIN_TYPE_RSA_Q2P (7)",
            "LMIIGNLOGIN_TYPE_LOCKEDOUT (8)",
            "LMIIGNLOGIN_TYPE_NONE (9)"
    };
    public final static HashMap<Integer, String> errorMessages = new HashMap<Integer, String>();
    static {
        // Hex keys at or above 0x80000000 wrap to negative ints, so lookups must pass the same
        // signed value. The key 0x000001f4 is 500 and 0x00000005 is 5, the two codes ErrorHandler
        // treats as session errors.
        errorMessages.put(0xc0000003, "User Cancelled");
        errorMessages.put(0x0000000b, "Host Is Offline");
        errorMessages.put(0x00000042, "Device Not Authorized");
        errorMessages.put(0xc0000005, "HTTP Error");
        errorMessages.put(0x40000001, "Can't Connect");
        errorMessages.put(0x80000001, "Locked Out");
        errorMessages.put(0x40000002, "Incompatible Client");
        errorMessages.put(0xc0000006, "Unexpected");
        errorMessages.put(0x00000005, "Not Logged In");
        errorMessages.put(0x80000002, "Bad Parameter File");
        errorMessages.put(0x00000045, "Invalid Data");
        errorMessages.put(0x0000001f, "Invalid Email");
        errorMessages.put(0x00000032, "Invalid Password");
        errorMessages.put(0x00000034, "Accout Closed Or Banned");
        errorMessages.put(0x00000035, "Account Not Active");
        errorMessages.put(0x00000036, "User Locked Out");
        errorMessages.put(0x00000037, "Ignition Licence Required");
        errorMessages.put(0x0000003e, "Invalid Password Ticket");
        errorMessages.put(0x00000041, "Device Auth Failed");
        errorMessages.put(0x00000038, "Wrong Extra Security Code");
        errorMessages.put(0x00000048, "Invalid Source");
        errorMessages.put(0x0000003a, "Account Locked Out");
        errorMessages.put(0x0000003b, "Profile Disabled Or Deleted");
        errorMessages.put(0x000001f4, "Internal Server Error");
        errorMessages.put(0x80000006, "RAERROR (Wrong Host Password?)");
    }
}
