/*
 * Runs the start screen, which shows a horizontal list of workspaces, the version text and the
 * menu actions, and opens the chosen workspace in the overlay screen. onCreate either builds the
 * screen or, on a fresh create while another activity was last shown, forwards to that activity
 * and finishes. On each resume the storage permission is requested, and loadWorkspaces runs when
 * that call returns true or when a later permission result reports a grant. loadWorkspaces fills
 * the list and wires its taps: "more" opens the workspace picker with request code 9999, whose
 * result returns through onActivityResult into openWorkspace, and any other ref goes straight to
 * openWorkspace. openWorkspace relies on the progressDialog that onCreate creates.
 */
package torvinor.cutout.ui.FrontUI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelio.ads.Analytics;
import com.renmelio.ads.LinkHandler;
import com.renmelio.ui.BubbleToast;
import com.renmelio.ui.CenterToast;
import com.renmelio.ui.SpinnerDialog;
import com.renmelio.util.AppUtils;
import com.renmelio.util.HelpTipManager;
import com.renmelio.util.MediaScanHelper;
import com.renmelio.util.MemoryLogger;
import com.renmelio.util.Prefs;
import com.renmelio.util.ShareHelper;
import com.renmelio.util.UiTasks;
import com.renmelio.util.VersionChecker;

import java.text.SimpleDateFormat;

import torvinor.cutout.R;
import torvinor.cutout.Workspace;
import torvinor.cutout.WorkspaceMigrator;
import torvinor.cutout.ui.CutoutApplication;
import torvinor.cutout.ui.OverlayUI.OverlayActivity;
import torvinor.cutout.ui.WSelectUI.WorkspaceSelectActivity;
import torvinor.cutout.ui.WebHelpActivity;
import torvinor.cutout.ui.WorkspaceDialogs;
import torvinor.cutout.ui.WorkspaceHorizListView;

public class FrontActivity extends Activity {
    /**
     * Created only in onCreate's full-screen branch, so it stays null when onCreate forwards and
     * finishes; onDestroy checks for that.
     */
    private SpinnerDialog progressDialog;

    /**
     * Shows the spinner, then does the work 500 ms later: it creates or selects the workspace and
     * starts the overlay screen. 1000 ms after that it dismisses the spinner and clears the list's
     * cache.
     */
    private void openWorkspace(String name) {
        progressDialog.show();
        Log.d(TAG, "onSelectWorkspace " + name);
        UiTasks.postDelayed(FrontActivity.this,  new Runnable() {
            @Override
            public void run() {
                // "new" is the ref the list gives its create item; the long-press handler excludes
                // the same ref.
                if (name.equals("new"))
                    Workspace.createWorkspace(FrontActivity.this);
                else
                    Workspace.setCurrent(FrontActivity.this, name);
                // Touching the snapshot brings this workspace to the front of the lists.
                Workspace.touchCurrent();
                Intent intent = new Intent(FrontActivity.this, OverlayActivity.class);
                // Using R.id.action_overlay as the request code lets onActivityResult recognise
                // the return from the overlay screen.
                startActivityForResult(intent, R.id.action_overlay);
                UiTasks.postDelayed(FrontActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        WorkspaceHorizListView listView = (WorkspaceHorizListView) findViewById(R.id.workspace_list_view);
                        if (listView != null) {
                            listView.clearCache();
                        }
                    }
                }, 1000);
            }
        }, 500);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Only RESULT_OK results are looked at; cancelled results of any request code are dropped
        // without calling super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case R.id.action_overlay:
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                    break;
                case 9999:
                    // The picker's result Intent carries the chosen workspace name in "proj"; when
                    // it is missing, nothing is opened.
                    String proj = data.getStringExtra("proj");
                    if (proj != null) {
                        openWorkspace(proj);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
    private static final String TAG ="FrontActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> lastClass = CutoutApplication.getLastActivityClass();
        // The screen is built when restoring saved state or when no last activity is recorded.
        // Example: on a fresh create with lastClass = OverlayActivity, the else branch brings
        // OverlayActivity to the front and finishes this one.
        if(savedInstanceState != null || lastClass == null) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            setContentView(R.layout.activity_front);
            progressDialog = new SpinnerDialog(this);
            // Migration runs here, before onResume loads the workspace list.
            WorkspaceMigrator.migrateLegacyFolder(this);
            showVersionInfo();
            UiTasks.postDelayed(this, new Runnable() {
                @Override
                public void run() {
                    // Half a second after creation, a GC is requested and the memory figures are
                    // logged.
                    Runtime.getRuntime().gc();
                    MemoryLogger.logMemoryInfo(FrontActivity.this);
                }
            }, 500);
            // The screen is tracked only on a fresh create, not when restoring state.
            if(savedInstanceState == null) {
                Analytics.trackScreen(TAG);
            }
        }
        else {
            // rotate back to the last activity
            if(lastClass != FrontActivity.class) {
                Intent intent = new Intent(this, lastClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
            Log.d(TAG, "FrontActivity is finished and saved activity is resumed.");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.front, menu);
        // For non-trial builds, the inflated menu goes through hideMenuItems.
        if(!AppUtils.isTrialVersion(this)) {
            AppUtils.hideMenuItems(menu);
        }
        // The help bubble is keyed "help" and points at the help action in the top right.
        HelpTipManager.postKeyedOnce(this, "help", new Runnable() {
            @Override
            public void run() {
                BubbleToast.makeBubble(FrontActivity.this, R.string.tab_here_for_help, Toast.LENGTH_LONG)
                        .showDelayed(BubbleToast.TOP_RIGHT, R.id.action_help_dlg);
            }
        }, 1000);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The guard covers the forwarding path in onCreate, which never creates the dialog.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void onLinkProduct(View view) {
        LinkHandler.openProduct(this, getPackageName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        // Only the help item returns true directly; clear-prefs and test do their work and then
        // return whatever super reports.
        switch (id) {
            case R.id.action_help_dlg:
                WebHelpActivity.start(this);
                handled = true;
                break;
            case R.id.action_clear_prefs:
                Prefs.clearAll(this);
                CenterToast.makeCenterToast(this, "prefs cleared", Toast.LENGTH_SHORT)
                        .showUnlessRepeated();
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.action_test:
                MediaScanHelper.scanTempFolder(this);
                handled = super.onOptionsItemSelected(item);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A denied request closes the screen instead of loading the list.
        if(AppUtils.isPermissionGranted(requestCode, permissions, grantResults)) {
            loadWorkspaces();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so changes made in the overlay screen or the picker
        // show up on return.
        if(AppUtils.requestStoragePermission(this)) {
            loadWorkspaces();
        }
    }

    public void onShareApp(View view) {
        Log.d(TAG, "onShareApp");
        ShareHelper.shareApp(this);
    }

    private void showVersionInfo() {
        final PackageInfo pinfo = VersionChecker.getPackageInfo(this);
        if(pinfo != null) {
            String version = pinfo.versionName;
            // A versionName ending in "x" gets lastUpdateTime appended. For example, "1.2x"
            // becomes "1.2x, " followed by that time in the yyyy-MM-dd HH:mm:ss pattern.
            if(version.endsWith("x")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                version += ", " + format.format(pinfo.lastUpdateTime);
            }
            TextView verText = (TextView)findViewById(R.id.ver_text);
            verText.setText(version);
            final int verCode = pinfo.versionCode;
            // The callback compares the reported code with the installed versionCode; when it is
            // higher, the ready message is shown and the share link is hidden.
            VersionChecker.checkLatestVersion(this, new VersionChecker.VersionCallback() {
                @Override
                public void onVersion(int code) {
                    if(code > verCode) {
                        View readyMessage = findViewById(R.id.new_version_is_ready);
                        readyMessage.setVisibility(View.VISIBLE);
                        View shareLink = findViewById(R.id.share_app);
                        shareLink.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Called on resume, after a permission grant and from the long-press menu's callback; each
     * call reloads the list and sets both listeners again.
     */
    void loadWorkspaces() {
        WorkspaceHorizListView listView = (WorkspaceHorizListView)findViewById(R.id.workspace_list_view);
        listView.reload();
        listView.setOnItemClickListener(new WorkspaceHorizListView.OnItemClickListener() {
            @Override
            public void onItemClick(String ref) {
                if(ref.equals("more")) {
                    Intent intent = new Intent(FrontActivity.this, WorkspaceSelectActivity.class);
                    startActivityForResult(intent, 9999);
                }
                else {
                    openWorkspace(ref);
                }
            }
        });
        listView.setOnItemLongClickListener(new WorkspaceHorizListView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(String ref) {
                // Only real workspaces get the long-press menu; the "new" and "more" tiles are
                // skipped. The Runnable reloads the list once the menu finishes its action.
                if(!ref.equals("new") && !ref.equals("more")) {
                    WorkspaceDialogs.showWorkspaceMenu(FrontActivity.this, ref, new Runnable() {
                        @Override
                        public void run() {
                            loadWorkspaces();
                        }
                    }, null);
                }
            }
        });
        View newView = findViewById(R.id.workspace_new);
        // The new-project tip is posted only while the create tile is visible, and it points at
        // that tile from the bottom left.
        if(newView.getVisibility() == View.VISIBLE) {
            HelpTipManager.postKeyed(this, "NEW_PROJECT", 3, new Runnable() {
                @Override
                public void run() {
                    BubbleToast.makeBubble(FrontActivity.this, R.string.tab_here_for_new_project, Toast.LENGTH_LONG)
                            .showDelayed(BubbleToast.BOTTOM_LEFT, R.id.workspace_new);
                }
            }, 1000);
        }
    }

}
