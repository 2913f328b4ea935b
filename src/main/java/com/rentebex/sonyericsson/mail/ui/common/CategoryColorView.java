/*
 * Renders an item's category colors as a small swatch image. setColor(String) pulls numeric ids
 * out of a "<id><id>" string, looks up their colors in the category provider and draws them, while
 * setColor(int) draws one given color. drawBitmap paints into one reusable bitmap whose size comes
 * from the default category icon read in init, using side-by-side stripes for up to three colors
 * or a two-by-two grid for four or more. mCategories remembers the last key drawn, so a repeat
 * call with the same value only makes the view visible, without querying or redrawing.
 */
package com.rentebex.sonyericsson.mail.ui.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CategoryColorView extends ImageView {
	private Context mContext;
	private Canvas mCanvas;
	private Bitmap mBitmap;
	private int mHeight, mWidth;
	private Paint mPaint = new Paint();
	/**
	 * Key of the last drawing: the raw category string, or the decimal text of a single color,
	 * compared ignoring case to decide whether a redraw is needed.
	 */
	private String mCategories = null;
	private static final int CATEGORY_COLOR_ICON_SIZE = 12;
	private static final int CATEGORY_COLOR_MARGIN_SIZE = 1;
	/**
	 * Four or more colors switch to the grid, which shows only the first four; the provider
	 * selection also stops at four ids.
	 */
	private static final int MAX_CATEGORY_SHOW_COUNT = 4;
	/**
	 * Alpha bytes ORed onto a color whose own alpha was cleared with CLEAR_ALPHA_MASK; each swatch
	 * fades from LOW_ALPHA to HIGH_ALPHA over the white fill, so the low end looks lighter.
	 */
	private static final int LOW_ALPHA = 0x96000000;
	private static final int MED_ALPHA = 0xB4000000;
	private static final int HIGH_ALPHA = 0xFF000000;
	private static final int CLEAR_ALPHA_MASK = 0x00FFFFFF;

	public CategoryColorView(Context context) {
		super(context);
		init(context);
	}

	public CategoryColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * An empty string drops the bitmap and hides the view. If the lookup yields no colors the call
	 * returns early, leaving visibility and mCategories as they were.
	 */
	public void setColor(String categories) {
		if (TextUtils.isEmpty(categories)) {
			if(mBitmap != null) {
				mBitmap = null;
				mCanvas = null;
			}
			setVisibility(View.GONE);
		} else if(mCategories != null && mCategories.equalsIgnoreCase(categories)) {
			setVisibility(View.VISIBLE);
		} else {
			ArrayList<Integer> cat_colors = getCategoryColorsFromDB(categories);
			if (cat_colors == null || cat_colors.size() == 0) {
				return;
			}
			mCategories = categories;
			drawBitmap(cat_colors);
		}
	}

	/**
	 * Zero counts as no color and hides the view; an opaque color such as 0xFF000000 is non-zero
	 * and is drawn.
	 */
	public void setColor(int color) {
		if (color == 0) {
			if(mBitmap != null) {
				mBitmap = null;
				mCanvas = null;
			}
			setVisibility(View.GONE);
		} else if (mCategories != null && mCategories.equalsIgnoreCase(Integer.toString(color))) {
			setVisibility(View.VISIBLE);
		} else {
			ArrayList<Integer> colors = new ArrayList<Integer>();
			colors.add(color);
			mCategories = Integer.toString(color);
			drawBitmap(colors);
		}
	}

	/**
	 * The bitmap and canvas are kept across calls, so only the first draw after a reset allocates;
	 * each draw paints the inner area white before the swatches, so earlier colors do not show
	 * through.
	 */
	public void drawBitmap(ArrayList<Integer> colors) {
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(mHeight, mWidth, Bitmap.Config.RGB_565);
		}
		if (mCanvas == null) {
			mCanvas = new Canvas(mBitmap);
		} else {
			mCanvas.setBitmap(mBitmap);
		}

		// Example: three colors give three stripes, five colors give a grid of the first four.
		if (colors.size() < MAX_CATEGORY_SHOW_COUNT) {
			drawItem(colors);
		} else {
			drawItemMore(colors);
		}

		setImageBitmap(mBitmap);
		setVisibility(View.VISIBLE);
	}

	public boolean isSetColor() {
		return mBitmap != null;
	}

	/**
	 * The swatch takes its size from the default category drawable so the drawn bitmap matches
	 * that icon; starting INVISIBLE keeps the layout space until a color is set.
	 */
	private void init(Context context) {
		mContext = context;
		setVisibility(View.INVISIBLE);

		BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_category_default);
		Bitmap bitmap = drawable.getBitmap();

		mHeight = bitmap.getHeight();
		mWidth = bitmap.getWidth();
	}

	private void drawItemMore(ArrayList<Integer> colors) {
		if (mCanvas != null) {
			int COLUMN_COUNT = 2;
			// The margin scales with height: a 12-unit icon plus a 1-unit margin on each side is
			// 14 units, so a height of 28 gives a margin of 2.
			float offset = mHeight / (CATEGORY_COLOR_ICON_SIZE + CATEGORY_COLOR_MARGIN_SIZE * 2f);
			float x = offset;
			float y = offset;
			float xOffset = (mWidth - offset * 2f) / COLUMN_COUNT;
			float yOffset = (mHeight - offset * 2f) / COLUMN_COUNT;

			clearColorArea(offset);
			for (int i = 0; i < MAX_CATEGORY_SHOW_COUNT; ++i) {
				// After two cells, move down a row and back to the left margin, giving the order
				// top-left, top-right, bottom-left, bottom-right.
				if (i == COLUMN_COUNT) {
					y += yOffset;
					x = offset;
				}
				final int color = colors.get(i) & CLEAR_ALPHA_MASK;
				// The gradient runs diagonally across each cell from its top-left to its
				// bottom-right corner.
				mPaint.setShader(new LinearGradient(x, y, x + xOffset, y + yOffset, LOW_ALPHA | color, HIGH_ALPHA | color, Shader.TileMode.CLAMP));
				mCanvas.drawRect(x, y, x + xOffset, y + yOffset, mPaint);
				x += xOffset;
			}
		}
	}

	private void drawItem(ArrayList<Integer> colors) {
		if (mCanvas != null) {
			float offset = mHeight / (CATEGORY_COLOR_ICON_SIZE + CATEGORY_COLOR_MARGIN_SIZE * 2f);
			float x = offset;
			float y = offset;
			// With width 28, margin 2 and two colors, each stripe is (28 - 4) / 2 = 12 wide,
			// starting at x = 2 and x = 14.
			float xOffset = (mWidth - offset * 2) / colors.size();

			clearColorArea(offset);
			for (int i = 0; i < colors.size(); ++i) {
				final int color = colors.get(i) & CLEAR_ALPHA_MASK;
				// The gradient runs vertically from the top margin to the bottom margin, so each
				// stripe is lighter at the top, where the lower alpha lets the white show through.
				mPaint.setShader(new LinearGradient(0, y, 0, mHeight - y, LOW_ALPHA | color, HIGH_ALPHA | color, Shader.TileMode.CLAMP));
				mCanvas.drawRect(x, y, x + xOffset, mHeight - y, mPaint);
				x += xOffset;
			}
		}
	}

	/**
	 * setShader(null) is needed because the paint still carries the last gradient, which would
	 * otherwise override the white color.
	 */
	private void clearColorArea(float margin) {
		mPaint.setColor(Color.WHITE);
		mPaint.setShader(null);
		mCanvas.drawRect(margin, margin, mWidth - margin, mHeight - margin, mPaint);
	}

	// parser category's color data from contentprovider
	private ArrayList<Integer> getCategoryColorsFromDB(String categories) {
		if (TextUtils.isEmpty(categories))
			return null;

		// 1. retrieve category index
		ArrayList<Long> category_index = new ArrayList<Long>();
		// Each "<...>" token is matched non-greedily, so "<3><8>" gives 3 and 8; a token that is
		// not a whole number after trimming makes Long.parseLong throw NumberFormatException.
		Pattern pattern = Pattern.compile("<(.+?)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(categories);
		while (matcher.find()) {
			category_index.add(Long.parseLong(matcher.group(1).trim()));
		}

		if (category_index.size() <= 0)
			return null;
		ArrayList<Integer> categorycolors = new ArrayList<Integer>();

		// 2. get category color value
		Cursor cursor = mContext.getContentResolver().query(EasSettings.CategoryInfo.CONTENT_URI, new String[] { "_id", "category_color" },
				getCategoryFilterSelection(category_index), null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						// Colors come back in the provider's row order, not the order of ids in
						// the string, and an id with no row adds no color.
						categorycolors.add(cursor.getInt(cursor.getColumnIndexOrThrow("category_color")));
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
			if (!categorycolors.isEmpty())
				return categorycolors;
		}
		return null;
	}

	/**
	 * Builds an OR of _id matches, capped at MAX_CATEGORY_SHOW_COUNT ids: [5] gives "(_id=5)" and
	 * [5, 7] gives "((_id=5 ) OR (_id=7 ))". A null or empty list returns null.
	 */
	private String getCategoryFilterSelection(ArrayList<Long> categories) {
		StringBuilder sb = new StringBuilder();
		String categoryselection = null;
		if (categories != null && !categories.isEmpty()) {
			int start = 0;
			// A single id is written directly and start moves past it, so the loop adds nothing.
			if (categories.size() == 1) {
				start = 1;
				sb.append("_id" + "=" + String.valueOf(categories.get(0)));
			}
			for (int i = start; i < categories.size(); ++i) {
				if (i >= MAX_CATEGORY_SHOW_COUNT)
					break;
				if (i > 0) {
					sb.append(" OR ");
				}
				sb.append("(");
				sb.append("_id").append("=").append(categories.get(i));
				sb.append(" )");
			}
			categoryselection = "(" + sb.toString() + ")";
		}
		return categoryselection;
	}
}
