/*
 * Displays a bitmap that is fitted and centered when measured, then lets the user pinch to zoom
 * between minZoom and maxZoom and drag to pan, all by editing one shared Matrix that the view
 * draws with. onMeasure sets the fit scale, the centering offsets, the content size and the pan
 * limits. The touch listener passes every event to the ScaleGestureDetector first. Its listener
 * updates zoom and recomputes the limits, and the touch listener then handles dragging and tap
 * detection itself. Pans keep each axis's translation between -maxTranslate and 0, and a tap that
 * moves less than 3 pixels fires performClick.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView {
    Matrix imageMatrix = new Matrix();
    ScaleGestureDetector scaleDetector;

    /**
     * Touch modes: the first finger sets DRAG, a second finger or the start of a scale gesture
     * sets ZOOM, and a lifted finger sets NONE. MOVE events pan only in ZOOM, or in DRAG once
     * zoomed in.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    int touchMode = NONE;

    // The last touch point and the point where the finger went down
    PointF lastTouchPoint = new PointF();
    PointF downTouchPoint = new PointF();

    // Boundary values of zoom (minimum and maximum)
    float minZoom = 1f;
    float maxZoom = 4f;
    /**
     * Multiplier over the fitted scale computed in onMeasure, not over the bitmap's pixel size.
     * onScale keeps it within [minZoom, maxZoom].
     */
    float zoom = 1f; // 1 = no zoom

    /**
     * Scratch buffer for Matrix.getValues, reused on every touch and scale event.
     */
    float[] matrixValues;

    // offsetX and offsetY are the margins around the centered image content
    float offsetX;
    float offsetY;

    // contentWidth and contentHeight represent the width/height of the
    // image content excluding (subtracting from the view size) the margins
    float contentWidth;
    float contentHeight;

    Context context;
    float viewWidth;
    float viewHeight;

    // Bitmap dimensions
    float imageWidth;
    float imageHeight;

    // Boundary values for translating the image inside the view
    // (we might not want to translate over that point)
    float maxTranslateX;
    float maxTranslateY;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // setScale in onMeasure replaces the whole matrix, so this translation only lasts until
        // the first measure.
        imageMatrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // MATRIX makes the view draw through imageMatrix instead of fitting the image by itself.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent touchEvent) {
                // The detector sees every event first, so its ScaleListener can switch to ZOOM and
                // rescale before the switch below pans.
                scaleDetector.onTouchEvent(touchEvent);
                // The translation is read once per event, before any pan, so the clamping below
                // compares against the position at the start of this event.
                imageMatrix.getValues(matrixValues);

                float currentTranslateX = matrixValues[Matrix.MTRANS_X];
                float currentTranslateY = matrixValues[Matrix.MTRANS_Y];

                // Current position of the touch
                PointF currentTouchPoint = new PointF(touchEvent.getX(), touchEvent.getY());

                switch (touchEvent.getActionMasked()) {

                    // Enable dragging mode
                    case MotionEvent.ACTION_DOWN:
                        lastTouchPoint.set(touchEvent.getX(), touchEvent.getY());
                        downTouchPoint.set(lastTouchPoint);
                        touchMode = DRAG;
                        break;

                    // Enable zooming mode (more fingers touch the screen)
                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastTouchPoint.set(touchEvent.getX(), touchEvent.getY());
                        downTouchPoint.set(lastTouchPoint);
                        touchMode = ZOOM;
                        break;

                    // A finger left the screen, stop panning
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = NONE;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A single finger pans only when zoomed in; at minZoom a drag leaves the
                        // image where it is.
                        if (touchMode == ZOOM || (touchMode == DRAG && zoom > minZoom)) {

                            float deltaX = currentTouchPoint.x - lastTouchPoint.x;
                            float deltaY = currentTouchPoint.y - lastTouchPoint.y;
                            // Size of the content at the current zoom, rounded to whole pixels for
                            // comparison with the view size.
                            float scaleWidth = Math.round(contentWidth * zoom);
                            float scaleHeight = Math.round(contentHeight * zoom);
                            float fixTransX = 0;
                            float fixTransY = 0;

                            // Pan only along the axis where the scaled content
                            // exceeds the view, keeping it inside the boundaries
                            if (scaleWidth < viewWidth) {
                                fixTransX = 0;
                                // Each axis clamps the same way. A step that would push the
                                // translation above 0 stops at 0, one that would go below
                                // -maxTranslate stops there, and anything else moves by the finger
                                // delta. Example: translation -550, delta -100 and maxTranslateX
                                // 600 give -650, so the step becomes -(-550 + 600) = -50 and the
                                // image stops at -600.
                                if (currentTranslateY + deltaY > 0)
                                    fixTransY = -currentTranslateY;
                                else if (currentTranslateY + deltaY < -maxTranslateY)
                                    fixTransY = -(currentTranslateY + maxTranslateY);
                                else
                                    fixTransY = deltaY;
                            } else if (scaleHeight < viewHeight) {
                                // Here the content is at least as wide as the view but shorter
                                // than it, so only horizontal panning is applied.
                                fixTransY = 0;
                                if (currentTranslateX + deltaX > 0)
                                    fixTransX = -currentTranslateX;
                                else if (currentTranslateX + deltaX < -maxTranslateX)
                                    fixTransX = -(currentTranslateX + maxTranslateX);
                                else
                                    fixTransX = deltaX;
                            } else {
                                // The scaled content covers the view in both directions, so both
                                // axes pan within their limits.
                                if (currentTranslateX + deltaX > 0)
                                    fixTransX = -currentTranslateX;
                                else if (currentTranslateX + deltaX < -maxTranslateX)
                                    fixTransX = -(currentTranslateX + maxTranslateX);
                                else
                                    fixTransX = deltaX;

                                if (currentTranslateY + deltaY > 0)
                                    fixTransY = -currentTranslateY;
                                else if (currentTranslateY + deltaY < -maxTranslateY)
                                    fixTransY = -(currentTranslateY + maxTranslateY);
                                else
                                    fixTransY = deltaY;
                            }

                            // Do the translation
                            imageMatrix.postTranslate(fixTransX, fixTransY);

                            // Updated only when a pan is applied, so the next delta is measured
                            // from the last point that moved the image.
                            lastTouchPoint.set(currentTouchPoint.x, currentTouchPoint.y);
                        }

                        break;

                    //
                    // Single click happens here, only if the point down /
                    // release didn't move more than 3 pixels
                    //
                    case MotionEvent.ACTION_UP:
                        touchMode = NONE;
                        // The cast truncates, so a movement of up to 2.9 pixels on each axis still
                        // counts as a tap.
                        int clickDeltaX = (int) Math.abs(currentTouchPoint.x - downTouchPoint.x);
                        int clickDeltaY = (int) Math.abs(currentTouchPoint.y - downTouchPoint.y);
                        if (clickDeltaX < 3 && clickDeltaY < 3)
                            performClick();
                        break;
                }

                // Redraw the matrix
                setImageMatrix(imageMatrix);
                invalidate();

                // Returning true consumes the gesture, so the following MOVE and UP events keep
                // arriving at this listener.
                return true;
            }
        });
    }

    @Override
    protected void onMeasure(int mSpecw, int hSpecw) {
        super.onMeasure(mSpecw, hSpecw);
        // Each measure pass rebuilds the matrix from scratch and resets zoom to 1, so any zoom or
        // pan in effect is discarded.
        viewWidth = MeasureSpec.getSize(mSpecw);
        viewHeight = MeasureSpec.getSize(hSpecw);

        // Scale the image at the beginning
        float scaleX = viewWidth / imageWidth;
        float scaleY = viewHeight / imageHeight;
        // The smaller ratio fits the whole bitmap. Example: a 1000x800 view and a 500x500 bitmap
        // give ratios 2 and 1.6, so scaleRate 1.6 draws an 800x800 image.
        float scaleRate = Math.min(scaleX, scaleY);
        imageMatrix.setScale(scaleRate, scaleRate);
        setImageMatrix(imageMatrix);
        zoom = 1f;

        // Calculate the offset of the image to be always centered
        offsetY = (viewHeight - imageHeight * scaleRate) / 2;
        // Continuing the example, offsetX = (1000 - 800) / 2 = 100 and offsetY = 0, which places
        // the image in the middle of the view.
        offsetX = (viewWidth - imageWidth * scaleRate) / 2;
        imageMatrix.postTranslate(offsetX, offsetY);

        // The view size minus both margins is the drawn image size at zoom 1, 800x800 in the
        // example.
        contentWidth = viewWidth - 2 * offsetX;
        contentHeight = viewHeight - 2 * offsetY;
        // This equals contentWidth * zoom - viewWidth, the amount the scaled content overhangs the
        // view. It is -200 at zoom 1 in the example and 1600 - 1000 = 600 at zoom 2.
        maxTranslateX = viewWidth * zoom - viewWidth - 2 * offsetX * zoom;
        maxTranslateY = viewHeight * zoom - viewHeight - 2 * offsetY * zoom;

        setImageMatrix(imageMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // onMeasure divides the view size by these dimensions, so a bitmap is expected to be set
        // before the view is measured.
        imageWidth = bm.getWidth();
        imageHeight = bm.getHeight();
    }

    /**
     * Changes only the bound checked in onScale; the current zoom stays as it is until the next
     * scale gesture.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starting a scale gesture switches to ZOOM, so move events also pan while two fingers
            // are down.
            touchMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = zoom;
            // Clamping rewrites the factor so the matrix lands exactly on the bound. Example: zoom
            // 3.5 and factor 1.5 give 5.25, which is clamped to 4 with a factor of 4 / 3.5, about
            // 1.14.
            zoom *= mScaleFactor;
            if (zoom > maxZoom) {
                zoom = maxZoom;
                mScaleFactor = maxZoom / origScale;
            } else if (zoom < minZoom) {
                zoom = minZoom;
                mScaleFactor = minZoom / origScale;
            }

            // The limits follow the new zoom before any translation is checked against them.
            maxTranslateX = viewWidth * zoom - viewWidth - 2 * offsetX * zoom;
            maxTranslateY = viewHeight * zoom - viewHeight - 2 * offsetY * zoom;

            // While the content does not cover the view on at least one axis, scaling pivots on
            // the view center so that axis stays centered. Otherwise it pivots on the fingers'
            // focus point.
            if (contentWidth * zoom <= viewWidth || contentHeight * zoom <= viewHeight) {
                imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);

                // Corrections run only when shrinking, using the translation read after the scale
                // was applied.
                if (mScaleFactor < 1) {
                    imageMatrix.getValues(matrixValues);
                    float currentTranslateX = matrixValues[Matrix.MTRANS_X];
                    float currentTranslateY = matrixValues[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {
                        float scaleWidth = Math.round(contentWidth * zoom);
                        // If the content is narrower than the view, only the vertical translation
                        // is pulled back inside [-maxTranslateY, 0]; otherwise only the horizontal
                        // one is.
                        if (scaleWidth < viewWidth) {
                            // Vertical Scroll Handle
                            if (currentTranslateY < -maxTranslateY)
                                imageMatrix.postTranslate(0, -(currentTranslateY + maxTranslateY));
                            else if (currentTranslateY > 0)
                                imageMatrix.postTranslate(0, -currentTranslateY);
                        } else {
                            // Horizontal Scroll Handle
                            if (currentTranslateX < -maxTranslateX)
                                imageMatrix.postTranslate(-(currentTranslateX + maxTranslateX), 0);
                            else if (currentTranslateX > 0)
                                imageMatrix.postTranslate(-currentTranslateX, 0);
                        }
                    }
                }
            } else {
                imageMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

                imageMatrix.getValues(matrixValues);
                float currentTranslateX = matrixValues[Matrix.MTRANS_X];
                float currentTranslateY = matrixValues[Matrix.MTRANS_Y];
                // After zooming out, both axes are pulled back inside their limits.
                if (mScaleFactor < 1) {
                    // Keep the image inside the horizontal boundaries
                    if (currentTranslateX < -maxTranslateX)
                        imageMatrix.postTranslate(-(currentTranslateX + maxTranslateX), 0);
                    else if (currentTranslateX > 0)
                        imageMatrix.postTranslate(-currentTranslateX, 0);

                    // Keep the image inside the vertical boundaries
                    if (currentTranslateY < -maxTranslateY)
                        imageMatrix.postTranslate(0, -(currentTranslateY + maxTranslateY));
                    else if (currentTranslateY > 0)
                        imageMatrix.postTranslate(0, -currentTranslateY);
                }
            }
            // Returning true marks the change as consumed, so the next factor is measured from
            // this event instead of accumulating.
            return true;
        }
    }
}
