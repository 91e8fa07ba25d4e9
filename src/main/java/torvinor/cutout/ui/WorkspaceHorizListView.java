/*
 * Shows saved workspaces as a horizontal strip of square thumbnails, with optional "new" and
 * "more" entries chosen by XML attributes. reload builds a fresh adapter from the workspace list;
 * when the only entry is "new", a standalone button takes the strip's place. Thumbnails come from
 * a size-limited bitmap cache that may return nothing at first and report later through a
 * callback, which finds the row by a view id equal to its position. Until then an hourglass image
 * is shown. Taps and long taps mark a row selected and pass its name on after a short delay.
 */
package torvinor.cutout.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.renmelio.ui.BitmapRefView;
import com.renmelio.util.BitmapCache;
import com.renmelio.util.SharedBitmap;
import com.renmelio.util.UiTasks;

import java.util.ArrayList;
import java.util.List;

import torvinor.cutout.ProjectEnv;
import torvinor.cutout.R;
import torvinor.cutout.Styleables;
import torvinor.cutout.Workspace;

public class WorkspaceHorizListView extends FrameLayout {
    private String tag = "WHorizListView";

    public interface OnItemClickListener {
        public void onItemClick(String name);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(String name);
    }

    RecyclerView recyclerView = null;
    /**
     * Null until reload runs and again after detach; getItem, getCount and the listener setters
     * all depend on it.
     */
    WorkspaceListAdapter adapter = null;
    ImageButton newButton = null;
    /**
     * A combination of the adapter's LA_ bits, read once from XML and used by every reload.
     */
    int flags = 0;
    int selectedColor = 0x800080FF;

    public WorkspaceHorizListView(Context context, AttributeSet attrs){
        super(context, attrs);

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.workspace_horiz_list_view, this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager);

        newButton = (ImageButton) findViewById(R.id.workspace_new);

        flags = 0;
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.WorkspaceList);
        if(a.getBoolean(R.styleable.WorkspaceList_with_new, false)) {
            flags |= WorkspaceListAdapter.LA_WITH_NEW;
        }

        if(a.getBoolean(R.styleable.WorkspaceList_with_more, false)) {
            flags |= WorkspaceListAdapter.LA_WITH_MORE;
        }

        if(a.getBoolean(R.styleable.WorkspaceList_exclude_current, false)) {
            flags |= WorkspaceListAdapter.LA_WITH_EXCLUDE_CURRENT;
        }

        // The same value as the field default.
        selectedColor = a.getInt(R.styleable.WorkspaceList_selected_color, 0x800080FF);

        a.recycle();
    }

    /**
     * pos indexes the adapter's item list, "new" and "more" included; an out-of-range pos throws
     * from List.get.
     */
    public String getItem(int pos) {
        return adapter == null ? null : adapter.items.get(pos);
    }

    public void reload() {
        if(adapter != null) {
            // Releasing first frees the old cache and the shared hourglass bitmap.
            adapter.release();
        }
        adapter = new WorkspaceListAdapter(recyclerView, flags, selectedColor, 20);
        // This happens with LA_WITH_NEW and no saved workspaces, or when the only workspace is the
        // current one and it is excluded.
        if(adapter.items.size() == 1 && adapter.items.get(0).equals("new")) {
            newButton.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
            newButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be set after this branch has
                    // run.
                    if(adapter.itemClickListener != null) {
                        adapter.itemClickListener.onItemClick("new");
                    }
                }
            });
        } else{
            newButton.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
            // Ids equal positions, as getItemId returns.
            adapter.setHasStableIds(true);
            recyclerView.setAdapter(adapter);
        }
    }

    public void clearCache() {
        if(adapter != null) {
            // Drops the cached thumbnails but keeps the adapter and its items.
            adapter.cache.clear();
        }
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.items.size();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the adapter means getItem and getCount see nothing until reload builds a new
        // one.
        if(adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    /**
     * This does nothing while no adapter exists, and each reload makes a new adapter, so call it
     * after every reload.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        if(adapter != null) {
            adapter.itemClickListener = listener;
        }
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        if(adapter != null) {
            adapter.itemLongClickListener = listener;
        }
    }

    public void setSelect(int position) {
        if(adapter == null) {

        }
    }

    /**
     * Backs the strip: it holds the item names, the thumbnail cache and the selected position. It
     * binds each row to a BitmapRefView whose id is its position.
     */
    public static class WorkspaceListAdapter extends RecyclerView.Adapter{
        private static String tag = "WHLVRecyclerA";
        public final static int LA_WITH_NEW = 0x1;
        public final static int LA_WITH_MORE = 0x2;
        public final static int LA_WITH_EXCLUDE_CURRENT = 0x4;
        /**
         * Static, so every adapter instance shares it; releasing any adapter frees it for all, and
         * the next bind that needs it decodes it again.
         */
        static SharedBitmap hourglassRef = null;

        List<String> items = null;
        BitmapCache<String> cache = null;
        /**
         * The highlighted row's position, or -1 for none; it is also that row's view id.
         */
        int selectedPosition = -1;
        OnItemClickListener itemClickListener = null;
        OnItemLongClickListener itemLongClickListener = null;
        int selectedColor = 0x800080FF;

        public WorkspaceListAdapter(final RecyclerView recyclerView, int requiredFlags, int color, int cacheSize) {
            // Apart from workspace names, this list may later hold "new" and "more".
            items = Workspace.listWorkspaces();
            if(items == null) {
                items = new ArrayList<>();
            }

            // The cut happens before "new" is prepended, so "new" is not counted. For example, 25
            // workspaces become 20 names, "more" and "new", 22 items in all. The cut uses the
            // literal 20, while cacheSize only sizes the cache.
            if((requiredFlags & LA_WITH_MORE) != 0 && items.size() > 20) {
                items = items.subList(0, 20);
                items.add("more");
            }

            if((requiredFlags & LA_WITH_NEW) != 0) {
                items.add(0, "new");
            }

            // This runs after "more" and "new" are added, so the count can drop: with 25
            // workspaces and the current one among the first 20, the result is 19 names plus
            // "more" and "new", 21 items.
            if((requiredFlags & LA_WITH_EXCLUDE_CURRENT) != 0) {
                String projCur = ProjectEnv.getProjectName();
                if(projCur != null) {
                    // List.remove(Object) removes only the first equal name.
                    items.remove(projCur);
                }
            }

            selectedColor = color;

            cache = new BitmapCache<String>(cacheSize);
            // Workspace names load their saved thumbnail; "new" and "more" decode built-in icons.
            cache.setLoader(new BitmapCache.BitmapLoader<String>() {
                @Override
                public Bitmap load(String filename) {
                    if(filename != "new" && filename != "more") {
                        return Workspace.loadThumbnail(recyclerView.getContext(), filename);
                    }else {
                        return BitmapFactory.decodeResource(recyclerView.getContext().getResources(),
                                filename == "new" ? R.drawable.ic_workspace_new : R.drawable.ic_workspace_more);
                    }
                }
            });

            // key is the position that bindHolder passed to cache.get, and it is also the view id,
            // so findViewById finds the row if it still holds that position.
            cache.setCallback(new BitmapCache.LoadCallback<String>() {
                @Override
                public void onLoaded(String filename, int key) {
                    Log.d(tag, "onCacheAvail notifyId="+key);
                    BitmapRefView view = (BitmapRefView) recyclerView.findViewById(key);
                    if(view != null) {
                        SharedBitmap ref = cache.get(filename, key);
                        if(ref != null) {
                            view.setBitmapRef(ref);
                        }
                    }else {
                        // The row has left the screen or been rebound; a row bound to this
                        // position later asks the cache again on its next layout.
                        Log.d(tag, "view for id="+key+" is missing.");
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindHolder((ThumbnailHolder) viewHolder, position);
        }

        public void bindHolder(ThumbnailHolder holder, final int position) {
            Log.d(tag, "onBindViewHolder position="+position);
            final BitmapRefView bitmapView = (BitmapRefView) holder.itemView;
            // The view id doubles as the cache key and as the handle for clearing the old
            // selection.
            bitmapView.setId(position);
            bitmapView.setSelected(selectedPosition == position);
            // setOnClickListener replaces the listener from any earlier bind, so each tap uses
            // this bind's position.
            bitmapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedPosition != -1) {
                        // The old highlight is cleared only if the row whose id is the old
                        // position is still on screen.
                        View old = ((View) v.getParent()).findViewById(selectedPosition);
                        if (old != null) {
                            old.setSelected(false);
                        }
                    }
                    selectedPosition = position;
                    v.setSelected(true);
                    // Rebinding this row draws its selected state from selectedPosition.
                    notifyItemChanged(selectedPosition);
                    if(itemClickListener != null) {
                        // The listener runs 100 ms later and reads the name from items at that
                        // time.
                        UiTasks.postDelayed(bitmapView.getContext(), new Runnable() {
                            @Override
                            public void run() {
                                if(itemClickListener != null) {
                                    itemClickListener.onItemClick(items.get(position));
                                }
                            }
                        }, 100);
                    }
                }
            });
            bitmapView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(selectedPosition != -1) {
                        View old = ((View) v.getParent()).findViewById(selectedPosition);
                        if (old != null) {
                            old.setSelected(false);
                        }
                    }
                    selectedPosition = position;
                    v.setSelected(true);
                    notifyItemChanged(selectedPosition);
                    if(itemLongClickListener != null) {
                        UiTasks.postDelayed(bitmapView.getContext(), new Runnable() {
                            @Override
                            public void run() {
                                if(itemLongClickListener != null) {
                                    itemLongClickListener.onItemLongClick(items.get(position));
                                }
                            }
                        }, 100);
                    }
                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }
            });
            // Layout listeners pile up across binds; each stale one removes itself on the first
            // layout after its view takes a different id.
            bitmapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if(bitmapView.getId() != position) {
                        bitmapView.removeOnLayoutChangeListener(this);
                    } else{
                        // A null result shows the hourglass until the cache callback supplies the
                        // real bitmap.
                        SharedBitmap bitmap = cache.get(items.get(position), position);
                        if(bitmap == null) {
                            if(hourglassRef == null) {
                                hourglassRef = new SharedBitmap(BitmapFactory.decodeResource(v.getContext().getResources(),
                                        R.drawable.ic_workspace_hourglass));
                            }
                            bitmap = hourglassRef;
                        }
                        bitmapView.setBitmapRef(bitmap);
                    }
                }
            });
        }

        @Override
        public long getItemId(int position) {
            // Stable ids equal positions, matching the view ids that bindHolder sets.
            return position;
        }

        public ThumbnailHolder createHolder(ViewGroup parent, int viewType) {
            BitmapRefView view = new BitmapRefView(parent.getContext());
            view.setDrawBackground(false);
            view.setSelectedColor(selectedColor);
            int height = parent.getHeight();
            // Each cell is a square as tall as the RecyclerView was when the cell was created.
            view.setFixedSize(height, height);
            return new ThumbnailHolder(view);
        }

        public void release() {
            // Each part is set to null after release, so a second call releases nothing twice.
            if(cache != null) {
                cache.recycle();
                cache = null;
            }
            if(hourglassRef != null) {
                hourglassRef.release();
                hourglassRef = null;
            }
        }

        /**
         * The holder adds nothing; the row view itself is the BitmapRefView.
         */
        public static class ThumbnailHolder extends RecyclerView.ViewHolder {
            public ThumbnailHolder(View v) {
                super(v);
            }
        }
    }
}
