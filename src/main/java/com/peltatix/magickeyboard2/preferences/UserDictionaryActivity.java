/*
 * Shows the user's own dictionary words from the n-gram model in a list and adds new words through
 * an editor dialog. The floating button, a tap on the empty-list message and the menu item all
 * lead to showEditorDialog, which hands the dialog a blank word. On save the dialog fills that
 * word in, and the callback stores it and refreshes the list.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatix.dictionary.DictionaryWord;
import com.peltatix.magickeyboard2.MagicKeyboardApplication;
import com.peltatix.magickeyboard2free.R;

/**
 * Activity to edit the user dictionary.
 */
public class UserDictionaryActivity extends FragmentActivity {

	View contentView;
	ListView wordList;
	View addButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setTitle(R.string.user_dictionary);

		contentView = getLayoutInflater().inflate(R.layout.user_dictionary_activity, null);
		setContentView(contentView);

		wordList = (ListView) contentView.findViewById(R.id.userdictionary_listview);
		addButton = contentView.findViewById(R.id.add_userdictionary_fab);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showEditorDialog();
			}
		});

		UserDictionaryAdapter adapter = new UserDictionaryAdapter(this, 0, MagicKeyboardApplication.getInstance().getNgrams().getUserWords(), getSupportFragmentManager());
		wordList.setAdapter(adapter);

		// The empty view is layered over the whole content with addContentView; setEmptyView makes
		// the list show it only while the adapter has no rows.
		View emptyView = getLayoutInflater().inflate(R.layout.user_dictionary_emptyview, null);
		addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView message = (TextView) emptyView.findViewById(R.id.userdictionary_empty_message);
		TextView extra = (TextView) emptyView.findViewById(R.id.userdictionary_empty_extra);
		message.setText(getString(R.string.user_dictionary_empty));
		extra.setText(getString(R.string.user_dictionary_add));
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showEditorDialog();
			}
		});
		wordList.setEmptyView(emptyView);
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
		// Returning true always shows the menu with its single add item.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		super.onOptionsItemSelected(item);

		showEditorDialog();

		return true;
	}

	/**
	 * Show editor for a new word.
	 */
	private void showEditorDialog() {
		// The dialog edits this same object, so the callback reads the text and frequency the user
		// just saved.
		final DictionaryWord word = new DictionaryWord(0, "", "", (short) 100);
		UserDictionaryEditorDialog dialog = UserDictionaryEditorDialog.newInstance(word, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Adds the word to the n-gram model, then redraws the list so the adapter's data
				// is shown again.
				MagicKeyboardApplication.getInstance().getNgrams().addUserWord(word.word, word.frequency, getApplicationContext());
				((UserDictionaryAdapter) wordList.getAdapter()).notifyDataSetChanged();
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

}
