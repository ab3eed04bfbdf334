/*
 * Draws a grid of keys into an off-screen bitmap and turns touches on it into key codes, text and
 * cursor moves for a KeyboardActionListener. Setup and theme application build the paints,
 * gradient drawables and sizes that drawKeyboardToBuffer uses; markDirty and invalidateKey mark
 * what to repaint, and onDraw copies the buffer to the screen. A touch records a pending key on
 * down, and that key is sent on release or when another finger lands. A Handler drives
 * auto-repeat, delayed long-press popups and delayed preview dismissal. A long press inflates a
 * second instance of this class as a popup keyboard inside a PopupWindow; while it shows, the main
 * view forwards moves and the final release to it in popup coordinates. setup must run before
 * drawing or touch handling, because the theme, sizes and paint styles come from it.
 */
package com.peltatix.magickeyboard2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.peltatix.dictionary.TextUtil;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.preferences.BackgroundTexture;
import com.peltatix.magickeyboard2free.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A view that renders a virtual {@link Keyboard}.
 */
public class CustomKeyboardView extends View implements View.OnClickListener {

	/**
	 * One horizontal step of cursor movement: a fiftieth of the display width in pixels, read from
	 * system metrics, so a 1080 px display gives 21.
	 */
	public static final int unitWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 50;

    /**
     * Distance a drag must exceed to enter cursor mode: ten units, which is 210 px on a 1080 px
     * display. Once cursor mode is on, a single unit is enough.
     */
    public static final int swipeThreshold = unitWidth * 10;

    /**
     * Receives key codes, text and actions. setup sets it and release clears it; the key send
     * paths check it for null.
     */
    private KeyboardActionListener actionListener;
	/**
	 * previewWindow shows the enlarged pressed key and popupWindow holds the long-press popup
	 * keyboard. Each exists only when setup asked for it, and each is recreated after
	 * showAtLocation throws.
	 */
	private PopupWindow previewWindow, popupWindow;
	/**
	 * 1.15 times the key height preference; also used as the row height of letter and locale popup
	 * keyboards.
	 */
	private int previewHeight;
	/**
	 * Base label size, derived in updateSizes from key and screen size; the label sizes below are
	 * fractions of it.
	 */
	private int unitTextSize;
	private int labelSizeSmall;
	private int labelSizeLarge;
	private int labelSizeMini;
	private int baseTextSize;
	private int iconSize;
	private int gapPx;
	/**
	 * applyThemeWithSize resets this from preferences and sets it false for the popup view.
	 */
	private boolean previewEnabled = false;
	/**
	 * Chooses the preview's paints and background in applyThemeWithSize: inverted colours on the
	 * foreground fill, or plain colours on the screen colour.
	 */
	private boolean invertKeyColours = true;
	/**
	 * Set once the popup window is shown and cleared on dismissal. While it is set, touches go to
	 * the popup view and the buffer gets a dark overlay.
	 */
	private boolean popupShowing;
	/**
	 * Window position of the popup with the window offset included; toPopupColumn and toPopupRow
	 * subtract it to map touches into the popup.
	 */
	private int popupX, popupY;
	// Width of the popup and key preview border
	private int popupBorderWidth;
	/** Key preview view */
	private PreviewTextView previewView;
	/** Cache of pre-rendered key backgrounds, keyed by background drawable and key size */
	private Map<List<Object>, Bitmap> keyBitmapCache = new HashMap<List<Object>, Bitmap>();
	/**
	 * keyboardBitmap is the off-screen buffer that bufferCanvas draws into; backgroundBitmap is
	 * the theme image scaled to the view size.
	 */
	private Bitmap keyboardBitmap, backgroundBitmap;
	/**
	 * Set by markDirty and cleared after each buffer draw. onDraw repaints the buffer only when
	 * this flag, layoutDirty or a missing buffer asks for it.
	 */
	private boolean redrawPending = false;
	/**
	 * Either a BackgroundTexture name or a file path. It is nulled after a failed load, so the
	 * screen colour is drawn instead.
	 */
	private String backgroundImage;
	private Canvas bufferCanvas;
	/** Key to redraw alone on the next buffer draw */
	private Key pressedKey;
	private Paint separatorPaint;
	/**
	 * Screen background colour from the theme. It is drawn when no image is used and is the base
	 * of the separator colour.
	 */
	private int backgroundColor = 0;
	private Paint textPaint = new Paint(), hintPaint = new Paint(), smallBoldPaint = new Paint(), mediumBoldPaint = new Paint(),
			invertedTextPaint = new Paint(), invertedHintPaint = new Paint(), invertedSmallBoldPaint = new Paint(),
			invertedBoldPaint = new Paint(), invertedBoldTextPaint = new Paint(), mediumInvertedBoldPaint = new Paint();
	private Paint iconPaint = new Paint(), invertedIconPaint = new Paint(), iconStrokePaint = new Paint();
    private Paint clearPaint = new Paint();
	private Typeface typefaceRegular, typefaceBold, typefaceBoldAlt, typefaceRegularAlt, typefacePreview;
	/**
	 * Gradient backgrounds rebuilt on each theme application; drawKeyboardToBuffer picks one pair
	 * per key from its pressed state and whether it is a function key.
	 */
	private GradientDrawable keyBackground, activeKeyBackground, modKeyBackground;
	/**
	 * Only the alpha of this shape matters. renderKeyBitmap draws it through the DST_OUT paint,
	 * and its opaque colours make it erase exactly the rounded key outline.
	 */
	private GradientDrawable bgShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {-1, -1});
	private GradientDrawable modKeyPressedBackground, specialKeyBackground, specialKeyPressedBackground, previewBackground, popupBackground, previewBackgroundAlt;
	/**
	 * Inset, corner radius and highlight offset in pixels, copied from the theme and rescaled in
	 * updateSizes once the view has a width. The two alphas mask the key gradients.
	 */
	private int topAlpha, bottomAlpha, insetX, cornerRadius, shadowOffset, iconStrokeWidth;
	/** Pending key touch: key index, x and y */
	private static int[] touchTarget = {-1,-1,-1};
	/** Pointer count of the most recently processed touch event */
	private int lastPointerCount = 1;
	/**
	 * Index of the key drawn as pressed, or NOT_A_KEY. It changes through setPressedKeyIndex or
	 * selectKey, which release the old key and repaint both keys.
	 */
	private int pressedKeyIndex = NOT_A_KEY;
	/**
	 * Null for views set up without a handler, such as the popup view. Repeats, popups, previews
	 * and the press highlight of setPressedKeyIndex all need it.
	 */
	private KeyboardHandler handler;
	private KeyboardTheme theme;
	/**
	 * Key unit sizes in pixels that updateSizes derives text sizes from. onSizeChanged resets the
	 * width to a tenth of the view, or for a popup to the view width divided by the key count.
	 */
	private int keyUnitWidth, keyUnitHeight;
	/**
	 * Layout resources read from the view's attributes: one inflates the popup view and the other
	 * the preview. A zero popup layout disables long-press popups.
	 */
	private int popupKeyboardLayoutId, previewLayoutId;
	/**
	 * The popup keyboard view currently built. It is replaced on each popup and dropped on
	 * dismissal.
	 */
	private CustomKeyboardView popupKeyboardView;
	private Keyboard keyboard;
	/**
	 * Array copy of the keyboard's key list, taken in setKeyboard; key indexes in touch handling
	 * and handler messages refer to this array.
	 */
	private Key[] keys;
	private boolean proximityCorrection;
	/**
	 * Set by computeProximityRadius to the square of 1.4 times the mean key size plus gap.
	 */
	private int proximityRadiusSq;
    /**
     * True while a swipe moves the cursor; a release in this mode sends no key.
     */
    private boolean cursorMode;
    /**
     * Point the current cursor drag is measured from. It is null until the first move after
     * setCursorMode(false).
     */
    private Integer dragStartX = null;
    private Integer dragStartY = null;
    /**
     * Time of the last down, in milliseconds. A drag only enters cursor mode within 250 ms of it.
     */
    private long touchDownTime;
    /**
     * destroyed makes onDraw and reset do nothing after release. layoutDirty makes the next buffer
     * draw check the bitmap size and repaint the whole view.
     */
    private boolean destroyed = false, layoutDirty;
    /**
     * When set, showPopup moves popupY to at least half a key height.
     */
    private boolean alignPopupTop = false;
    /**
     * dirtyRect collects the areas to repaint into the buffer and is emptied after each draw.
     * clipBounds is reused to read the canvas clip without allocating.
     */
    private Rect dirtyRect, clipBounds;

    /**
     * Posts delayed work back onto the view: key repeat, long-press popup and preview dismissal.
     * It holds the view weakly and drops messages once the view is gone.
     */
    static class KeyboardHandler extends Handler {
		private static final int MSG_CALLBACK = 1;
		private static final int MSG_POINTER_UP = 2;
		private static final int MSG_REPEAT = 3;
		private static final int MSG_POPUP = 4;
		private final WeakReference<CustomKeyboardView> view;

		KeyboardHandler(CustomKeyboardView parent) {
			view = new WeakReference<CustomKeyboardView>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			CustomKeyboardView parentView = view.get();
			if (parentView == null) return;
			switch (msg.what) {
				case MSG_POINTER_UP:
					parentView.dismissPreview();
					break;
				case MSG_REPEAT:
					// msg.obj carries the key index, and arg1 and arg2 carry the touch point.
					parentView.scheduleKeyRepeat((Integer)msg.obj, msg.arg1, msg.arg2);
					break;
				case MSG_POPUP:
					// arg1 is 1 when the press began on a shifted letters keyboard; pressKey
					// passes this on to showPopup.
					parentView.pressKey((Integer)msg.obj, msg.arg1==1);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Creates a new custom keyboard view.
	 */
	public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by position in the KeyboardView styleable: index 8 gives the popup
        // keyboard layout and index 2 the preview layout, with 0 when absent.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.KeyboardView, 0, 0);
        popupKeyboardLayoutId = attributes.getResourceId(8, 0);
        previewLayoutId = attributes.getResourceId(2, 0);
        // The rectangles are allocated once and reused on every buffer draw.
        dirtyRect = new Rect();
        clipBounds = new Rect(0, 0, 0, 0);
	}

	/**
	 * Sends the key and schedules the next repeat.
	 */
	public void scheduleKeyRepeat(int keyIndex, int x, int y){
		// repeatCount counts the sends since the press; onTouchEvent resets it on release and on
		// cancel.
		repeatCount++;
		sendKeyForTouch(keyIndex, x, y);
		Message msg = new Message();
		msg.what = KeyboardHandler.MSG_REPEAT;
		msg.obj = keyIndex;
		msg.arg1 = x;
		msg.arg2 = y;
		// The delay between sends shrinks as the repeat goes on: 100 ms for the first eleven
		// sends, 20 ms up to the twenty-third, then 10 ms. The first repeat comes 500 ms after the
		// down.
		if (repeatCount<12) handler.sendMessageDelayed(msg, 100);
		else if (repeatCount<24) handler.sendMessageDelayed(msg, 20);
		else handler.sendMessageDelayed(msg, 10);
	}

	/**
	 * Dismisses keys preview popup
	 */
	public void dismissPreview() {
		if (previewWindow != null && previewWindow.isShowing())
			previewWindow.dismiss();
	}

	/**
	 * Must run before the view is used. It creates the handler and the windows on request, stores
	 * the listener, applies the theme at the given key size and configures the paint styles.
	 */
	public void setup(boolean useHandler, boolean isPopup, boolean isPreview, KeyboardActionListener listener, int keyHeight,
			int keyWidth, KeyboardTheme theme, boolean alignTop) {
		alignPopupTop = alignTop;
		if (useHandler)
			handler = new KeyboardHandler(this);
		if (isPopup)
			initPopupWindow();
		if (isPreview)
			initPreviewWindow();
		if (listener != null)
			setCustomKeyboardActionListener(listener);
		applyThemeWithSize(keyHeight, keyWidth, theme);
		// initPaints runs after the theme on this first setup, so its setAlpha(255) calls leave
		// the two text paints opaque whatever alpha the theme colours carried.
		initPaints();
	}

	private void initPopupWindow() {
		popupWindow = new PopupWindow(getContext());
		// With clipping off, the window may extend past the screen edges, so showPopup clamps the
		// position itself.
		popupWindow.setClippingEnabled(false);
	}

	private void initPreviewWindow() {
		previewWindow = new PopupWindow(getContext());
		// The preview window takes no touches, so events keep reaching the keyboard view. Popup
		// views get no preview view.
		previewWindow.setTouchable(false);
		if (!isPopupKeyboard()) {
			// The preview layout's root must be a PreviewTextView, or this cast fails.
			previewView = (PreviewTextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(previewLayoutId, null);
			previewWindow.setContentView(previewView);
		}
	}

	/**
	 * Sets only styles, alignment, stroke joins and caps; colours and sizes come from
	 * applyThemeWithSize and updateSizes.
	 */
	private void initPaints() {
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL_AND_STROKE);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setAlpha(255);
		invertedTextPaint.setAntiAlias(true);
		invertedTextPaint.setStyle(Style.FILL_AND_STROKE);
		invertedTextPaint.setTextAlign(Align.CENTER);
		invertedTextPaint.setAlpha(255);
		hintPaint.setAntiAlias(true);
		hintPaint.setStyle(Style.FILL_AND_STROKE);
		hintPaint.setTextAlign(Align.CENTER);
		hintPaint.setFakeBoldText(true);
		invertedHintPaint.setAntiAlias(true);
		invertedHintPaint.setStyle(Style.FILL_AND_STROKE);
		invertedHintPaint.setTextAlign(Align.CENTER);
		smallBoldPaint.setAntiAlias(true);
		smallBoldPaint.setStyle(Style.FILL_AND_STROKE);
		smallBoldPaint.setTextAlign(Align.CENTER);
		smallBoldPaint.setFakeBoldText(true);
		invertedSmallBoldPaint.setAntiAlias(true);
		invertedSmallBoldPaint.setStyle(Style.FILL_AND_STROKE);
		invertedSmallBoldPaint.setTextAlign(Align.CENTER);
		invertedBoldPaint.setAntiAlias(true);
		invertedBoldPaint.setStyle(Style.FILL_AND_STROKE);
		invertedBoldPaint.setTextAlign(Align.CENTER);
		invertedBoldTextPaint.setAntiAlias(true);
		invertedBoldTextPaint.setStyle(Style.FILL_AND_STROKE);
		invertedBoldTextPaint.setTextAlign(Align.CENTER);
		mediumBoldPaint.setAntiAlias(true);
		mediumBoldPaint.setStyle(Style.FILL_AND_STROKE);
		mediumBoldPaint.setTextAlign(Align.CENTER);
		mediumInvertedBoldPaint.setAntiAlias(true);
		mediumInvertedBoldPaint.setStyle(Style.FILL_AND_STROKE);
		mediumInvertedBoldPaint.setTextAlign(Align.CENTER);
        iconPaint.setAntiAlias(true);
        iconPaint.setStyle(Style.STROKE);
        iconPaint.setTextAlign(Align.CENTER);
        iconPaint.setStrokeJoin(Join.ROUND);
        iconPaint.setStrokeCap(Cap.ROUND);
		invertedIconPaint.setAntiAlias(true);
		invertedIconPaint.setStyle(Style.STROKE);
		invertedIconPaint.setTextAlign(Align.CENTER);
        invertedIconPaint.setStrokeJoin(Join.ROUND);
        invertedIconPaint.setStrokeCap(Cap.ROUND);
		iconStrokePaint.setAntiAlias(true);
		iconStrokePaint.setStyle(Style.STROKE);
		iconStrokePaint.setTextAlign(Align.CENTER);
        iconStrokePaint.setStrokeJoin(Join.ROUND);
        iconStrokePaint.setStrokeCap(Cap.ROUND);
        clearPaint = new Paint();
        // DST_OUT erases the destination wherever the source is opaque. renderKeyBitmap uses it to
        // cut the key shape out of the highlight.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	/**
	 * Applies the theme supplied to the keyboard view.
	 * @param theme
	 */
	public void applyTheme(KeyboardTheme theme){
		// Keeps the current key unit sizes.
		applyThemeWithSize(keyUnitHeight, keyUnitWidth, theme);
	}

	/**
	 * Applies the theme supplied to the keyboard view at the height and widths
	 * given.
     * @param keyHeight in pixels
     * @param keyWidth in pixels
	 * @param theme
	 */
	public void applyThemeWithSize(int keyHeight, int keyWidth, KeyboardTheme theme){
		// Each theme application builds new drawables, and the cache is keyed by drawable object,
		// so old entries could never be hit again.
		keyBitmapCache.clear();
		keyUnitHeight = keyHeight;
		keyUnitWidth = keyWidth;
		// Only the main keyboard loads an image, and only when the URI changed. A change to null
		// recycles the old bitmap and loads nothing.
		if (!isPopupKeyboard() && (backgroundImage == null || !backgroundImage.equals(theme.getBackgroundImageUri()))) {
			backgroundImage = theme.getBackgroundImageUri();
			loadBackgroundImage();
		}
		this.theme = theme;
		// Raw theme values; updateSizes below rescales them when the view already has a width.
		insetX = theme.getGapPx();
		cornerRadius = theme.getCornerPx();
		shadowOffset = theme.getHighlightPx();
		topAlpha = theme.getBackgroundAlpha();
		bottomAlpha = theme.getHighlightAlpha();
		updateSizes();
		// Preview and colour inversion are read from the popup-key preferences each time the theme
		// is applied.
		previewEnabled = !isPopupKeyboard() && AppModels.getPopupKeysPreferences().isKeyPreviewEnabled();
		invertKeyColours = AppModels.getPopupKeysPreferences().isInvertKeyColours();
		String keyboardFontFamily = AppModels.getAppearancePreferences().getKeyboardFontFamily();
		// All five typefaces come from one font family preference. Here the two regular ones are
		// identical, and so are the three bold ones.
		typefaceRegular = Typeface.create(keyboardFontFamily, Typeface.NORMAL);
		typefaceRegularAlt = Typeface.create(keyboardFontFamily, Typeface.NORMAL);
		typefaceBold = Typeface.create(keyboardFontFamily, Typeface.BOLD);
		typefaceBoldAlt = Typeface.create(keyboardFontFamily, Typeface.BOLD);
		typefacePreview = Typeface.create(keyboardFontFamily, Typeface.BOLD);
		textPaint.setTypeface(typefaceRegular);
		invertedTextPaint.setTypeface(typefaceRegular);
		hintPaint.setTypeface(typefaceRegularAlt);
		invertedHintPaint.setTypeface(typefaceRegularAlt);
		invertedBoldPaint.setTypeface(typefaceBold);
		invertedBoldTextPaint.setTypeface(typefaceBold);
		mediumBoldPaint.setTypeface(typefaceRegularAlt);
		mediumInvertedBoldPaint.setTypeface(typefaceRegularAlt);
		backgroundColor = theme.getScreenBackgroundColour();
		separatorPaint = new Paint();
		separatorPaint.setColor(ColorUtils.adjust(backgroundColor,5));
		separatorPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.keyboard_suggbar_separator));
		// Each filter keeps the RGB bits and ANDs the alpha with the theme alpha. For a top alpha
		// of 0x80 the filter is 0x80FFFFFF, so an opaque 0xFF336699 becomes 0x80336699.
		int rgbMask = 0x00ffffff;
		int topFilter = topAlpha << 24;
		topFilter = topFilter | rgbMask;
		int bottomFilter = bottomAlpha << 24;
		bottomFilter = bottomFilter | rgbMask;
		textPaint.setColor(theme.getForegroundColour());
		invertedTextPaint.setColor(theme.getBackgroundColour());
		hintPaint.setColor(theme.getSymbolForegroundColour());
		invertedHintPaint.setColor(theme.getBackgroundColour());
		smallBoldPaint.setColor(theme.getAltSymbolForegroundColour());
		invertedSmallBoldPaint.setColor(theme.getBackgroundColour());
		invertedBoldPaint.setColor(theme.getAltForegroundColour());
		invertedBoldTextPaint.setColor(theme.getAltForegroundColour());
		mediumBoldPaint.setColor(theme.getAltSymbolForegroundColour());
		mediumInvertedBoldPaint.setColor(theme.getBackgroundColour());
		iconPaint.setColor(theme.getAltForegroundColour());
		iconStrokePaint.setColor(theme.getForegroundColour());
		invertedIconPaint.setColor(theme.getBackgroundColour());
		bgShape.setCornerRadius(getBackgroundRadius(theme));
		// Normal and modifier keys use the top alpha, and special keys and their pressed form use
		// the highlight alpha. Pressed and preview fills are solid theme colours.
		keyBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {theme.getBackgroundColour() & topFilter,
				theme.getBackgroundColourDark() & topFilter});
		keyBackground.setCornerRadius(theme.getCornerPx());
		specialKeyBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {theme.getHighlightColour() & bottomFilter,
				theme.getHighlightColourDark() & bottomFilter});
		specialKeyBackground.setCornerRadius(getKeyCornerRadius(theme));
		activeKeyBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {theme.getForegroundColour(),
                theme.getForegroundColour()});
		activeKeyBackground.setCornerRadius(theme.getCornerPx());
		modKeyBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {theme.getAltBackgroundColour() & topFilter,
                theme.getAltBackgroundColourDark() & topFilter});
		modKeyBackground.setCornerRadius(theme.getCornerPx());
		specialKeyPressedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {theme.getAltHighlightColour() & bottomFilter,
				theme.getAltHighlightColourDark() & bottomFilter});
		specialKeyPressedBackground.setCornerRadius(getKeyCornerRadius(theme));
		modKeyPressedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {theme.getForegroundColour(),
                theme.getForegroundColour()});
		modKeyPressedBackground.setCornerRadius(theme.getCornerPx());
		previewBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {theme.getForegroundColour(),
                theme.getForegroundColour()});
		previewBackground.setCornerRadius(theme.getCornerPx());
		previewBackgroundAlt = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {theme.getScreenBackgroundColour(),
                theme.getScreenBackgroundColour()});
		previewBackgroundAlt.setCornerRadius(theme.getCornerPx());
		popupBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {theme.getBackgroundColour(),
				theme.getBackgroundColourDark()});
		popupBackground.setCornerRadius(theme.getCornerPx());
		if (popupWindow!=null) {
			// The popup window gets a transparent layer under a rounded fill of the screen colour.
			ColorDrawable colorDrawable = new ColorDrawable(0);
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {theme.getScreenBackgroundColour(),
                    theme.getScreenBackgroundColour()});
			gradientDrawable.setCornerRadius(theme.getCornerPx());
			Drawable[] layers = new Drawable[] { colorDrawable, gradientDrawable };
			LayerDrawable layerDrawable = new LayerDrawable(layers);
			popupWindow.setBackgroundDrawable(layerDrawable);
		}
		if (previewView!=null) {
			if (invertKeyColours) {
				previewView.setTextPaint(invertedTextPaint);
				previewView.setIconPaint(invertedIconPaint);
                previewView.setGradientDrawable(previewBackground);
			} else {
				previewView.setTextPaint(textPaint);
				previewView.setIconPaint(iconStrokePaint);
                previewView.setGradientDrawable(previewBackgroundAlt);
			}
            // Preview icons are 15 percent larger than key icons; updateSizes above has already
            // refreshed iconSize.
            previewView.setIconSize((int)(1.15f * iconSize));
			previewView.setTypeface(typefacePreview);
		}
		if (previewWindow!=null) {
			previewWindow.setBackgroundDrawable(null);
		}
        // A theme change repaints every key through the buffer.
        markDirty();
	}

	private int getBackgroundRadius(KeyboardTheme t){
		// The background shape's radius is two pixels more than the key corner.
		return t.getCornerPx() + 2;
	}

	/**
	 * Special key corners grow by the highlight offset only when the theme has rounded corners:
	 * corner 8 with highlight 2 gives 10, and corner 0 stays 0.
	 */
	private int getKeyCornerRadius(KeyboardTheme t){
		int ret = t.getCornerPx();
		ret += t.getCornerPx() == 0 ? 0 : t.getHighlightPx();
		return ret;
	}

	/**
	 * Portrait and landscape use different caps. In portrait on a 1080x2340 display with 150 px
	 * keys and a 108 px unit width, the height cap is 98, 150 x 0.45 gives 67 and the width cap is
	 * 75, so the unit text size is 67 and the icon size 56.
	 */
	private void updateSizes() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int defaultHeight;
		if (dm.heightPixels>dm.widthPixels) {
			defaultHeight = (int)Math.max(dm.heightPixels * 0.042f, 20f);
			unitTextSize = (int)Math.min(keyUnitHeight * 0.45f, defaultHeight);
			unitTextSize = (int)Math.min(keyUnitWidth * 0.7f, unitTextSize);
			iconSize = (int)(unitTextSize * 0.85f);
		} else {
			defaultHeight = (int)Math.max(dm.heightPixels * 0.07f, 20f);
			unitTextSize = (int)Math.min(keyUnitHeight * 0.58f, defaultHeight);
			unitTextSize = (int)Math.min(keyUnitWidth * 0.5f, unitTextSize);
			iconSize = (int)(unitTextSize * 0.75f);
		}
		// Once the view has a width, a view narrower than the display scales inset and corner by
		// view width over display width, so 540 px on a 1080 px display gives 0.5. Popup and
		// full-width views keep factor 1. The highlight offset only gets half the factor added
		// before truncation.
		if (getWidth()>0){
			float scaleFactor = isPopupKeyboard() || getWidth()==dm.widthPixels ? 1f : (float)getWidth()/dm.widthPixels;
			insetX = (int)(theme.getGapPx() * scaleFactor);
			cornerRadius = (int)(theme.getCornerPx() * scaleFactor);
			shadowOffset = (int)(theme.getHighlightPx() + (0.5 * scaleFactor));
		}
        iconStrokeWidth = (int) getResources().getDimension(R.dimen.icon_stroke_width);
        popupBorderWidth = (int) getResources().getDimension(R.dimen.popup_border_width);
		// From a unit size of 67, the small and mini sizes are 50 and the large size is 77.
		labelSizeSmall = (int) (unitTextSize * 0.75f);
		baseTextSize = unitTextSize;
		labelSizeLarge = (int) (unitTextSize * 1.15f);
		labelSizeMini = (int) (unitTextSize * 0.75f);
		// previewHeight follows the key height preference, not keyUnitHeight.
		previewHeight = (int)(getKeyHeightPx() * 1.15f);
		// The cast covers only the product, so gapPx is 1.15 percent of the width rounded down:
		// 1080 px gives 1242 / 100 = 12. It is 0 while the view has no width.
		gapPx = (int) (1.15f * getWidth()) / 100;
		textPaint.setTextSize(unitTextSize);
		invertedTextPaint.setTextSize(unitTextSize);
		// Hints are 54 percent of the unit size, and the small bold paint 80 percent of that:
		// about 36 and 28.9 px for 67.
		hintPaint.setTextSize(unitTextSize * 0.54f);
		invertedHintPaint.setTextSize(unitTextSize * 0.54f);
        smallBoldPaint.setTextSize(unitTextSize * 0.54f * 0.8f);
        invertedSmallBoldPaint.setTextSize(unitTextSize * 0.54f * 0.8f);
        invertedBoldPaint.setTextSize(unitTextSize);
		invertedBoldTextPaint.setTextSize(unitTextSize);
		mediumBoldPaint.setTextSize(unitTextSize * 0.54f);
		mediumInvertedBoldPaint.setTextSize(unitTextSize * 0.54f);
        iconPaint.setTextSize(unitTextSize);
        iconPaint.setStrokeWidth(iconStrokeWidth);
        invertedIconPaint.setTextSize(unitTextSize);
        invertedIconPaint.setStrokeWidth(iconStrokeWidth);
		iconStrokePaint.setTextSize(unitTextSize);
        iconStrokePaint.setStrokeWidth(iconStrokeWidth);
		if (previewView!=null) {
			previewView.setTextSize(unitTextSize);
			previewView.setBorder(popupBorderWidth);
		}
	}

	/**
	 * Replaces backgroundBitmap with the theme image scaled to the view. It needs a height, so
	 * before layout it only recycles; onSizeChanged loads later, and drawKeyboardToBuffer retries
	 * whenever the bitmap is missing.
	 */
	private void loadBackgroundImage() {
		recycleBackgroundBitmap();
		if (backgroundImage!=null && getHeight()>0) {
			try {
				Bitmap bmp;
				// A texture name loads a bundled drawable. Anything else is treated as a file path
				// and decoded with sampling near the view size first.
				if (BackgroundTexture.containsName(backgroundImage)) {
					bmp = BitmapFactory.decodeResource(getResources(), BackgroundTexture.valueOf(backgroundImage).getDrawableRes());
				} else
					bmp = BitmapHelper.decodeSampledBitmapFromFile(backgroundImage, getWidth(), getHeight());
				// The result is exactly the view size, so drawing can place it at the origin
				// without further scaling.
				backgroundBitmap = Bitmap.createScaledBitmap(bmp, getWidth(), getHeight(), true);
				// An image already at the view's size comes back as the same bitmap, which is kept.
				if (bmp != backgroundBitmap)
					bmp.recycle();
			} catch (FileNotFoundException e) {
				// Clearing the name stops further load attempts; drawing then falls back to the
				// screen colour.
				backgroundImage = null;
				e.printStackTrace();
			} catch (IOException e) {
				backgroundImage = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Key height in pixels from the appearance preference, independent of this view's own size.
	 */
	private int getKeyHeightPx() {
		return AppModels.getAppearancePreferences().getKeyHeightPx(getContext().getResources());
	}

    /**
     * Tears the view down for good. reset runs first, while the windows and handler still exist,
     * to dismiss them and stop messages; then the background, handler, popup view, windows, paints
     * and drawables are dropped. After this, destroyed stops onDraw and reset, and no further
     * drawing or theme work may follow.
     */
    public void release() {
        reset();
        if (backgroundBitmap!=null) {
            if (!backgroundBitmap.isRecycled())
                backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        destroyed = true;
        if (handler!=null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        keyboard = null;
		actionListener = null;
        if (popupKeyboardView!=null) {
            // The popup view is released through the same path.
            popupKeyboardView.release();
            popupKeyboardView = null;
        }
        setBackgroundDrawable(null);
        bufferCanvas = null;
        keyboard = null;
        if (previewWindow!=null) {
            previewWindow.setBackgroundDrawable(null);
            previewWindow = null;
        }
        if (popupWindow!=null) {
            popupWindow.setBackgroundDrawable(null);
            popupWindow = null;
        }
        if (previewView!=null) {
            previewView.setBackgroundDrawable(null);
            previewView = null;
        }
        textPaint = null;
        invertedTextPaint = null;
        hintPaint = null;
        invertedHintPaint = null;
        invertedBoldPaint = null;
        invertedBoldTextPaint = null;
        mediumBoldPaint = null;
        mediumInvertedBoldPaint = null;
        iconPaint = null;
        iconStrokePaint = null;
        invertedIconPaint = null;
        keyBackground = null;
        activeKeyBackground = null;
        previewBackgroundAlt = null;
        popupBackground = null;
        modKeyBackground = null;
        modKeyPressedBackground = null;
        keys = null;
        dirtyRect = null;
        clipBounds = null;
    }

    /**
     * After this, keyboardBitmap is null, which makes the next drawKeyboardToBuffer allocate a new
     * buffer and canvas.
     */
    private void recycleKeyboardBitmap() {
		if (keyboardBitmap!=null) {
			if (!keyboardBitmap.isRecycled())
				keyboardBitmap.recycle();
			keyboardBitmap = null;
		}
	}

    private void recycleBackgroundBitmap() {
        if (backgroundBitmap!=null) {
            if (!backgroundBitmap.isRecycled())
                backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    /**
	 * Attach a keyboard to this view.
	 * @param keyboard
	 */
	public void setKeyboard(Keyboard keyboard) {
		// Passing the same instance does nothing. A new keyboard releases the pressed key, stops
		// repeats, copies the key list and schedules a full relayout and repaint. The argument
		// must not be null.
		if (keyboard != this.keyboard) {
			if (this.keyboard!=null) {
				setPressedKeyIndex(NOT_A_KEY);
				cancelKeyRepeats();
			}
			this.keyboard = keyboard;
			List<Key> keyList = this.keyboard.getKeys();
			keys = keyList.toArray(new Key[keyList.size()]);
			requestLayout();
			layoutDirty = true;
            markDirty();
			// Runs after keys is replaced, because it reads that array.
			computeProximityRadius(keyboard);
		}
	}

	/**
	 * Turn the shift of the keyboard on or off.
	 * @param shifted - {@code boolean}
	 * @return {@code true} if this operation was successful, {@code false} otherwise
	 */
	public boolean setShifted(boolean shifted) {
		if (keyboard != null) {
			if (keyboard.setShifted(shifted)) {
				markDirty();
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the keyboard is switched for upper case characters 
	 * @return {@code true} if characters are uper case
	 */
	public boolean isShifted() {
		return keyboard!=null ? keyboard.getShifted() : false;
	}

	/**
	 * Adjust the capitals mode of the keyboard 
	 * @param capsLock - {@code boolean}
	 */
	public void setCapsLock(boolean capsLock) {
		if (keyboard!=null) {
			// Drawing reads the keyboard's modified flag as caps lock when choosing the shift
			// key's colours.
			keyboard.setModified(capsLock);
            markDirty();
		}
	}

	/**
	 * Check if the keyboard capitals mode is currently set
	 * @return {@code true} if the keyboard capitals mode is on
	 */
	public boolean isCapsLock() {
		return keyboard!=null ? keyboard.getModified() : false;
	}

	/**
	 * Use keys preview
	 * @param previewEnabled - {@code true} if preview will be used
	 */
	public void setPreviewEnabled(boolean previewEnabled) {
		this.previewEnabled = previewEnabled;
	}

	/**
	 * Enables or disables proximity correction.
	 * @param proximityCorrectionEnabled - {@code true} if proximity correction should be active
	 */
	public void setProximityCorrectionEnabled(boolean proximityCorrectionEnabled) {
		proximityCorrection = proximityCorrectionEnabled;
	}

	/**
	 * Calculate the measured width and height of the view.
	 */
    @Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a keyboard only the padding is measured. Otherwise the width is keyboard plus
		// padding, capped at the spec size, and the height ignores the spec.
		if (keyboard==null) setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
		else {
	        int width = keyboard.getWidth() + getPaddingLeft() + getPaddingRight();
	        int height = keyboard.getHeight() + getPaddingTop() + getPaddingBottom();
	        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec)<width ? MeasureSpec.getSize(widthMeasureSpec) : width, height);
		}
	}

	/**
	 * Computes a proximity threshold from the average key size plus gap, squared.
	 */
	private void computeProximityRadius(Keyboard keyboard) {
		// Each key adds its shorter side plus its gap; the mean is scaled by 1.4 and squared.
		// Thirty 100 x 150 keys with 5 px gaps give 105 each, 3150 in all, 147 px, and so 21609.
		// An empty key array or a negative sum leaves the old value.
		if (keyboard!=null && keys!=null) {
			int length = keys.length;
			int dimensionSum = 0;
			for (Key key : keys) {
				int min = Math.min(key.width, key.height);
				dimensionSum += min + key.horizontalGap;
			}
			if (dimensionSum < 0 || length == 0) return;
			float keyDiagonalInPixels = dimensionSum * 1.4f / length;
			proximityRadiusSq = (int) keyDiagonalInPixels;
			proximityRadiusSq *= proximityRadiusSq;
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Any size change drops both bitmaps. The buffer is recreated on the next draw, and the
		// background is reloaded here when the view has a height.
		super.onSizeChanged(w, h, oldw, oldh);
		recycleKeyboardBitmap();
        recycleBackgroundBitmap();
		if (w>0) {
            if (!isPopupKeyboard()) {
                // The main keyboard counts ten units across, so 1080 px gives 108. A popup divides
                // by its key count and needs its keys already set.
                keyUnitWidth = w / 10;
                updateSizes();
            } else
				keyUnitWidth = w / keys.length;
        }
        if (h>0)
            loadBackgroundImage();
	}

	@Override
	public void onClick(View view) {
		// Clicks on the view close the popup.
		dismissPopupKeyboard();
	}

	private String keyLabel(Key k, boolean shifted) {
		// A shifted key shows its trimmed hint when it has one; otherwise it shows the label, or
		// null for keys drawn as icons.
		if (shifted && k.hint!=null)
			return k.hint.toString().trim();
		return k.label != null ? k.label.toString() : null;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// After release nothing is drawn.
		if (!destroyed) {
			super.onDraw(canvas);
			// The buffer is only repainted when something marked it; otherwise the last buffer is
			// copied as it is.
			if (redrawPending || keyboardBitmap == null || layoutDirty)
				drawKeyboardToBuffer();
			canvas.drawBitmap(keyboardBitmap, 0, 0, null);
		}
	}

    /**
     * Draw key labels and icons to a bitmap using a double buffering canvas.
     */
	private void drawKeyboardToBuffer() {
		// A layout change or a missing buffer checks the size. A buffer of another size is
		// replaced, at least 1 x 1 so creation never gets a zero size, and the whole view is
		// marked dirty.
		if (keyboardBitmap == null || layoutDirty) {
			if (keyboardBitmap == null || keyboardBitmap.getWidth()!=getWidth() || keyboardBitmap.getHeight()!=getHeight()) {
                int w = getWidth()>0 ? getWidth() : 1;
                int h = getHeight()>0 ? getHeight() : 1;
                recycleKeyboardBitmap();
                keyboardBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
				bufferCanvas = new Canvas(keyboardBitmap);
			}
            markDirty();
			// Cleared after markDirty, because markDirty sets it again.
			layoutDirty = false;
		}
        Canvas canvas = bufferCanvas;
        // Drawing is limited to the dirty area, so keys outside it keep their old pixels in the
        // buffer.
        canvas.clipRect(dirtyRect, Region.Op.REPLACE);
        if (keyboard!=null) {
            int left = getPaddingLeft();
            int top = getPaddingTop();
			Rect clipRegion = clipBounds;
            Key[] keys = this.keys;
            Key invalidKey = pressedKey;
            boolean drawSingleKey = false;
			boolean isShifted = isShifted();
            // When the clip lies within the pressed key's rectangle, give or take one pixel, only
            // that key is drawn; any other key would be clipped away anyway.
            if (invalidKey != null && canvas.getClipBounds(clipRegion)) {
                if (invalidKey.left + left - 1 <= clipRegion.left && invalidKey.top + top - 1 <= clipRegion.top &&
                        invalidKey.left + invalidKey.width + left + 1 >= clipRegion.right &&
                        invalidKey.top + invalidKey.height + top + 1 >= clipRegion.bottom)
                    drawSingleKey = true;
            }
            // The popup clears to transparent so its window background shows. The main keyboard
            // paints its image or colour, and retries loading the image if the bitmap was dropped.
            if (isPopupKeyboard())
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            else if (backgroundImage!=null) {
            	if (backgroundBitmap==null || backgroundBitmap.isRecycled())
            		loadBackgroundImage();
            	if (backgroundBitmap!=null && !backgroundBitmap.isRecycled()) {
            		canvas.drawBitmap(backgroundBitmap, null, new Rect(0,0,getWidth(),getHeight()), null);
            	} else
            		canvas.drawColor(backgroundColor);
            } else
	            canvas.drawColor(backgroundColor);
			// A separator line is drawn along the top edge unless the theme's separator type is
			// FLAG_NONE.
			if (!isPopupKeyboard() && theme.getSeparatorType()!=KeyboardTheme.FLAG_NONE)
				canvas.drawLine(0, 0, canvas.getWidth(), 0, separatorPaint);
            final int keyCount = keys.length;

            final GradientDrawable keyBg = this.keyBackground;
            final GradientDrawable specialKeyBg = this.specialKeyBackground;
            final Paint hintPaint = this.hintPaint;
            final Paint smallBoldPaint = this.smallBoldPaint;
            final Paint clearPaint = this.clearPaint;
            final Paint regularTextPaint = this.textPaint;
            // Hints sit a quarter of the corner radius further in from the key edge.
            float hintMargin = this.cornerRadius / 4;
            for (int i = 0; i < keyCount; i++) {
                final Key key = keys[i];
                if (!drawSingleKey || invalidKey == key) {
					// Function keys are those with negative codes or the newline code. Code -3 on
					// the main keyboard is never drawn pressed.
					boolean modifier = isFunctionKey(key);
					boolean specialKey = !isPopupKeyboard() && key.codes[0] == -3;
					Paint textPtr;
					Paint hintPtr;
					Paint emojiPtr;
					GradientDrawable drawableBgPtr;
					GradientDrawable drawableBgAlt;
					// Pressed keys, and the shift key while caps lock is on, use the inverted colours
					if ((key.pressed && !specialKey) || (isCapsLock() && key.codes[0]==-1)) {
						if (modifier) {
							textPtr = key.label==null ? invertedIconPaint : invertedTextPaint;
							hintPtr = mediumInvertedBoldPaint;
							drawableBgPtr = modKeyPressedBackground;
							drawableBgAlt = specialKeyPressedBackground;
						} else {
							textPtr = invertedTextPaint;
							hintPtr = invertedHintPaint;
							drawableBgPtr = activeKeyBackground;
							drawableBgAlt = specialKeyBackground;
						}
						emojiPtr = invertedSmallBoldPaint;
					} else {
						if (modifier) {
							textPtr = key.label==null ? iconPaint : invertedBoldPaint;
							hintPtr = mediumBoldPaint;
							drawableBgPtr = modKeyBackground;
							drawableBgAlt = specialKeyPressedBackground;
						} else {
							textPtr = regularTextPaint;
							hintPtr = hintPaint;
							drawableBgPtr = keyBg;
							drawableBgAlt = specialKeyBg;
						}
						emojiPtr = smallBoldPaint;
					}

                    // Draw key label
					String label = keyLabel(key, isShifted);
					setupLabelPaint(textPtr, key, label);

                    // labelHeight is half the part of the text size above the descent; adding it
                    // to the key's vertical centre gives the label baseline.
                    float aboveBaseline = textPtr.getTextSize() - textPtr.descent();
                    float labelHeight = aboveBaseline / 2;
					// Popup hints only show on the main letters keyboard, on keys not marked
					// rowBound, and only when both long-press preferences are on.
					boolean showPopupHints = !isPopupKeyboard() && !key.rowBound && getKeyboard().mode == Keyboard.KeyboardMode.Letters
							&& AppModels.getPopupKeysPreferences().isLongPressEnabled() && AppModels.getPopupKeysPreferences().isLongPressCharsDisplayed();
                	// Each key is drawn at its own origin. The translate is undone afterwards, so
                	// the next key starts from the padding origin again.
                	canvas.translate(key.left + left, key.top + top);
                    boolean portrait = getResources().getDisplayMetrics().heightPixels>getResources().getDisplayMetrics().widthPixels;
                    drawKey(canvas, key, label, showPopupHints, drawableBgPtr, textPtr, hintPtr, emojiPtr, iconSize, drawableBgAlt, bgShape,
                            clearPaint, insetX, shadowOffset, labelHeight, hintMargin, 0f, isShifted, portrait);
                    canvas.translate(-key.left - left, -key.top - top);
                }
            }
            // The single-key request is spent after one draw.
            pressedKey = null;
            // While the popup shows, the keyboard behind it is dimmed with a translucent black
            // layer.
            if (popupShowing) {
                Paint paint = new Paint();
                paint.setColor(0x99000000);
                canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
            }
            redrawPending = false;
            dirtyRect.setEmpty();
        }
    }

	/**
	 * The paints are shared between keys, so each key sets size and typeface before drawing. Popup
	 * keys use large bold labels and mini sizes for longer labels and emoji. Main keys use the
	 * unit size for single characters and the small size for longer labels, bold only on function
	 * keys.
	 */
	private void setupLabelPaint(Paint textPtr, Key key, String label) {
		if (isPopupKeyboard()) {
			if (key.emoji) {
				textPtr.setTextSize(labelSizeMini * 1.3f);
				textPtr.setTypeface(typefaceRegular);
			} else if (label!=null && label.length()>1){
				textPtr.setTypeface(typefaceBoldAlt);
				textPtr.setTextSize(labelSizeMini * 0.9f);
			} else {
				textPtr.setTypeface(typefaceBoldAlt);
				textPtr.setTextSize(labelSizeLarge);
			}
		} else {
			if (key.emoji) {
				textPtr.setTypeface(typefaceRegular);
				textPtr.setTextSize(labelSizeSmall * 1.3f);
			}
			else if (label!=null && label.length()>1) {
				if (isFunctionKey(key))
					textPtr.setTypeface(typefaceBold);
				else
					textPtr.setTypeface(typefaceRegular);
                if (key.smiley)
                    textPtr.setTextSize(labelSizeSmall * 0.9f);
                else
				    textPtr.setTextSize(labelSizeSmall);
			}
			else {
				textPtr.setTypeface(typefaceRegular);
				textPtr.setTextSize(unitTextSize);
			}
		}
	}

	/**
	 * Backgrounds come from keyBitmapCache, keyed by background drawable and key size.
	 */
	public final void drawKey(Canvas canvas, Key key, String label, boolean showPopupKeys, GradientDrawable drawableNormal, Paint labelTextPtr,
							  Paint labelHintPtr, Paint emojiTextPtr, int iconSize, GradientDrawable drawableHighlight, GradientDrawable keyPathShape, Paint canvasClearPtr,
							  int insetX, int shadowOffset, float labelHeight, float hintMargin, float metaLineOffsetPx, boolean isShifted, boolean portrait) {
		Bitmap keyBitmap;
		// Background bitmaps are built once per drawable and size, then reused on later draws and
		// by other keys.
		List<Object> cacheKey = keyCacheKey(key, drawableNormal);
		if (keyBitmapCache.containsKey(cacheKey)) {
			keyBitmap = keyBitmapCache.get(cacheKey);
		} else {
			keyBitmap = renderKeyBitmap(key, drawableNormal, drawableHighlight, keyPathShape,
                    canvasClearPtr, insetX, shadowOffset);
			keyBitmapCache.put(cacheKey, keyBitmap);
		}
		canvas.drawBitmap(keyBitmap, 0, 0, null);
        // The shift key draws an arrow instead of its label, filled while shifted. The style is
        // then set to STROKE, whatever it was before.
        if (key.codes[0]==-1){
            if (isShifted)
                labelTextPtr.setStyle(Style.FILL);
            canvas.drawPath(KeyShapes.arrowUp(iconSize, iconSize, key.width, key.height), labelTextPtr);
            labelTextPtr.setStyle(Style.STROKE);
        } else if (label != null) {
			// With hints showing, keys with code 0 drop the label below centre to leave room for
			// the hint: on a 150 px key the base moves from 75 to about 88 in portrait and 79 in
			// landscape, each plus labelHeight.
			canvas.drawText(label, key.width / 2, showPopupKeys && key.codes[0] == 0 ?
							(portrait ? key.height / 1.7f + labelHeight : key.height / 1.9f + labelHeight) :
							key.height / 2 + labelHeight,
                    labelTextPtr);
            if (showPopupKeys) {
                // hintX places the hint near the right edge: 90 percent of the width, less half
                // the hint size and the margin.
                int hintX = (int)((key.width * 0.9f) - labelHintPtr.getTextSize() / 2 - hintMargin);
				// Code -7 shows the locale from the ngram model, from its fourth character on,
				// when it has more than three characters.
				if (key.codes[0] == -7) {
					float y = emojiTextPtr.getTextSize() + key.height * 0.08f + metaLineOffsetPx;
					int x = (int) ((key.width * 0.85f) - labelHintPtr.getTextSize() / 2);
					String localeLabel = MagicKeyboardApplication.getInstance().getNgrams().getLocale();
					if (localeLabel != null && localeLabel.length() > 3)
						canvas.drawText(localeLabel.substring(3), x, y, emojiTextPtr);
				} else {
					float y = labelHintPtr.getTextSize() + key.height *0.08f + metaLineOffsetPx;
					if (key.popupKeys.length()>0) {
						canvas.drawText(key.popupKeys.substring(0, 1), hintX, y, labelHintPtr);
						// When the first popup character is '?' or an apostrophe, the second popup
						// character is also drawn at the top left, so popupKeys then needs at
						// least two characters.
						if (key.popupKeys.charAt(0) == '?' || key.popupKeys.charAt(0) == '\'') {
							hintX = (int)((key.width * 0.1f) + labelHintPtr.getTextSize() / 2 + hintMargin);
							canvas.drawText(key.popupKeys.substring(1, 2), hintX, y, labelHintPtr);
						}
					}
				}
			}
        } else if (key.codes[0]==-3){
            canvas.drawPath(KeyShapes.arrowDown(iconSize, iconSize, key.width, key.height), labelTextPtr);
        } else if (key.codes[0] == -4) {
            canvas.drawPath(KeyShapes.arrowLeft(iconSize, iconSize, key.width, key.height), labelTextPtr);
        } else if (key.codes[0]=='\n'){
			// With hints showing, the newline key passes half of labelHeight to shiftArrow and
			// adds a ":O" hint at the top right.
			if (showPopupKeys) {
				canvas.drawPath(KeyShapes.shiftArrow(iconSize, iconSize, key.width, key.height, (int)labelHeight/2), labelTextPtr);
				float textWidth = labelHintPtr.measureText(":O");
				canvas.drawText(":O", (int)((key.width * 0.95) - textWidth), emojiTextPtr.getTextSize() + key.height * 0.08f + metaLineOffsetPx, emojiTextPtr);
			} else
				canvas.drawPath(KeyShapes.shiftArrow(iconSize, iconSize, key.width, key.height, 0), labelTextPtr);
        } else if (key.codes[0]=='\r') {
            // The label paint is shared with other keys, so its own style is put back.
            Style labelStyle = labelTextPtr.getStyle();
            labelTextPtr.setStyle(Style.FILL);
            canvas.drawPath(KeyShapes.shiftArrow(iconSize, iconSize, key.width, key.height, 0), labelTextPtr);
            labelTextPtr.setStyle(labelStyle);
        } else if (key.codes[0]==-99) {
			// Codes -99 to -104 draw shapes from KeyShapes, and codes -200 to -203 draw a single
			// letter at the key centre.
			KeyShapes.drawMicrophone(canvas, labelTextPtr, iconSize, (int)(iconSize*1.5f), key.width, key.height);
		} else if (key.codes[0]==-100) {
			KeyShapes.drawBurst(canvas, labelTextPtr, iconSize, iconSize, key.width, key.height);
        } else if (key.codes[0] == -101) {
            canvas.drawPath(KeyShapes.triangleUp(iconSize, iconSize, key.width, key.height), labelTextPtr);
        } else if (key.codes[0] == -102) {
            canvas.drawPath(KeyShapes.triangleDown(iconSize, iconSize, key.width, key.height), labelTextPtr);
        } else if (key.codes[0] == -103) {
            canvas.drawPath(KeyShapes.triangleLeft(iconSize, iconSize, key.width, key.height), labelTextPtr);
        } else if (key.codes[0] == -104) {
            canvas.drawPath(KeyShapes.triangleRight(iconSize, iconSize, key.width, key.height), labelTextPtr);
        } else if (key.codes[0] == -200) {
            canvas.drawText("C", key.width / 2, key.height / 2, labelTextPtr);
        } else if (key.codes[0] == -201) {
            canvas.drawText("P", key.width / 2, key.height / 2, labelTextPtr);
        } else if (key.codes[0] == -202) {
            canvas.drawText("S", key.width / 2, key.height / 2, labelTextPtr);
        } else if (key.codes[0] == -203) {
            canvas.drawText("U", key.width / 2, key.height / 2, labelTextPtr);
        } else if (key.popupIcon != null) {
            // Any remaining key with a popupIcon draws it centred at its intrinsic size.
            int drawableX = (key.width - key.popupIcon.getIntrinsicWidth()) / 2;
            int drawableY = (key.height - key.popupIcon.getIntrinsicHeight()) / 2;
            canvas.translate(drawableX, drawableY);
            key.popupIcon.setBounds(0, 0, key.popupIcon.getIntrinsicWidth(), key.popupIcon.getIntrinsicHeight());
            key.popupIcon.draw(canvas);
            canvas.translate(-drawableX, -drawableY);
        }
    }

    /**
     * Pairs the key's background drawable with its width and height. Each background drawable
     * goes with one highlight drawable, so keys of one size share a bitmap only when they use the
     * same background.
     */
    private List<Object> keyCacheKey(Key k, GradientDrawable bgDrawable) {
        return Arrays.<Object>asList(bgDrawable, k.width, k.height);
    }

    /**
     * Sides whose theme flag bit is set are inset by an extra shadowOffset pixels, which here
     * carries the highlight offset. The alternate drawable, drawn at the plain inset, then shows
     * as a highlight on those sides. The bitmap is exactly the key size, so key width and height
     * must be positive.
     */
    private Bitmap renderKeyBitmap(Key k, GradientDrawable bgDrawable,
			GradientDrawable altBgDrawable, GradientDrawable keyShapeDrawable,
			Paint cutOutPaint, int insetXPx, int shadowOffset) {
    	// Insets for the main drawable. With a 4 px gap and a 2 px offset on the bottom side only,
    	// the bottom inset is 6 and the others are 4, so the highlight shows as a 2 px band along
    	// the bottom.
    	int leftInset = (theme.hasLeftHighlight() ? insetXPx + shadowOffset : insetXPx);
    	int topInset = (theme.hasTopHighlight() ? insetXPx + shadowOffset : insetXPx);
    	int rightInset = (theme.hasRightHighlight() ? insetXPx + shadowOffset : insetXPx);
    	int bottomInset = (theme.hasBottomHighlight() ? insetXPx + shadowOffset : insetXPx);
        Rect mainDrawableRect = new Rect(leftInset, topInset, k.width - rightInset, k.height-bottomInset);
        Rect shadowDrawableRect = new Rect(insetXPx, insetXPx, k.width - insetXPx, k.height - insetXPx);
        bgDrawable.setBounds(mainDrawableRect);
        Bitmap bmp = Bitmap.createBitmap(k.width, k.height, Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        // Without an offset there is no highlight band, and only the main drawable is painted.
        if (shadowOffset>0){
            altBgDrawable.setBounds(shadowDrawableRect);
            altBgDrawable.draw(c);

            // For translucent keys the main shape is erased from the highlight first, so the
            // highlight does not show through the key.
            if (theme.getBackgroundAlpha()<255){
                keyShapeDrawable.setBounds(mainDrawableRect);
                Bitmap shapeBitmap = Bitmap.createBitmap(k.width, k.height, Config.ARGB_8888);
                Canvas shapeCanvas = new Canvas(shapeBitmap);
                keyShapeDrawable.draw(shapeCanvas);
                c.drawBitmap(shapeBitmap, 0, 0, cutOutPaint);
            }
        }
        bgDrawable.draw(c);
        return bmp;
    }

    private boolean isFunctionKey(Key k) {
    	// Negative codes and the newline code count as function keys for paints, label style and
    	// preview width.
    	return k.codes[0]<0 || k.codes[0]=='\n';
    }

    /**
     * Four passes, each used only when the earlier ones fail: the first key containing the point,
     * edges included; the first key to its right within the point's row band; the last key to its
     * left in that band; and the last key spanning the x coordinate that starts at or above the
     * point. With no keys, or no match, it returns NOT_A_KEY.
     */
    private int findKeyAt(int touchX, int touchY){
    	int index = 0;
        if (keys!=null) {
			for (Key key : keys) {
				if (key.left <= touchX && key.top <= touchY && key.width + key.left >= touchX && key.height + key.top >= touchY)
					return index;
				index++;
			}
        	index = 0;
			for (Key key : keys) {
				if (key.left > touchX && key.top <= touchY && key.height + key.top >= touchY)
					return index;
				index++;
			}
			for (index = keys.length - 1; index >= 0; index--) {
				Key key = keys[index];
				if (key.left + key.width < touchX && key.top <= touchY && key.height + key.top >= touchY)
					return index;
			}
			for (index = keys.length - 1; index >= 0; index--) {
				Key key = keys[index];
				if (key.left <= touchX && key.top <= touchY && key.left + key.width >= touchX)
					return index;
			}
		}
    	return NOT_A_KEY;
    }

    public void clearWindowOffset() {
    	// Forces the next cacheWindowOffset to read the view's window position again.
    	windowOffset = null;
    }

	/**
	 * The view's position in its window, read once and kept until clearWindowOffset. Preview and
	 * popup placement add it, and popup touch mapping adds it back before subtracting popupX and
	 * popupY.
	 */
	private int[] windowOffset;

    public void cacheWindowOffset(){
        if (windowOffset==null){
            windowOffset = new int[2];
            getLocationInWindow(windowOffset);
        }
    }

	/**
	 * Request a redraw of the entire keyboard. Calling {@code invalidate} is not sufficient
	 * because the keyboard renders the keys to an off-screen buffer and blits that to the screen.
	 */
    public void markDirty() {
		// dirtyRect is null after release, so then only the flags and invalidation apply.
		if (dirtyRect != null) {
			dirtyRect.union(0, 0, getWidth(), getHeight());
		}
        redrawPending = true;
        layoutDirty = true;
        invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

	/**
	 * Redraws a single key into the buffer and invalidates its area.
	 * @param keyIndex
	 */
	public void invalidateKey(int keyIndex) {
		// Out-of-range indexes are ignored. The key is drawn into the buffer at once and only its
		// rectangle is invalidated, so the screen takes the change without a full redraw.
		if (keys!=null && keyIndex>=0 && keyIndex<keys.length) {
			final Key key = keys[keyIndex];
			pressedKey = key;
			dirtyRect.union(key.left + getPaddingLeft(), key.top + getPaddingTop(), key.left + key.width + getPaddingLeft(), key.top + key.height + getPaddingTop());
			drawKeyboardToBuffer();
			invalidate(key.left + getPaddingLeft(), key.top + getPaddingTop(), key.left + key.width + getPaddingLeft(), key.top + key.height + getPaddingTop());
		}
	}

    private boolean isPopupKeyboard(){
        // The popup view is told apart only by its view id. That id switches off background
        // images, the preview and the main keyboard's sizing rules.
        return getId()==R.id.popup_kbd;
    }

    /**
     * Index meaning no key; it is also the clear value of touchTarget.
     */
    private static final int NOT_A_KEY = -1;

    /**
     * Runs from the long-press message. A shown popup clears the pressed key so it is no longer
     * drawn down; a zero popup layout or a bad index shows nothing.
     */
    private boolean pressKey(int index, boolean isLongPress) {
    	if (popupKeyboardLayoutId!=0  && index>=0 && index<keys.length) {
    		boolean result = showPopup(keys[index], isLongPress);
    		if (result) setPressedKeyIndex(NOT_A_KEY);
    		return result;
    	}
    	return false;
    }

    /**
     * All of this, the highlight included, runs only when the view has a handler. The old key is
     * released and told whether another key follows, and both keys are repainted through the
     * buffer.
     */
    private void setPressedKeyIndex(int keyIndex) {
    	int oldKeyIndex = pressedKeyIndex;
		pressedKeyIndex = keyIndex;
		if (handler!=null) {
			// A pending MSG_CALLBACK message is dropped on every call.
			cancelMessage(KeyboardHandler.MSG_CALLBACK);
			if (oldKeyIndex != pressedKeyIndex) {
				if (oldKeyIndex !=NOT_A_KEY && keys.length>oldKeyIndex) {
					keys[oldKeyIndex].release(pressedKeyIndex == NOT_A_KEY);
					invalidateKey(oldKeyIndex);
				}
				if (pressedKeyIndex !=NOT_A_KEY && keys.length>pressedKeyIndex) {
					keys[pressedKeyIndex].togglePressed();
					invalidateKey(pressedKeyIndex);
				}
				if (previewEnabled && previewWindow!=null) {
					// After lifting off, the preview stays up for 100 ms before a dismiss message
					// runs. A new key dismisses the old preview at once.
					if (keyIndex == NOT_A_KEY) {
                        if (previewWindow.isShowing()) {
                            handler.sendMessageDelayed(handler.obtainMessage(KeyboardHandler.MSG_POINTER_UP), 100);
                        }
					} else {
						if (keyIndex<keys.length) {
							Key key = keys[keyIndex];
							int previewKeyCode;
							// Shifted keys with long-press codes preview their first long-press
							// code. Codes of -99 and below, and code 32, get no preview.
							if (isShifted() && key.longPressCodes!=null)
								previewKeyCode = key.longPressCodes[0];
							else
								previewKeyCode = key.codes[0];
                            if (previewWindow.isShowing())
                                handler.sendMessage(handler.obtainMessage(KeyboardHandler.MSG_POINTER_UP));
                            if (previewKeyCode > -99 && previewKeyCode != 32)
                                showPreview(key);
                        }
                    }
                }
			}
		}
    }

	/**
	 * Sets the code and text on previewView, measures it at previewHeight, and places the window
	 * above the key in window coordinates.
	 */
	private void showPreview(Key key) {
		boolean shifted = isShifted();
		cancelMessage(KeyboardHandler.MSG_POINTER_UP);
		if (previewWindow.isShowing()) previewWindow.dismiss();
		if (isShifted() && key.longPressCodes!=null)
			previewView.setKeyCode(key.longPressCodes[0]);
		else
			previewView.setKeyCode(key.codes[0]);

		if (key.popupIcon != null) {
			previewView.setText(null);
		} else if (key.label != null) {
			previewView.setText(keyLabel(key, shifted));
			if (key.emoji)
				previewView.setTypeface(typefaceRegular);
			else
				previewView.setTypeface(typefacePreview);
			if (key.label.length()>1)
				previewView.setTextSize((int)(labelSizeLarge * 0.75f));
			else
				previewView.setTextSize(labelSizeLarge);
		} else {
			previewView.setText(null);
		}

		previewView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
		// Function keys add half the gap. For a 108 px key with gap 12, border 4 and inset 4:
		// previewWidth is 120, the window width is 120 + 8 - 8 = 120, and x is key.left - 12.
		int gapPxAdj = isFunctionKey(key) ? gapPx / 2 : gapPx;
		int previewWidth = key.width + gapPxAdj;
		int previewX = key.left - popupBorderWidth - gapPxAdj + insetX;
		// The preview sits above the key by its own height plus the base text size, lowered by the
		// inset.
		int previewY = key.top - previewHeight + insetX - baseTextSize;
		previewView.setMinimumHeight(previewHeight);
		previewView.setMinimumWidth(previewWidth);
        cacheWindowOffset();
        previewX += windowOffset[0];
        previewY += windowOffset[1];
        int width = previewWidth + popupBorderWidth * 2 - insetX * 2;
        int height = previewHeight + popupBorderWidth * 2 - insetX * 2;
        // A bubble past the right edge is moved left by two borders; one left of the border is
        // pinned to the border.
        if (previewX + width >= getWidth())
            previewX -= popupBorderWidth * 2;
        else if (previewX < popupBorderWidth)
            previewX = popupBorderWidth;
        previewWindow.setWidth(width);
        previewWindow.setHeight(height);
		try {
			previewWindow.showAtLocation(this, Gravity.NO_GRAVITY, previewX, previewY);
		} catch (Throwable e) {
			previewWindow = new PopupWindow(getContext());
			previewWindow.setContentView(previewView);
			previewWindow.setTouchable(false);
		}
	}

	/**
	 * Shows a popup keyboard above the key when the key has popup characters, or is the -7 key or
	 * the newline key. It builds the popup view, sizes the window to the popup keyboard plus
	 * borders, places it, selects the popup key under the pressed key's centre and dims the main
	 * keyboard. It returns true whenever a popup was built and a window exists, even if showing
	 * threw.
	 */
	protected boolean showPopup(Key key, boolean calledByLongPress) {
        boolean showPopup = false;
		boolean localePopup = key.codes[0]==-7;
		boolean smileyPopup = key.codes[0]=='\n';
		if (key.popupKeys.length()>0 || localePopup || smileyPopup) {
			buildPopupKeyboard(key, calledByLongPress, localePopup, smileyPopup);
			if (popupWindow != null) {
				// The listener is called with code 0 before the popup appears.
				actionListener.onSpecialKey(0);
				popupWindow.setContentView(popupKeyboardView);
				popupKeyboardView.setPadding(popupBorderWidth,popupBorderWidth,popupBorderWidth,popupBorderWidth);
				popupWindow.setHeight(popupKeyboardView.getKeyboard().getHeight() + popupBorderWidth * 2);
				popupWindow.setWidth(popupKeyboardView.getKeyboard().getWidth() + popupBorderWidth * 2);
				// The popup starts two borders and a gap left of the key, moved right by the
				// inset. It sits the popup height plus the base text size above the key.
				popupX = key.left - popupBorderWidth - gapPx + insetX - popupBorderWidth;
				popupY = key.top - popupKeyboardView.getKeyboard().getHeight() - baseTextSize + insetX - popupBorderWidth;
                cacheWindowOffset();
				popupX += windowOffset[0];
				popupY += windowOffset[1];
                // Key starts in the right half
                if (key.left >= getWidth() / 2)
                    popupX -= getPopupKeyboardOffsetX();
                if (popupX + popupWindow.getWidth() >= getWidth())
                    popupX -= popupBorderWidth * 2;
                else if (popupX < popupBorderWidth)
					popupX = popupBorderWidth;
				try {
					// popupY is kept at or below one key height above the window origin, and with
					// alignPopupTop at or below half a key height. The right edge is then kept on
					// the display.
					if (popupY<-key.height)
						popupY = -key.height;
					if (alignPopupTop && popupY < key.height/2)
						popupY = key.height/2;
	                int rightEdge = popupX + popupWindow.getWidth();
	                DisplayMetrics dm = getResources().getDisplayMetrics();
	                if (rightEdge>dm.widthPixels) {
		                int adj = rightEdge - dm.widthPixels;
		               	popupX -= adj;
		               	if (popupX<0)
		               		popupX = 0;
	                }
	                // Before any move, the popup key under the pressed key's centre is
	                // highlighted; toPopupColumn and toPopupRow clamp that point into the popup.
	                int popupColumn = toPopupColumn(key.left + key.width / 2);
	                int popupRow = toPopupRow(key.top + key.height / 2);
		            popupKeyboardView.selectKey(popupKeyboardView.findKeyAt(popupColumn, popupRow));
		            popupWindow.showAtLocation(this, Gravity.NO_GRAVITY, popupX, popupY);
		            popupShowing = true;
					popupKeyboardView.setShifted(isShifted());
				} catch (Throwable e) {
					// A failed show recreates the window and reapplies the active theme, which
					// also rebuilds the window's background.
					popupWindow = new PopupWindow(getContext());
					popupWindow.setClippingEnabled(false);
					popupWindow.setContentView(popupKeyboardView);
					applyThemeWithSize(getKeyHeightPx(), keyUnitWidth,
							AppModels.getAppearancePreferences().getActiveTheme());
				}
				// Repaints the main keyboard so the overlay follows popupShowing.
				markDirty();
				showPopup = true;
			}
		}
		return showPopup;
	}

	/**
	 * Width of all keys but one; a right-half key's popup shifts left by this much. A 595 px popup
	 * with 119 px keys shifts 476 px, and a single-key popup does not shift.
	 */
	private int getPopupKeyboardOffsetX() {
		return popupKeyboardView.getKeyboard().getKeys().size() > 1 ?
				popupKeyboardView.getKeyboard().getWidth() - popupKeyboardView.getKeyboard().getKeyWidth() : 0;
	}

	/**
	 * A new popup view is inflated each time. Its listener forwards to this view's listener;
	 * keys and text also dismiss the popup, and keys pass 0 as the shifted code.
	 */
	private void buildPopupKeyboard(Key key, boolean calledByLongPress, boolean localePopup, boolean smileyPopup) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupKeyboardView = (CustomKeyboardView) inflater.inflate(popupKeyboardLayoutId, null);
		KeyboardActionListener popupKbdActionListener = new KeyboardActionListener() {
			@Override
			public void onKey(int keyCode, int shiftedKeyCode, int x, int y) {
				actionListener.onKey(keyCode, 0, x, y);
				dismissPopupKeyboard();
			}

			@Override
			public void onAction(int code) {
				actionListener.onAction(code);
			}

			@Override
			public void onText(CharSequence text) {
				actionListener.onText(text);
				dismissPopupKeyboard();
			}

			@Override
			public void onKeyCode(int code) {
				actionListener.onKeyCode(code);
			}

			@Override
			public void onSpecialKey(int primaryKeyCode) {
				actionListener.onSpecialKey(primaryKeyCode);
			}
		};
		// The popup view gets no handler, no windows and no top alignment, and uses the main
		// view's key sizes and the active theme.
		popupKeyboardView.setup(false, false, false, popupKbdActionListener, getKeyHeightPx(),
				keyUnitWidth, AppModels.getAppearancePreferences().getActiveTheme(), false);
		Keyboard popupKeyboard;
		if (localePopup) {
			float keyWidthTenths = 1.2f;
			List<String> locales = MagicKeyboardApplication.getInstance().getNgrams().availableLocales(true);
			// More than three locales shrink keys to 9.9/(n+4) tenths of the width. Eight locales
			// give 0.825, so 89 px on a 1080 px view.
			if (locales!=null && locales.size()>3)
				keyWidthTenths = 9.9f / (locales.size() + 4);
			popupKeyboard = new Keyboard(getContext(), popupKeyboardLayoutId, locales, -1,
					getPaddingLeft() + getPaddingRight(), previewHeight, (int)(keyWidthTenths*getWidth()/10), getWidth(),
					AppModels.getEmojiPreferences().isEmojiEnabled());
		} else if (smileyPopup) {
			// Smilies go five to a row, or seven when the newline preference appends an escaped
			// newline entry.
			int columns = 5;
			int len = AppModels.getEmojiPreferences().getCustomSmiliesReverse().length;
			String[] smilies;
			if (AppModels.getLanguagePreferences().isNewlineKey()) {
				columns = 7;
				smilies = new String[len+1];
				System.arraycopy(AppModels.getEmojiPreferences().getCustomSmiliesReverse(), 0, smilies, 0, len);
				smilies[len] = "\\n";
			} else
				smilies = AppModels.getEmojiPreferences().getCustomSmiliesReverse();
			// Smiley keys are 14 percent of the width, 151 px on 1080, with the key height taken
			// back out of previewHeight.
			popupKeyboard = new Keyboard(getContext(), popupKeyboardLayoutId, Keyboard.KeyboardMode.Smilies, smilies, columns,
					getPaddingLeft() + getPaddingRight(), (int)(previewHeight / 1.15f), (int)(0.14f * getWidth()), getWidth());
		} else {
			StringBuffer letters;
			// A true flag uppercases the popup characters and turns each SS into a sharp s.
			if (calledByLongPress)
				letters =  new StringBuffer(key.popupKeys.toUpperCase().replaceAll("SS", "\u00df"));
			else
				letters = new StringBuffer(key.popupKeys);
			// Outside the letters keyboard, an unshifted key puts its hint first when the hint is
			// under three characters, and a shifted key puts its one-character label first.
			if (keyboard.mode!= Keyboard.KeyboardMode.Letters && !isShifted()) {
				if (key.hint!=null && key.hint.length()<3)
					letters.insert(0, key.hint);
			} else if (keyboard.mode!= Keyboard.KeyboardMode.Letters && isShifted()) {
				if (key.label!=null && key.label.length()==1)
					letters.insert(0, key.label);
			}
			// Keys in the right half reverse the character order before it is split into code
			// points.
			String[] letterArray = TextUtil.splitCodePoints(isOnRightHalf(key) ? TextUtil.reverse(letters.toString()) : letters.toString());
            // Keys are 0.111111 of the view width, 119 px on 1080. An emoji keyboard keeps emoji
            // mode in the popup.
            popupKeyboard = new Keyboard(getContext(), popupKeyboardLayoutId, getKeyboard().mode== Keyboard.KeyboardMode.Emoji ?
                    Keyboard.KeyboardMode.Emoji : Keyboard.KeyboardMode.Letters, letterArray, computeColumns(letterArray.length),
					getPaddingLeft() + getPaddingRight(), previewHeight, (int) (0.111111f * getWidth()), getWidth());
		}
		// Measuring at the keyboard's exact size gives the view its size before showPopup reads
		// it.
		popupKeyboardView.setKeyboard(popupKeyboard);
		popupKeyboardView.measure(
				MeasureSpec.makeMeasureSpec(popupKeyboardView.getKeyboard().getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(popupKeyboardView.getKeyboard().getHeight(), MeasureSpec.EXACTLY));
	}
	
	/**
	 * The loop ends with c, the smallest count for which length / c is at most 9, and the method
	 * returns ceil(length / c). For 20 characters c is 3 and the result 7; for 5 characters c is 1
	 * and the result 5.
	 */
	private int computeColumns(int length) {
		int columns = 1;
		boolean columnsTooBig = true;
		while (columnsTooBig) {
			columnsTooBig = length/(float)columns>9;
			columns++;
    	}
		columns--;
		float rows = length/(float)columns;
		columns = (int)Math.ceil(rows);
		return columns;
	}

	private boolean isOnRightHalf(Key key) {
		return key.left>=getWidth()/2;
	}

	/**
	 * Acts only while the popup is showing. The popup buffer is recycled, the view dropped and the
	 * overlay removed through a full repaint.
	 */
	private void dismissPopupKeyboard() {
		if (popupWindow!=null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			if (popupKeyboardView!=null) {
				popupKeyboardView.recycleKeyboardBitmap();
				popupKeyboardView = null;
			}
			popupShowing = false;
			markDirty();
		}
	}

	/**
	 * Handles key presses, popup keyboard tracking and cursor movement by swiping.
	 * @param me the motion event
	 * @return {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		
		if (!isEnabled())
			return true;

		int pointerCount = me.getPointerCount();
		int action = me.getActionMasked();
		int pointerIndex = me.getActionIndex();
		// Coordinates come from the pointer that caused the action, less the padding, so they
		// match key positions.
		int px = (int) me.getX(pointerIndex)-getPaddingLeft();
		int py = (int) me.getY(pointerIndex)-getPaddingTop();

        // While a popup is showing, every event except cancel is mapped into popup coordinates and
        // handed to the popup view. The main keyboard tracks nothing meanwhile, and
        // lastPointerCount is not updated. Moves are forwarded with the ACTION_SELECT_KEY action,
        // which the popup handles by selecting the key under the finger.
        if (popupShowing && action!=MotionEvent.ACTION_CANCEL) {
			setCursorMode(false);
			clearTouchTarget();
        	int adjX = toPopupColumn(me.getX());
        	int adjY = toPopupRow(me.getY());
            // The forwarded release reaches the popup view's up branch, which picks the key under
            // the mapped point and sends it through the popup listener, closing the popup.
            if (action==MotionEvent.ACTION_UP){
                me.setLocation(adjX, adjY);
                clearTouchTarget();
                popupKeyboardView.onTouchEvent(me);
            }
            if (action==MotionEvent.ACTION_MOVE){
                me.setAction(ACTION_SELECT_KEY);
                me.setLocation(adjX, adjY);
                popupKeyboardView.onTouchEvent(me);
            }
        } else {
			// Forwarded moves select the key under the point without sending anything.
			// MotionEvent's action mask is 0xff, so 255 survives getActionMasked unchanged.
			if (action==ACTION_SELECT_KEY) {
				int keyIndex = findKeyAt(px, py);
				selectKey(keyIndex);
            } else if (action==MotionEvent.ACTION_CANCEL) {
				dismissPopupKeyboard();
                setCursorMode(false);
                clearTouchTarget();
				setPressedKeyIndex(NOT_A_KEY);
				cancelKeyRepeats();
				repeatCount = 0;
                clearTouchTarget();
            } else if (action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_POINTER_UP || pointerCount < lastPointerCount) {
				dismissPopupKeyboard();
            	setPressedKeyIndex(NOT_A_KEY);
            	cancelKeyRepeats();
            	repeatCount = 0;
				if (pointerCount==1) {
					if (!cursorMode) {
                        // The popup view sends the key under the finger at release, not the one
                        // recorded at down.
                        if (isPopupKeyboard())
                            touchTarget = new int[]{findKeyAt(px, py), -1, -1};
                        commitTouchKey();
                    }
                    setCursorMode(false);
                    clearTouchTarget();
                }
            } else if (action==MotionEvent.ACTION_DOWN || action==MotionEvent.ACTION_POINTER_DOWN || pointerCount>lastPointerCount) {
                setCursorMode(false);
                touchDownTime = System.currentTimeMillis();
                int keyIndex = findKeyAt(px, py);
                commitTouchKey();
                touchTarget = new int[]{keyIndex, px, py};
                if (keyIndex !=NOT_A_KEY){
                	// onKeyCode fires at once on down; onKey only fires when the pending key is
                	// committed.
                	sendKeyPress(keyIndex);
					setPressedKeyIndex(keyIndex);
                	if (handler!=null) {
                		cancelMessage(KeyboardHandler.MSG_REPEAT);
                		cancelMessage(KeyboardHandler.MSG_POPUP);
						// Modifier keys start repeating after 500 ms. Other keys, when long press
						// is on, open the popup after the preferred delay, with arg1 set to 1 on a
						// shifted letters keyboard.
						if (keys[keyIndex].modifier) {
							Message msg = handler.obtainMessage(KeyboardHandler.MSG_REPEAT);
							msg.obj = keyIndex;
							msg.arg1 = px;
							msg.arg2 = py;
							handler.sendMessageDelayed(msg, 500);
						} else if (AppModels.getPopupKeysPreferences().isLongPressEnabled()) {
							Message msg = handler.obtainMessage(KeyboardHandler.MSG_POPUP);
							msg.obj = keyIndex;
							msg.arg1 = getKeyboard().getLetters() && isShifted() ? 1 : 0;
							handler.sendMessageDelayed(msg, AppModels.getPopupKeysPreferences().getLongPressDelayMs());
						}
					}
                }
            } else if (action==MotionEvent.ACTION_MOVE) {
                // The first move sets the drag origin. A later move past the threshold, within 250
                // ms of the down or while already in cursor mode, sends one arrow key per
                // unitWidth moved: a 50 px left drag with a 21 px unit sends two left arrows, and
                // the origin moves to the current point, dropping the 8 px left over.
                if (dragStartX==null || dragStartY==null) {
                    dragStartX = px;
                    dragStartY = py;
                }
                else {
                    int distance = distance(px,py,dragStartX,dragStartY);
                    if (distance>(cursorMode ? unitWidth : swipeThreshold) && (cursorMode || ((System.currentTimeMillis() - touchDownTime) < 250))){
                        int movements = distance/unitWidth;
                        if (!cursorMode){
                            // Entering cursor mode cancels the press: reset dismisses popup and
                            // preview, stops repeats and drops the buffer, and the pending key is
                            // cleared so the release sends nothing.
                            reset();
                            clearTouchTarget();
							if (handler!=null)
								handler.sendMessage(handler.obtainMessage(KeyboardHandler.MSG_POINTER_UP));
                        }
                        setCursorMode(true);
                        for (int i=0; i<movements; i++) {
                            if (px-dragStartX<0)
                                actionListener.onAction(KeyEvent.KEYCODE_DPAD_LEFT);
                            else
                                actionListener.onAction(KeyEvent.KEYCODE_DPAD_RIGHT);
                        }
                        dragStartX = px;
                        dragStartY = py;
                    }
                }
            }
            // Stored after every event outside popup forwarding, for the pointer-count comparisons
            // above.
            lastPointerCount = pointerCount;
        }
        return true;
    }

	/**
	 * Reset internal pointer array to default values
	 */
	private void clearTouchTarget(){
		touchTarget = new int[]{NOT_A_KEY, NOT_A_KEY, NOT_A_KEY};
	}

	/**
	 * Turns cursor mode on or off; turning it off clears the drag start point.
	 * @param on
	 */
	private void setCursorMode(boolean on) {
		if (!on) {
			dragStartX = null;
			dragStartY = null;
		}
		cursorMode = on;
	}

	private int distance(int x1, int y1, int x2, int y2) {
    	// Euclidean distance, truncated to whole pixels.
    	return (int)Math.sqrt(Math.pow(x2 -  x1, 2) + Math.pow(y2 - y1, 2));
	}
	
	/**
	 * Action value given to moves forwarded to the popup view.
	 */
	private static final int ACTION_SELECT_KEY = 255;
    
    /**
     * Maps a raw x in this view into the popup keyboard. popupX already holds the window offset,
     * so adding it back leaves x less the popup's base position: popupX 300 with x 350 gives 50.
     * Negative results become 1, and results past the width become width - 1.
     */
    private int toPopupColumn(float x){
    	int adjX = (int)(x - popupX + windowOffset[0]);
    	if (adjX<0)
    		adjX = 1;
    	if (adjX>popupKeyboardView.getKeyboard().getWidth())
    		adjX = popupKeyboardView.getKeyboard().getWidth() - 1;
    	return adjX;
    }
    
    /**
     * Same mapping for y, but the lower bound is 10 rather than 1.
     */
    private int toPopupRow(float y){
    	int adjY = (int)(y - popupY + windowOffset[1]);
		if (adjY < 10)
			adjY = 10;
    	if (adjY>popupKeyboardView.getKeyboard().getHeight())
    		adjY = popupKeyboardView.getKeyboard().getHeight() - 1;
    	return adjY;
    }
    
    /**
     * Unlike setPressedKeyIndex this needs no handler, so popup views, set up without one,
     * highlight keys through it. It shows no preview.
     */
    private void selectKey(int keyIndex) {
		int oldKeyIndex = pressedKeyIndex;
		pressedKeyIndex =  keyIndex;
		if (oldKeyIndex!=pressedKeyIndex) {
			if (oldKeyIndex!=NOT_A_KEY && keys.length>oldKeyIndex) {
				keys[oldKeyIndex].release(pressedKeyIndex==NOT_A_KEY);
				invalidateKey(oldKeyIndex);
			}
			keys[keyIndex].togglePressed();
			invalidateKey(keyIndex);
		}
    }

	/**
	 * Sends the recorded key with its down coordinates and clears the record, so one record sends
	 * at most once.
	 */
	private void commitTouchKey(){
		if (touchTarget[0]!=NOT_A_KEY){
			sendKeyForTouch(touchTarget[0], touchTarget[1], touchTarget[2]);
			clearTouchTarget();
		}
	}

	/**
	 * Outputs the key at the given index together with the touch co-ordinates.
	 * @param keyIndex
	 * @param x
	 * @param y
	 */
	private void sendKeyForTouch(int keyIndex, int x, int y){
		// An index outside the array or a missing listener sends nothing.
		if (actionListener!=null && keyIndex>=0 && keyIndex<keys.length) {
			Key key = keys[keyIndex];
			int keyCode = getKeyCode(key);
			int longPressKeyCode = getSecondaryKeyCode(key);
			// Keys with multi-character labels send their text
			if (keyCode == 999999) {
				// A shifted keyboard sends the hint text when there is one.
				if (keyboard.getShifted() && key.hint!=null)
					actionListener.onText(key.hint);
				else
					actionListener.onText(key.label);
			}else{
				sendKeyCode(keyCode, longPressKeyCode, x, y);
			}
		}
	}

	private void sendKeyCode(int keyCode, int longPressKeyCode, int x, int y){
		// Code 0 remains only for keys without a label, which send nothing.
		if (keyCode != 0) {
			actionListener.onKey(keyCode, longPressKeyCode, x, y);
		}
	}

	/**
	 * Reports the code at down time through onKeyCode; text keys report the 999999 marker from
	 * getKeyCode.
	 */
	private void sendKeyPress(int keyIndex){
		if (actionListener!=null && keyIndex>=0 && keyIndex<keys.length) {
			Key key = keys[keyIndex];		
			int keyCode = getKeyCode(key);
			if (keyCode != 0) {
				actionListener.onKeyCode(keyCode);
			}
		}
	}

	/**
	 * A key with code 0 takes its code from a one-character label, so "a" gives 97. A longer label
	 * gives the 999999 marker, and no label leaves 0.
	 */
	private int getKeyCode(Key key){
		int keyCode = key.codes[0];
		if (keyCode == 0) {
			if (key.label != null && key.label.length() == 1)
				keyCode = key.label.charAt(0);
			else if (key.label != null && key.label.length() > 1) {
				keyCode = 999999;
			}
		}
		return keyCode;
	}

	/**
	 * Uses the first long-press code. When that is absent or 0, a one-character hint is used, so a
	 * hint "A" gives 65; otherwise the result is 0.
	 */
	private int getSecondaryKeyCode(Key key){
		int longPress = key.longPressCodes != null ? key.longPressCodes[0] : 0;
		if (longPress == 0 && key.hint!=null && key.hint.length()==1)
			longPress = key.hint.charAt(0);
		return longPress;
	}

    /**
     * Dismisses preview and popup, stops messages and drops the buffer, which the next draw
     * rebuilds. After release it does nothing.
     */
    public void reset() {
        if (!destroyed) {
            if(previewWindow != null && previewWindow.isShowing())
                previewWindow.dismiss();
            cancelKeyRepeats();
            dismissPopupKeyboard();
            recycleKeyboardBitmap();
            if (bufferCanvas != null)
                bufferCanvas = null;
        }
    }

    /**
     * Removes pending repeat, long-press popup and callback messages.
     */
    private void cancelKeyRepeats() {
		if (handler!=null) {
			handler.removeMessages(KeyboardHandler.MSG_REPEAT);
			handler.removeMessages(KeyboardHandler.MSG_POPUP);
			handler.removeMessages(KeyboardHandler.MSG_CALLBACK);
		}
    }

    private void cancelMessage(int msgWhat) {
		if (handler!=null)
			handler.removeMessages(msgWhat);
    }

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Leaving the window dismisses the windows and drops the buffer.
		reset();
	}

	/**
	 * popupWindow must exist, so this is only for views set up with a popup window. Returns
	 * whether a showing popup was closed.
	 */
	public boolean closePopupKeyboard() {
		if (popupWindow.isShowing()) {
			dismissPopupKeyboard();
			return true;
		}
		return false;
	}

    /**
     * Repeat sends since the last release or cancel; scheduleKeyRepeat uses it to choose the
     * delay.
     */
    private long repeatCount;

    /**
     * Register a listener to receive callbacks when keys are pressed or other Keyboard actions occur.
     * @param listener - the KeyboardActionListener to call with callbacks
     */
    private void setCustomKeyboardActionListener(KeyboardActionListener listener) {
        this.actionListener = listener;
    }

    /** Return the currently registered listener for callbacks.
      * @return a KeyboardActionListener or null if not registered
      */
    protected KeyboardActionListener getCustomKeyboardActionListener() {
        return this.actionListener;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

}
