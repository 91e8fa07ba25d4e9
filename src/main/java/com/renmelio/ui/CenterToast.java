/*
 * Wraps a standard text toast placed at the vertical centre and skips repeats: the same message
 * shown again within two seconds of its last display is dropped. The last message and time are
 * static, so the check covers every instance.
 */
package com.renmelio.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.renmelio.util.AppUtils;

public class CenterToast {
  Toast toast;
  String message;
  
  static long lastShownTime = 0;
  static String lastMessage = "";

  public static CenterToast makeCenterToast(Context context, int stringId, int duration) {
    String s = context.getResources().getString(stringId);
    if (s == null) {
      throw new Resources.NotFoundException("id = " + stringId);
    }
    return makeCenterToast(context, s, duration);
  }

  /**
   * Creates a toast placed at the vertical center.
   */
  public static CenterToast makeCenterToast(Context context, String s, int duration) {
    final CenterToast ct = new CenterToast();
    ct.toast = Toast.makeText(context, s, duration);
    ct.toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    ct.message = s;
    return ct;
  }

  public void showUnlessRepeated() {
    // A wrapper created directly rather than through makeCenterToast has no toast, and
    // AppUtils.fail is called for it.
    if (toast == null) {
      AppUtils.fail("CenterToast is not created from makeText");
    }
    long now = System.currentTimeMillis();
    // Example: message A at t=0 shows, A again at t=1500 is skipped, and A at t=2100 shows because
    // skipped calls don't update the time; a different message shows at once and becomes the new
    // last message.
    if (lastMessage.equals(message) && now - lastShownTime < 2000) {
      Log.d("CenterToast", "skip message : " + message);
      return;
    }
    
    lastShownTime = now;
    lastMessage = message;
    toast.show();
  }
}
