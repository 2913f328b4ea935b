package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

/**
 * Edits the signature that the composer appends to new mail. Save keeps the text, cancel leaves
 * the stored one.
 */
public class Signature extends LockActivity implements View.OnClickListener {

    private EditText mSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.signature);
        setContentView(R.layout.signature);

        mSignature = (EditText) findViewById(R.id.signature);
        if (savedInstanceState == null) {
            mSignature.setText(getSharedPreferences("preference_signature", Context.MODE_PRIVATE)
                    .getString("preference_signature_content",
                            getString(R.string.account_settings_signature)));
        }
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            SharedPreferences.Editor editor = getSharedPreferences("preference_signature",
                    Context.MODE_PRIVATE).edit();
            editor.putString("preference_signature_content", mSignature.getText().toString());
            editor.commit();
        }
        finish();
    }
}
