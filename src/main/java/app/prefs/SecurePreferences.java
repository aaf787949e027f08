/*
 * Stores app settings in Android SharedPreferences and routes each key by the list it appears in:
 * session keys live only in a static in-memory map, app keys in the "Ignition_prefs" file, debug
 * keys in "Debug_prefs", and account and host keys in a per-account file named from a SHA-256 hex
 * hash of the account email. Host keys share that account file but carry the selected host name
 * plus "_" as a prefix. String values of keys in the encrypted list are stored as "!!" plus Base64
 * of a 12-byte random nonce followed by AES-GCM output under an AndroidKeyStore key, and plaintext
 * values found on read are encrypted in place. The static defaults map supplies fallbacks and also
 * fixes the type used to read each key. Account and host calls look up get("AccountEmail") and
 * get("selectedhost") each time, so the file and prefix used depend on those session values at the
 * moment of the call.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import app.errors.AppInfo;
import app.device.DeviceProperties;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.MiscUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Process-wide singleton obtained through getInstance; every read and write goes through the
 * context captured on the first call.
 */
public class SecurePreferences {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("Preferences");
    private PrivateKey privateKey = null;
    private PublicKey publicKey = null;
    /**
     * Alias of the AndroidKeyStore entry; a different alias makes getSecretKey generate a fresh
     * key, so values stored under the old key no longer decrypt and reads fall back to defaults.
     */
    private static final String KEY_ALIAS = AppInfo.APP_NAME + "SecurePrefsKey";
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static SecurePreferences instance;
    /**
     * Held for the object's lifetime and used to open every preference file by name.
     */
    private Context context;
    /**
     * Loaded lazily on the first getSecretKey call and reused afterwards.
     */
    private KeyStore keyStore;
    /**
     * accountPrefs is only assigned inside clearCredentials; prefs is the app file opened in the
     * constructor, and putToPrefs checks it for null.
     */
    private SharedPreferences accountPrefs, prefs;

    /**
     * Values for these keys are never written to disk; they sit in sessionValues until the process
     * ends or remove is called.
     */
    private static final List<String> sessionKeys = Arrays.asList("AccountEmail","selectedhost","IsHostListInvalid");

    /**
     * Stored unprefixed in the "Ignition_prefs" file, the same file the constructor opens.
     */
    private static final List<String> appKeys = new ArrayList<String>(Arrays.asList("loginname",
            "loginpassticket","loginpassword","logindeviceid",
            "logindevicepassword","loginremember", "LastDailyCheckDate",
            "workarounds_determined", "FirstRun", "FirstRunDate",
            "AppState", "FirstTimeOnboardingCompListShown",
            "FirstTimeOnboardingFMShown", "deviceid", "devicekeylocal",
            "DevicePropertiesStateHash",	"CLSForceCaptcha",
            "versionWhenSslCertsWereWrittenOut",
            "versionWhenFMMessagesWrittenOut", "previous_crash",
            "previous_rc_outofmem_crash","SuspendedFileNamesForDel",
            "ForceInterruptionPageNumber","NextStoragePermissionPromptTimeStampV2",
            "NextNotificationPermissionPromptTimeStamp",
            "TimeOutForJSONAPI", "QsrHelpURL", "QsrContacURL",
            "smallestScreenEver",
            "Rating_BaseTime","Rating_AppVersion","Rating_EventCount","Rating_NeverOfferAgain","Rating_AlreadyOpened",
            "FirstTimeRCHintsShown"));

    /**
     * Stored unprefixed in the separate "Debug_prefs" file.
     */
    public static final List<String> debugKeys = Arrays.asList("DebugLogEnabled",
            "AppLanguage", "SaveCrashdumpsToSDCard",
            "DebugCLSApiURL","DebugCLSConnectionURLList","DebugCLSConnectionURL", "testSecurePref");

    /**
     * Stored unprefixed in the file of the current account, whose name is derived by
     * resolvePrefsName from the account email.
     */
    private static final List<String> accountKeys = Arrays.asList("ScrollMode", "AlwaysUse", "LeaveBehavior",
            "key0", "SaveAndViewOffline", "SaveAndViewRemember", "CollapsedGroupIDs",
            "key1", "ShowAlertsPage", "isCentralProfile", "hasAlertsInProfile",
            "JediMode", "JediSensitivity", "isShowPrivacyHint", "shouldShowOfflineComputer",
            "appLock", "appLock_EV", "appLock_IV", "shortcutsShortcuts","shouldShowHiddenFiles",
            "shouldShowSystemFiles","shortcutsEnabled","bgaUsed2","bgaUsedFromRC",
            "linuxSoftKeyboardsNeverOfferAgain", "CollapsedHeaderIDs", "mouseHwDetectedNeverOfferAgain");

    /**
     * Stored in the account file under "<selectedhost>_<key>", so each host keeps its own copy
     * inside one account file.
     */
    private static final List<String> hostKeys = Arrays.asList("ColorQuality", "ColorQualityFallenback",
            "Resolution", "Monitor", "MouseScale", "WTS", "NetworkSpeed", "ScreenBlank", "KeyLock", "ScreenBlankNotification",
            "KeyLockNotification", "hostloginname", "hostlogindomain", "hostloginpassword",
            "HostVolume", "RemoteSoundQuality", "hostlogincryptedcred", "LockConsoleAlways",
            "RCPrivacyShown", "RCPrivacyAlwaysCloseShown", "oneTimeHDUpgrade");

    /**
     * The Java type of each default picks the SharedPreferences getter in getFromPrefs: a String
     * default uses getString, an Integer getInt, a Long getLong, a Boolean getBoolean and a Set
     * getStringSet.
     */
    private static final Map<String, Object> defaults = new HashMap<String, Object>();
    static {
        // Ignition prefs
        defaults.put("versionWhenSslCertsWereWrittenOut", "");
        defaults.put("versionWhenFMMessagesWrittenOut", "");
        defaults.put("deviceid", "");
        defaults.put("devicekeylocal", "");

        // SESSION prefs
        defaults.put("AccountEmail", "");
        defaults.put("selectedhost","");
        defaults.put("IsHostListInvalid", false);

        defaults.put("loginname", "");
        defaults.put("loginpassticket", "");
        defaults.put("logindeviceid", "");
        defaults.put("logindevicepassword", "");
        defaults.put("loginremember", true);
        // Cast to long so the default is a Long and getLong is used; a plain 0 would be an
        // Integer, and getInt on a stored long value throws ClassCastException.
        defaults.put("LastDailyCheckDate", (long)0);

        defaults.put("key0", "");
        defaults.put("key1", "");

        defaults.put("JediMode", false);
        defaults.put("JediSensitivity", 5);

        defaults.put("ScreenBlank", false);
        defaults.put("KeyLock", false);
        defaults.put("ScreenBlankNotification", false);
        defaults.put("KeyLockNotification", false);

        defaults.put("ScrollMode", 1);

            // Evaluated once when the class loads, so the chosen default does not follow later
            // changes reported by DeviceProperties.
            defaults.put("ColorQuality", DeviceProperties.hasSupportedCodec() ? 43 : 42);

            defaults.put("ColorQualityFallenback", false);


            defaults.put("Resolution", "");
        defaults.put("Monitor", "");
        // Kept as the String "0" rather than a number, so this key is read and written with the
        // String accessors.
        defaults.put("MouseScale", "0");

        defaults.put("WTS", "");

        defaults.put("NetworkSpeed", 0);

        // Host level prefs
        defaults.put("hostloginname", "");
        defaults.put("hostloginpassword", "");
        defaults.put("hostlogincryptedcred", "");
        defaults.put("hostlogindomain", "");

        defaults.put("previous_crash", false);

        defaults.put("AlwaysUse", false);
        defaults.put("LeaveBehavior", 0);

        defaults.put("HostVolume", 50);
        defaults.put("RemoteSoundQuality", 1);

        defaults.put("workarounds_determined", "");

        defaults.put("smallestScreenEver", 0);

        // Debug prefs
        defaults.put("DebugLogEnabled", false);
        defaults.put("DebugCLSApiURL", "");
        defaults.put("DebugCLSConnectionURLList", "");
        defaults.put("DebugCLSConnectionURL", "");
        defaults.put("AppLanguage", "Automatic");
        defaults.put("SaveCrashdumpsToSDCard", false);

        // App level prefs
        defaults.put("FirstRun", true);
        defaults.put("FirstRunDate", (long) 0);
        defaults.put("AppState", -1);
        defaults.put("FirstTimeOnboardingCompListShown", false);
        defaults.put("FirstTimeOnboardingFMShown", false);
        defaults.put("FirstTimeRCHintsShown", false);
        defaults.put("DevicePropertiesStateHash", "");
        defaults.put("CLSForceCaptcha", false);
        defaults.put("previous_rc_outofmem_crash", false);

        defaults.put("SaveAndViewOffline", true);
        defaults.put("SaveAndViewRemember", false);
        // The same HashSet instance is handed back as the fallback on every read where the key is
        // absent.
        defaults.put("SuspendedFileNamesForDel", new HashSet<String>());

        defaults.put("CollapsedGroupIDs","");
        defaults.put("CollapsedHeaderIDs","");

        defaults.put("ForceInterruptionPageNumber","");

        defaults.put("ShowAlertsPage", true);
        defaults.put("isCentralProfile", false);
        defaults.put("hasAlertsInProfile", false);

        defaults.put("LockConsoleAlways", false);

        defaults.put("RCPrivacyShown", false);
        defaults.put("RCPrivacyAlwaysCloseShown", false);
        defaults.put("isShowPrivacyHint", true);
        defaults.put("shouldShowOfflineComputer", true);
        defaults.put("shouldShowHiddenFiles", true);
        defaults.put("shouldShowSystemFiles", true);
        defaults.put("appLock", false);
        defaults.put("shortcutsEnabled", true);
        defaults.put("bgaUsed2", false);
        defaults.put("bgaUsedFromRC", false);
        defaults.put("linuxSoftKeyboardsNeverOfferAgain", false);
        defaults.put("mouseHwDetectedNeverOfferAgain", false);
        defaults.put("shortcutsShortcuts","");

        defaults.put("NextStoragePermissionPromptTimeStampV2", (long) 0);
        defaults.put("NextNotificationPermissionPromptTimeStamp", (long) 0);

        defaults.put("TimeOutForJSONAPI", (long) 10);
        defaults.put("QsrContacURL", "http://support.example/contact.html");
        defaults.put("QsrHelpURL", "http://support.example");

        defaults.put("testSecurePref", "");

        defaults.put("oneTimeHDUpgrade", false);

        defaults.put("Rating_BaseTime", (long) 0);
        defaults.put("Rating_NeverOfferAgain", false);
        defaults.put("Rating_AlreadyOpened", false);
        defaults.put("Rating_EventCount", (long) 0);
        defaults.put("Rating_AppVersion", 0);
    }

    /**
     * Compared against the part of the stored key after its first underscore, so host-prefixed
     * names such as "<host>_hostloginpassword" are also encrypted.
     */
    private static final List<String> encryptedKeys = Arrays.asList("hostloginname", "hostloginpassword",
            "hostlogindomain", "loginpassticket", "logindeviceid", "logindevicepassword", "devicekeylocal","loginname",
            "hostlogincryptedcred", "testSecurePref");

    // volatile session values
    private static final Map<String, Object> sessionValues = new HashMap<String, Object>();

    /**
     * Private so that getInstance is the only way to build the object.
     */
    private SecurePreferences(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("Ignition_prefs", Context.MODE_PRIVATE);
        prefs.edit().commit();
    }

    // encrypt the bytes after the 12-byte GCM nonce at the start
    private byte[] encrypt(byte[] secret){
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length and a nonce read from bytes 0 to 11 of the same array; those
            // 12 bytes are not themselves encrypted.
            GCMParameterSpec spec = new GCMParameterSpec(128, secret, 0, 12);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), spec);
            // Output is the ciphertext followed by the 16-byte tag, so 15 input bytes (12 nonce
            // plus 3 data) give 3 + 16 = 19 bytes; the nonce is not included and callers prepend
            // it.
            return cipher.doFinal(secret, 12, secret.length - 12);
        } catch (Exception e) {
            log.error("Cannot encrypt secure preference." + " #SP# " + e.toString(), FileLogger.defaultZones);
            // Any failure, including a null key from getSecretKey making init throw, ends here,
            // and callers treat null as failure.
            return null;
        }
    }

    // decrypt a byte[] with the first 12 bytes at the start as a GCM nonce
    private byte[] decrypt(byte[] decrypted){
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Expects the stored layout: 12 nonce bytes, then ciphertext with tag; a tag mismatch
            // throws inside doFinal and ends in the catch that returns null.
            GCMParameterSpec spec = new GCMParameterSpec(128, decrypted, 0, 12);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec);
            return cipher.doFinal(decrypted, 12, decrypted.length - 12);
        } catch (Exception e) {
            log.error("Cannot decrypt secure preference value." + " #SP# " + e.toString(), FileLogger.defaultZones);
            return null;
        }
    }

    /**
     * Creates a 256-bit AES key inside AndroidKeyStore under KEY_ALIAS for GCM without padding;
     * the key material stays in the key store and is only reached through the alias.
     */
    private void generateKey() {
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(
                new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            // Failure is only logged; getSecretKey then finds no alias and returns null.
            log.error("Cannot generate key for secure preferences." + " #SP# " + e.toString(), FileLogger.defaultZones);
        }
    }

    /**
     * Not synchronized; the first caller's context is kept, and later contexts are ignored.
     */
    public static SecurePreferences getInstance(Context appContext) {
        if (instance == null) {
            instance = new SecurePreferences(appContext);
        }
        return instance;
    }

    /**
     * Returns the AndroidKeyStore key, creating it on first use, or null when the store cannot be
     * loaded or the entry is missing or not a SecretKey.
     */
    private SecretKey getSecretKey(){

        SecretKey key = null;
        try {
            if (keyStore == null) {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore is loaded without an input stream or password.
                keyStore.load(null);
            }
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                generateKey();
            }
            // Checked again because generateKey may have failed without throwing.
            if (keyStore.containsAlias(KEY_ALIAS)) {
                Key entry = keyStore.getKey(KEY_ALIAS, null);
                if (entry instanceof SecretKey){
                    key = (SecretKey) entry;
                }
                else {
                    log.error("Cannot retrieve key for secure preferences." + " #SP#", FileLogger.defaultZones);
                }
            } else {
                log.error("KeyStore doesn't contain key for secure preferences." + " #SP#", FileLogger.defaultZones);
            }
        }
        catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | UnrecoverableEntryException | IOException e) {
            log.errorWithThrowable("Cannot retrieve key for secure preferences." + " #SP# ", e, FileLogger.defaultZones);
        }

        // A null result makes Cipher.init throw in encrypt or decrypt, which then return null.
        return key;
    }

    /**
     * Reads keyPre + key from the named file, while the default and its type are looked up by the
     * bare key, so host-prefixed entries share one default per key.
     */
    private Object getFromPrefs(String prefsName, String keyPre, String key) {
        SharedPreferences prefs = context.getSharedPreferences(MiscUtil.sanitizeFileName(prefsName), Context.MODE_PRIVATE);
        Object def = null;
        if (prefs != null) {
            def = defaults.get(key);

            // A missing entry returns the default as is, which is null for keys with no default.
            if (!prefs.contains(keyPre + key))
                return def;
            // no default known: derive the type from the stored value
            if (def == null) {
                // Without a default, the type is taken from the stored value; a stored Set matches
                // no branch, def stays null and the method ends by returning null.
                for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                    if (e.getKey().equals(keyPre + key)) {
                        if (e.getValue() instanceof String) {
                            def = "";
                        } else if (e.getValue() instanceof Integer) {
                            def = 0;
                        }
                        else if (e.getValue() instanceof Long) {
                            def = 0L;
                        }
                        else if (e.getValue() instanceof Boolean) {
                            def = false;
                        }
                    }
                }
            }

            if (def instanceof String) {
                boolean isEncryptedPref = false;
                String value = prefs.getString(keyPre + key, (String) def);
                // Keeps the text after the first underscore, e.g. "office_hostloginname" gives
                // "hostloginname", while a key without an underscore such as "loginname" is kept
                // whole.
                String _key = (keyPre + key).split("_", 2)[(keyPre + key).split("_", 2).length - 1];
                if (isEncrypted(_key) && !TextUtils.isEmpty(value)) {
                    // The "!!" prefix marks the current format: Base64 of 12 nonce bytes followed
                    // by ciphertext and tag.
                    if(value .startsWith("!!")) {
                        isEncryptedPref = true;
                        try {
                            byte[] encrypted = Base64.decode(value.substring(2),Base64.DEFAULT);
                            byte[] dec = decrypt(encrypted);
                            if (dec != null && dec.length > 0){
                                return new String(dec, "UTF-8");
                            } else{
                                log.error("Empty decrypted secure preference value: " + _key +
                                        " #SP#", FileLogger.defaultZones);
                                // A value that fails to decrypt (wrong key, damaged data) or
                                // decrypts to zero bytes yields the default instead of the stored
                                // text.
                                return def;
                            }
                        } catch (UnsupportedEncodingException e) {
                            log.error("Cannot decrypt secure preference: " + _key +
                                    " #SP# " + e.toString(), FileLogger.defaultZones);
                        }
                    }
                    // Reached for values without the "!!" prefix, and also after an encoding
                    // error, which leaves isEncryptedPref true and skips both branches below.
                    if (!isEncryptedPref) {
                        // Data that are stored encrypted but the old way
                        String[] ciphertextNiv = value.split("!", 2);
                        if (ciphertextNiv.length == 2) {
                            // the legacy format is no longer supported
                            log.error("Legacy encrypted preference value found: " + _key +
                                    " Isn't supported anymore." + " #SP#", FileLogger.defaultZones);
                            return def;
                        }
                        else {
                            // Data that aren't stored encrypted
                            if (value.length() > 0) {
                                // Plaintext stored under an encrypted key is encrypted and written
                                // back, using the same layout and steps as putToPrefs.
                                try {
                                    byte[] plaintext = value.getBytes("UTF-8");
                                    byte[] iv = new byte[12];
                                    new SecureRandom().nextBytes(iv);
                                    byte[] plaintextIv = new byte[plaintext.length + 12];
                                    System.arraycopy(iv, 0, plaintextIv, 0, 12);
                                    System.arraycopy(plaintext, 0, plaintextIv, 12, plaintext.length);

                                    byte[] cyphertext = encrypt(plaintextIv);
                                    if (cyphertext != null && cyphertext.length > 0) {
                                        byte[] cyphertextIv = new byte[cyphertext.length + 12];
                                        System.arraycopy(iv, 0, cyphertextIv, 0, 12);
                                        System.arraycopy(cyphertext, 0, cyphertextIv, 12,
                                                cyphertext.length);
                                        // Base64.DEFAULT ends its output with a line break, which
                                        // trim removes before the "!!" prefix is added.
                                        String newValue = "!!" + new String(Base64.encode(cyphertextIv, Base64.DEFAULT)).trim();
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString(keyPre + key, newValue);
                                        // The rewritten entry is used from the next read; this
                                        // call still returns the plaintext read above.
                                        editor.commit();
                                    } else {
                                        log.error("Empty encrypted secure preference value: " + _key +
                                                " #SP#", FileLogger.defaultZones);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    log.error("Cannot encrypt secure preference value: " + _key +
                                            " #SP# " + e.toString(), FileLogger.defaultZones);
                                }
                            }
                        }
                    }
                }
                // Returns the raw stored string for keys outside the encrypted list and for empty
                // values.
                return value;
            } else if (def instanceof Boolean) {
                return prefs.getBoolean(keyPre + key, (Boolean) def);
            } else if (def instanceof Integer) {
                return prefs.getInt(keyPre + key, (Integer) def);
            }
            else if (def instanceof Long) {
                return prefs.getLong(keyPre + key, (Long) def);
            }
            else if (def instanceof Set) {
                // The unchecked cast only holds when the default really is a HashSet; other Set
                // types in defaults would throw ClassCastException here.
                return prefs.getStringSet(keyPre + key, (HashSet<String>) def);
            }
        } else {
            log.error("GET - " + prefsName + " preference set is null!", FileLogger.ZONE_T);
        }

        // Reached when the default has a type none of the branches handle, or when no default
        // exists and the stored type could not be derived.
        return null;
    }

    /**
     * Null keys are reported as not encrypted.
     */
    public boolean isEncrypted(String key) {
        if (key != null) {
            return encryptedKeys.contains(key);
        }
        else {
            return false;
        }
    }

    /**
     * Maps an account email to a file base name: the SHA-256 digest in hex, and moves data from a
     * file named after the plain email to the hashed file on first use.
     */
    private String resolvePrefsName(String key) {
        if (!TextUtils.isEmpty(key)) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA256");
                digest.update(key.getBytes("UTF-8"));
                byte[] data = digest.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < data.length; i++) {
                    // Bytes are not zero-padded, so 0x0A appends "a" and 0xFF appends "ff"; the
                    // name is between 32 and 64 characters, and the same input always gives the
                    // same name.
                    String hx = Integer.toHexString(0xFF & data[i]);
                    sb.append(hx);
                }
                String hashedKey = sb.toString();

                // move prefs stored under the plain name to the hashed name
                SharedPreferences newSP = context.getSharedPreferences(
                        MiscUtil.sanitizeFileName(key + "_prefs"), Context.MODE_PRIVATE);
                // Migration runs only while the plain-named file still has entries, so it happens
                // at most once per email.
                if (newSP.getAll().size() > 0) {
                    SharedPreferences newSP1 = context.getSharedPreferences(
                            MiscUtil.sanitizeFileName(hashedKey + "_prefs"), Context.MODE_PRIVATE);
                    // Entries are copied only into an empty hashed file; if the hashed file
                    // already has data, the plain-named file is still cleared below without
                    // copying.
                    if (newSP1.getAll().size() == 0) {
                        SharedPreferences.Editor editor = newSP1.edit();
                        // Only Boolean, Integer, Long and String entries are copied; string sets
                        // are not carried over.
                        for (Map.Entry entry : newSP.getAll().entrySet()) {
                            if (entry.getValue().getClass().equals(Boolean.class)) {
                                editor.putBoolean((String) entry.getKey(), (Boolean) entry.getValue());
                            }
                            else if (entry.getValue().getClass().equals(Integer.class)) {
                                editor.putInt((String) entry.getKey(), (Integer) entry.getValue());
                            }
                            else if (entry.getValue().getClass().equals(Long.class)) {
                                editor.putLong((String) entry.getKey(), (Long) entry.getValue());
                            }
                            else if (entry.getValue().getClass().equals(String.class)) {
                                editor.putString((String) entry.getKey(), (String) entry.getValue());
                            }

                        }
                        // Written before the old file is cleared, so the data sits in the hashed
                        // file once the copy commits.
                        editor.commit();
                    }
                    SharedPreferences.Editor editor = newSP.edit();
                    editor.clear();
                    editor.commit();
                    try {
                        // Removes the emptied file itself; an exception here is only logged and
                        // the hashed name is still returned.
                        context.deleteSharedPreferences(MiscUtil.sanitizeFileName(key + "_prefs"));
                    }
                    catch (Exception e) {
                        log.error(e.toString(), FileLogger.defaultZones);
                    }
                }
                return hashedKey;

            } catch (Exception e) {
                // On any failure the plain key is returned and used as the file name instead of
                // the hash.
                log.error(e.toString(), FileLogger.INFO);
            }
        }
        // A null or empty key comes back unchanged, which is what the callers' null and empty
        // checks test for.
        return key;
    }

    /**
     * Deletes one entry from the named file; keys for host entries must already carry their
     * "<host>_" prefix.
     */
    private void removeFromPrefs(String prefsName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(MiscUtil.sanitizeFileName(prefsName), Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            e.remove(key);
            e.commit();
        } else {
            log.error("REMOVE - " + prefsName + " preference set is null!", FileLogger.ZONE_T);
        }
    }

    /**
     * Writes one value by its runtime type; values of other types are skipped, though the empty
     * edit is still committed.
     */
    private void putToPrefs(String prefsName, String key, Object value) {
        SharedPreferences prefs = context.getSharedPreferences(MiscUtil.sanitizeFileName(prefsName), Context.MODE_PRIVATE);

        if (this.prefs == null) {
            log.error("SET - " + prefsName + " preference set is null!", FileLogger.ZONE_T);
            return;
        }

        SharedPreferences.Editor e = prefs.edit();

        if (value instanceof String) {
            // Same key split as in getFromPrefs, so reads and writes agree on which keys are
            // encrypted.
            String _key = key.split("_", 2)[key.split("_", 2).length - 1];
            if (isEncrypted(_key) && !TextUtils.isEmpty((String) value)) {
                try {
                    byte[] _value = ((String) value).getBytes("UTF-8");
                    // A fresh random nonce per write; it goes into the first 12 bytes that encrypt
                    // uses and is stored again in front of the result.
                    byte[] iv = new byte[12];
                    new SecureRandom().nextBytes(iv);
                    byte[] plaintextIv = new byte[_value.length + 12];
                    System.arraycopy(iv, 0, plaintextIv, 0, 12);
                    System.arraycopy(_value, 0, plaintextIv, 12, _value.length);

                    byte[] encrypted = encrypt(plaintextIv);
                    if (encrypted != null && encrypted.length > 0) {
                        byte[] encryptedIv = new byte[encrypted.length + 12];
                        System.arraycopy(iv, 0, encryptedIv, 0, 12);
                        System.arraycopy(encrypted, 0, encryptedIv, 12, encrypted.length);

                        // Example: "abc" is 3 bytes, encrypt returns 19, with the nonce that is 31
                        // bytes, which Base64 turns into 44 characters, so 46 are stored with
                        // "!!".
                        value = "!!" + new String(Base64.encode(encryptedIv, Base64.DEFAULT)).trim();
                    }
                    else {
                        log.error("Empty encrypted secure preference value: " + _key +
                                " #SP#", FileLogger.defaultZones);
                    }
                }
                catch (UnsupportedEncodingException ex) {
                    log.error("Cannot encrypt secure preference value: " + _key +
                            " #SP# " + ex.toString(), FileLogger.defaultZones);
                }
            }
            e.putString(key, (String) value);

        } else if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else if (value instanceof Set) {
            // The given Set is passed to putStringSet as is.
            e.putStringSet(key, (Set) value);
        }

        // commit writes synchronously, so the value is on disk when this method returns.
        e.commit();
    }

    /**
     * Reads from the given user's hashed file without checking which list the key belongs to and
     * without a host prefix.
     */
    public Object getUserValue(String user, String key) {

        String prefsFileName = resolvePrefsName(user);
        return getFromPrefs(prefsFileName + "_prefs", "", key);
    }

    /**
     * Routing order matters: session, app, account, host, then debug; a key in several lists is
     * served by the first match.
     */
    public Object get(String key) {
        Object result;
        if (sessionKeys.contains(key)) {
            // A session key never set, or set to null, yields its default.
            result = sessionValues.get(key);
            if (result == null) {
                result = defaults.get(key);
            }
        } else if (appKeys.contains(key)) {
            result = getFromPrefs("Ignition_prefs", "", key);
        } else if (accountKeys.contains(key)) {
            // The account file name comes from the current session email; without one, the default
            // is returned instead of reading any file.
            String prefsFileName = resolvePrefsName(AppInfo.passThrough((String)get("AccountEmail")));

            if (prefsFileName == null || prefsFileName.length() == 0) {
                log.warning("ACCOUNT-level preference (" + key + ") requires valid logged in account!", FileLogger.ZONE_T);
                return defaults.get(key);
            }

            result = getFromPrefs(prefsFileName + "_prefs", "", key);
        } else if (hostKeys.contains(key) || key.startsWith("Resolution")) {
            String prefsFileName = resolvePrefsName(AppInfo.passThrough((String)get("AccountEmail")));
            String selectedHost=(String)get("selectedhost");
            // The prefix is the selected host name followed by "_", matching how set writes host
            // values.
            result = getFromPrefs(prefsFileName + "_prefs", selectedHost + "_", key);
        } else if (debugKeys.contains(key)) {
            result = getFromPrefs("Debug_prefs", "", key);
        } else {
            // Unknown keys return null, not a default.
            result = null;
            log.error("GET - Preference key not found: " + key, FileLogger.ZONE_T);
        }

        return result;

    }


    /**
     * Removal follows the same routing as get; a session key is simply dropped from memory.
     */
    public void remove(String key) {
        if (sessionKeys.contains(key)) {
            sessionValues.remove(key);
        } else if (appKeys.contains(key)) {
            removeFromPrefs("Ignition_prefs", key);
        } else if (accountKeys.contains(key)) {
            String prefsFileName = resolvePrefsName(AppInfo.passThrough((String)get("AccountEmail")));

            if (prefsFileName == null || prefsFileName.length() == 0) {
                log.warning("ACCOUNT-level preference (" + key + ") requires valid logged in account!", FileLogger.ZONE_T);
                return;
            }

            removeFromPrefs(prefsFileName + "_prefs", key);
        } else if (hostKeys.contains(key)) {
            String prefsFileName = resolvePrefsName(AppInfo.passThrough((String)get("AccountEmail")));
            String selectedHost=(String)get("selectedhost");
            // The stored name carries the host prefix, so only the currently selected host's entry
            // is removed.
            removeFromPrefs(prefsFileName + "_prefs", selectedHost + "_" + key);
        } else if (debugKeys.contains(key)) {
            removeFromPrefs("Debug_prefs", key);
        } else {
            log.error("REMOVE - Preference key not found: " + key, FileLogger.ZONE_T);
        }
    }

    /**
     * Keys not in accountKeys are ignored without any log entry.
     */
    public void setAccountValue(String account, String key, Object value) {
        if (accountKeys.contains(key)) {
            String prefsFileName = resolvePrefsName(AppInfo.passThrough(account));
            if (prefsFileName == null || prefsFileName.length() == 0) {
                log.warning("ACCOUNT-level preference (" + key + ") requires valid logged in account!", FileLogger.ZONE_T);
                return;
            }

            putToPrefs(prefsFileName + "_prefs", key, value);
        }
    }

    /**
     * Writes to the given user's hashed file without routing, so any key can land there, with
     * encryption applied by the same key test.
     */
    public void setUserValue(String user, String key, Object value) {
        putToPrefs(resolvePrefsName(user) + "_prefs", key, value);
    }

    /**
     * Changes the static defaults map for every caller, which affects both fallback values and the
     * type used to read the key.
     */
    public void setDefault(String key, Object value) {
        defaults.put(key, value);
    }

    /**
     * Set a key/value.
     *
     * @param key the preference key.
     * @param value the value.
     */
    public void set(String key, Object value) {
        // Stored only in the static map; the value is lost when the process ends.
        if (sessionKeys.contains(key)) {
            sessionValues.put(key, value);
        } else if (appKeys.contains(key)) {
            putToPrefs("Ignition_prefs", key, value);

        } else if (accountKeys.contains(key)) {
            // Goes through setAccountValue with the current session email, so nothing is written
            // when no account is resolved.
            setAccountValue((String)get("AccountEmail"), key, value);
        } else if (hostKeys.contains(key) || key.startsWith("Resolution")) {
            String prefsFileName = resolvePrefsName(AppInfo.passThrough((String)get("AccountEmail")));
            String selectedHost=(String)get("selectedhost");
            // Writes to the same prefixed name that get and remove use for host keys.
            putToPrefs(prefsFileName + "_prefs", selectedHost + "_" + key, value);
        } else if (debugKeys.contains(key)) {
            putToPrefs("Debug_prefs", key, value);
        } else {
            log.error("SET - Preference key not found: " + key, FileLogger.ZONE_X + FileLogger.ZONE_T);
        }
    }

    /**
     * Removes stored host login values from every preference file of the app, whatever account or
     * host prefix they carry.
     */
    public void clearCredentials() {
        // get all the shared_prefs of the app
        File sharedPrefsFolder = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        String[] sharedPrefs = sharedPrefsFolder.list();
        for (String sharedPref : sharedPrefs) {
            String prefName = null;
            try {
                // parse the file name to get the preference set names
                int sufixPos = sharedPref.lastIndexOf(".xml");
                if (sufixPos >= 0) {
                    prefName = sharedPref.substring(0, sufixPos);
                    // Opened by name without the ".xml" suffix, matching how the files were
                    // created.
                    accountPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    // remove all host credentials from this preference set
                    Set<String> accountPrefsSet = accountPrefs.getAll().keySet();
                    SharedPreferences.Editor editor = accountPrefs.edit();
                    for (String accountSetPref : accountPrefsSet) {
                        // endsWith matches both bare names and host-prefixed ones such as
                        // "office_hostloginpassword".
                        if (accountSetPref.endsWith("hostloginname") || accountSetPref.endsWith("hostloginpassword") ||
                                accountSetPref.endsWith("hostlogindomain") || accountSetPref.endsWith("hostlogincryptedcred")) {
                            editor.remove(accountSetPref);
                        }
                    }
                    // One commit per file removes all matching keys of that file together.
                    editor.commit();
                }

            } catch (Exception e) {
                // An error in one file is logged and the loop goes on with the next file.
                log.errorWithThrowable("Error clearing credentials for account \'" + prefName + "\'", e,
                        FileLogger.ZONE_X + FileLogger.INFO + FileLogger.ZONE_T);
            }
        }
    }
}
