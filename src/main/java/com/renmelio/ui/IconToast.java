/*
 * Toast that shows a single image centred on screen; it counts as visible for one second after
 * show, or while its view's window is visible.
 */
package com.renmelio.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.renmelio.util.ResourceIds;

public class IconToast extends Toast {
  /**
   * Time of the last show on this instance; zero until the first show.
   */
  private long lastShownTime = 0;

  private static String TAG = "IconToast";
  
  public IconToast(Context context) {
    super(context);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    setView(inflater.inflate(ResourceIds.Layout.icon_toast, null));
  }
  
  public static IconToast makeIconToast(Context context, int imageId, int duration) {
    final IconToast toast = new IconToast(context);
    ImageView view = (ImageView) toast.getView().findViewById(ResourceIds.Id.image);
    view.setImageResource(imageId);

    toast.setDuration(duration);
    toast.setGravity(Gravity.CENTER, 0, 0);
    return toast;
  }
  
  public boolean isVisibleNow() {
    final long now = System.currentTimeMillis();
    // The one-second window makes a check made just after show return true before the toast window
    // appears; for example, a toast shown at t=0 and checked at t=500 reports visible either way.
    return (now - lastShownTime < 1000 || getView().getWindowVisibility() == View.VISIBLE);
  }
  
  @Override
  public void show() {
    super.show();
    lastShownTime = System.currentTimeMillis();
  }
}
