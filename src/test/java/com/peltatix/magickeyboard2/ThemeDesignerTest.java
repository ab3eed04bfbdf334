/*
 * Opens the theme designer on a designer theme slot and works through its three pages. Each edit
 * is checked on the theme object and on the live preview. After the activity is paused, the edits
 * are checked in the slot's preferences and on a keyboard view that the input service built
 * beforehand. A second test stops the activity and rebuilds it from its original intent and saved
 * state. designerIntent builds the intent the same way in both tests, and AsyncTask work runs
 * inline before each test so that it is finished when the asserts run.
 */
package com.peltatix.magickeyboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.preferences.ThemeDesignerColourPicker;
import com.peltatix.magickeyboard2.preferences.ThemeDesignerFragmentActivity;
import com.peltatix.magickeyboard2free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThemeDesignerTest {

	@Before
	public void runPaletteAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void pagesEditTheThemeOverALivePreviewAndLeavingSavesItForTheKeyboard() {
		MagicKeyboardApplication app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
		// Slot 1 becomes the current theme before the service builds its view, so runningBar is
		// the bar later expected to follow the saved edits.
		AppModels.getAppearancePreferences().selectDesignerTheme(app.getPreferences().edit(), 1);
		KeyboardInputService service = Robolectric.buildService(KeyboardInputService.class).create().get();
		service.onInitializeInterface();
		// Child 0 of the service's input view is the suggestion bar that is checked for the saved
		// colour at the end.
		SuggestionsView runningBar = (SuggestionsView) ((ViewGroup) service.onCreateInputView()).getChildAt(0);

		// setup takes the activity through create, start and resume, with the intent naming slot
		// 1.
		ActivityController<ThemeDesignerFragmentActivity> controller = Robolectric.buildActivity(ThemeDesignerFragmentActivity.class, designerIntent(app, 1)).setup();
		ThemeDesignerFragmentActivity designer = controller.get();
		idle();
		// The colour the tap below should produce: hue 180, saturation 0.95 and full value.
		int picked = Color.HSVToColor(new float[] {180, 0.95f, 1});
		KeyboardTheme theme = designer.getDesignerTheme();
		ViewGroup preview = designer.findViewById(R.id.theme_designer_keyboard);
		SuggestionsView previewBar = (SuggestionsView) preview.getChildAt(0);
		CustomKeyboardView previewKeys = (CustomKeyboardView) preview.getChildAt(1);
		ViewPager pager = designer.findViewById(R.id.themedesigner_viewpager);
		// The three pages are colour, style and background, visited in that order below.
		assertEquals(3, pager.getAdapter().getCount());

		// Colour: the suggestion-bar slot, hue 180 on the hue bar, then a cell of the brightest row.
		GridView slots = designer.findViewById(R.id.theme_designer_key_grid);
		assertEquals(12, slots.getAdapter().getCount());
		// performItemClick with position and id 9 selects the slot without a touch.
		slots.performItemClick(null, 9, 9);
		ThemeDesignerColourPicker colourPicker = designer.findViewById(R.id.theme_designer_colour_picker);
		((SeekBar) colourPicker.getChildAt(2)).setProgress(32);
		View grid = colourPicker.getChildAt(0);
		// cellWidth and cellHeight are private fields of the grid, read by reflection to work out
		// where the cells are drawn.
		int cellWidth = ReflectionHelpers.getField(grid, "cellWidth");
		int cellHeight = ReflectionHelpers.getField(grid, "cellHeight");
		// Near the right edge of the cell drawn at row 19, column 18.
		tap(grid, (grid.getWidth() - 20 * cellWidth) / 2 + 19 * cellWidth - 2, (grid.getHeight() + 18 * cellHeight) / 2 + 1);
		assertEquals(picked, theme.getSuggBarBackgroundColour());
		assertEquals(theme.getSuggBarBackgroundColour(), ((ColorDrawable) previewBar.getBackground()).getColor());
		// Each slot keeps its own colours, whatever the slots drawn after it set (background slots' buttons are white).
		assertTrue(slots.getChildCount() > 9);
		for (int i = 0; i < slots.getChildCount(); i++) {
			View slot = slots.getChildAt(i);
			// Each slot view's tag is its colour, and the indicator must show that colour.
			assertEquals(slot.getTag(), ((GradientDrawable) slot.findViewById(R.id.theme_designer_key_indicator).getBackground()).getColor().getDefaultColor());
			assertEquals(i % 4 == 0 || i == 9 ? Color.WHITE : Color.BLACK, ((GradientDrawable) slot.findViewById(R.id.theme_designer_key_button).getBackground()).getColor().getDefaultColor());
		}

		// Style: the four sliders.
		pager.setCurrentItem(1);
		idle();
		((SeekBar) designer.findViewById(R.id.theme_keyspacing_seekbar)).setProgress(2);
		((SeekBar) designer.findViewById(R.id.theme_keycorner_seekbar)).setProgress(5);
		((SeekBar) designer.findViewById(R.id.theme_keyhighlight_seekbar)).setProgress(1);
		((SeekBar) designer.findViewById(R.id.theme_gradient_seekbar)).setProgress(40);
		// Each slider's progress becomes its pixel value one for one.
		assertEquals(2, theme.getGapPx());
		assertEquals(5, theme.getCornerPx());
		assertEquals(1, theme.getHighlightPx());
		// keyBackground is a private GradientDrawable of the preview keyboard. Its two colours run
		// from the background colour to that colour shaded by the gradient progress, 40.
		int[] keyGradient = ((GradientDrawable) ReflectionHelpers.getField(previewKeys, "keyBackground")).getColors();
		assertEquals(theme.getBackgroundColour(), keyGradient[0]);
		assertEquals(ColorUtils.shade(theme.getBackgroundColour(), 40), keyGradient[1]);

		// Background: a texture, clearing it, an unreadable image, then a picked image; the screen
		// takes the image's colour.
		pager.setCurrentItem(2);
		idle();
		// bg_pool chooses a built-in texture, stored as the name POOL instead of a file path.
		designer.findViewById(R.id.bg_pool).performClick();
		idle();
		assertEquals("POOL", theme.getBackgroundImageUri());
		// assertNear lets each channel differ by up to 8.
		assertNear(0x20b0c0, theme.getScreenBackgroundColour());
		designer.findViewById(R.id.theme_designer_clear_background_button).performClick();
		assertNull(theme.getBackgroundImageUri());

		// The result points at image 41, for which no stream is registered, so it cannot be read
		// and the designer shows its error toast.
		designer.findViewById(R.id.theme_designer_background_button).performClick();
		shadowOf(designer).receiveResult(shadowOf(designer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/41")));
		assertEquals(app.getString(R.string.themes_designer_background_error), ShadowToast.getTextOfLatestToast());

		designer.findViewById(R.id.theme_designer_background_button).performClick();
		Intent pick = shadowOf(designer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri image = Uri.parse("content://media/external/images/media/42");
		// A 1000 px square of a single colour, encoded as PNG and served for image 42.
		Bitmap picture = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff2e6b2e);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		final byte[] png = out.toByteArray();
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png));
		shadowOf(designer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		idle();
		// The designer keeps a copy in the Pictures folder, named after the last URI segment, 42.
		// Only its bounds are decoded here.
		File copy = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "42");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(copy.getPath(), bounds);
		// The copy is narrower than the 1000 px source, so it was scaled down. The failure message
		// shows the width.
		assertTrue(bounds.outWidth + " px", bounds.outWidth > 0 && bounds.outWidth < 1000);
		assertEquals(copy.getAbsolutePath(), theme.getBackgroundImageUri());
		assertNear(0x2e6b2e, theme.getScreenBackgroundColour());

		((SeekBar) designer.findViewById(R.id.theme_designer_key_transparency_seekbar)).setProgress(55);
		((SeekBar) designer.findViewById(R.id.theme_designer_highlight_transparency_seekbar)).setProgress(255);
		// Each transparency slider stores alpha as 255 minus its progress: 55 gives 200 and 255
		// gives 0.
		assertEquals(200, theme.getBackgroundAlpha());
		assertEquals(0, theme.getHighlightAlpha());

		// Leaving saves the theme into its slot; it is the current theme, so the keyboard follows.
		controller.pause();
		// Saved values use keys prefixed with the slot number, _1_ for slot 1.
		assertEquals(picked, app.getPreferences().getInt("_1_suggBarBackgroundColour", 0));
		assertEquals(copy.getAbsolutePath(), app.getPreferences().getString("_1_backgroundImageUri", null));
		assertEquals(picked, AppModels.getAppearancePreferences().getActiveTheme().getSuggBarBackgroundColour());
		// The keyboard view built before the designer opened now shows the new colour as well.
		assertEquals(picked, ((ColorDrawable) runningBar.getBackground()).getColor());
	}

	@Test
	public void editsSurviveTheProcessBeingStoppedWhileAway() {
		MagicKeyboardApplication app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
		// stored is built before any edit, so after the restart STONE can only come from the saved
		// state, not from the intent.
		Intent stored = designerIntent(app, 0);
		ActivityController<ThemeDesignerFragmentActivity> controller = Robolectric.buildActivity(ThemeDesignerFragmentActivity.class, designerIntent(app, 0)).setup();
		((ViewPager) controller.get().findViewById(R.id.themedesigner_viewpager)).setCurrentItem(2);
		idle();
		controller.get().findViewById(R.id.bg_stone).performClick();
		Bundle saved = new Bundle();
		// The bundle is filled before pause, stop and destroy, as when Android ends the activity
		// in the background.
		controller.saveInstanceState(saved).pause().stop().destroy();

		// e.g. while away picking an image: Android starts the designer again from its intent and saved state.
		controller = Robolectric.buildActivity(ThemeDesignerFragmentActivity.class, stored).setup(saved);
		assertEquals("STONE", controller.get().getDesignerTheme().getBackgroundImageUri());
		// Pausing the rebuilt activity saves the theme into slot 0.
		controller.pause();
		assertEquals("STONE", app.getPreferences().getString("_0_backgroundImageUri", null));
	}

	// As the picker's Edit sends it; Android hands the designer a copy of the theme.
	private static Intent designerIntent(MagicKeyboardApplication app, int index) {
		// The slot's theme is passed through new KeyboardTheme, with the slot number as index.
		return new Intent(app, ThemeDesignerFragmentActivity.class)
				.putExtra("theme", new KeyboardTheme(AppModels.getAppearancePreferences().getDesignerThemes().get(index))).putExtra("index", index);
	}

	private static void idle() {
		// Runs every task queued on the paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(View view, float x, float y) {
		// A down and an up at the same point and time, with no move between them, make a tap.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void assertNear(int rgb, int colour) {
		// Red, green and blue must each be within 8 of the expected value, and alpha is ignored.
		// On failure the actual colour is shown in hex.
		assertTrue(Integer.toHexString(colour), Math.abs(Color.red(colour) - Color.red(rgb)) < 9
				&& Math.abs(Color.green(colour) - Color.green(rgb)) < 9 && Math.abs(Color.blue(colour) - Color.blue(rgb)) < 9);
	}
}
