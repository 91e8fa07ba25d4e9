package torvinor.cutout;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renmelio.util.FloatPoint;

import java.util.LinkedList;

public class Contour
		implements Parcelable
{
	private ContourListener listener = null;

	public interface ContourListener
	{
		/// called when contour becomes a loop.
		public void onContourClosed (Contour contour);
	}

	//	contour points.
	public LinkedList<FloatPoint> points = new LinkedList<FloatPoint> ();

	//	add points to tail, otherwise to head.
	private boolean appendLast = true;

	//	closed or not.
	private boolean	closed = false;

	private float	resolution = 1.0f;

	private float	proximity = 4.0f;

	public Contour ()
	{
	}

	public void clear ()
	{
		points.clear ();
		appendLast = true;
		closed = false;
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel out, int flags)
	{
		out.writeInt (points.size ());
		for (FloatPoint pt : points) {
			out.writeFloat (pt.x);
			out.writeFloat (pt.y);
		}

		out.writeInt (appendLast ? 1 : 0);
		out.writeInt (closed ? 1 : 0);

		out.writeFloat (resolution);
		out.writeFloat (proximity);
	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them.
	 */
	public void readFromParcel (Parcel in)
	{
		points.clear ();
		for (int i = in.readInt (); i > 0; -- i) {
			points.add (new FloatPoint (in.readFloat (), in.readFloat ()));
		}
		appendLast = in.readInt () != 0;
		closed = in.readInt () != 0;
		resolution = in.readFloat ();
		proximity = in.readFloat ();
	}

	/**
	 * Ignored once closed. A point within resolution of the growing end is dropped.
	 */
	public void addPoint (FloatPoint pt)
	{
		if (closed) {
			//	no more point will be added.
			return;
		}

		if (appendLast) {
			FloatPoint last = points.peekLast ();

			//	drop samples below resolution.
			if (last == null || pt.distanceTo (last) > resolution) {
				points.addLast (pt);
			}
			else {
				return;
			}
		}
		else {
			FloatPoint first = points.peekFirst ();

			//	drop samples below resolution.
			if (first == null || pt.distanceTo (first) > resolution) {
				points.addFirst (pt);
			}
			else {
				return;
			}
		}
		int n = points.size ();
		// Closure is tested only from 10 points on. Ends farther than proximity never close, and ends
		// within 2×resolution always close. In between, the end directions must be nearly
		// opposite, with cosine below -0.7. With defaults 1 and 4, ends 2 apart close and ends 3
		// apart need the angle test.
		if (n >= 10) {
			//　先頭点
			FloatPoint v0 = points.get (0);

			//　最終点
			FloatPoint v1 = points.get (n - 1);

			//	Distance between head and tail.
			float d = v0.distanceTo (v1);

			//	false as a initial value.
			boolean isClosed = false;

			if (d > proximity) {
				isClosed = false;
			}
			else if (d <= resolution * 2) {
				isClosed = true;
			}
			else {
				//　v0, v1の近傍の点、内積を持ちいてチェック、180度に近い値で閉ループと判定
				FloatPoint u = v0.copy();
				u.subtract (points.get (1));

				FloatPoint v = v1.copy();
				v.subtract (points.get (n - 2));
				float cosine = u.dot(v) / u.length() / v.length ();

				Log.d ("Contour", "inner prod = " + cosine);

				isClosed = cosine < -0.7;
			}

			if (isClosed) {
				Log.d ("Contour", "contour is closed.");
				closed = true;

				//  　点列を閉じる
				points.addLast (v0);

				if (listener != null) {
					listener. onContourClosed (this);
				}
			}
		}
	}

	/**
	 * Resolution is distance/16, at least 1, and proximity is 8× resolution. Distance 64 gives 4 and
	 * 32, and distance 8 gives 1 and 8. The first point ignores distance.
	 */
	public void addSample (FloatPoint pt, float distance)
	{
		if (closed) {
			return;
		}

		if (points.size() == 0) {
			addPoint (pt);
			return;
		}
		else {
			resolution = distance / 16.0f;
			if (resolution < 1.0f) {
				resolution = 1.0f;
			}
			proximity = resolution * 8.0f;
			Log.d ("Contour", "rsolution min = " + resolution + ", proxy = " + proximity);
		}

		if (appendLast) {
			if (pt.distanceTo (points.getLast ()) < proximity) {
				addPoint (pt);
				return;
			}
			else if (pt.distanceTo (points.getFirst ()) < proximity) {
				appendLast = false;
				addPoint (pt);
				return;
			}
		}
		else {
			if (pt.distanceTo (points.getFirst ()) < proximity) {
				addPoint (pt);
				return;
			}
			else if (pt.distanceTo (points.getLast ()) < proximity) {
				appendLast = true;
				addPoint (pt);
				return;
			}
		}

		// Keeps the last point within proximity. In the front half, points before it are dropped and
		// growth moves to the head. Otherwise that point and all after it are dropped, and growth
		// continues at the tail.
		int i = -1;
		for (int iv = 0; iv < points.size(); ++ iv) {
			if (points.get(iv).distanceTo(pt) <= proximity) {
				i = iv;
			}
		}
		if (i != -1) {
			int n = points.size();

			if (i < n / 2) {
				while (i -- > 0) {
					points.pollFirst();
				}
				appendLast = false;
				addPoint (pt);
			}
			else {
				while (i ++ < n) {
					points.pollLast();
				}
				appendLast = true;
				addPoint (pt);
			}
		}
		else {
			// With no nearby point, the contour restarts from pt alone.
			clear();
			addPoint (pt);
		}

	}

	public int size ()
	{
		return points.size();
	}

	public boolean isClosed ()
	{
		return closed;
	}
}
