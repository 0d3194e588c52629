package app.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom-sheet set-up posted to a view, once it is laid out: 23 keeps a required sheet open (it
 * cannot be hidden), 24 lets only the top part peek out.
 */
public final class ViewPostTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ViewPostTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind == 23) {
            final BottomSheetBehavior<?> behavior = (BottomSheetBehavior<?>) second;
            behavior.setHideable(false);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            ((BottomSheetBehavior<?>) first).setPeekHeight(((View) second).getHeight());
        }
    }
}
