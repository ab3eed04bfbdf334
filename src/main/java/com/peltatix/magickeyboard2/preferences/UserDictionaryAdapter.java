/*
 * Lists the user dictionary's words, each with its frequency shown on a rating bar and a delete
 * button. Delete removes the word from the adapter and from the ngram store by its id. Tapping a
 * row opens an editor dialog for that DictionaryWord. The dialog's button callback writes the
 * object's current text and frequency back to the ngram store under the same id, then refreshes
 * the list.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltatix.dictionary.DictionaryWord;
import com.peltatix.magickeyboard2.MagicKeyboardApplication;
import com.peltatix.magickeyboard2free.R;

import java.util.List;

public class UserDictionaryAdapter extends ArrayAdapter<DictionaryWord> {
	private FragmentManager fragmentManager;

	public UserDictionaryAdapter(Context context, int resource, List<DictionaryWord> objects, FragmentManager fragmentManager) {
		super(context, resource, objects);
		
		this.fragmentManager = fragmentManager;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final DictionaryWord word = getItem(position);
		LinearLayout view;

		// Reuses the recycled view only when it is a LinearLayout; otherwise a new row is
		// inflated.
		if (convertView != null && convertView instanceof LinearLayout) {
			view = (LinearLayout) convertView;
		} else { 
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = (LinearLayout) inflater.inflate(R.layout.user_dictionary_word, null);
		}

		// Word label
		TextView label = (TextView) view.findViewById(R.id.userdictionary_word);
		label.setText(word.word);
		
		RatingBar rating = (RatingBar) view.findViewById(R.id.userdictionary_rating);
		// Frequency is treated as a value from 0 to 255, and the bar shows its share of that
		// range. For example, 128 fills about half.
		rating.setMax(255);
		rating.setProgress(word.frequency);
		
		ImageButton delete = (ImageButton) view.findViewById(R.id.userdictionary_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView) {
				// Removes the word from the displayed list and from the store, using the id
				// captured when this row was bound.
				UserDictionaryAdapter.this.remove(word);
				MagicKeyboardApplication.getInstance().getNgrams().deleteUserWord(word.id);
				UserDictionaryAdapter.this.notifyDataSetChanged();
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView) {
				UserDictionaryEditorDialog dialog = UserDictionaryEditorDialog.newInstance(word, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Reads word.word and word.frequency at click time, so any changes made to
						// this same object before the button is pressed are what gets saved.
						MagicKeyboardApplication.getInstance().getNgrams().updateUserWord(word.id, word.word, word.frequency);
						UserDictionaryAdapter.this.notifyDataSetChanged();
					}
				});
					
				// Shown with an empty tag.
				dialog.show(fragmentManager, "");
			}
		});
			
		return view;
	}
}
