package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Passes touches that fall outside the dialog's content view on to the dialog. A touch released outside the content is
 * delivered as {@link MotionEvent#ACTION_OUTSIDE}.
 */
public class TouchOutsideListener implements View.OnTouchListener {

    private final Dialog dialog;

    private final int left;

    private final int top;

    @SuppressWarnings("unused")
    private final int touchSlop;

    /**
     * Create a TouchOutsideListener passing on touch events to the dialog.
     *
     * @param dialog
     *            to the which the event is passed
     * @param mainViewScreenRect
     *            containing the left and top corner of the main dialog view
     */
    public TouchOutsideListener(final Dialog dialog, final Rect mainViewScreenRect) {
        this.dialog = dialog;
        this.left = mainViewScreenRect.left;
        this.top = mainViewScreenRect.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext())
            .getScaledWindowTouchSlop();

    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {

        final View contentView = v.findViewById(android.R.id.content);

        // Screen corner plus the content's offset in its parent: left 100 and content left 16 give
        // x 116.
        final int x = this.left + contentView.getLeft();
        final int width = contentView.getWidth();
        final int y = this.top + contentView.getTop();
        final int height = contentView.getHeight();

        // touches inside the content are left to the content
        final RectF contentRect = new RectF(x, y, x + width, y + height);
        // RectF.contains includes the left and top edges and excludes the right and bottom edges.
        if (contentRect.contains(event.getX(), event.getY())) {
            return false;
        }

        // A copy, so changing the action does not alter the event other listeners see.
        final MotionEvent newEvent = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // a release outside the content is reported as an outside touch
            newEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        // Reports the touch as a click on the view before the dialog handles it.
        v.performClick();
        // The dialog's result decides whether the touch counts as consumed.
        return dialog.onTouchEvent(newEvent);
    }
}
