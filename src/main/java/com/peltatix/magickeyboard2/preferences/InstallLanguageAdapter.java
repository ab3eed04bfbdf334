/*
 * Builds one row per language for the install screen. Each row's state comes from two sources: the
 * host activity's download progress and the ngram store's installed and outdated checks. Those
 * flags decide which of the checkbox and the install, update, uninstall and cancel buttons are
 * shown. The buttons forward to the host activity to download, delete or cancel, then call
 * notifyDataSetChanged so every row is rebuilt from fresh state. Ticking a checkbox makes that
 * language the current locale, both in the language preferences and in SharedPreferences.
 */
package com.peltatix.magickeyboard2.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltatix.magickeyboard2.Accents;
import com.peltatix.magickeyboard2.MagicKeyboardApplication;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2free.R;

import java.util.List;

public class InstallLanguageAdapter extends ArrayAdapter<Accents> {
	/**
	 * Cast to InstallLanguageActivity on every progress query and every button action, so the
	 * adapter only works when constructed with that activity.
	 */
	private Context context;

	public InstallLanguageAdapter(Context context, int resource, int textViewResourceId, List<Accents> objects) {
		super(context, resource, textViewResourceId, objects);

		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Accents language = getItem(position);
		// Null means no download has been started for this language. Otherwise the value is a
		// percentage, used for both the progress bar and the text.
		Integer downloadProgress = ((InstallLanguageActivity) context).getDownloadProgress(language.label);
		final View view;
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.install_language_list_item, null);
		} else {
			view = convertView;
		}
		
		boolean installing = isInstalling(language);
		// Installing overrides the other states. While a download runs, installed and updatable
		// are both false, so of the controls only the progress bar and the cancel button remain
		// visible.
		final boolean installed = !installing && isInstalled(language);
		boolean updatable = !installing && hasUpdate(language);
		
		// Language label
		TextView label = (TextView) view.findViewById(R.id.language_label);
		label.setText(context.getResources().getString(language.nameRes));
		
		// Progress bar
		View progressLayout = view.findViewById(R.id.language_progress_layout);
		progressLayout.setVisibility(installing ? View.VISIBLE : View.GONE);
		
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.language_progress_bar);
		if (downloadProgress != null) {
			progressBar.setProgress(downloadProgress);
		}

		final TextView progressFraction = (TextView) view.findViewById(R.id.language_progress_text);
		progressFraction.setVisibility(installing ? View.VISIBLE : View.GONE);
		if (downloadProgress != null) {
			progressFraction.setText("" + downloadProgress + "%");
		}
		
		// Locale checkbox
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.language_checkbox);
		checkBox.setEnabled(installed && !installing);
		checkBox.setVisibility(installed && !installing ? View.VISIBLE : View.GONE);
		// A row is ticked exactly when its label equals the stored locale code, so at most one row
		// is checked after a refresh.
		checkBox.setChecked(language.label.equals(AppModels.getLanguagePreferences().getLocaleCode()));

		final String locale = AppModels.getLanguagePreferences().getLocaleCode();
		// When no locale is set yet, the first installed language to be rendered becomes current.
		// The refresh then redraws it ticked, and this branch stops firing because the locale is
		// no longer empty.
		if (installed && (locale == null || locale.equals(""))) {
			AppModels.getLanguagePreferences().setLocaleCode(language.label);
			saveLocale(language.label);
			notifyDataSetChanged();
		}

		View.OnClickListener onClickCheckBox = new View.OnClickListener() {
			@Override
			public void onClick(final View buttonView) {
				// The click has already toggled the box when this runs, so isChecked means it was
				// just ticked. An untick is undone at once, so the user cannot leave no locale
				// selected.
				if (checkBox.isChecked()) {
					// Waits 50 ms, then stores the new locale and refreshes, which clears the
					// ticks on the other rows.
					buttonView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Make new locale current.
							AppModels.getLanguagePreferences().setLocaleCode(language.label);
							saveLocale(language.label);
							notifyDataSetChanged();
						}
					}, 50);
				} else {
					checkBox.setChecked(true);
				}
			}
		};
		checkBox.setOnClickListener(onClickCheckBox);

		// Install button
		Button install = (Button) view.findViewById(R.id.install_language_button);
		install.setVisibility(!installed && !installing ? View.VISIBLE : View.GONE);
		install.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Acts on ACTION_DOWN, the press itself, and returns false so the event is not
				// consumed and the button's normal touch handling still runs.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Button press action.
					v.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					
					// Prevents a second download from starting for a language that already has
					// progress recorded.
					if (!isInstalling(language)) {
						((InstallLanguageActivity) context).downloadLanguage(language.label);
						notifyDataSetChanged();
					}
					break;

				default:
					break;
				}
				return false;
			}
		});

		// Update button
		Button update = (Button) view.findViewById(R.id.update_language_button);
		update.setVisibility(updatable && !installing ? View.VISIBLE : View.GONE);
		update.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);

				// Update only starts a download when none is in progress for this language;
				// otherwise it just logs.
				if (!isInstalling(language)) {
					((InstallLanguageActivity) context).downloadLanguage(language.label);
					notifyDataSetChanged();
				} else {
					Log.e("MATT", language + " is in progress");
				}
			}
		});

		// Uninstall button
		Button uninstall = (Button) view.findViewById(R.id.uninstall_language_button);
		// Uninstall is hidden whenever an update is available, so an outdated installed language
		// shows the update button in its place.
		uninstall.setVisibility(installed && !updatable ?  View.VISIBLE : View.GONE);
		uninstall.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				((InstallLanguageActivity) context).deleteLanguage(language.label);
				notifyDataSetChanged();
			}
		}); 
		
		// Cancel button
		Button cancel = (Button) view.findViewById(R.id.cancel_install_button);
		cancel.setVisibility(installing ? View.VISIBLE : View.GONE);
		cancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Button press action.
					v.setVisibility(View.GONE);
					((InstallLanguageActivity)context).cancelLanguageDownload(language.label);
					notifyDataSetChanged();
					break;

				default:
					break;
				}
				return false;
			}
		});
		
		
		return view;
	}

	private boolean hasUpdate(Accents language) {
		return MagicKeyboardApplication.getInstance().getNgrams().isOutdated(language.label);
	}

	private boolean isInstalled(Accents language) {
		return MagicKeyboardApplication.getInstance().getNgrams().isInstalled(language.label);
	}
	
	/**
	 * A non-null progress entry from the activity is the only sign of an install in progress.
	 */
	private boolean isInstalling(Accents language) {
		// First, interface must have started a download.
		Integer downloadProgress = ((InstallLanguageActivity) context).getDownloadProgress(language.label);
		if (downloadProgress != null) {
			return true;
		}
		return false;
	}

	/**
	 * Stores under key "localeCode" with commit(), which writes synchronously before returning.
	 */
	private void saveLocale(String locale) { 
		SharedPreferences.Editor editor = MagicKeyboardApplication.getInstance().getPreferences().edit();

		editor.putString("localeCode", locale);

		editor.commit();
	}
}
