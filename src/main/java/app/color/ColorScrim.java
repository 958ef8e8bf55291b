/*
 * Applies an elevation-based overlay to surface colors. alphaForElevation turns an elevation in
 * pixels into an overlay strength between 0 and 1 that grows with the logarithm of the elevation
 * in dp. compositeOverlay makes the color opaque, blends it with colorScrim by that strength,
 * optionally layers a faint tint on top, and then restores the input's alpha. applyOverlay only
 * does this when the overlay is enabled and the color matches the base surface color. All state is
 * fixed in the constructor.
 */
package app.color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import attrs.AttrResolver;
import colors.ColorMath;
import theme.AttrRes;

public class ColorScrim {
    private final boolean enabled;
    private final int colorScrim;
    private final int tintColor;
    private final int baseSurfaceColor;
    private final float dpWrtPx;
    /**
     * Math.round(5.1) gives 5, the alpha (out of 255) given to the tint layer in compositeOverlay.
     */
    private static final int MIN_OVERLAY_ALPHA = (int)Math.round(5.1);

    public ColorScrim(Context context) {
        // Passes false or 0 as the defaults for the theme attributes, and uses display density
        // (pixels per dp) to convert elevation from pixels to dp.
        this(AttrResolver.resolveBoolean(context, AttrRes.overlayEnabled, false), ColorMath.resolveColor(context, AttrRes.overlayColor, 0), ColorMath.resolveColor(context, AttrRes.overlayTintColor, 0), ColorMath.resolveColor(context, AttrRes.surfaceColor, 0), context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only colors equal to baseSurfaceColor once made opaque (alpha 255) count as base.
     */
    private boolean isBaseColor(int color) {
        int opaqueColor = ColorUtils.setAlphaComponent(color, 255);
        return opaqueColor == this.baseSurfaceColor;
    }

    public float alphaForElevation(float elevation) {
        // A zero or negative density or elevation gives no overlay, which also keeps the division
        // below from using a zero density.
        if (!(this.dpWrtPx <= (float)0) && !(elevation <= (float)0)) {
            // Example: elevation 8 px at density 2 is 4 dp; log1p(4)≈1.609, times 4.5 gives about
            // 7.24, plus 2 gives about 9.24, so the result is about 0.092.
            float overlayStrength = 4.5F * (float)Math.log1p((double)(elevation / this.dpWrtPx)) + (float)2;
            return Math.min(overlayStrength / (float)100, (float)1);
        } else {
            return 0.0F;
        }
    }

    public int compositeOverlay(int color, float elevation) {
        float alpha = this.alphaForElevation(elevation);
        int opaqueColor = ColorUtils.setAlphaComponent(color, 255);
        int alphaInOrigColor = Color.alpha(color);
        int coloredSurface = ColorMath.blend(opaqueColor, this.colorScrim, alpha);
        // The tint is skipped when there is no overlay (alpha 0) or when tintColor is 0.
        int withtintsurface = alpha > (float)0 && this.tintColor != 0 ? ColorMath.layer(coloredSurface, ColorUtils.setAlphaComponent(this.tintColor, MIN_OVERLAY_ALPHA)) : coloredSurface;
        return ColorUtils.setAlphaComponent(withtintsurface, alphaInOrigColor);
    }

    public int applyOverlay(int color, float elevation) {
        // Disabled overlays and non-base colors are returned unchanged.
        return this.enabled && this.isBaseColor(color) ? this.compositeOverlay(color, elevation) : color;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * The Context constructor passes overlayColor, overlayTintColor and surfaceColor as
     * colorScrim, tintColor and baseSurfaceColor.
     */
    public ColorScrim(boolean enabled, int colorScrim, int tintColor, int baseSurfaceColor, float dpWrtPx) {
        this.enabled = enabled;
        this.colorScrim = colorScrim;
        this.tintColor = tintColor;
        this.baseSurfaceColor = baseSurfaceColor;
        this.dpWrtPx = dpWrtPx;
    }
}
