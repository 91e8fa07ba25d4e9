/*
 * Renders one blended preview bitmap per blend mode on a background thread and caches it by mode
 * id. getBlendedBitmap returns a cached bitmap of the requested width, or queues a request and
 * returns null. A single AsyncTask drains the queue in order: it composites the base and overlay
 * bitmaps under this object's lock, stores the result and invalidates the requesting view so it
 * asks again. release must run before collection and frees the engine and every cached bitmap.
 */
package torvinor.cutout.ui.BlendUI;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;

import com.renmelio.blend.Compositor;
import com.renmelio.util.AppUtils;
import com.renmelio.util.ResizeRule;
import com.renmelio.util.UiTasks;

import java.util.LinkedList;

public class BlendModeRenderer {
    private Compositor engine = null;
    /**
     * A key mapped to null means the mode is queued but not yet rendered; release sets the whole
     * map to null.
     */
    private SparseArray<Bitmap> bitmapCache = null;
    private LinkedList<RenderRequest> requests = new LinkedList<RenderRequest>();
    private Bitmap baseBitmap;
    private Matrix baseMatrix;
    private Bitmap overlayBitmap;
    private Matrix overlayMatrix;

    public BlendModeRenderer(Bitmap baseBitmap, Matrix baseMatrix, Bitmap overlayBitmap, Matrix overlayMatrix) {
        this.baseBitmap = baseBitmap;
        this.baseMatrix = baseMatrix;
        this.overlayBitmap = overlayBitmap;
        this.overlayMatrix = overlayMatrix;

        engine = new Compositor();
        bitmapCache = new SparseArray<Bitmap>();
    }

    /**
     * Recycles the bitmap already stored under the key so that a replaced render's memory is
     * freed.
     */
    private synchronized void cacheBitmap(int key, Bitmap bitmap) {
        Bitmap prevBitmap = bitmapCache.get(key);
        if (prevBitmap != null) {
            prevBitmap.recycle();
        }
        bitmapCache.put(key, bitmap);
    }

    /**
     * The request stays queued while it renders, because dropRequest removes it only afterwards;
     * this keeps the queue non-empty while the worker is busy.
     */
    private synchronized RenderRequest peekRequest() {
        return requests.size() == 0 ? null : requests.getFirst();
    }

    private synchronized void dropRequest() {
        if (requests.size() > 0) {
            requests.removeFirst();
        }
    }

    /**
     * Example: mode 3 is cached at 120 px but asked for at 160 px. The old bitmap is recycled and
     * removed, so the key is absent, a 160 px render is queued and null is returned until it
     * lands.
     */
    public synchronized Bitmap getBlendedBitmap(int blendMode, int blockWidth, View view) {
        AppUtils.check(bitmapCache != null);
        Bitmap bitmap = bitmapCache.get(blendMode);
        if (bitmap != null) {
            if (bitmap.getWidth() == blockWidth) {
                return bitmap;
            }
            bitmap.recycle();
            bitmapCache.remove(blendMode);
            bitmap = null;
        }

        if (bitmapCache.indexOfKey(blendMode) >= 0) {
            // Rendering is still pending; redraw the view a little later.
            UiTasks.postDelayed(view.getContext(), new Runnable() {
                @Override
                public void run() {
                    view.invalidate();
                }
            }, 10);
        } else {
            // Marks the mode as pending so that repeated draws poll instead of queuing duplicate
            // requests.
            bitmapCache.put(blendMode, null);
            requests.add(new RenderRequest(blendMode, blockWidth, view));

            // Only the request that makes the queue non-empty starts a task, and the worker keeps
            // going until it finds the queue empty. So one task at a time drains the queue, and
            // requests added meanwhile are picked up by it.
            if (requests.size() == 1) {
                new AsyncTask<Void, View, Void>() {
                    private Void renderPending(Void... params) {
                        while (true) {
                            RenderRequest request = peekRequest();
                            if (request == null)
                                break;

                            ResizeRule resizeRule = new ResizeRule(1, request.width, request.width);
                            // release() takes the same lock, so it waits for this render, and a
                            // released renderer renders nothing more.
                            synchronized (BlendModeRenderer.this) {
                                // Checking the engine first also keeps cacheBitmap from touching
                                // the cache after release has nulled it.
                                if (engine == null)
                                    break;
                                Bitmap bitmap = engine.composite(
                                        request.key | 0x10000,
                                        baseBitmap, baseMatrix, overlayBitmap, overlayMatrix, resizeRule, null, 1.0f, null);
                                cacheBitmap(request.key, bitmap);
                            }

                            // onProgressUpdate receives this view on the UI thread and invalidates
                            // it there, so its next draw picks up the cached bitmap.
                            publishProgress(request.view);

                            dropRequest();
                        }
                        return null;
                    }

                    protected void invalidateViews(View... views) {
                        for (int i = 0; i < views.length; i++) {
                            views[i].invalidate();
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        return renderPending(params);
                    }

                    @Override
                    protected void onProgressUpdate(View... views) {
                        invalidateViews(views);
                    }
                }.execute();
            }

            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Recycled bitmaps can't be drawn, so no view may still show a cached preview after this call.
     */
    public synchronized void release() {
        if (engine != null) {
            engine.releaseScratch();
            engine = null;
        }

        if (bitmapCache != null) {
            for (int i = 0; i < bitmapCache.size(); i++) {
                Bitmap bitmap = bitmapCache.valueAt(i);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            bitmapCache.clear();
            bitmapCache = null;
        }
    }

    /**
     * At collection time, checks that release has already run.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppUtils.check(engine == null && bitmapCache == null);
    }

    /**
     * One queued render: the blend mode id, the target width, and the view to invalidate when it
     * finishes.
     */
    private static class RenderRequest {
        int key;
        int width;
        View view;

        RenderRequest(int key, int width, View view) {
            this.key = key;
            this.width = width;
            this.view = view;
        }
    }

}
