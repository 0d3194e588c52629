/*
 * Turns a theme attribute into a concrete ARGB color, following a color-resource reference when
 * the attribute holds one.
 */
package app.util2;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public final class ThemeColors {
    public static int resolveThemeColor(final Context context, final int colorAttr) {
        final Resources.Theme theme = context.getTheme();
        final TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(colorAttr, typedValue, true);
        // A nonzero resourceId means the attribute points at a color resource to load; otherwise
        // data is the literal color, and an unresolved attribute leaves both zero, returning 0.
        final int colorRes =
                typedValue.resourceId != 0 ? typedValue.resourceId : typedValue.data;
        return typedValue.resourceId != 0 ? ContextCompat.getColor(context, colorRes) : colorRes;
    }
}
