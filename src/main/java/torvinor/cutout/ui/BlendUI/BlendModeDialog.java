/*
 * Shows a fullscreen grid of blend-mode previews over a dark, half-transparent backdrop and
 * reports the mode the user taps. The adapter reads the destination and source images and their
 * matrices from the hosting BlendActivity. It shares one BlendModeRenderer among all cells, and
 * each cell passes that renderer and its mode id to a BlendModeImageView. A tap dismisses the
 * dialog and then hands BlendActivity.blendModeIds at that position to the listener, if one is
 * set. Call releaseRenderer when done, because the renderer's finalizer checks that it was
 * released.
 */
package torvinor.cutout.ui.BlendUI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.renmelio.util.AppUtils;

import torvinor.cutout.R;

public class BlendModeDialog extends Dialog {

	private BlendModeAdapter adapter = null;
	private OnModeSelectedListener listener = null;

	public BlendModeDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.blend_mode_dialog);

		// The context must be a BlendActivity, or this cast throws ClassCastException.
		adapter = new BlendModeAdapter((BlendActivity) context);
		GridView grid_view = (GridView) findViewById(R.id.modes_grid_view);
		grid_view.setAdapter(adapter);

		grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (listener != null) {
					listener.onModeSelected(BlendActivity.blendModeIds[position]);
				}
			}
		});

		// Alpha 0x80 out of 255 makes the black backdrop about half opaque.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0x80, 0x00, 0x00, 0x00)));
	}

	/**
	 * Frees the shared renderer and drops it, so later getView calls leave cells without a preview
	 * or a label; a second call does nothing.
	 */
	public void releaseRenderer() {
		if (adapter != null && adapter.renderer != null) {
			adapter.renderer.release();
			adapter.renderer = null;
		}
	}

	public void setOnModeSelectedListener(OnModeSelectedListener listener) {
		this.listener = listener;
	}

	static class BlendModeAdapter extends BaseAdapter {

		BlendModeRenderer renderer = null;

		/**
		 * A renderer is built only when both images have bitmaps; otherwise it stays null and
		 * every cell shows only the bare inflated layout.
		 */
		public BlendModeAdapter(BlendActivity activity) {
			Bitmap baseBitmap = activity.destImage != null ? activity.destImage.getBitmap() : null;
			Bitmap overlayBitmap = activity.srcImage != null ? activity.srcImage.getBitmap() : null;

			if (baseBitmap != null && overlayBitmap != null) {
				renderer = new BlendModeRenderer(baseBitmap, activity.destMatrix, overlayBitmap, activity.srcMatrix);
			}
		}

		@Override
		public int getCount() {
			return BlendActivity.blendModeIds.length;
		}

		@Override
		public Object getItem(int position) {
			// Positions outside the id table give null instead of throwing.
			if (position >= 0 && position < BlendActivity.blendModeIds.length) {
				return BlendActivity.blendModeIds[position];
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BlendModeItemView view = (BlendModeItemView) convertView;

			if (view == null) {
				view = new BlendModeItemView(parent.getContext(), null);
			}

			if (renderer != null) {
				int blendModeId = BlendActivity.blendModeIds[position];
				BlendModeImageView image_view = (BlendModeImageView) view.findViewById(R.id.blend_image_view);
				image_view.setSource(renderer, blendModeId);

				// The label text comes from the activity reached through the grid's context, which
				// must be a BlendActivity.
				BlendActivity curr_activity = (BlendActivity) AppUtils.asActivity(parent.getContext());
				TextView text_view = (TextView) view.findViewById(R.id.text_view);
				text_view.setText(curr_activity.getBlendModeLabel(blendModeId));
			}

			return view;
		}
	}

	public static interface OnModeSelectedListener {
		void onModeSelected(int blendModeId);
	}

}
