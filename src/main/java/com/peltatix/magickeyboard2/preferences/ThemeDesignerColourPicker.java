/*
 * A compound view that stacks a 20x20 colour grid, a spacer and a hue seek bar vertically. The
 * grid reads the bar's hue on every draw. Across a row saturation rises, and down a column
 * brightness rises, each from 1/20 to 1. A hue of -1 turns the grid into a 400-step grey ramp.
 * Touching a cell reports its colour through the SelectionCallback. setSelectedColour works the
 * other way, moving the bar and marking the nearest cell.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;

import com.peltatix.magickeyboard2free.R;

public class ThemeDesignerColourPicker extends LinearLayout {
    private ColourGridView colourGrid;
    private ThemeDesignerHueSeekBar hueSeekBar;

    private SelectionCallback colourListener;

    public ThemeDesignerColourPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the grid take the space left over after the spacer and the bar.
        LayoutParams gridLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1);
        gridLayout.setMargins(0, 0, 0, 0);
        colourGrid = new ColourGridView(context);
        colourGrid.setLayoutParams(gridLayout);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated root must itself be a ThemeDesignerHueSeekBar for the cast below to
        // succeed.
        View layout = inflater.inflate(R.layout.theme_designer_hue_seekbar, null);
        hueSeekBar = (ThemeDesignerHueSeekBar) layout;
        hueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Grid colours are computed from the hue at draw time, so a redraw is all a hue
                // change needs.
                colourGrid.invalidate();
            }
        });

        addView(colourGrid);

        //spacer
        Space spacer = new Space(getContext());
        spacer.setMinimumHeight(getResources()
                .getDimensionPixelSize(R.dimen.standard_spacing));
        addView(spacer);
        addView(hueSeekBar);
    }

    public int getSeekBarHue() {
        // colourAt treats a value of -1 as the grey ramp instead of a hue.
        return hueSeekBar.getHueAtProgressPosition();
    }

    /**
     * The colour's alpha is ignored. The colour is converted to HSV to move the bar and mark the
     * nearest grid cell.
     */
    public void setSelectedColour(int colour) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(colour), Color.green(colour),
                Color.blue(colour), hsv);
        hueSeekBar.setHue(hsv[0], hsv[1], hsv[2]);
        // The marked cell is only redrawn by the invalidate below; the listener is not called, so
        // the theme is left unchanged.
        colourGrid.setSelectedHsv(hsv[0], hsv[1], hsv[2]);
        colourGrid.invalidate();
    }

    public void setOnColourSelectionListener(SelectionCallback callback) {
        colourListener = callback;
    }

    //inner class to manage the colour grid
    private class ColourGridView extends View {

        private int cellWidth;
        private int cellHeight;
        private int viewWidth;
        private int viewHeight;

        /**
         * -1 means no cell is marked, and onDraw then skips the enlarged highlight.
         */
        private int selectedIndex = -1;

        /**
         * Inset applied on every side before the width and height are split into 20 cells.
         */
        int halfSpacing = getResources().getDimensionPixelSize(R.dimen.half_spacing);

        public ColourGridView(Context context) {
            super(context);
            LayoutParams parms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
            setLayoutParams(parms);
            this.invalidate();
        }

        public void setSelectedHsv(float hue, float saturation, float value) {
            //greys (no hue, no saturation) are mapped across the whole grid by brightness
            if (hue < 0.0001 && saturation < 0.0001) {
                // Greys map onto the 400-cell ramp in reading order, the inverse of colourAt's
                // grey formula. Example: value 0.5 gives round(200) = 200, which is row 10, col 0;
                // value 1.0 gives 400, clamped to the last cell, 399.
                selectedIndex = Math.min(Math.round(value * 400), 399);
            } else {
                // Inverts brightness = (row + 1) / 20 from colourAt. Example: value 0.5 gives
                // round(9.0) = 9, and row 9 draws at 10/20 = 0.5. Values below 0.05 clamp to row
                // 0, as they do for saturation and col below.
                int row = Math.round(value * 20 - 1);
                if (row < 0) row = 0;
                if (row < 0) row++;
                int col = Math.round(saturation * 20 - 1);
                if (col < 0) col = 0;
                selectedIndex = row * 20 + col;
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            viewWidth = w;
            viewHeight = h;

            // Integer division leaves a remainder, which onDraw splits evenly around the grid.
            // Example: w = 420 with halfSpacing 10 gives (420 - 20) / 20 = 20 px cells.
            cellWidth = (w - (halfSpacing * 2)) / 20;
            cellHeight = (h - (halfSpacing * 2)) / 20;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The spare space includes both insets plus the division remainder; half of it on each
            // side centres the grid (10 px in the example above).
            int spareWidth = viewWidth - cellWidth * 20;
            int spareHeight = viewHeight - cellHeight * 20;
            int curX = spareWidth / 2;
            int curY = spareHeight / 2;

            int hue = getSeekBarHue();

            //first create background and white border
            canvas.save();
            // A white rectangle 1 px larger than the grid is filled first. Each cell below is
            // inset 1 px, so the white shows through as the border and grid lines.
            canvas.clipRect(new Rect(curX - 1, curY - 1, viewWidth - ((spareWidth / 2) - 1), viewHeight - ((spareHeight / 2) - 1)));
            canvas.drawColor(Color.WHITE);
            canvas.restore();

            Rect rect = new Rect();
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 20; col++) {
                    //get the colour index
                    canvas.save();
                    int index = row * 20 + col;
                    rect.set(curX + 1, curY + 1, curX + cellWidth - 1, curY + cellHeight - 1);
                    canvas.clipRect(rect);
                    canvas.drawColor(colourAt(hue, index));
                    curX += cellWidth;
                    canvas.restore();
                }
                curX = (spareWidth / 2);
                curY += cellHeight;
            }

            //draw the selected square a bit larger
            if (selectedIndex >= 0) {
                int selRow = selectedIndex / 20;
                int selCol = selectedIndex % 20;
                int selX = spareWidth / 2 + selCol * cellWidth;
                int selY = spareHeight / 2 + selRow * cellHeight;
                int selSpare = cellWidth / 4;
                // The selected cell is redrawn on top, enlarged by a quarter of the cell width on
                // every side with a 1 px white edge. Example: 20 px cells give a 30 px square plus
                // its border.
                rect.set(selX - selSpare - 1, selY - selSpare - 1, selX + cellWidth + selSpare + 1, selY + cellHeight + selSpare + 1);
                canvas.save();
                canvas.clipRect(rect);
                canvas.drawColor(Color.WHITE);
                canvas.restore();

                canvas.save();
                rect.set(selX - selSpare, selY - selSpare, selX + cellWidth + selSpare, selY + cellHeight + selSpare);
                canvas.clipRect(rect);
                canvas.drawColor(colourAt(getSeekBarHue(), selectedIndex));
                canvas.restore();
            }
        }

        public int colourAt(int hue, int index) {
            //set initial colour
            int colour;
            if (hue == -1) {
                //white/black to grey
                int grey = (int) (255 * ((float) index / 399.0f));
                colour = Color.argb(255, grey, grey, grey);
            } else {
                // Example: index 45 is col 5 and row 2, giving saturation 6/20 = 0.3 and
                // brightness 3/20 = 0.15, so no cell is pure black or fully unsaturated.
                float saturation = (float) ((index % 20) + 1) / 20.0f;
                float brightness = (float) ((index / 20) + 1) / 20.0f;
                colour = Color.HSVToColor(new float[]{hue, saturation, brightness});
            }
            return colour;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            //get the touch position
            float x = e.getX() - (viewWidth - cellWidth * 20) / 2;
            float y = e.getY() - (viewHeight - cellHeight * 20) / 2;
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            if (x >= cellWidth * 20) x = cellWidth * 20 - 1;
            if (y >= cellHeight * 20) y = cellHeight * 20 - 1;
            int col = (int) (x / cellWidth);
            int row = (int) (y / cellHeight);
            // Every touch event, including moves while dragging, reselects a cell and reports its
            // colour to the listener.
            selectedIndex = row * 20 + col;
            if (colourListener != null)
                colourListener.onSelected(colourAt(getSeekBarHue(), selectedIndex));
            this.invalidate();
            ThemeDesignerColourPicker.this.invalidate();
            super.onTouchEvent(e);

            return true;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            //try for a width based on our minimum
            int minWidth = MeasureSpec.getSize(widthMeasureSpec);
            //whatever the size, we want to be square
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Takes the smaller of the two offered sizes, whatever the measure-spec mode, so the
            // grid is always square.
            minWidth = (minWidth > maxHeight) ? maxHeight : minWidth;
            setMeasuredDimension(minWidth, minWidth);
        }
    }
}
