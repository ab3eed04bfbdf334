/*
 * A theme designer tab that sets the keyboard background from a built-in texture or a picked
 * image, and edits key and highlight transparency. Every change is written straight into the theme
 * object held by ThemeDesignerFragmentActivity, followed by refreshDesigner to redraw the preview.
 * A picked image is first copied by copyImageToFile into the app's pictures folder at reduced
 * size. applyBackground then decodes the file, lets applyPalette take a screen background colour
 * from it, and stores the path. A built-in texture follows the same path but is stored under its
 * enum name.
 */
package com.peltatix.magickeyboard2.preferences;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.peltatix.magickeyboard2.BitmapHelper;
import com.peltatix.magickeyboard2.KeyboardTheme;
import com.peltatix.magickeyboard2free.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ThemeDesignerBackgroundFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.theme_designer_background_selector, container, false);

        bindButtons(view);

        SeekBar keyTransparencySeekBar = (SeekBar) view.findViewById(R.id.theme_designer_key_transparency_seekbar);
        // The bar is inverted against alpha: an opaque background (alpha 255) shows as progress 0,
        // and progress 255 gives alpha 0. The progress is set before the listener is attached, so
        // filling in the starting value does not write it back or refresh.
        keyTransparencySeekBar.setProgress(255 - ((ThemeDesignerFragmentActivity) this.getActivity()).getDesignerTheme().getBackgroundAlpha());

        keyTransparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((ThemeDesignerFragmentActivity) ThemeDesignerBackgroundFragment.this.getActivity()).getDesignerTheme().setBackgroundAlpha(255 - progress);
                ((ThemeDesignerFragmentActivity) ThemeDesignerBackgroundFragment.this.getActivity()).refreshDesigner();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SeekBar highlightTransparencySeekBar = (SeekBar) view.findViewById(R.id.theme_designer_highlight_transparency_seekbar);
        // Uses the same 255 - alpha inversion as the key transparency bar.
        highlightTransparencySeekBar.setProgress(255 - ((ThemeDesignerFragmentActivity) this.getActivity()).getDesignerTheme().getHighlightAlpha());

        highlightTransparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((ThemeDesignerFragmentActivity) ThemeDesignerBackgroundFragment.this.getActivity()).getDesignerTheme().setHighlightAlpha(255 - progress);
                ((ThemeDesignerFragmentActivity) ThemeDesignerBackgroundFragment.this.getActivity()).refreshDesigner();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        return view;
    }

    private void bindButtons(View view) {
        Button button = (Button) view.findViewById(R.id.theme_designer_background_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Request code 0 is the only one onActivityResult handles.
                startActivityForResult(intent, 0);
            }
        });

        button = (Button) view.findViewById(R.id.theme_designer_clear_background_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ThemeDesignerFragmentActivity) ThemeDesignerBackgroundFragment.this.getActivity()).getDesignerTheme().setBackgroundImageUri((String) null);
                ((ThemeDesignerFragmentActivity) ThemeDesignerBackgroundFragment.this.getActivity()).refreshDesigner();
            }
        });

        bindBackgroundButton(view, R.id.bg_ivy, BackgroundTexture.IVY);
        bindBackgroundButton(view, R.id.bg_grunge, BackgroundTexture.GRUNGE);
        bindBackgroundButton(view, R.id.bg_leaf, BackgroundTexture.LEAF);
        bindBackgroundButton(view, R.id.bg_fire, BackgroundTexture.FIRE);
        bindBackgroundButton(view, R.id.bg_paper, BackgroundTexture.PAPER);
        bindBackgroundButton(view, R.id.bg_stone, BackgroundTexture.STONE);
        bindBackgroundButton(view, R.id.bg_pink_stucco, BackgroundTexture.PINK_STUCCO);
        bindBackgroundButton(view, R.id.bg_bubbles, BackgroundTexture.BUBBLES);
        bindBackgroundButton(view, R.id.bg_sky, BackgroundTexture.SKY);
        bindBackgroundButton(view, R.id.bg_pool, BackgroundTexture.POOL);
    }

    /**
     * The texture is final so the click listener can capture it for its button.
     */
    private void bindBackgroundButton(View view, int buttonId, final BackgroundTexture texture) {
        ImageButton imageButton = (ImageButton) view.findViewById(buttonId);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyBuiltInBackground(texture);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // copyImageToFile returns null on any failure, and that null is passed on to
                    // applyBackground as is.
                    applyBackground(copyImageToFile(data.getData()));
                }
                break;
        }
    }

    private void applyBuiltInBackground(BackgroundTexture backgroundTexture) {
        // The enum name, such as "IVY", is stored as the background URI. applyBackground tells it
        // apart from a file path by checking it against BackgroundTexture names.
        applyBackground(backgroundTexture.name());
    }

    private void applyBackground(String path) {
        try {
            KeyboardTheme theme = ((ThemeDesignerFragmentActivity) ThemeDesignerBackgroundFragment.this
                    .getActivity()).getDesignerTheme();
            Bitmap bitmap;

            // Names of built-in textures decode from app resources; any other string is treated as
            // a file path and decoded down-sampled.
            if (BackgroundTexture.containsName(path)) {
                bitmap = BitmapFactory.decodeResource(getResources(), BackgroundTexture.valueOf(path).getDrawableRes());
            } else {
                bitmap = BitmapHelper.decodeSampledBitmapFromFile(path, 108, 69);
            }

            applyPalette(theme, bitmap);
            // The URI is set only once the image has decoded, so a failed copy (null path) or an
            // undecodable file leaves the theme's current background in place.
            theme.setBackgroundImageUri(path);
            ((ThemeDesignerFragmentActivity) ThemeDesignerBackgroundFragment.this
                    .getActivity()).refreshDesigner();
        } catch (Exception ex) {
            // The failing path is used as the log message, so the log shows which image could not
            // be applied.
            Log.e("ThemeDesignerBgFrag", path, ex);
            Toast.makeText(ThemeDesignerBackgroundFragment.this.getActivity(), ThemeDesignerBackgroundFragment.this.getActivity()
                    .getResources().getString(R.string.themes_designer_background_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the screen background colour from the first non-null of vibrantSwatch, mutedSwatch,
     * then the first entry of palette.getSwatches(). If none exists, the colour is left unchanged. The
     * bitmap is recycled inside the callback, so callers must not use it afterwards.
     */
    private void applyPalette(final KeyboardTheme theme, final Bitmap bitmap) {
        // generate with a listener runs in the background and calls back later. The screen colour
        // is therefore set after applyBackground has returned.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                if (palette != null) {
                    Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                    Palette.Swatch mutedSwatch = palette.getMutedSwatch();

                    // Vibrant is preferred, then muted, then whatever swatch comes first, so most
                    // images yield some colour.
                    if (vibrantSwatch != null) {
                        theme.setScreenBackgroundColour(vibrantSwatch.getRgb());
                    } else if (mutedSwatch != null) {
                        theme.setScreenBackgroundColour(mutedSwatch.getRgb());
                    } else if (palette.getSwatches() != null && palette.getSwatches().size() > 0) {
                        theme.setScreenBackgroundColour(palette.getSwatches().get(0).getRgb());
                    }
                    bitmap.recycle();
                }
            }
        });
    }

    /**
     * Copies the image behind a content URI into the app's external pictures folder as a PNG
     * shrunk toward half the screen's pixel count, and returns the absolute path. Returns null if
     * any step throws or runs out of memory.
     */
    private String copyImageToFile(Uri uri) {
        String path = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = getActivity().getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only the size is read and no pixels are allocated, but the
            // stream is used up, so it is reopened below.
            BitmapFactory.decodeStream(inputStream, null, options);

            // Gives the square root of how many times the image exceeds half the screen's pixels,
            // using integer division. Example: a 4000x3000 image (12,000,000 px) on a 1920x1080
            // screen (half is 1,036,800): 12,000,000 / 1,036,800 = 11, and sqrt gives 3.
            int scale = (int) Math.sqrt(options.outHeight * options.outWidth / (getActivity().getResources().getDisplayMetrics().heightPixels * getActivity().getResources().getDisplayMetrics().widthPixels / 2));

            inputStream.close();

            inputStream = getActivity().getContentResolver().openInputStream(uri);
            options = new BitmapFactory.Options();
            // Doubles the scale, so the example above decodes with inSampleSize 6. An image
            // smaller than half the screen gives scale 0, and BitmapFactory treats a sample size
            // below 1 as 1.
            options.inSampleSize = scale * 2;
            options.inPurgeable = true;

            BitmapHelper.enableNativeAlloc(options);
            System.gc();
            System.gc();

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            File picturesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            // The copy is named after the URI's last segment. Picking another image with the same
            // name overwrites the earlier copy, because FileOutputStream truncates an existing
            // file.
            String fileName = uri.getLastPathSegment();

            if (fileName.contains("/")) {
                fileName = fileName.substring(fileName.lastIndexOf("/"), fileName.length());
            }

            File imageFile = new File(picturesDir.getPath() + "/" + fileName);
            outputStream = new FileOutputStream(imageFile);

            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();

            bitmap.recycle();

            // Set only after the write and recycle succeed, so every failure path returns null.
            path = imageFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
            e.printStackTrace();
        } finally {
            // Closes what an error above left open; closing a closed stream again does nothing.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return path;
    }
}
