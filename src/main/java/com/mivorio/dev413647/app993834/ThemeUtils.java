/*
 * Reads colours and resource ids from a context's theme attributes and style resources, and does
 * plain arithmetic on ARGB colour ints. getAttrColor is the common resolver. The text-colour
 * helpers go through it, and getBackgroundColor falls back to it when a style gives no literal
 * background colour. The class keeps no state and cannot be instantiated.
 */
package com.mivorio.dev413647.app993834;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources of the app's themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute of the context names. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to a resource or a
        // literal value. An attribute the theme does not define gives opaque black.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        // A non-zero resourceId means the attribute points at a colour resource, which may be a
        // state list, so its default colour is used. Otherwise data already holds the literal ARGB
        // value.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    /** The resource a theme attribute of the context names, 0 when none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when the theme has none. */
    public static int getSecondaryTextColor(Context themedContext, int fallback) {
        TypedValue value = new TypedValue();
        // The attribute is resolved here only to learn whether the theme defines it. getAttrColor
        // then resolves it again to read the colour.
        return themedContext.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)
                ? getAttrColor(themedContext, android.R.attr.textColorSecondary) : fallback;
    }

    /** The background colour of a theme or style, or the context's primary colour without one. */
    public static int getBackgroundColor(Context context, int themeResId) {
        TypedArray attributes = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.background});
        try {
            TypedValue value = attributes.peekValue(0);
            // Only an inline colour value counts. A reference to a drawable or other resource
            // falls through to the primary colour. The finally block still recycles the pooled
            // TypedArray when this line returns.
            if (value != null && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
        } finally {
            attributes.recycle();
        }
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /** Near-black on a light colour, white on a dark one. */
    public static int getContrastColor(int color) {
        // Weighted brightness from 0 to 1. Pure yellow gives (0.299*255 + 0.587*255)/255 ≈ 0.89
        // and so gets the dark colour. Pure blue gives 0.114 and gets white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? 0xDE000000 : Color.WHITE;
    }

    /** The colour halfway between two colours, alpha included. */
    public static int blendColor(int first, int second) {
        // Each channel is averaged with integer division, so odd sums round down. Opaque black and
        // opaque white give 0xFF7F7F7F.
        return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2, (Color.red(first) + Color.red(second)) / 2,
                (Color.green(first) + Color.green(second)) / 2, (Color.blue(first) + Color.blue(second)) / 2);
    }
}
