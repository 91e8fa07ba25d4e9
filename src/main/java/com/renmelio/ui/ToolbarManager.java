/*
 * Holds a context, an exit host and the list of registered plugins. It passes state saving, state
 * restoring and activity results to the plugins in the order they registered. Subclasses decide
 * how a toolbar view is shown or hidden.
 */
package com.renmelio.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renmelio.util.ExitHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class ToolbarManager {
  Context context;
  ExitHandler host;
  private List<ActivityPlugin> plugins = new ArrayList<ActivityPlugin>(); 
  
  public ToolbarManager(Context ctx, ExitHandler host) {
    this.context = ctx;
    this.host = host;
  }
  
  public Context getContext() {
    return context;
  }
  
  public void restorePlugins(Bundle bundle) {
    for (ActivityPlugin plugin : plugins) {
      plugin.restoreState(bundle);
    }
  }

  public void savePlugins(Bundle bundle) {
    for (ActivityPlugin plugin : plugins) {
      plugin.saveState(bundle);
    }
  }
  
  public void addPlugin(ActivityPlugin plugin) {
    // Adding the same plugin twice has no effect, so each plugin is called once per pass.
    if (!plugins.contains(plugin)) {
      plugins.add(plugin);
    }
  }
  
  public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
    // Stops at the first plugin that claims the result, so later plugins never see it; false means
    // no plugin handled it.
    for (ActivityPlugin plugin : plugins) {
      if (plugin.handleActivityResult(requestCode, resultCode, intent)) {
        return true;
      }
    }
    return false;
  }
  
  public ExitHandler getHost() {
    return host;
  }
  
  public abstract void show(int showId, final int hideId, 
      ActivityPlugin.VisibilityListener l);    
  public abstract void hide(final int showId); 
}
