/*
 * Tracks connectivity for the ad code. isNetworkConnected reads the active network from
 * ConnectivityManager, maps it onto the small networkType scale and stores the result in the
 * public field, which callers read after calling it. A connectivity broadcast receiver is
 * registered with the application context when the first listener is added and unregistered when
 * the last one is removed. Each broadcast refreshes networkType and then hands the new value to
 * every listener.
 */
package com.calvilio.union.ad.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

/**
 * 网络状态管理
 */
public class NetWorkManager {

    private static final NetWorkManager INSTANCE = new NetWorkManager();

    /**
     * 当前网络类型: 0 无网络, 1 WIFI, 2 以太网, 3 2G, 4 3G, 5 4G及以上
     */
    public int networkType;

    private final List<OnNetWorkChangedListener> mListeners = new ArrayList<>();

    /**
     * 有监听器时注册, 在每次网络变化时刷新 networkType 并通知监听器
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshing first means listeners get the new type, not the one from before the
            // change.
            isNetworkConnected();
            // Iterating a copy lets a listener add or remove listeners, itself included, during
            // the callback without a ConcurrentModificationException.
            for (OnNetWorkChangedListener listener : new ArrayList<>(mListeners)) {
                listener.onNetWorkChanged(networkType);
            }
        }
    };

    public interface OnNetWorkChangedListener {
        void onNetWorkChanged(int netType);
    }

    public static NetWorkManager getInstance() {
        return INSTANCE;
    }

    /**
     * 刷新 networkType
     *
     * @return true 有网络连接
     */
    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) x.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A missing or not-connected network gives 0; otherwise getType decides, for example 1 for
        // Wi-Fi.
        networkType = info == null || !info.isConnected() ? 0 : getType(info);
        return networkType != 0;
    }

    private int getType(NetworkInfo info) {
        // Only Wi-Fi and Ethernet are decided by type. Any other type falls through to the
        // subtype, so a mobile connection on HSPA gives 4, on EDGE gives 3, and on LTE or any
        // unlisted subtype gives 5.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_ETHERNET:
                return 2;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 3;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 4;
            default:
                return 5;
        }
    }

    public void addListener(OnNetWorkChangedListener listener) {
        // Registering only when the list goes from empty to non-empty keeps the receiver from
        // being registered twice.
        if (mListeners.isEmpty()) {
            x.app().registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Duplicates are ignored, so each listener hears each change once and a single
        // removeListener undoes it.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(OnNetWorkChangedListener listener) {
        // The receiver is unregistered only when a removal actually happened and left the list
        // empty. Removing an unknown listener therefore never unregisters a receiver that is not
        // registered.
        if (mListeners.remove(listener) && mListeners.isEmpty()) {
            x.app().unregisterReceiver(mReceiver);
        }
    }
}
