/*
 * Paints soft shadows on a Canvas: a radial-gradient shadow for an oval arc and a vertical
 * linear-gradient shadow for a rectangle. setBaseColor derives dark, mid and light tints of one
 * colour at alphas 68, 20 and 0. Each draw method loads these tints into static arrays shared by
 * all instances before building its shader. Both draw methods modify the RectF passed in and wrap
 * their drawing in save/restore around the given Matrix.
 */
package app.graphics;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {
    /**
     * Scratch arrays shared by every instance; they are refilled before each gradient is built,
     * and drawArcShadow also rewrites radialStops[1] and [2].
     */
    private static final int[] linearColors = new int[3];
    private static final float[] linearStops = {0.0f, 0.5f, 1.0f};
    private static final int[] radialColors = new int[4];
    private static final float[] radialStops = {0.0f, 0.0f, 0.5f, 1.0f};
    private final Path arcPath = new Path();
    private final Paint arcPaint = new Paint();
    private final Paint arcShadowPaint;
    private final Paint corePaint = new Paint();
    private int darkColor;
    private int lightColor;
    private int midColor;
    private final Paint rectShadowPaint;

    public ShadowPainter() {
        this(-16777216);
    }

    public ShadowPainter(int baseColor) {
        setBaseColor(baseColor);
        this.arcPaint.setColor(0);
        this.arcShadowPaint = new Paint(4);
        this.arcShadowPaint.setStyle(Paint.Style.FILL);
        // Copies arcShadowPaint's flags and fill style; each paint later gets its own shader.
        this.rectShadowPaint = new Paint(this.arcShadowPaint);
    }

    public void drawArcShadow(Canvas canvas, Matrix transform, RectF arc, int blurSize, float startAngle, float sweepAngle) {
        boolean counterClockwise;
        float arcInset;
        // A negative sweep means no wedge clip and no rect expansion, and the colours run from
        // light to dark outward. Otherwise dark sits inside and fades outward.
        if (sweepAngle < 0.0f) {
            counterClockwise = true;
        } else {
            counterClockwise = false;
        }
        Path arcPath = this.arcPath;
        if (counterClockwise) {
            int[] iArr = radialColors;
            iArr[0] = 0;
            iArr[1] = this.lightColor;
            iArr[2] = this.midColor;
            iArr[3] = this.darkColor;
        } else {
            // The wedge from the centre along the arc is clipped out below, and the caller's rect
            // then grows by blurSize on every side.
            arcPath.rewind();
            arcPath.moveTo(arc.centerX(), arc.centerY());
            arcPath.arcTo(arc, startAngle, sweepAngle);
            arcPath.close();
            arcInset = (float) (-blurSize);
            arc.inset(arcInset, arcInset);
            int[] iArr2 = radialColors;
            iArr2[0] = 0;
            iArr2[1] = this.darkColor;
            iArr2[2] = this.midColor;
            iArr2[3] = this.lightColor;
        }
        arcInset = arc.width() / 2.0f;
        if (arcInset > 0.0f) {
            // Example: an expanded width of 200 and blurSize 20 give radius 100, f 0.8 and stops
            // {0, 0.8, 0.9, 1}, which puts dark at the original edge. A radius of zero or less
            // draws nothing.
            float f = 1.0f - (((float) blurSize) / arcInset);
            float[] fArr = radialStops;
            fArr[1] = f;
            fArr[2] = f + ((1.0f - f) / 2.0f);
            RadialGradient shader = new RadialGradient(arc.centerX(), arc.centerY(), arcInset, radialColors, fArr, Shader.TileMode.CLAMP);
            this.arcShadowPaint.setShader(shader);
            canvas.save();
            canvas.concat(transform);
            canvas.scale(1.0f, arc.height() / arc.width());
            if (!counterClockwise) {
                canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
                canvas.drawPath(arcPath, this.arcPaint);
            }
            canvas.drawArc(arc, startAngle, sweepAngle, true, this.arcShadowPaint);
            canvas.restore();
        }
    }

    public void drawRectShadow(Canvas canvas, Matrix transform, RectF rect, int blurSize) {
        // The top moves up by blurSize and the bottom stays: top 100, bottom 150 and blur 10
        // become 90 to 150.
        rect.bottom += (float) blurSize;
        rect.offset(0.0f, (float) (-blurSize));
        int[] iArr = linearColors;
        iArr[0] = this.lightColor;
        iArr[1] = this.midColor;
        iArr[2] = this.darkColor;
        float f = rect.left;
        float f2 = rect.top;
        float f3 = rect.bottom;
        float f4 = rect.left;
        int[] iArr2 = linearColors;
        float[] fArr = linearStops;
        // Both points use x = left, so the gradient is vertical, transparent at the top and
        // darkest at the bottom.
        LinearGradient shader = new LinearGradient(f, f2, f4, f3, iArr2, fArr, Shader.TileMode.CLAMP);
        this.rectShadowPaint.setShader(shader);
        canvas.save();
        canvas.concat(transform);
        canvas.drawRect(rect, this.rectShadowPaint);
        canvas.restore();
    }

    public Paint getCorePaint() {
        return this.corePaint;
    }

    public void setBaseColor(int baseColor) {
        this.darkColor = ColorUtils.setAlphaComponent(baseColor, 68);
        this.midColor = ColorUtils.setAlphaComponent(baseColor, 20);
        this.lightColor = ColorUtils.setAlphaComponent(baseColor, 0);
        this.corePaint.setColor(this.darkColor);
    }
}
