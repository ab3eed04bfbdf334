/*
 * A SeekBar that picks a hue, with an extra grey position at the far left, and draws its own track
 * as a horizontal color gradient. The range is 0 to 63: progress 0 means grey, and 1 to 63 spread
 * linearly over hues 0 to 360, which setHue and progressToHue convert both ways. The gradient
 * bitmap is rebuilt in onSizeChanged for each new size and installed as the progress drawable.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.peltatix.magickeyboard2free.R;

public class ThemeDesignerHueSeekBar extends SeekBar {

    /**
     * Gradient stops from left to right: grey, then red through yellow, green, cyan, blue and
     * magenta back to red, so the track ends on the color of hue 360.
     */
    private final int[] hueColors = {
            0xff444444,
            0xffff0000,
            0xffffff00,
            0xff00ff00,
            0xff00ffff,
            0xff0000ff,
            0xffff00ff,
            0xffff0000,
    };
    private Bitmap hueBitmap;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ThemeDesignerHueSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint.setStyle(Paint.Style.STROKE);

        // Eight colors times 8, minus 1, gives a max of 63.
        setMax(hueColors.length * 8 - 1);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Set the hue for this view based on the {@code hsv} value.
     * A hue and saturation of zero select the first (grey) position.
     *
     * @param hue        Hue for the SeekBar
     * @param saturation Saturation
     * @param value      Value (unused)
     */

    public void setHue(float hue, float saturation, float value) {
        if ((hue == 0) && (saturation == 0)) {
            setProgress(0);
        } else {
            // Hue is scaled into 1..63, e.g. hue 180 gives round(0.5 * 62) + 1 = 32, and
            // progressToHue(32) gives round(31 * 360 / 62) = 180 back.
            setProgress(Math.round(((hue / 360) * (getMax() - 1))) + 1);
        }
    }

    public int getHueAtProgressPosition() {
        return progressToHue(getProgress());
    }

    /**
     * Inverse of setHue: progress 1 maps to hue 0 and progress 63 to hue 360.
     */
    private int progressToHue(int progress) {
        // -1 marks the grey position without a hue
        return (progress == 0) ? -1 : Math.round(((float) (progress - 1) * 360) / (getMax() - 1));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();

        if (w <= 0 || h <= 0) {
            return;
        }

        float[] positions = new float[8];

        int i;

        for (i = 0; i < 8; i++) {
            if (i == 1) {
                // Red starts at 1/63, about one step of the 0..63 range, so grey shades only the
                // leftmost sliver that matches progress 0; stops from index 2 on sit at (i - 1) /
                // 6, reaching 1 at the right edge.
                positions[i] = (1f / 63f);
            } else {
                positions[i] = (i - 1f) / 6f * width / width;
            }
        }

        Shader s = new LinearGradient(0, 0, width, 0, hueColors, positions, Shader.TileMode.CLAMP);
        paint.setShader(s);
        paint.setStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.seekbar_height));

        hueBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas hueCanvas = new Canvas(hueBitmap);
        hueCanvas.drawLine(0, height / 2, width, height / 2, paint);

        setProgressDrawable(new BitmapDrawable(getResources(), hueBitmap));
    }

}
