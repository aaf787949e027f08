package app.device;

import com.mivilin.ignition.android.model.Host;

import java.util.Comparator;

/**
 * Orders hosts by the name shown in the list (the description), ignoring case. Hosts without a
 * description come first.
 */
public class HostNameComparator implements Comparator<Host> {

    @Override
    public int compare(Host h1, Host h2) {
        String name1 = h1.hostDescription != null ? h1.hostDescription : "";
        String name2 = h2.hostDescription != null ? h2.hostDescription : "";
        return name1.compareToIgnoreCase(name2);
    }
}
