/*
 * Keeps an ordered list of image overlays, where list order is drawing order with the last item on
 * top, together with one selected overlay and a set of labeled ids. It draws the overlays, renders
 * them into bitmaps, answers click tests, and reorders, removes, duplicates or transforms them.
 * Mutating methods report through notifyListeners, which calls each registered Listener according
 * to FLAG_SELECTION and FLAG_LIST. Snapshot holds cloned overlays and the selected id; saveTo
 * fills it, restoreFrom reads it, and it can be written to and read from a Parcel. Both
 * renderToBitmap and renderRegion go through draw with a matrix that fits the content bounds to
 * the target bitmap.
 */
package torvinor.cutout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renmelio.Raster;
import com.renmelio.ads.Analytics;
import com.renmelio.util.AppUtils;
import com.renmelio.util.BitmapUtils;
import com.renmelio.util.CommonUtils;
import com.renmelio.util.Dimens;
import com.renmelio.util.ParcelReadable;
import com.renmelio.util.Trans2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stores and manages overlays, handles click-tests, raises and lowers overlay order. */
public class OverlayManager
{
    /********************************* Types ***********************************/

    /** Allows listeners to respond to change of state */
    public static interface Listener
    {
        /**
         * Called for FLAG_LIST changes: additions, removals, label toggles, rotations, mirroring,
         * duplication and restores.
         */
        public void onListChanged(OverlayManager sender);
        /**
         * Called for FLAG_SELECTION changes: a new selected overlay, a change to its visibility or
         * lock state, its removal, and reordering by moveSelectedTo or moveSelected.
         */
        public void onSelectionChanged(OverlayManager sender);
    }

    /** Uses to maintain cheap copies of overlay manager state */
    public static class Snapshot implements Parcelable, ParcelReadable
    {
        /**
         * Cloned overlays in manager order; saveTo fills this list, and restoreFrom clones the
         * items again rather than adopting them.
         */
        public List<Overlay> items = new ArrayList<>();

        /**
         * Id of the overlay that was selected when saved, or -1 for none; restoreFrom matches it
         * against the item ids.
         */
        public int selectedId = -1;
        public Snapshot() {}
        public Snapshot(Parcel in)
        {
            readFromParcel(in);
        }

        /** Removes source bitmaps, keeps transforms */
        public void release()
        {
            // Each overlay's own release decides what is dropped; the snapshot keeps its item
            // list.
            for(Overlay d : items)
                d.release();
        }

        /** Recycles source bitmaps */
        public void recycle()
        {
            // Only calls markDirty on each overlay; the items stay in the list.
            for(Overlay d: items)
                d.markDirty();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /** Saves to parcel */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Layout is the count, then each overlay's own data, then selectedId; readFromParcel
            // reads in exactly this order.
            dest.writeInt(items.size());
            for(Overlay d : items)
                d.writeToParcel(dest, flags);
            dest.writeInt(selectedId);
        }

        /** Loads from parcel */
        @Override
        public void readFromParcel(Parcel source)
        {
            // Cleared first, so reading into a reused snapshot replaces its items instead of
            // appending to them.
            items.clear();
            int count = source.readInt();
            while (count -- > 0)
            {
                Overlay d = new Overlay();
                d.readFromParcel(source);
                // Every stored overlay is read so the parcel position stays right, but those left
                // without a source are dropped, so items can end up shorter than the stored count.
                if (d.source != null)
                    items.add(d);

            }
            // Snapshots written before the selected id was stored end here and select nothing.
            selectedId = source.dataAvail() > 0 ? source.readInt() : -1;
        }

        /** Allows Parcelable goodness */
        public static final Parcelable.Creator<Snapshot> CREATOR = new Parcelable.Creator<Snapshot>()
        {
            public Snapshot createFromParcel(Parcel in) { return new Snapshot(in); }
            public Snapshot[] newArray(int size) { return new Snapshot[size]; }
        };
    }

    /**
     * Shared by all managers; initPaints creates it once, and draw uses it only for label text, so
     * label mode needs initPaints to have run first.
     */
    private static Paint labelPaint = null;
    /**
     * Scratch objects reused by every label draw: textBounds receives each label's measured size
     * and tempPoint its screen center.
     */
    private static Rect textBounds = new Rect();
    private static PointF tempPoint = new PointF();

    public static void initPaints(Context context)
    {
        // Overlay resources are initialized on every call; only the paint is guarded against
        // re-creation.
        Overlay.initResources(context);
        if (labelPaint == null)
        {
            labelPaint = new Paint();
            labelPaint.setColor(Color.BLUE);
            labelPaint.setTextSize(Dimens.getNextTileSize(context));
            // Alpha 192 of 255 makes label text about three quarters opaque.
            labelPaint.setAlpha(192);
            labelPaint.setAntiAlias(true);
            labelPaint.setStyle(Paint.Style.FILL);
        }
    }

    /** Renders composition to bitmap of given size */
    public Bitmap renderToBitmap(int w, int h)
    {
        // Returns null when there are no overlays or when the visible ones have empty united
        // bounds; otherwise returns a w by h bitmap.
        Bitmap bmp = null;
        if (!isEmpty())
        {
            RectF contentBounds = new RectF();
            unionAllBounds(contentBounds);
            if (contentBounds.isEmpty())
            {
                Analytics.logEvent("ErrorRoiEmpty");
                Log.d("OverlayManager", "bounding rect is empty");
            }
            else
            {
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // eraseColor(0) leaves every pixel fully transparent.
                bmp.eraseColor(0);
                Matrix m = new Matrix();
                // Fits the content rectangle into the whole bitmap with factor 0.9 (renderRegion
                // uses 1.0). Draw runs with no flags and no id filter, so every visible overlay is
                // drawn and the selection is not highlighted.
                Trans2D.setRectFitWithScale(contentBounds, new RectF(0, 0, w, h), 0.9f, m);
                draw(new Canvas(bmp), 0, m, null);
            }
        }
        return bmp;
    }

    /** Renders composition part to offscreen bitmap of reasonable size. Passing null rectangle
     * means render whole overlay, filling empty space with color of background. Passing null for
     * indices not filter anything, while passing empty array makes nothing pass the filter.
     * Otherwise overlays with indices not in indices list are excluded from rendering.
     * Returned bitmap can be null on bitmap creation error.*/
    public Bitmap renderRegion(RectF contentBounds, int background, List<Integer> indices)
    {
        // A null region means the united bounds of all visible overlays.
        if (contentBounds == null)
        {
            contentBounds = new RectF();
            unionAllBounds(contentBounds);
        }
        // For an empty region no bitmap is made; the event is logged and reported, and null is
        // returned.
        if (contentBounds.isEmpty())
        {
            Analytics.logEvent("ErrorRoiEmpty");
            Log.d("OverlayManager", "error, empty rect. is it your intention?");
            return null;
        }

        int bw, bh;
        Bitmap bmp;
        Canvas cbmp;
        // Upper bound on the bitmap's pixel count; the chosen scale is reduced so that width times
        // height stays near it.
        float pixTarget = BitmapUtils.maxPixels * 3 / 2;
        float roiArea = contentBounds.width() * contentBounds.height();
        // Float.MAX_VALUE marks that no overlay passed the filter; it stays when the id list is
        // empty or when the scan finds nothing.
        float maxScale = Float.MAX_VALUE;

        if (indices != null && indices.size() <= 0) // user requested not to draw anything
            maxScale = Float.MAX_VALUE;
        else
        {
            // Smallest area scale among visible overlays that pass the filter and intersect the region.
            // With a filter, ids match in any order and the scan stops once as many have matched.
            int listIndex = indices == null ? -1 : 0;
            for (Overlay d : items)
                if (d.visible && (listIndex < 0 || indices.contains(d.id)) &&
                    d.intersects(contentBounds))
                {
                    // Takes getAreaScale for each qualifying overlay; the smallest value wins and
                    // is later inverted to 1 / value.
                    float scale = d.getAreaScale();
                    if (scale < maxScale)
                        maxScale = scale;
                    // With indices [3, 8], the loop breaks right after the second matching overlay
                    // and skips the rest of items.
                    if (listIndex >= 0 && ++listIndex >= indices.size())
                        break;
                }
        }

        // Nothing to draw: the bitmap's area is a quarter of pixTarget with the region's aspect
        // ratio; it is filled with background and returned without calling draw. Example:
        // pixTarget 4,000,000 and a 1000 x 500 region give scale sqrt(4,000,000 / 500,000 / 4) ≈
        // 1.414, about 1414 x 707 pixels.
        if (maxScale == Float.MAX_VALUE)
        {
            maxScale = (float)Math.sqrt(pixTarget / roiArea / 4f);
            bw = Math.round(maxScale * contentBounds.width());
            bh = Math.round(maxScale * contentBounds.height());
            bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(background);
        }
        else
        {
            // Clamping keeps the inversion below from dividing by zero or by a near-zero scale.
            if (maxScale < 0.0000000001f)
                maxScale = 0.0000000001f;
            maxScale = 1f / maxScale;
            // Example: a smallest scale of 0.5 gives maxScale 2, so a 1000 x 500 region needs 1000
            // * 500 * 4 = 2,000,000 pixels. With pixTarget 1,500,000 the scale is multiplied by
            // sqrt(0.75) ≈ 0.866, to about 1.732, giving 1732 x 866.
            float scaleNeeded = contentBounds.width() * contentBounds.height() *
                    maxScale * maxScale;
            if (scaleNeeded > pixTarget)
                    maxScale *= (float)Math.sqrt(pixTarget / scaleNeeded);

            bw = Math.round(maxScale * contentBounds.width());
            // Rounding a very thin region can yield 0, and Bitmap.createBitmap rejects a zero
            // width or height, so both sides are kept at 1 or more.
            if (bw == 0)
                bw = 1;
            bh = Math.round(maxScale * contentBounds.height());
            if (bh == 0)
                bh = 1;
            try
            {
                // access every source bitmap before trimming and allocating the target
                for (Overlay d : items)
                    d.getBitmap();

                BitmapRef.trimLive(itemCount());

                bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            }
            catch (Exception | OutOfMemoryError ex)
            {
                // OutOfMemoryError is caught along with exceptions, so a failed allocation leads
                // into the retry loop instead of ending the render.
                Analytics.logEvent("ErrorCreateBitMap" + bw + "x" + bh);
                ex.printStackTrace();
                Log.d("OverlayManager", "bitmap creation failed, w = " + bw + ", h = " + bh);
                bmp = null;
            }

            if (bmp == null)
            {
                // Each retry divides both sides by 1.5, about 44% of the previous area, up to ten
                // times; 1732 x 866 becomes 1155 x 577, then 770 x 385.
                for(int k = 0; k < 10; ++k) // try progressively smaller bitmap sizes
                {
                    bw = Math.round(bw / 1.5f);
                    bh = Math.round(bh / 1.5f);
                    try
                    {
                        bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                    }
                    catch (Exception | OutOfMemoryError e) { e.printStackTrace(); }
                    if (bmp != null)
                        break;
                }

                // After ten failed attempts the render gives up and returns null.
                if (bmp == null)
                {
                    Analytics.logEvent("ErrorCreateBitMap2" + bw + "x" + bh);
                    Log.d("OverlayManager", "bitmap creation failed, w = " + bw + ", h = " + bh);
                    return null;
                }
            }
            Log.d("OverlayManager", "OverlayManager::createBitmap of size = " + bw + " x " + bh);

            Matrix m = new Matrix();
            // The matrix maps region coordinates onto the whole bitmap at factor 1.0, so any
            // shrinking from the retries is absorbed here.
            Trans2D.setRectFitWithScale(contentBounds, BitmapUtils.boundsOf(bmp), 1.0f, m);

            // The background is painted before draw, so transparent areas of the overlays show it.
            bmp.eraseColor(background);
            cbmp = new Canvas(bmp);
        // indices pass straight through, so draw applies the same id filter that was used to
        // choose the scale.
        draw (cbmp, 0, m, indices);
        // Detaches the canvas from the bitmap before the bitmap is returned.
        cbmp.setBitmap(null);
        }

        return bmp;
    }

    public void unionAllBounds (RectF rect)
    {
        // Cleared first, so the rect stays empty when no overlay is visible; each visible
        // overlay's transformBounds then widens it.
        rect.setEmpty();
        if (items.size() != 0)
           for(Overlay d : items)
               if (d.visible)
                   d.transformBounds(rect);
    };


    public Overlay hitTest(float x, float y, Matrix imageToScreen)
    {
        Overlay clicked = null;
        // When no labels exist and the current selection gives a non-negative alpha at the point,
        // the selection is returned without scanning, so clicking it keeps it selected even
        // beneath other overlays. When labels exist, the selection gets no priority.
        boolean passFully = labelCount() == 0;

        if (selected == null || !passFully || selected.getAlphaAt(x, y, imageToScreen) < 0)
        {
            // Scans topmost first. A positive alpha returns at once; otherwise the topmost overlay
            // with alpha 0 is kept as the fallback, and a negative alpha never qualifies. The
            // selection is skipped only when no labels exist, because it was already tested above.
            for(Overlay d : CommonUtils.reverseIterable(items) )
                if (!passFully || d != selected)
                    if (d.visible)
                    {
                        int a = d.getAlphaAt(x, y, imageToScreen);
                        if (a > 0)
                            return d;
                        if (a >= 0 && clicked == null)
                            clicked = d;
                    }
            return clicked;
        }
        return selected;
    }


    public Overlay addItem(Context ctx, String fileName)
    {
        // Only a file whose bitmap is already in BitmapCache is added. If there is none, or the
        // new overlay has no source, null is returned and listeners are not called.
        Bitmap bmp = BitmapCache.peek(fileName);
        if (bmp != null)
        {
            Overlay od = new Overlay(fileName);
            if (od.source != null)
            {
                // New overlays are appended, so they are drawn on top of all others.
                items.add(od);
                notifyListeners(FLAG_LIST);
                return od;
            }
        }
        return null;
    }


    /** Recycles all bitmaps used by OC*/
    public void recycleAll()
    {
        // Same markDirty pass as Snapshot.recycle; the items stay in the list and the selection is
        // unchanged.
        for(Overlay d : items)
            d.markDirty();

    }

    /** Draws overlays on host canvas. Flag 1 draws the selected overlay highlighted, flag 2 switches
     * to label mode while labels exist. Null indexes draws everything, empty list draws nothing. */
    public void draw(Canvas destCanvas, int flags, Matrix frameToScreen, List<Integer> indexes)
    {
            // An empty filter returns before anything is drawn, including the selection highlight.
            if (indexes != null && indexes.size() == 0)
                    return;
            // Flag 2 leaves normal mode only while labels exist; without labels it draws the same
            // as flag 0.
            boolean overlayVisible = (flags & 2) != 0 ? labelCount() == 0 : true;

            if (!overlayVisible)
            {
                // Label mode expects no id filter and draws every visible overlay.
                AppUtils.check(indexes == null);

                for (int i = 0, lim = items.size(); i < lim; ++i)
                {
                       Overlay d = items.get(i);
                    if (d.visible)
                        if (labels.containsKey(d.id))
                        {
                            // Labeled overlays use filter 2 and the others filter 0; a labeled
                            // overlay with null text is drawn filtered but without text.
                            d.drawWithFilter(destCanvas, 2, frameToScreen);
                            String label = labels.get(d.id);
                            if (label != null)
                            {
                                d.mapCenter(frameToScreen, tempPoint);
                                labelPaint.getTextBounds(label, 0, label.length(), textBounds);
                                // Text is centered on the overlay's center mapped to screen:
                                // shifted half the measured width left and half its height down,
                                // because drawText places the baseline at y.
                                destCanvas.drawText(label, tempPoint.x - textBounds.width() / 2.0f, tempPoint.y + textBounds.height() / 2.0f,
                                        labelPaint);
                            }
                        }
                        else
                            d.drawWithFilter(destCanvas, 0, frameToScreen);
                }
            }
            else
            {
                Set<Integer> selSet = null;
                // Ids go into a set so each overlay's membership check is a hash lookup.
                if (indexes != null)
                {
                    selSet = new HashSet<>();
                    for (int idx : indexes)
                        selSet.add(idx);
                }

                for (Overlay d : items)
                if (d.visible && (selSet == null || selSet.contains(d.id)))
                        d.drawWithFilter(destCanvas, 0, frameToScreen);

                // The selection is drawn again with filter 1 after all overlays, so its highlight
                // lies above them; this happens only when it passes the id filter.
                if (selected != null && (flags & 1) != 0)
                {
                    boolean selEnabled = true;
                    if (indexes != null)
                    {
                        selEnabled = false;
                        for (int idx : indexes)
                            if (idx == selected.id)
                            {
                                selEnabled = true;
                                break;
                            }
                    }
                    if (selEnabled)
                        selected.drawWithFilter(destCanvas, 1, frameToScreen);
                }
            }
    }

    /** Unites bounds of visible overlays with given ids */
    public void unionSelectedBounds(List<Integer> selIndexes, RectF allBounds)
    {
        // Cleared first; an empty id list or an empty manager leaves it empty. selIndexes holds
        // overlay ids, not list positions.
        allBounds.setEmpty();
        if (items.size() != 0 && selIndexes.size() != 0)
        {
            Set<Integer> selSet = new HashSet<>();
            for (int idx: selIndexes)
                selSet.add(idx);

            for(Overlay d : items)
                if (d.visible && selSet.contains(d.id))
                    d.transformBounds(allBounds);
        }
    }

    /************************* Manipulation **********************************/

    public Overlay selected = null;
    /**
     * Maps id to label text; a key with a null value means labeled but without text. toggleLabel,
     * removeLabel, clearLabels and clear keep it in step with selectedIds.
     */
    private Map<Integer, String> labels = new HashMap<>();
    /**
     * Labeled ids in the order they were labeled; labelCount, hasNoLabels and selectionHash read
     * this list, not the map.
     */
    private List<Integer> selectedIds = new ArrayList<>();

    /**
     * Bit flags for notifyListeners; combine them with | to report both changes in one call.
     */
    public static int FLAG_SELECTION = 1;
    public static int FLAG_LIST = 2;

    /**
     * Called in registration order; addListener refuses the same object twice.
     */
    protected List<Listener> listeners = new ArrayList<>();
    /**
     * Drawing order: index 0 is drawn first and the last item lies on top; hit tests walk the list
     * in reverse.
     */
    protected List<Overlay> items = new ArrayList<>();

    /** Subscribe for notifications */
    public void addListener(Listener a)
    {
        AppUtils.check(a != null);
        // Duplicates are found by identity, not by equals.
        for (Listener l : listeners)
            if (l == a)
                return;
        listeners.add(a);
    }

    /** Unsubscribe from notifications. */
    public void removeListener(Listener a)
    {
        AppUtils.check(a != null);
        listeners.remove(a);
    }

    /** Call listener methods depending on flags */
    public void notifyListeners(int flags)
    {
        // When both flags are set, each listener gets the selection callback before the list
        // callback; flags 0 calls nothing.
        for(Listener listener : listeners)
        {
            if ((FLAG_SELECTION & flags) != 0)
                listener.onSelectionChanged(this);
            if ((FLAG_LIST & flags) != 0)
                listener.onListChanged(this);
        }
    }

    /** Removes selected Overlay media */
    public boolean removeSelected()
    {
        // With nothing selected, removeItem receives null and returns false.
        return removeItem(selected);
    }

    /** Removes overlay from list and releases it */
    public boolean removeItem(Overlay d)
    {
        boolean selectionChanged = false;
        // remove returns false for an overlay not in the list, so null or foreign overlays cause
        // no notification; the result reports whether a removal happened.
        if (d != null && items.remove(d))
        {
            // The label entry is dropped before the overlay is released.
            removeLabel(d.id);
            d.release();
            int nflags = FLAG_LIST;
            if (d == selected)
            {
                selected = null;
                nflags |= FLAG_SELECTION;
            }
            notifyListeners(nflags);
            selectionChanged = true;
        }
        return selectionChanged;
    }

    /** Stores copies of all overlays and the selected id into pack */
    public boolean saveTo(Snapshot pack)
    {
        // The pack is reset, so a reused pack holds only this state.
        pack.items.clear();
        pack.selectedId = -1;
        for(Overlay d : items)
        {
            try
            {
                // Each overlay is cloned. A clone that throws ends the loop and keeps the earlier
                // copies; true is returned either way.
                Overlay clone = (Overlay) d.clone();
                pack.items.add(clone);
                if (d == selected)
                    pack.selectedId = d.id;
            }
            catch (Exception e) { break; }
        }
        return true;
    }

    /** Restores overlay manager state from pack */
    public boolean restoreFrom(Snapshot pack)
    {
        // clear runs first and may notify listeners of the emptied state before the restored state
        // is reported.
        clear();

        if (pack != null)
        {
            for(Overlay d : pack.items)
            {
                try
                {
                    Overlay clone = (Overlay) d.clone();
                    items.add(clone);
                    // Matching by id selects the clone, not the snapshot's own object.
                    if (d.id == pack.selectedId)
                        selected = clone;
                    // nextId is moved past every restored id so later overlays get unused ids; ids
                    // 3 and 8 leave it at 9 or more.
                    if (d.id >= Overlay.nextId)
                        Overlay.nextId = d.id + 1;
                }
                catch (Exception e) { break; }
            }
            // Selection is reported before the list. A null pack leaves the manager cleared, with
            // only clear's notifications.
            if (selected != null)
                notifyListeners(FLAG_SELECTION);
            notifyListeners(FLAG_LIST);
        }
        return true;
    }

    /** Tests if current OverlayManager has same content as given Snapshot, that is has exact mediaId's in the same order */
    public boolean matches(Snapshot item)
    {
        // Different sizes fail at once; otherwise overlays are compared pairwise by equals in list
        // order, so the same overlays in a different order do not match.
        boolean matches = item.items.size() == items.size();
        if (matches)
            for (int i = 0, lim = items.size(); i < lim; ++i)
                if (!item.items.get(i).equals(items.get(i)))
                {
                    matches = false;
                    break;
                }
        return matches;
    }

    /** Removes everything, recycles bitmaps, resets list state*/
    public void clear()
    {
        // Only changed parts are reported: an empty manager with nothing selected notifies with 0,
        // which calls no listener. Label data is cleared without a flag of its own.
        int flags = 0;
        if (selected != null)
        {
            selected = null;
            flags |= FLAG_SELECTION;
        }
        if (!items.isEmpty())
        {
            for (Overlay overlay : items)
                overlay.release();
            items.clear();
            flags |= FLAG_LIST;
        }
        selectedIds.clear();
        labels.clear();
        notifyListeners(flags);
    }

    // ================================= Queries ==============================

    /** Returns id of selected overlay or -1 if none selected */
    public int selectedId() { return selected == null ? -1 : selected.id; }

    /** Returns overlay index or -1 */
    public int indexOf(Overlay item)
    {
        // Searches by identity, not by equals; null or an absent overlay gives -1.
        if (item != null)
        {
            int index = 0;
            for (Overlay d : items)
                if (d != item)
                    ++index;
                else
                    return index;
        }
        return -1;
    }

    /** Returns overlay with given id or null */
    public Overlay findById(int id)
    {
        // Linear scan; the first overlay with that id wins.
        for (Overlay d : items)
            if (d.id == id)
                return d;
        return null;
    }

    public boolean  isSelectedVisible() { return selected == null ? false : selected.visible; }
    public boolean  isSelectedLocked() { return selected == null ? false : selected.locked; }
    public final boolean isEmpty() { return items.size() == 0; }
    public int itemCount() { return items.size(); }

    public boolean isLabeled(int id) { return labels.containsKey(id); }
    public int labelCount() { return selectedIds.size(); }
    public boolean hasNoLabels() { return selectedIds.isEmpty(); }
    /**
     * Returns the live list and map, not copies, so changes made through them bypass listeners.
     */
    public List<Integer> getSelectedIds() { return selectedIds; }
    public Map<Integer, String> getLabels() { return labels; }

    public String selectionHash()
    {
        // Each id is mixed with its position, so order matters: ids [5, 7] give 15 ^ 2637 = 2626,
        // "a42", while [7, 5] give 21 ^ 1889 = 1908, "774". An empty list gives "0".
        int h = 0;
        for (int i = 0; i < selectedIds.size(); ++i)
        {
            int k = selectedIds.get(i).intValue();
            h ^= (k * 3 + (i * k * 371 + i * 19));
        }
        return Integer.toHexString(h);
    }

    public void logSelection()
    {
        if (selectedIds.size() == 0)
            Log .d("OverlayManager", "selection set is empty") ;
        else
        {
            // Ids are joined by spaces in labeling order.
            String msg = "";
            for (int id : selectedIds)
                msg += id + " ";
            Log .d("OverlayManager", msg + "is(are) selected.") ;
        }
    }

    /** Converts ids to indexes by search through overlay manager list */
    public List<Integer> indicesOf(List<Integer> ids)
    {
        // The result is in list order, not in the order of ids, and unknown ids are skipped.
        // Example: overlays with ids [10, 11, 12] and ids [12, 10] give [0, 2].
        Set<Integer> filter = new HashSet<>();
        for (int id : ids)
            filter.add(id);

        ArrayList<Integer> result = new ArrayList<>();
        for(int i = 0; i < items.size(); ++ i)
            if (filter.contains(items.get(i).id))
                result.add(i);
        return result;
    }

    /** Returns nth overlay or null */
    public Overlay itemAt(int index)
    {
        // An out-of-range index, negative included, gives null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }


    // ============================ Manipulations =============================


    /** Click-tests all visible overlays, topmost first, and collects ids of the matching ones; if the
     * selected overlay matches, the list is rotated so it comes first. Returns true if any matches. */
    public boolean hitTestAll(float x, float y, Matrix m, List<Integer> indices)
    {
        // Cleared first, so the list holds only this test's ids.
        indices.clear();
        boolean hasSelection = false;
        for(Overlay d : CommonUtils.reverseIterable(items))
            if (d.visible)
            {
                int a = d.getAlphaAt(x, y, m);
                // Alpha 0 counts only for the selection or for an overlay with a caption; all
                // others need a positive alpha.
                if (a > 0 || (a == 0 && (d == selected || d.caption != null)))
                {
                    indices.add(d.id);
                    if (d == selected)
                        hasSelection = true;
                }
            }
        // Rotation keeps the cyclic order: [4, 9, 2] with 2 selected becomes [9, 2, 4], then [2,
        // 4, 9]. hasSelection guarantees the id is in the list, so the loop ends.
        if (hasSelection)
        {
            int selId = selected.id;
            while (indices.get(0) != selId)
            {
                int id = indices.get(0);
                indices.remove(0);
                indices.add(id);
            }
        }
        return indices.size() > 0;
    }

    /** Sets selected */
    public boolean setSelected(Overlay item)
    {
        // Identity check: setting the same overlay again, null included, neither notifies nor
        // returns true. The item is not checked against the list.
        if (selected == item) return false;
        selected = item;
        notifyListeners(FLAG_SELECTION);
        return true;
    }

    /** Sets selected visibility */
    public void setSelectedVisible(boolean v)
    {
        // Notifies only when the value actually changes.
        if (selected != null && selected.visible != v)
        {
            selected.visible = v;
            notifyListeners(FLAG_SELECTION);
        }
    }

    /** Sets whether the selected overlay is locked */
    public void setSelectedLocked(boolean v)
    {
        if (selected != null && selected.locked != v)
        {
            selected.locked = v;
            notifyListeners(FLAG_SELECTION);
        }
    }

    /** Rotates selected item by given angle */
    public boolean rotateSelected(float angle)
    {
        if (selected == null) return false;
        // Transforms report FLAG_LIST, whereas visibility and lock changes report FLAG_SELECTION.
        selected.rotate(angle);
        notifyListeners(FLAG_LIST);
        return true;
    }

    /** Mirrors selected item around X */
    public boolean mirrorSelectedX()
    {
        if (selected == null)
            return false;
        selected.flipHorizontal();
        notifyListeners(FLAG_LIST);
        return true;
    }

    /** Mirrors selected item around Y */
    public boolean mirrorSelectedY()
    {
        if (selected == null)
            return false;
        selected.flipVertical();
        notifyListeners(FLAG_LIST);
        return true;
    }

    /** Brings selected overlay to front */
    public boolean bringToFront()
    {
        // moveSelectedTo returns false when nothing is selected or the selection is already at the
        // end.
        return moveSelectedTo(items.size() - 1);
    }

    /**  Sends selected overlay to back */
    public boolean sendToBack()
    {
        return moveSelectedTo(0);
    }

    /** Tries to Raise selected overlay up in display order */
    public boolean raiseSelected()
    {
        // Moves one step toward the end of the list, which is upward in drawing order.
        return moveSelected(1);
    }

    /** Tries to Lower selected overlay down in display order */
    public boolean lowerSelected()
    {
        return moveSelected(-1);
    }

    /** Removes visible overlays intersecting given rectangle */
    public boolean removeIntersecting(RectF rect)
    {
        List<Integer> ids = new ArrayList<>();
        // Only visible overlays are taken; their ids go to removeByIds, which notifies once for
        // all of them.
        for (Overlay d : items)
            if (d.visible && d.intersects(rect))
                ids.add(d.id);
        return removeByIds(ids);
    }

    public boolean removeByIds(List<Integer> ids)
    {
        boolean removed = false;
        // An empty list returns false without notifying.
        if (!ids.isEmpty())
        {
            int flags = 0;

            Set<Integer> idSet = new HashSet<>();
            for (int id : ids)
                idSet .add(id) ;

            // Iterator.remove lets overlays be dropped during the scan. Each removed overlay loses
            // its label, is released, and clears the selection if it was selected.
            Iterator<Overlay> it = items.iterator();
            while (it.hasNext())
            {
                Overlay od = it.next();
                if (ids.contains(od.id)) {
                    removeLabel(od.id);
                    flags|= FLAG_LIST;
                    if (od == selected) {
                        flags |= FLAG_SELECTION;
                        selected = null;
                    }
                    it.remove();
                    od.release();
                }
            }
            // One notification covers all removals; the result is true only if at least one
            // overlay was removed.
            if (flags != 0) {
                notifyListeners(flags);
                removed = true;
            }
        }
        return removed ;
    }

    /** Toggles label mark of the item with given id */
    public void toggleLabel(int id)
    {
        // Boxing to Integer makes selectedIds.remove remove the value rather than the element at
        // that index.
        Integer oId = id;
        if (!labels.containsKey(oId))
        {
            // New ids go to the end, so selectedIds keeps labeling order.
            selectedIds.add(oId);
            labels.put(oId, null); // no label text yet
            notifyListeners(FLAG_LIST);
        }
        else
        {
            selectedIds.remove(oId);
            labels.remove(oId);
            notifyListeners(FLAG_LIST);
        }
    }

    public void clearLabels()
    {
        // Notifies only if labels existed.
        if (selectedIds.size() > 0)
        {
            selectedIds.clear();
            labels.clear();
            notifyListeners(FLAG_LIST);
        }
    }

    /**
     * Drops the label without notifying; callers report FLAG_LIST themselves. Returns true if the
     * id was labeled.
     */
    private boolean removeLabel(int id)
    {
        Integer oId = id;
        if (labels.containsKey(oId))
        {
            selectedIds.remove(oId);
            labels.remove(oId);
            return true;
        }
        return false;
    }

    public boolean findOverlapping(List<Integer> ids)
    {
        // Only overlays below the selection, that is earlier in the list, are tested, and the scan
        // stops at the selection. Visible ones whose bitmaps intersect the selection's under their
        // matrices, per Raster.intersects, are collected.
        ids.clear();
        if (selected != null)
        {
            for (Overlay overlay : items) {
                if (overlay == selected)
                    break;
                else
                    if (overlay.visible) {
                        if (Raster.intersects(overlay.getBitmap(), overlay.matrix, selected.getBitmap(), selected.matrix))
                            ids.add(overlay.id) ;
                    }
            }
            return !ids.isEmpty() ;
        }
        return false;
    }

    /**
     * Moves the selection to newIndex in drawing order, then reports FLAG_SELECTION. Example: [A,
     * B, C, D] with B selected and newIndex 3 removes B, giving [A, C, D], then appends it, giving
     * [A, C, D, B]. An out-of-range index, no selection or an unchanged position returns false.
     */
    public boolean moveSelectedTo(int newIndex)
    {
        boolean moved = false;
        int count = itemCount();
        if (selected != null && newIndex >= 0 && newIndex < count)
        {
            int sourceIndex = indexOf(selected);
            if (sourceIndex >= 0 && sourceIndex != newIndex)
            {
                items.remove(selected);
                if (newIndex == count - 1)
                {
                    items.add(selected);
                }
                else
                {
                    items.add(newIndex, selected);
                }
                notifyListeners(FLAG_SELECTION);
                moved = true;
            }
        }
        return moved;
    }

    /** Moves selected by delta positions in display order, if the new position is inside the list. */
    private boolean moveSelected(int delta)
    {
        // Example: [A, B, C] with C selected and delta 1 gives newPos 3, outside the list, so
        // nothing moves; delta -1 gives [A, C, B].
        boolean moved = false;
        if (selected != null)
        {
                int i = indexOf(selected);
                if (i >= 0)
                {
                    int lim = itemCount();
                    int newPos = i + delta;
                    if (newPos >= 0 && newPos < lim)
                    {
                        items.remove(selected);
                        if (newPos == lim - 1)
                            items.add(selected);
                        else
                            items.add(newPos, selected);
                        notifyListeners(FLAG_SELECTION);
                        moved = true;
                    }
                }
            }
        return moved;
    }


        /**
         * Clones the selection, gives the copy a fresh id from Overlay.nextId, shifts it by a
         * tenth of its bounds and appends it on top. The copy becomes the selection while the
         * original stays in the list. Example: bounds of 200 x 100 shift the copy by 20 and 10.
         */
        public boolean duplicateSelected()
        {
            if (selected == null)
                return false;

            selected = (Overlay) selected.clone();
            selected.id = Overlay.nextId++;
            RectF selectionBounds = new RectF();
            selected.fillBounds(selectionBounds);
            selected.matrix.postTranslate(selectionBounds.width() / 10, selectionBounds.height() / 10);
            items.add(selected);
            notifyListeners(FLAG_SELECTION | FLAG_LIST);
            return true;
        }


}
