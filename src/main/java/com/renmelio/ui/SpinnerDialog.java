/*
 * Progress dialog without a title that can be shown after a delay and cancelled before it appears.
 * showPending marks a requested show. Dismiss clears it, so a delayed show that fires afterwards
 * does nothing.
 */
package com.renmelio.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import com.renmelio.util.ResourceIds;
import com.renmelio.util.UiTasks;

/**
 * Spinning wheel for showing 'in progress' indication.
 */
public class SpinnerDialog extends Dialog {
  boolean showPending = false;
  
  public SpinnerDialog(Context context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    setContentView(ResourceIds.Layout.spinner_dialog);
  }
  
  public void showAfterDelay(int afterMs) {
    showPending = true;
    Context context = getContext();
    // UiTasks is given the unwrapped base context instead of the theme wrapper.
    if (context instanceof ContextThemeWrapper) {
      ContextThemeWrapper wrapper = (ContextThemeWrapper) context;
      context = wrapper.getBaseContext();
    }
    UiTasks.postDelayed(context, new Runnable() {
      @Override
      public void run() {
        if (showPending) {
          // Calls Dialog.show directly; the overridden show would only set the flag again, and it
          // is already true.
          SpinnerDialog.super.show();
        }
      }
    }, afterMs);
  }
  
  @Override
  public void dismiss() {
    showPending = false;
    super.dismiss();
  }
  
  @Override
  public boolean isShowing() {
    // Reports showing while a delayed show is pending, before the window actually appears.
    return showPending ? true : super.isShowing();
  }
  
  @Override
  public void show() {
    showPending = true;
    super.show();
  }
}
