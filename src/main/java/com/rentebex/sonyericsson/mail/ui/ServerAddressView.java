package com.rentebex.sonyericsson.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Server address field of the account detail form. It tells its listener each time text is typed
 * or pasted into it, so Welcome can complete the address from the mail domain.
 */
public class ServerAddressView extends EditText {

	public interface OnTextChangedListener {
		void onTextChanged(View v, CharSequence text);
	}

	private OnTextChangedListener mOnTextChangedListener;

	public ServerAddressView(Context context) {
		super(context);
	}

	public ServerAddressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ServerAddressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTextChangedListener(OnTextChangedListener listener) {
		mOnTextChangedListener = listener;
	}

	/**
	 * Only insertions are passed on: a deletion that called the listener would have the removed
	 * domain appended again.
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (mOnTextChangedListener != null && lengthAfter > 0) {
			mOnTextChangedListener.onTextChanged(this, text);
		}
	}
}
