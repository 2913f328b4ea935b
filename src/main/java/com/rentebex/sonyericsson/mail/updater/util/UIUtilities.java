package com.rentebex.sonyericsson.mail.updater.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Centralized Utility methods for UI
 */
public class UIUtilities {

    /**
     * Private constructor prevents instantiation
     */
    private UIUtilities() {
        // intentionally empty
    }
    
    
    public static void showImageToast(Context context, int newEventResId, Drawable image) {
    }

}
