package app.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom-sheet set-up posted to a view, once it is laid out: 23 keeps a required sheet open (it
 * cannot be hidden), 24 lets only the top part peek out.
 */
public final class ViewPostTask implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public ViewPostTask(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        if (kind == 23) {
            final BottomSheetBehavior<?> behavior = (BottomSheetBehavior<?>) b;
            behavior.setHideable(false);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            ((BottomSheetBehavior<?>) a).setPeekHeight(((View) b).getHeight());
        }
    }
}
