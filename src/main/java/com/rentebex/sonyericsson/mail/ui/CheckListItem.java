package com.rentebex.sonyericsson.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.rentebex.sonyericsson.mail.R;

/*
 * A checkable list item whose checked state is held by its child CheckBox.
 * 
 * The CheckBox is looked up again on use, since it may not exist yet when the constructor runs.
 */
public class CheckListItem extends LinearLayout implements Checkable {
	CheckBox mCheckBox = null;
	
	public CheckListItem(Context context) {
		super(context);
		
		initLayout();
	}
	public CheckListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initLayout();
	}

	/**
	 * Throws NullPointerException if the layout has no child with id CheckBox; setChecked and
	 * toggle behave the same.
	 */
	public boolean isChecked() {
		if(mCheckBox == null) {
			mCheckBox = (CheckBox)findViewById(R.id.CheckBox);
		}
		return mCheckBox.isChecked();
	}

	public void setChecked(boolean checked) {
		if(mCheckBox == null) {
			mCheckBox = (CheckBox)findViewById(R.id.CheckBox);
		}
		mCheckBox.setChecked(checked);
	}

	public void toggle() {
		if(mCheckBox == null) {
			mCheckBox = (CheckBox)findViewById(R.id.CheckBox);
		}
		mCheckBox.setChecked( ! mCheckBox.isChecked());
	}

	void initLayout() {
		// Children inflated from XML may not be attached yet, so this can leave the field null.
		mCheckBox = (CheckBox)findViewById(R.id.CheckBox);
	}

}
