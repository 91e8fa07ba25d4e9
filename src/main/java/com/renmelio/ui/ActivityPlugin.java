/*
 * Base for a toolbar-backed feature that registers itself with a ToolbarManager when constructed
 * and asks that manager to show or hide its toolbar view. The plugin keeps the pair of view ids
 * and an optional visibility listener. The manager forwards state saving, state restoring and
 * activity results to each registered plugin.
 */
package com.renmelio.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renmelio.util.ExitHandler;

public abstract class ActivityPlugin {
  public ToolbarManager manager;
  int hideId;
  int showId;
  VisibilityListener visibilityListener;
  
  public interface VisibilityListener {
    public void onVisibilityChanged(boolean shown);
  }

  public ActivityPlugin(ToolbarManager mgr, int toShowId, int toHideId) {
    manager = mgr;
    showId = toShowId;
    hideId = toHideId;
    // Registration happens in the base constructor, so the manager knows the plugin before any
    // subclass constructor body runs.
    manager.addPlugin(this);
  }
  
  public Context getContext() {
    return manager.getContext();
  }
  
  public void restoreState(Bundle bundle) {}
  public void saveState(Bundle bundle) {}

  public void setVisibilityListener(VisibilityListener listener) {
    visibilityListener = listener;
  }
  
  public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
    return false;
  }
  
  public ExitHandler getHost() {
    return manager.getHost();
  }
    
  public void showToolbar() {
    // The listener is read at each call, so a listener set later takes effect from the next show.
    manager.show(showId, hideId, visibilityListener);
  }
  
  public void hideToolbar() {
    manager.hide(showId);
  }
}
