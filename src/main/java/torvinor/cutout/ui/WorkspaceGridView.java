/*
 * Shows the saved workspaces as a grid of thumbnails and reports taps and long presses by
 * workspace name. bindGrid creates or refreshes a WorkspaceAdapter, attaches it to the inflated
 * GridView and installs the click handlers. The adapter lists the workspaces, loads thumbnails
 * lazily through a BitmapCache, and shows a shared hourglass bitmap until each one is ready. Item
 * views carry their position as view id, which is how the load callback and the selection code
 * find them again. Selection lives in the adapter's selectedIndex, listeners are called after a
 * short posted delay, and detaching releases the adapter and its bitmaps.
 */
package torvinor.cutout.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.renmelio.ui.BitmapRefView;
import com.renmelio.util.BitmapCache;
import com.renmelio.util.SharedBitmap;
import com.renmelio.util.UiTasks;

import java.util.List;

import torvinor.cutout.Styleables;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.R;
import torvinor.cutout.Workspace;

public class WorkspaceGridView extends FrameLayout {

    //--------------------------------------------------------------------------
    // Fields

    private ItemClickListener        itemClickListener       = null;
    private ItemLongClickListener    itemLongClickListener   = null;

    private WorkspaceAdapter adapter = null;

    /**
     * Set from the exclude_current XML attribute, default false; when true, each bindGrid leaves
     * the currently open project out of the list.
     */
    public boolean excludeCurrent    = false;

    //--------------------------------------------------------------------------
    // Interfaces

    public interface ItemClickListener {
        public void onItemClicked(String ref, boolean selectionChanged);
    }
    public interface ItemLongClickListener {
        public void onItemLongClicked(String ref);
    }

    //--------------------------------------------------------------------------
    // Constructor

    public WorkspaceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.workspace_grid_view, this);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.WorkspaceList);
        this.excludeCurrent   = a.getBoolean(R.styleable.WorkspaceList_exclude_current, false);
        // The TypedArray is recycled as soon as the one attribute has been read, as the platform
        // requires.
        a.recycle();
    }

    //--------------------------------------------------------------------------
    // Methods

    public static class WorkspaceAdapter extends BaseAdapter {

        private static String TAG = "WorkspaceAdapter";

        protected        List<String>           items       = null;

        protected BitmapCache<String>           bitmapCache = null;

        /**
         * Position of the selected item, or INVALID_POSITION when none. The grid's click handlers
         * write it and resetItems clears it. Because item ids equal positions, it doubles as the
         * view id of the selected item.
         */
        int selectedIndex       = GridView.INVALID_POSITION;

        /**
         * view is the GridView: its context feeds the thumbnail loader, and its findViewById
         * locates item views when a thumbnail becomes available.
         */
        public WorkspaceAdapter(final View view, boolean excludeCurrent, int cachedSize) {
            this.items = Workspace.listWorkspaces();
            if(excludeCurrent) {
                String currentWS = ProjectEnv.getProjectName();
                if(currentWS != null) {
                    // Removes the name from the list returned by listWorkspaces, so getCount and
                    // positions already exclude it.
                    items.remove(currentWS);
                }
            }

            bitmapCache = new BitmapCache<String>(cachedSize);
            bitmapCache.setLoader(new BitmapCache.BitmapLoader<String>() {
                @Override
                public Bitmap load(String itemKey) {
                    return Workspace.loadThumbnail(view.getContext(), itemKey);
                }
            });
            bitmapCache.setCallback(new BitmapCache.LoadCallback<String>() {
                @Override
                public void onLoaded(String itemKey, int notifyId) {
                    Log.d(TAG, "onCacheAvail notifyId=" + notifyId);

                    // notifyId is the position that getView passed to bitmapCache.get, and item
                    // views carry their position as id, so this finds the view currently showing
                    // that position; a view recycled to another position has a new id and is not
                    // matched.
                    BitmapRefView listItemV = (BitmapRefView)(view.findViewById(notifyId));
                    if(listItemV != null) {
                        SharedBitmap bitmapRef = bitmapCache.get(itemKey, notifyId);
                        if(bitmapRef != null) {
                            listItemV.setBitmapRef(bitmapRef);
                        }
                    }
                }
            });
        }

        /**
         * Each step checks for null first, so a second call, such as from finalize after an
         * explicit release, does nothing.
         */
        public void release() {
            // release all references to bitmaps used by this adapter
            if(bitmapCache != null) {
                bitmapCache.recycle();
                bitmapCache = null;
            }

            // release the busy bitmap definition
            if(hourglassRef != null) {
                hourglassRef.release();
                hourglassRef = null;
            }
        }

        public void resetItems(boolean excludeCurrent) {
            this.items = Workspace.listWorkspaces();
            if(excludeCurrent) {
                String currentWS = ProjectEnv.getProjectName();
                if(currentWS != null) {
                    items.remove(currentWS);
                }
            }
            // The selection is cleared because positions in the freshly listed workspaces need not
            // match the old ones.
            selectedIndex = GridView.INVALID_POSITION; // clear the selection
        }

        @Override
        protected void finalize() throws Throwable {
            release();
            super.finalize();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return position < 0 || position >= getCount() ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Placeholder shared by all adapters, decoded from ic_workspace_hourglass on first need.
         */
        static SharedBitmap hourglassRef = null;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // nothing to show outside the item range
            if(items == null || position < 0 || position >= items.size()) {
                return null;
            }

            final BitmapRefView itemView;

            if (convertView != null) {
                itemView = (BitmapRefView) convertView;
            } else {
                itemView = new BitmapRefView(parent.getContext());
            }
            // A reused view takes its new position as id here; the load callback and the click
            // handlers look views up by this id.
            itemView.setId(position);

            // set the bitmap to display, or a placeholder while it is loading
            SharedBitmap bitmapRef = bitmapCache.get(items.get(position), position);
            if(bitmapRef == null) {
                if(hourglassRef == null) {
                    hourglassRef = new SharedBitmap(
                        BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.ic_workspace_hourglass));
                }
                bitmapRef = hourglassRef;
            }
            itemView.setBitmapRef(bitmapRef);

            // The selected item is marked again 50 ms after its view is handed to the grid.
            if (selectedIndex == position) {
                UiTasks.postDelayed(parent.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        itemView.setSelected(true);
                    }
                }, 50);
            }

            return itemView;
        }
    }

    //--------------------------------------------------------------------------
    // Methods

    public void bindGrid() {
        final GridView grid = (GridView)findViewById(R.id.grid_view);

        if(adapter == null) {
            // The cache is sized 16 + 16 = 32 entries.
            adapter = new WorkspaceAdapter(grid, excludeCurrent, 16 + 16);
        } else {
            // Reusing the adapter reloads the list and clears the selection; the setAdapter call
            // below makes the grid rebuild its views from the new list.
            adapter.resetItems(excludeCurrent);
        }
        grid.setAdapter(adapter);

        // listens to item selection
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                final boolean selChanges;
                // Tapping a different item gives true. Tapping the selected item again still
                // notifies the listener, with false.
                if(pos != adapter.selectedIndex) {
                    selChanges = true;
                } else {
                    selChanges = false;
                }

                // clear the previous selection
                if(selChanges && adapter.selectedIndex != GridView.INVALID_POSITION) {
                    // The previous item view is found by id, since ids equal positions; if no view
                    // currently has that id, there is nothing to deselect.
                    View prevView = grid.findViewById(adapter.selectedIndex);
                    if(prevView != null) {
                        prevView.setSelected(false);
                    }
                }

                // notify the new selection
                Log.d("WorkspaceGridV", "select=" + pos);
                adapter.selectedIndex = pos;
                view.setSelected(true);

                if(itemClickListener != null) {
                    // The listener runs 100 ms later, and the workspace name is read from
                    // adapter.items by pos at that time.
                    UiTasks.postDelayed(getContext(), new Runnable() {
                        @Override
                        public void run() {
                            itemClickListener.onItemClicked(adapter.items.get(pos), selChanges);
                        }
                    }, 100);
                }
            }
        });

        // listens to item long-click
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // clear the previous selection
                if(adapter.selectedIndex != GridView.INVALID_POSITION) {
                    View prevView = grid.findViewById(adapter.selectedIndex);
                    if(prevView != null) {
                        prevView.setSelected(false);
                    }
                }

                // notify the new selection
                Log.d("WorkspaceGridV", "select=" + pos);
                adapter.selectedIndex = pos;
                view.setSelected(true);

                if(itemLongClickListener != null) {
                    UiTasks.postDelayed(getContext(), new Runnable() {
                        @Override
                        public void run() {
                            itemLongClickListener.onItemLongClicked(adapter.items.get(pos));
                        }
                    }, 100);
                }

                // Returning true consumes the long press, so the grid does not also report a click
                // for it.
                return true;
            }
        });

    }

    /**
     * Returns null before bindGrid, after the view detaches, or when nothing is selected.
     */
    public String getSelected() {
        return adapter == null || adapter.selectedIndex == GridView.INVALID_POSITION ?
                null : adapter.items.get(adapter.selectedIndex);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // release all references to bitmaps used by this adapter
        if(adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    public void setOnItemClickListener(ItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

}
