/*
 * Holds one game order, filled by fastjson from the order JSON; getInstance builds a new one on
 * every call from the string MainActivity last stored in infoType.
 */
package com.altetec.petown;

import com.alibaba.fastjson.JSON;

/**
 * 游戏传来的订单信息（JSON）
 */
public class Info {
    public String orderId;
    private String goodId;//商品id
    private int price;//商品价格，单位为分
    private String extraData;

    /**
     * 当前支付的订单（MainActivity.infoType）
     */
    public static Info getInstance() {
        // Needs MainActivity.onCreate to have run, since it reads infoType through the static
        // instance.
        return JSON.parseObject(MainActivity.mainActivity.infoType, Info.class);
    }

    public String getGoodId() {
        return goodId;
    }

    public void setGoodId(String goodId) {
        this.goodId = goodId;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
