package com.renmelio.util;

import android.animation.Animator;

/**
 * Gives empty cancel and repeat handlers, so subclasses implement only start and end.
 */
public abstract class AnimatorAdapter implements Animator.AnimatorListener {
	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
