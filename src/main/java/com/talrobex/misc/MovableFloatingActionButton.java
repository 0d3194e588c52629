/*
 * Lets the user drag the button by making it its own touch listener. A press records the finger's
 * raw position and the view's offset from it. Each move places the view under the finger, kept
 * inside the parent's margins. The distance from the press point then decides whether the gesture
 * is a drag or is left to the button's normal click handling.
 */
package com.talrobex.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button the user can drag within its parent; a touch that barely moves is
 * still a click (or a long click).
 */
public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {
    /**
     * Raw screen pixels, checked on each axis separately: a press that ends 6 px right and 8 px
     * down is still a click, because neither axis reaches 10.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10f;
    private float downRawX, downRawY, dX, dY;

    public MovableFloatingActionButton(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dX = view.getX() - downRawX;
                dY = view.getY() - downRawY;
                // Returning false lets the button's own touch handling see the press, so it can
                // still turn into a click or a long click.
                return false;
            case MotionEvent.ACTION_MOVE:
                final View parent = (View) view.getParent();
                if (parent == null) return false;
                // The layout params must be MarginLayoutParams for this cast to work.
                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // Raw position plus the stored offset gives the new parent-relative x. The clamp
                // then keeps it between the left margin and the parent width minus view width
                // minus right margin: 16..896 for a 168 px button in a 1080 px parent with 16 px
                // margins.
                float x = Math.max(lp.leftMargin, Math.min(parent.getWidth() - view.getWidth() - lp.rightMargin, event.getRawX() + dX));
                float y = Math.max(lp.topMargin, Math.min(parent.getHeight() - view.getHeight() - lp.bottomMargin, event.getRawY() + dY));
                view.animate().x(x).y(y).setDuration(0).start();
                return Math.abs(event.getRawX() - downRawX) >= CLICK_DRAG_TOLERANCE
                        || Math.abs(event.getRawY() - downRawY) >= CLICK_DRAG_TOLERANCE;
            case MotionEvent.ACTION_UP:
                // True consumes the release once the finger moved far enough, so a drag never
                // fires a click.
                return Math.abs(event.getRawX() - downRawX) >= CLICK_DRAG_TOLERANCE
                        || Math.abs(event.getRawY() - downRawY) >= CLICK_DRAG_TOLERANCE;
            default:
                return false;
        }
    }
}
