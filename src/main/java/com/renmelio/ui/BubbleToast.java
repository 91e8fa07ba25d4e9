/*
 * Shows short speech-bubble toasts whose tail points at a view of the current activity. A message
 * becomes a toast built from a layout holding a text view. Showing it at a view is deferred by 100
 * ms; then the anchor's screen position is turned into toast gravity and offsets, and the matching
 * bubble drawable is picked. The retry variant hands the show to HelpTipManager, keyed by the view
 * id and given the count n.
 */
package com.renmelio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelio.util.Dimens;
import com.renmelio.util.HelpTipManager;
import com.renmelio.util.ResourceIds;
import com.renmelio.util.UiTasks;

public class BubbleToast extends Toast {
  /**
   * Location is a bit set: bit value 1 picks right over left and bit value 2 picks bottom over
   * top, so the four corner constants are 0 to 3; CENTER is 4, which neither bit test reads.
   */
  static private int LEFT = 0;
  static private int RIGHT = 1;
  static private int TOP = 0;
  static private int BOTTOM = 2;

  public static final int TOP_LEFT = TOP | LEFT;
  public static final int TOP_RIGHT = TOP | RIGHT;
  public static final int BOTTOM_LEFT = BOTTOM | LEFT;
  public static final int BOTTOM_RIGHT = BOTTOM | RIGHT;
  /** Over the middle of the anchor view, pointing up at it like TOP_LEFT. */
  public static final int CENTER = 4;

  private static String TAG = "BubbleToast";

  public BubbleToast(Context context) {
    super(context);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    setView(inflater.inflate(ResourceIds.Layout.bubble_toast, null));
  }
  
  public static BubbleToast makeBubble(Context context, int stringId, int duration) {
    String s = context.getResources().getString(stringId);
    // A null string is turned into the same NotFoundException that an unknown resource id
    // produces.
    if (s == null) {
      throw new Resources.NotFoundException("id = " + stringId);
    }
    return makeBubble(context, s, duration);
  }
  
  public static BubbleToast makeBubble(Context context, String s, int duration) {
    final BubbleToast toast = new BubbleToast(context);
    TextView view = (TextView) toast.getView().findViewById(ResourceIds.Id.text);
    view.setText(s);

    toast.setDuration(duration);
    // Default placement is centred vertically; showAt replaces it when the bubble is anchored to a
    // view.
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    return toast;
  }
  
  private void showAt(int location, int x, int y) {
    // Bottom-left is the default; any location other than the three tested below, including
    // BOTTOM_LEFT, keeps it.
    int drawableId = ResourceIds.Drawable.ic_text_bubble_bottom_left;
    int gravity = Gravity.BOTTOM | Gravity.LEFT;

    if (location == TOP_LEFT || location == CENTER) {
      drawableId = ResourceIds.Drawable.ic_text_bubble_top_left;
      gravity = Gravity.TOP | Gravity.LEFT;
    }else if (location == TOP_RIGHT) {
      drawableId = ResourceIds.Drawable.ic_text_bubble_top_right;
      gravity = Gravity.TOP | Gravity.RIGHT;
    }else if (location == BOTTOM_RIGHT) {
      drawableId = ResourceIds.Drawable.ic_text_bubble_bottom_right;
      gravity = Gravity.BOTTOM | Gravity.RIGHT;
    }
    
    // The background is replaced only when another shape was chosen, so bottom-left keeps the
    // inflated layout's own background.
    if (drawableId != ResourceIds.Drawable.ic_text_bubble_bottom_left) {
      View toastView = getView();
      Context context = toastView.getContext();
      TextView view = (TextView) toastView.findViewById(ResourceIds.Id.text);
      view.setBackgroundDrawable(
          context.getResources().getDrawable(drawableId));
    }
    // With this gravity, x and y are offsets from the chosen screen edges, which is why showAtView
    // measures right and bottom positions from the far edges of the display.
    setGravity(gravity, x, y);
    show();
  }
  
  /**
   * Shows a Bubble helper at a View of the current Actictiy.
   * 
   * @param n maximumm Bubble count to be shown for the given viewId.
   * @param stringId message Id
   * @param viewId the view to anchor the Bubble
   */
  public static void showBubble(
      Context context, int n, int stringId, int location, int viewId) {
    String s = context.getResources().getString(stringId);
    if (s == null) {
      throw new Resources.NotFoundException("id = " + stringId);
    }
    
    showBubbleWithRetry(context, n, s, location, viewId);
  }

  public static void showBubbleWithRetry(
      final Context context, int n, final String s, 
      final int location, final int viewId) {
    // n must be between 1 and 100; any other value throws before anything is posted.
    if (n <= 0 || n > 100) {
      throw new IllegalArgumentException("n = " + n);
    }
    // The key is the view id, not the message, so every bubble anchored to the same id shares one
    // key.
    HelpTipManager.postKeyed(context, Integer.toString(viewId), n, new Runnable() {
      public void run() {
        BubbleToast.showBubble(context, s, location, viewId);
      }
    }, 0);
  }
  
  public static void showBubble(
      Context context, String s, int location, int viewId) {
    final BubbleToast toast = BubbleToast.
        makeBubble(context, s, Toast.LENGTH_SHORT);
    toast.showDelayed(location, viewId);
  }

  /**
   * Shows a popup bubble helper anchored to a View of the current Actictiy.
   *
   * @param location where to place the Bubble
   * @param viewId the view to anchor the Bubble
   */
  private void showAtView(int location, int viewId) {
    // Runs after the delay from showDelayed; the anchor is looked up and measured only now.
    final View toastView = getView();
    final Context context = toastView.getContext();
    Activity activity = null;
    View view = null;
    
    // A context that is not an Activity makes the cast throw; the exception is swallowed and
    // treated like a missing view, so nothing is shown.
    try {
      activity = (Activity) context;
      if (activity != null) {
        view = activity.findViewById(viewId);
      }
    }catch (Exception ignored) {}
    
    if (view == null) {
      Log.d(TAG, "BubbleToast fails to makeAndShow.");
      return;
    }

    int[] viewXY = new int[2];
    view.getLocationOnScreen(viewXY);
    
    // For right gravity, x becomes the distance from the display's right edge to a point 3/4 of
    // the way across the view; for example, display width 1080 and a view at x 800 with width 200
    // give 1080 - 800 - 150 = 130.
    if ((location & RIGHT) != 0) {
      viewXY[0] = Dimens.getDisplayWidth(context) - viewXY[0] - view.getWidth() * 3 / 4;
    }else {
      // Left gravity anchors at 1/4 of the view width, or at its middle for CENTER.
      viewXY[0] += view.getWidth() / (location == CENTER ? 2 : 4);
    }
    
    // For bottom gravity, y becomes the distance from the display bottom to the view's top edge,
    // so the bubble sits above the view; otherwise y is the view's vertical middle, for example
    // top 400 and height 100 give 450.
    if ((location & BOTTOM) != 0) {
      viewXY[1] = Dimens.getDisplayHeight(context) - viewXY[1] ;
    }else {
      viewXY[1] += view.getHeight() / 2;
    }
    
    showAt(location, viewXY[0], viewXY[1]);
  }
  
  public void showDelayed(final int location, final int viewId) {
    // Posted with a 100 ms delay, so the anchor's position is read when the runnable runs, not
    // when this is called.
    UiTasks.postDelayed(getView().getContext(), 
        new Runnable() {
          @Override
          public void run() {
            showAtView(location, viewId);
          }
        }, 100);    
  }
}
