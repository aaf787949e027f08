package app.dialog;

/**
 * Adds switching swipe on or off and a check for whether the child can scroll up.
 */
public interface SwipeChildCallback extends androidx.swiperefreshlayout.widget.c_2.j_2 {

    void setSwipeEnabled(boolean enabled);
    boolean canChildScrollUp();
}
