/*
 * Lets the user pick one overlay object from a workspace's saved snapshot and returns it to the
 * activity that launched this screen. The top list chooses the workspace, and selectWorkspace
 * loads that workspace's objects into ObjectsAdapter and binds the grid. While drawing, each grid
 * cell calls getThumbnail; on a cache miss a render job is queued on thumbLoader, and its
 * completion posts notifyDataSetChanged so the cells redraw from the cache. Tapping a cell selects
 * it, and tapping it again or choosing the accept action returns the object's "path", plus "mat"
 * and "cfw" bytes when present. Views are built only once storage permission is granted, either in
 * onCreate or in onRequestPermissionsResult.
 */
package torvinor.cutout.ui.ImportUI;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.renmelio.ads.Analytics;
import com.renmelio.ui.BubbleToast;
import com.renmelio.ui.CenterToast;
import com.renmelio.util.AppUtils;
import com.renmelio.util.CacheMap;
import com.renmelio.util.HelpTipManager;
import com.renmelio.util.JobQueue;
import com.renmelio.util.ParcelHelper;
import com.renmelio.util.UiTasks;

import torvinor.cutout.R;
import torvinor.cutout.Workspace;
import torvinor.cutout.ui.WSelectUI.WorkspaceSelectActivity;
import torvinor.cutout.ui.WorkspaceHorizListView;

public class ImportActivity extends Activity {
    WorkspaceHorizListView workspaceList;
    GridView objectGrid;
    ObjectsAdapter objectsAdapter;
    JobQueue thumbLoader = null;
    CacheMap<Integer, Bitmap> thumbnailCache = null;
    private static String logTag = "WorkspaceActivity";
    Menu optionsMenu = null;

    private void initViews() {
        setContentView(R.layout.activity_import);
        // Bitmaps that the cache disposes of are recycled, so the cache owns every thumbnail it
        // holds; callers must not keep drawing a bitmap after its entry is removed.
        thumbnailCache = new CacheMap<>(128);
        thumbnailCache.setDisposeListener(new CacheMap.DisposeListener<Integer, Bitmap>() {
            @Override
            public void onDispose(Integer key, Bitmap bitmap) {
                if(bitmap != null)
                    bitmap.recycle();
            }
        });
        workspaceList = (WorkspaceHorizListView)findViewById(R.id.workspace_list_view);
        objectsAdapter = new ObjectsAdapter();
        objectGrid = (GridView)findViewById(R.id.object_grid_view);
        objectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A second tap on the cell that is already selected confirms the choice; a tap on
                // any other cell only selects it.
                if(objectsAdapter.selectedIndex == i) {
                    returnSelectedItem();
                }
                else {
                    HelpTipManager.postKeyedLimited(ImportActivity.this, "importui", new Runnable() {
                        @Override
                        public void run() {
                            BubbleToast.makeBubble(ImportActivity.this, R.string.tab_here_for_import, Toast.LENGTH_LONG)
                                    .showDelayed(BubbleToast.TOP_RIGHT, R.id.action_accept);
                        }
                    }, 1000);
                    // The previously selected cell could be any visible child, so every visible
                    // ObjectItemView is cleared. Storing selectedIndex lets getView restore the
                    // highlight on recycled views.
                    int childCount = objectGrid.getChildCount();
                    for (int j = 0; j < childCount; j++) {
                        View imageView = objectGrid.getChildAt(j);
                        if (imageView instanceof ObjectItemView) {
                            imageView.setSelected(false);
                        }
                    }
                    objectsAdapter.selectedIndex = i;
                    view.setSelected(true);
                }
            }
        });
        thumbLoader = new JobQueue();
        thumbLoader.setListener(new JobQueue.JobListener() {
            @Override
            public void onJobDone(int inputHash) {
                // notifyDataSetChanged makes the grid redraw, and the cells then find their
                // rendered thumbnails in the cache.
                UiTasks.post(ImportActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        objectsAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        initWorkspaceList();
    }
    private void initWorkspaceList() {
        workspaceList.reload();
        workspaceList.setOnItemClickListener(new WorkspaceHorizListView.OnItemClickListener() {
            @Override
            public void onItemClick(String path) {
                if (path.equals("more")) {
                    Intent intent = new Intent(ImportActivity.this, WorkspaceSelectActivity.class);
                    intent.putExtra("excludeCurrent", true);
                    startActivityForResult(intent, 9999);
                } else {
                    selectWorkspace(path);
                }
            }
        });
        // With more than one entry, the first entry is loaded into the grid without waiting for a
        // tap.
        if(workspaceList.getCount() > 1) {
            selectWorkspace(workspaceList.getItem(0));
        }
    }
    private void returnSelectedItem() {
        // An index of -1 (nothing tapped yet) or one beyond the list cancels with a toast; the
        // screen finishes either way.
        if(objectsAdapter.selectedIndex < 0 || objectsAdapter.selectedIndex >= objectsAdapter.getCount()) {
            CenterToast.makeCenterToast(this, "No item is selected", Toast.LENGTH_SHORT)
                    .showUnlessRepeated();
            setResult(RESULT_CANCELED);
        }
        else {
            ObjectThumbnail thumbnail = (ObjectThumbnail)objectsAdapter.getItem(objectsAdapter.selectedIndex);
            // The result reuses the launching Intent, so any extras the caller sent come back
            // together with path, mat and cfw.
            Intent intent = getIntent();
            intent.putExtra("path", thumbnail.path);
            if(thumbnail.transform != null)
                intent.putExtra("mat", ParcelHelper.matrixToBytes(thumbnail.transform));
            if(thumbnail.colorFilter != null)
                intent.putExtra("cfw", ParcelHelper.parcelableToBytes(thumbnail.colorFilter));
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    // returns the cached thumbnail, or null after queueing its rendering
    Bitmap getThumbnail(final ObjectThumbnail item, int width, int height) {
        // Cells are keyed by ObjectThumbnail's hash, so objects with the same path, matrix and
        // filter share one cached bitmap. A null item or a zero size returns null without queueing
        // anything.
        Bitmap bitmap = null;
        if(item != null && width > 0 && height > 0) {
            final int hash = item.hashCode();
            {
                bitmap = thumbnailCache.get(hash);
                // A cached bitmap of a different size is removed and rendered again. For example,
                // a 200x200 entry is dropped when the cell now measures 180x180.
                if(bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                    thumbnailCache.remove(hash);
                    bitmap = null;
                }
                // The contains check keeps repeated draws from queueing a second job while a
                // render for the same hash is still pending.
                if(bitmap == null && !thumbLoader.contains(hash)) {
                    thumbLoader.enqueue(hash, new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = item.render(width, height);
                            // render can return null, and that null is stored under the hash as
                            // well.
                            thumbnailCache.put(hash, bitmap);
                        }
                    });
                }
            }
        }
        return bitmap;
    }
    void selectWorkspace(String path) {
        // Pending renders for the previous workspace are dropped; loadProject itself does nothing
        // when the same workspace is chosen again.
        thumbLoader.clear();
        objectsAdapter.loadProject(this, path);
        objectGrid.setAdapter(objectsAdapter);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 9999:
                    String proj = data.getStringExtra("proj");
                    if (proj != null) {
                        // Touching the chosen workspace's snapshot brings it to the front, where
                        // the rebuilt list preselects it.
                        Workspace.touchSnapshot(proj);
                        // The list is rebuilt so the workspace just touched is the one that gets
                        // selected.
                        initWorkspaceList();
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without permission yet, the views are built later in onRequestPermissionsResult; the
        // screen is tracked in either case.
        if(AppUtils.requestStoragePermission(this)) {
            initViews();
        }
        Analytics.trackScreen("ImportObject");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.importui, menu);
        if(!AppUtils.isTrialVersion(this)) {
            AppUtils.hideMenuItems(menu);
        }
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is shut down before the cache is cleared, since queued jobs write into the
        // cache.
        if(thumbLoader != null) {
            thumbLoader.shutdown();
            thumbLoader = null;
        }
        if(thumbnailCache != null) {
            thumbnailCache.clear();
            thumbnailCache = null;
        }
    }

    public void onOk(MenuItem mi) {
        returnSelectedItem();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(AppUtils.isPermissionGranted(requestCode, permissions, grantResults)) {
            initViews();
        }
        else {
            finish();
        }
    }
}
