/*
 * Bridges the game to payment: payByGoogle and payByPaypal store the order JSON in infoType, where
 * Info.getInstance reads it back through the static mainActivity field, then start a Play purchase
 * or the PayPal screen. Each purchase passed to onPurchasesUpdated is consumed, and each consume
 * reply removes its token from the manager's pending set. Orders are kept in the private orders
 * preferences under their Google order id and posted to the game server by a repeating Timer until
 * it answers 200. onCreate must run before any pay call, as it sets the static instance and the
 * manager.
 */
package com.altetec.petown;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 游戏主界面：连接google结算，发起google支付或PayPal支付，上传订单到游戏服务器
 */
public class MainActivity extends Activity implements BillingManager.BillingUpdatesListener {
    private static final String TAG = "GoogleAd";

    /**
     * Set in onCreate and replaced by each newer instance; null until the first activity is
     * created.
     */
    public static MainActivity mainActivity;

    /**
     * 当前支付订单的JSON（Info）
     */
    public String infoType;

    public BillingManager mBillingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        mBillingManager = new BillingManager(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBillingManager.destroy();
    }

    /**
     * 游戏调用：google支付，查询订单商品后发起购买
     */
    public void payByGoogle(final String info) {
        // Stored before the async query so infoType already holds this order when the purchase
        // flow runs.
        infoType = info;
        String goodId = JSON.parseObject(info, Info.class).getGoodId();
        mBillingManager.querySkuDetailsAsyncV5(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(goodId).setProductType(BillingClient.ProductType.INAPP).build()), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // A failed query, or OK with an empty list, only logs the code: no purchase starts
                // and the game is not told.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                    // Only the first product is bought, and the full order JSON rather than just
                    // goodId goes with it.
                    mBillingManager.initiatePurchaseFlowV5(productDetailsList.get(0), info, 1);
                } else {
                    Log.w(TAG, "查询商品失败：" + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * 游戏调用：PayPal支付，打开支付页面
     */
    public void payByPaypal(String info) {
        infoType = info;
        // The Intent carries no extras; the order is left in infoType for the opened screen.
        startActivity(new Intent(this, JavaCallJSActivity1.class));
    }

    @Override
    public void onBillingClientSetupFinished() {
        Log.w(TAG, "google结算服务连接完成");
    }

    /**
     * 验证通过的购买，逐个消耗
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            mBillingManager.consumeAsync(purchase);
        }
    }

    @Override
    public void onConsumeFinished(BillingResult result, String token, Purchase purchase) {
        // The token leaves the pending set whatever the result code, failed consumes included.
        mBillingManager.mTokensToBeConsumed.remove(token);
        Log.w(TAG, "消耗结束：" + result.getResponseCode() + "，订单：" + purchase.getOrderId());
    }

    private SharedPreferences orders() {
        return getSharedPreferences("orders", MODE_PRIVATE);
    }

    /**
     * 订单保存到本地，以google订单号为键
     */
    public void writeToLocal(Info info, Purchase purchase, String state) {
        // Saved value, e.g. {"info":{...},"sku":"gem_60","state":"1"}; only the first sku is kept,
        // and a second write for the same order id replaces the first.
        JSONObject order = new JSONObject();
        order.put("info", info);
        order.put("sku", purchase.getSkus().get(0));
        order.put("state", state);
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after already sees the order.
        orders().edit().putString(purchase.getOrderId(), order.toJSONString()).apply();
    }

    /**
     * 重新上传本地保存的未完成订单（state为1）
     */
    public void queryOrderLists() {
        for (Map.Entry<String, ?> entry : orders().getAll().entrySet()) {
            JSONObject order = JSON.parseObject((String) entry.getValue());
            // Only state "1" is resent; orders in any other state, such as "2", stay stored
            // untouched.
            if ("1".equals(order.getString("state"))) {
                // Each pending order gets its own Timer and thread, retrying every 90 seconds.
                createOrderTimer(90, "上传订单单循环", order.getObject("info", Info.class), entry.getKey(), order.getString("sku"));
            }
        }
    }

    /**
     * 订单循环上传：立即上传，之后每period秒一次，直到服务器返回200，再从本地删除订单
     */
    public void createOrderTimer(int period, String name, Info info, final String orderId, String sku) {
        final String orderUrl = getString(R.string.order_url);
        final JSONObject order = new JSONObject();
        order.put("orderId", orderId);
        order.put("sku", sku);
        order.put("info", info);
        final Timer timer = new Timer(name);
        // Runs at once (delay 0), then every period seconds; e.g. 90 gives period * 1000L = 90000
        // ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(orderUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(order.toJSONString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    // Only 200 counts as accepted; any other code, even 201 or 204, waits for the
                    // next run.
                    if (code == HttpURLConnection.HTTP_OK) {
                        Log.w(TAG, "订单上传成功：" + orderId);
                        // Cancelling ends this order's timer thread; removing the key stops
                        // queryOrderLists from resending it.
                        timer.cancel();
                        orders().edit().remove(orderId).apply();
                    } else {
                        Log.w(TAG, "订单上传失败：" + code + "，等待下次上传");
                    }
                } catch (IOException e) {
                    Log.w(TAG, "订单上传失败：" + e + "，等待下次上传");
                }
            }
        }, 0, period * 1000L);
    }
}
