/*
 * Collects the clickable views under a root that have no click listener yet and gives them one
 * shared listener. Each click goes first to an optional external listener, then, once a selection
 * listener is set, toggles selection: in single-select mode other selected views are deselected
 * before the clicked one is selected. Collateral views enrolled against a view id are reported
 * shown or hidden along with the matching view.
 */
package com.renmelio.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewSet {
	private List<View> views = new ArrayList<>();
	private List<EnrolledView> enrollments = new ArrayList<>();

	private View.OnClickListener externalListener;
	private ViewListener selectionListener;
	private boolean multiSelect;

	public ViewSet(ViewGroup root) {
		AppUtils.forEachView(root, new Callback<View>() {
			@Override
			public void onResult(View view) {
				// Views that already have a listener are skipped so their handler is not replaced;
				// they stay outside the set.
				if (view.isClickable()) {
					if (!view.hasOnClickListeners())
						views.add(view);
					else
						Log.d("ViewSet", "view id = " + view.getId() + " has onClickListener already.");
				}
			}
		});
		bindClickListeners();
	}

	private void bindClickListeners() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (externalListener != null)
					externalListener.onClick(v);
				if (selectionListener != null) {
					if (v.isSelected())
						deselect(v);
					else {
						if (!multiSelect) {
							for (View other : views) {
								if (other.isSelected())
									deselect(other);
							}
						}
						select(v);
					}
				}
			}
		};
		for (View v : views)
			v.setOnClickListener(listener);
	}

	private void select(View v) {
		v.setSelected(true);

		if (selectionListener != null) {
			selectionListener.onViewShown(v);
			// If onViewShown deselected v, its enrolled views are not shown; v itself still gets
			// exactly one onViewShown.
			if (v.isSelected()) { //nested selection-change is discouraged. (at least guarantee one call of onViewShown)
				int viewId = v.getId();
				for (EnrolledView ev : enrollments) {
					if (ev.viewId == viewId)
						selectionListener.onViewShown(ev.view);
				}
			}
		}
	}

	private void deselect(View v) {
		v.setSelected(false);

		if (selectionListener != null) {
			selectionListener.onViewHidden(v);

			int viewId = v.getId();
			for (EnrolledView ev : enrollments) {
				if (ev.viewId == viewId)
					selectionListener.onViewHidden(ev.view);
			}
		}
	}

	public void clearSelection() {
		for (View v : views) {
			if (v.isSelected())
				deselect(v);
		}
	}

	//pair-up a view of this set and anonymous view to act as an aggregate.
	//gist of this is that this set can contain the anonymous view on onViewShown/onViewHidden.
	public void enroll(int viewId, View collateralView) {
		// The id must belong to a view already in the set, else the check fails; one id may carry
		// several collateral views, but each id and view pair only once.
		boolean found = false;
		for (View v : views) {
			if (v.getId() == viewId) {
				found = true;
				break;
			}
		}
		AppUtils.check(found);

		for (EnrolledView ev : enrollments) {
			if (ev.viewId == viewId && ev.view == collateralView) {
				AppUtils.check(false, collateralView.toString() + " is enrolled already.");
				return;
			}
		}

		enrollments.add(new EnrolledView(viewId, collateralView));
	}

	public void setExternalListener(View.OnClickListener listener) {
		// Both setters need a non-empty set, since the shared listener is attached only to
		// collected views and no click could reach these listeners otherwise.
		if (views.isEmpty())
			throw new IllegalStateException("viewSet is empty");
		externalListener = listener;
	}

	public void setSelectionListener(ViewListener listener, boolean multiSelect) {
		if (views.isEmpty())
			throw new IllegalStateException("viewSet is empty");
		selectionListener = listener;
		this.multiSelect = multiSelect;
	}

	public boolean contains(View v) {
		for (View knownView : views) {
			// Compares by identity, not equals.
			if (v == knownView)
				return true;
		}
		return false;
	}

	static class EnrolledView {
		int viewId;
		View view;

		EnrolledView(int viewId, View view) {
			this.viewId = viewId;
			this.view = view;
		}

		@Override
		public String toString() {
			return "CollateralView{" +
					"viewId=" + viewId +
					", view=" + view +
					'}';
		}
	}
}
