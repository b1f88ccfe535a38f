/*
 * Web ad details. Only webUrl is read, by AdOrderManager.startAdOrder, which opens it with a view
 * intent for each order whose type is not 1.
 */
package com.calvilio.union.ad.vo;

/**
 * 网页广告信息
 */
public class AdWebInfo {
    private String adOrderId;
    private String webId;
    private String webName;
    private String webIcon;
    /**
     * Uri.parse is applied to this value when the order starts, so a null URL fails at that point.
     */
    private String webUrl;

    public void setAdOrderId(String adOrderId) {
        this.adOrderId = adOrderId;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }

    public void setWebName(String webName) {
        this.webName = webName;
    }

    public void setWebIcon(String webIcon) {
        this.webIcon = webIcon;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
