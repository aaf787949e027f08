/*
 * Draws a track and a thumb drawable and maps the thumb position to an integer value between min
 * and max, horizontally or vertically and optionally inverted. SlideBar attributes set the initial
 * value, range, track inset and drawables. layoutDrawables turns the value and view size into
 * drawable bounds and runs again on every size or value change. onTouchEvent turns drags into
 * values passed to setProgress, which clamps, redraws and notifies the listener for user changes
 * only.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivilin.ignitionpro.android.R;

/**
 * SlideBar - draggable horizontal or vertical bar with an adjustable thumb
 * inside it. Can be used to select values dynamically.
 */
public class SlideBar extends View {

    private static final int HORIZONTAL = 1;
    private static final int VERTICAL = 2;

    public interface OnSlideBarChangeListener {
        public void onSlideBarChanged(SlideBar slidebar, int progress, boolean fromUser);
    }

    /**
     * View size in pixels, filled in by onSizeChanged and zero before the first layout.
     */
    int height = 0;

    int width = 0;

    Drawable backgroundDrawable;

    private int progress = 0;

    private int min = 0;
    private int max = 0;
    /**
     * Inset of the track on the cross axis, in pixels once the constructor has scaled the dp
     * attribute.
     */
    private int gap = 8;
    /**
     * When true the value runs from max at the start of the axis to min at the end.
     */
    private boolean inverted = false;

    private OnSlideBarChangeListener listener;
    private float touchDownX = -1;
    private float touchDownY = -1;
    private int orientation = HORIZONTAL;

    Drawable originalBackground;
    private int horizontalPadding;
    private int verticalPadding;
    Drawable thumbDrawable;
    private int thumbWidth = 0;
    private int thumbHeight = 0;

    /**
     * Thumb offset along the axis in pixels, measured from the padded content origin.
     */
    private int thumbPosition = 0;

    public SlideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        float dpRatio = getContext().getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlideBar);

        // indices into the SlideBar styleable attributes
        orientation = ta.getInteger(5, HORIZONTAL);
        // Example: a gap attribute of 8 at density 2.0 gives 16 px.
        gap = (int) (ta.getInteger(1, 8) * dpRatio);
        progress = ta.getInteger(6, 0);
        max = ta.getInteger(3, 0);
        min = ta.getInteger(4, 0);
        backgroundDrawable = getResources().getDrawable(
                ta.getResourceId(0, R.drawable.rc_slidebar_bg));
        thumbDrawable = getResources().getDrawable(
                ta.getResourceId(7, R.drawable.rc_slidebar_thumb));
        inverted = ta.getBoolean(2, false);
        ta.recycle();

        // Preserving the original background for drawing
        originalBackground = getBackground();

        thumbWidth = thumbDrawable.getIntrinsicWidth();
        thumbHeight = thumbDrawable.getIntrinsicHeight();

        // fallback thumb size when the drawable has no intrinsic size
        if (thumbWidth < 1 || thumbHeight < 1) {
            if (orientation == HORIZONTAL) {
                thumbWidth = (int) (18 * dpRatio);
                thumbHeight = (int) (30 * dpRatio);
            } else {
                thumbWidth = (int) (30 * dpRatio);
                thumbHeight = (int) (18 * dpRatio);
            }
        }

        // Padding totals are captured here and subtracted from the usable length in layout and
        // touch mapping.
        horizontalPadding = getPaddingLeft() + getPaddingRight();
        verticalPadding = getPaddingTop() + getPaddingBottom();
        layoutDrawables();

        requestLayout();
        invalidate();
    }

    private void layoutDrawables() {
        // Usable travel is the content length minus one thumb so the thumb's far edge stops at the
        // end. Example: width 220, thumb 20, no padding, range 0..100, progress 25 gives 200 * 25
        // / 100 = 50 px; inverted gives 200 * 75 / 100 = 150 px.
        float fadedLength = 0;
        if (orientation == VERTICAL) {
            fadedLength = height - thumbHeight - verticalPadding;
        } else {
            fadedLength = width - thumbWidth - horizontalPadding;
        }

        if (inverted) {
            thumbPosition = (int) ((float) fadedLength * (max - progress) / Math.abs(max - min));
        } else {
            thumbPosition = (int) ((float) fadedLength * (progress - min) / Math.abs(max - min));
        }

        if (orientation == HORIZONTAL) {
            if (backgroundDrawable != null) {
                // The track runs the full axis and is inset by gap on both sides of the thumb's
                // cross size, so it sits centred behind the thumb.
                backgroundDrawable.setBounds(0, gap, width - horizontalPadding, thumbHeight - gap);
            }
            if (thumbDrawable != null) {
                thumbDrawable.setBounds(thumbPosition, 0, thumbPosition + thumbWidth, thumbHeight);
            }
        } else {
            if (backgroundDrawable != null) {
                backgroundDrawable.setBounds(gap, 0, thumbWidth - gap, height - verticalPadding);
            }
            if (thumbDrawable != null) {
                thumbDrawable.setBounds(0, thumbPosition, thumbWidth, thumbHeight + thumbPosition);
            }
        }
    }

    /**
     * Clamps into min..max; an unchanged value does nothing, so no redraw or callback, and the
     * listener hears only changes with fromUser true.
     */
    public synchronized void setProgress(int progress, boolean fromUser) {
        if (progress < min) {
            progress = min;
        }
        if (progress > max) {
            progress = max;
        }
        if (progress != this.progress) {
            this.progress = progress;
            layoutDrawables();
            invalidate();
            if (listener != null && fromUser) {
                listener.onSlideBarChanged(SlideBar.this, this.progress, fromUser);
            }
        }
    }

    public synchronized int getGap() {
        return gap;
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized int getMin() {
        return min;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When hidden, the view background is removed; the next visible draw puts back the
        // drawable saved in the constructor.
        if (getVisibility() == View.VISIBLE) {
            // Drawable bounds are relative to the padded content, hence the translate.
            canvas.translate(getPaddingLeft(), getPaddingTop());
            setBackgroundDrawable(originalBackground);
            if (backgroundDrawable != null) {
                backgroundDrawable.draw(canvas);
            }
            if (thumbDrawable != null) {
                thumbDrawable.draw(canvas);
            }

        } else {
            setBackgroundDrawable(null);
            canvas.drawColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Bounds depend on width and height, so they are recomputed on every size change.
        layoutDrawables();

        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getVisibility() != View.VISIBLE) {
            return false;
        }
        float newX = event.getX();
        float newY = event.getY();

        // Down and up reset the reference point, so the check below swallows them and a plain tap
        // never changes the value; only moves do.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            touchDownX = newX;
            touchDownY = newY;
        }

        // Swallow events that moved less than a pixel from the last position.
        if (Math.abs(touchDownX - newX) < 1.0f && Math.abs(touchDownY - newY) < 1.0f) {
            return true;
        }

        float yOnDrawable = 0;
        float xOnDrawable = 0;

        float fadedLength = width - thumbWidth - horizontalPadding;
        if (orientation == VERTICAL) {
            fadedLength = height - thumbHeight - verticalPadding;

            // Only the far end is limited here; a position before the start gives a negative value
            // that setProgress clamps to min, or to max when inverted.
            if (newY > height - thumbHeight - verticalPadding) {
                yOnDrawable = height - thumbHeight - verticalPadding;
            } else {
                yOnDrawable = newY;
            }
        } else {
            if (newX > width - thumbWidth - horizontalPadding) {
                xOnDrawable = width - thumbWidth - horizontalPadding;
            } else {
                xOnDrawable = newX;
            }
        }

        // Example: range 0..100, fadedLength 200 and x 50 give 100 * 50 / 200 = 25, or 75 when
        // inverted; the int cast below truncates, so 25.9 becomes 25.
        float fadedProgress = Math.abs(max - min) * (orientation == VERTICAL ? yOnDrawable : xOnDrawable) / fadedLength;

        float progressPosition1;
        if (!inverted) {
            progressPosition1 = min + fadedProgress;
        } else {
            progressPosition1 = max - fadedProgress;
        }

        // This raw pixel position is replaced by layoutDrawables whenever setProgress changes the
        // value.
        thumbPosition = (int) (orientation == VERTICAL ? yOnDrawable : xOnDrawable);
        touchDownX = newX;
        touchDownY = newY;
        setProgress((int) progressPosition1, true);
        return true;
    }

    /**
     * setGap, setMax and setMin only store the value as given; track and thumb bounds change at
     * the next value or size change.
     */
    public synchronized void setGap(int gap) {
        this.gap = gap;
    }

    public synchronized void setMax(int max) {
        this.max = max;
    }

    public synchronized void setMin(int min) {
        this.min = min;
    }

    public void setOnSlideBarChangeListener(OnSlideBarChangeListener l) {
        listener = l;
    }
}
