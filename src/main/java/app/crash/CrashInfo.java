package app.crash;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Class describing a crash, information about the crash environment.
 */
public class CrashInfo {

    /**
     * Any field still null when written is left out of the XML, because writeTextTag skips null
     * values.
     */
    private String buildDate;
    private String buildMode;
    private String buildTime;
    private String appId;
    private String productName;
    private String productVersion;
    private String userHostId;
    private String osName;
    private String osLmi;
    private String osVersion;
    private String osSpec;
    private String dumpName;
    /**
     * Kept as text; setDumpSize converts it, so 1234 is stored as "1234".
     */
    private String dumpSize;
    /**
     * This default stays until setProcessName is called. DeviceCrashInfo replaces it.
     */
    private String processName = "Java.exe";
    private String userName;

    /**
     * Simple helper function that forwards a key-value pair to a "low level" version of the function.
     * @param serializer XMLSerializer object to write the key-value pair to.
     * @param key Key of the key-value pair.
     * @param value Value data of the key-value pair.
     * @throws IOException If writing the key-value pair caused IO errors.
     */
    private static void writeTag(XmlSerializer serializer, String key, String value) throws IOException {
        // A null key or value writes nothing.
        CrashLog.writeTextTag(serializer, key, value);
    }

    /**
     * Retrieves a String object containing the additional text describing the crash.
     * @return A String object containing the crash's description. NULL if there's no such description.
     */
    String getUserName() {
        // Free text that buildReportText appends to the dump text. DeviceCrashInfo fills it with
        // an excerpt of the ANR file.
        return userName;
    }

    /**
     * Retrieves a String the name of the current running process.
     * @return A String object containing the process' name.
     */
    String getProcessName() {
        return processName;
    }

    /**
     * Function that sets the app id of the crah report.
     * @param appId String containing the id of the app.
     */
    protected void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Function that sets additional diagnostic data regarding the crash.
     * @param userName String containing additional diagnostic data.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Function that sets the file name of the data dump.
     * @param dumpName String containing the file name of the data dump.
     */
    void setDumpName(String dumpName) {
        this.dumpName = dumpName;
    }

    /**
     * Function that sets the size of the data dump.
     * @param dumpSize Integer containing the size of the data dump.
     */
    void setDumpSize(int dumpSize) {
        this.dumpSize = Integer.toString(dumpSize);
    }

    /**
     * Function that sets the name of the process which crashed.
     * @param processName String containing the name of the process.
     */
    public void setProcessName(String processName) {
        this.processName = processName;
    }

    /**
     * Function that sets the host id of the user whose Guardian crashed.
     * @param userHostId String containing the host id of the user whose Guardian crashed.
     */
    public void setUserHostId(String userHostId) {
        this.userHostId = userHostId;
    }

    /**
     * Function that sets an LMI version.
     * @param osLmi String containing the LMI version.
     */
    public void setOsLmi(String osLmi) {
        this.osLmi = osLmi;
    }

    /**
     * Function that sets the name of the operating system.
     * @param osName String containing the name of the operating system.
     */
    public void setOsName(String osName) {
        this.osName = osName;
    }

    /**
     * Function that sets the OS specific information.
     * @param osSpec String containing the OS specific information.
     */
    public void setOsSpec(String osSpec) {
        this.osSpec = osSpec;
    }

    /**
     * Function that sets the OS version.
     * @param osVersion String containing the OS version.
     */
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * Function that sets the product's name.
     * @param productName String containing the product's name.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Function that sets the product's version.
     * @param productVersion String containing the product's version.
     */
    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    /**
     * Writes the data of the device's data dump into a XML serializer.
     * @param serializer XMLSerializer to write the data to.
     * @throws IOException
     */
    void writeDump(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "dump");
        writeTag(serializer, "dmpname", dumpName);
        writeTag(serializer, "dmpsize", dumpSize);
        // The value is "" rather than null, so this element is always written, empty.
        writeTag(serializer, "minidumperrorcode", "");
        serializer.endTag(null, "dump");
    } //writeDump

    /**
     * Writes nothing here. It is called between the os and dump elements, so an override in this
     * package writes there.
     */
    void writeCustom(XmlSerializer serializer) {}

    /**
     * Writes the data of the device's OS into a XML serializer.
     * @param serializer XMLSerializer to write the data to.
     * @throws IOException
     */
    void writeOs(XmlSerializer serializer) throws IOException {
        //<os>
        serializer.startTag(null, "os");
            // Null values drop their element. DeviceCrashInfo sets oslmi to "", so that element
            // appears empty.
            writeTag(serializer, "osname", osName);
            writeTag(serializer, "osver", osVersion);
            writeTag(serializer, "osspec", osSpec);
            writeTag(serializer, "oslmi", osLmi);
        serializer.endTag(null, "os");
        //</os>
    } //writeOs

    /**
     * Writes the data of the crashed product into a XML serializer.
     * @param serializer XMLSerializer to write the data to.
     * @throws IOException
     */
    void writeProduct(XmlSerializer serializer) throws IOException {
        //<product>
        serializer.startTag(null, "product");
            writeTag(serializer, "prodname", productName);
            writeTag(serializer, "prodver", productVersion);
            writeTag(serializer, "builddate", buildDate);
            writeTag(serializer, "buildtime", buildTime);
            writeTag(serializer, "buildmode", buildMode);
            writeTag(serializer, "appid", appId);
        serializer.endTag(null, "product");
        //</product>
    } //writeProduct

    /**
     * Writes the data of the user crashed product into a XML serializer.
     * @param serializer XMLSerializer to write the data to.
     * @throws IOException
     */
    void writeUser(XmlSerializer serializer) throws IOException {
        // Without a host id the whole user element is left out rather than written empty.
        if (null == userHostId) {
            //There's no user xml group present.
            return;
        }

        serializer.startTag(null, "user");
            writeTag(serializer, "numhostid", userHostId);
        serializer.endTag(null, "user");
    } //writeUser

} //class CrashInfo
