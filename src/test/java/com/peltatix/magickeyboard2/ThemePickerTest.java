/*
 * Checks the theme picker list in its two modes. Built-in themes each get a preview row, and their
 * apply button updates the running keyboard. Designer themes stay locked until the purchase check
 * reports the item as owned. Each test first builds the keyboard service or a BillingHelper, then
 * opens the picker and idles the main looper so its posted work is done. The applied theme is kept
 * in the screenPosition preference: built-in themes as their list index, designer themes as
 * negative numbers.
 */
package com.peltatix.magickeyboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.peltatix.magickeyboard2.billing.BillingHelper;
import com.peltatix.magickeyboard2.billing.util.IabHelper;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.preferences.ThemeDesignerFragmentActivity;
import com.peltatix.magickeyboard2.preferences.ThemePickerActivity;
import com.peltatix.magickeyboard2free.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThemePickerTest {

	@Test
	public void builtInThemesShowAsPreviewsAndApplyRedrawsTheKeyboard() {
		MagicKeyboardApplication app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
		// Theme 30 is made current, so the list opens scrolled to it.
		AppModels.getAppearancePreferences().selectDefaultTheme(app.getPreferences().edit(), 30);
		KeyboardInputService service = Robolectric.buildService(KeyboardInputService.class).create().get();
		service.onInitializeInterface();
		// Child 1 of the service's view is the keyboard view whose theme field is checked after
		// apply.
		CustomKeyboardView running = (CustomKeyboardView) ((ViewGroup) service.onCreateInputView()).getChildAt(1);

		// Opened by a tap in the settings, so in touch mode.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ThemePickerActivity picker = Robolectric.buildActivity(ThemePickerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = picker.findViewById(R.id.themepicker_listview);
		assertEquals(ThemeList.themes.size(), list.getAdapter().getCount());
		assertEquals(30, list.getFirstVisiblePosition());
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		// theme is a private field read by reflection, and it must be the very same object as the
		// one in ThemeList.
		assertSame(ThemeList.themes.get(30), ReflectionHelpers.getField(row.findViewById(R.id.theme_picker_keyboardview), "theme"));
		SuggestionsView bar = row.findViewById(R.id.theme_picker_suggestionsview);
		assertEquals(ThemeList.themes.get(30).getSuggBarBackgroundColour(), ((ColorDrawable) bar.getBackground()).getColor());
		// The preview bar holds two sample suggestions.
		assertEquals(2, ((java.util.List<?>) ReflectionHelpers.getField(bar, "suggestions")).size());

		// getView builds a fresh row for position 7, and its apply button is clicked directly.
		list.getAdapter().getView(7, null, list).findViewById(R.id.theme_picker_apply).performClick();
		// Applying finishes the picker, stores 7 and gives the running keyboard theme 7's colours.
		assertTrue(picker.isFinishing());
		assertEquals(7, app.getPreferences().getInt("screenPosition", 0));
		KeyboardTheme shown = ReflectionHelpers.getField(running, "theme");
		assertEquals(ThemeList.themes.get(7).getScreenBackgroundColour(), shown.getScreenBackgroundColour());
	}

	@Test
	public void designerThemesAreLockedUntilTheStoreSaysTheyAreOwned() {
		MagicKeyboardApplication app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
		IabHelper.setOwnedForTest("theme_designer", false);
		new BillingHelper(app);
		ThemePickerActivity picker = openDesignerList();
		// While locked, the whole window ignores touches, the lock view is shown and the add
		// button is hidden. The failed purchase is reported in an alert.
		assertTrue((picker.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.themepicker_lock).getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.add_theme_fab).getVisibility());
		ShadowAlertDialog failed = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Purchase Failed", failed.getTitle());
		assertEquals("Billing service unavailable on device.", failed.getMessage());

		// Bought before (the store answers "already owned"): the list unlocks.
		IabHelper.setOwnedForTest("theme_designer", true);
		picker = openDesignerList();
		// Opening the list again after the store reports the item as owned clears the flag.
		assertEquals(0, picker.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		assertEquals(View.GONE, picker.findViewById(R.id.themepicker_lock).getVisibility());
		assertTrue(BillingHelper.isThemeDesignerPurchased());
	}

	@Test
	public void boughtDesignerThemesCanBeAddedDeletedEditedAndApplied() {
		MagicKeyboardApplication app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
		IabHelper.setOwnedForTest("theme_designer", true);
		new BillingHelper(app);
		ThemePickerActivity picker = openDesignerList();
		ListView list = picker.findViewById(R.id.themepicker_listview);
		assertEquals(View.GONE, picker.findViewById(R.id.themepicker_lock).getVisibility());
		// The list starts with three designer themes.
		assertEquals(3, list.getAdapter().getCount());

		picker.findViewById(R.id.add_theme_fab).performClick();
		// The add button appends a slot and saves the new count, 4.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(4, app.getPreferences().getInt("_numDesignerThemes", 0));

		list.getAdapter().getView(1, null, list).findViewById(R.id.theme_picker_edit).performClick();
		Intent edit = shadowOf(picker).getNextStartedActivity();
		assertEquals(ThemeDesignerFragmentActivity.class.getName(), edit.getComponent().getClassName());
		// Edit starts the designer with the slot number and the very same theme object that the
		// stored list holds.
		assertEquals(1, edit.getIntExtra("index", -1));
		assertSame(AppModels.getAppearancePreferences().getDesignerThemes().get(1), edit.getSerializableExtra("theme"));

		list.getAdapter().getView(3, null, list).findViewById(R.id.theme_picker_apply).performClick();
		// A designer theme is stored as minus its index plus one, so index 3 gives -4.
		assertEquals(-4, app.getPreferences().getInt("screenPosition", 0));
		list.getAdapter().getView(0, null, list).findViewById(R.id.theme_picker_delete).performClick();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(3, app.getPreferences().getInt("_numDesignerThemes", 0));
		// Deleting slot 0 moves the applied theme from index 3 to index 2, so the stored value
		// follows to -3.
		assertEquals(-3, app.getPreferences().getInt("screenPosition", 0));
	}

	private ThemePickerActivity openDesignerList() {
		// The type extra set to designer opens the designer list.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemePickerActivity.class).putExtra("type", "designer");
		ThemePickerActivity picker = Robolectric.buildActivity(ThemePickerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return picker;
	}
}
