package com.calvilio.union.ad.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Countdown that redraws once a second by reposting itself on this view.
 */
public class ShowTimeTextView extends TextView implements Runnable {
    private int mTime = 0;
    private boolean mRun = false;
    private boolean mPause = false;
    private ShowTimeCallbacks mShowTimeCallbacks;
    private String mStopText;

    public ShowTimeTextView(Context context) {
        super(context);
    }

    public ShowTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置计时时长及计时文本
     *
     * @param time 时间, 单位为秒
     * @param timeFinishText 显示在剩余时间前、计时结束后显示的文本
     */
    public void setTime(int time, String timeFinishText) {
        mTime = time;
        mStopText = timeFinishText;
    }

    /**
     * 开始计时,调用此方法后TextView 将以time 为起始值开始计时,并通过 setText() 设置控件显示
     */
    public void beginRun() {
        mRun = true;
        mPause = false;
        removeCallbacks(this);
        run();
    }

    /**
     * 判断控件状态
     */
    public boolean isRun() {
        return mRun;
    }

    /**
     * 停止计时
     */
    public void stopRun() {
        mRun = false;
    }

    /**
     * 暂停计时,调用此方法会将状态设置为暂停
     */
    public void pauseRun() {
        // mTime is kept, and beginRun resumes from it. A tick already posted only redraws the
        // remaining time.
        mRun = false;
        mPause = true;
    }

    /**
     * 每秒递减一次并刷新显示,结束时回调
     */
    public void run() {
        // Each tick decrements before drawing, so setTime(5, text) shows 4s, 3s, 2s, 1s, 0s. The
        // next tick shows only the stop text and fires the callback. The shown number is the
        // seconds left, with no minutes.
        if (mRun) {
            computeTime();
            setText(mStopText + "\t" + mTime +"s");
            postDelayed(this, 1000);
        } else {
            if (!TextUtils.isEmpty(mStopText)) {

                if(mPause && mTime != 0) {
                    setText(mStopText + "\t" + mTime + "s");
                } else {
                    setText(mStopText);
                }
            }
            // A pause skips the callback. A stop or a finished count calls it, so a callback must
            // be set before the count ends or stopRun is called.
            if(!mPause) {
                mShowTimeCallbacks.showTimeFinish();
                removeCallbacks(this);
            }
        }
    }

    private void computeTime() {
        mTime--;
        if (mTime == 0) {
            stopRun();
        }
    }

    public void setShowTimeCallbacks(ShowTimeCallbacks showTimeCallbacks) {
        this.mShowTimeCallbacks = showTimeCallbacks;
    }

    /**
     * 显示时间回调
     */
    public interface ShowTimeCallbacks {
        /**
         * 显示时间完成时回调
         */
        void showTimeFinish();
    }
}
