/*
 * Puts one of three trackers (rotating rect, perspective, affine) behind the Tracker interface,
 * chosen by mode 0, 1 or 2. Each call goes to the current tracker only while the tool is active;
 * otherwise queries answer false, null, -1 or 0, and drawing and touches are ignored. start
 * activates the tool when the focused overlay's corners can be computed, and setMode hands the old
 * tracker's handles to the new one.
 */
package torvinor.cutout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.renmelio.util.AppUtils;
import com.renmelio.util.FloatPoint;
import com.renmelio.util.tracker.AffineTracker;
import com.renmelio.util.tracker.PerspectiveTracker;
import com.renmelio.util.tracker.RotatingRectTracker;
import com.renmelio.util.gesture.TransformListener;
import com.renmelio.util.tracker.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * A Wrapper of variant trackers.
 */
public class CutoutTool implements Tracker
{
	protected	List<ModeListener>	modeListeners = new ArrayList<ModeListener> ();
	private		Tracker[]	tools = null;
	private		TransformListener	transformListener;

	private		boolean		active = false;
	private		int			mode = 0;

	private		FloatPoint[] points = FloatPoint.newArray (4);

	public CutoutTool (Context ctx)
	{
		// All three trackers report to this one forwarder, which reads transformListener at each
		// event, so setListener works whether it is called before or after construction.
		TransformListener forwarder = new TransformListener () {
			@Override
			public void onTransform (Matrix matrix)
			{
				if (transformListener != null) {
					transformListener.onTransform (matrix);
				}
			}
		};
		tools = new Tracker [3];
		tools [0] = new RotatingRectTracker (ctx);
		tools [0].setListener (forwarder);
		tools [1] = new PerspectiveTracker (ctx);
		tools [1].setListener (forwarder);
		tools [2] = new AffineTracker (ctx);
		tools [2].setListener (forwarder);
	}

	public void setMode (int newMode)
	{
		AppUtils.check (newMode == 0 ||
						newMode == 1 ||
						newMode == 2);
		if (mode != newMode) {
			int oldMode = mode;
			mode = newMode;
			// While inactive only the index changes: no handles move and no listener is told, and
			// the next start sets handles on the new tracker.
			if (active) {
				tools [mode].setHandles (tools [oldMode].getHandles());
				for (ModeListener l : modeListeners) {
					l. onModeChanged (mode);
				}
			}
		}
	}

	@Override
	public void draw (Canvas canv)
	{
		if (active) {
			tools [mode]. draw (canv);
		}
	}

	@Override
	public void onTouch (MotionEvent event)
	{
		if (active) {
			tools [mode]. onTouch (event);
		}
	}

	@Override
	public void setListener (TransformListener listener)
	{
		transformListener = listener;
	}

	public void start (Overlay focus, Matrix canvMatrix)
	{
		// Cleared first, so a null focus or corners that can't be computed leave the tool
		// inactive.
		active = false;
		if (focus != null) {
			if (focus.computeCorners (canvMatrix, points)) {
				active = true;
				setHandles (points);
			}
		}
	}

	private static FloatPoint scratchPoint = new FloatPoint ();

	@Override
	public void setHandles (FloatPoint[] handles)
	{
		if (active) {
			tools [mode]. setHandles (handles);
		}
	}

	@Override
	public boolean hitTest (FloatPoint pt)
	{
		return active ? tools [mode]. hitTest (pt) : false;
	}

	@Override
	public FloatPoint[] getHandles ()
	{
		return active ? tools [mode]. getHandles () : null;
	}

	@Override
	public int getSelectedIndex ()
	{
		return active ? tools [mode]. getSelectedIndex () : -1;
	}

	@Override
	public int indexAt (FloatPoint pt)
	{
		return active ? tools [mode]. indexAt (pt) : -1;
	}

	interface ModeListener
	{
		public void onModeChanged (int mode);
	}

	@Override
	public int getMode ()
	{
		// This is the current tracker's own mode, unlike getToolMode, which gives the tracker
		// index even while inactive.
		return active ? tools [mode]. getMode () : 0;
	}

	public int getToolMode ()
	{
		return mode;
	}

	/**
	 * Fingers the current tool has down, 0 while inactive.
	 */
	@Override
	public int pointerCount ()
	{
		return active ? tools [mode]. pointerCount () : 0;
	}
}
