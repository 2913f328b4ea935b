/*
 * Makes an email list row checkable, so a ListView choice mode can drive the CheckBox with id
 * CheckBox inside it. isChecked, setChecked and toggle all forward to that box. Each one looks the
 * box up again while the field is still null, because the constructors' lookup may run before the
 * children exist and find nothing.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.mail.EmailListItemLayout;

public class EmailCheckListItemLayout extends EmailListItemLayout implements Checkable {
        CheckBox mCheckBox = null;
        public EmailCheckListItemLayout(Context context) {
            super(context);
            initLayout();
        }

        public EmailCheckListItemLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            initLayout();
        }

        public boolean isChecked() {
            if(null == mCheckBox) {
                mCheckBox = (CheckBox)findViewById(R.id.CheckBox);
            }
            return mCheckBox.isChecked();
        }

        public void setChecked(boolean checked) {
            if(null == mCheckBox) {
                mCheckBox = (CheckBox)findViewById(R.id.CheckBox);
            }
            mCheckBox.setChecked(checked);
        }

        public void toggle() {
            if(null == mCheckBox) {
                mCheckBox = (CheckBox)findViewById(R.id.CheckBox);
            }
            mCheckBox.setChecked(!mCheckBox.isChecked());
        }

        void initLayout() {
            // This may leave mCheckBox null when no child views are attached yet; the lookups in
            // the three Checkable methods cover that case.
            mCheckBox = (CheckBox)findViewById(R.id.CheckBox);
        }

    }
