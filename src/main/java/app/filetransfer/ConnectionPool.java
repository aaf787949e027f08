package app.filetransfer;

/**
 * What the file manager keeps for the local side: the caption of this device, the default
 * directory local panels open in, and the cache directory.
 */
public class ConnectionPool {

    private final String path;
    private final String defaultDirectory;
    private final String cacheDir;

    public ConnectionPool(String name, String defaultDir, String cacheDir) {
        this.path = name;
        this.defaultDirectory = defaultDir;
        this.cacheDir = cacheDir;
    }

    /**
     * The caption of the local device.
     */
    public String getPath() {
        return path;
    }

    public String getDefaultDirectory() {
        return defaultDirectory;
    }

    /**
     * Whether ".." rows of a host listing are shown; the file list has no row for them, it goes
     * up through the breadcrumbs.
     */
    public static boolean isParentAllowed() {
        return false;
    }
}
