/*
 * Shows each KeyboardTheme as a live preview. The keyboard view uses the current language's letter
 * layout and is disabled, and the suggestions view holds two sample candidates; both are styled by
 * the theme. In designer mode each row also offers delete and edit, which work on the designer
 * theme list by row position; otherwise those buttons are hidden. Apply records the selection
 * through the appearance preferences, commits it to SharedPreferences and finishes the host, which
 * must be a ThemePickerActivity.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.peltatix.dictionary.Candidate;
import com.peltatix.magickeyboard2.CustomKeyboardView;
import com.peltatix.magickeyboard2.Keyboard;
import com.peltatix.magickeyboard2.KeyboardTheme;
import com.peltatix.magickeyboard2.MagicKeyboardApplication;
import com.peltatix.magickeyboard2.SuggestionsView;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.model.LanguageLayoutPreferenceData;
import com.peltatix.magickeyboard2.model.PopupKeysPreferenceData;
import com.peltatix.magickeyboard2free.R;

import java.util.ArrayList;
import java.util.List;

public class ThemePickerAdapter extends ArrayAdapter<KeyboardTheme> {
	private boolean designerMode;
	private Context context;

	public ThemePickerAdapter(Context context, int resource, ArrayList<KeyboardTheme> objects, boolean designerMode) {
		super(context, resource, objects);
		
		this.context = context;
		this.designerMode = designerMode;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final KeyboardTheme item = getItem(position);
		ViewGroup view;
		// A recycled row already has its keyboard, layout and sample candidates from its first
		// inflation, so only the new theme is applied to both views.
		if (convertView != null) {
			view = (ViewGroup) convertView;
			
			CustomKeyboardView keyboard = (CustomKeyboardView) convertView.findViewById(R.id.theme_picker_keyboardview);
			keyboard.applyTheme(item);
			
			SuggestionsView suggestions = (SuggestionsView) convertView.findViewById(R.id.theme_picker_suggestionsview);
			suggestions.applyTheme(item);
		} else { 
			LayoutInflater inflater = LayoutInflater.from(context);
			view = (ViewGroup) inflater.inflate(R.layout.theme_picker_fragment, null);
			
			// Suggestions get 34% of screen height and keys 7%. For example, on a 2000 px screen
			// that is 680 and 140 px, leaving the suggestions strip 680 − 4×140 = 120 px.
			int suggestionsHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.34f);
			int totalWidth = context.getResources().getDisplayMetrics().widthPixels - view.getPaddingLeft() - view.getPaddingRight();
			final int keyHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.07f);
			
			// Setup keyboard.
			CustomKeyboardView keyboard = (CustomKeyboardView) view.findViewById(R.id.theme_picker_keyboardview);
			// Key width is one tenth of the row's usable width, that is, screen width minus the
			// row's horizontal padding.
			keyboard.setup(false, false, false, null, keyHeight, totalWidth / 10, item, false);
			// Disabled so the preview does not react to touches inside the list.
			keyboard.setEnabled(false);

			// Setup suggestions.
			SuggestionsView suggestions = (SuggestionsView) view.findViewById(R.id.theme_picker_suggestionsview);
			suggestions.setup(suggestionsHeight - keyHeight * 4, item, false);

			// Two samples: a plain candidate and one with setUseAlt(true).
			List<Candidate> candidates = new ArrayList<Candidate>(2);
			candidates.add(new Candidate("yy", false));
			Candidate sample = new Candidate("x", false);
			sample.setUseAlt(true);
			candidates.add(sample);
			suggestions.setSuggestions(candidates);
			
			int langResId = AppModels.getLanguagePreferences().findKeyboardLayoutId(context.getResources(), context.getPackageName());
			keyboard.setKeyboard(new Keyboard(context, langResId, 0, null, Keyboard.KeyboardMode.Letters, new PopupKeysPreferenceData(), new LanguageLayoutPreferenceData(), keyHeight, keyHeight, 0, totalWidth));	
		}

		ImageButton deleteButton = (ImageButton) view.findViewById(R.id.theme_picker_delete);
		if (designerMode) {
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences.Editor editor = MagicKeyboardApplication.getInstance().getPreferences().edit();
					// Deletes the designer theme at this row's position from the stored
					// preferences and commits before the list is refreshed.
					AppModels.getAppearancePreferences().deleteDesignerTheme(editor, position);
					editor.commit();

					ThemePickerAdapter.this.notifyDataSetChanged();
				}
			});
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		
		ImageButton editButton = (ImageButton) view.findViewById(R.id.theme_picker_edit);
		if (designerMode) {
			editButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, ThemeDesignerFragmentActivity.class);
					// Passing KeyboardTheme as an extra requires it to be Parcelable or
					// Serializable for a putExtra overload to accept it.
					intent.putExtra("theme", item);
					intent.putExtra("index", position);
					context.startActivity(intent);
				}
			});
		} else {
			editButton.setVisibility(View.GONE);
		}
		
		ImageButton apply = (ImageButton) view.findViewById(R.id.theme_picker_apply);
		apply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Applies the theme using this row's index, then closes the picker; the cast
				// requires the context to be a ThemePickerActivity.
				applyTheme(position, designerMode);
				((ThemePickerActivity)context).finish();
			}
		});
		
		return view;
	}
	
	/**
	 * The index is read against the designer theme list in designer mode, and against the default
	 * theme list otherwise.
	 */
	private void applyTheme(int index, boolean designerMode) {
		SharedPreferences.Editor editor = MagicKeyboardApplication.getInstance().getPreferences().edit();
		
		if (designerMode) {
			AppModels.getAppearancePreferences().selectDesignerTheme(editor, index); 
		} else {
			AppModels.getAppearancePreferences().selectDefaultTheme(editor, index);
		}
		editor.commit();
	}
}
