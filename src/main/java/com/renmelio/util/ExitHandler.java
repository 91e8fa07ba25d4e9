/*
 * Handles back presses: exit needs a second request before a delayed reset clears exitPending, and
 * a stack of back actions, each held once, is popped one per press and posted to the window's
 * handler.
 */
package com.renmelio.util;

import android.app.Activity;
import android.widget.Toast;

import java.util.Stack;

public class ExitHandler {
	private boolean exitPending = false;
	private Stack<Runnable> backActions = new Stack<>();
	private Runnable resetExitPending = new Runnable() {
		@Override
		public void run() {
			exitPending = false;
		}
	};
	private String exitMessage = "Press back button again to exit";

	public void exit(Activity activity, int delayMillis) {
		exitWithAction(activity, delayMillis, null);
	}

	public void exitWithAction(Activity activity, int delayMillis, Runnable action) {
		activity.setResult(Activity.RESULT_CANCELED); //cancel-out the result now.

		// A zero delay exits at once; otherwise only a request arriving while exitPending is still
		// set finishes, e.g. within 2000 ms when delayMillis is 2000.
		if (delayMillis == 0 || exitPending) {
			if (action != null) {
				action.run();
				AppUtils.sleep(500);
			}
			activity.finish();
		}
		else {
			exitPending = true;
			Toast.makeText(activity, exitMessage, Toast.LENGTH_SHORT).show();
			activity.getWindow().getDecorView().getHandler().postDelayed(resetExitPending, delayMillis);
		}
	}

	public void pushBackAction(Runnable action) {
		for (Runnable r: backActions) {
			if (r == action)
				return;
		}
		backActions.add(action);
	}

	public void setExitMessage(String message) {
		exitMessage = message;
	}

	/**
	 * Returns false when no action is stacked, so the caller can fall back to its exit handling.
	 */
	public boolean popBackAction(Activity activity) {
		if (backActions.empty())
			return false;
		activity.getWindow().getDecorView().getHandler().post(backActions.pop());
		return true;
	}

	public void removeBackAction(Runnable action) {
		if (action != null)
			backActions.remove(action); //no dup item, so it's okay.
	}
}
