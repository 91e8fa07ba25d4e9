/*
 * Shows a title and a seek bar in a dialog pinned to the bottom of the screen, just above the
 * activity's ad view when that view exists. Drags made by the user go to the value listener
 * through submit as they happen. When the dialog stops, the final value goes once more through
 * submitAndWait, together with a commit flag. That flag is false after a back press, or when the
 * value ends where setValues put it.
 */
package torvinor.cutout.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renmelio.util.AppUtils;
import com.renmelio.util.Consumer;

import torvinor.cutout.R;

/**
 * SeekBarDialog provides
 * - title: the title of seek bar.
 * - values: [0,1,2,...,max]
 * - reports value changes to the value listener
 * - commits the change only if the value is changed and back-key is not
 * pressed.
 */
public class SeekBarDialog extends Dialog {
	private SeekBar seekBar;
	private int max = 255;
	private int progress = 0;
	private Consumer<Integer> valueListener;
	private boolean shouldCommit = true;
    private int adViewHeight = 0;
	private String title = null;

	public SeekBarDialog(Context context, String title) {
		super(context);
        this.title = title;
        Activity activity = (Activity) context;
        if(activity.findViewById(R.id.adView) != null) {
            // The height is read when the dialog is built; a view that has not been laid out yet
            // reports 0, and the dialog then sits at the very bottom.
            adViewHeight = activity.findViewById(R.id.adView).getHeight();
        }
	}

	public void setValues(int progress, int max) {
		this.max = max;
		// Both are kept for onCreate, and progress is also the baseline that onStop compares
		// against; the bar itself is updated here only after onCreate has run.
		this.progress = progress;
		if (seekBar != null) {
			seekBar.setMax(max);
			seekBar.setProgress(progress);
		}
	}

	public void setValueListener(Consumer<Integer> l) {
		valueListener = l;
	}

	@Override
	public void onBackPressed() {
		shouldCommit = false;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.text_seekbar);
		 WindowManager.LayoutParams wmlp = getWindow().getAttributes();

		 wmlp.gravity = Gravity.BOTTOM;
		 // With bottom gravity, y is an offset upward from the bottom edge, so the dialog clears
		 // the ad view.
		 wmlp.y = adViewHeight;
		
		 Point displaySize = new Point();
		 getWindow().getWindowManager().getDefaultDisplay().getSize(displaySize);
		 // The dialog spans the full display width, leaves the activity undimmed and opens with no
		 // animation.
		 wmlp.width = displaySize.x;
		 wmlp.dimAmount=0.0f;
		 wmlp.windowAnimations = 0;
		
		 getWindow().setBackgroundDrawable(new ColorDrawable(0x80808080));
		if (title != null) {
			((TextView) findViewById(R.id.text))
					.setText(title);
		}

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			AppUtils.logAndExit("SeekBarDlg",
					"SeekBarDlg requires an SeekBar resource with id R.id.seek_bar");
		}
		seekBar.setMax(max);
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int value,
					boolean fromUser) {
				// Only user drags are reported, so the setProgress calls made by setValues and
				// onCreate never reach the listener.
				if(fromUser && valueListener != null) {
					valueListener.submit(value);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (valueListener != null) {
			int progress = seekBar.getProgress();
			if(shouldCommit) {
				// A back press has already made the flag false, and it stays false; otherwise it
				// is true only if the value moved. For example, setValues(10, 255) followed by
				// closing at 10 sends (10, false).
				shouldCommit =
						(progress != this.progress);
			}
			valueListener.submitAndWait(progress, shouldCommit);
		}
	}
}
