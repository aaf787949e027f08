package app.filetransfer;

public class ProtocolSettings {
    /**
     * Public and non-final, so any code can change it for the whole process. It starts at 2.
     */
    public static long protocolVersion = 2;
}
