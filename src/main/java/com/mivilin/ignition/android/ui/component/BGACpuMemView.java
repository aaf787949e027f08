package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The CPU and memory usage of the BGA dashboard as two horizontal bars, CPU above memory, each
 * filled to its percent.
 */
public class BGACpuMemView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cpuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint memPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int cpuPercent = 0;
    private int memPercent = 0;

    public BGACpuMemView(Context context) {
        this(context, null);
    }

    public BGACpuMemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.LTGRAY);
        cpuPaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        memPaint.setColor(Color.rgb(0x43, 0xa0, 0x47));
    }

    /**
     * Percent values; anything outside 0..100 is clamped. The caller invalidates.
     */
    public void setUsage(int cpu, int mem) {
        cpuPercent = Math.max(0, Math.min(100, cpu));
        memPercent = Math.max(0, Math.min(100, mem));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float left = getPaddingLeft();
        final float right = getWidth() - getPaddingRight();
        final float top = getPaddingTop();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (right <= left || height <= 0) {
            return;
        }
        // two bars with a gap of a quarter bar between them
        final float bar = height / 2.25f;
        final float width = right - left;
        canvas.drawRect(left, top, right, top + bar, trackPaint);
        canvas.drawRect(left, top, left + width * cpuPercent / 100f, top + bar, cpuPaint);
        final float memTop = top + bar * 1.25f;
        canvas.drawRect(left, memTop, right, memTop + bar, trackPaint);
        canvas.drawRect(left, memTop, left + width * memPercent / 100f, memTop + bar, memPaint);
    }
}
