/*
 * Keeps the last recorded bitmap along with undo and redo lists of diffs. Each diff holds the old
 * pixels of a changed rectangle or marks a whole-image inversion. recordChange compares a new
 * bitmap against the stored one, saves the overwritten area as a diff, updates the stored bitmap
 * and drops the redo list. undo and redo take the on-screen bitmap and move pixels between it, the
 * stored bitmap and a diff, then hand that same diff to the other list. getBitmapAt rebuilds an
 * earlier state by applying diffs to the result of Raster.copy, leaving both lists unchanged.
 * Until a base exists, set directly or by the first recordChange, undo returns false.
 */
package com.renmelio.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.renmelio.Raster;

import java.util.LinkedList;
import java.util.List;

/*
 * Record the differences of a series of bitmaps.
 * In order to undo, we maintain a list U of differences
 * between consecutive bitmaps. Each entry keeps the pixels
 * that the next bitmap overwrote, or marks a full inversion.
 */
@SuppressWarnings("deprecation")
public class BitmapState {
    /**
     * Last recorded state; undo compares the caller's bitmap against it to spot unrecorded edits.
     */
    public Bitmap bitmap;
    /**
     * Maximum number of undo entries; zero or less turns trimming off.
     */
    private int historyLimit = 16;

    /**
     * Oldest diff first, newest last; undo takes diffs from the end.
     */
    private List<BitmapDiff> undoList = new LinkedList<BitmapDiff>();
    private List<BitmapDiff> redoList = new LinkedList<BitmapDiff>();

    /**
     * Recycles each diff's pixel bitmap (inversion markers have none) and empties the list.
     */
    public static void recycleDiffs(List<BitmapDiff> list) {
        for (BitmapDiff e : list) if (e.bitmap != null) e.bitmap.recycle();
        list.clear();
    }
    
    /**
     * Drops the oldest entries when the new limit is below the current count; e.g. 20 entries with
     * a limit of 16 keeps the newest 16.
     */
    public void setHistoryLimit(int howMany) {
        historyLimit = howMany;
        if (historyLimit > 0) {
            while (undoList.size() > historyLimit) {
                undoList.remove(0);
            }
        }
    }
    
    public boolean canUndo() {
        return !undoList.isEmpty();
    }
    
    public boolean canRedo() {
        return !redoList.isEmpty();
    }

    /**
     * Recycles the previous bitmap and clears both histories, since their diffs describe the old
     * image; a null argument leaves no bitmap, so undo returns false.
     */
    public void setBaseBitmap(Bitmap b) {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (b != null) bitmap = Bitmap.createBitmap(b);
        recycleDiffs(undoList);
        recycleDiffs(redoList);
    }

    /**
     * A null bitmap marks an inversion; otherwise the pixels sit at the origin of bitmap and rect
     * places them within the full image.
     */
    public class BitmapDiff {
        public Bitmap bitmap;
        public Rect rect;
        public boolean isInverted() { return bitmap == null; }
        
        public BitmapDiff() {
            bitmap = null;
            rect = null;
        }
        
        public BitmapDiff(Bitmap bmp, Rect r) {
            bitmap = bmp;
            rect = r;
        }
    }

    /**
     * When the two differ, baseBitmap is first copied into dest through Raster.copy; then dest is
     * inverted or the diff's pixels are pasted at its rect.
     */
    private Bitmap applyDiff(Bitmap baseBitmap, BitmapDiff diff, Bitmap dest) {
        if (baseBitmap == null) AppUtils.fail("error in applyDiff, crt bitmap is null");
        if (baseBitmap != dest) dest = Raster.copy(baseBitmap, dest);
        if (diff.isInverted()) {
            Raster.invert(dest);
        } else {
            Rect src = new Rect(0, 0, diff.rect.width(), diff.rect.height());
            Raster.pasteRect(dest, diff.rect, diff.bitmap, src);
        }
        return dest;
    }
    
    /**
     * Applies the newest index diffs, newest first; e.g. with five diffs and index 2, thisIndex
     * takes 4 then 3. An index larger than the list stops once thisIndex goes negative. With no
     * bitmap the result is null.
     */
    private Bitmap applyDiffs(int index, List<BitmapDiff> diffs, Bitmap out) {
        if (bitmap != null) {
            Bitmap crtBitmap = Raster.copy(bitmap, out);
            int k = diffs.size();
            int count = index;
            // apply the newest diffs first, walking back through the history
            while (index-- > 0) {
                int thisIndex = k - (count - index);
                if (thisIndex < 0) break;
                BitmapDiff diff = diffs.get(thisIndex);
                crtBitmap = applyDiff(crtBitmap, diff, crtBitmap);
            }
            return crtBitmap;
        }
        return null;
    }

    /**
     * Returns the image as it was undoIndex recorded changes ago, written through out.
     */
    public Bitmap getBitmapAt(int undoIndex, Bitmap out) {
        return applyDiffs(undoIndex, undoList, out);
    }

    public void recordChange(Bitmap newBitmap) {
        // The first recorded bitmap only becomes the base, because there is nothing yet to diff
        // against.
        if (bitmap == null) setBaseBitmap(newBitmap);
        else if (bitmap == null || bitmap.getWidth() != newBitmap.getWidth() || bitmap.getHeight() != newBitmap.getHeight()) {
            // A size change cannot be expressed as a rectangle diff, so the change goes
            // unrecorded.
            Log.d("BitmapState", "can not track bitmap state");
        } else {
            Rect dirty = new Rect();
            if (!Raster.findDiffRect(bitmap, newBitmap, dirty)) {
                Log.d("BitmapState", "Raster.getDiffRect fails");
                return;
            }
            
            if (dirty.isEmpty()) {
                Log.d("BitmapState", "BitmapState is not changed.");
                return;
            }
            
            // A whole-image change that Raster.isInverted reports as an inversion is stored as a
            // marker instead of a full-size pixel copy.
            if (dirty.width() != bitmap.getWidth() || dirty.height() != bitmap.getHeight() || !Raster.isInverted(bitmap, newBitmap)) {
                // The old pixels must be cropped before the paste below overwrites them in bitmap.
                Bitmap diffBitmap = Bitmap.createBitmap(bitmap, dirty.left, dirty.top, dirty.width(), dirty.height());
                Raster.pasteRect(bitmap, dirty, newBitmap, dirty);
                BitmapDiff diff = new BitmapDiff(diffBitmap, dirty);
                undoList.add(diff);
            }
            else {
                Raster.invert(bitmap);
                undoList.add(new BitmapDiff());
            }
            
            // Only one entry is added per call, so removing the single oldest diff keeps the list
            // within the limit.
            if (historyLimit > 0 && undoList.size() > historyLimit) {
                undoList.remove(0);
            }
            // After a new change the redo entries no longer match the stored state.
            recycleDiffs(redoList);
        }
    }
        
   
    /*
     * If uiBitmap has unrecorded changes, they are reverted and kept for redo;
     * otherwise the last recorded diff is undone on both bitmaps.
     */
    public boolean undo(Bitmap uiBitmap) {
        if (bitmap == null) {
            return false;
        }
        Rect dirty = new Rect();
        if (!Raster.findDiffRect(bitmap, uiBitmap, dirty)) {
            Log.d("BitmapState", "Raster.getDiffRect fails");
            return false;
        }
        // Unrecorded edits are undone first: their pixels become the only redo entry and uiBitmap
        // gets the recorded pixels back, while the undo list stays untouched.
        if (!dirty.isEmpty()) {
            Bitmap diffBitmap = Bitmap.createBitmap(uiBitmap, dirty.left, dirty.top, dirty.width(), dirty.height());
            redoList.clear();
            redoList.add(new BitmapDiff(diffBitmap, dirty));
            Raster.pasteRect(uiBitmap, dirty, bitmap, dirty);
            return true;
        }
        BitmapDiff lastDiff = CommonUtils.popLast(undoList);
        if (lastDiff == null) return false;
        // Inversion is its own inverse, so both bitmaps are simply inverted again.
        if (lastDiff.isInverted()) {
            Raster.invert(bitmap);
            Raster.invert(uiBitmap);
        } else {
            // paste diff bitmap to bitmap
            dirty.set(0, 0, lastDiff.rect.width(), lastDiff.rect.height());
            // The three pastes must run in this order, because each reads an area that the next
            // one overwrites.
            Raster.pasteRect(bitmap, lastDiff.rect, lastDiff.bitmap, dirty);

            // save the current area of uiBitmap into the diff bitmap
            Raster.pasteRect(lastDiff.bitmap, dirty, uiBitmap, lastDiff.rect);

            // copy the restored area to uiBitmap
            Raster.pasteRect(uiBitmap, lastDiff.rect, bitmap, lastDiff.rect);
        }

        // The diff now holds the newer pixels taken from uiBitmap, so redo can paste them back
        // using the same object.
        redoList.add(lastDiff);
        return true;
    }

    public boolean redo(Bitmap uiBitmap) {
        if (redoList.isEmpty()) {
            return false;
        }
        Rect dirty = new Rect();
        // Redo works only while uiBitmap matches the recorded state; any difference, or a failed
        // comparison, discards the redo history.
        if (!Raster.findDiffRect(uiBitmap, bitmap, dirty) || !dirty.isEmpty()) {
            redoList.clear();
            Log.d("BitmapState", "bitmap changed after update");
            return false;
        }
        BitmapDiff lastDiff = CommonUtils.popLast(redoList);
        if (lastDiff == null) return false;
        if (lastDiff.isInverted()) {
            Raster.invert(bitmap);
            Raster.invert(uiBitmap);
        } else {
            // paste diff bitmap to uiBitmap
            dirty.set(0, 0, lastDiff.rect.width(), lastDiff.rect.height());
            // Mirrors undo: uiBitmap gets the newer pixels, the diff takes back the older ones
            // from bitmap, then bitmap catches up.
            Raster.pasteRect(uiBitmap, lastDiff.rect, lastDiff.bitmap, dirty);

            // save the current area of bitmap into the diff bitmap
            Raster.pasteRect(lastDiff.bitmap, dirty, bitmap, lastDiff.rect);

            // copy the restored area to bitmap
            Raster.pasteRect(bitmap, lastDiff.rect, uiBitmap, lastDiff.rect);
        }

        // The diff again holds the pre-change pixels, so it is a valid undo entry.
        undoList.add(lastDiff);
        return true;
    }
}
