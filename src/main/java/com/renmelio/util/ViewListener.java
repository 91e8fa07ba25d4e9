/*
 * Callbacks raised when a given View is shown or hidden.
 */
package com.renmelio.util;

import android.view.View;

public interface ViewListener {
	void onViewShown(View v);
	void onViewHidden(View v);
}
