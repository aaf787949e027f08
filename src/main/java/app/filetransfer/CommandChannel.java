/*
 * Command channel with no behaviour: the constructor keeps no arguments, readPacket always returns
 * 0 and sendCommand -1.
 */
package app.filetransfer;

import java.io.InputStream;
import java.io.OutputStream;

public class CommandChannel {

    public CommandChannel(InputStream is, OutputStream os, int inputBufLen, int outputBufLen) {
    }

    public int readPacket(byte[] rxBuffer) {
        return 0;
    }

    public int sendCommand(String data) {
        return -1;
    }

}
