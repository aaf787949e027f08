/*
 * Moves a header view up and down with a ListView's scrolling, then snaps it fully shown or fully
 * hidden when scrolling stops. On the first pre-draw it measures the header, passes the height to
 * the adapter when that adapter implements HeaderHeightListener, and slides the header into place
 * if the list is at its top. onScrollStateChanged records the first visible child's edges when a
 * touch or fling starts and sets scrolling. onScroll then diffs against those edges to shift the
 * header by the same pixels. One reused ValueAnimator drives both the entry slide and the snap.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import app.hosts.HeaderHeightListener;

public class HeaderTranslator implements ViewTreeObserver.OnPreDrawListener, OnScrollListener {

    private ListView listView;
    private View headerView;
    /**
     * Position and edges of the first visible child at the previous callback. onScroll measures
     * the content's movement against these.
     */
    private int lastFirstVisible;
    private int lastTop;
    private int lastBottom;
    private int lastHeight;

    /**
     * Stays zero until onPreDraw measures the header, so until then the clamp in onScroll pins the
     * translation at 0.
     */
    private int headerHeight = 0;

    /**
     * The division is integer, so a 101 px header gives 50. Idle snapping uses this as the
     * threshold between showing and hiding.
     */
    private int halfHeaderHeight = 0;

    /**
     * True from a touch or fling start until idle. onScroll ignores callbacks while it is false.
     */
    private boolean scrolling = false;

    /**
     * Set by animatorListener. Idle handling starts no new snap while this is true.
     */
    private boolean animating = false;


    /**
     * Drives headerView's translationY through updateListener. Its float values are reset before
     * each start.
     */
    private ValueAnimator translationAnimator;
    private ValueAnimator.AnimatorUpdateListener updateListener;
    private Animator.AnimatorListener animatorListener;

    /**
     * A running translationAnimator is not cancelled here, so its next frame can move the header
     * again.
     */
    public void resetTranslation() {
        headerView.setTranslationY(0);
    }

    /**
     * Runs once: it unregisters itself before doing any work. The entry slide uses the animator's
     * default duration, because setDuration(200) is only called on idle.
     */
    public boolean onPreDraw() {
        if (headerView != null) {
            headerView.getViewTreeObserver().removeOnPreDrawListener(this);
            headerHeight = headerView.getHeight();
            halfHeaderHeight = Math.round(headerView.getHeight() / 2);
            HeaderHeightListener listener =
                    listView != null && listView.getAdapter() instanceof HeaderHeightListener ?
                            ((HeaderHeightListener) listView.getAdapter()) : null;
            if (listener != null) {
                listener.setFirstGroupHeight(headerHeight);
            }
        }
        if (listView != null) {
            listView.getViewTreeObserver().removeOnPreDrawListener(this);
            if (listView.getFirstVisiblePosition() == 0) {
                View first = listView.getChildAt(0);
                if (first != null) {
                    // For example, a first child at top 120 starts the header at translation 120
                    // and animates it to 0.
                    float startY = first.getTop();
                    translationAnimator.addUpdateListener(updateListener);
                    translationAnimator.addListener(animatorListener);
                    translationAnimator.setFloatValues(startY, 0);
                    translationAnimator.start();
                }
            }
        }
        // Returning true lets this frame draw.
        return true;
    }


    /**
     * Takes over the list's scroll listener. Measuring waits for the pre-draw pass, because the
     * header has no height before layout. The animator starts with placeholder values; its
     * listeners are attached only when an animation is started.
     */
    HeaderTranslator(ListView listView, View headerView) {
        this.listView = listView;
        listView.setOnScrollListener(this);
        this.headerView = headerView;
        this.headerView.setTranslationY(0);
        this.headerView.getViewTreeObserver().addOnPreDrawListener(this);
        translationAnimator = ValueAnimator.ofFloat(0, 0);
        updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The values come from ofFloat/setFloatValues, so the boxed Float unboxes cleanly.
                headerView.setTranslationY((float) animation.getAnimatedValue());
            }
        };
        // Both cancel and end clear animating, so an interrupted animation does not block later
        // snaps.
        animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    /**
     * Works out how far the content moved since the last call by following the first visible
     * child. When that child scrolls off, the previous child's height is used to estimate where
     * the new top child used to be.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // scrolling becomes true only in the touch/fling branch, which also sets the last* fields.
        // That guarantees they hold a baseline here.
        if (totalItemCount < 1 || !scrolling) {
            return;
        }
        View topChild = view.getChildAt(0);
        final int currentTop = topChild.getTop();
        final int currentBottom = topChild.getBottom();
        final int currentHeight = topChild.getHeight();
        int delta;
        // A new child is now on top. Example: lastTop -90 and lastHeight 100 give an estimated old
        // top of 10; a current top of -5 gives delta -15, so the header rises 15 px.
        if (firstVisibleItem > lastFirstVisible) {
            lastTop += lastHeight;
            delta = currentTop - lastTop;
        } else if (firstVisibleItem < lastFirstVisible) {
            lastBottom -= lastHeight;
            delta = currentBottom - lastBottom;
        } else {
            // Same top child: for example, its bottom going from 200 to 180 gives delta -20.
            delta = currentBottom - lastBottom;
        }
        // Becomes the baseline for the next call.
        lastTop = currentTop;
        lastBottom = currentBottom;
        lastHeight = currentHeight;
        lastFirstVisible = firstVisibleItem;
        float newTop = headerView.getTranslationY() + delta;
        // Keeps the header between fully hidden and fully shown. With headerHeight 150,
        // translation -140 plus delta -30 clamps to -150; any positive result clamps to 0.
        newTop = Math.min(0, Math.max(-headerHeight, newTop));
        headerView.setTranslationY(newTop);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // With no items, scrolling never turns on, so onScroll stays inert.
        if (view == null || view.getAdapter() == null || view.getAdapter().getCount() < 1) {
            return;
        }
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                if (scrolling) {
                    scrolling = false;
                    // Stops any running animation before reconfiguring the animator for the snap.
                    translationAnimator.cancel();
                    translationAnimator.addUpdateListener(updateListener);
                    translationAnimator.addListener(animatorListener);
                    translationAnimator.setDuration(200);
                    // At the top of the list, the header always returns to fully shown.
                    if (view.getFirstVisiblePosition() == 0) {
                        if (animating) return;
                        translationAnimator.setFloatValues(headerView.getTranslationY(), 0);
                    } else {
                        // Snaps to the nearer end. With headerHeight 150 (half 75), translation
                        // -60 animates to 0 and -100 animates to -150.
                        if (headerView.getTranslationY() > -halfHeaderHeight) {
                            if (animating) return;
                            translationAnimator.setFloatValues(headerView.getTranslationY(), 0);
                        } else {
                            if (animating) return;
                            translationAnimator.setFloatValues(headerView.getTranslationY(), -headerHeight);
                        }
                    }
                    translationAnimator.start();
                }
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case OnScrollListener.SCROLL_STATE_FLING:
                // Takes a fresh baseline so that onScroll deltas start from this moment. The
                // animation is cancelled so the finger alone moves the header.
                View topChild = view.getChildAt(0);
                lastFirstVisible = view.getFirstVisiblePosition();
                lastTop = topChild.getTop();
                lastBottom = topChild.getBottom();
                lastHeight = topChild.getHeight();
                scrolling = true;
                translationAnimator.cancel();
                break;
        }
    }

}
