/*
 * Dialog that edits one auto-text entry in place. The caller passes the entry and a save listener,
 * the two fields open on the entry's shortcut and expansion, and Save copies the fields back
 * before calling the listener. The entry and listener live only in fields, so a dialog rebuilt by
 * the system closes itself. The window is placed near the top centre of the screen and has no
 * title.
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
import android.widget.TextView;

import com.peltatix.dictionary.AutoTextEntry;
import com.peltatix.magickeyboard2free.R;

public class AutoTextEditorDialog extends DialogFragment {

	private DialogInterface.OnClickListener saveListener;
	private AutoTextEntry entry;

	/**
	 * The entry and listener are set directly on the instance rather than stored in arguments.
	 */
	public static AutoTextEditorDialog newInstance(AutoTextEntry entry, DialogInterface.OnClickListener saveListener) {
		AutoTextEditorDialog dialog = new AutoTextEditorDialog();
		dialog.entry = entry;
		dialog.saveListener = saveListener;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system (e.g. after rotation), the fragment has lost the entry and listener
		// that newInstance set, so the dialog cannot be shown again and is closed.
		if (entry == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View container = inflater.inflate(R.layout.auto_text_editor, null);
		builder.setView(container);
		final TextView code = (TextView) container.findViewById(R.id.autotext_editor_code);
		code.setText(entry.getShortcut());
		final TextView text = (TextView) container.findViewById(R.id.autotext_editor_text);
		text.setText(entry.getExpansion());

		// Add action buttons
		builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String codeString = code.getText().toString();
				String textString = text.getText().toString();
				// An example of an incomplete entry is a shortcut of only spaces. In that case the
				// listener is not called either, and the dialog still closes, as it does for any
				// AlertDialog button.
				if (codeString == null || textString == null || codeString.trim().length() <= 0 || textString.trim().length() <= 0) {
					; // Incomplete entry: nothing is saved
				} else {
					if (codeString.trim().length() > 0 && textString.trim().length() > 0) {
						// Only the shortcut is stored trimmed; the expansion keeps its leading and
						// trailing spaces.
						entry.setShortcut(codeString.trim());
						entry.setExpansion(textString);
					}
					if (saveListener != null) {
						// The listener runs after the entry has been updated, so it sees the new
						// values.
						saveListener.onClick(dialog, id);
					}

				}
			}
		});
		// Cancel needs no action: the button dismisses the dialog and leaves the entry untouched.
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// On screens at least 480 px tall, the dialog sits a tenth of the height below the top
		// edge, e.g. 192 px on a 1920 px screen; smaller screens keep the default y.
		if (displayMetrics.heightPixels >= 480) {
			params.y = displayMetrics.heightPixels / 10;
		}
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		dialog.getWindow().setAttributes(params);
		// Removes the title area. It is requested here, before the dialog is first shown.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

}
