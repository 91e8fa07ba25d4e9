/*
 * Tracks an activity's on-screen keyboard and reports when it appears and when its visibility or
 * height changes. listen polls every second through UiTasks, toggling soft input until the visible
 * frame shows the keyboard, then stops polling and switches to a global layout listener whose
 * checks are debounced through postUnique. The keyboard counts as shown when the visible frame's
 * bottom differs from the root view height. stop cancels the poll, hides a shown keyboard and
 * detaches the listener. listen does nothing while a hardware keyboard is in use.
 */
package com.renmelio.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardDetector {
  /**
   * Fixed id of the polling loop in UiTasks; since UiTasks is static, only one such poll runs at a
   * time across all instances.
   */
  private final int taskId = 8325479;
  /**
   * Kept when the keyboard hides, so a hidden report carries the last measured height.
   */
  private int keyboardHeight = 0;
  private boolean keyboardVisible = false;
  private KeyboardListener listener = null;
  private OnGlobalLayoutListener layoutListener = null;

  public interface KeyboardListener {
    public void onKeyboardChanged(boolean shown, int height);
    public void onKeyboardShown();
  }

  public static boolean hasHardwareKeyboard(Activity activity) {
    Configuration config = activity.getResources().getConfiguration();
    boolean hardwareKeyboard =
        config.keyboard != Configuration.KEYBOARD_NOKEYS &&
        config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    if (hardwareKeyboard) {
      Log.d("SoftInput", "Hardware keyboard presents.");
    }
    return hardwareKeyboard;
  }

  public void listen(final Activity activity, KeyboardListener listener) {
    if (hasHardwareKeyboard(activity)) return;

    this.listener = listener;

    // Make sure the window resizes and shows the soft input.
    int mode = activity.getWindow().getAttributes().softInputMode;
    int softInputFlags =
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    // Both flags must already be set; otherwise the mode is replaced by exactly these two flags.
    if ((mode & softInputFlags) != softInputFlags) {
      Log.d("SoftInput", "specify soft input in the manifest");
      activity.getWindow().setSoftInputMode(softInputFlags);
    }

    final View content = activity.findViewById(android.R.id.content);

    final Runnable checker = new Runnable() {
      @Override
      public void run() {
        if (SoftKeyboardDetector.this.listener == null) return;

        // r will be populated with the coordinates of your view that
        // are still visible.
        Rect r = new Rect();
        View rootView = content.getRootView();
        rootView.getWindowVisibleDisplayFrame(r);

        int height = rootView.getHeight();
        if (height == 0) Log.d("SoftInput", "dooms day");

        // A keyboard pushes the frame's bottom above the root's: with a 1920-pixel root and a
        // frame from 0 to 1100, the height is 1920 - 1100 = 820.
        boolean visibility = r.bottom != height;
        boolean visibilityChanged = keyboardVisible != visibility;
        keyboardVisible = visibility;

        boolean sizeChanged = false;

        if (keyboardVisible) {
          Log.d("SoftInput", "soft keyboard is visible " + height
              + ", " + r.toString());
          int h = height - r.height();

          sizeChanged = (keyboardHeight != h);
          if (sizeChanged) {
            Log.d("SoftInput", "keyboardSizeChanged "
                + keyboardHeight + " => " + h);
          }

          keyboardHeight = h;
        }

        // Reports only on a change, so repeated layouts with the same keyboard state stay silent.
        if (visibilityChanged || sizeChanged) {
          SoftKeyboardDetector.this.listener.onKeyboardChanged(
              keyboardVisible, keyboardHeight);
        }
      }
    };

    this.layoutListener = new OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int delay = 500;
        // Layout events less than 500 ms apart collapse into one check, since postUnique drops
        // posts while id 7848 is pending.
        UiTasks.postUnique(activity, 7848, checker, delay);
      }
    };

    final InputMethodManager imm = (InputMethodManager) activity.getSystemService(
        Context.INPUT_METHOD_SERVICE);

    UiTasks.postRepeating(activity, taskId, new Runnable() {
      @Override
      public void run() {
        // isSoftKeyboardShown returns false while layoutListener is null, which is why it is
        // assigned above before this poll starts.
        if (isSoftKeyboardShown(activity)) {
          keyboardVisible = true;
          if (SoftKeyboardDetector.this.listener != null) {
            SoftKeyboardDetector.this.listener.onKeyboardShown();
          }
          // Cancelling from inside the loop still lets it repost once; that tick finds the id gone
          // and ends.
          UiTasks.cancel(taskId);
          content.getViewTreeObserver().addOnGlobalLayoutListener(
              layoutListener);
        }
        else {
          Log.d("SoftInput", "toggle soft input");
          // Toggles the keyboard on; the poll repeats every second until the frame shows it.
          imm.toggleSoftInput(
              InputMethodManager.SHOW_FORCED,
              InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
      }
    }, 1000);
  }

  public void stop(Activity activity) {
    UiTasks.cancel(taskId);
    if (layoutListener != null) {
      // The toggle hides a visible keyboard, so it is sent only when the frame shows one.
      if (isSoftKeyboardShown(activity)) {
        InputMethodManager imm = (InputMethodManager)
            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
      }
      View content = activity.findViewById(android.R.id.content);
      content.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
      layoutListener = null;
    }
  }

  public boolean isSoftKeyboardShown(Activity activity) {
    boolean shown = false;
    if (layoutListener != null) {
      View content = activity.findViewById(android.R.id.content);
      View rootView = content.getRootView();
      Rect r = new Rect();
      rootView.getWindowVisibleDisplayFrame(r);
      shown = r.bottom != rootView.getHeight();
    }
    return shown;
  }

  /**
   * Does nothing unless listen has attached its layout listener and the keyboard is shown, since
   * the toggle would show a hidden keyboard.
   */
  public void hideKeyboard(Activity activity) {
    if (layoutListener != null && isSoftKeyboardShown(activity)) {
      InputMethodManager imm = (InputMethodManager)
          activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
  }
}
