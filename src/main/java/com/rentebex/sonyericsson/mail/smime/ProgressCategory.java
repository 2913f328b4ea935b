/*
 * Lays out the category header from a layout that holds a loading text and a progress view, and
 * shows both only while the stored flag is set; setProgress records the flag and asks for a
 * rebind.
 */
package com.rentebex.sonyericsson.mail.smime;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

import com.rentebex.sonyericsson.mail.R;

/**
 * A preference category whose header shows a small progress indicator and a loading text while
 * setProgress(true) holds.
 */
public class ProgressCategory extends PreferenceCategory {

    private boolean mProgress = false;

    public ProgressCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_progress_category);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // GONE rather than INVISIBLE, so the hidden text and indicator take no room in the header.
        int visibility = mProgress ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.scanning_text).setVisibility(visibility);
        view.findViewById(android.R.id.progress).setVisibility(visibility);
    }

    public void setProgress(boolean progress) {
        mProgress = progress;
        // notifyChanged makes the list bind the view again, so onBindView applies the new
        // visibility; without it a shown header would keep the old state.
        notifyChanged();
    }
}
