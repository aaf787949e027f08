package app.filetransfer;

public class ProtocolSettings {
    /**
     * Public and non-final, so any code can change it for the whole process. It starts at 2.
     */
    public static long protocolVersion = 2;

    /**
     * FileXferOptions bit: list the volumes even where the drive list is normally skipped
     * (bits 2, 4 and 8 are the folder, hidden and system options).
     */
    public static final int optionFlagsChromeBookForceGetVolumes = 0x10;
}
