/*
 * Shows one certificate as a settings preference row: the certificate name becomes the title, the
 * expiry text becomes the summary, and the widget layout's signal image is shown only when the
 * certificate is marked as in use.
 */
package com.rentebex.sonyericsson.mail.smime;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;

import com.rentebex.sonyericsson.mail.R;

public class CertItem extends Preference {

    private ImageView mSignal;

    // Certificate full name.
    private String certName;
    // Certificate expire date.
    private String certExpireDate;
    // If it is used.
    private boolean mIsCurUsed;

    /**
     * Leaves the name, expiry and in-use flag unset, so the row binds a null title and summary and
     * the signal image stays hidden.
     */
    CertItem(Context context) {
        super(context);

        setWidgetLayoutResource(R.layout.preference_widget_cert_item);
    }

    CertItem(Context context, String certName, String certExpireDate, boolean isCurUsed) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_widget_cert_item);

        this.certName = certName;
        this.certExpireDate = certExpireDate;
        mIsCurUsed = isCurUsed;
    }


    public String getCertName() {
        return certName;
    }

    public boolean isUsedCert() {
        return mIsCurUsed;
    }


    @Override
    protected void onBindView(View view) {
        // Title and summary are set before super.onBindView so that the base class binds these
        // values into the row's views.
        setTitle(certName);
        mSignal = (ImageView) view.findViewById(R.id.signal);
        if (mIsCurUsed) {
            mSignal.setVisibility(View.VISIBLE);
        } else {
            mSignal.setVisibility(View.GONE);
        }

        setSummary(certExpireDate);

        super.onBindView(view);
    }
}
