/*
 * Builds a backslash-separated key path for one connection's settings and reads or writes string
 * and integer values under it through StoreAccess. The path starts with a brand-dependent prefix,
 * then a settings key with an optional sub key, or else a SHA-256 hash of the machine name. Values
 * saved across sessions go to a per-account or local scope; the rest go to the shared scope fm.
 */
package app.filetransfer;

import android.text.TextUtils;
import android.util.Base64;

import app.prefs.SecurePreferences;
import app.controller.MainController;
import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.model.FMParams;
import com.mivilin.ignition.android.util.MiscUtil;

import java.security.MessageDigest;

public class OptionStore {
    /**
     * Stays null when there are neither local params nor a controller with a message sink.
     * Cross-session reads then return null and writes fail.
     */
    private String scope = null;
    String basePath;
    StoreAccess store;

    public OptionStore(StoreAccess store, FMParams params) {
        this.store = store;
        String prefix = "RemotelyAnywhere";
        String brand = params.getBrand();
        if (brand != null && brand.equals("LMI")) {
            prefix = "MiviLin";
        }

        String basePath = "Software\\" + prefix + "\\Client\\Options";
        String appId = params.getSettingsKey();
        String verId;
        if (!TextUtils.isEmpty(appId)) {
            verId = params.getSettingsSubKey();
            if (!TextUtils.isEmpty(verId)) {
                appId = appId + "\\" + verId;
            }

            this.basePath = basePath + "\\" + appId;
        } else {
            appId = params.getMachine();
            if (TextUtils.isEmpty(appId)) {
                appId = "localhost";
            }

            // Machine names are stored hashed
            try {
                // The 32-byte digest becomes 44 Base64 characters plus the newline that flag 0
                // adds, which trim removes. If hashing throws, the plain name is used.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] digest = md.digest(appId.getBytes());
                String hash = Base64.encodeToString(digest, 0);
                verId = hash.trim();
                this.basePath = basePath + "\\" + verId;
            } catch (Exception e) {
                this.basePath = basePath + "\\" + appId;
            }
        }

        if (params instanceof FMLocalParams) {
            this.scope = "fm_local";
        } else {
            MainController controller = MainController.getInstance();
            if (controller == null) {
                return;
            }

            SecurePreferences messageSink = controller.getMessageSink();
            if (messageSink == null) {
                return;
            }

            // The scope is fm_ plus the sanitised account email, so stored directories and options
            // are kept per account.
            this.scope = "fm_" + MiscUtil.sanitizeFileName((String) messageSink.get("AccountEmail"));
        }

    }

    /**
     * Throws NumberFormatException when the value is missing or not a number; loadOptions relies
     * on that to keep its default.
     */
    int getInt(boolean saveAcrossSessions, String name) {
        return Integer.parseInt(this.getString(saveAcrossSessions, name));
    }

    String getString(boolean saveAcrossSessions, String name) {
        String _basePath = this.basePath;
        if (!TextUtils.isEmpty(name)) {
            _basePath = _basePath + "\\" + name;
        }

        // For name FileXferCWD this reads basePath\FileXferCWD from the account scope when
        // saveAcrossSessions is true, and from scope fm otherwise.
        return this.store.getValue(saveAcrossSessions ? this.scope : "fm", _basePath);
    }

    boolean putInt(boolean saveAcrossSessions, String name, int value) {
        return this.putString(saveAcrossSessions, name, Integer.toString(value));
    }

    boolean putString(boolean saveAcrossSessions, String name, String value) {
        String _basePath = this.basePath;
        if (!TextUtils.isEmpty(name)) {
            _basePath = _basePath + "\\" + name;
        }

        return this.store.setValue(saveAcrossSessions ? this.scope : "fm", _basePath, value);
    }
}
