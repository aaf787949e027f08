/*
 * Exposes an Android Context along with the cursor, screen and view objects an implementer
 * supplies, so callers can reach them through one interface.
 */
package app.flow;

import android.content.Context;

import com.mivilin.ignition.android.rc.ui.NativeScreen;
import com.mivilin.ignition.android.rc.ui.ScreenView;

import app.cursor.MouseController;

public interface ComponentProvider {

    Context getContext();

    MouseController getSettings();

    NativeScreen getScreen();

    ScreenView getController();
}
