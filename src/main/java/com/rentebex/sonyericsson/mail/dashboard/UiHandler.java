/*
 * Moves loading-dialog and toast work onto the thread of the given Looper. The public methods only
 * post a message, and handleMessage runs the matching private step there, so callers on other
 * threads never touch the dialog directly. One ProgressDialog is held at a time, and each step
 * acts on the current one.
 */
package com.rentebex.sonyericsson.mail.dashboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;

public class UiHandler extends Handler {
    private static final String TAG = UiHandler.class.getSimpleName();

    /**
     * Message codes; handleMessage ignores any what value not listed here.
     */
    private static final int CREATE_LOADING_DLG = 110;
    private static final int SHOW_LOADING_DLG = 111;
    private static final int HIDE_LOADING_DLG = 112;
    private static final int SHOW_TOAST_MSG = 113;

    Context mContext;
    private ProgressDialog mLoadingDlg;

    public UiHandler(Context ctx, Looper looper){
        super(looper);
        mContext = ctx;
        // The first dialog is built on the constructing thread, before any message is handled.
        mLoadingDlg = new ProgressDialog(mContext);
        mLoadingDlg.setCancelable(true);
    }

    @Override
    public void handleMessage(Message msg){
        switch (msg.what){

            case CREATE_LOADING_DLG:
                _createLoadingDlg();
                break;

            case SHOW_LOADING_DLG:
                _showLoadingDlg();
                break;

            case HIDE_LOADING_DLG:
                _hideLoadingDlg();
                break;

            case SHOW_TOAST_MSG:
                Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void _createLoadingDlg(){
        // Replaces the dialog, dismissing the old one first if it is showing. Hide acts only on
        // the newest instance.
        if (mLoadingDlg.isShowing()){
            mLoadingDlg.dismiss();
        }
        mLoadingDlg = new ProgressDialog(mContext);
        mLoadingDlg.setCancelable(true);
    }

    private void _showLoadingDlg(){
        // A dialog that is already showing is dismissed first, then its message is set and it is
        // shown again.
        if (mLoadingDlg.isShowing()){
            mLoadingDlg.dismiss();
        }
        mLoadingDlg.setMessage(mContext.getResources().getString(R.string.loading));
        mLoadingDlg.show();
    }

    private void _hideLoadingDlg(){
        if (mLoadingDlg.isShowing()){
            mLoadingDlg.dismiss();
        }
    }

    public void createLoadingDlg(){
        Message msg = obtainMessage(CREATE_LOADING_DLG, null);
        sendMessage(msg);
    }

    public void showLoadingDlg(){
        Message msg = obtainMessage(SHOW_LOADING_DLG, null);
        sendMessage(msg);
    }

    public void hideLoadingDlg(){
        Message msg = obtainMessage(HIDE_LOADING_DLG, null);
        sendMessage(msg);
    }

    /**
     * The text travels as the message's obj and is cast back to String when the toast is shown.
     */
    public void showToastMsg(String text){
        Message msg = obtainMessage(SHOW_TOAST_MSG, text);
        sendMessage(msg);
    }
}
