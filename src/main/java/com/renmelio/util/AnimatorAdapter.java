package com.renmelio.util;

import android.animation.Animator;

/**
 * Gives empty handlers for every event, so subclasses implement only the ones they need.
 */
public abstract class AnimatorAdapter implements Animator.AnimatorListener {
	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
