/*
 * Builds one keyboard key, either bare from a row's defaults or from a Key element of a layout
 * XML, and answers touch and press questions about it. The XML constructor reads size and gap from
 * the Keyboard styleable, then label, hint, symbols, accents and codes from Keyboard_Key, and
 * merges symbols and accents into popupKeys in the order the popup preferences ask. Label text may
 * be redirected through a ResourceLookup made on first use or through the emoji preferences.
 * touchProbability scores a touch point against the key centre for the keyboard's proximity
 * weighting.
 */
package com.peltatix.magickeyboard2;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.model.LanguageLayoutPreferenceData;
import com.peltatix.magickeyboard2.model.PopupKeysPreferenceData;
import com.peltatix.magickeyboard2free.R;

import java.util.StringTokenizer;

public class Key {
	public int[] codes;
	public int[] longPressCodes;
	public String label;
	public CharSequence hint;
	public CharSequence popupChars;
    public CharSequence symbols;
    public CharSequence accents;
	public Drawable icon;
	public Drawable popupIcon;
	public int width;
	public int height;
	public int horizontalGap;
	public int popupResId;
	public boolean modifier;
	public boolean repeatable;
	public boolean toggle;
	public boolean rowBound;
	public int edgeFlags;
	public boolean pressed;
	public boolean smiley;
	public boolean emoji;
	public boolean locked;
	public int left;
	public int top;
    
    private ResourceLookup resourceLookup;

	public String popupKeys;

	/**
	 * Takes the row's height, width and gap as defaults; edgeFlags starts as the row mode and
	 * popupKeys as empty, so a key built only this way has no popup characters.
	 */
	public Key(KeyboardRow parent) {
		height = parent.rowHeight;
		width = parent.keyWidth;
		horizontalGap = parent.horizontalGap;
		edgeFlags = parent.mode;
		popupKeys = "";
    } 

	public Key(Keyboard.KeyboardMode mode, Resources res, KeyboardRow parent, XmlResourceParser parser, int x, int y, PopupKeysPreferenceData popupData, LanguageLayoutPreferenceData languageLayout, Accents layoutAccents) {
		this(parent);
		this.left = x;
		this.top = y;
		// attributes are read by their index in the Keyboard and Keyboard_Key styleables
		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard);
		width = Keyboard.readDimension(a, 1, parent.keyboardWidth, parent.keyWidth);
		horizontalGap = Keyboard.readDimension(a, 0, parent.keyboardWidth, parent.horizontalGap);
		a.recycle();
		a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard_Key);
		// The gap sits before the key, so the left edge is the caller's x plus this key's own gap.
		this.left += horizontalGap;
		label = resolveLabel(a.getText(8), getResourceLookup(res));
		hint = resolveLabel(a.getText(10), getResourceLookup(res));
		popupChars = a.getText(9);
        String rawSymbols = resolveLabel(a.getText(13), getResourceLookup(res));
        if (rawSymbols != null) {
        	// With a numbers row shown, digits are dropped from the symbols so they do not repeat
        	// in the popup; for example "1!" becomes "!".
        	if (languageLayout.isNumbersRow()) {
        		StringBuffer buf = new StringBuffer("");
        		for (char c : rawSymbols.toCharArray()) {
                	if (!Character.isDigit(c)) buf.append(c);
                }	
        		symbols = buf.toString();
        	}
        	else {
        		symbols = rawSymbols;
        	}
        }
        
        // Accents the layout lists come first, the rest keep their order after them: for label "e"
        // with layout chars "éè", "éèêěęë" yields "éè" + "êěęë". The lookup uses only the label's
        // first character.
        if (layoutAccents != null && label != null && label.length() > 0) {
        	CharSequence chars = layoutAccents.getAccents(label.charAt(0));
        	if (chars != null) {
        		StringBuffer accentBuffer = new StringBuffer("");
        		StringBuffer charBuffer = new StringBuffer("");
        		for (int i = 0; i < chars.length(); i++) {
        			if (layoutAccents != null && layoutAccents.containsAccent(chars.charAt(i))) {
        				accentBuffer.append(chars.charAt(i));
        			}
        			else {
        				charBuffer.append(chars.charAt(i));
        			}
                	// Reassigned on every pass, so only the value after the last character counts.
                	accents = accentBuffer.toString() + charBuffer.toString();
        		}
        	}        	
        }
        StringBuffer buffer = new StringBuffer("");
        // Both helpers return false when popupData is null or the text is unset, so such a key
        // ends with an empty popupKeys.
        if (isAccentsFirst(popupData)) {
        	if (showAccents(popupData)) buffer.append(accents);
        	if (showSymbols(popupData)) buffer.append(symbols);
        }
        else {
        	if (showSymbols(popupData)) buffer.append(symbols);
        	if (showAccents(popupData)) buffer.append(accents);
        }
        
        popupKeys = buffer.toString(); 

        popupResId = a.getResourceId(12, 0);
		modifier = a.getBoolean(4, false);
		repeatable = a.getBoolean(3, false);
		toggle = a.getBoolean(5, false);
		// True only for keys in the top or bottom row of the layout.
		rowBound = parent.isTopRow() || parent.isBottomRow();
		// The key's own edge flags are OR-ed with the row mode rather than replacing it.
		edgeFlags = a.getInt(6, 0) | parent.mode;

		TypedValue codesValue = new TypedValue();
		a.getValue(0, codesValue);
		// A number gives one code, a string such as "97,98" goes through parseCodes.
		if (codesValue.type == TypedValue.TYPE_INT_DEC || codesValue.type == TypedValue.TYPE_INT_HEX) {
			codes = new int[] { codesValue.data };
		} else if (codesValue.type == TypedValue.TYPE_STRING) {
			codes = parseCodes(codesValue.string.toString());
		} else if (codesValue.type == TypedValue.TYPE_NULL) {
			codes = new int[] {0};
			if (mode == Keyboard.KeyboardMode.Smilies) {
				smiley = true;
			}
			if (mode == Keyboard.KeyboardMode.Emoji) {
				emoji = true;
			}
		}
		
        // A fresh value, as getValue leaves it unchanged when the attribute is absent, so
        // longPressCodes then stays null rather than taking the codes.
        codesValue = new TypedValue();
        a.getValue(14, codesValue);
        if (codesValue.type == TypedValue.TYPE_INT_DEC || codesValue.type == TypedValue.TYPE_INT_HEX) {
            longPressCodes = new int[] { codesValue.data };
        } else if (codesValue.type == TypedValue.TYPE_STRING) {
        	longPressCodes = parseCodes(codesValue.string.toString());
        } 

		icon = a.getDrawable(1);
		if (icon != null) {
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		}
		popupIcon = a.getDrawable(7); if (popupIcon != null) {
			popupIcon.setBounds(0, 0, popupIcon.getIntrinsicWidth(), popupIcon.getIntrinsicHeight());
		}

		a.recycle();
	}

	private boolean isAccentsFirst(PopupKeysPreferenceData popupData) {
		return popupData != null && popupData.isLongPressAccentsFirst();
	}
	
	private boolean showSymbols(PopupKeysPreferenceData popupData) {
		return symbols != null && popupData != null && popupData.isLongPressSymbolsEnabled();
	}
	
	private boolean showAccents(PopupKeysPreferenceData popupData) {
		return accents != null && popupData != null && popupData.isLongPressAccentsEnabled();
	}
	
	/**
	 * Only labels longer than six characters starting with '$' or '%' are redirected, so a
	 * one-character "$" or "%" key keeps its literal label. '$' names a resource for
	 * ResourceLookup, '%' a smiley code for the emoji preferences, both without the prefix.
	 */
	private String resolveLabel(CharSequence label, ResourceLookup resourceLookup) {
		String resolvedLabel = null;
    	if (label != null) {
    		if (resourceLookup != null && label.length() > 6 && label.charAt(0) == '$') {
    			String resourceName = label.toString().substring(1); 
    			resolvedLabel = resourceLookup.lookup(resourceName);
    		}
    		else if (label.length() > 6 && label.charAt(0) == '%') {
    			String codeName = label.toString().substring(1);
    			resolvedLabel = AppModels.getEmojiPreferences().getSmiley(codeName);
    		}
    		else {
    			resolvedLabel = label.toString();
    		}
    	}
    	return resolvedLabel;
	}
	
	/**
	 * Made on first use and reused for the label, hint and symbols lookups of this key.
	 */
	private ResourceLookup getResourceLookup(Resources res) {
		if (resourceLookup == null) {
			resourceLookup = new ResourceLookup(res);
		}
		return resourceLookup;
	}
	public void togglePressed() {
		pressed = !pressed;
	}

	/**
	 * Flips pressed as togglePressed does; a toggle key also flips its locked state on each
	 * release.
	 */
	public void release(boolean auto) {
		pressed = !pressed;
		if (toggle) {
			locked = !locked;
		}
	}

	/**
	 * Sizes the array as commas plus one, counting commas from index 1, then fills it from the
	 * tokens. Empty tokens are skipped and unparseable ones are logged, both leaving a 0 slot:
	 * "97,,98" gives {97, 98, 0}. An empty string gives an empty array.
	 */
	int[] parseCodes(String codesString) {
		int results[] = null;

		if (codesString.length() > 0) {
			int count = 1;
			int from = 0;
			do {
				from = codesString.indexOf(",", from + 1);
				if (from > 0)
					count++;
				else
					break;
			} while (true);

			results = new int[count];
			int position = 0;
			StringTokenizer tokenizer = new StringTokenizer(codesString, ",");
			while (tokenizer.hasMoreTokens()) {
				try {
					results[position++] = Integer.parseInt(tokenizer.nextToken());
				} catch (NumberFormatException nfe) {
					Log.e("Magic Keyboard 2", "NumberFormatException parsing keycodes " + codesString);
				}
			}
		}

		if (results == null)
			results = new int[0];

		return results;
	}

	/**
	 * radius is a squared length, so the score is 1 at the centre, 0 on the circle and negative
	 * beyond. With width and height 100 and scale 1, radius is 20000; a touch 100 px right of
	 * centre gives (20000 - 10000) / 20000 = 0.5.
	 */
	public float touchProbability(int x, int y, float touchScale) {
		double radius = touchScale * (Math.pow(height, 2) + Math.pow(width, 2));
		double xDelta = x - (this.left + this.width / 2);
		double yDelta = y - (this.top + this.height / 2);
		return (float) ((radius - (Math.abs(Math.pow(xDelta, 2)) + Math.abs(Math.pow(yDelta, 2)))) / radius);
	}
	
	/**
	 * Keys compare equal when their left edges match, whatever their rows or codes.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof Key)) return false;
		return ((Key) o).left == left;
	}
	
}
