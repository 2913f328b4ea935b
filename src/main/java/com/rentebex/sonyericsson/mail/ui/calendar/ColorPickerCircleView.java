/*
 * Draws a hue ring with a split center disc: the left half shows the initial color and the right
 * half the latest pick. Touching or dragging on the ring maps the touch angle to a position in
 * mColors, blends the two neighboring colors and reports the result through
 * OnColorChangedListener. initialColor must run before the first draw or updateColor, because it
 * creates both center paints. A listener must be set before touches arrive.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerCircleView extends View {

	private static final float PI = 3.1415925f;
	/**
	 * The first and last colors are equal, so the sweep gradient and interpColor meet without a
	 * seam where the angle wraps.
	 */
	private final int [] mColors = new int[] {
			0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
			0xFFFFFF00, 0xFFFF0000
	};
	private Paint mPaint;
	private Paint mCurrentPaint;
	private Paint mSelectPaint;
	/**
	 * The view is 172x172; with stroke 32 the ring's centerline radius is 86 - 16 = 70.
	 */
	private static final int CENTER_X = 100 - 14;
	private static final int CENTER_Y = 100 - 14;
	private static final int CENTER_RADIUS = 30;
	private OnColorChangedListener mListener;
	
	
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	public ColorPickerCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Shader shader = new SweepGradient(0, 0, mColors, null);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(shader);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(32);
	}
	
	public void initialColor(int initialColor) {
		mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCurrentPaint.setColor(initialColor);
		mCurrentPaint.setStrokeWidth(5);
		
		mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSelectPaint.setColor(initialColor);
		mSelectPaint.setStrokeWidth(5);
	}
	
	public void setColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}
	
	public void updateColor(int color) {
		mSelectPaint.setColor(color);
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// drawOval centers the stroke on r, so subtracting half the stroke keeps the ring inside
		// the view.
		float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;
		
		RectF rCenter = new RectF(-CENTER_RADIUS, -CENTER_RADIUS,
				CENTER_RADIUS, CENTER_RADIUS);
		
		canvas.translate(CENTER_X, CENTER_X);
		canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
		// Both arcs start at 90 degrees (straight down); sweeping +180 fills the left half-disc
		// and -180 the right half-disc.
		canvas.drawArc(rCenter, 90, 180, false, mCurrentPaint);
		canvas.drawArc(rCenter, 90, -180, false, mSelectPaint);
		
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		// Ignores the measure specs and always requests twice the center offset in each direction.
		setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
	}
	
	/**
	 * Linear blend rounded to int; for example, s=0, d=255, p=0.5 gives 128.
	 */
	private int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}
	
	private int interpColor(int colors[], float unit) {
		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}
		// Scales unit over the 6 gaps between the 7 colors; for example, unit 0.25 gives p=1.5, so
		// the result lies halfway between colors[1] and colors[2].
		float p = unit * (colors.length - 1);
		int i = (int)p;
		p -= i;
		
		int c0 = colors[i];
		int c1 = colors[i+1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);
		
		return Color.argb(a, r, g, b);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - CENTER_X;
        float y = event.getY() - CENTER_Y;
        // Touches inside the center disc change nothing, so the center halves act as a preview
        // only.
        boolean inCenter = Math.sqrt(x*x + y*y) <= CENTER_RADIUS;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!inCenter) {
                    // For example, a touch straight below the center has x=0 and y>0, so atan2
                    // gives PI/2 and unit becomes 0.25.
                    float angle = (float)Math.atan2(y, x);
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = angle/(2*PI);
                    if (unit < 0) {
                        unit += 1;
                    }
                    mSelectPaint.setColor(interpColor(mColors, unit));
                    mListener.colorChanged(mSelectPaint.getColor());
                    invalidate();
                }
                break;
        }
        // Returning true for every action, including DOWN, keeps the later MOVE and UP events
        // coming to this view.
        return true;
    }
	
}
