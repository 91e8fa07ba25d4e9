package com.renmelio.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class LayoutHelper {
  public static void runOnGlobalLayout(Context context, View view, final Runnable runnable) {
    final ViewGroup vg = (ViewGroup) view.getRootView();
    
    // The runnable runs once, on the next global layout pass of the root view; the listener then
    // removes itself.
    vg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        vg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        runnable.run();
      }
      
    });
  }
}
