/*
 * Holds one ad order as sent by the server, plus the slot fields that the showing view writes
 * back. adType chooses the path in AdOrderManager.startAdOrder: 1 uses adAppInfo, and any other
 * value uses adWebInfo, which must then be present. channelAdId, channelAdType and flowId are not
 * needed to start an order, but each event report sends them, so they must be set before
 * reporting.
 */
package com.calvilio.union.ad.vo;

/**
 * 广告订单
 */
public class AdOrderInfo {
    private String adOrderId;
    /**
     * 广告类型: 1 应用, 其他 网页
     */
    private int adType;
    private int installType;
    private String adIcon;
    private int isAutoStart;
    private int isCreateShortcut;
    private String adShortcutIcon;
    private AdAppInfo adAppInfo;
    private AdWebInfo adWebInfo;
    /**
     * 展示此订单的广告位 id、类型及请求流水号, 由广告视图写入
     */
    private String channelAdId;
    private int channelAdType;
    /**
     * The request's flow id; both event reports and releases send it to the server.
     */
    private String flowId;

    public String getAdOrderId() {
        return adOrderId;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getInstallType() {
        return installType;
    }

    public String getAdIcon() {
        return adIcon;
    }

    public void setIsAutoStart(int isAutoStart) {
        this.isAutoStart = isAutoStart;
    }

    public void setIsCreateShortcut(int isCreateShortcut) {
        this.isCreateShortcut = isCreateShortcut;
    }

    public void setAdShortcutIcon(String adShortcutIcon) {
        this.adShortcutIcon = adShortcutIcon;
    }

    public AdAppInfo getAdAppInfo() {
        return adAppInfo;
    }

    public AdWebInfo getAdWebInfo() {
        return adWebInfo;
    }

    public void setAdWebInfo(AdWebInfo adWebInfo) {
        this.adWebInfo = adWebInfo;
    }

    public String getChannelAdId() {
        return channelAdId;
    }

    public void setChannelAdId(String channelAdId) {
        this.channelAdId = channelAdId;
    }

    public int getChannelAdType() {
        return channelAdType;
    }

    public void setChannelAdType(int channelAdType) {
        this.channelAdType = channelAdType;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }
}
