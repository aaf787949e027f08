/*
 * Operations a screen view offers: cursor image, position and clearing, messages, dirty-region
 * updates, refreshes, pausing, texture init, scale reset and access to its ZoomableRenderer.
 */
package com.mivilin.ignition.android.rc.ui;

import app.cursor.CursorImage;

public interface ScreenView {
    int getMouseLocalY();

    void setCursorData(CursorImage cursorImage);

    void clearCursor();

    void moveCursor(float x, float y);

    void showMessage(String message);

    void updateRects(RemoteScreenImpl.UpdateRect[] dirtyRegions);

    void refresh();

    void setUpdateBaseTextureSuspended(boolean suspended);

    void pause();

    void initTextures();

    void resetScale();

    ZoomableRenderer getScreenRenderer();

    void refreshScreen();
}
