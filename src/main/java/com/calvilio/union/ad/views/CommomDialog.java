/*
 * A two-button prompt on a fixed layout. The constructor inflates the layout, fills in the content
 * text and routes both buttons to onClick, which tells the listener which button was pressed and
 * then dismisses the dialog.
 */
package com.calvilio.union.ad.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvilio.union.ad.R;

/**
 * 提示对话框: 标题、内容及确定、取消按钮, 点击任一按钮后关闭
 */
public class CommomDialog extends Dialog implements View.OnClickListener {

    private final OnCloseListener mListener;

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);

        void onClickCancel();
    }

    public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        mListener = listener;
        // The layout has to be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.union_ad_commom_dialog);
        ((TextView) findViewById(R.id.content)).setText(content);
        findViewById(R.id.submit).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    @Override
    public void onClick(View v) {
        // Submit passes the dialog and true; any other clicked view counts as cancel. Both
        // branches call mListener, so the listener must not be null.
        if (v.getId() == R.id.submit) {
            mListener.onClick(this, true);
        } else {
            mListener.onClickCancel();
        }
        // Dismissing after the callback means the listener still sees the dialog as showing.
        dismiss();
    }
}
