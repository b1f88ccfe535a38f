package com.calvilio.union.ad.vo;

import java.util.List;

/**
 * 广告请求结果: 本次请求的流水号及广告订单
 */
public class AdInfo {
    /**
     * Result of one ad request: the flow id of the request and its orders, filled in by Gson.
     */
    private String flowId;
    private List<AdOrderInfo> adOrderInfos;

    public String getFlowId() {
        return flowId;
    }

    public List<AdOrderInfo> getAdOrderInfos() {
        return adOrderInfos;
    }
}
