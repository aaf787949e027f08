/*
 * Lets an implementer answer SwipeRefreshLayout's child scroll-up query without arguments, and
 * adds a switch for swipe enabling.
 */
package app.dialog;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public interface SwipeChildCallback extends SwipeRefreshLayout.OnChildScrollUpCallback {

    void setSwipeEnabled(boolean enabled);
    boolean canChildScrollUp();

    /**
     * Ignores both parent and child and delegates to the no-argument canChildScrollUp.
     */
    @Override
    default boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        return canChildScrollUp();
    }
}
