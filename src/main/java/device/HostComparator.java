package device;

import com.mivilin.ignition.android.model.Host;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders hosts by their id; two hosts with the same id compare as 0. Serializable, because a Host
 * keeps its comparator in a field once equals has been called.
 */
public class HostComparator implements Comparator<Host>, Serializable {

    @Override
    public int compare(Host h1, Host h2) {
        if (h1.hostId == null) {
            return h2.hostId == null ? 0 : -1;
        }
        if (h2.hostId == null) {
            return 1;
        }
        return h1.hostId.compareTo(h2.hostId);
    }
}
