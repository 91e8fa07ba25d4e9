/*
 * Keeps undo and redo history for an OverlayManager as Snapshot objects. pushState captures the
 * manager's state after an edit, undo and redo swap the current snapshot with the top of the other
 * stack and restore it into the manager, and resetTo or clearHistory drop everything. Snapshots
 * move between current and the two stacks rather than being copied, and each one dropped from the
 * history is released. The history and the static Overlay.nextId counter round-trip through a
 * Parcel, and the constructor reads fields in the order writeToParcel writes them.
 */
package torvinor.cutout;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelio.util.CommonUtils;

import java.util.LinkedList;

public class CutoutHistory implements Parcelable
{
    /**
     * Oldest snapshot sits at index 0 and the newest at the end, so trimming to the limit drops
     * index 0.
     */
    LinkedList<OverlayManager.Snapshot> undoStack = new LinkedList<>();
    LinkedList<OverlayManager.Snapshot> redoStack = new LinkedList<>();
    /**
     * Snapshot matching what the manager shows now. It is null after clearHistory, so undo and
     * redo return false until the next push or reset.
     */
    OverlayManager.Snapshot current = null;
    /**
     * Set by any push that records a change and cleared only by resetTo. Undo and redo leave it
     * set.
     */
    private boolean modified = false;
    /**
     * Maximum undo depth. Zero or below means no cap.
     */
    int limit = 0;
    // tag of the last pushed change
    private String tag = "null";

    public CutoutHistory()
    {
        current = new OverlayManager.Snapshot();
    }

    /**
     * The tag is not part of the parcel, so a restored history starts with the field's initial tag
     * value.
     */
    public CutoutHistory(Parcel in)
    {
        Overlay.nextId = in.readInt();
        modified = in.readInt() > 0;
        limit = in.readInt();
        if (in.readInt() != 0)
        {
            current = new OverlayManager.Snapshot(in);
        }
        for (int count = in.readInt(); count > 0; --count)
        {
            undoStack.add(new OverlayManager.Snapshot(in));
        }
        for (int count = in.readInt(); count > 0; --count)
        {
            redoStack.add(new OverlayManager.Snapshot(in));
        }
    }

    private static void clearStates(LinkedList<OverlayManager.Snapshot> states)
    {
        for (OverlayManager.Snapshot state : states)
        {
            state.release();
        }
        states.clear();
    }

    private static void removeState(LinkedList<OverlayManager.Snapshot> states, int n)
    {
        if (n >= 0 && n < states.size())
        {
            states.get(n).release();
            states.remove(n);
        }
    }


    /**
     * Applies the new cap at once. With limit 3 and five undo entries, the two oldest are
     * released.
     */
    public void setLimit(int limit)
    {
        this.limit = limit;
        while (limit > 0 && undoStack.size() > limit)
        {
            removeState(undoStack, 0);
        }
    }

    public void applyCurrent(OverlayManager mgr)
    {
        mgr.restoreFrom(current);
    }

    // Push current state to the history
    public void pushState(OverlayManager mgr, String tag)
    {
        String previousTag = this.tag;
        this.tag = tag;
        // With no current snapshot, as after clearHistory, the first push only captures a baseline
        // and leaves the stacks and the modified flag alone.
        if (current == null)
        {
            // init
            current = new OverlayManager.Snapshot();
            mgr.saveTo(current);
            return;
        }

        if (mgr.matches(current))
        {
            // no changes, so the tag of the last change stays
            this.tag = previousTag;
            return;
        }

        modified = true;
        // A real change makes the undone states unreachable, so they are released.
        if (redoStack.size() > 0)
        {
            clearStates(redoStack);
        }

        // capture the new state
        OverlayManager.Snapshot state = new OverlayManager.Snapshot();
        mgr.saveTo(state);

        // The current state gets pushed to the undo stack,
        // unless this change has the same tag as the previous one:
        // then the current state is released instead
        if (undoStack.size() > 0 && current != null && previousTag != null && this.tag != null && previousTag.equals(this.tag))
        {
            current.release();
        }
        else
        {
            undoStack.add(current);
            if (limit > 0 && undoStack.size() > limit)
            {
                removeState(undoStack, 0);
            }
        }
        current = state;
    }


    public boolean isModified()
    {
        return modified;
    }

    // recycles the current, redo and undo snapshots
    public void releaseAll()
    {
        if (current != null)
        {
            current.recycle();
        }
        for (OverlayManager.Snapshot snapshot : redoStack)
        {
            snapshot.recycle();
        }
        for (OverlayManager.Snapshot snapshot : undoStack)
        {
            snapshot.recycle();
        }
    }

    public void resetTo(OverlayManager mgr)
    {
        clearHistory();
        current = new OverlayManager.Snapshot();
        mgr.saveTo(current);
        modified = false;
    }

    public void clearHistory()
    {
        if (current != null)
        {
            current.release();
            current = null;
        }
        clearStates(redoStack);
        clearStates(undoStack);
    }

    public boolean undo(OverlayManager mgr)
    {
        // The current snapshot moves onto the redo stack, and the snapshot popped from the end of
        // the undo stack becomes current and is restored into the manager.
        if (current != null && !undoStack.isEmpty())
        {
            redoStack.add(current);
            current = CommonUtils.popLast(undoStack);
            mgr.restoreFrom(current);
            // A null tag fails the equality test in pushState, so the next push after an undo or
            // redo always creates its own step.
            tag = null;
            return true;
        }
        return false;
    }

    public boolean redo(OverlayManager mgr)
    {
        if (current != null && !redoStack.isEmpty())
        {
            undoStack.add(current);
            current = CommonUtils.popLast(redoStack);
            mgr.restoreFrom(current);
            tag = null;
            return true;
        }
        return false;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Layout: id counter, modified flag, limit, a 0/1 presence flag followed by the current
     * snapshot, then the undo count and entries oldest first, then the redo count and entries.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(Overlay.nextId);
        out.writeInt(modified ? 1 : 0);
        out.writeInt(limit);
        if (current == null)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(1);
            current.writeToParcel(out, flags);
        }
        out.writeInt(undoStack.size());
        for (OverlayManager.Snapshot snapshot : undoStack)
        {
            snapshot.writeToParcel(out, flags);
        }
        out.writeInt(redoStack.size());
        for (OverlayManager.Snapshot snapshot : redoStack)
        {
            snapshot.writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<CutoutHistory> CREATOR = new Parcelable.Creator<CutoutHistory>()
    {
        public CutoutHistory createFromParcel(Parcel in)
        {
            return new CutoutHistory(in);
        }

        public CutoutHistory[] newArray(int size)
        {
            return new CutoutHistory[size];
        }
    };
}
