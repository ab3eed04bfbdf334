/*
 * Binds auto text entries, each a shortcut and its expansion, to list rows and lets the user
 * delete or edit them in place. getView fills a recycled or newly inflated row, then wires a
 * delete button and a row tap that opens an editor dialog. Both paths end in notifyDataSetChanged,
 * whose override redraws the list and then saves the whole auto text model.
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
import android.widget.TextView;

import com.peltatix.dictionary.AutoTextEntry;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2free.R;

import java.util.List;

/** Custom list adapter to display the auto text entries. */
public class AutoTextAdapter extends ArrayAdapter<AutoTextEntry> {

  /**
   * Used only to show the editor dialog when a row is tapped.
   */
  private FragmentManager fragmentManager;

  /**
   * Create a new instance.
   *
   * @param context Context
   * @param resource Resource
   * @param autoTextEntries Auto text entries
   * @param fragmentManager Fragment manager for the editor dialog
   */
  public AutoTextAdapter(
      Context context, int resource, List<AutoTextEntry> autoTextEntries, final FragmentManager fragmentManager) {
    super(context, resource, autoTextEntries);
    this.fragmentManager = fragmentManager;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final AutoTextEntry entry = getItem(position);
    LinearLayout row;

    // A recycled row is reused only when it is a LinearLayout, because the cast below needs that
    // type; otherwise a fresh row is inflated.
    if (convertView != null && (convertView instanceof LinearLayout)) {
      row = (LinearLayout) convertView;
    } else {
      // Inflate view as it does not exist
      row =
          (LinearLayout)
              LayoutInflater.from(parent.getContext())
                  .inflate(R.layout.auto_text, null);
    }

    TextView codeText = (TextView) row.findViewById(R.id.autotext_code);
    codeText.setText(entry.getShortcut());
    TextView text = (TextView) row.findViewById(R.id.autotext_text);
    text.setText(entry.getExpansion());
    ImageButton deleteButton = (ImageButton) row.findViewById(R.id.autotext_delete);
    // Listeners are set again on every bind, so a recycled row acts on the entry now at this
    // position, not on the one it showed before.
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        remove(entry);
        notifyDataSetChanged();
      }
    });
    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // show editor
        AutoTextEditorDialog dialog = AutoTextEditorDialog.newInstance(entry, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Runs when the editor reports a save; redrawing also saves the edited entry through
            // the override below.
            notifyDataSetChanged();
          }
        });
        dialog.show(fragmentManager, "");
      }
    });

    return row;
  }

  @Override
  public void notifyDataSetChanged() {
    // Every change notification writes the model, so callers need no separate save step.
    super.notifyDataSetChanged();
    // save modifications
    AppModels.getAutoText().save();
  }
}
