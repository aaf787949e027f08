/*
 * Adjusts a color by blending an overlay color over it, by a fraction that grows with the
 * logarithm of an amount, and can add a faint accent tint on top. The Context constructor reads
 * the overlay flag and colors from theme attributes, while the five-argument constructor takes
 * them directly. tintIfNeeded blends only when enabled and the color matches the stored surface
 * color.
 */
package color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ColorScaler
{
    /**
     * Alpha of the accent tint layer: 2/100 × 255 = 5.1, which rounds to 5.
     */
    private static final int ROUNDED_OFFSET = (int) (Math.round((double) 2f / 100f * 255f));
    private final int minLevel;
    private final int tintColor;
    private final int alphaThreshold;
    private final float density;
    private final boolean enabled;

    public ColorScaler(Context context)
    {
        // The overlay color becomes minLevel, the accent color becomes tintColor and colorSurface
        // becomes alphaThreshold. Any color attribute that is missing resolves to 0, and a
        // tintColor of 0 turns off the accent layer in blendColor.
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
                MaterialColors.getColor(context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public ColorScaler(boolean enabled, int minLevel, int tintColor, int alphaThreshold, float density)
    {
        this.enabled = enabled;
        this.minLevel = minLevel;
        this.tintColor = tintColor;
        this.alphaThreshold = alphaThreshold;
        this.density = density;
    }

    private boolean matchesAlpha(int color)
    {
        // The color is compared with its alpha forced to 255, so a translucent copy of the
        // threshold color still matches.
        return ColorUtils.setAlphaComponent(color, 255) == alphaThreshold;
    }

    public float computeScale(float value)
    {
        float scaledValue = value / density;
        // Returns 0 when density or value is not positive. Otherwise the result is (2 + 4.5·ln(1 +
        // value/density)) / 100, capped at 1. Example: value 8 and density 2 give ln 5 ≈ 1.609, so
        // (2 + 7.24)/100 ≈ 0.092.
        if (density <= 0.0f || value <= 0.0f) return 0.0f;
        return Math.min(((2f + 4.5f * (float)Math.log1p(scaledValue)) / 100f), 1.0f);
    }

    public int blendColor(int color, float amount)
    {
        final float t = computeScale(amount);
        final int alpha = Color.alpha(color);
        // Layers minLevel over the opaque form of the input at fraction t. The input's own alpha,
        // saved above, is put back at the end.
        final int result = MaterialColors.layer(
                ColorUtils.setAlphaComponent(color, 255),
                minLevel,
                t
        );
        // The accent tint, at alpha 5, is added only when t is positive and tintColor is nonzero.
        return ColorUtils.setAlphaComponent(
                t > 0f && tintColor != 0
                        ? MaterialColors.layer(result, ColorUtils.setAlphaComponent(tintColor, ROUNDED_OFFSET))
                        : result,
                alpha
        );
    }

    public int tintIfNeeded(int color, float amount)
    {
        return enabled && matchesAlpha(color)
                ? blendColor(color, amount)
                : color;
    }

    public int tintWithThreshold(float amount)
    {
        // Blends alphaThreshold itself. It passes the match only if its own alpha is 255;
        // otherwise it comes back unchanged.
        return tintIfNeeded(alphaThreshold, amount);
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
