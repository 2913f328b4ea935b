/*
 * Dialog for picking a color in one of two modes that share the selection in mSelectColor: three
 * RGB seek bars, or the hue ring from ColorPickerCircleView. Every change from a bar or the ring
 * goes through setUpdateColorOnView. That method moves all three bars, updates their number
 * labels, refreshes both preview views and then stores the color. OK reports the color to
 * OnColorSaveListener only when it differs from the initial one. The conversion icon toggles which
 * layout is visible, and the seek-bar layout is shown first.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;

public class ColorPickerDialog extends Dialog implements View.OnClickListener {

	/*
	 *  This is for User to select Color
	 */	
	
	public interface OnColorSaveListener {
		void saveColor(int color);
	}
	
	private static final int MODE_SEEKBAR 	= 1;
	private static final int MODE_CIRCLE 	= 2;
	/**
	 * Two-stop gradients, light to full strength, painted as icons beside each bar by
	 * getColorIcon.
	 */
	private static final int[] colorsRed = {0xFFFF6666, 0xFFFF0000};
	private static final int[] colorsGreen = {0xFF66FF66, 0xFF00FF00};
	private static final int[] colorsBlue = {0xFF6666FF, 0xFF0000FF};

	private OnColorSaveListener mSaveListner;
	private ColorPickerSeekBarView mColorPicker_SeekBar;
	private ColorPickerCircleView mColorPicker_Circle;
	
	private SeekBar mSeekbar_Red, mSeekbar_Green, mSeekbar_Blue;
	private TextView mTextview_Red, mTextview_Green, mTextview_Blue;
	
	private Button mDialogOk, mDialogCancel;
	private ImageView mConversion;
	
	private int mInitialColor, mSelectColor;
	/**
	 * Holds 0 until onCreate calls switchMode, after which it is always MODE_SEEKBAR or
	 * MODE_CIRCLE.
	 */
	private int mCurrentMode = 0;  
	
	private LinearLayout mLayout_Circle;
	private RelativeLayout mLayout_Seekbar;
	
	
	public ColorPickerDialog(Context context, int initialColor, OnColorSaveListener saveListner) {
		super(context);
		
		mSaveListner = saveListner;
		mInitialColor = initialColor;
		mSelectColor = initialColor;
		
	}
	
	/**
	 * Only sets the fields; the views pick this color up only if this runs before onCreate, which
	 * reads mInitialColor.
	 */
	public void setInitialColor(int initialColor) {
		mInitialColor = initialColor;
		mSelectColor = initialColor;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.colorpicker_view);
		
		mDialogOk = (Button) findViewById(R.id.ColorPicker_OK);
		mDialogCancel = (Button) findViewById(R.id.ColorPicker_Cancel);
		mConversion = (ImageView) findViewById(R.id.ColorPicker_Conversion);
		mDialogOk.setOnClickListener(this);
		mDialogCancel.setOnClickListener(this);
		mConversion.setOnClickListener(this);

		// These two layouts are a TRICK
		// Switch the visibility of them if mode of user's operation is changed 
		mLayout_Circle = (LinearLayout) findViewById(R.id.ColorPicker_Layout_Circle);
		mLayout_Seekbar = (RelativeLayout) findViewById(R.id.ColorPicker_layout_Seekbar);
		
		// These two Modes use a INITIAL COLOR
		initialCircleMode();
		initialSeekBarMode();
		
		// This will also have a side effect 
		// - Update initial color to two modes 
		setUpdateColorOnView(mInitialColor);

		// the Default mode is SEEKBAR
		switchMode(MODE_SEEKBAR);

	}
	
	private void initialSeekBarMode() {
		
		// Listener for changed progress of seekbar
		// Change the COLOR of seeking bar by RED/GREEN/BLUE elements
		SeekBar.OnSeekBarChangeListener mSeekbarChangeListener = 
			new SeekBar.OnSeekBarChangeListener() {	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
					// The untouched channels come from the current selection, so moving one bar
					// keeps the other two; the result is always fully opaque.
					int red = Color.red(mSelectColor);
					int green = Color.green(mSelectColor);
					int blue = Color.blue(mSelectColor);
					
					if (seekBar.equals(mSeekbar_Red)) {
						red = progress;
					} else if (seekBar.equals(mSeekbar_Green)) {
						green = progress;
					} else if (seekBar.equals(mSeekbar_Blue)) {
						blue = progress;
					}
					
					// Routing through setUpdateColorOnView keeps the ring preview and the labels
					// in step with the bars.
					setUpdateColorOnView(Color.argb(0xFF, red, green, blue));
					
				}
			
		};
		
		// Initialize seekbars / text views for RED/GREEN/BLUE
		mSeekbar_Red = (SeekBar) findViewById(R.id.SeekBar_RED);
		mSeekbar_Green = (SeekBar) findViewById(R.id.SeekBar_GREEN);
		mSeekbar_Blue = (SeekBar) findViewById(R.id.SeekBar_BLUE);
		
		mTextview_Red = (TextView) findViewById(R.id.TextView_RED);
		mTextview_Green = (TextView) findViewById(R.id.TextView_GREEN);
		mTextview_Blue = (TextView) findViewById(R.id.TextView_BLUE);
		
		// Set Listeners of seekbars
		mSeekbar_Red.setOnSeekBarChangeListener(mSeekbarChangeListener);
		mSeekbar_Green.setOnSeekBarChangeListener(mSeekbarChangeListener);
		mSeekbar_Blue.setOnSeekBarChangeListener(mSeekbarChangeListener);

		// Render the ICONS of seekbar 
		findViewById(R.id.Icon_Red).setBackgroundDrawable(getColorIcon(colorsRed));
		findViewById(R.id.Icon_Green).setBackgroundDrawable(getColorIcon(colorsGreen));
		findViewById(R.id.Icon_Blue).setBackgroundDrawable(getColorIcon(colorsBlue));
		
		// Render the COLOR window by ColorPickerSeekBarView class
		mColorPicker_SeekBar = (ColorPickerSeekBarView) findViewById(R.id.View_Color);
		// Creates the preview paints so the left half keeps showing the starting color while the
		// right half follows updates.
		mColorPicker_SeekBar.initialColor(mInitialColor);
		
	}
	
	private void initialCircleMode() {
		
		mColorPicker_Circle = (ColorPickerCircleView) findViewById(R.id.ColorPickerCircle);
		mColorPicker_Circle.setColorChangedListener(new ColorPickerCircleView.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				// A ring pick is pushed into the bars and labels as well, so switching modes shows
				// the same color.
				setUpdateColorOnView(color);
			}
		
		});
		mColorPicker_Circle.initialColor(mInitialColor);
		
	}

	private void setUpdateColorOnView(int color) {
		
		mSeekbar_Red.setProgress(Color.red(color));
		mSeekbar_Green.setProgress(Color.green(color));
		mSeekbar_Blue.setProgress(Color.blue(color));
		
		mTextview_Red.setText(Integer.toString(Color.red(color)));
		mTextview_Green.setText(Integer.toString(Color.green(color)));
		mTextview_Blue.setText(Integer.toString(Color.blue(color)));
		mColorPicker_Circle.updateColor(color);
		mColorPicker_SeekBar.updateColor(color);
		
		// mSelectColor is assigned after the views are updated; it is what OK compares and saves.
		mSelectColor = color;
	}
	
	private void switchMode(int mode) {
		
		switch(mode) {
		
		case MODE_SEEKBAR:
			// Both layouts stay inflated and only their visibility changes, so no state is lost
			// when switching.
			mLayout_Circle.setVisibility(View.GONE);
			mLayout_Seekbar.setVisibility(View.VISIBLE);
			
			break;
			
		case MODE_CIRCLE:
			mLayout_Circle.setVisibility(View.VISIBLE);
			mLayout_Seekbar.setVisibility(View.GONE);
			break;
		}
		mCurrentMode = mode;
	}
	
	@Override
	public void onClick(View v) {

		if (v.equals(mDialogOk)) {
			// Picking the initial color again, or making no change, dismisses without calling the
			// listener.
			if (mInitialColor != mSelectColor) {
				mSaveListner.saveColor(mSelectColor);
			}
			this.dismiss();
		} else if (v.equals(mDialogCancel)) {
			this.dismiss();
		} else if(v.equals(mConversion)) {
			
			// While mCurrentMode is still 0 neither branch runs; after onCreate each click flips
			// the mode.
			if (mCurrentMode == MODE_CIRCLE) {
				switchMode(MODE_SEEKBAR);
			} else if (mCurrentMode == MODE_SEEKBAR) {
				switchMode(MODE_CIRCLE);
			}
		}
		
	}
	
	
	public static Drawable getColorIcon(int[] colors) {
		// The eight radii are x/y pairs for the four corners, rounding each by 5 px.
		GradientDrawable icon = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		icon.setCornerRadii(new float[] {5,5,5,5,5,5,5,5});
		return icon;
	}
}
