/*
 * Makes a view's opacity pulse by running one shared alpha animation on it.
 */
package com.renmelio.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class PulseAnimator {
  /** Shared pulsing alpha animation. */
  static AlphaAnimation pulseAnimation = null;
  
  public static void pulse(View view) {
    if (pulseAnimation == null) {
      // Goes from 60% to full opacity over 600 ms and plays three times in all, reversing
      // direction on each repeat.
      pulseAnimation = new AlphaAnimation(0.6f, 1.0f);
      pulseAnimation.setDuration(600);
      pulseAnimation.setRepeatCount(2);
      pulseAnimation.setRepeatMode(Animation.REVERSE);
    }
    view.startAnimation(pulseAnimation);
  }
}
