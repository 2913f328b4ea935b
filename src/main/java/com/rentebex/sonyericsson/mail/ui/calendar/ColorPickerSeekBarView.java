package com.rentebex.sonyericsson.mail.ui.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a white frame around two halves: the initial colour on the left and the current selection
 * on the right.
 */
public class ColorPickerSeekBarView extends View {


	// This value is come from TWO PARTS
	// The REGION of DRAW and STORK-WIDTH(Paint Value)
	private static final int PAINT_STROKE_WIDTH = 6;
	/**
	 * Computed once at class load from the system density. At density 1.5: RECT_X = 132, RECT_Y =
	 * 66, RECT_COLOR_X = (132 - 6) / 2 = 63, RECT_COLOR_Y = 60.
	 */
	private static final int RECT_X = (int) convertToDpi(44*2);
	private static final int RECT_Y = (int) convertToDpi(44);
	private static final int RECT_COLOR_X = (RECT_X - PAINT_STROKE_WIDTH) / 2;
	private static final int RECT_COLOR_Y = RECT_Y - PAINT_STROKE_WIDTH;
	
	
	private Paint mCurrentPaint;
	private Paint mSelectPaint;

	public ColorPickerSeekBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Must run before the view is drawn or updateColor is called; the paints are null until then.
	 */
	public void initialColor(int initialColor) {
		mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCurrentPaint.setColor(initialColor);
		mCurrentPaint.setStrokeWidth(PAINT_STROKE_WIDTH);
		
		mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSelectPaint.setColor(initialColor);
		mSelectPaint.setStrokeWidth(PAINT_STROKE_WIDTH);
	}
	
	public void updateColor(int color) {
		mSelectPaint.setColor(color);
		this.invalidate();
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		
		// This is CONFIGURE OF COLOR-PAINT (mCurrentPaint and mSelectPaint)
		// Which will fill COLORS in the window (rectangle)
		RectF r = new RectF( 0, 0, RECT_COLOR_X, RECT_COLOR_Y);
		
		// This is CONFIGURE OF RECTANGLE-PAINT (The outside four lines)
		// Default STROKE WIDTH is 6 pixels (No SCALE)
		// Default COLOR is WHITE
		float[] pts = new float[]{0, 0, RECT_X, 0,
								  0, 0, 0, RECT_Y,
								  0, RECT_Y, RECT_X, RECT_Y,
								  RECT_X, 0, RECT_X, RECT_Y };
		Paint guideLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		guideLine.setColor(0xFFFFFFFF);
		guideLine.setStrokeWidth(PAINT_STROKE_WIDTH);		

		// Draw ACTUALLY 		
		canvas.drawLines(pts, guideLine);
		
		// Move the position of drawing corresponding to RECTANGLE
		canvas.translate(PAINT_STROKE_WIDTH/2, PAINT_STROKE_WIDTH/2);
		canvas.drawRect(r, mCurrentPaint);
		canvas.translate(RECT_COLOR_X, 0);
		canvas.drawRect(r, mSelectPaint);
	}
	
	
	// Converts a size in dp to pixels
	private static float convertToDpi(int paramInt) {
		return paramInt * Resources.getSystem().getDisplayMetrics().density + 0.5F;
	}


}
