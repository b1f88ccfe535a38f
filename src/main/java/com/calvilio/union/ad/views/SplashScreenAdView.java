/*
 * Shows a full-screen splash ad. loadAd asks AdOrderManager for orders of this view's type, and
 * initData picks one, inflates the layout and binds its image. Only a successful image load makes
 * the root visible, reports the show and starts a countdown from 5. A tap on the image reports an
 * event, then either launches the installed app or starts the order; on some network types it
 * first pauses the countdown and asks through a dialog while listening for network changes.
 * Detaching stops the countdown, cancels the request and releases the order unless the user tapped
 * it.
 */
package com.calvilio.union.ad.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.managers.NetWorkManager;
import com.calvilio.union.ad.response.Response;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class SplashScreenAdView extends AdView {

    private ImageView mImageAd;

    /**
     * Handle of the pending ad request, kept so onDetachedFromWindow can cancel it.
     */
    private Callback.Cancelable mRequestCancelable;
    /**
     * Order chosen in initData and stamped with this view's id, type and flow id. It stays null
     * until a successful response and is then used by the tap, skip, dialog and release paths.
     */
    private AdOrderInfo mAdOrderInfo;

    /**
     * Assigned only after inflation in initData, so isShow stays false until a response arrives
     * and stays false until the image has loaded.
     */
    private View mRootView;

    private ShowTimeTextView mShowTimeTv;

    /**
     * Shown when a tap needs network confirmation. It is dismissed on detach, or when the network
     * reconnects as type 1 or 2.
     */
    private CommomDialog mNetworkDialog;

    private NetWorkChangeListener mNetWorkChangeListener;

    /**
     * Set true once the user taps the ad. While it is false, a failed or cancelled image load or a
     * detach hands the order back through releaseAdOrder.
     */
    private boolean isActive;

    /**
     * One-shot guard, so only the first tap on the image reports and acts.
     */
    private boolean isClick = true;

    /**
     * Must be set before the ad response arrives. initData reads it once to wire or hide the skip
     * view, and later paths read it to decide between pausing or resuming the countdown and
     * calling onFinishShow.
     */
    private boolean isShowTimeTv = true;

    /**
     * Set by finish(); an image that loads afterwards leaves the ad hidden and unreported.
     */
    private boolean isFinish = false;

    /**
     * Cleared on detach so no callbacks reach the host afterwards.
     */
    private ISplashScreenAdListener mListener;

    /**
     * 广告显示状态监听
     */
    public interface ISplashScreenAdListener {
        /**
         * 广告停止播放
         */
        void onStopShow();

        /**
         * 广告播放完成
         */
        void onFinishShow();
    }

    public SplashScreenAdView(Context context) {
        super(context);
    }

    public SplashScreenAdView(Context context, String adId) {
        super(context, adId);
    }

    public SplashScreenAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
    }

    @Override
    public int getType() {
        // Type code sent with requestAd and stamped on the chosen order.
        return 7;
    }

    /**
     * 判断广告是否显示
     *
     * @return true 正在显示 false 不显示
     */
    @Override
    public boolean isShow() {
        return mRootView!=null && mRootView.getVisibility()==VISIBLE;
    }

    @Override
    public void loadAd() {
        // Uses the id given to the constructor or a previous loadAd call.
        loadAd(mAdId);
    }

    @Override
    public void loadAd(String adId) {
        mAdId = adId;
        mRequestCancelable = AdOrderManager.getInstance().requestAd(getContext(), mAdId, getType(), new Callback.CommonCallback<Response<AdInfo>>() {
            @Override
            public void onSuccess(Response<AdInfo> response) {
                LogUtil.d("onSuccess" + response.data);
                // A nonzero code or empty data leaves the view uninflated and empty; errors and
                // cancellation are only logged.
                if (response.code == 0 && response.data != null) {
                    initData(response.data);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                LogUtil.e("onError" + throwable.getMessage());
            }

            @Override
            public void onCancelled(CancelledException e) {
                LogUtil.d("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }

    /**
     * Runs on a successful response. It builds the whole view, so every view field stays null
     * until this method has inflated the layout.
     */
    private void initData(AdInfo adInfo) {
        LogUtil.d("initData:" + adInfo);
        if (adInfo != null) {
            List<AdOrderInfo> adOrderInfos = adInfo.getAdOrderInfos();
            // Prefers an order whose app is not installed and otherwise falls back to the first
            // one. For example, with [A installed, B not installed], B is used; with every app
            // installed, A is used; an empty or null list returns with nothing inflated.
            AdOrderInfo tempAdOrderInfo = getShowAdOrderInfo(adOrderInfos);
            if (tempAdOrderInfo == null) {
                if (adOrderInfos != null && adOrderInfos.size() > 0) {
                    tempAdOrderInfo = adOrderInfos.get(0);
                } else {
                    return;
                }
            }
            if (tempAdOrderInfo != null) {
                // Stamps channel id, type and flow id on the order so the show, click and release
                // reports carry them.
                tempAdOrderInfo.setChannelAdId(mAdId);
                tempAdOrderInfo.setChannelAdType(getType());
                tempAdOrderInfo.setFlowId(adInfo.getFlowId());
                mAdOrderInfo = tempAdOrderInfo;
            } else {
                return;
            }
            // Inflates into this view itself, so the ids below are looked up among its new
            // children.
            LayoutInflater.from(getContext()).inflate(R.layout.splashscreenad_view, this);
            mRootView = findViewById(R.id.openfullscreen_rootview);
            mImageAd = findViewById(R.id.image_ad);
            mShowTimeTv = findViewById(R.id.skip_view);
            // Visibility is deferred to the image callback, so an ad whose image fails never
            // appears.
            x.image().bind(mImageAd, tempAdOrderInfo.getAdIcon(), new Callback.CommonCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable drawable) {
                    if (!isFinish) {
                        mRootView.setVisibility(VISIBLE);
                        AdOrderManager.getInstance().onAdShow(mAdOrderInfo);
                        if (isShowTimeTv) {
                            // The skip view counts down from 5 with the skip label; its end calls
                            // showTimeFinish below.
                            mShowTimeTv.setTime(5, getContext().getString(R.string.click_to_skip));
                            mShowTimeTv.beginRun();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A failed image load returns the order unless the user already tapped it.
                    if (!isActive&&mAdOrderInfo!=null) {
                        AdOrderManager.getInstance().releaseAdOrder(mAdOrderInfo);
                    }
                }
                @Override
                public void onCancelled(CancelledException cex) {
                    if (!isActive&&mAdOrderInfo!=null) {
                        AdOrderManager.getInstance().releaseAdOrder(mAdOrderInfo);
                    }
                }
                @Override
                public void onFinished() {

                }
            });
            mImageAd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClick) {
                        isClick = false;
                        AdOrderManager.getInstance().reportAdEvent(mAdOrderInfo, 1008);
                        // Ad type 1 carries an app. If that app is installed it is launched;
                        // otherwise activeAdOrder checks the network first. Any other type is
                        // started directly with auto start set.
                        if (mAdOrderInfo.getAdType() == 1) {
                            isActive = true;
                            String packageName = mAdOrderInfo.getAdAppInfo().getPackageName();
                            if (AdAppManager.getInstance().isAppInstalled(packageName, mAdOrderInfo.getInstallType())) {
                                AdAppManager.getInstance().launchApp(mAdOrderInfo.getAdAppInfo(),mAdOrderInfo.getInstallType());
                            } else {
                                activeAdOrder();
                            }
                        } else {
                            isActive = true;
                            mAdOrderInfo.setIsAutoStart(1);
                            AdOrderManager.getInstance().startAdOrder(mAdOrderInfo, false);
                        }
                    }
                }
            });
            if (isShowTimeTv) {
                // When the countdown ends, the host is told the ad has finished.
                mShowTimeTv.setShowTimeCallbacks(new ShowTimeTextView.ShowTimeCallbacks() {
                    @Override
                    public void showTimeFinish() {
                        if (mListener != null) {
                            mListener.onFinishShow();
                        }
                    }
                });
                mShowTimeTv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The skip button stops the countdown itself and drops its pending tick, so
                        // showTimeFinish does not fire a second onFinishShow.
                        mShowTimeTv.stopRun();
                        mShowTimeTv.removeCallbacks(mShowTimeTv);
                        if (mListener != null) {
                            mListener.onFinishShow();
                        }
                        if (mAdOrderInfo != null) {
                            AdOrderManager.getInstance().reportAdEvent(mAdOrderInfo, 1009);
                        }
                    }
                });
            } else {
                // With the skip view hidden, the countdown callbacks are never wired, so
                // onFinishShow can come only from the network dialog's buttons.
                mShowTimeTv.setVisibility(GONE);
            }
        }
    }

    /**
     * Returns the first order whose app is not installed per its install type, or null when the
     * list is null, empty or all installed.
     */
    private AdOrderInfo getShowAdOrderInfo(List<AdOrderInfo> adOrderInfos) {
        if (adOrderInfos != null && adOrderInfos.size() > 0) {
            for (AdOrderInfo adOrderInfo:adOrderInfos) {
                AdAppInfo adAppInfo = adOrderInfo.getAdAppInfo();
                if (AdAppManager.getInstance().isAppInstalled(adAppInfo.getPackageName(),adOrderInfo.getInstallType())) {
                    continue;
                } else {
                    return adOrderInfo;
                }
            }
        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.d("onDetachedFromWindow");
        // Views exist only after initData, so each one is null-checked here.
        if (mShowTimeTv!=null) {
            mShowTimeTv.stopRun();
        }

        if (mRequestCancelable != null) {
            mRequestCancelable.cancel();
        }

        if (mListener != null) {
            mListener = null;
        }

        // An order the user never tapped is handed back for reuse.
        if (!isActive&&mAdOrderInfo!=null) {
            AdOrderManager.getInstance().releaseAdOrder(mAdOrderInfo);
        }
        if (mNetworkDialog != null) {
            mNetworkDialog.dismiss();
        }
        // Drops the network listener added by netWorkDialog so it does not outlive the view.
        unregisterNetWork();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        LogUtil.d("onWindowVisibilityChanged:"+visibility);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtil.d("onAttachedToWindow");
    }

    /**
     * Only blocks a show that has not happened yet; an ad already visible keeps showing.
     */
    public void finish() {
        isFinish = true;
    }

    /**
     * 判断跳过倒计时是否显示
     *
     * @return true 显示 false 不显示
     */
    public boolean isShowTimeTv() {
        return isShowTimeTv;
    }

    /**
     * 设置跳过倒计时是否显示
     *
     * @param showTimeTv true 显示 false 不显示
     */
    public void setShowTimeTv(boolean showTimeTv) {
        isShowTimeTv = showTimeTv;
    }

    /**
     * 设置广告状态监听
     *
     * @param listener 监听器
     */
    public void setSplashScreenAdListener(ISplashScreenAdListener listener) {
        mListener = listener;
    }

    private class NetWorkChangeListener implements NetWorkManager.OnNetWorkChangedListener {

        @Override
        public void onNetWorkChanged(int netType) {
            handleNetWorkChanged(netType);
        }
    }

    /**
     * Called by NetWorkManager after netWorkDialog registered the listener. A connection of type 1
     * or 2 closes the dialog and resumes the countdown; other connected types change nothing.
     */
    private void handleNetWorkChanged(int netType) {
        if (NetWorkManager.getInstance().isNetworkConnected()) {
            switch (netType) {
                case 1:
                case 2:
                    if (mNetworkDialog!=null) {
                        mNetworkDialog.dismiss();
                        mNetworkDialog = null;
                    }
                    if (isShowTimeTv) {
                        mShowTimeTv.beginRun();
                    }
                // Types 1 and 2 run on into this break, so the connected branch ends here for
                // every type.
                default:
                    break;
            }
        } else {
            // With no connection only a toast is shown; the dialog stays open.
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 激活广告订单，若当前网络下不允许直接激活则弹出网络提醒
     */
    private void activeAdOrder() {
        // Types 1 and 2 start the order at once. Types 3 to 5 start it only if checkAppAvailable
        // passes and otherwise ask through the dialog. Other connected types do nothing.
        if (NetWorkManager.getInstance().isNetworkConnected()) {
            switch (NetWorkManager.getInstance().networkType) {
                case 1:
                case 2:
                    AdOrderManager.getInstance().startAdOrder(mAdOrderInfo, false);
                    break;
                case 3:
                case 4:
                case 5:
                    if (AdAppManager.getInstance().checkAppAvailable(mAdOrderInfo.getAdAppInfo())) {
                        AdOrderManager.getInstance().startAdOrder(mAdOrderInfo, false);
                    } else {
                        netWorkDialog();
                    }
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 网络提醒弹窗
     */
    private void netWorkDialog() {
        // Pauses the ad while the dialog waits: the host gets onStopShow and the countdown is
        // paused, to be resumed by a button or a network change.
        if (mListener != null) {
            mListener.onStopShow();
        }
        if (isShowTimeTv) {
            mShowTimeTv.pauseRun();
        }
        registerNetWork();
        // The confirm flag from the dialog is passed on to startAdOrder; both buttons then resume
        // the countdown, or finish the ad when it is hidden.
        mNetworkDialog = new CommomDialog(getContext(), R.style.dialog,
                getContext().getResources().getString(R.string.union_ad_network_hint),
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (NetWorkManager.getInstance().isNetworkConnected()) {
                            AdOrderManager.getInstance().startAdOrder(mAdOrderInfo, confirm);
                            if (isShowTimeTv) {
                                mShowTimeTv.beginRun();
                            } else {
                                if (mListener != null) {
                                    mListener.onFinishShow();
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onClickCancel() {
                        if (isShowTimeTv) {
                            mShowTimeTv.beginRun();
                        } else {
                            if (mListener != null) {
                                mListener.onFinishShow();
                            }
                        }
                    }
                });
        mNetworkDialog.setTitle(getContext().getResources().getString(R.string.union_ad_tip_title));
        mNetworkDialog.show();
    }

    /**
     * Reuses one listener instance, so unregisterNetWork can remove exactly what was added.
     */
    private void registerNetWork() {
        if (mNetWorkChangeListener == null) {
            mNetWorkChangeListener = new NetWorkChangeListener();
        }
        NetWorkManager.getInstance().addListener(mNetWorkChangeListener);
    }

    private void unregisterNetWork() {
        if (mNetWorkChangeListener != null) {
            NetWorkManager.getInstance().removeListener(mNetWorkChangeListener);
            mNetWorkChangeListener = null;
        }
    }
}
