/*
 * Lays out a set of keys and turns touch positions into weighted letter candidates. The main
 * constructor stores the preferences, then loadLayout walks a layout XML, skipping rows that the
 * number and arrow settings or rowMask rule out, placing keys left to right and stacking rows; in
 * Letters mode it then fills the static proximity map. The other two constructors run the main one
 * and then append grids of labelled keys, one with a key per given label and one with a key per
 * layout label plus fixed control keys. getProbabilities returns per-letter CharTrie weights
 * either from the static proximity map or from per-coordinate scores kept in a static cache.
 */
package com.peltatix.magickeyboard2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.util.Xml;
import android.view.inputmethod.EditorInfo;

import com.peltatix.dictionary.CharTrie;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.model.LanguageLayoutPreferenceData;
import com.peltatix.magickeyboard2.model.PopupKeysPreferenceData;
import com.peltatix.magickeyboard2free.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class Keyboard {
	private List<Key> keys;
	private List<Key> specialKeys;
	private Key enterKey;
	private Key shiftKey;
	private boolean shifted;
	public KeyboardMode mode;
	private boolean modified;
    private PopupKeysPreferenceData popupPrefs;
    private LanguageLayoutPreferenceData layoutPrefs;
	private Accents accents;
    private int rowMask;
	/**
	 * Set in readKeyboardAttributes as (keyWidth × 1.8) squared: a key width of 100 gives 180,
	 * then 32400.
	 */
	private int touchRadiusSquared;
	private boolean letters = false;
	private boolean hidden = false;
	private static float touchScale = 1.8f;  // multiplier of the key width for the touch radius
	/**
	 * Static, so every Keyboard shares it; each Letters keyboard overwrites the entries for its
	 * own characters and leaves the others in place.
	 */
	private static HashMap<Character, CharTrie> proximityMap = new HashMap<Character, CharTrie>();
	/**
	 * Static and replaced by a new empty map in every constructor, keyed by packKey of a touch
	 * position.
	 */
	private static Map<Integer, CharTrie> probabilityCache = null;
	private int width;
	private int height;

	int rowHeight;
	int verticalGap;
	int keyHeight;
	int horizontalGap;
	int keyWidth;
	int maxWidth;

	public Keyboard(Context context, int layoutTemplateResId, int rowMask, Accents accents, KeyboardMode mode, PopupKeysPreferenceData popupPrefs, LanguageLayoutPreferenceData layoutPrefs,	int height, int keyHeight, int keyWidth,  int maxWidth) {
		this.mode = mode;
		this.maxWidth = maxWidth;
        this.horizontalGap = 0;
        this.rowHeight = height;
        this.verticalGap = 0;
        this.keyWidth = keyWidth;
        this.keyHeight = keyHeight;
        keys = new ArrayList<Key>();
        specialKeys = new ArrayList<Key>();
        this.popupPrefs = popupPrefs;
        this.layoutPrefs = layoutPrefs;
        this.rowMask = rowMask;
        letters = mode.equals(KeyboardMode.Letters);
        this.accents = accents;

		// The fields above must be set first, as each Key built during loading reads the
		// preferences and accents, and readKeyboardAttributes only fills keyWidth when it is still
		// zero or less.
		loadLayout(context, context.getResources().getXml(layoutTemplateResId), layoutPrefs.isNumbersRow(), layoutPrefs.isArrowsRow());
		
		if (this.mode == KeyboardMode.Letters) buildProximityMap();

		probabilityCache = new HashMap<Integer, CharTrie>();
	}

	public Keyboard(Context context, int layoutTemplateResId, KeyboardMode mode, String[] labels,  int maxItemsPerRow, int margin, int keyHeight, int keyWidth, int maxWidth) {
		// keyHeight is passed as both the row and key height, and the null popup preferences give
		// these template keys empty popups.
		this(context, layoutTemplateResId, 0, null, mode, null, new LanguageLayoutPreferenceData(), keyHeight, keyHeight, keyWidth, maxWidth);
		width = 0;
		KeyboardRow row = new KeyboardRow();
		row.rowHeight = this.rowHeight;
		row.keyWidth = this.keyWidth;
		row.horizontalGap = this.horizontalGap;
		row.verticalGap = this.verticalGap;

		// -1 means no limit on keys per row.
		if (maxItemsPerRow == -1) maxItemsPerRow = Integer.MAX_VALUE;
		int xIndex = 0;
		int yIndex = 0;
		Key key = null;
		int keysInThisRow = 0;
		for (String label : labels) {
            // Wraps when the row is full or the next key plus margin would pass maxWidth: with
            // keyWidth 100, margin 10, maxWidth 450 and no gap, keys land at 0, 100, 200 and 300,
            // then 100 + 400 + 10 = 510 forces a new row.
            if (keysInThisRow >= maxItemsPerRow || ((this.keyWidth + xIndex + margin) > this.maxWidth)) {
				xIndex = 0;
				yIndex += verticalGap + this.rowHeight;
				keysInThisRow = 0;
			}
			key = new Key(row);
			key.left = xIndex;
			key.top = yIndex;
			key.label = label;
			// The two-character text backslash-n becomes code 13; every other label sends code 0
			// and is used as the text.
			if ("\\n".equals(key.label)) {
				key.codes = new int[] {13};
			}
			else {
				key.codes = new int[] {0};
			}
			key.smiley = mode.equals(KeyboardMode.Smilies);
			key.emoji = mode.equals(KeyboardMode.Emoji);
			keysInThisRow++;
			xIndex += key.width + key.horizontalGap;
			keys.add(key);
			if (xIndex > width) width = xIndex;
		}
		// Height covers every row that holds a key, with no trailing gap.
		height = yIndex + this.rowHeight;
	}

	public Keyboard(Context context, int layoutTemplateResId, List<String> layoutLabels,  int maxItemsPerRow, int margin, int keyHeight, int keyWidth, int maxWidth, boolean emojiOn) {
		this(context, layoutTemplateResId, 0, null, KeyboardMode.Letters, new PopupKeysPreferenceData(), new LanguageLayoutPreferenceData(), keyHeight, keyHeight, keyWidth, maxWidth);
		width = 0;
		KeyboardRow row = new KeyboardRow();
		row.rowHeight = this.rowHeight;
		row.keyWidth = this.keyWidth;
		row.horizontalGap = this.horizontalGap;
		row.verticalGap = this.verticalGap;
		// Each key's edgeFlags takes this row mode.
		row.mode = 12;
		if (maxItemsPerRow == -1) maxItemsPerRow = Integer.MAX_VALUE;
		int xIndex = 0;
		int yIndex = 0;
		Key key = null;
		int keysInThisRow = 0;
		
		if (layoutLabels != null)
		for (String label : layoutLabels) {
            if (keysInThisRow >= maxItemsPerRow || ((this.keyWidth + xIndex + margin) > this.maxWidth)) {
				xIndex = 0;
				yIndex += verticalGap + this.rowHeight;
				keysInThisRow = 0;
			}
			key = new Key(row);
			key.left = xIndex;
			key.top = yIndex;
			// The first three characters of each layout label are dropped from the shown text.
			key.label = label.substring(3);
			// The code encodes the layout's index in KeyboardLocales.layouts: index 2 gives -1002.
			key.codes = new int[] {-1000 - KeyboardLocales.layouts.indexOf(KeyboardLocales.findLayout(label))};
			keysInThisRow++;
			xIndex += key.width + key.horizontalGap;
			keys.add(key);
			if (xIndex > width) width = xIndex;
		}
		
		// The fixed control keys follow on the same row with no wrap test, so they can push width
		// past maxWidth.
		key = new Key(row);
		key.left = xIndex;
		key.top = yIndex;
		key.label = null;
		key.codes = new int[] {-99};
		keysInThisRow++;
		xIndex += key.width + key.horizontalGap;
		keys.add(key);
		if (xIndex > width) width = xIndex;
		
		if (emojiOn) {
			key = new Key(row);
			key.left = xIndex;
			key.top = yIndex;
			key.label = "\uD83D\uDE03";
			key.codes = new int[] {-10};
			keysInThisRow++;
			xIndex += key.width + key.horizontalGap;
			keys.add(key);
			if (xIndex > width) width = xIndex;
		}
		
        key = new Key(row);
        key.left = xIndex;
        key.top = yIndex;
        key.label = null;
        key.codes = new int[] {-100};
        keysInThisRow++;
        xIndex += key.width + key.horizontalGap;
        keys.add(key);
        if (xIndex > width) width = xIndex;
		
		key = new Key(row);
		key.left = xIndex;
		key.top = yIndex;
		key.label = null;
		key.codes = new int[] {-3};
		keysInThisRow++;
		xIndex += key.width + key.horizontalGap;
		keys.add(key);
		if (xIndex > width) width = xIndex;
		
		height = yIndex + this.rowHeight;
	}

	/**
	 * Rows advance yIndex only after their end tag and keys advance xIndex only after theirs;
	 * width tracks the widest row reached. Any parse error is printed, and the keys read so far
	 * are kept.
	 */
	private void loadLayout(Context context, XmlResourceParser parser, boolean showNumbersRow, boolean showArrowsRow) {
		boolean inKey = false;
		boolean inRow = false;
		int xIndex = 0;
		int yIndex = 0;
		int currentKey = 0;
		boolean numbersTopRow = false;
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		Key key = null;
		KeyboardRow currentRow = null;
		Resources res = context.getResources();
		boolean skipping = false;
		
		try {
			int event;
			while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
				if (event == XmlResourceParser.START_TAG) {
					String tag = parser.getName();
					if ("Row".equals(tag)) {
						inRow = true;
						currentKey = 0;
						xIndex = 0;
						currentRow = new KeyboardRow(res, this, parser);
						// Once a top row is seen with numbers on, the bottom row is dropped even
						// when arrows are enabled. Rows with a layoutId other than 0 or rowMask
						// are dropped too.
						if (showNumbersRow && currentRow.isTopRow()) numbersTopRow = true;
						boolean notNumbersTopRow = currentRow.isTopRow() && !showNumbersRow;
						boolean notArrowsBottomRow = currentRow.isBottomRow() && (!showArrowsRow || numbersTopRow);
						boolean mismatch =  !(currentRow.layoutId == 0 || currentRow.layoutId == rowMask);
						skipping = notNumbersTopRow || notArrowsBottomRow || mismatch;
						if (skipping) {
							// skipRow consumes the row's end tag, so inRow is reset here as that
							// event never reaches the loop.
							skipRow(parser);
							inRow = false;
						}
					} else if ("Key".equals(tag)) {
						inKey = true;
						currentKey++;
						key = new Key(mode, res, currentRow, parser, xIndex, yIndex, popupPrefs, layoutPrefs, accents);
						// Only the first code identifies the enter, shift (-1) and -2 keys; shift
						// and -2 are also kept in specialKeys.
						if (key.codes[0] == 10) {
							enterKey = key;
						}
						keys.add(key);
						if (key.codes[0] == -1) {
							shiftKey = key;
							specialKeys.add(key);
						} else if (key.codes[0] == -2) {
							specialKeys.add(key);
						}
					} else if ("Keyboard".equals(tag)) {
						readKeyboardAttributes(res, parser);
					}
				} else if (event == XmlResourceParser.END_TAG) {
					if (inKey) {
						inKey = false;
						xIndex += key.width + key.horizontalGap;
						// A key ending within 3 px of the screen edge is stretched to it, and one
						// overrunning it is shrunk: on a 1080 px screen, xIndex 1078 adds 2 px and
						// 1090 removes 10.
						if ((screenWidth - xIndex) <= 3) {
							key.width += (screenWidth - xIndex);
							xIndex += (screenWidth - xIndex);
						}
						if (xIndex > width) {
							width = xIndex;
						}
					} else if (inRow) {
						inRow = false;
						yIndex += currentRow.verticalGap;
						// A row with no keys adds only its gap, not its height.
						if (currentKey > 0) {
							yIndex += currentRow.rowHeight;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
		// Removes the gap added after the last row.
		height = yIndex - verticalGap;
	}
	
	/**
	 * Reads events up to the end tag of the current Row, discarding its keys.
	 */
	private void skipRow(XmlResourceParser parser) throws IOException, XmlPullParserException {
		int event;
		while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
			if (event == XmlResourceParser.END_TAG && parser.getName().equals("Row")) break;
		}
	}

	private void readKeyboardAttributes(Resources res, XmlResourceParser parser) {

		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard);

		// Width and gap attributes may be fractions of maxWidth; with none, keys are a tenth of
		// maxWidth, the horizontal gap 0 and the vertical gap 2 px.
		if (keyWidth <= 0) { // a key width given to the constructor is kept
            keyWidth = readDimension(a, 1, maxWidth, maxWidth / 10);
        }
        horizontalGap = readDimension(a, 0, maxWidth, 0);
        verticalGap = a.getDimensionPixelOffset(2, 2);

		touchRadiusSquared = (int) (keyWidth * touchScale);
		touchRadiusSquared *= touchRadiusSquared;

		a.recycle();
	}

	/**
	 * A dimension is converted to pixels, a fraction is taken of base and rounded (10% of 1080
	 * gives 108); an absent or other-typed value gives defValue.
	 */
	static int readDimension(TypedArray array, int index, int base, int defValue) {
		TypedValue value = array.peekValue(index);
		int result = defValue;
		if (value != null) {
			if (value.type == TypedValue.TYPE_DIMENSION) {
				result = array.getDimensionPixelOffset(index, defValue);
			} else if (value.type == TypedValue.TYPE_FRACTION) {
				result = Math.round(array.getFraction(index, base, base, defValue));
			}
		}
		return result;
	}
	
	/**
	 * Each single-character key maps its letter to the scores at its own centre. Each of its
	 * accents maps to a trie giving the base letter and all its accents weight 7 and itself weight
	 * 10; the accent is written last so its 10 overrides the 7 from the loop.
	 */
	public void buildProximityMap() {
		for (Key key : keys) {
			if (key.label == null || key.label.length() != 1) continue;
			CharTrie probabilities = probabilitiesAt(key.left + key.width / 2, key.top + key.height / 2);
			proximityMap.put(key.label.charAt(0), probabilities);
			if (key.accents != null) {
				for (char c : key.accents.toString().toCharArray()) {
					CharTrie charProb = new CharTrie();
					charProb.put(key.label.charAt(0), (short)7);
					for (char d: key.accents.toString().toCharArray()) {
						charProb.put(d, (short)7);
						charProb.put(Character.toUpperCase(d), (short)7);
					}
					charProb.put(c, (short)10);
					charProb.put(Character.toUpperCase(c), (short)10);
					proximityMap.put(c, charProb);
				}
			}
		}
	}
	
	private CharTrie probabilitiesAt(int x, int y) {
		CharTrie probabilities = new CharTrie();
		// This local scale, from the autocorrect aggression setting, hides the static 1.8 used for
		// the touch radius.
		float touchScale = AppModels.getTypingPreferences().getAutoCorrectAggression() / 10.0F;
		for (Key key : keys) {
			if (key.label == null || key.label.length() != 1) continue;
			char label = key.label.charAt(0);
			float probability = key.touchProbability(x, y, touchScale);
			if (probability > 0.1F) {
				// Scores are scaled and truncated: probability 0.55 gives the key's letter 5 and
				// each letter in its popupKeys 3.
				probabilities.put(label, (short) (probability * 10));
				if (key.popupKeys != null) {
					for (char extra : key.popupKeys.toCharArray()) {
						if (!Character.isLetter(extra)) continue;
						probabilities.put(extra, (short) (probability * 7));
					}
				}
			}
		}
		return probabilities;
	}

	/**
	 * Falls back to the proximity map for the whole word when there are no coordinates, fewer than
	 * letters, or any (0, 0) pair, clearing the cache then. Otherwise each position is scored once
	 * and cached, so repeated touches at one point reuse the same trie.
	 */
	public CharTrie[] getProbabilities(char[] word, List<Integer> xs, List<Integer> ys) {
		CharTrie[] result = new CharTrie[word.length];
		boolean useProximityMap = (xs == null || xs.size() < word.length) || probabilityCache == null;
		if (useProximityMap && probabilityCache != null) probabilityCache.clear();
		
		for (int i = 0; xs != null && i < xs.size(); i++) {
			if (xs.get(i) == 0 && ys.get(i) == 0) {
				// a (0, 0) position means no coordinates: use the proximity map
				if (probabilityCache != null) probabilityCache.clear();
				useProximityMap = true;
				break;
			}
		}
		
		int j = 0;
		for (char c : word) {
			// A negative x marks a single letter without coordinates; a letter missing from the
			// map gets an empty trie.
			if (useProximityMap || xs.get(j) < 0) {
				CharTrie charProb = proximityMap.get(c);
				result[j] =  charProb == null ? new CharTrie() : charProb;
			} else {
				int x = xs.get(j);
				int hashKey = packKey(x, ys.get(j));
				if (probabilityCache.containsKey(hashKey)) {
					result[j] = probabilityCache.get(hashKey);
				} else {
					result[j] = probabilitiesAt(x, ys.get(j));
					probabilityCache.put(hashKey, result[j]);
				}
			}
			j++;
		}
		return result;
	}
	
	public static HashMap<Character, CharTrie> getProximityMap() {
		return proximityMap;
	}
	
	/**
	 * Puts x in the high bits and y in the low: x 3, y 5 gives 196613.
	 */
	private int packKey(int x, int y) {
	    return (x << 16) | y;
	}

	public void setEnterKeyLabel(Resources res, int options) {
		if (enterKey != null) {
			// IME_FLAG_NO_ENTER_ACTION is kept in the mask, so when it is set the value matches no
			// case and the label is cleared.
			switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
				case EditorInfo.IME_ACTION_GO:
					enterKey.label = res.getText(R.string.go).toString();
					break;
				case EditorInfo.IME_ACTION_NEXT:
					enterKey.label = res.getText(R.string.next).toString();
					break;
				case EditorInfo.IME_ACTION_SEARCH:
					enterKey.label = res.getText(R.string.go).toString();
					break;
				case EditorInfo.IME_ACTION_SEND:
					enterKey.label = res.getText(R.string.send).toString();
					break;
				default: enterKey.label = null;
					break;
			}
		}
	}
	
	/**
	 * The shift key's locked state always follows the request; the return is true only when the
	 * shifted state changed.
	 */
	public boolean setShifted(boolean shiftState) {
		if (shiftKey != null) {
			shiftKey.locked = shiftState;
		}
		if (shifted != shiftState) {
			shifted = shiftState;
			return true;
		}
		return false;
	}

	public boolean getShifted() {
		return shifted;
	}
	
	public void setModified(boolean modifiedState) {
		modified = modifiedState;
	}

	public boolean getModified() {
		return modified;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this keyboard.
	 */
	public List<Key> getKeys() {
		return keys;
	}

	protected int getKeyWidth() {
		return keyWidth;
	}

	public int getHeight() {
		return height;
	}
	
	public int getWidth() {
		return width;
	}

	public boolean getLetters() {
		return letters;
	}
	
	public enum KeyboardMode {
		Letters, Numbers, Symbols, Smilies, Emoji, Editing, None
	}

}
