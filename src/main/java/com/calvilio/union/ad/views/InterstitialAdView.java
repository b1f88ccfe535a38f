/*
 * Requests an ad for an ad id, picks one order from the response, loads that order's image into a
 * dialog and shows the dialog only after the image arrives. Clicking the image reports an event,
 * then launches an installed app, starts the order once network checks pass, or starts it with
 * auto start on. Every failed request, empty response, image failure and dialog dismissal ends in
 * the listener's onFinishShow. The order is released on those paths unless a click set isActive
 * first. The network-change listener is added only when the network hint dialog opens, and it is
 * removed on dismiss.
 */
package com.calvilio.union.ad.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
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
import com.calvilio.union.ad.vo.AdWebInfo;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class InterstitialAdView extends AdView {

    private ImageView mInterstitialAd;
    /**
     * Created in initData and null until a response yields a usable order, which is why show,
     * hide, dismiss and isShow all check it first.
     */
    private Dialog mDialog;

    private Context mContext;
    private IInterstitialAdListener mListener;
    /**
     * The chosen order, shared by the cancel, image-click, dismiss and network-dialog handlers, so
     * it must be set before the dialog is built.
     */
    private AdOrderInfo mAdOrderInfo;
    private NetWorkChangeListener mNetWorkChangeListener;
    /**
     * Set by netWorkDialog and cleared by handleNetWorkChanged when the network type becomes 1 or
     * 2.
     */
    private CommomDialog mNetworkDialog;
    /**
     * 广告是否已被点击激活
     */
    private boolean isActive;

    private Callback.Cancelable mRequestCancelable;
    /**
     * Set by finish() and checked by initData and show, so a late response or image load never
     * opens the dialog.
     */
    private boolean isFinish = false;

    protected String mAdId;


    public interface IInterstitialAdListener {
        public void onShow();

        public void onFinishShow();
    }

    /**
     * The request starts here, so any callback that runs before setInterstitialAdListener finds
     * mListener null and notifies no one.
     */
    public InterstitialAdView(Context context, String adId) {
        super(context);
        mContext = context;

        loadAd(adId);
    }

    public void setInterstitialAdListener(IInterstitialAdListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing; loading needs an ad id, so only loadAd(String) fetches.
     */
    @Override
    public void loadAd() {

    }

    @Override
    public void loadAd(String adId) {
        mAdId = adId;
        // Only a code of 0 with non-null data reaches initData. A non-zero code, null data, an
        // error or a cancel each call onFinishShow, so a failed request still ends the ad for the
        // listener.
        mRequestCancelable = AdOrderManager.getInstance().requestAd(mContext, adId, getType(), new Callback.CommonCallback<Response<AdInfo>>() {
            @Override
            public void onSuccess(Response<AdInfo> result) {
                LogUtil.d("onSuccess" + result.data);
                if (result.code == 0 && result.data != null) {
                    initData(result.data);
                } else {
                    if (mListener != null) {
                        mListener.onFinishShow();
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("onError" + ex.getMessage());
                if (mListener != null) {
                    mListener.onFinishShow();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.d("onCancelled");
                if (mListener != null) {
                    mListener.onFinishShow();
                }
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });

    }


    /**
     * Builds the dialog for the chosen order but does not show it; showing waits for the image
     * callback below.
     */
    private void initData(AdInfo adInfo) {
        if (isFinish) {
            return;
        }
        LogUtil.d("initData:" + adInfo);
        if (adInfo == null) {
            if (mListener != null) {
                mListener.onFinishShow();
            }
            return;
        } else {
            List<AdOrderInfo> adOrderInfos = adInfo.getAdOrderInfos();
            // Takes the first order whose app is not installed, else falls back to the first in
            // the list. For [A installed, B not installed] this picks B; for [A installed, B
            // installed] it picks A; for an empty list it ends the ad.
            AdOrderInfo adOrderInfo = getShowAdOrderInfo(adOrderInfos);

            if (adOrderInfo == null && adOrderInfos != null && adOrderInfos.size() > 0) {
                adOrderInfo = adOrderInfos.get(0);
            }
            if (adOrderInfo == null) {
                if (mListener != null) {
                    mListener.onFinishShow();
                }
                return;
            }
            // Stamping the order before storing it means the same object later passed to report,
            // start and release calls holds this ad id, type 5 and the response's flow id.
            adOrderInfo.setChannelAdId(mAdId);
            adOrderInfo.setChannelAdType(getType());
            adOrderInfo.setFlowId(adInfo.getFlowId());
            mAdOrderInfo = adOrderInfo;
            mDialog = new Dialog(mContext, R.style.dialog);
            mDialog.setContentView(R.layout.interstitialad_view);
            // Touching outside does not close the ad, so it closes through the cancel button or a
            // click path that calls dismiss.
            mDialog.setCanceledOnTouchOutside(false);

            mDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports event 1009, then dismisses; the dismiss listener then releases the
                    // order and tells the listener.
                    if (mAdOrderInfo != null) {
                        AdOrderManager.getInstance().reportAdEvent(mAdOrderInfo, 1009);
                    }
                    dismiss();
                }
            });

            mInterstitialAd = mDialog.findViewById(R.id.image_ad);
            // show() runs only when the image loads, so a failed image never shows the dialog. A
            // failed or cancelled load releases the order unless it was clicked, and ends the ad.
            x.image().bind(mInterstitialAd, adOrderInfo.getAdIcon(), new Callback.CommonCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable result) {
                    show();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (!isActive) {
                        AdOrderManager.getInstance().releaseAdOrder(mAdOrderInfo);
                    }
                    if (mListener != null) {
                        mListener.onFinishShow();
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    onError(cex, false);
                }

                @Override
                public void onFinished() {

                }
            });
            mInterstitialAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Event 1008 is reported on every click, including repeated ones. isActive is
                    // set on both branches before any start or launch, so a later dismiss keeps
                    // the order.
                    AdOrderManager.getInstance().reportAdEvent(mAdOrderInfo, 1008);
                    // Type 1 launches the app and dismisses when it is installed, else goes
                    // through activeAdOrder. Any other type starts the order with auto start 1 and
                    // leaves the dialog open.
                    if (mAdOrderInfo.getAdType() == 1) {
                        isActive = true;
                        String packageName = mAdOrderInfo.getAdAppInfo().getPackageName();
                        if (AdAppManager.getInstance().isAppInstalled(packageName, mAdOrderInfo.getInstallType())) {
                            AdAppManager.getInstance().launchApp(mAdOrderInfo.getAdAppInfo(), mAdOrderInfo.getInstallType());
                            dismiss();
                        } else {
                            activeAdOrder();
                        }
                    } else {
                        isActive = true;
                        mAdOrderInfo.setIsAutoStart(1);
                        AdOrderManager.getInstance().startAdOrder(mAdOrderInfo, false);
                    }

                }
            });
            // Runs on every dismiss, whether from cancel, a click path or the network dialog. It
            // releases the order only if it was never clicked, notifies the listener and drops the
            // network listener.
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!isActive) {
                        AdOrderManager.getInstance().releaseAdOrder(mAdOrderInfo);
                    }
                    if (mListener != null) {
                        mListener.onFinishShow();
                    }
                    unregisterNetWork();
                }
            });
        }
    }

    /**
     * Returns null for a null or empty list or when every app is installed. Each order must have
     * an AdAppInfo, since its package name is read without a null check.
     */
    private AdOrderInfo getShowAdOrderInfo(List<AdOrderInfo> adOrderInfos) {
        if (adOrderInfos != null && adOrderInfos.size() > 0) {
            for (AdOrderInfo adOrderInfo : adOrderInfos) {
                AdAppInfo adAppInfo = adOrderInfo.getAdAppInfo();
                if (!AdAppManager.getInstance().isAppInstalled(adAppInfo.getPackageName(), adOrderInfo.getInstallType())) {
                    return adOrderInfo;
                }
            }
        }
        return null;
    }

    private void testAdWeb() {
        mAdOrderInfo.setAdType(2);
        mAdOrderInfo.setIsCreateShortcut(1);
        mAdOrderInfo.setIsAutoStart(0);
        mAdOrderInfo.setAdShortcutIcon("http://cdn.example/union_adv/image/game.png");
        AdWebInfo adWebInfo = new AdWebInfo();
        adWebInfo.setAdOrderId(mAdOrderInfo.getAdOrderId());
        adWebInfo.setWebIcon(mAdOrderInfo.getAdIcon());
        adWebInfo.setWebName("示例游戏");
        adWebInfo.setWebUrl("http://www.game.example/?ADTAG=gglm");
        adWebInfo.setWebId("10001");
        mAdOrderInfo.setAdWebInfo(adWebInfo);
    }

    /**
     * With no connection this only shows a toast and the dialog stays open. Types 1 and 2 start
     * the order and dismiss. Types 3 to 5 start it only when checkAppAvailable passes, else ask
     * through the hint dialog. Any other type does nothing.
     */
    private void activeAdOrder() {
        if (NetWorkManager.getInstance().isNetworkConnected()) {
            switch (NetWorkManager.getInstance().networkType) {
                case 1:
                case 2:
                    AdOrderManager.getInstance().startAdOrder(mAdOrderInfo, false);
                    dismiss();
                    break;
                case 3:
                case 4:
                case 5:
                    if (AdAppManager.getInstance().checkAppAvailable(mAdOrderInfo.getAdAppInfo())) {
                        AdOrderManager.getInstance().startAdOrder(mAdOrderInfo, false);
                        dismiss();
                    } else {
                        netWorkDialog();
                    }
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The network listener is added before the hint appears, so a switch to type 1 or 2 can close
     * it. On confirm without a connection only a toast shows and the ad dialog stays.
     */
    private void netWorkDialog() {
        registerNetWork();
        mNetworkDialog = new CommomDialog(mContext, R.style.dialog, mContext.getResources().getString(R.string.union_ad_network_hint), new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (NetWorkManager.getInstance().isNetworkConnected()) {
                    AdOrderManager.getInstance().startAdOrder(mAdOrderInfo, confirm);
                    dismiss();
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onClickCancel() {
            }
        });
        mNetworkDialog.setTitle(getContext().getResources().getString(R.string.union_ad_tip_title));
        mNetworkDialog.show();
    }

    /**
     * A change only closes the hint dialog and never starts the order. Each change while
     * disconnected shows another toast.
     */
    private void handleNetWorkChanged(int networkType) {
        if (NetWorkManager.getInstance().isNetworkConnected()) {
            switch (networkType) {
                case 1:
                case 2:
                    if (mNetworkDialog != null) {
                        mNetworkDialog.dismiss();
                        mNetworkDialog = null;
                    }
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After finish() the dialog is never shown. onAdShow is reported just before showing, and the
     * listener hears onShow after.
     */
    private void show() {
        if (!isFinish) {
            if (mDialog != null) {
                AdOrderManager.getInstance().onAdShow(mAdOrderInfo);
                mDialog.show();
                if (mListener != null) {
                    mListener.onShow();
                }
            }
        }
    }

    /**
     * Dialog.hide only hides the window; unlike dismiss it does not run the dismiss listener, so
     * the order is not released and onFinishShow is not sent.
     */
    private void hide() {
        if (mDialog != null) {
            mDialog.hide();
        }
    }

    @Override
    public boolean isShow() {
        return mDialog != null && mDialog.isShowing();
    }

    private void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Only blocks later initData and show calls; a dialog already showing stays open and the
     * pending request is not cancelled.
     */
    public void finish() {
        isFinish = true;
    }

    /**
     * Reuses the existing listener instance, but addListener is called again on each netWorkDialog
     * call.
     */
    private void registerNetWork() {
        if (mNetWorkChangeListener == null) {
            mNetWorkChangeListener = new NetWorkChangeListener();
        }
        NetWorkManager.getInstance().addListener(mNetWorkChangeListener);
    }

    /**
     * Nulling the field makes the next registerNetWork create a fresh listener.
     */
    private void unregisterNetWork() {
        if (mNetWorkChangeListener != null) {
            NetWorkManager.getInstance().removeListener(mNetWorkChangeListener);
            mNetWorkChangeListener = null;
        }
    }

    /**
     * 获取类型
     */
    @Override
    public int getType() {
        // This value is sent with the ad request and stamped on the chosen order as its channel ad
        // type.
        return 5;
    }

    /**
     * 网络变化监听
     */
    private class NetWorkChangeListener implements NetWorkManager.OnNetWorkChangedListener {

        @Override
        public void onNetWorkChanged(int netType) {
            handleNetWorkChanged(netType);
        }

    }

}
