/*
 * Shows a workspace list for manual checks once storage permission is available, and only logs the
 * src string of tapped or long-pressed items. Permission is checked on every resume, and the
 * result callback either builds the list or closes the activity.
 */
package torvinor.cutout.ui.TestUI;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.renmelio.util.AppUtils;

import torvinor.cutout.R;
import torvinor.cutout.ui.WorkspaceHorizListView;

public class TestActivity extends Activity {
    /**
     * Reloads the list before attaching listeners. Both listeners only write the item's src to the
     * debug log, so nothing else reacts to taps here.
     */
    private void setupWorkspaceList() {
        final WorkspaceHorizListView wsView = findViewById(R.id.workspace_list_view);
        wsView.reload();
        wsView.setOnItemClickListener(new WorkspaceHorizListView.OnItemClickListener() {
            @Override
            public void onItemClick(String src) {
                Log.d("TestActivity", "OnItemClickListener, src=" + src);
            }
        });

        wsView.setOnItemLongClickListener(new WorkspaceHorizListView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(String src) {
                Log.d("TestActivity", "OnItemLongClickListener, src=" + src);
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }

    @Override
    public void onRequestPermissionsResult(int permReqCode, String[] permissions, int[] grantResults) {
        // Runs after the request made in onResume. The list is built only when the grant check
        // passes, and any denial finishes the activity.
        if (AppUtils.isPermissionGranted(permReqCode, permissions, grantResults)) {
            setupWorkspaceList();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is built here only when the AppUtils check passes. Otherwise the permission
        // result callback builds it.
        if (AppUtils.requestStoragePermission(this)) {
            setupWorkspaceList();
        }
    }

}
