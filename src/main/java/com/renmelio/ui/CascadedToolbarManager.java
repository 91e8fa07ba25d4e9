/*
 * Manages toolbars that replace each other in place: showing one hides its partner view, and
 * hiding it brings the partner back. Each show pushes a hide action onto the host's back actions,
 * so that action can close the toolbar later. The partner id and listener are kept per shown id,
 * so hide can use them.
 */
package com.renmelio.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.renmelio.util.ExitHandler;

public class CascadedToolbarManager extends ToolbarManager {
  /**
   * One hide runnable per shown id, reused across shows so that the same object can later be
   * removed from the host.
   */
  SparseArray<Runnable> hideRunnables = new SparseArray<Runnable>();
  SparseArray<ToolbarInfo> toolbarInfos = new SparseArray<ToolbarInfo>();

  class ToolbarInfo {
    int hideId;
    ActivityPlugin.VisibilityListener listener;
    
    ToolbarInfo(int id, ActivityPlugin.VisibilityListener l) {
      hideId = id;
      listener = l;
    }
  }

  public CascadedToolbarManager(Context context, ExitHandler host) {
    super(context, host);
  }

  @Override
  public void hide(final int showId) {
    // The context must be an Activity here; any other context makes the cast throw.
    View view = ((Activity) context).findViewById(showId);
    if (view == null) {
      Log.d("CascadedTM", "view for id = " + showId + " is missing.");
      return;
    }

    final boolean visible = view.getVisibility() == View.VISIBLE;
    // Hiding a toolbar that is already hidden does nothing, so the listener is not told twice.
    if (!visible) {
      return;
    }
    
    final ToolbarInfo toolbarInfo = toolbarInfos.get(showId);
    if (toolbarInfo == null) {
      Log.d("CascadedTM", "toolbarInfo for id = " + showId + " is missing.");
      return;
    }
    // The partner recorded at show time is made visible before this toolbar is removed from the
    // layout.
    View viewToShow = ((Activity) context).findViewById(toolbarInfo.hideId);
    if (viewToShow != null) {
      viewToShow.setVisibility(View.VISIBLE); 
    }

    view.setVisibility(View.GONE); 

    Runnable runnable = hideRunnables.get(showId);
    if (runnable != null) {
      // Removes the back action that show pushed for this toolbar.
      host.removeBackAction(runnable);
    }
    if (toolbarInfo.listener != null) {
      toolbarInfo.listener.onVisibilityChanged(false);
    }
  }
  
  @Override
  public void show(final int showId, final int hideId, ActivityPlugin.VisibilityListener l) {
    View view = ((Activity) context).findViewById(showId);
    if (view == null) {
      Log.d("CascadedTM", "view for id = " + showId + " is missing.");
      return;
    }
    
    final boolean visible = view.getVisibility() == View.VISIBLE;
    // An already visible toolbar returns before another back action is pushed, so a repeated show
    // adds nothing.
    if (visible) {
      return;
    }

    View viewToHide = ((Activity) context).findViewById(hideId);
    if (viewToHide != null) {
      viewToHide.setVisibility(View.GONE);
    }
    view.setVisibility(View.VISIBLE);

    // Partner id and listener are overwritten on each show, so hide uses the latest pair.
    ToolbarInfo toolbarInfo = toolbarInfos.get(showId);
    if (toolbarInfo == null) {
      toolbarInfos.append(showId, new ToolbarInfo(hideId, l));
    }else {
      toolbarInfo.hideId = hideId; 
      toolbarInfo.listener = l;
    }
    
    Runnable runnable = hideRunnables.get(showId);
    if (runnable == null) {
      runnable = new Runnable() { 
        @Override
        public void run() {
          hide(showId);
          }
      };
      hideRunnables.append(showId, runnable);
    }
    host.pushBackAction(runnable);
    if (l != null) {
      l.onVisibilityChanged(true);
    }
  }
}
