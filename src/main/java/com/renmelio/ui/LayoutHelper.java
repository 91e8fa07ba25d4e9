package com.renmelio.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class LayoutHelper {
  public static void runOnGlobalLayout(Context context, View view, final Runnable runnable) {
    ViewGroup vg = (ViewGroup) view.getRootView();
    vg.getViewTreeObserver();
    
    // The runnable runs on every later global layout pass of the root view, not just the next one.
    vg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        runnable.run();
      }
      
    });
  }
}
