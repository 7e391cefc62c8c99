/*
 * Resolves theme attributes against a context's theme, or wraps a context in another theme so that
 * views built from it take that theme's values.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource that the theme attribute refers to, 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The final true follows attribute references through to the resource at the end of the
        // chain.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour the theme gives controls in their normal state.
     */
    public static int getControlColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{R.attr.colorControlNormal});
        // Gives 0 when the theme sets no colour for the attribute.
        int color = values.getColor(0, 0);
        // The TypedArray is recycled only after the colour has been read out of it.
        values.recycle();
        return color;
    }
}
