/*
 * Shows a list of mail addresses as rounded labels that wrap onto more rows, and lets the user
 * pick one by touch or D-pad. Addresses enter through setAddreses or addAddress and are stored in
 * the inner AddressArray. onMeasure asks that array to compute each label's rectangle and
 * shortened text, and onDraw paints the labels with colors chosen from mSelectionMode and the
 * array's selected index. Touch events pass through a GestureDetector to
 * AddressLabelGestureListener, and key events go through onKeyDown/onKeyUp; both change the shared
 * selection and report clicks, with mType, to the OnAddressClickListener. Label rectangles only
 * exist after a measure pass, so hit-testing depends on layout having run first.
 */
package com.rentebex.sonyericsson.mail.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.rentebex.sonyericsson.mail.R;

import java.util.ArrayList;

public class AddressView extends View implements View.OnCreateContextMenuListener {

    /**
     * View kinds stored by setType and passed back unchanged as the first argument of every
     * listener callback, so one listener can tell several views apart.
     */
    public static final int UNKNOWN_VIEW = 0;
    public static final int FROM_VIEW = 1;
    public static final int TO_VIEW = 2;
    public static final int CC_VIEW = 3;

    /**
     * Upper limit on the characters measured per label; it is also the size of the per-character
     * width buffer used when shortening text.
     */
    private static final int MAX_LEN = 1024;

    /**
     * Highlight states held in mSelectionMode. HIDDEN draws every label in default colors, PRESSED
     * and LONGPRESS use the pressed color, and SELECTED uses the selection color; only the label
     * at the selected index is affected.
     */
    private static final int SELECTION_HIDDEN = 0;
    private static final int SELECTION_PRESSED = 1;
    private static final int SELECTION_SELECTED = 2;
    private static final int SELECTION_LONGPRESS = 3;

    /**
     * Default label fill and text colors, as ARGB ints, used for every label that is not
     * highlighted.
     */
    private static final int mDefaultBGColor = 0xFF999999;
    private static final int mDefaultTxtColor = 0xFFFFFFFF;

    /**
     * Corner radius, in pixels, used for both the fill and the outline of each label.
     */
    private static final float SMALL_ROUND_RADIUS = 12.0f;

    private GestureDetector mGestureDetector;
    private OnAddressClickListener mOnClickListener;

    /**
     * Font ascent cached by measureHeight; it is negative, so subtracting it in doDraw moves the
     * text baseline down from the label top.
     */
    private int mAscent;
    private AddressArray mAddressArray;
    private Paint mTextPaint;
    private Paint mTextBgPaint;
    private Paint mPaintBorder;
    private int mSelectionColor;
    private int mPressedColor;
    private int mSelectedEventTextColor;

    private int mSelectionMode = SELECTION_HIDDEN;

    private int mType = UNKNOWN_VIEW;

    /**
     * Receives the view type, the display name and the raw address of the label that was tapped,
     * long-pressed or chosen with the center key.
     */
    public interface OnAddressClickListener {
        public abstract void onClick(int type, String personName, String address);

        public abstract void onLongClick(int type, String personName, String address);
    }


    /**
     * Gaining focus highlights the first label so D-pad navigation has a starting point; losing
     * focus clears the index but leaves mSelectionMode as it was.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            mSelectionMode = SELECTION_SELECTED;
            mAddressArray.setSelectionFirst();
            invalidate();
        } else {
            mAddressArray.resetSelection();
            invalidate();
        }
    }

    /**
     * requestLayout is needed because label rectangles are only built in measureText; without it a
     * new address would have no rectangle to draw or hit-test.
     */
    public void addAddress(String personName, String address) {
        mAddressArray.addAddress(personName, address);
        requestLayout();
        invalidate();
    }

    public void setOnAddressClickListener(OnAddressClickListener listener) {
        mOnClickListener = listener;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Turns gestures into selection changes. onDown picks the label under the finger, and later
     * callbacks either report a click or long click for it or hide the highlight.
     */
    class AddressLabelGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // A double tap only hides the highlight; the selected index stays, so no click is
            // reported for the second tap here.
            mSelectionMode = SELECTION_HIDDEN;
            invalidate();
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            // Reports the label chosen in onDown, if any, then hides the highlight. If the finger
            // went down outside every label, the index is -1 and nothing is reported.
            Address address = mAddressArray.getSelection();
            if (address != null && null != mOnClickListener) {
                mOnClickListener.onClick(mType, address.text, address.address);
            }
            mSelectionMode = SELECTION_HIDDEN;
            invalidate();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent ev) {
        }

        @Override
        public void onLongPress(MotionEvent ev) {
            // The highlight stays in LONGPRESS until onTouchEvent sees the matching ACTION_UP and
            // switches it back to HIDDEN.
            mSelectionMode = SELECTION_LONGPRESS;
            invalidate();
            Address address = mAddressArray.getSelection();
            if (address != null && null != mOnClickListener) {
                mOnClickListener.onLongClick(mType, address.text, address.address);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dragging cancels the press highlight; no invalidate is done here, and the redraw
            // comes when onTouchEvent handles the ACTION_UP.
            mSelectionMode = SELECTION_HIDDEN;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mSelectionMode = SELECTION_HIDDEN;
            return true;
        }

        @Override
        public boolean onDown(MotionEvent ev) {
            // Runs first for every touch: it hit-tests the point against the measured rectangles
            // and shows the pressed highlight at once.
            mSelectionMode = SELECTION_PRESSED;
            float posX = ev.getX();
            float posY = ev.getY();
            mAddressArray.setSelection(posX, posY);
            invalidate();
            return true;
        }
    }

    /**
     * One label. text is the name reported to the listener, viewText is what is drawn (possibly
     * shortened), rectF holds its bounds in view coordinates once measured, and the four neighbor
     * fields are list indices or -1 for none.
     */
    private class Address {
        public String text;
        public String address;
        public String viewText;
        public RectF rectF;
        public int leftAddress;
        public int rightAddress;
        public int upAddress;
        public int downAddress;


        public Address(String text, String address) {
            // An empty or null name is replaced so every label has something to draw and measure.
            if (TextUtils.isEmpty(text)) {
                text = "Unknown";
            }
            this.text = text;
            this.viewText = text;
            this.address = address;
            this.leftAddress = -1;
            this.rightAddress = -1;
            this.upAddress = -1;
            this.downAddress = -1;
        }
    }

    /**
     * Owns the address list, the selected index (-1 for none) and the layout results. mHeight is
     * the total content height in pixels.
     */
    private class AddressArray {
        private ArrayList<Address> mAddreses = new ArrayList<>();
        private int mWidth;
        private int mHeight = 0;
        private int mSelectIdx = -1;

        public AddressArray() {
        }

        public int getHeight() {
            // Zero means no layout has run yet, so the height of one row is computed and cached;
            // measureText later overwrites it with the bottom of the lowest row.
            if (0 == mHeight) {
                mHeight = (int) (-mTextPaint.ascent() + mTextPaint.descent() + getPaddingTop() + getPaddingBottom());
            }
            return mHeight;
        }

        public int getWidth() {
            return mWidth;
        }

        /**
         * Lays labels out left to right, starting a new row when the next one would reach
         * specSize. Example at density 2 (gap 20 px), specSize 300: a label 100 px wide gets left
         * 1, right 101 and startX 101; a 150 px label fits (101+150+20=271<300), so it gets left
         * 121, right 271 and startX 271; a 50 px label fails (271+50+20=341>=300) and starts a new
         * row at left 1.
         */
        @SuppressWarnings({"SuspiciousNameCombination", "deprecation"})
        public void measureText(Paint textPaint, int specSize) {
            // With no addresses the previous mWidth and mHeight are kept.
            if (mAddreses.isEmpty()) {
                return;
            }
            float dotLen;
            int paddingWidthSize;
            int paddingHeightSize;
            int textSizeForDot;
            int startX = 0;
            // Each row spans defHeight pixels: the first from startY 1 to defHeight, and each
            // later row begins paddingHeightSize below the bottom of the one above.
            int startY = 1;
            final int count = mAddreses.size();
            int maxLine = 1;
            int defHeight = (int) (-mTextPaint.ascent() + mTextPaint.descent() + getPaddingTop() + getPaddingBottom());
            int bottom = defHeight;
            mHeight = defHeight;
            float[] buffer = new float[MAX_LEN];
            // measure rect
            dotLen = mTextPaint.measureText("...");
            // Gaps between labels and rows, and the room kept for the ellipsis, are given in dp
            // and converted to pixels for the current display.
            paddingWidthSize = (int) convertToDpi(10);
            paddingHeightSize = (int) convertToDpi(5);
            textSizeForDot = (int) convertToDpi(7);
            int left;
            int right;
            for (int i = 0; i < count; i++) {
                Address address = mAddreses.get(i);
                // Resetting viewText first means a label shortened in an earlier pass gets its
                // full text back when the width grows.
                address.viewText = address.text;
                String viewText = address.viewText;
                String text = address.text;
                int len = viewText.length();
                // Truncating to MAX_LEN keeps getTextWidths from writing more widths than the
                // buffer holds.
                if (len > MAX_LEN) {
                    viewText = viewText.substring(0, MAX_LEN);
                    text = text.substring(0, MAX_LEN);
                }
                address.rectF = new RectF();
                left = startX;
                // Despite its name, right is the label's width: measured text plus the view's left
                // and right padding.
                right = (int) textPaint.measureText(text) + getPaddingLeft() + getPaddingRight();
                // The startX check keeps the first label of a row on that row even when it alone
                // is wider than specSize; it is then clamped and shortened below.
                if (0 != startX && (startX + right + paddingWidthSize) >= specSize) {
                    startY = bottom + paddingHeightSize;
                    bottom = startY + defHeight;
                    maxLine++;
                    startX = 0;
                    left = startX;
                }

                address.rectF.top = startY;
                address.rectF.bottom = bottom;

                if (startX == 0) {
                    // The first label of a row is inset by one pixel so its outline is not cut off
                    // at the view's left edge; later labels are placed one gap after the previous
                    // one.
                    address.rectF.left = left + 1;
                } else {
                    address.rectF.left = left + paddingWidthSize;
                }

                address.rectF.right = Math.min(address.rectF.left + right, specSize);
                // Text wider than the available space is cut and ends with "..."
                if ((address.rectF.right) == specSize) {
                    if (text != null) {
                        // Pixels left for characters once the ellipsis and its extra margin are
                        // taken from the clamped width.
                        float specWidth = address.rectF.right - address.rectF.left - textSizeForDot - dotLen;
                        int charCount = 0;
                        mTextPaint.getTextWidths(text, buffer);
                        final int MAX_COUNT = buffer.length;
                        float countWidth = 0;
                        // Adds up character widths until the sum passes the room available;
                        // charCount is then the number of leading characters that fit.
                        while (charCount < MAX_COUNT) {
                            countWidth += buffer[charCount];
                            if (countWidth > specWidth) {
                                break;
                            }
                            charCount++;
                        }
                        if (0 != charCount) {
                            len = text.length();
                            // If every width added fits, charCount can exceed the text length; it
                            // is then cut back so that, for texts longer than three characters,
                            // three characters are given up for the ellipsis.
                            if (charCount > len) {
                                if (len > 3) {
                                    charCount = len - 3;
                                } else {
                                    charCount = len;
                                }
                            }
                            try {
                                // One character fewer than the count that fit is kept before the
                                // ellipsis; if the index is out of range the full text is used
                                // instead.
                                address.viewText = text.substring(0, charCount - 1) + "...";
                            }
                            catch (StringIndexOutOfBoundsException e) {
                                address.viewText = text;
                            }
                        }
                    }
                }

                // The next label is placed after this label's full unclamped width, measured from
                // its left edge.
                startX = (int) address.rectF.left + right;
                mHeight = Math.max(mHeight, (int) address.rectF.bottom);
            }

            // Neighbors follow list order only: left and up both point to the previous label and
            // right and down to the next, so up and down move by one label, not by row. The first
            // and last labels keep -1 on one side.
            for (int i = 0; i < count; i++) {
                Address address = mAddreses.get(i);
                if (i > 0) {
                    address.leftAddress = i - 1;
                    address.upAddress = address.leftAddress;
                }
                if (count > i + 1) {
                    address.rightAddress = i + 1;
                    address.downAddress = address.rightAddress;
                }
            }
            mWidth = specSize;
        }

        public boolean isValidSelection() {
            // A negative index means no selection; for a non-negative index the result comes from
            // comparing it with the list size.
            return (mSelectIdx < 0 || mAddreses.size() < mSelectIdx) ? false : true;
        }

        public boolean isValidSelection(float posX, float posY) {
            return isValidSelection() ? mAddreses.get(mSelectIdx).rectF.contains(posX, posY) : false;
        }

        /**
         * Draws each label as a filled rounded rectangle, its text, then an outline. The shared
         * paints are recolored for every label, so colors set on them earlier do not carry over
         * between labels.
         */
        @SuppressWarnings({"SuspiciousNameCombination", "deprecation"})
        public void doDraw(Canvas canvas) {
            int count = mAddreses.size();
            boolean defaultColor;
            // The baseline sits the top padding plus the font's ascent below each label's top
            // edge, matching the height used in layout.
            int offsetY = getPaddingTop() - mAscent;
            for (int i = 0; i < count; i++) {
                Address address = mAddreses.get(i);
                defaultColor = false;
                if (mSelectIdx == i) {
                    if (mSelectionMode == SELECTION_PRESSED) {
                        mTextBgPaint.setColor(mPressedColor);
                        mTextPaint.setColor(mSelectedEventTextColor);
                    } else if (mSelectionMode == SELECTION_SELECTED) {
                        mTextBgPaint.setColor(mSelectionColor);
                        mTextPaint.setColor(mSelectedEventTextColor);
                    } else if (mSelectionMode == SELECTION_LONGPRESS) {
                        mTextBgPaint.setColor(mPressedColor);
                        mTextPaint.setColor(mSelectedEventTextColor);
                    } else {
                        defaultColor = true;
                        mTextBgPaint.setColor(mDefaultBGColor);
                        mTextPaint.setColor(mDefaultTxtColor);
                    }
                } else {
                    defaultColor = true;
                    mTextBgPaint.setColor(mDefaultBGColor);
                    mTextPaint.setColor(mDefaultTxtColor);
                }
                canvas.drawRoundRect(address.rectF, SMALL_ROUND_RADIUS, SMALL_ROUND_RADIUS, mTextBgPaint);
                canvas.drawText(address.viewText, address.rectF.left + getPaddingLeft(), address.rectF.top + offsetY, mTextPaint);
                if (!defaultColor) {
                    float[] hsv = new float[3];
                    // A highlighted label gets an outline in the same hue as its fill, at full
                    // saturation and 75 percent of the fill's brightness.
                    Color.colorToHSV(mTextBgPaint.getColor(), hsv);
                    hsv[1] = 1;
                    hsv[2] = hsv[2] * 0.75f;
                    mPaintBorder.setColor(Color.HSVToColor(hsv));
                    canvas.drawRoundRect(address.rectF, SMALL_ROUND_RADIUS, SMALL_ROUND_RADIUS, mPaintBorder);
                } else {
                    // A label in default colors gets an outline in its own fill color, so no
                    // separate border shows.
                    mPaintBorder.setColor(mTextBgPaint.getColor());
                    canvas.drawRoundRect(address.rectF, SMALL_ROUND_RADIUS, SMALL_ROUND_RADIUS, mPaintBorder);
                }
            }
        }

        /**
         * The first label whose rectangle contains the point wins; a point that misses every label
         * clears the selection.
         */
        public void setSelection(float posX, float posY) {
            int count = mAddreses.size();
            for (int i = 0; i < count; i++) {
                Address address = mAddreses.get(i);
                if (address.rectF.contains(posX, posY)) {
                    mSelectIdx = i;
                    return;
                }
            }
            resetSelection();
        }

        public void resetSelection() {
            mSelectIdx = -1;
        }

        public void addAddress(String text, String address) {
            mAddreses.add(new Address(text, address));
        }

        public Address getSelection() {
            return isValidSelection() ? mAddreses.get(mSelectIdx) : null;
        }

        public void setSelectionFirst() {
            if (!mAddreses.isEmpty()) {
                mSelectIdx = 0;
            }
        }

        public void clearAddress() {
            // Addresses are not removed here.
        }

        /**
         * Selects the given index if it is within the list and returns true. An index of -1
         * returns false and leaves the selection alone, while any other out-of-range index clears
         * it and returns false.
         */
        public boolean setSelection(int nextAddress) {
            if (-1 != nextAddress) {
                int count = mAddreses.size();
                for (int i = 0; i < count; i++) {
                    if (i == nextAddress) {
                        mSelectIdx = i;
                        return true;
                    }
                }
                resetSelection();
            }
            return false;
        }
    }

    public AddressView(Context context) {
        super(context);
        initLabelView();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabelView();
    }

    /**
     * @param size size in dp
     * @return size in pixels
     */
    @SuppressWarnings("deprecation")
    private static float convertToDpi(int size) {
        // The system resources' display density is used, not the view's context, so the result
        // does not depend on which context created the view.
        Resources r = Resources.getSystem();
        float scale = r.getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel when callers cast to int; for example 10 dp at
        // density 2.0 gives 20.5, which becomes 20.
        return ((float) size * scale + 0.5f);
    }

    private final void initLabelView() {
        mOnClickListener = null;
        mAddressArray = new AddressArray();


        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(convertToDpi(14));
        mTextPaint.setColor(mDefaultTxtColor);
        // Padding is given in raw pixels, not dp, and is used both as the inner margin of each
        // label and in the row height.
        setPadding(10, 3, 10, 3);

        mTextBgPaint = new Paint();
        mTextBgPaint.setColor(mDefaultBGColor);

        mPaintBorder = new Paint();
        // The border paint draws a two-pixel stroked outline; its color is replaced for every
        // label in doDraw.
        mPaintBorder.setColor(0xFFC8C8C8);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setStrokeWidth(2);

        Resources resources = getContext().getResources();
        mSelectionColor = resources.getColor(R.color.selection);
        mPressedColor = resources.getColor(R.color.pressed);
        mSelectedEventTextColor = resources.getColor(R.color.calendar_event_selected_text_color);

        // Taps, long presses and scrolls from onTouchEvent are interpreted by this detector and
        // reach the inner gesture listener.
        mGestureDetector = new GestureDetector(getContext(), new AddressLabelGestureListener());

        setClickable(true);
        setOnCreateContextMenuListener(this);

        return;
    }

    public void setTextSize(int pixel) {
        // The size is taken in pixels; a new layout is requested because label widths, row height
        // and shortening all depend on it.
        mTextPaint.setTextSize(pixel);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int textColor) {
        mTextPaint.setColor(textColor);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The available width from the parent is the limit for wrapping labels, so layout runs
        // before the final size is set.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        mAddressArray.measureText(mTextPaint, maxWidth);
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // The width is always the size given by the parent, whatever the mode.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = specSize;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // The ascent is cached here so doDraw can place text without measuring the font again.
        mAscent = (int) mTextPaint.ascent();

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // When the parent does not fix the height, the content height plus 4 pixels is used,
            // capped by the parent's limit in AT_MOST mode.
            result = (mAddressArray.getHeight()) + (0 + 4);
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mAddressArray.doDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The raw action is compared, so multi-touch actions that carry a pointer index fall to
        // the default branch.
        int action = ev.getAction();
        boolean ret = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mGestureDetector.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
                mGestureDetector.onTouchEvent(ev);
                // A long press leaves its highlight until the finger lifts; it is cleared here
                // because onSingleTapUp does not run after a long press.
                if (mSelectionMode == SELECTION_LONGPRESS) {
                    mSelectionMode = SELECTION_HIDDEN;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                mGestureDetector.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                mGestureDetector.onTouchEvent(ev);
                // A cancelled gesture clears the selected index, so a later click reports nothing
                // until a new onDown.
                mAddressArray.resetSelection();
                invalidate();
                break;
            default:
                if (mGestureDetector.onTouchEvent(ev)) {
                    return true;
                }
                // Actions the detector does not handle fall back to the base View's touch
                // handling.
                ret = super.onTouchEvent(ev);
                break;
        }

        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // How long the key was held, in milliseconds, used to tell a short press of the center key
        // from a long one.
        long duration = event.getEventTime() - event.getDownTime();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // onKeyDown sets mSelectionMode to SELECTED before every key, so after a normal
                // press and release of the center key the timing branch below decides between
                // click and long click.
                if (mSelectionMode != SELECTION_HIDDEN) {
                    if (mSelectionMode == SELECTION_PRESSED) {
                        // A pressed address becomes selected.
                        mSelectionMode = SELECTION_SELECTED;
                        invalidate();
                    } else if (duration < ViewConfiguration.getLongPressTimeout()) {
                        Address address = mAddressArray.getSelection();
                        if (address != null && null != mOnClickListener) {
                            mOnClickListener.onClick(mType, address.text, address.address);
                        }
                        mSelectionMode = SELECTION_HIDDEN;
                        invalidate();
                    } else {
                        // Held longer than the long-press timeout: treat as a long click.
                        mSelectionMode = SELECTION_LONGPRESS;
                        invalidate();
                        Address address = mAddressArray.getSelection();
                        if (address != null && null != mOnClickListener) {
                            mOnClickListener.onLongClick(mType, address.text, address.address);
                        }
                        // Also runs the base View long-click handling after the listener has been
                        // told.
                        performLongClick();
                    }
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean invalidate;
        Address address;
        // Any key press, even one passed on to the base class, switches the highlight to SELECTED.
        mSelectionMode = SELECTION_SELECTED;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // With a current selection the arrow moves to the neighbor index; without one, the
                // first label is selected.
                if (mAddressArray.isValidSelection()) {
                    address = mAddressArray.getSelection();
                    if (address == null) {
                        invalidate = false;
                        break;
                    }
                    // Moving past the last label clears the selection and hides the highlight,
                    // then the key goes to the base View so it can handle the key further.
                    if (!mAddressArray.setSelection(address.rightAddress)) {
                        mSelectionMode = SELECTION_HIDDEN;
                        mAddressArray.resetSelection();
                        invalidate();
                        invalidate = false;
                        break;
                    }
                } else {
                    mAddressArray.setSelectionFirst();
                }
                invalidate = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mAddressArray.isValidSelection()) {
                    address = mAddressArray.getSelection();
                    if (address == null) {
                        invalidate = false;
                        break;
                    }
                    if (!mAddressArray.setSelection(address.leftAddress)) {
                        mSelectionMode = SELECTION_HIDDEN;
                        mAddressArray.resetSelection();
                        invalidate();
                        invalidate = false;
                        break;
                    }
                } else {
                    mAddressArray.setSelectionFirst();
                }
                invalidate = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mAddressArray.isValidSelection()) {
                    address = mAddressArray.getSelection();
                    if (address == null) {
                        invalidate = false;
                        break;
                    }
                    if (!mAddressArray.setSelection(address.upAddress)) {
                        mSelectionMode = SELECTION_HIDDEN;
                        mAddressArray.resetSelection();
                        invalidate();
                        invalidate = false;
                        break;
                    }
                } else {
                    mAddressArray.setSelectionFirst();
                }
                invalidate = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mAddressArray.isValidSelection()) {
                    address = mAddressArray.getSelection();
                    if (address == null) {
                        invalidate = false;
                        break;
                    }
                    if (!mAddressArray.setSelection(address.downAddress)) {
                        mSelectionMode = SELECTION_HIDDEN;
                        mAddressArray.resetSelection();
                        invalidate();
                        invalidate = false;
                        break;
                    }
                } else {
                    mAddressArray.setSelectionFirst();
                }
                invalidate = true;
                break;
            // Enter is consumed here without any action; the center key is the one that clicks.
            case KeyEvent.KEYCODE_ENTER:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

        // A handled arrow key is consumed after a redraw; an unhandled one is passed to the base
        // class.
        if (invalidate) {
            invalidate();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * Parses the string into mail addresses and adds one label per address. When an address has no
     * personal name, the address itself becomes the label, so labels are never blank for parsed
     * addresses.
     */
    public void setAddreses(String addreses) {
        clearAddress();
        com.rentebex.sonyericsson.mail.Address[] addresses = com.rentebex.sonyericsson.mail.Address.parse(addreses);
        int count = addresses.length;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String personal = addresses[i].getPersonal();
                String address = addresses[i].getAddress();
                if (TextUtils.isEmpty(personal)) {
                    personal = address;
                }
                addAddress(personal, address);
            }
        }
    }

    private void clearAddress() {
        mAddressArray.clearAddress();
    }

    public void setSignMargin() {
        // Widens the left padding to 46 pixels; a new layout is needed for labels to pick up the
        // change in width and text position.
        setPadding(46, 3, 10, 3);
    }
}
