/*
 * Dialog that edits a DictionaryWord in place, with a text field for the word and a rating bar for
 * its frequency. newInstance keeps the word and save listener in fields rather than fragment
 * arguments, so onCreate closes a fragment the system recreated without them. Save copies the
 * trimmed text and the rating into the word and then always calls the listener. The dialog is
 * pinned near the top of the screen.
 */
package com.peltatix.magickeyboard2.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltatix.dictionary.DictionaryWord;
import com.peltatix.magickeyboard2free.R;

/**
 * Editor dialog for the user dictionary.
 */
public class UserDictionaryEditorDialog extends DialogFragment {

	private DialogInterface.OnClickListener saveListener;
	private DictionaryWord word;

	/**
	 * Create a new instance.
	 *
	 * @param word         Word
	 * @param saveListener On click listener
	 * @return New instance
	 */
	public static UserDictionaryEditorDialog newInstance(DictionaryWord word, DialogInterface.OnClickListener saveListener) {
		UserDictionaryEditorDialog dialogFragment = new UserDictionaryEditorDialog();
		// The word is passed by reference, so edits made on save are visible to the caller holding
		// the same object.
		dialogFragment.word = word;
		dialogFragment.saveListener = saveListener;
		return dialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system (e.g. after rotation), the fragment has lost the word and listener
		// that newInstance set, so the dialog cannot be shown again and is closed.
		if (word == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.user_dictionary_editor, null);
		builder.setView(dialogView);

		final TextView wordText = (TextView) dialogView.findViewById(R.id.userdictionary_text);
		wordText.setText(word.word);
		final RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.userdictionary_rating);
		// The rating range is 0 to 0xFF, i.e. 255, and progress carries the word's frequency
		// directly.
		ratingBar.setMax(0xFF);
		ratingBar.setProgress(word.frequency);

		// Add action buttons
		builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				// Blank or whitespace-only text leaves the word unchanged; the listener below
				// still runs.
				if (wordText.getText().toString().trim().length() > 0) {
					word.frequency = (short) ratingBar.getProgress();
					// The lower-case form is kept alongside the typed form, and both are trimmed.
					word.lowercaseWord = wordText.getText().toString().toLowerCase().trim();
					word.word = wordText.getText().toString().trim();
				}
				if (saveListener != null) {
					saveListener.onClick(dialogInterface, i);
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});

		AlertDialog dialog = builder.create();

		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		int h = metrics.heightPixels;

		// On screens at least 480 px tall the dialog drops a tenth of the height from the top,
		// e.g. 192 px at 1920; smaller screens keep y at its default.
		if (h >= 480) {
			wmlp.y = h / 10;
		}
		wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		dialog.getWindow().setAttributes(wmlp);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
}
