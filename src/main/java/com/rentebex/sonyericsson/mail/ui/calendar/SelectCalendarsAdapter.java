package com.rentebex.sonyericsson.mail.ui.calendar;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The colour chip shown beside a calendar's name.
 */
public class SelectCalendarsAdapter {

    /**
     * A small rounded swatch of the calendar's colour, used as a view background.
     */
    public static Drawable getColorChip(int color) {
        GradientDrawable chip = new GradientDrawable();
        chip.setColor(color);
        chip.setCornerRadius(3);
        return chip;
    }
}
