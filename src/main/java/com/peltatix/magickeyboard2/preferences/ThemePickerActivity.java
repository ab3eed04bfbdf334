/*
 * Lists keyboard themes in one of two modes picked by the "type" extra: the value "designer" shows
 * the user's designer themes and allows adding new ones, and any other case shows the built-in
 * theme list. In designer mode, when the build is not pro and the designer is not yet bought, the
 * screen is locked and a billing purchase starts; a successful or already-owned result unlocks it.
 * The billing flow returns through onActivityResult, which hands the result to the application's
 * billing object so the purchase listener can fire. canAddTheme gates both the floating add button
 * and the options menu.
 */
package com.peltatix.magickeyboard2.preferences;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.peltatix.magickeyboard2.MagicKeyboardApplication;
import com.peltatix.magickeyboard2.KeyboardTheme;
import com.peltatix.magickeyboard2.ThemeList;
import com.peltatix.magickeyboard2.billing.BillingHelper;
import com.peltatix.magickeyboard2.billing.util.IabHelper;
import com.peltatix.magickeyboard2.billing.util.IabResult;
import com.peltatix.magickeyboard2.billing.util.Purchase;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2free.R;

/**
 * Activity to pick a theme.
 */
public class ThemePickerActivity extends FragmentActivity {

		public final static String logTag = ThemePickerActivity.class.getSimpleName();

		View rootView;
		ListView listView;
		boolean designerMode;

		@Override
		protected void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);

			// Without the extra, designerMode keeps its default false and the built-in list is
			// shown.
			if (this.getIntent().hasExtra("type")) {
				designerMode = this.getIntent().getStringExtra("type").equals("designer");
			}

			rootView = getLayoutInflater().inflate(R.layout.theme_picker_activity, null);
			listView = (ListView) rootView.findViewById(R.id.themepicker_listview);
			setContentView(rootView);
			setTitle(R.string.themes);

			if (canAddTheme()) {
				View fab = findViewById(R.id.add_theme_fab);
				fab.setVisibility(View.VISIBLE);
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						addNewTheme();
					}
				});
			}

			loadThemeList(designerMode);

      if (designerMode && !BillingHelper.isProBuild() && ! BillingHelper.isThemeDesignerPurchased()) {
        // Show purchase dialog
        startPurchase();
      }

		}

    private void startPurchase() {
      // The window ignores all touches and the list is dimmed behind the lock view until
      // unlockDesigner clears the flag.
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      listView.setAlpha(0.3f);
      rootView.findViewById(R.id.themepicker_lock).setVisibility(View.VISIBLE);

		  // Start the purchase flow
      try {
        IabHelper.OnIabPurchaseFinishedListener iPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener() {
          @Override
          public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isSuccess()) {
              Log.d(logTag, "Successfully purchased theme designer");
              // purchase successful
              unlockDesigner();
            } else {
              // 7: item already owned
              if (result.getResponse() == 7) {
                Log.d(logTag, "Already purchased theme designer");
                unlockDesigner();
              } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ThemePickerActivity.this);
                builder.setTitle("Purchase Failed");
                builder.setMessage(result.getMessage());
                builder.setNeutralButton("OK", null);
                builder.create().show();
							}
            }

          }
        };

        MagicKeyboardApplication application = (MagicKeyboardApplication) this.getApplication();
        // The result arrives through onActivityResult below, which passes it to this same billing
        // object; an exception thrown here is only logged and leaves the screen locked.
        application.getBilling().purchase(this, "theme_designer", 11, iPurchaseFinished);
      } catch (Exception e) {
        Log.e(logTag, "Cannot make purchase ", e);
      }

    }

    private void unlockDesigner() {
      this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      listView.setAlpha(1);
      rootView.findViewById(R.id.themepicker_lock).setVisibility(View.GONE);

      // Rebuilds the options menu so onCreateOptionsMenu runs again and re-evaluates canAddTheme.
      invalidateOptionsMenu();
    }

    /**
		 * Load the theme list into the list view.
		 */
		private void loadThemeList(boolean withDesignerThemes) {

			int currentThemePosition = AppModels.getAppearancePreferences().getSelectedThemePosition();

			if (withDesignerThemes) {
				// In designer mode the stored position is mapped by -1 - p, so a stored -1 selects
				// row 0 and a stored -3 selects row 2.
				currentThemePosition = -1 - currentThemePosition;
			}

      ThemePickerAdapter adapter;

			if (withDesignerThemes) {
				adapter = new ThemePickerAdapter(this, 0, AppModels.getAppearancePreferences().getDesignerThemes(), true);
			} else {
				adapter = new ThemePickerAdapter(this, 0, ThemeList.themes, false);
			}

			listView.setAdapter(adapter);
			listView.setSelection(currentThemePosition);

		}

		@Override
		protected void onStart() {
			super.onStart();

			ListAdapter adapter = listView.getAdapter();
			// Redraws the rows each time the activity becomes visible again so they show the
			// current theme data.
			if (adapter != null) {
				((ThemePickerAdapter) adapter).notifyDataSetChanged();
			}
		}

		@Override
		protected void onPause() {
			super.onPause();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			MenuItem m = menu.add(Menu.NONE, 0, Menu.NONE, R.string.add);
			m.setIcon(android.R.drawable.ic_menu_add);
			// Returning false keeps the menu from being shown, so the add item appears only when a
			// theme may be added.
			return canAddTheme();
		}

		private boolean canAddTheme() {
			return designerMode && (BillingHelper.isProBuild() || BillingHelper.isThemeDesignerPurchased());
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			super.onOptionsItemSelected(item);

			// The menu holds only the add item, so any selection adds a theme.
			return addNewTheme();
		}

		private boolean addNewTheme() {
			// add theme
			int position = listView.getAdapter().getCount();
			// position is the row count before the add, e.g. 3 existing themes give 3, which is
			// where the list scrolls once the adapter is notified.
			KeyboardTheme theme = new KeyboardTheme();
			SharedPreferences.Editor editor = MagicKeyboardApplication.getInstance().getPreferences().edit();
			AppModels.getAppearancePreferences().addDesignerTheme(editor, theme);
			// commit writes synchronously, so the theme list is stored before the list redraws.
			editor.commit();

			// notify adapter that something has changed
			((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
			listView.smoothScrollToPosition(position);

			return true;
		}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      MagicKeyboardApplication application = (MagicKeyboardApplication) this.getApplication();
      application.getBilling().handleActivityResult(requestCode, resultCode, data);
    }

}
