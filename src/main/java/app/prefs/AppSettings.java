package app.prefs;

import app.controller.MainController;

import com.mivilin.ignition.android.model.Host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the running session that the preference store does not keep: the selected and the
 * last valid profile ("SelectedProfile", "LastValidProfile"), the host being worked with, and the
 * options that the remote host reported for the current remote control connection.
 */
public class AppSettings {

    private static AppSettings instance;

    private final Map<String, Object> values = new HashMap<String, Object>();

    private Host currentHost = new Host();

    /**
     * Indexed by option number: 0 quality control, 1 quality scale, 2 draw mode, 3 cursor cache,
     * 4 cursor cache alpha, 5 laser pointer, 6 monitoring (view only) mode, 7 iPhone keyboard.
     */
    private final boolean[] options = new boolean[8];

    private AppSettings() {
        currentHost.hostId = "";
        resetOptions();
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public Object getValue(String key) {
        return get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, Long.valueOf(value));
    }

    /**
     * The host being logged in to becomes the current host.
     */
    public void saveHost(Host host) {
        setCurrentHost(host);
    }

    /**
     * Never null; before any host is set, a host with an empty id.
     */
    public synchronized Host getCurrentHost() {
        return currentHost;
    }

    /**
     * Also points the "selectedhost" preference at the host, because the host-scoped preferences
     * (host login data, remote control settings) are read and written relative to it.
     */
    public synchronized void setCurrentHost(Host host) {
        currentHost = host;
        MainController.getInstance().setPreference("selectedhost", host.hostId);
    }

    /**
     * Every option is supported and full control is assumed until the host tells otherwise.
     */
    public synchronized void resetOptions() {
        Arrays.fill(options, true);
        options[6] = false;
    }

    public synchronized void setOption(int option, boolean value) {
        options[option] = value;
    }

    public synchronized boolean getOption(int option) {
        return options[option];
    }

    public boolean isEnabled(int option) {
        return getOption(option);
    }

    public boolean isFeatureEnabled(int option) {
        return getOption(option);
    }
}
