package app.hosts;

import com.mivilin.ignition.android.model.Host;

/**
 * Notified when a Host is chosen, with an int passed alongside it.
 */
public interface HostSelectListener {
    void onHostSelected2(int i, Host host);
}
