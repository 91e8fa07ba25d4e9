/*
 * Draws a crop frame over an image, lets the user move it or drag its edges by touch, and can
 * punch one of the predefined shapes out of a bitmap. `bounds` holds the frame in the coordinates
 * that the caller's matrix maps onto the screen. Both `draw` and `onTouch` map `bounds` through
 * that matrix into the shared `mappedPoints` scratch array, and `onTouch` maps the edited points
 * back through the inverse. Shapes other than index 0 are parsed once into `shapePath` and drawn
 * into `cachedBitmap`, which is used both to overlay the frame and to cut the image.
 * `releaseCacheIfStale` frees that bitmap once it is old.
 */
package torvinor.cutout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.renmelio.util.BitmapUtils;
import com.renmelio.util.BorderShapes;
import com.renmelio.util.Dimens;
import com.renmelio.util.Trans2D;
import com.renmelio.util.gesture.ScaleTracker;
import com.renmelio.util.gesture.TransformListener;

/**
 * Cropping frame drawn over an image, optionally showing one of the cut-out
 * shapes
 */
public class ImageFrame {
	/**
	 * Shape outlines as path strings for `BorderShapes.parsePath`. Entry 0 never gets a bitmap;
	 * `renderShape` and `cutOut` treat it as the plain rectangle. `setShapeIndex` rejects indices
	 * outside this array's length.
	 */
	public static String[] SHAPE_PATHS = {
			"m -992.48129,118.42191 0,-100 100,0 0,100 -100,0",
			"m -812.40356,18.421909 84,0 c 4.432,0 8,3.568 8,8 l 0,84.000001 c 0,4.432 -3.568,8 -8,8 l -84,0 c -4.432,0 -8,-3.568 -8,-8 l 0,-84.000001 c 0,-4.432 3.568,-8 8,-8 z",
			"m -630.46882,16.279053 64.28572,0 c 11.08,0 20,8.92 20,20 l 0,64.285717 c 0,11.08 -8.92,20 -20,20 l -64.28572,0 c -11.08,0 -20,-8.92 -20,-20 l 0,-64.285717 c 0,-11.08 8.92,-20 20,-20 z",
			"m -378.62388,68.438295 c 0.27003,19.445313 -12.22837,38.198615 -30.20217,45.564485 -6.53716,2.84715 -13.66056,4.0948 -20.73911,3.85301 -12.04102,-0.4113 -23.95223,-5.13246 -32.62721,-13.62179 -9.4047,-8.738558 -14.78485,-21.28942 -15.30164,-34.020793 -0.25022,-6.164438 0.63973,-12.371196 2.76507,-18.208009 6.29985,-18.545032 24.51742,-32.218369 44.10979,-32.953117 0.94029,-0.06077 1.88055,-0.09164 2.81953,-0.09336 18.08057,-0.03297 35.68364,10.744409 43.76588,26.967128 3.56268,6.932783 5.42172,14.719554 5.40986,22.512442 z",
			"m -256.39401,18.421912 c 16.34345,16.34525 32.78962,32.59769 49.0659,49.00306 1.99278,1.86313 -1.61856,3.17183 -2.56164,4.7236 -15.50142,15.42444 -31.00284,30.848888 -46.50426,46.273338 -16.98419,-16.25459 -33.40811,-33.095268 -50.08727,-49.664868 4.03439,-5.40845 9.44877,-9.6742 14.09961,-14.57377 11.99588,-11.92045 23.99177,-23.84091 35.98766,-35.76136 z",
			"m -912.05389,296.76837 c -20.60113,-0.16624 -41.20227,-0.33247 -61.8034,-0.49871 -6.20802,-19.64421 -12.41604,-39.28842 -18.62399,-58.93263 16.76432,-11.97455 33.52871,-23.94911 50.2931,-35.92366 16.56894,12.24353 33.13794,24.48705 49.70688,36.73058 -6.52418,19.54148 -13.04842,39.08295 -19.57259,58.62442 z",
			"m -746.01334,292.39214 c -16.66667,0 -33.33333,0 -50.00001,0 -8.33332,-14.43376 -16.66665,-28.86752 -24.99997,-43.30127 8.33332,-14.43376 16.66665,-28.86752 24.99997,-43.30127 16.66668,0 33.33335,0 50.00002,0 8.33333,14.43376 16.66666,28.86752 24.99999,43.30127 -8.33333,14.43376 -16.66666,28.86751 -25,43.30127 z",
			"m -578.76208,299.01835 c -13.79709,0.0242 -27.59418,0.0484 -41.39127,0.0725 -9.77314,-9.73893 -19.54628,-19.47786 -29.31936,-29.21679 -0.0242,-13.7971 -0.0484,-27.59421 -0.0726,-41.39131 9.73896,-9.77313 19.47785,-19.54625 29.21682,-29.31937 13.79709,-0.0242 27.59418,-0.0483 41.39133,-0.0725 9.77308,9.73894 19.54621,19.47787 29.31936,29.2168 0.0242,13.7971 0.0483,27.59421 0.0725,41.39131 -9.73897,9.77312 -19.47786,19.54624 -29.21682,29.31937 z",
			"m -427.97895,199.11016 c 14.99776,-0.63522 27.5576,14.54327 23.0883,27.75244 -2.16151,6.6375 -6.62792,12.55144 -12.13861,17.21067 11.13422,-3.43981 25.45115,-2.80102 33.49083,6.03725 8.00154,8.56745 7.1837,22.85015 -2.27852,30.2165 -9.55112,8.69224 -27.10348,7.14499 -34.77323,-2.96684 -2.66815,-1.70078 -4.25689,-9.09923 -5.77203,-8.15822 0.31894,9.51907 0.0562,19.80221 5.32677,28.28863 1.18565,2.78294 -4.67068,0.9897 -6.77012,1.44838 -2.57164,0 -5.14326,0 -7.7149,0 1.44737,-4.74259 4.26007,-9.136 4.50972,-14.16452 0.96259,-5.71415 1.21212,-11.50734 1.21892,-17.28289 -3.18874,7.10635 -7.94387,14.55299 -16.30416,17.14057 -9.34137,3.30244 -21.08236,0.78269 -26.87135,-7.018 -8.19851,-9.12943 -6.49791,-24.90008 4.85792,-31.19296 8.31085,-5.24585 19.12833,-5.02097 28.47482,-2.6253 -2.61408,-3.07095 -6.64097,-6.21146 -8.26133,-10.37069 -4.56297,-7.69526 -5.41299,-17.96295 0.79643,-25.12729 4.50521,-5.44006 11.63979,-9.08674 19.12054,-9.18773 z",
			"m -281.91901,199.12219 c 16.40059,0.62755 21.09024,11.33018 24.99894,15.58872 3.73238,-4.46858 7.46493,-10.60644 17.29755,-14.20356 9.65346,-3.76748 21.55325,0.28817 27.43763,8.52298 7.67823,8.84196 6.49177,21.89935 2.04797,31.91862 -13.35714,19.73902 -30.43532,42.33223 -46.78315,58.14192 -9.85187,-9.15597 -28.51599,-34.22962 -40.31746,-48.74823 -7.51372,-9.88201 -12.19943,-23.51392 -7.46705,-35.54269 3.92179,-8.86788 12.79445,-15.74166 22.78557,-15.67776 z",
			"m -942.39674,400.49795 c 2.64495,-9.19098 8.92837,-18.45238 18.81584,-20.19055 11.28991,-2.17461 24.90094,2.48903 29.74443,13.74463 2.14825,4.49758 1.44287,9.45921 -0.0461,14.00186 -3.79419,15.18739 -12.50107,28.42782 -22.09107,40.46792 -8.53019,11.35745 -16.84518,23.65894 -29.32821,30.91286 -3.32692,1.99592 -2.03618,-5.75716 -3.68876,-8.06407 -2.76049,-10.72324 -10.20581,-19.14956 -17.68849,-26.83 -9.03482,-10.18473 -19.82433,-19.76049 -24.31072,-33.10015 -3.08905,-8.62322 -1.49904,-19.36611 5.88857,-25.25995 8.1713,-6.99242 20.72458,-8.46698 30.19942,-3.46798 6.53382,3.70898 10.33094,10.76045 12.5053,17.78543 z",
			"m -770.94184,379.6177 11.7311,38.30401 38.19742,0 -30.90132,23.6761 11.8741,38.30404 -30.9013,-23.67609 -30.9013,23.67609 11.7311,-38.30404 -30.9013,-23.6761 38.1974,0 11.8741,-38.30401",
			"m -599.47,379.6177 15.6631,33.83972 36.9402,4.46429 -27.1103,26.08681 7.0638,35.89333 -33.1818,-16.80109 -31.9317,16.80109 5.48451,-35.80404 -25.68171,-26.1761 35.77941,-4.73214 16.9745,-33.57187",
			"m -428.07732,479.75977 c -4.58332,-8.7281 -9.16669,-17.4562 -13.75,-26.1843 -9.85044,0.39477 -19.70082,0.78954 -29.55126,1.1843 5.26707,-8.33333 10.53419,-16.66666 15.80126,-25 -5.26707,-8.33333 -10.53419,-16.66666 -15.80126,-25 9.85044,0.39477 19.70082,0.78954 29.55126,1.1843 4.58331,-8.7281 9.16668,-17.4562 13.75,-26.1843 4.58331,8.7281 9.16668,17.4562 13.75,26.1843 9.85043,-0.39476 19.70087,-0.78953 29.55124,-1.1843 -5.26706,8.33334 -10.53412,16.66667 -15.80124,25 5.26712,8.33334 10.53418,16.66667 15.80124,25 -9.85037,-0.39476 -19.70081,-0.78953 -29.55124,-1.1843 -4.58332,8.7281 -9.16669,17.4562 -13.75,26.1843 z",
			"m -256.60939,379.75977 10.98192,23.49903 24.354,-8.84442 -8.85012,24.33829 23.51421,11.03937 -23.51421,10.97483 8.85012,24.33828 -24.354,-8.84441 -10.98192,23.49903 -10.98191,-23.49903 -24.354,8.84441 8.85013,-24.33828 -23.51421,-10.97483 23.51421,-11.03937 -8.85013,-24.33829 24.354,8.84442 10.98191,-23.49903",
			"m -921.10655,659.7646 c -6.90799,-3.00525 -13.81598,-6.01049 -20.72403,-9.01575 -6.80739,3.22662 -13.61485,6.45322 -20.42224,9.67985 -2.75966,-7.00973 -5.51932,-14.01946 -8.27898,-21.02919 -7.09517,-2.53202 -14.19029,-5.06403 -21.28541,-7.59604 3.00523,-6.90801 6.01051,-13.816 9.01574,-20.72401 -3.22664,-6.80743 -6.45323,-13.61485 -9.67982,-20.42226 7.00969,-2.75968 14.01943,-5.51934 21.02917,-8.279 2.53201,-7.09513 5.06402,-14.19027 7.59603,-21.28541 6.90799,3.00525 13.81604,6.0105 20.72403,9.01575 6.80739,-3.22662 13.61485,-6.45322 20.42224,-9.67985 2.75966,7.00973 5.51932,14.01946 8.27898,21.02918 7.09517,2.53203 14.19029,5.06404 21.28541,7.59605 -3.00523,6.90801 -6.01046,13.81602 -9.01574,20.72401 3.22664,6.80743 6.45323,13.61485 9.67988,20.42228 -7.00975,2.75966 -14.01949,5.51932 -21.02924,8.27897 -2.532,7.09514 -5.06401,14.19028 -7.59602,21.28542 z",
			"m -766.48131,560.42869 10.05461,18.2442 19.02223,-8.642 -2.44571,20.7133 20.51684,4.2524 -14.26668,15.5007 14.26668,15.3635 -20.51684,4.2524 2.44571,20.7133 -19.02223,-8.6419 -10.05461,18.2441 -10.32636,-18.2441 -18.88635,8.6419 2.44573,-20.7133 -20.38096,-4.2524 13.99492,-15.3635 -13.99492,-15.5007 20.38096,-4.2524 -2.44573,-20.7133 18.88635,8.642 10.32636,-18.2442",
			"m -599.54528,560.42869 7.49354,22.1433 17.50646,-15.4293 -4.58657,22.918 22.93282,-4.5836 -15.43929,17.4951 22.09302,7.4242 -22.09302,7.4887 15.43929,17.4952 -22.93282,-4.5837 4.58657,22.9181 -17.50646,-15.4293 -7.49354,22.1433 -7.49354,-22.1433 -17.50648,15.4293 4.58658,-22.9181 -22.93282,4.5837 15.43928,-17.4952 -22.09303,-7.4887 22.09303,-7.4242 -15.43928,-17.4951 22.93282,4.5836 -4.58658,-22.918 17.50648,15.4293 7.49354,-22.1433",
			"m -411.21529,589.96993 c 4.98946,-5.0044 12.48293,-7.8014 19.33721,-5.3568 9.23899,2.7414 15.51126,12.9385 13.38541,22.5664 -1.79566,10.1775 -12.56798,17.6413 -22.57189,15.3124 8.90084,3.9983 13.46312,15.2367 9.96078,24.4497 -3.49777,9.9817 -15.69653,15.5926 -25.3204,11.2567 -6.09186,-2.6942 -11.09156,-8.5053 -11.68667,-15.3802 -1.18681,10.8189 -12.50235,18.8911 -22.956,16.4473 -10.03469,-2.0143 -17.28557,-12.9384 -14.85875,-23.138 0.99705,-5.9141 5.22349,-10.6201 10.2342,-13.5 -11.1573,2.405 -22.80537,-7.6309 -22.37162,-19.1745 -0.47574,-11.5375 10.98904,-21.4085 22.13058,-19.313 3.92772,-0.02 9.42949,4.3653 10.70059,5.343 -4.73934,-8.768 -1.15414,-20.8223 7.46589,-25.6502 8.4386,-5.3752 20.51299,-2.3411 25.73257,6.2175 3.806,5.7235 4.22967,13.9084 0.8181,19.9197 z",
			"m -291.5616,595.95461 c -6.51186,-5.8011 -5.91392,-17.2788 1.27264,-22.266 5.6461,-4.3008 14.31013,-3.3816 19.17043,1.6994 -0.54816,-9.2108 9.19336,-17.0325 18.067,-14.4649 6.35967,1.6215 11.25698,7.8369 10.95313,14.4649 6.26905,-6.9648 19.1353,-5.5182 23.24829,3.0665 3.22945,5.568 1.83951,13.1511 -2.80523,17.5001 8.75373,-0.6054 16.49049,8.1061 14.81631,16.7326 -0.98333,6.9456 -7.69684,12.4609 -14.68733,12.2799 6.60801,6.0372 5.63136,17.8843 -1.99922,22.6298 -5.65709,3.7543 -13.94558,2.9185 -18.57282,-2.1276 0.54806,9.2108 -9.19337,17.0325 -18.06709,14.465 -6.35962,-1.6216 -11.25705,-7.8369 -10.95304,-14.465 -6.28435,7.0452 -19.26589,5.466 -23.34509,-3.1591 -3.04982,-5.5823 -1.78165,-12.9531 2.77304,-17.3431 -8.70649,0.3688 -16.36023,-8.2946 -14.68741,-16.9118 1.02936,-6.9131 7.77118,-12.576 14.81639,-12.1007 z"
	};

	/**
	 * Shared by every instance and created only by the first constructor call, so stroke widths
	 * come from that first context.
	 */
	private static Paint whitePaint, grayPaint, fillPaint;
	private static final int BLACK = Color.argb(255, 0, 0, 0);
	/**
	 * Turns a move gesture into a matrix that `onTransform` folds into `inverseMatrix`.
	 */
	private ScaleTracker transformHandler;
	/** active frame is drawn with the areas outside it dimmed */
	public boolean active = false;
	/**
	 * Bit set chosen on `ACTION_DOWN` and kept for the following events: 1, 2, 4 and 8 are the
	 * left, top, right and bottom edges, 16 moves the whole frame, and 0 means the gesture is
	 * ignored.
	 */
	private int dragMode = 0;
	/**
	 * `downX` and `downY` hold the previous touch position, so each move adds only the delta since
	 * the last event. `handleRadius` is both the touch tolerance around edges and half the minimum
	 * on-screen frame size.
	 */
	private float downX, downY, handleRadius;
	/**
	 * Rebuilt from the caller's matrix on every handled touch event; for moves, the tracker's
	 * transform is pre-concatenated on top.
	 */
	private Matrix inverseMatrix = new Matrix();
	/**
	 * Static scratch shared by all instances: `draw` and `onTouch` overwrite it each call, so its
	 * contents are valid only within one call.
	 */
	private static float[] mappedPoints = new float[4];
	/**
	 * Side length in pixels of the square shape bitmap.
	 */
	private int bitmapSize = 0;
	/**
	 * Raster of the current shape. It is reused between shape changes and freed by `recycle` or
	 * `releaseCacheIfStale`.
	 */
	private Bitmap cachedBitmap = null;
	/**
	 * Set when the cache bitmap is created; `releaseCacheIfStale` compares against it.
	 */
	private long lastUsedTime = 0;
	public int shapeIndex = 0;
	/**
	 * Starts at -1 so the first `renderShape` call with a nonzero shape always parses and renders.
	 */
	private int lastShapeIndex = -1;
	public Path shapePath = null;
	/**
	 * Frame rectangle before the caller's matrix is applied; an empty rectangle makes
	 * `resizeToAspectRatio` do nothing.
	 */
	public RectF bounds = new RectF();
	/**
	 * Static scratch objects shared by `draw` and `cutOut` across instances.
	 */
	static RectF tmpRect = new RectF();
	static Matrix tmpMatrix = new Matrix();

	public ImageFrame(Context context) {

		// The null check makes the paints get built once per process, not once per frame.
		if (whitePaint == null) {
			whitePaint = new Paint();
			whitePaint.setStyle(Paint.Style.STROKE);
			whitePaint.setStrokeWidth(Dimens.getMediumSize(context));
			whitePaint.setARGB(255, 255, 255, 255);
			grayPaint = new Paint();
			grayPaint.setStyle(Paint.Style.STROKE);
			grayPaint.setStrokeWidth(Dimens.getSmallSize(context));
			grayPaint.setARGB(192, 160, 160, 160);
			fillPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(BLACK);
			fillPaint.setAntiAlias(true);
			fillPaint.setAlpha(160);
		}

		// Half a tile, so an edge can be grabbed within one tile's width centred on it.
		handleRadius = Dimens.getTileSize(context) / 2;
		// Square bitmap whose pixel count equals `Dimens.getDisplayArea`; for a value of 2073600
		// the side is 1440.
		bitmapSize = (int) Math.sqrt(Dimens.getDisplayArea(context));

		transformHandler = new ScaleTracker(context, 3);
		transformHandler.setListener(new TransformListener() {

			@Override
			public void onTransform(Matrix matrix) {
				// `onTouch` has just set `inverseMatrix` to the inverse of the view matrix;
				// pre-concatenating applies the gesture in screen space first, then maps back into
				// frame coordinates.
				inverseMatrix.preConcat(matrix);
			}
		});
	}

	/**
	 * Skips lines whose y is above or at/below the canvas height, and clamps the ends to 0 and the
	 * width, so off-screen parts are not drawn.
	 */
	static void drawHorizontalLine(Canvas canvas, int w, int h, float left,
			float right, float y, Paint paint) {
		if (y < 0 || y >= h)
			return;
		canvas.drawLine((left < 0) ? 0 : left, y, (right > w) ? w : right, y,
				paint);
	}

	/**
	 * True when `v` lies within `range` of `of`, ends included. For example, `isNear(105, 100, 5)`
	 * is true and `isNear(106, 100, 5)` is false.
	 */
	private static boolean isNear(float v, float of, float range) {
		float d = (v - of);
		if (d < 0)
			d = -d;
		if (d <= range)
			return true;
		return false;
	}

	/**
	 * Vertical counterpart of `drawHorizontalLine`: rejects x outside 0 to width and clamps the
	 * top and bottom to the canvas.
	 */
	static void drawVerticalLine(Canvas canvas, int w, int h, float x,
			float top, float bottom, Paint paint) {
		if (x < 0 || x >= w)
			return;
		canvas.drawLine(x, (top < 0) ? 0 : top, x, (bottom >= h) ? h : bottom,
				paint);
	}

	/**
	 * Returns the shape bitmap, or null for the rectangle shape. A new parse and render happens
	 * only when there is no bitmap yet or the index has changed since the last render.
	 */
	private Bitmap renderShape() {
		if (shapeIndex == 0) {
			// first item in shape list is just a rectangle
			releaseCacheIfStale();
			return null;
		}
		if (cachedBitmap == null || shapeIndex != lastShapeIndex) {
			// The existing `Path` is passed in so the parser can refill it rather than allocate.
			shapePath = BorderShapes.parsePath(SHAPE_PATHS[shapeIndex],
					shapePath);
			if (cachedBitmap == null) {
				cachedBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize,
						Bitmap.Config.ARGB_8888);
				lastUsedTime = System.currentTimeMillis();
			}
			// Draws the path in black on a transparent background into the cached bitmap; the
			// returned bitmap replaces the field.
			cachedBitmap = BitmapUtils.renderPath(shapePath, bitmapSize,
					bitmapSize, 0, BLACK, cachedBitmap);
		}
		lastShapeIndex = shapeIndex;
		return cachedBitmap;
	}

	/**
	 * Afterwards the next `renderShape` call allocates a fresh bitmap, because `cachedBitmap` is
	 * null.
	 */
	public void recycle() {
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}

	/**
	 * Keeping the area of the current frame and its center, reshape it to a
	 * rectangle with the given width to height proportion
	 * 
	 * @param aspectRatio
	 *            width divided by height of the new frame
	 */
	public void resizeToAspectRatio(float aspectRatio) {
		// An empty rectangle has no area to keep, and its centre would be meaningless.
		if (bounds.isEmpty()) {
			Log.d("ImageFrame", "rect empty");
			return;
		}

		// current area is kept
		float oldArea = bounds.width() * bounds.height();
		// height giving the same area at the new proportion
		float scale = (float) Math.sqrt(oldArea / aspectRatio);
		// width follows from the proportion
		float w = aspectRatio * scale;
		// Worked example: a 200 by 50 frame has area 10000. Ratio 1 gives scale 100, so the frame
		// becomes 100 by 100 around the same centre. Ratio 4 gives height 50 and width 200.
		float h = scale;
		float cX = bounds.centerX();
		float cY = bounds.centerY();
		bounds.left = cX - w / 2;
		bounds.right = bounds.left + w;
		bounds.top = cY - h / 2;
		bounds.bottom = bounds.top + h;

	}

	/**
	 * Only records the index. The new shape is parsed and rendered lazily on the next `draw` or
	 * `cutOut`, because `renderShape` compares it with `lastShapeIndex`.
	 */
	public void setShapeIndex(int idx) {
		if (shapeIndex == idx)
			return;
		// Out-of-range values are ignored and the current shape stays.
		if (idx < 0 || idx >= SHAPE_PATHS.length)
			return;
		shapeIndex = idx;
	}

	/**
	 * Erases the shape area from the whole image. The bitmap must be mutable to back a `Canvas`.
	 */
	public void cutOut(Bitmap image) {
		if (image == null || shapeIndex == 0)
			return;
		Bitmap shape = renderShape();
		// Stretches the square shape bitmap to the image bounds, so the cut follows the image's
		// full size, not the frame.
		Trans2D.setRectToRect(BitmapUtils.boundsOf(shape),
				BitmapUtils.boundsOf(image), tmpMatrix);

		Paint cutPaint = new Paint();
		// `DST_OUT` multiplies the image's alpha by one minus the shape's alpha: opaque shape
		// pixels make the image transparent, and transparent ones leave it unchanged.
		cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		Canvas cutCanvas = new Canvas(image);
		cutCanvas.drawBitmap(shape, tmpMatrix, cutPaint);
	}

	/**
	 * Does nothing but cache housekeeping while inactive. When active, it draws the shape overlay,
	 * dims the outside, and adds thirds guides and a white border.
	 */
	public void draw(Canvas canvas, Matrix matrix) {
		if (!active) {
			releaseCacheIfStale();
			return;
		}

		mappedPoints[0] = bounds.left;
		mappedPoints[1] = bounds.top;
		mappedPoints[2] = bounds.right;
		mappedPoints[3] = bounds.bottom;
		// Only two corners are mapped, so the screen frame is assumed to stay axis-aligned with
		// left below right and top below bottom.
		matrix.mapPoints(mappedPoints);
		float left = mappedPoints[0];
		float top = mappedPoints[1];
		float right = mappedPoints[2];
		float bottom = mappedPoints[3];
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Called for its side effect of bringing `cachedBitmap` up to date with `shapeIndex`.
		renderShape();
		if (shapeIndex > 0 && cachedBitmap != null) {
			tmpRect.set(left, top, right, bottom);
			Trans2D.setRectToRect(BitmapUtils.boundsOf(cachedBitmap), tmpRect,
					tmpMatrix);
			// The shape raster is drawn stretched over the frame with the same translucent black
			// paint as the outside bands.
			canvas.drawBitmap(cachedBitmap, tmpMatrix, fillPaint);

		}
		// The top and bottom bands span the full width, and the side bands only the frame's
		// height, so the four rectangles never overlap and the dimming stays even.
		if (top > 0)
			canvas.drawRect(0, 0, width, top, fillPaint);
		if (bottom < height)
			canvas.drawRect(0, bottom, width, height, fillPaint);
		if (left > 0)
			canvas.drawRect(0, top, left, bottom, fillPaint);
		if (right < width)
			canvas.drawRect(right, top, width, bottom, fillPaint);

		// Guides split the frame into thirds: with left 0 and right 300, the vertical lines fall
		// at 100 and 200.
		float x1 = left + (right - left) * 2 / 3;
		float y1 = top + (bottom - top) / 3;
		float y2 = top + (bottom - top) * 2 / 3;
		drawVerticalLine(canvas, width, height, left + (right - left) / 3, top,
				bottom, grayPaint);
		drawVerticalLine(canvas, width, height, x1, top, bottom, grayPaint);
		drawHorizontalLine(canvas, width, height, left, right, y1, grayPaint);
		drawHorizontalLine(canvas, width, height, left, right, y2, grayPaint);

		drawVerticalLine(canvas, width, height, left, top, bottom, whitePaint);
		drawVerticalLine(canvas, width, height, right, top, bottom, whitePaint);
		drawHorizontalLine(canvas, width, height, left, right, top, whitePaint);
		drawHorizontalLine(canvas, width, height, left, right, bottom,
				whitePaint);
	}

	/**
	 * Returns true while a drag started inside the frame's grab area is being handled. The
	 * caller's matrix must be the same one used by `draw`, so touch and drawing agree.
	 */
	public boolean onTouch(MotionEvent e, Matrix matrix) {
		boolean retVal = false;

		mappedPoints[0] = bounds.left;
		mappedPoints[1] = bounds.top;
		mappedPoints[2] = bounds.right;
		mappedPoints[3] = bounds.bottom;
		matrix.mapPoints(mappedPoints);
		float x = e.getX();
		float y = e.getY();
		// drag mode bits: 1 left, 2 top, 4 right, 8 bottom edge;
		// 16 moves the whole frame
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A new gesture starts; a press outside the grab area leaves `dragMode` at 0, so the
			// rest of the gesture is ignored.
			dragMode = 0;
			// The grab area is the screen frame grown by `handleRadius` on every side.
			if (x < mappedPoints[0] - handleRadius
					|| x > mappedPoints[2] + handleRadius
					|| y < mappedPoints[1] - handleRadius
					|| y > mappedPoints[3] + handleRadius)
				return false;

			// Presses well inside the frame, at least `handleRadius` from every edge, move the
			// whole frame.
			if (x > mappedPoints[0] + handleRadius
					&& x < mappedPoints[2] - handleRadius
					&& y > mappedPoints[1] + handleRadius
					&& y < mappedPoints[3] - handleRadius) {
				dragMode = 16;
			} else {
				// Otherwise the press lies in the band around the edges; near a corner two bits
				// are set, so both edges follow the finger.
				dragMode = 0;
				if (isNear(x, mappedPoints[0], handleRadius))
					dragMode |= 1;
				if (isNear(y, mappedPoints[1], handleRadius))
					dragMode |= 2;
				if (isNear(x, mappedPoints[2], handleRadius))
					dragMode |= 4;
				if (isNear(y, mappedPoints[3], handleRadius))
					dragMode |= 8;
			}
			downX = x;
			downY = y;
		}
		if (dragMode != 0) {
			// Resets the inverse each event so that the move transform from `onTransform` is not
			// accumulated across events.
			matrix.invert(inverseMatrix);
			if (dragMode == 16) {
				transformHandler.onTouch(e);
				// Screen corners go through the move gesture and then back into frame coordinates
				// in a single mapping.
				inverseMatrix.mapPoints(mappedPoints);
				bounds.left = mappedPoints[0];
				bounds.top = mappedPoints[1];
				bounds.right = mappedPoints[2];
				bounds.bottom = mappedPoints[3];
			} else {
				// Delta since the previous event, not since the press, because `downX` and `downY`
				// are updated at the end of each event.
				float dx = x - downX;
				float dy = y - downY;
				if ((dragMode & 1) != 0)
					mappedPoints[0] += dx;
				if ((dragMode & 2) != 0)
					mappedPoints[1] += dy;
				if ((dragMode & 4) != 0)
					mappedPoints[2] += dx;
				if ((dragMode & 8) != 0)
					mappedPoints[3] += dy;

				// An edit is kept only if the screen frame stays wider and taller than two handle
				// radii; with a radius of 20, both sides must exceed 40 pixels. Otherwise `bounds`
				// is unchanged for this event and that step of movement is dropped.
				if (mappedPoints[2] - mappedPoints[0] > handleRadius * 2
						&& mappedPoints[3] - mappedPoints[1] > handleRadius * 2) {
					inverseMatrix.mapPoints(mappedPoints);
					bounds.left = mappedPoints[0];
					bounds.top = mappedPoints[1];
					bounds.right = mappedPoints[2];
					bounds.bottom = mappedPoints[3];
				}
			}
			// Stored so the next event's delta starts from here.
			downX = x;
			downY = y;
			retVal = dragMode != 0;
		}
		return retVal;
	}

	/**
	 * Recycles the shape bitmap once more than 60000 milliseconds, one minute, have passed since
	 * `lastUsedTime`; `renderShape` recreates it when needed.
	 */
	public void releaseCacheIfStale() {
		long now = System.currentTimeMillis();
		if (cachedBitmap != null && (now - lastUsedTime) > 60000)
			recycle();
	}
}
