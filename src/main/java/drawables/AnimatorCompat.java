/*
 * Static helper that forwards an auto-cancel flag straight to a given ObjectAnimator.
 */
package drawables;

import android.animation.ObjectAnimator;

public final class AnimatorCompat {

	/**
	 * Calls {@link ObjectAnimator#setAutoCancel(boolean)}.
	 */
	public static void setAutoCancelCompat(ObjectAnimator animator, boolean cancel) {
		animator.setAutoCancel(cancel);
	}
}
