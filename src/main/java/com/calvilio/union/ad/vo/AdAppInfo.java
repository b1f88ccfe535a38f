/*
 * Holds an app ad's package name and APK URL, filled in by Gson from the server reply.
 */
package com.calvilio.union.ad.vo;

/**
 * 应用广告的应用信息
 */
public class AdAppInfo {
    private String packageName;
    /**
     * 安装包下载地址
     */
    private String downloadUrl;

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
