/*
 * Adapter for the import grid, listing the overlays saved in a workspace's snapshot.00 file.
 * loadProject reads that snapshot with ProjectEnv switched to the project, turns each overlay's
 * path, matrix and params into an ObjectThumbnail, and then releases the snapshot. ImportActivity
 * reads and writes selectedIndex directly, and getView uses it to highlight recycled
 * ObjectItemViews.
 */
package torvinor.cutout.ui.ImportUI;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renmelio.util.ParcelFile;

import java.util.ArrayList;
import java.util.List;

import torvinor.cutout.Overlay;
import torvinor.cutout.OverlayManager.Snapshot;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.ViewTransform;
import torvinor.cutout.Workspace;

public  class ObjectsAdapter extends BaseAdapter {
    String projectPath = null;
    List<ObjectThumbnail> objects = null;
    int selectedIndex = -1;
    static String tag = "ObjectsAdapter";

    void clear() {
        objects = null;
        selectedIndex = -1;
        projectPath = null;
        // clear also recycles the checkerboard shared by every ObjectItemView, which is rebuilt on
        // the next draw.
        if(ObjectItemView.checkerBitmap != null) {
            ObjectItemView.checkerBitmap.recycle();
            ObjectItemView.checkerBitmap = null;
        }
    }

    void loadProject(Context c, String projectName) {
        // Loading the workspace that is already loaded does nothing, so the current selection
        // survives.
        if(projectPath == null || !projectPath.equals(projectName)) {
            clear();
            projectPath = projectName;
            String folder = Workspace.workspacePath(projectPath);
            Snapshot snapshot = new Snapshot();
            ViewTransform vt = new ViewTransform();
            String snapshotPath = folder + "/snapshot.00";
            // The restore runs between pushProject and restoreProject, so the snapshot is read in
            // that project's context.
            ProjectEnv.pushProject(c, projectPath);
            boolean ok = ParcelFile.restore(vt, snapshot, snapshotPath);
            ProjectEnv.restoreProject(c);
            // When the read fails, objects stays null and getCount reports 0, which leaves the
            // grid empty.
            if(!ok) {
                Log.d(tag, "fails to read " + snapshotPath);
                snapshot.recycle();
                snapshot.release();
            }
            else {
                objects = new ArrayList<>();
                for(int i = 0; i < snapshot.items.size(); i++) {
                    Overlay overlay = snapshot.items.get(i);
                    ObjectThumbnail thumbnail = new ObjectThumbnail(overlay.getPath(), overlay.matrix, overlay.params);
                    objects.add(thumbnail);
                }
                snapshot.recycle();
                snapshot.release();
            }
        }
    }
    @Override
    public int getCount() {
        return objects == null ? 0 : objects.size();
    }

    @Override
    public Object getItem(int i) {
        ObjectThumbnail item = null;
        if(objects != null && i >= 0 && i < objects.size()) {
            item = objects.get(i);
        }
        return item;
    }

    @Override
    public long getItemId(int i) {
        ObjectThumbnail item = (ObjectThumbnail)getItem(i);
        // The item id is the position, or -1 when the position is out of range.
        return item == null ? -1 : i;
    }

    @Override
    public View getView(int i, View recycledView, ViewGroup viewGroup) {
        ObjectItemView itemView = null;
        // For an out-of-range position this returns null.
        if(objects != null && i >= 0 && i < objects.size()) {
            if (recycledView != null) {
                // Recycled views are taken to be ObjectItemViews, the only type this adapter
                // creates.
                itemView = (ObjectItemView) recycledView;
            }
            else {
                itemView = new ObjectItemView(viewGroup.getContext());
            }
            itemView.setItem(objects.get(i));
            itemView.setSelected(i == selectedIndex);
        }
        return itemView;
    }
}
