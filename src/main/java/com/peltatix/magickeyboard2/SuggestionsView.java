/*
 * The constructor creates only the overlay paint, so setup must run before any drawing, resizing
 * or theming, because it creates the text paints those paths use. Each onDraw pass lays out the
 * slots, records the total content width used for scroll limits, and finds the slot under the
 * current touch, storing it in pressedIndex for the next touch-up to hand to the input service.
 * Drags move the scroll offset through the gesture detector. Other scroll targets are reached in
 * 20-pixel steps over successive redraws. Suggestions arrive either copied in through
 * setSuggestions or taken from the shared suggestion list by reloadSuggestions.
 */
package com.peltatix.magickeyboard2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.peltatix.dictionary.Candidate;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of candidate words drawn directly on the canvas. Each slot is at least
 * minSuggestionWidth wide, so the content can be wider than the view. When gestures are enabled it
 * scrolls by dragging, and a tap without a drag picks the slot under the finger.
 */
public class SuggestionsView extends LinearLayout {

    /**
     * Static, so every instance shares it; each draw recomputes it as screen width divided by the
     * preferred suggestion count, e.g. 1080 px / 3 = 360.
     */
    private static int minSuggestionWidth;
    /**
     * Static like minSuggestionWidth; updateTextSize sets it to 42% of the bar height.
     */
    private static int textSize;
    /**
     * Fixed in setup; when false no gesture detector exists and onTouchEvent consumes touches
     * without acting on them.
     */
    private boolean gestureEnabled;
    /**
     * Set once a drag passes the movement threshold; it suppresses both the highlight and the pick
     * on release until the next ACTION_DOWN.
     */
    private boolean scrolledByUser;
    /**
     * One-shot flag: onDraw darkens the bar once and then clears it.
     */
    private boolean popupOnScreen;
    private int barHeight;
    /**
     * Total width of all slots from the last onDraw pass; it bounds dragging and is reported as
     * the scroll range.
     */
    private int contentWidth;
    /**
     * Slot found under the finger by the last draw, or -1; read on ACTION_UP.
     */
    private int pressedIndex = -1;
    /**
     * View-relative x of the current touch, or -1 when no finger is down.
     */
    private int touchX = -1;
    /**
     * Offset that animateScroll moves toward; drags set it equal to the actual offset, so no
     * animation follows them.
     */
    private int scrollTarget = 0;
    /**
     * Replaced from a dimension resource in updateTextSize.
     */
    private int separatorMargin = 10;
    /**
     * Drawn behind the pressed slot; null after clearBackground, which skips the highlight but
     * keeps the inverted text colour.
     */
    private Drawable highlightDrawable;
    private Paint textPaint;
    private Paint backgroundPaint;
    private Paint accentPaint;
    /**
     * Created in the constructor, unlike the other paints, and given its colour in setup.
     */
    private Paint overlayPaint;
    /**
     * Padding of the background drawable; its top offsets the highlight and the separator lines.
     */
    private Rect padding;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private GestureDetector gestureDetector;
    /**
     * x of the last ACTION_DOWN, the origin for the drag threshold.
     */
    private int downX;

    private List<Candidate> suggestions = new ArrayList<Candidate>();

    public SuggestionsView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayPaint = new Paint();
    }


    /**
     * Must precede drawing and the other setters because it creates the paints; calling it again
     * rebuilds them and, with gestures on, builds a new detector.
     */
    public void setup(final int height, KeyboardTheme theme, boolean gestureEn) {
        gestureEnabled = gestureEn;

        overlayPaint.setColor(0x99000000); // 60% black

        barHeight = height;
        highlightDrawable = new PaintDrawable(theme.getSuggBarForegroundColour());
        this.setBackgroundColor(theme.getSuggBarBackgroundColour());

        // Stays all zero unless the background drawable reports padding.
        this.padding = new Rect(0, 0, 0, 0);
        if (this.getBackground() != null)
            this.getBackground().getPadding(padding);

        String suggestionsFontFamily = AppModels.getAppearancePreferences().getSuggestionsFontFamily();
        regularTypeface = Typeface.create(suggestionsFontFamily, Typeface.NORMAL);
        boldTypeface = Typeface.create(suggestionsFontFamily, Typeface.BOLD);

        textPaint = new Paint();
        textPaint.setColor(theme.getSuggBarForegroundColour());
        textPaint.setAntiAlias(true);
        // One density-independent pixel wide, which sets the thickness of the slot separators
        // drawn with this paint.
        textPaint.setStrokeWidth(getResources().getDisplayMetrics().density);

        accentPaint = new Paint();
        accentPaint.setColor(theme.getSuggBarAutoForegroundColour()); // color for alternative words and the user-word marker
        accentPaint.setAntiAlias(true);
        // A stroke width of 0 draws hairlines.
        accentPaint.setStrokeWidth(0);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(theme.getSuggBarBackgroundColour());
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(0);

        // Needs the three paints above to exist already.
        updateTextSize(height);

        if (gestureEnabled) {
            gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                // Only scroll callbacks are handled, since taps are resolved by onTouchEvent and
                // onDraw. Drags shorter than a twentieth of the content width from the down point
                // are ignored, e.g. 72 px when the slots total 1440 px.
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Ignore small movements
                    if (Math.abs(downX - e2.getX()) < contentWidth / 20)
                        return false;

                    // User has dragged the suggestions --> no selection on release.
                    SuggestionsView.this.scrolledByUser = true;
                    int scrollX = SuggestionsView.this.getScrollX();
                    // distanceX is the previous x minus the current x, so a leftward drag gives a
                    // positive value and moves further into the content; the float sum is
                    // truncated to int.
                    scrollX += distanceX;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    // Do not scroll past the end of the content
                    if (SuggestionsView.this.getWidth() + scrollX > contentWidth) {
                        // Undoes this step instead of clamping to the end, so the offset stays
                        // where the last accepted move left it.
                        scrollX -= distanceX;
                    }
                    // Keeps animateScroll from pulling the view back toward an older target.
                    scrollTarget = scrollX;
                    SuggestionsView.this.scrollTo(scrollX, SuggestionsView.this.getScrollY());
                    SuggestionsView.this.invalidate();
                    return true;
                }
            });
        }

        setHorizontalFadingEdgeEnabled(true);
        // ViewGroups skip their own drawing by default; without this, onDraw would not run.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    private void updateTextSize(final int height) {
        // For example, a 100 px bar gives 42 px text.
        textSize = (int) (height * 0.42f);
        separatorMargin = (int) getResources().getDimension(R.dimen.suggestions_separator_horizontal_margin);

        textPaint.setTextSize(textSize);
        accentPaint.setTextSize(textSize);
        backgroundPaint.setTextSize(textSize);
    }

    /**
     * Pressed text is still drawn in the background colour afterwards, but with no highlight
     * behind it.
     */
    public void clearBackground() {
        this.setBackgroundDrawable(null);
        highlightDrawable = null;
    }

    @Override
    public int computeHorizontalScrollRange() {
        // Comes from the last draw, so it is 0 before the first onDraw.
        return contentWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize returns the parent's size under EXACTLY, the smaller of that size and the
        // request under AT_MOST, and the request otherwise.
        int measuredWidth = resolveSize(50, widthMeasureSpec);

        int measuredHeight = resolveSize(barHeight, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // With a null canvas the loop still measures slots, updates contentWidth and advances the
        // scroll animation, but skips drawing slots.
        if (canvas != null) {
            super.onDraw(canvas);
        }
        contentWidth = 0;

        /* recalculate minSuggestionWidth from the current settings */
        this.updateSuggestionWidth();

        // Left edge of the current slot in content coordinates, growing by each slot width.
        int x = 0;
        final int height = getHeight();
        // Centres a text-size box vertically; ascent is negative, so subtracting it moves down
        // from the box top to the baseline, e.g. height 100, size 42 and ascent -39 give 68.
        int y = (int) ((height - textPaint.getTextSize()) / 2 - textPaint.ascent());

        for (int i = 0, count = suggestions.size(); i < count; i++) {
            Candidate entry = suggestions.get(i);
            // The angle brackets around alternative words also count toward the slot width.
            String word = entry.isUseAlt() ? "<" + entry.getWord() + ">" : entry.getWord();

            // The paints are shared across slots, so underline and typeface are reset for every
            // entry before the best-suggestion styling below.
            backgroundPaint.setUnderlineText(false);
            accentPaint.setUnderlineText(false);
            textPaint.setUnderlineText(false);
            if (entry.isFromUser()) {
                backgroundPaint.setTypeface(boldTypeface);
                accentPaint.setTypeface(boldTypeface);
                textPaint.setTypeface(boldTypeface);
            } else {
                backgroundPaint.setTypeface(regularTypeface);
                accentPaint.setTypeface(regularTypeface);
                textPaint.setTypeface(regularTypeface);
            }
            /* check for emboldening and underline */
            if (i == 0 && AppModels.getTypingPreferences().isAutoCorrect()
                    && !AppModels.getSuggestionList().isPartial()) {
                // Only the first entry, and only with auto-correct on and a complete suggestion
                // list, can receive this optional underline and bold.
                if (AppModels.getSuggestionsPreferences().isUnderlineBestSuggestion()) {
                    backgroundPaint.setUnderlineText(true);
                    accentPaint.setUnderlineText(true);
                    textPaint.setUnderlineText(true);
                }
                if (AppModels.getSuggestionsPreferences().isEmboldenBestSuggestion()) {
                    backgroundPaint.setTypeface(boldTypeface);
                    accentPaint.setTypeface(boldTypeface);
                    textPaint.setTypeface(boldTypeface);
                }
            }
            /* end emboldening */

            float wordWidth = textPaint.measureText(word, 0, word.length());
            // The " +" marker width is added only for user words, so the centring covers word and
            // marker together.
            float markWidth = wordWidth + (entry.isFromUser() ? accentPaint.measureText(" +", 0, 2) : 0);
            // Slot width is the marked text plus 1.5 margins, or minSuggestionWidth if that is
            // larger. For example, with margin 10, text 80 and a 360 minimum, the slot is 360;
            // with text 400 it is 415.
            int slotWidth = Math.max(minSuggestionWidth, (int) markWidth + Math.min(separatorMargin / 2 + separatorMargin, separatorMargin * 2));

            // Centres the marked text in its slot, e.g. slot 360 with text 80 at x 0 starts the
            // text at 140.
            float wordXPos = (x + (slotWidth - (int) markWidth) / 2);

            if (canvas != null) {
                // touchX is view-relative; adding the scroll offset maps it into content
                // coordinates for the test against this slot. The left bound uses scrollTarget and
                // the right bound the current offset; the two agree except during an animated
                // scroll.
                if (touchX >= 0 && (touchX + scrollTarget >= x && touchX + getScrollX() < x + slotWidth) && !scrolledByUser) {
                    if (canvas != null && highlightDrawable != null) {
                        // Translating lets the highlight use slot-local bounds; the second
                        // translate restores the canvas for the next slot.
                        canvas.translate(x, 0);
                        highlightDrawable.setBounds(0, padding.top, slotWidth, height);
                        highlightDrawable.draw(canvas);
                        canvas.translate(-x, 0);
                    }
                    // Text in the background colour over the foreground-coloured highlight gives
                    // an inverted pressed look; the user-word marker is not drawn in this state.
                    canvas.drawText(word, 0, word.length(), wordXPos, y, backgroundPaint);
                    // The tap target is chosen here during drawing, so ACTION_DOWN must cause a
                    // redraw before ACTION_UP can pick it.
                    pressedIndex = i;
                } else { // draw usual text
                    if (entry.isUseAlt()) {
                        canvas.drawText(word, 0, word.length(), wordXPos, y, accentPaint);
                    } else {
                        canvas.drawText(word, 0, word.length(), wordXPos, y, textPaint);
                        if (entry.isFromUser()) {
                            canvas.drawText(" +", 0, 2, wordXPos + wordWidth, y, accentPaint);
                        }
                    }
                }

                // draw vertical separator
                final float linex = 0.5f + (x + slotWidth);
                // Each separator sits at its slot's right edge, half a pixel in, inset by
                // half_spacing at both ends and starting below the top padding.
                final int liney = padding.top + getResources().getDimensionPixelSize(R.dimen.half_spacing);
                final int liney2 = height + 1 - getResources().getDimensionPixelSize(R.dimen.half_spacing);
                canvas.drawLine(linex, liney, linex, liney2, textPaint);
            }

            x += slotWidth;
        }

        // Set after the loop so the scroll limits and scroll range see the full width, e.g. three
        // 360 px slots give 1080.
        contentWidth = x;

        // Each redraw advances an unfinished scroll animation by one step.
        if (scrollTarget != getScrollX()) {
            animateScroll();
        }

        // Drawn after the slots so it dims them; clearing the flag means the next redraw shows the
        // bar undimmed unless the flag is set again.
        if (popupOnScreen) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
            popupOnScreen = false;
        }
    }

    /**
     * Moves 20 px per call toward scrollTarget and invalidates, so onDraw calls back here until
     * the target is reached, e.g. 0 to 50 goes 20, 40, 50; arriving also requests a layout.
     */
    private void animateScroll() {
        int scrollX = getScrollX();
        if (scrollTarget > scrollX) {
            scrollX += 20;
            if (scrollX >= scrollTarget) {
                scrollX = scrollTarget;
                requestLayout();
            }
        } else {
            scrollX -= 20;
            if (scrollX <= scrollTarget) {
                scrollX = scrollTarget;
                requestLayout();
            }
        }
        scrollTo(scrollX, getScrollY());
        invalidate();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent me) {

        // With gestures disabled every event is still consumed but ignored.
        if (gestureEnabled) {
            final int action = me.getAction();
            // Recorded for every action so onDraw can highlight the slot under the finger.
            touchX = (int) me.getX();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Starts a new gesture: the drag flag is reset and a redraw lets onDraw set
                    // pressedIndex.
                    downX = touchX;
                    scrolledByUser = false;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only move events reach the gesture detector; when it scrolls, the event ends
                    // here.
                    if (gestureDetector.onTouchEvent(me))
                        return true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_UP:
                    // A drag past the threshold cancels the pick, and pressedIndex comes from the
                    // last draw; the view's context must be the input service for this cast to
                    // succeed.
                    if (!scrolledByUser && pressedIndex >= 0) {
                        KeyboardInputService service = (KeyboardInputService) getContext();
                        service.pickSuggestion(pressedIndex);
                    }
                    // Clearing the touch state removes the highlight on the next draw.
                    pressedIndex = -1;
                    touchX = -1;
                    invalidate();
                    requestLayout();
                    break;
            }
        }

        return true;
    }


    /**
     * Requires setup to have created the paints first.
     */
    public void setHeightAndTheme(final int height, KeyboardTheme theme) {
        barHeight = height;
        updateTextSize(barHeight);
        applyTheme(theme);
    }

    public void applyTheme(KeyboardTheme theme) {
        applyColors(theme.getSuggBarBackgroundColour(),
                theme.getSuggBarForegroundColour(), theme.getSuggBarAutoForegroundColour());
    }

    /**
     * Typefaces are rebuilt from the current font preference, so a font change shows on the next
     * theme application; recreating the highlight undoes clearBackground.
     */
    private void applyColors(final int background, final int mainForeground, final int accentForeground) {
        setBackgroundColor(background);
        String suggestionsFontFamily = AppModels.getAppearancePreferences().getSuggestionsFontFamily();
        regularTypeface = Typeface.create(suggestionsFontFamily, Typeface.NORMAL);
        boldTypeface = Typeface.create(suggestionsFontFamily, Typeface.BOLD);
        textPaint.setColor(mainForeground);
        backgroundPaint.setColor(background);
        accentPaint.setColor(accentForeground);
        highlightDrawable = new PaintDrawable(mainForeground);

        invalidate();
        requestLayout();
    }

    /**
     * Refills the current list in place without redrawing, so a redraw has to be triggered
     * separately.
     */
    public void setSuggestions(List<Candidate> suggestions) {
        this.suggestions.clear();
        this.suggestions.addAll(suggestions); // not a reference
    }

    /**
     * Uses the list the model returns directly and resets the touch state and scroll to the start,
     * so the first suggestion is visible.
     */
    public void reloadSuggestions() {
        this.suggestions = AppModels.getSuggestionList().getSuggestions();
        touchX = -1;
        pressedIndex = -1;
        this.scrollTo(0, 0);
        scrollTarget = 0;

        updateSuggestionWidth();

        invalidate();
        requestLayout();
    }

    /**
     * For example, a 1080 px wide portrait screen with 3 portrait suggestions gives 360; the
     * preferred counts must be non-zero.
     */
    private void updateSuggestionWidth() {
        final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            minSuggestionWidth = displayMetrics.widthPixels / AppModels.getSuggestionsPreferences().getNumSuggestionsPortrait();
        } else {
            minSuggestionWidth = displayMetrics.widthPixels / AppModels.getSuggestionsPreferences().getNumSuggestionsLandscape();
        }

    }

    /**
     * Takes effect on the next onDraw, which clears the flag again.
     */
    public void setPopupKeyboardOnScreen(boolean on) {
        this.popupOnScreen = on;
    }


}
