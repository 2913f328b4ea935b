/*
 * Draws a wrapping row of rounded chips, each showing a signed-mail icon and a label, and turns
 * touches and D-pad keys into a selected chip and a click callback. Chips are added through
 * addAddress into the inner AddressArray. onMeasure then runs its measureText, which gives each
 * chip its rect, ellipsizes labels that reach the right edge and links each chip to its list
 * neighbours; onDraw paints the chips from those rects. Touch events go through a GestureDetector
 * whose listener hit-tests the chip rects, and a tap on a chip calls the OnSignClickListener; key
 * handlers move the selection along the neighbour indices and treat a short centre-key release as
 * a click. The selected index in AddressArray and mSelectionMode are shared by the touch, key and
 * focus handlers and by drawing, which picks each chip's colours from them. Hit tests and drawing
 * rely on the rects and the cached ascent set during measurement.
 */
package com.rentebex.sonyericsson.mail.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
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

/**
 * A view that draws signature icon chips
 */
public class SignatureIconView extends View implements View.OnCreateContextMenuListener {
    private static final String TAG = SignatureIconView.class.getSimpleName();
    /**
     * Values for setType, which stores the chosen one in mType.
     */
    public static final int UNKNOWN_VIEW = 0;
    public static final int FROM_VIEW = 1;
    public static final int TO_VIEW = 2;
    public static final int CC_VIEW = 3;
    /**
     * Cap on label characters in measureText: longer labels are cut to this many characters before
     * measuring, and it also sizes the per-character width buffer there.
     */
    private static final int MAX_LEN = 1024;

    /**
     * Holds every chip in insertion order together with the selected index and the layout size.
     */
    private AddressArray mAddressArray;

    /**
     * Highlight states of the selected chip as read by doDraw: HIDDEN paints it in the default
     * colours, PRESSED and LONGPRESS in the pressed colour, SELECTED in the selection colour.
     */
    private static final int SELECTION_HIDDEN = 0;
    private static final int SELECTION_PRESSED = 1;
    private static final int SELECTION_SELECTED = 2;
    private static final int SELECTION_LONGPRESS = 3;
    /**
     * Written by the gesture listener, onTouchEvent and the key and focus handlers; when drawn it
     * affects only the chip at the selected index.
     */
    private int mSelectionMode = SELECTION_HIDDEN;
    private int mType = UNKNOWN_VIEW;

    private OnSignClickListener mOnClickListener;

    private GestureDetector mGestureDetector;

    /**
     * Corner radius in raw pixels, not scaled by density like the text size and the gaps.
     */
    private static final float SMALL_ROUND_RADIUS = 12.0f;

    /**
     * mTextPaint and mTextBgPaint are recoloured for each chip in doDraw; mTextPaint also supplies
     * the font metrics used for layout.
     */
    private Paint mTextPaint;
    private Paint mIconPaint;
    private Paint mPaintBorder;
    private Paint mTextBgPaint;

    private int mPressedColor;
    /**
     * Paint ascent, a negative number, cached by measureHeight and used by doDraw to place the
     * text baseline.
     */
    private int mAscent;
    private int mSelectionColor;
    private int mSelectedEventTextColor;

    /** Default background color */
    private static final int mDefaultBGColor = 0xFFCCCCCC;
    /**
     * Border colour for chips that are not at the selected index.
     */
    private static final int mDefaultLineColor = 0xFF999999;
    private static final int mDefaultTxtColor = 0xFFFFFFFF;

    /**
     * One chip: its label, the shown label (possibly cut with an ellipsis), its rect from
     * measureText, the list indices of its neighbours for key navigation (-1 for none) and the
     * icon bitmap.
     */
    private class Address {
        public String text;
        public String address;
        public String viewText;
        public RectF rectF;
        public int mHeight;
        public int mWidth;
        public int leftAddress;
        public int rightAddress;
        public int downAddress;
        public int upAddress;
        public Bitmap bitmap;

        public Address(String text, String address) {
            // TextUtils.isEmpty also covers null, so every chip has a non-empty label to measure
            // and draw.
            if (TextUtils.isEmpty(text)) {
                text = "Unknown";
            }
            this.text = text;
            // measureText resets viewText from text on each pass and may shorten it.
            this.viewText = text;
            this.address = address;
            // -1 means no neighbour; measureText fills these in, and setSelection(int) refuses -1.
            leftAddress = -1;
            rightAddress = -1;
            upAddress = -1;
            downAddress = -1;
            // Each chip loads the icon from resources; its height is later used to centre the icon
            // vertically in the chip.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_mail_signed);
            bitmap = bitmapDrawable.getBitmap();
            mHeight = bitmap.getHeight();
            mWidth = bitmap.getWidth();
        }
    }

    /**
     * Turns gestures into selection changes; onTouchEvent feeds it the raw events.
     */
    class AddressLabelGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent ev) {
            // Selects the chip under the finger and shows it in the pressed colour; when no chip
            // rect contains the point, setSelection clears the selection instead.
            mSelectionMode = SELECTION_PRESSED;
            float x = ev.getX();
            float y = ev.getY();
            mAddressArray.setSelection(x, y);
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            // this doesn't get called always, if the user moves the finger a
            // little he's probably trying to scroll and onScroll() will get
            // called instead
            Address address = mAddressArray.getSelection();
            if (address != null) {
                // Trigger the click
                if (mOnClickListener != null) {
                    mOnClickListener.onSignClick();
                }
            }

            mSelectionMode = SELECTION_HIDDEN;
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A scroll or fling means no tap follows, so the highlight is dropped; the redraw
            // comes from the invalidate in the ACTION_UP branch.
            mSelectionMode = SELECTION_HIDDEN;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mSelectionMode = SELECTION_HIDDEN;
            return true;
        }

        @Override
        public void onShowPress(MotionEvent ev) {
        }

        @Override
        public void onLongPress(MotionEvent ev) {
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // A double tap hides the highlight without calling the listener.
            mSelectionMode = SELECTION_HIDDEN;
            invalidate();
            return super.onDoubleTapEvent(e);
        }
    }

    /**
     * Gaining focus selects the first chip, if there is one, in the selection colour so D-pad keys
     * have a starting point; losing focus clears the index.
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
     * Both constructors end in initLabelView, which creates AddressArray, the paints and the
     * gesture detector.
     */
    public SignatureIconView(Context context) {
        super(context);
        initLabelView();
    }

    public SignatureIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabelView();
    }

    /**
     * The new chip has no rect until the next measure, so a layout is requested before the redraw.
     */
    public void addAddress(String text, String address) {
        mAddressArray.addAddress(text, address);
        requestLayout();
        invalidate();
    }

    public static interface OnSignClickListener {
        public void onSignClick();
    }

    public void setOnSignClickListener(OnSignClickListener listener) {
        mOnClickListener = listener;
    }

    public void setType(int theType) {
        mType = theType;
    }

    /**
     * Converts a dp value to pixels with the system display density; the added 0.5 makes a later
     * int cast round to nearest, e.g. 7 at density 1.5 gives 10.5 + 0.5 = 11.0, cast to 11.
     */
    private final static float convertToDpi(int size) {
        Resources system = Resources.getSystem();
        float density = system.getDisplayMetrics().density;
        return (size * density) + 0.5f;
    }

    private final void initLabelView() {
        mOnClickListener = null;
        mAddressArray = new AddressArray();
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);

        mTextPaint.setTextSize(convertToDpi(14));
        mTextPaint.setColor(mDefaultTxtColor);
        // Raw pixel padding used for each chip: left and right widen every chip, top and bottom
        // add to the line height, and the top also offsets the text baseline.
        setPadding(10, 4, 10, 6);

        mTextBgPaint = new Paint();
        mTextBgPaint.setColor(mDefaultBGColor);

        mIconPaint = new Paint();

        mPaintBorder = new Paint();
        mPaintBorder.setColor(mDefaultLineColor);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setStrokeWidth(2.0f);

        Resources resouces = getContext().getResources();
        // Background colours for a selected or pressed chip and the text colour of a highlighted
        // chip.
        mSelectionColor = resouces.getColor(R.color.selection);
        mPressedColor = resouces.getColor(R.color.pressed);
        mSelectedEventTextColor = resouces.getColor(R.color.calendar_event_selected_text_color);

        mGestureDetector = new GestureDetector(getContext(), new AddressLabelGestureListener());

        setClickable(true);

        setOnCreateContextMenuListener(this);
    }

    /**
     * Takes raw pixels, as Paint.setTextSize does; chip widths and line height depend on it, so
     * layout is redone.
     */
    public void setTextSize(int theSize) {
        mTextPaint.setTextSize(theSize);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int theColor) {
        mTextPaint.setColor(theColor);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The chips are laid out against the offered width first, because measureHeight reads the
        // content height that measureText leaves in AddressArray.
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        mAddressArray.measureText(mTextPaint, widthSpecSize);
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));

    }

    /**
     * Returns the spec size in each mode, so the view takes the whole offered width and the chips
     * wrap within it.
     */
    private int measureWidth(int widthMeasureSpec) {
        int widthSize;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Compute the layout
            widthSize = Math.min(widthSize, widthSize);
        } else {
            // No idea how big to be, take the given size
        }
        return widthSize;
    }

    // it needs to be done before OnDraw()
    private int measureHeight(int heightMeasureSpec) {
        // Also caches the ascent for doDraw. An exact spec wins, AT_MOST caps the content height
        // and an unspecified spec uses it; the content height is the bottom of the last chip line
        // plus 4.
        int heightSize;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);
        mAscent = (int) mTextPaint.ascent();
        if (heightMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Compute the layout
            heightSize = Math.min(mAddressArray.getHeight(), heightSize);
        } else {
            // No idea how big to be, use the content height
            heightSize = mAddressArray.getHeight();
        }
        return heightSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mAddressArray.doDraw(canvas);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction() is compared unmasked, so pointer actions that carry an index fall to the
        // default branch; down, move, cancel and up are all consumed here.
        int action = ev.getAction();

        switch (action) {
        case MotionEvent.ACTION_MOVE:
            mGestureDetector.onTouchEvent(ev);
            break;
        case MotionEvent.ACTION_DOWN: {
            mGestureDetector.onTouchEvent(ev);
            break;
        }
        case MotionEvent.ACTION_CANCEL: {
            mGestureDetector.onTouchEvent(ev);
            // A cancelled gesture drops the selection so no chip stays highlighted.
            mAddressArray.resetSelection();
            invalidate();
            break;
        }
        case MotionEvent.ACTION_UP: {
            mGestureDetector.onTouchEvent(ev);
            // onLongPress does nothing, so only the key path sets LONGPRESS; a touch release
            // clears it.
            if (mSelectionMode == SELECTION_LONGPRESS) {
                mSelectionMode = SELECTION_HIDDEN;
            }
            invalidate();
            break;
        }
        default:
            if (mGestureDetector.onTouchEvent(ev)) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // How long the key was held, compared with the long-press timeout below.
        long timeDown = event.getEventTime() - event.getDownTime();
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // onKeyDown sets SELECTED on every press, so a centre release normally reaches the
            // timing check: a short hold clicks the selected chip, a longer one switches to
            // LONGPRESS and performs a long click.
            if (mSelectionMode != SELECTION_HIDDEN) {
                if (mSelectionMode == SELECTION_PRESSED) {
                    mSelectionMode = SELECTION_SELECTED;
                    invalidate();
                } else if (timeDown < ViewConfiguration.getLongPressTimeout()) {
                    Address address = mAddressArray.getSelection();
                    if (address != null) {
                        if (mOnClickListener != null) {
                            mOnClickListener.onSignClick();
                        }
                    }
                    mSelectionMode = SELECTION_HIDDEN;
                    invalidate();
                } else {
                    mSelectionMode = SELECTION_LONGPRESS;
                    invalidate();
                    performLongClick();
                }
            }
            break;
        }
        // The base View still receives every key release, the centre key included.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Every key press, handled here or not, switches the highlight to the selection colour.
        mSelectionMode = SELECTION_SELECTED;
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
            // Consume the enter key
            return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            // With a chip selected, move to its left neighbour; at the first chip leftAddress is
            // -1, so the selection is cleared and hidden and the key goes to the base View. With
            // nothing selected the first chip is picked, e.g. three chips and no selection: LEFT
            // selects chip 0, and LEFT again clears it.
            if (mAddressArray.isValidSelection()) {
                Address address = mAddressArray.getSelection();
                if (address == null) {
                    handled = false;
                } else if (!mAddressArray.setSelection(address.leftAddress)) {
                    mSelectionMode = SELECTION_HIDDEN;
                    mAddressArray.resetSelection();
                    invalidate();
                    handled = false;
                }
            } else {
                mAddressArray.setSelectionFirst();
            }
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (mAddressArray.isValidSelection()) {
                Address address = mAddressArray.getSelection();
                if (address == null) {
                    handled = false;
                } else if (!mAddressArray.setSelection(address.rightAddress)) {
                    mSelectionMode = SELECTION_HIDDEN;
                    mAddressArray.resetSelection();
                    invalidate();
                    handled = false;
                }
            } else {
                mAddressArray.setSelectionFirst();
            }
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            // Up and down use upAddress and downAddress, which measureText sets to the same
            // indices as left and right, so they step through list order rather than by row.
            if (mAddressArray.isValidSelection()) {
                Address address = mAddressArray.getSelection();
                if (address == null) {
                    handled = false;
                } else if (!mAddressArray.setSelection(address.upAddress)) {
                    mSelectionMode = SELECTION_HIDDEN;
                    mAddressArray.resetSelection();
                    invalidate();
                    handled = false;
                }
            } else {
                mAddressArray.setSelectionFirst();
            }
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (mAddressArray.isValidSelection()) {
                Address address = mAddressArray.getSelection();
                if (address == null) {
                    handled = false;
                } else if (!mAddressArray.setSelection(address.downAddress)) {
                    mSelectionMode = SELECTION_HIDDEN;
                    mAddressArray.resetSelection();
                    invalidate();
                    handled = false;
                }
            } else {
                mAddressArray.setSelectionFirst();
            }
            break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        // Handled moves only need a redraw; unhandled ones return the base View's result.
        if (handled) {
            invalidate();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * Chip list, layout size and selection; mSelectIdx is the selected list index, or -1 for none.
     */
    private class AddressArray {
        private int mWidth;
        private int mHeight;
        private ArrayList<Address> mAddreses;

        private int mSelectIdx;

        public AddressArray() {
            mSelectIdx = -1;
            mAddreses = new ArrayList<Address>();
            mHeight = 0;
        }

        public int getHeight() {
            // Before a layout with chips has run, mHeight is 0 and one line height is used; 4
            // pixels are always added. E.g. ascent -13, descent 4 and padding 4 + 6 give 27,
            // returned as 31.
            if (mHeight == 0) {
                mHeight = (int) (-mTextPaint.ascent() + mTextPaint.descent() + getPaddingTop() + getPaddingBottom());
            }
            return mHeight + 4;
        }

        public int getWidth() {
            return mWidth;
        }

        public void measureText(Paint textPaint, int maxWidth) {
            // Flow layout: chips go left to right and wrap when the next one plus its gap would
            // reach maxWidth. E.g. maxWidth 300, gap 10 and chips 120 wide: chip 0 spans 1..121,
            // chip 1 spans 131..251, and chip 2 wraps since 251 + 120 + 10 = 381 ≥ 300. With no
            // chips, nothing changes, the stored size included.
            if (!mAddreses.isEmpty()) {
                int max = mAddreses.size();
                int startX = 0;
                // Top of the first line; each later line starts spaceHeight below the bottom of
                // the line before it.
                int startY = 1;

                // Each line is the text height plus vertical padding, the same value getHeight
                // uses before layout.
                int lineHeight = (int) (-mTextPaint.ascent() + mTextPaint.descent() + getPaddingTop() + getPaddingBottom());
                // Bottom edge of the current line
                int totalHeight = lineHeight;
                int line = 1;
                // Labels are cut to at most MAX_LEN characters below, so the buffer can hold a
                // width for each character; it is reused for every chip.
                float widths[] = new float[MAX_LEN];
                float ellipsesWidth = mTextPaint.measureText("...");
                // Horizontal gap between chips, vertical gap between lines, and room kept at the
                // right of an ellipsized label, all converted from dp.
                int spaceWidth = (int) convertToDpi(10);
                int spaceHeight = (int) convertToDpi(5);
                int btnWidth = (int) convertToDpi(7);
                for (int ii = 0; ii < max; ii++) {
                    int width;
                    Address address = mAddreses.get(ii);
                    address.viewText = address.text;
                    String viewText = address.viewText;
                    String text = address.text;
                    int length = text.length();
                    if (length > MAX_LEN) {
                        viewText = viewText.substring(0, Math.min(viewText.length(), MAX_LEN));
                        text = text.substring(0, MAX_LEN);
                    }
                    address.rectF = new RectF();
                    RectF rc = address.rectF;
                    // Chip width is the label's pixel width plus left and right padding.
                    width = (int) mTextPaint.measureText(text) + getPaddingLeft() + getPaddingRight();

                    // A chip that starts a row never wraps, so one wider than the view stays on
                    // its own row and is clipped at maxWidth below.
                    if ((startX != 0) && (startX + width + spaceWidth >= maxWidth)) {
                        // Need to line feed
                        startX = 0;
                        startY = totalHeight + spaceHeight;
                        totalHeight = startY + lineHeight;

                        line++;
                    }
                    rc.top = startY;
                    rc.bottom = totalHeight;
                    // The first chip of a row is inset by one pixel; each other chip begins a gap
                    // after the previous chip's unclipped right edge.
                    if (startX == 0) {
                        rc.left = startX + 1;
                    } else {
                        rc.left = startX + spaceWidth;
                    }
                    rc.right = Math.min(rc.left + width, maxWidth);
                    // A right edge equal to maxWidth means the chip was clipped, so the label is
                    // shortened to fit.
                    if ((rc.right == maxWidth) && (text != null)) {
                        // Shorten the text with an ellipsis to fit the width
                        float n = rc.right - rc.left - btnWidth - ellipsesWidth;
                        float btnLen = 0;
                        mTextPaint.getTextWidths(text, widths);
                        int ii2 = 0;
                        int charLen = widths.length;
                        // Stops at the first character whose running width sum exceeds n, so ii2
                        // characters fit.
                        for (; ii2 < charLen; ii2++) {
                            btnLen += widths[ii2];
                            if (btnLen > n) {
                                break;
                            }
                        }
                        // When even the first character overflows, viewText keeps the full
                        // text.
                        if (ii2 != 0) {
                            int tmpLen = text.length();
                            // If the scan ran past the label's own characters, ii2 is pulled back
                            // to three less than the label length, or to the whole length for
                            // labels of three or fewer; e.g. a 20-character label gives 17, and
                            // the substring below keeps 16 characters before the ellipsis.
                            if (ii2 > tmpLen) {
                                if (tmpLen > 3) {
                                    ii2 = tmpLen - 3;
                                } else {
                                    ii2 = tmpLen;
                                }
                            }
                            try {
                                // Keeps ii2 - 1 characters, e.g. ii2 = 8 gives the first 7
                                // characters followed by three dots; if the bounds fail, the full
                                // label is shown.
                                address.viewText = text.substring(0, ii2 - 1) + "...";
                            } catch (StringIndexOutOfBoundsException exception) {
                                address.viewText = text;
                            }
                        }
                    }
                    // The next chip is placed from this chip's unclipped right edge.
                    startX = (int) rc.left + width;
                    // After the loop this is the bottom of the last line, which getHeight returns
                    // plus 4.
                    mHeight = totalHeight;
                }
                // Links chips by list position for key navigation, with up equal to left and down
                // equal to right; the first chip keeps left -1 and the last keeps right -1. E.g.
                // with three chips, chip 1 gets left 0 and right 2.
                for (int ii = 0; ii < max; ii++) {
                    Address address = mAddreses.get(ii);
                    if (ii > 0) {
                        address.leftAddress = ii - 1;
                        address.upAddress = address.leftAddress;
                    }
                    if (max > ii + 1) {
                        address.rightAddress = ii + 1;
                        address.downAddress = address.rightAddress;
                    }
                }

                // The stored width is the offered width, not the width of the widest row.
                mWidth = maxWidth;
            }
        }

        /**
         * Checks only that an index is set and that it is no greater than the list size.
         */
        public boolean isValidSelection() {
            return ((mSelectIdx >= 0) && (mAddreses.size() >= mSelectIdx));
        }

        public boolean isValidSelection(float x, float y) {
            // True only when a chip is selected and the point lies inside its rect.
            if (!isValidSelection()) {
                return false;
            }
            Address address = mAddreses.get(mSelectIdx);
            return address.rectF.contains(x, y);
        }

        public void doDraw(Canvas canvas) {
            // Paints each chip in list order: background, label, icon, then border. The baseline
            // sits paddingTop minus the negative ascent below the chip top, e.g. 4 - (-13) = 17.
            int startY = getPaddingTop() - SignatureIconView.this.mAscent;
            int max = mAddreses.size();
            for (int ii = 0; ii < max; ii++) {
                Address address = mAddreses.get(ii);
                boolean bDefaultColor = false;
                // Only the chip at the selected index takes its colours from mSelectionMode; the
                // rest use the defaults.
                if (mSelectIdx == ii) {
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
                        // HIDDEN gives default fill and text colours, but bDefaultColor stays
                        // false, so the border below is still the derived shade.
                        bDefaultColor = false;
                        mTextBgPaint.setColor(mDefaultBGColor);
                        mTextPaint.setColor(mDefaultTxtColor);
                    }
                } else {
                    bDefaultColor = true;
                    mTextBgPaint.setColor(mDefaultBGColor);
                    mTextPaint.setColor(mDefaultTxtColor);
                }
                canvas.drawRoundRect(address.rectF, SMALL_ROUND_RADIUS, SMALL_ROUND_RADIUS, mTextBgPaint);
                canvas.drawText(address.viewText, address.rectF.left + getPaddingLeft(), address.rectF.top + startY, mTextPaint);
                // The icon is drawn at the same left position as the label text.
                float xIconTop = address.rectF.left + getPaddingLeft();
                // The icon is centred vertically in the chip's own rect.
                float yIconTop = address.rectF.top + (address.rectF.height() - address.mHeight) / 2;
                canvas.drawBitmap(address.bitmap, xIconTop, yIconTop, mIconPaint);
                if (!bDefaultColor) {
                    // Border in a saturated, darker shade of the background
                    float[] color = new float[3];
                    // E.g. the default background 0xFFCCCCCC has value 0.8, which becomes 0.6,
                    // with saturation forced to 1.
                    Color.colorToHSV(mTextBgPaint.getColor(), color);
                    color[1] = 1.0f;
                    color[2] *= 0.75f;
                    mPaintBorder.setColor(Color.HSVToColor(color));
                    canvas.drawRoundRect(address.rectF, SMALL_ROUND_RADIUS, SMALL_ROUND_RADIUS, mPaintBorder);
                } else {
                    mPaintBorder.setColor(mDefaultLineColor);
                    canvas.drawRoundRect(address.rectF, SMALL_ROUND_RADIUS, SMALL_ROUND_RADIUS, mPaintBorder);
                }

            }

        }

        public void setSelection(float x, float y) {
            // Hit test: the first chip whose rect contains the point is selected, and a miss
            // clears the selection; it needs the rects from measureText.
            int max = mAddreses.size();
            for (int i = 0; i < max; i++) {
                Address address = mAddreses.get(i);
                if (address.rectF.contains(x, y)) {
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
            // Appends the chip; it gets a rect only when measureText next runs.
            mAddreses.add(new Address(text, address));
        }

        public void clearAddress() {
        }

        public Address getSelection() {
            // Returns the selected chip, or null when no index is set.
            if (isValidSelection()) {
                Address address = mAddreses.get(mSelectIdx);
                return address;
            }
            return null;
        }

        public void setSelectionFirst() {
            // On an empty list the current index is kept.
            if (!mAddreses.isEmpty()) {
                mSelectIdx = 0;
            }
        }

        public boolean setSelection(int nextAddress) {
            // -1 returns false and leaves the selection as it is; an index outside the list clears
            // the selection and returns false; a valid index is selected and true is returned.
            if (nextAddress != -1) {
                int max = mAddreses.size();
                for (int i = 0; i < max; i++) {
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

    public void setAddreses(String textAddr) {
        // Adds one chip whose label and address are both textAddr, after calling clearAddress.
        clearAddress();
        addAddress(textAddr, textAddr);
    }

    private void clearAddress() {
        mAddressArray.clearAddress();
    }
}
