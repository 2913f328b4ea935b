package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.rentebex.sonyericsson.mail.ui.mail.MailListAdapter.ItemCache;

public class EmailListItemLayout extends LinearLayout {
	
	private static final int CLEAR_ALPHA_MASK = 0x00ffffff;
	private static final int HIGH_ALPHA = 0xff000000;
	private static final int MED_ALPHA = 0xb4000000;
	private static final int LOW_ALPHA = 0x96000000;
	private static final float[] CORNERS = new float[] { 0, 0, 2, 2, 2, 2, 0, 0 };
	Drawable  mDrawAble;
	
	public EmailListItemLayout(Context context) {
		super(context);
		initDrawable();
	}
	public EmailListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawable();
    }
	

	private void initDrawable() {
		mDrawAble =getColorChip(Color.GREEN);
	}
	
	@Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ItemCache holder = (ItemCache)getTag();
        if (holder != null && !holder.isReaded ) {
                if (mDrawAble != null) {
                    mDrawAble.setBounds(0, 2, 4, getHeight() - 2);
                    mDrawAble.draw(canvas);
                }
        }
        
    }
	
	 public Drawable getColorChip(final int color) {
	        final int colorHighAlpha = CLEAR_ALPHA_MASK & color | HIGH_ALPHA;
	        final int colorMedAlpha = CLEAR_ALPHA_MASK & color | MED_ALPHA;
	        final int colorLowAlpha = CLEAR_ALPHA_MASK & color | LOW_ALPHA;
	        final int[] colors = new int[3];
	        colors[0] = colorHighAlpha;
	        colors[1] = colorMedAlpha;
	        colors[2] = colorLowAlpha;
	        GradientDrawable d = new GradientDrawable(Orientation.LEFT_RIGHT, colors);
	        d.setCornerRadii(CORNERS);
	        return d;
	    }
}
