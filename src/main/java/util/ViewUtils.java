package util;

import android.view.View;

/** View helpers. */
public final class ViewUtils {
    /** VISIBLE when shown, else GONE. */
    public static int toVisibility(boolean shown) {
        return shown ? View.VISIBLE : View.GONE;
    }
}
