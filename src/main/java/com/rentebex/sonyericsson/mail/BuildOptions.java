package com.rentebex.sonyericsson.mail;

import android.os.Build;

/**
 * Options of this build. ui/Welcome refuses to set up an account on a device whose brand is not
 * listed in BRAND_ONLY_SUITABLE.
 */
public final class BuildOptions {

    /**
     * The brands this build is for: Sony Ericsson phones (SEMC) report Build.BRAND "SEMC". The
     * first entry is the one named in the refusal.
     */
    public static final String[] BRAND_ONLY_SUITABLE = {
        "SEMC"
    };

    /**
     * The brand of the device this runs on.
     */
    public static final String PLATFORM_BRAND = Build.BRAND;

    private BuildOptions() {
    }
}
