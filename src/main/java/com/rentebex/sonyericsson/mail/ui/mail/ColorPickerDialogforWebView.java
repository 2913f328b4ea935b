package com.rentebex.sonyericsson.mail.ui.mail;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.calendar.ColorPickerCircleView;

public class ColorPickerDialogforWebView extends Dialog implements OnClickListener {

    /**Color Layout Mode**/
    private static final int MODE_SEEKBAR = 10;
    private static final int MODE_CIRCLE  = 20;

    /**Color Mode**/
    private static final int MODE_BG_COLOR_CHANGE   = 0;
    private static final int MODE_TEXT_COLOR_CHANGE = 1;

    private static final int[] colorsRed = new int[] { 0xFFFF6666, Color.RED };
    private static final int[] colorsGreen = new int[] { 0xFF66FF66, Color.GREEN };
    private static final int[] colorsBlue = new int[] { 0xFF6666FF, Color.BLUE };

    private static final int DEFAULT_BG_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_TEXT_COLOR = 0xFF000000;

    private Button mDialogOk = null,mDialogCancel  = null,mDialogReset = null;
    private ImageView mConversion = null;

    private ColorPickerCircleView mColorPicker_Circle = null;
    private LinearLayout mLayout_Circle = null;
    private RelativeLayout mLayout_Seekbar = null;

    private SeekBar mSeekbar_Red = null,mSeekbar_Green = null,mSeekbar_Blue = null;
    private TextView mTextview_Red = null,mTextview_Green = null,mTextview_Blue = null;
    private TextView mTextViewSeekBar = null;
    private ImageButton mChangePickerButton  = null;

    private int mCurrentMode = MODE_BG_COLOR_CHANGE;
    private int mCurrentLayoutMode = MODE_SEEKBAR;

    private int mSelectBgColor;
    private int mSelectTextColor;
    private int mCurrentColor;

    private OnColorSaveforWebViewListener mSaveListner;

    /**
     * Color Save Interface
     */
    public interface OnColorSaveforWebViewListener {
        /**
         * Save Color
         * @param bg background color
         * @param text text color
         */
        void saveColor(int bg ,int text);
    }

    /**
     * Constructor method
     * @param context context
     * @param defaultBg :initial background color
     * @param defaultText :initial text color
     * @param onColorSaveListener :listener
     */
    public ColorPickerDialogforWebView(Context context, int defaultBg,int defaultText,OnColorSaveforWebViewListener onColorSaveListener) {
        super(context);
        mSaveListner = onColorSaveListener;

        mSelectBgColor = defaultBg;
        mSelectTextColor = defaultText;
    }

    /**
     * set initial Color
     * @param defaultBg background color
     * @param defaultText text color
     */
    public void setInitialColor(int defaultBg,int defaultText){
        mSelectBgColor = defaultBg;
        mSelectTextColor = defaultText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.colorpicker_for_webview_view);

        mDialogOk = (Button) findViewById(R.id.ColorPicker_OK);
        mDialogCancel = (Button) findViewById(R.id.ColorPicker_Cancel);
        mDialogReset = (Button) findViewById(R.id.ColorPicker_Reset);
        mConversion = (ImageView) findViewById(R.id.ColorPicker_Conversion);

        mDialogOk.setOnClickListener(this);
        mDialogCancel.setOnClickListener(this);
        mDialogReset.setOnClickListener(this);
        mConversion.setOnClickListener(this);

        mLayout_Circle = (LinearLayout) findViewById(R.id.ColorPicker_Layout_Circle);
        mLayout_Seekbar = (RelativeLayout) findViewById(R.id.ColorPicker_layout_Seekbar);

        initialCircleMode();
        initialResource();

        switchMode(MODE_BG_COLOR_CHANGE);

        setUpdateColorOnView(mSelectBgColor);
    }

    private void initialResource(){
        mSeekbar_Red = (SeekBar) findViewById(R.id.SeekBar_RED);
        mSeekbar_Green = (SeekBar) findViewById(R.id.SeekBar_GREEN);
        mSeekbar_Blue = (SeekBar) findViewById(R.id.SeekBar_BLUE);

        mTextview_Red = (TextView) findViewById(R.id.TextView_RED);
        mTextview_Green = (TextView) findViewById(R.id.TextView_GREEN);
        mTextview_Blue = (TextView) findViewById(R.id.TextView_BLUE);

        mSeekbar_Red.setOnSeekBarChangeListener(mSeekbarChangeListener);
        mSeekbar_Green.setOnSeekBarChangeListener(mSeekbarChangeListener);
        mSeekbar_Blue.setOnSeekBarChangeListener(mSeekbarChangeListener);

        findViewById(R.id.Icon_Red).setBackgroundDrawable(getColorIcon(colorsRed));
        findViewById(R.id.Icon_Green).setBackgroundDrawable(getColorIcon(colorsGreen));
        findViewById(R.id.Icon_Blue).setBackgroundDrawable(getColorIcon(colorsBlue));

        mTextViewSeekBar = (TextView) findViewById(R.id.View_Color);
        mTextViewSeekBar.setBackgroundDrawable(getRoundedStrokeColorDrawable(mCurrentColor));

        mChangePickerButton = (ImageButton) findViewById(R.id.change_picker);
        mChangePickerButton.setOnClickListener(this);
    }

    private void initialCircleMode(){
        mColorPicker_Circle = (ColorPickerCircleView) findViewById(R.id.ColorPickerCircle);
        mColorPicker_Circle.setColorChangedListener(new ColorPickerCircleView.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                setUpdateColorOnView(color);
            }
        });

        mColorPicker_Circle.initialColor(mCurrentColor);
    }

    /** Create a shape. */
    public GradientDrawable getRoundedStrokeColorDrawable(int color) {
        GradientDrawable gradinentDrawable = new GradientDrawable();
        gradinentDrawable.setColor(color);
        gradinentDrawable.setStroke(4, Color.WHITE);
        gradinentDrawable.setShape(GradientDrawable.RECTANGLE);
        return gradinentDrawable;
    }

    /**
     * change progress update All Value method
     * @param color new color
     */
    private void changeProgressUpdateColorOnView(int color){
        mTextview_Red.setText(Integer.toString(Color.red(color)));
        mTextview_Green.setText(Integer.toString(Color.green(color)));
        mTextview_Blue.setText(Integer.toString(Color.blue(color)));

        if(mCurrentMode == MODE_BG_COLOR_CHANGE){
            mSelectBgColor = color;
        }else if(mCurrentMode == MODE_TEXT_COLOR_CHANGE){
            mSelectTextColor = color;
        }

        mCurrentColor = color;
        mTextViewSeekBar.setBackgroundDrawable(getRoundedStrokeColorDrawable(mSelectBgColor));
        mTextViewSeekBar.setTextColor(mSelectTextColor);

        mColorPicker_Circle.updateColor(color);
    }

    /**
     * Update All Value method
     * @param color new color
     */
    private void setUpdateColorOnView(int color){
        mSeekbar_Red.setProgress(Color.red(color));
        mSeekbar_Green.setProgress(Color.green(color));
        mSeekbar_Blue.setProgress(Color.blue(color));

        mTextview_Red.setText(Integer.toString(Color.red(color)));
        mTextview_Green.setText(Integer.toString(Color.green(color)));
        mTextview_Blue.setText(Integer.toString(Color.blue(color)));

        if(mCurrentMode == MODE_BG_COLOR_CHANGE){
            mSelectBgColor = color;
        }else if(mCurrentMode == MODE_TEXT_COLOR_CHANGE){
            mSelectTextColor = color;
        }

        mCurrentColor = color;
        mTextViewSeekBar.setBackgroundDrawable(getRoundedStrokeColorDrawable(mSelectBgColor));
        mTextViewSeekBar.setTextColor(mSelectTextColor);

        mColorPicker_Circle.updateColor(color);
    }

    /**
     * switch seekbar progress change updated color area method
     */
    SeekBar.OnSeekBarChangeListener mSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener(){
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int red = Color.red(mCurrentColor);
            int green = Color.green(mCurrentColor);
            int blue = Color.blue(mCurrentColor);

            if(seekBar.equals(mSeekbar_Red)){
                red = progress;
            }else if(seekBar.equals(mSeekbar_Green)){
                green = progress;
            }else if(seekBar.equals(mSeekbar_Blue)){
                blue = progress;
            }

            changeProgressUpdateColorOnView(Color.argb(255, red, green, blue));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * switch update Mode method
     * @param scen background or text color mode
     */
    private void switchMode(int scen){
        mCurrentMode = scen;
        switch(scen){
        case MODE_BG_COLOR_CHANGE:
            mChangePickerButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.color_picker_selector_for_webview));
            setUpdateColorOnView(mSelectBgColor);
            mColorPicker_Circle.initialColor(mSelectBgColor);
            break;
        case MODE_TEXT_COLOR_CHANGE:
            mChangePickerButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.color_picker_selector_text_for_webview));
            setUpdateColorOnView(mSelectTextColor);
            mColorPicker_Circle.initialColor(mSelectTextColor);
            break;
        }
    }

    /**
     * change seekbar and circle Layout method
     * @param scen seekbar or circle layout mode
     */
    private void switchLayoutMode(int scen){
        switch(scen){
        case MODE_SEEKBAR:
            mLayout_Circle.setVisibility(View.GONE);
            mLayout_Seekbar.setVisibility(View.VISIBLE);
            break;
        case MODE_CIRCLE:
            mLayout_Circle.setVisibility(View.VISIBLE);
            mLayout_Seekbar.setVisibility(View.GONE);

            if(mCurrentMode == MODE_BG_COLOR_CHANGE){
                mColorPicker_Circle.initialColor(mSelectBgColor);
            }else if(mCurrentMode == MODE_TEXT_COLOR_CHANGE){
                mColorPicker_Circle.initialColor(mSelectTextColor);
            }

            break;
        }
        mCurrentLayoutMode = scen;
    }

    @Override
    public void onClick(View item) {
        if(item.equals(mDialogOk)){
            mSaveListner.saveColor(mSelectBgColor, mSelectTextColor);
            dismiss();
        }else if(item.equals(mDialogCancel)){
            dismiss();
        }else if(item.equals(mDialogReset)){
            setInitialColor(DEFAULT_BG_COLOR,DEFAULT_TEXT_COLOR);
            switchMode(MODE_BG_COLOR_CHANGE);
            setUpdateColorOnView(DEFAULT_BG_COLOR);
            switchLayoutMode(MODE_SEEKBAR);
        }else if(item.equals(mChangePickerButton)){
            if(mCurrentMode == MODE_BG_COLOR_CHANGE){
                switchMode(MODE_TEXT_COLOR_CHANGE);
            }else if(mCurrentMode == MODE_TEXT_COLOR_CHANGE){
                switchMode(MODE_BG_COLOR_CHANGE);
            }
        }else if(item.equals(mConversion)){
            if(mCurrentLayoutMode == MODE_CIRCLE){
                switchLayoutMode(MODE_SEEKBAR);
            }else if(mCurrentLayoutMode == MODE_SEEKBAR){
                switchLayoutMode(MODE_CIRCLE);
            }
        }
    }

    /**
     * color icon create method
     * @param colors gradient colors
     * @return the icon drawable
     */
    public static Drawable getColorIcon(int[] colors) {
        Drawable shapeDrawable;
        shapeDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
        ((GradientDrawable)shapeDrawable).setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 });
        return shapeDrawable;
    }
}
