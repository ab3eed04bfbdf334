/*
 * Lists the auto-text shortcuts held by the app model and lets the user add new ones. When the
 * list is empty, an empty view either says there are no entries or says external storage is
 * missing. Both the empty view and the add button open the editor dialog. A saved entry is
 * appended to the model and the adapter is told to redraw. Pausing the screen writes the model to
 * the external files directory.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatix.dictionary.AutoTextEntry;
import com.peltatix.magickeyboard2.MagicKeyboardApplication;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2free.R;

import java.io.File;

public class AutoTextActivity extends FragmentActivity  {



    ListView listView ;
    View addButton ;
    View layoutView ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.auto_text);

        layoutView = getLayoutInflater().inflate(R.layout.auto_text_activity, null);
        setContentView(layoutView);

        listView = (ListView) layoutView.findViewById(R.id.autotext_listview);
        addButton = layoutView.findViewById(R.id.add_auto_text_fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        // The rows come from the list the model returns for its entries.
        AutoTextAdapter adapter = new AutoTextAdapter(this, 0, AppModels.getAutoText().getEntries(), getSupportFragmentManager());
        listView.setAdapter(adapter);

        // The empty view is first added over the content and then registered with the list, so
        // ListView shows it only while the adapter has no rows.
        View emptyView = getLayoutInflater().inflate(R.layout.auto_text_emptyview, null);
        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                           ViewGroup.LayoutParams.MATCH_PARENT));


        TextView message = (TextView) emptyView.findViewById(R.id.autotext_empty_message);
        TextView extra = (TextView) emptyView.findViewById(R.id.autotext_empty_extra);
        // Without an external files directory nothing can be stored, so the empty view only
        // reports that and gets no click handler; otherwise tapping it opens the add dialog.
        if (MagicKeyboardApplication.getInstance().getExternalFiles() == null) {
            message.setText(getString(R.string.external_storage_unavailable));
            extra.setText(getString(R.string.external_storage_missing));
        } else {
            message.setText(getString(R.string.auto_text_empty));
            extra.setText(getString(R.string.auto_text_add));
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddDialog();
                }
            });
        }
        listView.setEmptyView(emptyView);

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saving happens on every pause. When external storage is unavailable, the edits stay only
        // in memory.
        File externalDir = getExternalFilesDir(null);
        if (externalDir != null) {
            AppModels.getAutoText().saveToFile(externalDir);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isOk = false ;
        super.onCreateOptionsMenu(menu);
        // When the model says it cannot take more entries, no item is added and false is returned,
        // so no options menu is shown.
        if (AppModels.getAutoText().canAdd()) {
            menu.add(0, 0, 0, R.string.add).setIcon(android.R.drawable.ic_menu_add);
            isOk = true ;
        }
        return isOk ;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The menu holds at most the single Add item, so any selection opens the add dialog.
        showAddDialog();
        return true;
    }


    private void showAddDialog() {
        // The entry starts blank. The dialog writes the typed shortcut and expansion into this
        // same object before calling the listener, so the listener adds the filled-in entry.
        final AutoTextEntry entry = new AutoTextEntry("", "");
        AutoTextEditorDialog.newInstance(entry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppModels.getAutoText().addEntry(entry);
                // The cast relies on the list's adapter being an ArrayAdapter. Notifying it makes
                // the list re-read its rows and show the new entry.
                ArrayAdapter<AutoTextEntry> adapter = (ArrayAdapter<AutoTextEntry>)listView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }).show(getSupportFragmentManager(), "");
    }

}
