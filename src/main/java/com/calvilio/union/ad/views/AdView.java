/*
 * Base frame for ad slots. Every constructor calls init right after super, so subclasses build
 * their views there, and subclasses supply the slot type, the showing state and the loading.
 */
package com.calvilio.union.ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 广告视图基类
 */
public abstract class AdView extends FrameLayout {

    /**
     * 广告位 id
     */
    protected String mAdId;

    public AdView(Context context) {
        super(context);
        // init runs inside the superclass constructor, before a subclass's own field initializers,
        // so an override cannot rely on those fields.
        init(context, null);
    }

    public AdView(Context context, String adId) {
        super(context);
        mAdId = adId;
        init(context, null);
    }

    /**
     * This constructor leaves mAdId null, so the slot id has to come from elsewhere, such as
     * loadAd(String).
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * 构造时调用的初始化, 子类可覆盖
     */
    protected void init(Context context, AttributeSet attrs) {
    }

    /**
     * 广告位类型
     */
    public abstract int getType();

    public abstract boolean isShow();

    public abstract void loadAd();

    public abstract void loadAd(String adId);
}
