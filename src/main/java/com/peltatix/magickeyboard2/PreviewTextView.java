/*
 * Draws the enlarged preview of a pressed key: a gradient background inset by border, then either
 * the key's text or, when there is no text, an icon path for the enter, shift or done key codes.
 * All paints, sizes and the gradient come from setters and must be set before the first draw. Only
 * setText requests a redraw.
 */
package com.peltatix.magickeyboard2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;
import android.view.View;

public class PreviewTextView extends View {

	private CharSequence text;
	private Paint iconPaint;
	private Paint textPaint;
	private int border;
	private int textSize;
	private int iconSize;
	/**
	 * Chooses the icon drawn when the text is null or empty; codes other than 10, shift and done
	 * draw no icon.
	 */
	private int keyCode;
	private Typeface typeface;
	private GradientDrawable gradientDrawable;

	public PreviewTextView(Context context) {
		super(context);
	}

	public PreviewTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreviewTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIconPaint(Paint iconPaint) {
		this.iconPaint = iconPaint;
	}

	public void setTextPaint(Paint textPaint) {
		this.textPaint = textPaint;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Insets the background by border on every side: border 4 in a 100x80 view gives bounds
		// from 4,4 to 96,76.
		gradientDrawable.setBounds(border, border,
				getWidth() - border, getHeight() - border);
		gradientDrawable.draw(canvas);

		if (text != null && text.length() != 0) {
			textPaint.setTextSize(textSize);
			textPaint.setTypeface(typeface);
			int x = getWidth() / 2;
			// Centers the baseline vertically: height 100, text size 40 and descent 10 give 50 +
			// 15 = 65. x is the view's middle, so horizontal centering also depends on the paint's
			// alignment.
			float y = (getHeight() / 2) + (textPaint.getTextSize() - textPaint.descent()) / 2;
			canvas.drawText(text.toString(), x, y, textPaint);
		} else if (keyCode == 10) {
			// enter key
			final Path p = KeyShapes.shiftArrow(iconSize, iconSize, getWidth(), getHeight(), 0);
			canvas.drawPath(p, iconPaint);
		} else if (keyCode == Keyboard.KEYCODE_SHIFT) {
			final Path p = KeyShapes.arrowUp(iconSize, iconSize, getWidth(), getHeight());
			canvas.drawPath(p, iconPaint);
		} else if (keyCode == Keyboard.KEYCODE_DONE) {
			Path p = KeyShapes.arrowLeft(iconSize, iconSize, getWidth(), getHeight());
			canvas.drawPath(p, iconPaint);
		} 
	}


	public void setText(CharSequence text) {
		// The order does not matter, because invalidate only schedules a later draw, which reads
		// the new text.
		invalidate();
		this.text = text;
	}

	public void setBorder(int border) {
		this.border = border;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public void setGradientDrawable(GradientDrawable gradientDrawable) {
		this.gradientDrawable = gradientDrawable;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public int getIconSize() {
		return iconSize;
	}

	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

}
