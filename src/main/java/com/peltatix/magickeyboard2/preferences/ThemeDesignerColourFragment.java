/*
 * A theme designer tab where the user picks a key colour slot in a grid and gives it a colour from
 * ThemeDesignerColourPicker. A tap selects a slot; a long press also loads that slot's colour into
 * the picker. Choosing a colour in the picker writes it into the selected slot, copies all slot
 * colours back into the activity's theme, and refreshes the preview.
 */
package com.peltatix.magickeyboard2.preferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.peltatix.magickeyboard2free.R;

public class ThemeDesignerColourFragment extends Fragment {
    private GridView keyGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.theme_designer_colour_selector, container, false);
        final ThemeDesignerColourPicker colourPicker = ((ThemeDesignerColourPicker) root.findViewById(R.id.theme_designer_colour_picker));
        // The callback uses keyGrid, which is only assigned further down; this works because the
        // callback runs on a touch after onCreateView has returned.
        colourPicker.setOnColourSelectionListener(new SelectionCallback() {
            @Override
            public void onSelected(int colour) {
                ThemeDesignerKeyAdapter gridAdapter = ((ThemeDesignerKeyAdapter) keyGrid.getAdapter());
                gridAdapter.setSelectedColour(colour);
                ((ThemeDesignerFragmentActivity) ThemeDesignerColourFragment.this.getActivity()).
                        getDesignerTheme().setColours(gridAdapter.getColours());
                ((ThemeDesignerFragmentActivity) ThemeDesignerColourFragment.this.getActivity())
                        .refreshDesigner();
            }
        });

        keyGrid = (GridView) root.findViewById(R.id.theme_designer_keybuttons_layout).
                findViewById(R.id.theme_designer_key_grid);
        // The adapter starts from the theme's colour array, the same layout that setColours
        // receives back.
        keyGrid.setAdapter(new ThemeDesignerKeyAdapter(this.getActivity(),
                ((ThemeDesignerFragmentActivity) this.getActivity()).getDesignerTheme().toColourArray()));

        keyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ThemeDesignerKeyAdapter) keyGrid.getAdapter()).setSelectedIndex(position);
            }
        });

        keyGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((ThemeDesignerKeyAdapter) keyGrid.getAdapter()).setSelectedIndex(position);
                // The cast assumes each grid cell's tag holds its colour as an Integer.
                colourPicker.setSelectedColour((Integer) view.getTag());
                // Returning true consumes the long press, so the plain item click does not also
                // fire.
                return true;
            }
        });

        return root;
    }
}
