/*
 * Builds the key style panel of the theme designer: four seek bars for key gap, corner radius,
 * highlight size and gradient percent. Each bar starts at the value held by the designer theme of
 * the host ThemeDesignerFragmentActivity. Each move writes the new value back to that theme and
 * asks the activity to redraw its preview. The fragment casts its activity to that type on every
 * access, so it works only inside that activity.
 */
package com.peltatix.magickeyboard2.preferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.peltatix.magickeyboard2free.R;

/**
 * Fragment with the key style settings of the theme designer.
 */
public class ThemeDesignerStyleFragment extends Fragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View theView = inflater.inflate(R.layout.theme_designer_style_selector, container, false);
      final DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Screen height in pixels scales the pixel ranges; e.g. at 1920 the gap max is 1920 /
			// 120 = 16, the corner max is 1920 / 40 = 48 and the highlight max is 1920 / 100 = 19.
			int h = metrics.heightPixels;

      SeekBar seekBar = (SeekBar) theView.findViewById(R.id.theme_keyspacing_seekbar);
      // Progress is set before setMax, and setMax lowers the progress to the new max if the stored
      // value is larger.
      seekBar.setProgress(((ThemeDesignerFragmentActivity)getActivity()).getDesignerTheme().getGapPx());
      seekBar.setMax(h / 120);
      // The listener is attached after the initial progress and max are set, so loading those
      // values does not write to the theme; later changes write back whether or not they come from
      // the user.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          ((ThemeDesignerFragmentActivity)getActivity()).getDesignerTheme().setGapPx(progress);
          ((ThemeDesignerFragmentActivity)getActivity()).refreshDesigner();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      seekBar = (SeekBar) theView.findViewById(R.id.theme_keycorner_seekbar);
      seekBar.setProgress(((ThemeDesignerFragmentActivity)getActivity()).getDesignerTheme().getCornerPx());
      seekBar.setMax(h / 40);
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          ((ThemeDesignerFragmentActivity)getActivity()).getDesignerTheme().setCornerPx(progress);
          ((ThemeDesignerFragmentActivity)getActivity()).refreshDesigner();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      seekBar = (SeekBar) theView.findViewById(R.id.theme_keyhighlight_seekbar);
      seekBar.setProgress(((ThemeDesignerFragmentActivity)getActivity()).getDesignerTheme().getHighlightPx());
      seekBar.setMax(h / 100);
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          ((ThemeDesignerFragmentActivity)getActivity()).getDesignerTheme().setHighlightPx(progress);
          ((ThemeDesignerFragmentActivity)getActivity()).refreshDesigner();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      seekBar = (SeekBar) theView.findViewById(R.id.theme_gradient_seekbar);
      seekBar.setProgress(((ThemeDesignerFragmentActivity)getActivity()).getDesignerTheme().getGradientPct());
      // Gradient uses a fixed 0 to 100 percent range, independent of screen size.
      seekBar.setMax(100);
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          ((ThemeDesignerFragmentActivity)getActivity()).getDesignerTheme().setGradientPct(progress);
          ((ThemeDesignerFragmentActivity)getActivity()).refreshDesigner();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });


			return theView;
		}
}
