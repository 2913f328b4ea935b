/*
 * Static lookup tables that map a calendar day number to its day button view id and an index 0–23
 * to one of the sync-time progress bar view ids, plus the number of minutes in a day (1440).
 */
package com.rentebex.sonyericsson.mail.ui;

import com.rentebex.sonyericsson.mail.R;

class SyncTimeConstant {
    static final int _24_HOURS_TO_MINUTES = 24 * 60;

    /**
     * Ordered Sunday to Saturday so that getDayButtonId can index the array with calendarDay - 1.
     */
    private static final int[] mDayButtonIds = {
            R.id.day_sun, R.id.day_mon, R.id.day_tue, R.id.day_wed, R.id.day_thu,
            R.id.day_fri, R.id.day_sat };

    private static final int[] mSyncProfileProgressBarIds = {
            R.id.day_synctime_bar_0, R.id.day_synctime_bar_1, R.id.day_synctime_bar_2,
            R.id.day_synctime_bar_3, R.id.day_synctime_bar_4, R.id.day_synctime_bar_5,
            R.id.day_synctime_bar_6, R.id.day_synctime_bar_7, R.id.day_synctime_bar_8,
            R.id.day_synctime_bar_9, R.id.day_synctime_bar_10, R.id.day_synctime_bar_11,
            R.id.day_synctime_bar_12, R.id.day_synctime_bar_13, R.id.day_synctime_bar_14,
            R.id.day_synctime_bar_15, R.id.day_synctime_bar_16, R.id.day_synctime_bar_17,
            R.id.day_synctime_bar_18, R.id.day_synctime_bar_19, R.id.day_synctime_bar_20,
            R.id.day_synctime_bar_21, R.id.day_synctime_bar_22, R.id.day_synctime_bar_23 };

    /**
     * Accepts 1–7 only: 1 yields day_sun and 7 yields day_sat, and any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getDayButtonId(final int calendarDay) {
        return mDayButtonIds[calendarDay - 1];
    }

    public static int getSyncTimeProfileProgressBarIds(final int number) {
        return mSyncProfileProgressBarIds[number];
    }

    /**
     * Returns 24, the exclusive upper bound for indexes passed to
     * getSyncTimeProfileProgressBarIds.
     */
    public static int getSyncProfileProgressBarLength() {
        return mSyncProfileProgressBarIds.length;
    }

}
