/*
 * Returns the source bit mask of the device behind a key event, or 0 if the event or its device is
 * missing.
 */
package input;

import android.view.InputDevice;
import android.view.KeyEvent;

public class InputDeviceUtil {

    public static final int getInputSources(KeyEvent event) {
        if(event != null) {
            final InputDevice inputDevice = InputDevice.getDevice(event.getDeviceId());
            if(inputDevice != null) {
                return inputDevice.getSources();
            }
        }
        return 0;
    }
}
