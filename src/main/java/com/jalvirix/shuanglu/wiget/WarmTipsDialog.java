/*
 * Two-button dialog whose title, message and button labels can be set before or after it is shown.
 * Each setter stores its text and, once onCreate has found the views, also applies it directly.
 * onCreate replays whatever was stored, so setters called before show are not lost. Both buttons
 * route to onClick, which runs the matching listener with the dialog and then dismisses it.
 */
package com.jalvirix.shuanglu.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvirix.shuanglu.R;

/**
 * 自定义提示窗，两个按钮
 */
public class WarmTipsDialog extends Dialog implements View.OnClickListener {

    private String mStrTitle;
    private String mStrContent;
    private String mStrConfirm;
    private String mStrCancel;
    private OnSweetClickListener mCancelListener;
    private OnSweetClickListener mConfirmListener;

    private TextView mTvTitle;
    private TextView mTvContent;
    private Button mBtnConfirm;
    private Button mBtnCancel;

    public WarmTipsDialog(Context context) {
        super(context, R.style.warm_tips_dialog);
        // The back key closes the dialog; touches outside it do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_warm_tips);

        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvContent = (TextView) findViewById(R.id.tv_content);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);

        // set listener
        mBtnConfirm.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);

        // init title
        if (mStrTitle != null) {
            mTvTitle.setText(mStrTitle);
            showTitleText(true);
        }

        // init content
        if (mStrContent != null) {
            mTvContent.setText(mStrContent);
            showContentText(true);
        }

        // init confirm button
        if (mStrConfirm != null) {
            mBtnConfirm.setText(mStrConfirm);
            showConfirmButton(true);
        }

        // init cancel button
        if (mStrCancel != null) {
            mBtnCancel.setText(mStrCancel);
            showCancelButton(true);

        }
    }

    public WarmTipsDialog setTitleText(String text) {
        // Before onCreate the views are null, so the text is only stored; a null text afterwards
        // clears the stored value but leaves the shown text unchanged.
        if (mTvTitle != null && text != null) {
            showTitleText(true);
            mTvTitle.setText(text);
        }
        this.mStrTitle = text;
        return this;
    }

    public WarmTipsDialog setContentText(String text) {
        if (mTvContent != null && text != null) {
            showContentText(true);
            mTvContent.setText(text);
        }
        this.mStrContent = text;
        return this;
    }

    public WarmTipsDialog setCancel(String text, WarmTipsDialog.OnSweetClickListener listener) {
        // The listener is replaced even when text is null, so the action can change without
        // touching the label.
        this.mCancelListener = listener;
        if (mBtnCancel != null && text != null) {
            showCancelButton(true);
            mBtnCancel.setText(text);
        }
        this.mStrCancel = text;
        return this;
    }

    public WarmTipsDialog setConfirm(String text, WarmTipsDialog.OnSweetClickListener listener) {
        this.mConfirmListener = listener;
        if (mBtnConfirm != null && text != null) {
            showConfirmButton(true);
            mBtnConfirm.setText(text);
        }
        this.mStrConfirm = text;
        return this;
    }

    private WarmTipsDialog showCancelButton(boolean isShow) {
        if (mBtnCancel != null) {
            mBtnCancel.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    private WarmTipsDialog showConfirmButton(boolean isShow) {
        if (mBtnConfirm != null) {
            mBtnConfirm.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    private WarmTipsDialog showContentText(boolean isShow) {
        if (mTvContent != null) {
            mTvContent.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    private WarmTipsDialog showTitleText(boolean isShow) {
        if (mTvTitle != null) {
            mTvTitle.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    /**
     * Receives the dialog itself; the dialog is dismissed right after this callback returns.
     */
    public interface OnSweetClickListener {
        void onClick(WarmTipsDialog sweetAlertDialog);
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss, and a missing listener still dismisses; clicks from
        // any view other than the two buttons are ignored.
        if (v.getId() == R.id.btn_cancel) {
            if (mCancelListener != null)
                mCancelListener.onClick(WarmTipsDialog.this);
            dismiss();

        } else if (v.getId() == R.id.btn_confirm) {
            if (mConfirmListener != null)
                mConfirmListener.onClick(WarmTipsDialog.this);
            dismiss();
        }
    }
}
