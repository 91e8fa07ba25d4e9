/*
 * Lets the user pick a workspace from a grid and hands its name back to the caller as the "proj"
 * extra with RESULT_OK. Two flags from the launching intent, whether a removal action is offered
 * and whether the current workspace is left out, shape the menu and the grid. They are packed into
 * a Parcel byte array on save and read back on restore. The grid is bound only when storage
 * permission checks pass, either on resume or after a permission result; a refusal closes the
 * screen. Item clicks and the accept action share one return path, which shows a message instead
 * when nothing is selected.
 */
package torvinor.cutout.ui.WSelectUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.renmelio.ads.AdHelper;
import com.renmelio.ads.Analytics;
import com.renmelio.ui.BubbleToast;
import com.renmelio.ui.CenterToast;
import com.renmelio.util.AppUtils;
import com.renmelio.util.HelpTipManager;

import torvinor.cutout.R;
import torvinor.cutout.ui.WorkspaceDialogs;
import torvinor.cutout.ui.WorkspaceGridView;

public class WorkspaceSelectActivity extends Activity {

    boolean hasRemovalButton = false;
	boolean excludeCurrent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workspace_select_ad);
        AdHelper.loadAd(this, R.id.adView);

		// Flags come from the intent only on a fresh start; after recreation
		// onRestoreInstanceState supplies them, and the screen is tracked only on a fresh start.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			hasRemovalButton = intent.getBooleanExtra("hasRemovalButton", false);
			excludeCurrent = intent.getBooleanExtra("excludeCurrent", false);
			Analytics.trackScreen("SelectWorkspace");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.workspace, menu);
		// In a non-trial build the menu items chosen by AppUtils.hideMenuItems are hidden.
		if (!AppUtils.isTrialVersion(this)) {
			AppUtils.hideMenuItems(menu);
		}
		// The remove action stays visible only when the caller asked for it; the null check covers
		// a menu that has no such item.
		if (!hasRemovalButton) {
			MenuItem remMi = menu.findItem(R.id.action_remove_workspace);
			if (remMi != null) {
				remMi.setVisible(false);
			}
		}
		return true;
	}

	private void returnWorkspace(String proj) {
		if (proj == null) {
			showNoSelectionMessage();
		} else {
			// The launching intent is reused as the result, so the caller gets its own extras back
			// along with "proj".
			Intent resultIntent = getIntent();
			resultIntent.putExtra("proj", proj);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}

	public void onOk(MenuItem item) {
		WorkspaceGridView grid = (WorkspaceGridView) findViewById(R.id.workdpace_grid_view);
		String proj = grid.getSelected();
		returnWorkspace(proj);
	}

	public void onRemove(MenuItem item) {
		WorkspaceGridView grid = (WorkspaceGridView) findViewById(R.id.workdpace_grid_view);
		String proj = grid.getSelected();
		if (proj == null) {
			showNoSelectionMessage();
		}
	}
	
	private void showNoSelectionMessage() {
		CenterToast toast = CenterToast.makeCenterToast(this, "No workspace is selected", Toast.LENGTH_SHORT);
		toast.showUnlessRepeated();
	}
	
	private void setupGrid() {
		final WorkspaceGridView grid = (WorkspaceGridView) findViewById(R.id.workdpace_grid_view);
		// setupGrid can run several times (resume, restore, permission result), each time
		// rebinding the grid and replacing its listeners.
		grid.excludeCurrent = excludeCurrent;
		grid.bindGrid();

		grid.setOnItemClickListener(new WorkspaceGridView.ItemClickListener() {

			@Override
			public void onItemClicked(final String proj, boolean selectionChanged) {
                // The tip is posted under the key "SelectWorkspace" with a 1000 ms delay, on every
                // click, before the return check below.
                HelpTipManager.postKeyedOnce(WorkspaceSelectActivity.this, "SelectWorkspace", new Runnable() {
                    @Override
                    public void run() {
                        BubbleToast.makeBubble(WorkspaceSelectActivity.this, R.string.open_project, Toast.LENGTH_LONG).
                                showDelayed(BubbleToast.TOP_RIGHT, R.id.action_accept);
                    }
                }, 1000);

			    // A click that changes the selection only posts the help tip. A second click on the
			    // selected workspace returns it.
			    if (!selectionChanged) {
			        returnWorkspace(proj);
			    }
			}
		});

		grid.setOnItemLongClickListener(new WorkspaceGridView.ItemLongClickListener() {
			@Override
			public void onItemLongClicked(final String proj) {
				// The Runnable rebinds the grid after the workspace menu acts, refreshing the
				// shown workspaces in place.
				WorkspaceDialogs.showWorkspaceMenu(WorkspaceSelectActivity.this, proj, new Runnable() {
                    @Override
                    public void run() {
                        grid.bindGrid();
                    }
                }, null);
			}
		});
		
		// Replacing the listener set just above means that, when the removal button is offered, a
		// long click does nothing instead of opening the workspace menu.
		if (hasRemovalButton) {
		    grid.setOnItemLongClickListener(new WorkspaceGridView.ItemLongClickListener() {
		        @Override public void onItemLongClicked(String proj) {}
		    });
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Parcel parcel = Parcel.obtain();
        // Two ints are read in the order onSaveInstanceState wrote them, removal flag then
        // exclusion flag; any value above zero reads as true.
        byte[] state = savedInstanceState.getByteArray("WorkspaceSelectA");
        parcel.unmarshall(state, 0, state.length);
        parcel.setDataPosition(0);
        
        hasRemovalButton = parcel.readInt() > 0 ;
		excludeCurrent = parcel.readInt() > 0;
		
        parcel.recycle();
        setupGrid();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Parcel parcel = Parcel.obtain();
		
		// This write order must match the read order in onRestoreInstanceState, or the two flags
		// swap.
		parcel.writeInt(hasRemovalButton ? 1 : 0);
		parcel.writeInt(excludeCurrent ? 1 : 0);

		outState.putByteArray("WorkspaceSelectA", parcel.marshall());
        parcel.recycle();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// When this call returns false, binding is left to onRequestPermissionsResult.
		if (AppUtils.requestStoragePermission(this)) {
		    setupGrid();
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // A refused request finishes the activity without setting a result.
        if (AppUtils.isPermissionGranted(requestCode, permissions, grantResults)) {
            setupGrid();
        } else {
            finish();
        }
    }
}
