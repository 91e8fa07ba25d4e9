/*
 * Builds and drives the color toolbar of the overlay editor. Each button opens one edit panel at a
 * time: sliders for opacity, saturation, hue, tint amount and fill amount, two color swatches, and
 * a preset list. Each panel writes its value straight into the selected overlay. Views and
 * listeners are wired lazily on the first show by initViews, which must run before updateButtons
 * because the button fields start null. While visible, the toolbar listens to the OverlayManager
 * so the captions follow selection and list changes. Slider moves only notify listeners, and
 * history is pushed when a panel closes.
 */
package torvinor.cutout.ui.OverlayUI;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelio.ads.Analytics;
import com.renmelio.ui.ActivityPlugin;
import com.renmelio.ui.BubbleToast;
import com.renmelio.ui.ColorSwatchView;
import com.renmelio.ui.DrawableButtons.ColorDrawableButton;
import com.renmelio.ui.DrawableButtons.TextDrawableButton;
import com.renmelio.ui.HorizontalAdapterView;
import com.renmelio.ui.OnColorChangedListener;
import com.renmelio.ui.PulseAnimator;
import com.renmelio.ui.ToolbarManager;
import com.renmelio.util.ColorFilterWrapper;
import com.renmelio.util.RangeRateLimiter;
import com.renmelio.util.ViewListener;
import com.renmelio.util.ViewSet;

import torvinor.cutout.Overlay;
import torvinor.cutout.OverlayManager;
import torvinor.cutout.R;

class ColorToolbar extends ActivityPlugin {
  /**
   * Stays null until the first show, so initViews uses it as its run-once flag.
   */
  private View toolbarView = null;
  /**
   * Back action that closes the open panel; the same instance is pushed when a panel opens and
   * removed when it hides, so it must not be replaced once created.
   */
  private Runnable hideRunnable = null;
  private ViewSet buttonGroup;
  /**
   * Built with bounds 95 and 106, around the hue midpoint 100; its answer for the final hue
   * progress decides whether the long-click reset hint is shown.
   */
  private RangeRateLimiter<Integer> resetRange = new RangeRateLimiter<Integer>(
      100 - 5, 100 + 6);
  private TextDrawableButton opacityButton;
  private TextDrawableButton saturationButton;
  private TextDrawableButton hueButton;
  private TextDrawableButton tintValueButton;
  private TextDrawableButton fillValueButton;
  private ColorDrawableButton tintColorButton;
  private ColorDrawableButton fillColorButton;
  private ColorSwatchView tintSwatch;
  private ColorSwatchView fillSwatch;
  private SeekBar opacitySeekBar;
  private SeekBar saturationSeekBar;
  private SeekBar hueSeekBar;
  private SeekBar tintValueSeekBar;
  private SeekBar fillValueSeekBar;

  ColorToolbar(ToolbarManager manager, int parentId) {
    super(manager, R.id.color_toolbar, parentId);
    final OverlayActivity activity = (OverlayActivity) getContext();
    // Registered only while the toolbar is visible; a selection change clears the open button
    // selection before the captions refresh.
    final OverlayManager.Listener listener = new OverlayManager.Listener() {
      @Override
      public void onListChanged(OverlayManager objects) {
        updateButtons();
      }

      @Override
      public void onSelectionChanged(OverlayManager objects) {
        if (buttonGroup != null) {
          buttonGroup.clearSelection();
        }
        updateButtons();
      }
    };
    setVisibilityListener(new ActivityPlugin.VisibilityListener() {

      @Override
      public void onVisibilityChanged(boolean visible) {

        if (visible) {
          // Views are wired before updateButtons reads them, and the captions are synced before
          // the listener is added, so they match the current state at once.
          initViews();
          Analytics.logEvent("OverlayColor");
          // select the only overlay when nothing is selected
          if (activity.objects.selected == null
              && activity.objects.itemCount() == 1) {
            activity.objects.setSelected(activity.objects.itemAt(0));
          }
          updateButtons();
          activity.objects.addListener(listener);

        } else {
          buttonGroup.clearSelection();
          activity.objects.removeListener(listener);
        }
      }
    });
  }

  /**
   * Maps hue slider progress 0..199 to degrees: 0 gives -180, 100 gives 0, and 199 gives 0.99 *
   * 180 = 178.2.
   */
  private static float progressToHue(int progress) {
    return (float) (progress - 100) / 100 * 180;
  }

  /**
   * Turns a 0..1 fraction into a rounded whole percent, e.g. 0.456 gives (int) 46.1, shown as
   * "46".
   */
  private static String formatPercent(float value) {
    return String.valueOf((int) (100 * value + 0.5f));
  }

  /**
   * Inverse of progressToHue, wrapping at most once into 0..199: 90 gives 150; 180 gives 200,
   * which wraps to 0 (the same hue as -180); -270 gives -50, which wraps to 150.
   */
  private static int hueToProgress(float value) {
    // hue loops, make it positive
    int progress = Math.round(value / 180 * 100 + 100);
    if (progress < 0) {
      progress += 200;
    } else if (progress >= 200) {
      progress -= 200;
    }
    return progress;
  }

  /**
   * Returns the id of the selected overlay if it is mutable (the panels edit it), not its
   * position, or -1 otherwise. The id becomes the suffix of the history label.
   */
  private static int findSelectedId(OverlayManager objects) {
    // Compares by reference, so the id comes only from the entry that is the selected object
    // itself; a selected overlay that is not mutable also yields -1.
    for (int i = 0, count = objects.itemCount(); i < count; i++) {
      if (objects.itemAt(i) == objects.selected && objects.itemAt(i).params.isMutable()) {
        return objects.itemAt(i).id;
      }
    }
    return -1;
  }

  /**
   * Caption for the hue button as a signed delta around the midpoint: hue 90 gives progress 150
   * and "+50"; hue -180 gives progress 0, delta -100, clamped to "-99"; hue 0 gives "0" with no
   * sign.
   */
  private static String formatHueDelta(float value) {
    int progress = hueToProgress(value);
    progress = progress - 100;
    if (progress > 99) {
      progress = 99;
    } else if (progress < -99) {
      progress = -99;
    }
    String dialValue = String.valueOf(progress);
    if (progress > 0) {
      dialValue = '+' + dialValue;
    }
    return dialValue;
  }

  /**
   * Only notifies listeners with FLAG_LIST and writes no history, so slider drags are recorded
   * once, when their panel closes.
   */
  private static void markChanged(OverlayManager objects) {
    objects.notifyListeners(OverlayManager.FLAG_LIST);
  }

  /**
   * Looks up every button, panel, slider and swatch and attaches their listeners; only the first
   * call does anything.
   */
  private void initViews() {
    if (toolbarView == null) {
      final OverlayActivity activity = (OverlayActivity) getContext();
      toolbarView = activity.findViewById(R.id.color_toolbar);
      opacityButton = (TextDrawableButton) toolbarView
          .findViewById(R.id.opacity);
      saturationButton = (TextDrawableButton) toolbarView
          .findViewById(R.id.saturation);
      hueButton = (TextDrawableButton) toolbarView.findViewById(R.id.hue);
      tintValueButton = (TextDrawableButton) toolbarView
          .findViewById(R.id.tint_value);
      fillValueButton = (TextDrawableButton) toolbarView
          .findViewById(R.id.fill_value);
      tintColorButton = (ColorDrawableButton) toolbarView
          .findViewById(R.id.tint_color);
      fillColorButton = (ColorDrawableButton) toolbarView
          .findViewById(R.id.fill_color);

      View opacityPanel = toolbarView.findViewById(R.id.seekbar_opacity);
      View saturationPanel = toolbarView.findViewById(R.id.seekbar_saturation);
      View huePanel = toolbarView.findViewById(R.id.seekbar_hue);
      View tintValuePanel = toolbarView.findViewById(R.id.seekbar_tint_value);
      View fillValuePanel = toolbarView.findViewById(R.id.seekbar_fill_value);
      tintSwatch = (ColorSwatchView) toolbarView
          .findViewById(R.id.color_swatch_tint);
      fillSwatch = (ColorSwatchView) toolbarView
          .findViewById(R.id.color_swatch_fill);

      opacitySeekBar = (SeekBar) opacityPanel.findViewById(R.id.seekbar);
      saturationSeekBar = (SeekBar) saturationPanel.findViewById(R.id.seekbar);
      hueSeekBar = (SeekBar) huePanel.findViewById(R.id.seekbar);
      tintValueSeekBar = (SeekBar) tintValuePanel.findViewById(R.id.seekbar);
      fillValueSeekBar = (SeekBar) fillValuePanel.findViewById(R.id.seekbar);

      ((TextView) opacityPanel.findViewById(R.id.text))
          .setText(R.string.opacity);
      ((TextView) saturationPanel.findViewById(R.id.text))
          .setText(R.string.saturation);
      ((TextView) huePanel.findViewById(R.id.text)).setText(R.string.hue);
      ((TextView) tintValuePanel.findViewById(R.id.text))
          .setText(R.string.tint_value);
      ((TextView) fillValuePanel.findViewById(R.id.text))
          .setText(R.string.fill_value);

      // --- basic listeners
      opacitySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
          Overlay toChange = activity.objects.selected;
          // fromUser filters out the setProgress calls that load a panel in onViewShown, which
          // would otherwise write the loaded value back; progress 0..100 (the default max) becomes
          // alpha 0..1.
          if (fromUser && toChange != null) {
            toChange.setAlpha((float) progress / 100);
            markChanged(activity.objects);
          }
        }
      });
      saturationSeekBar
          .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
              Overlay toChange = activity.objects.selected;
              if (fromUser && toChange != null) {
                toChange.setSaturation((float) progress / 100);
                markChanged(activity.objects);
              }
            }
          });
      // Gives 200 steps, 0..199, the range progressToHue and hueToProgress work in.
      hueSeekBar.setMax(2 * 100 - 1);
      hueSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // Checked when the finger lifts rather than on each step, so the hint is considered once
          // per drag.
          if (resetRange.shouldTrigger(seekBar.getProgress())) {
            BubbleToast.makeBubble(getContext(), R.string.reset_at_long_click,
                Toast.LENGTH_LONG).showDelayed(BubbleToast.BOTTOM_RIGHT,
                R.id.hue);
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
          Overlay toChange = activity.objects.selected;
          if (fromUser && toChange != null) {
            toChange.setHue(progressToHue(progress));
            markChanged(activity.objects);
          }
        }
      });

      tintSwatch.setOnColorChangedListener(new OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
          Overlay toChange = activity.objects.selected;
          if (toChange != null) {
            toChange.setTintColor(color);
            // A new tint color while the tint amount is 0 pulses the amount button, drawing
            // attention to the control that weights the color.
            if (toChange.getTintAmount() == 0) {
              PulseAnimator.pulse(tintValueButton);
            }
            markChanged(activity.objects);
          }
        }
      });
      tintValueSeekBar
          .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
              Overlay toChange = activity.objects.selected;
              if (fromUser && toChange != null) {
                toChange.setTintAmount((float) progress / 100);
                markChanged(activity.objects);
              }
            }
          });
      fillSwatch.setOnColorChangedListener(new OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
          Overlay toChange = activity.objects.selected;
          if (toChange != null) {
            toChange.setFillColor(color);
            // Same hint as for tint, pointing at the fill amount button.
            if (toChange.getFillAmount() == 0) {
              PulseAnimator.pulse(fillValueButton);
            }
            markChanged(activity.objects);
          }
        }
      });
      fillValueSeekBar
          .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
              Overlay toChange = activity.objects.selected;
              if (fromUser && toChange != null) {
                toChange.setFillAmount((float) progress / 100);
                markChanged(activity.objects);
              }
            }
          });
      ColorPresetListView presetList = (ColorPresetListView) toolbarView
          .findViewById(R.id.color_preset_list);
      presetList
          .setOnItemClickListener(new HorizontalAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
              Overlay toChange = activity.objects.selected;
              if (toChange != null) {
                toChange.setPreset(position);
                // Unlike slider moves, a preset click pushes history at once; closing the preset
                // panel later pushes a second, id-suffixed state.
                activity.history.pushState(activity.objects, "colorPreset");
                markChanged(activity.objects);
              }
            }
          });

      // ---buttons
      buttonGroup = new ViewSet(
          (ViewGroup) activity.findViewById(R.id.color_toolbar_base));
      hideRunnable = new Runnable() {
        @Override
        public void run() {
          buttonGroup.clearSelection();
        }
      };
      buttonGroup.setSelectionListener(new ViewListener() {

        @Override
        public void onViewHidden(View view) {
          // Records an edit only for a mutable selection, labelled "colorPreset " or "colorChanges
          // " plus the overlay id, e.g. "colorChanges 7"; removing the back action stops Back from
          // targeting a closed panel.
          if (!buttonGroup.contains(view)) {
            view.setVisibility(View.INVISIBLE);
            // record the finished edit in history
            int selectedId = findSelectedId(activity.objects);
            if (selectedId != -1) {
              String actionLabel = view instanceof ColorPresetListView ? "colorPreset "
                  : "colorChanges ";
              activity.history.pushState(activity.objects, actionLabel + selectedId);
              activity.objects.notifyListeners(OverlayManager.FLAG_LIST);
            }
            manager.getHost().removeBackAction(hideRunnable);
          }
        }

        @Override
        public void onViewShown(View view) {
          // Without an editable focus, the press is undone by deselecting the view, so no panel
          // opens.
          if (!activity.isFocusedEditable()) {
            // ignore pressing button if unable to do anything
            view.setSelected(false);
          } else {
            Overlay toChange = activity.objects.selected;
            if (!buttonGroup.contains(view)) {
              view.setVisibility(View.VISIBLE);
              // Loads the selected overlay's current value into the panel before it is seen;
              // fractions become progress by rounding times 100, e.g. alpha 0.456 gives 46.
              int id = view.getId();
              if (id == R.id.seekbar_opacity) {
                opacitySeekBar.setProgress(Math.round(toChange.getAlpha() * 100));
              } else if (id == R.id.seekbar_saturation) {
               saturationSeekBar.setProgress(Math.round(toChange.getSaturation() * 100));
              } else if (id == R.id.seekbar_hue) {
                hueSeekBar.setProgress(hueToProgress(toChange.getHue()));
              } else if (id == R.id.seekbar_tint_value) {
                tintValueSeekBar.setProgress(Math.round(toChange.getTintAmount() * 100));
              } else if (id == R.id.color_swatch_tint) {
                tintSwatch.setMatchColor(toChange.getTintColor());
              } else if (id == R.id.seekbar_fill_value) {
                fillValueSeekBar.setProgress(Math.round(toChange.getFillAmount() * 100));
              } else if (id == R.id.color_swatch_fill) {
                fillSwatch.setMatchColor(toChange.getFillColor());
              } else if (view instanceof ColorPresetListView) {
                ((ColorPresetListView) view).applyPreset(activity.objects);
              }
              // While the panel is open, Back closes it through hideRunnable.
              manager.getHost().pushBackAction(hideRunnable);
            }
          }
        }

      }, false);  // one panel at a time

      // Each button id maps to the panel it opens; the swatches serve as their own panels, and the
      // preset list is keyed by a fixed id.
      buttonGroup.enroll(opacityButton.getId(), opacityPanel);
      buttonGroup.enroll(saturationButton.getId(), saturationPanel);
      buttonGroup.enroll(hueButton.getId(), huePanel);
      buttonGroup.enroll(tintColorButton.getId(), tintSwatch);
      buttonGroup.enroll(tintValueButton.getId(), tintValuePanel);
      buttonGroup.enroll(fillColorButton.getId(), fillSwatch);
      buttonGroup.enroll(fillValueButton.getId(), fillValuePanel);
      buttonGroup.enroll(R.id.color_preset, presetList);
      hueButton.setOnLongClickListener(new OnLongClickListener() {

        @Override
        public boolean onLongClick(final View view) {
          // Resets to the midpoint; this setProgress is not from the user, so the seek bar
          // listener skips it and the hue is set directly to progressToHue(100), which is 0.
          // Returning true consumes the long click.
          hueSeekBar.setProgress(100);
          Overlay toChange = activity.objects.selected;
          if (toChange != null) {
            toChange.setHue(progressToHue(100));
            markChanged(activity.objects);
          }
          return true;
        }
      });
    }
  }

  /**
   * Refreshes the captions from the selected overlay's params: "-" and white swatches when nothing
   * is selected, otherwise percents and the signed hue delta.
   */
  private void updateButtons() {
    Overlay selected = ((OverlayActivity) getContext()).objects.selected;
    if (selected == null) {
      opacityButton.setTextDrawable("-");
      saturationButton.setTextDrawable("-");
      hueButton.setTextDrawable("-");
      tintValueButton.setTextDrawable("-");
      fillValueButton.setTextDrawable("-");
      tintColorButton.setColorDrawable(Color.WHITE);
      fillColorButton.setColorDrawable(Color.WHITE);
    } else {
      ColorFilterWrapper params = selected.params;
      opacityButton.layoutText(formatPercent(params.getAlpha()), "00", 0.85f);
      saturationButton.layoutText(formatPercent(params.getSaturation()), "00",
          0.85f);
      hueButton.layoutText(formatHueDelta(params.getHue()), "00", 0.85f);
      tintValueButton
          .layoutText(formatPercent(params.getTintAmount()), "00", 0.85f);
      fillValueButton
          .layoutText(formatPercent(params.getFillAmount()), "00", 0.85f);
      tintColorButton.setColorDrawable(params.getTintColor());
      fillColorButton.setColorDrawable(params.getFillColor());
    }
  }
}
