/*
 * Handles the ad order life cycle against the ad server. requestAd posts the slot id, slot type
 * and host package, and hands the parsed Response<AdInfo> to the caller's callback. Event reports
 * and releases are posts whose replies are only logged. startAdOrder acts on an order: non-app
 * orders open their web URL, and app orders install the APK from AdAppManager's path, downloading
 * it there first when it is absent. Every server path is appended to the union_ad_server string
 * resource, and every Activity is started from the application context with NEW_TASK.
 */
package com.calvilio.union.ad.managers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.response.Response;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 广告订单管理: 向广告服务器请求订单, 上报展示、点击、关闭, 释放未用的订单, 激活订单
 */
public class AdOrderManager {

    private static final AdOrderManager INSTANCE = new AdOrderManager();

    public static AdOrderManager getInstance() {
        return INSTANCE;
    }

    /**
     * 请求广告位 adId 的订单, 返回的请求可取消
     */
    public Callback.Cancelable requestAd(Context context, String adId, int adType, Callback.CommonCallback<Response<AdInfo>> callback) {
        RequestParams params = newParams("ad/request");
        params.addBodyParameter("adId", adId);
        params.addBodyParameter("adType", String.valueOf(adType));
        params.addBodyParameter("packageName", context.getPackageName());
        return x.http().post(params, callback);
    }

    /**
     * 上报广告事件: 1007 展示, 1008 点击, 1009 关闭
     */
    public void reportAdEvent(AdOrderInfo adOrderInfo, int event) {
        // The report carries the order id plus the slot id, slot type and flow id that the showing
        // view stored on the order, so those must be set before any report.
        RequestParams params = newParams("ad/event");
        params.addBodyParameter("adOrderId", adOrderInfo.getAdOrderId());
        params.addBodyParameter("channelAdId", adOrderInfo.getChannelAdId());
        params.addBodyParameter("channelAdType", String.valueOf(adOrderInfo.getChannelAdType()));
        params.addBodyParameter("flowId", adOrderInfo.getFlowId());
        params.addBodyParameter("event", String.valueOf(event));
        // Nothing is retried; a failed report only leaves an error line in the log.
        x.http().post(params, new LogCallback<String>() {
        });
    }

    public void onAdShow(AdOrderInfo adOrderInfo) {
        // The show event uses code 1007; the click and close codes are passed in through
        // reportAdEvent by callers.
        reportAdEvent(adOrderInfo, 1007);
    }

    /**
     * 释放未被激活的订单
     */
    public void releaseAdOrder(AdOrderInfo adOrderInfo) {
        // A release sends only the order id and flow id, without the slot fields.
        RequestParams params = newParams("ad/release");
        params.addBodyParameter("adOrderId", adOrderInfo.getAdOrderId());
        params.addBodyParameter("flowId", adOrderInfo.getFlowId());
        x.http().post(params, new LogCallback<String>() {
        });
    }

    /**
     * 激活订单: 应用广告下载安装包(已下载则不再下载)后打开安装界面, 其他广告打开网页
     *
     * @param confirm 用户已在网络提醒中同意使用移动网络
     */
    public void startAdOrder(AdOrderInfo adOrderInfo, boolean confirm) {
        // Any type other than 1 counts as a web ad, so getAdWebInfo must then return a non-null
        // value with a URL.
        if (adOrderInfo.getAdType() != 1) {
            startView(Uri.parse(adOrderInfo.getAdWebInfo().getWebUrl()), null);
            return;
        }
        AdAppInfo adAppInfo = adOrderInfo.getAdAppInfo();
        File apkFile = AdAppManager.getInstance().getApkFile(adAppInfo);
        if (AdAppManager.getInstance().checkAppAvailable(adAppInfo)) {
            installApk(apkFile);
            return;
        }
        // The download target is the same path that checkAppAvailable tests, so a later activation
        // finds the file and skips the network. The installer opens only on success; a failure is
        // just logged.
        RequestParams params = new RequestParams(adAppInfo.getDownloadUrl());
        params.setSaveFilePath(apkFile.getPath());
        x.http().get(params, new LogCallback<File>() {
            @Override
            public void onSuccess(File file) {
                installApk(file);
            }
        });
    }

    private void installApk(File apkFile) {
        // The package-archive MIME type makes the view intent resolve to the system package
        // installer.
        startView(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
    }

    private void startView(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null type leaves the intent typed by its URI alone, which is how web URLs are opened.
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        x.app().startActivity(intent);
    }

    private RequestParams newParams(String path) {
        // The path is concatenated directly onto the resource string, so the resource must end
        // where a path such as ad/event can follow.
        return new RequestParams(x.app().getString(R.string.union_ad_server) + path);
    }

    /**
     * 只记录日志的回调; 以匿名子类使用, xUtils 从中读取结果类型
     */
    private abstract static class LogCallback<T> implements Callback.CommonCallback<T> {
        @Override
        public void onSuccess(T result) {
            LogUtil.d("onSuccess" + result);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // If the message is null, the log reads onErrornull, because of plain string
            // concatenation.
            LogUtil.e("onError" + ex.getMessage());
        }

        @Override
        public void onCancelled(CancelledException cex) {
            LogUtil.d("onCancelled");
        }

        @Override
        public void onFinished() {
        }
    }
}
