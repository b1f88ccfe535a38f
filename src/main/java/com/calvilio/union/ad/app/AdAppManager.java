/*
 * Answers package questions for app ads through the xUtils application context: whether a package
 * is installed, how to launch it, and where its downloaded APK lives. getApkFile fixes the path,
 * and checkAppAvailable only tests that path, so a file saved there by a download is what makes it
 * report true.
 */
package com.calvilio.union.ad.app;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.calvilio.union.ad.vo.AdAppInfo;

import java.io.File;

import org.xutils.x;

/**
 * 广告应用管理: 查询、启动已安装的应用, 查找已下载的安装包
 */
public class AdAppManager {

    private static final AdAppManager INSTANCE = new AdAppManager();

    public static AdAppManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param installType 订单给出的安装方式
     */
    public boolean isAppInstalled(String packageName, int installType) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and that
            // exception is the not-installed answer.
            x.app().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @param installType 订单给出的安装方式
     */
    public void launchApp(AdAppInfo adAppInfo, int installType) {
        Intent intent = x.app().getPackageManager().getLaunchIntentForPackage(adAppInfo.getPackageName());
        // Without a launch intent, for a missing package or one with no launcher activity, nothing
        // is started.
        if (intent != null) {
            // NEW_TASK is needed because the start comes from the application context, not from an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            x.app().startActivity(intent);
        }
    }

    /**
     * 安装包已下载时返回 true, 激活订单无需再用流量
     */
    public boolean checkAppAvailable(AdAppInfo adAppInfo) {
        return getApkFile(adAppInfo).exists();
    }

    /**
     * 应用安装包的下载位置
     */
    public File getApkFile(AdAppInfo adAppInfo) {
        // For example, package com.example.game maps to com.example.game.apk in the app's private
        // files directory.
        return new File(x.app().getFilesDir(), adAppInfo.getPackageName() + ".apk");
    }
}
