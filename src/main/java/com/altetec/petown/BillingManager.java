/*
 * Wraps the Play Billing client: the constructor builds it with this object as the purchase
 * listener and connects, and on a successful connection it notifies the BillingUpdatesListener and
 * queries owned in-app purchases. Every request goes through executeServiceRequest, which runs it
 * at once when the connected flag is set, or otherwise reconnects and runs it from the setup
 * callback. Results from both launched flows and the startup query pass through
 * onPurchasesUpdated, which starts an upload timer per purchase, verifies each signature, collects
 * valid ones in mPurchases and hands that list to the listener. The launch methods store parsed
 * order info and a pay code in fields that later purchase handling reads, and consumeAsync reports
 * each consume attempt to the listener.
 */
package com.altetec.petown;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.LifecycleObserver;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;
import com.altetec.petown.iabutil.Security;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener, LifecycleObserver {
    /**
     * Order info parsed from the extraInfo JSON of the latest launch call; every purchase in any
     * later update, including the startup query, is passed this same object, and it stays null
     * until a flow is launched.
     */
    private Info infoBilling;

    private static final String TAG = "GoogleAd";

    /**
     * The error code used before the query product details response code is set.
     */
     public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;


    /**
     * 已计划消耗的购买token
     * */
    public Set<String> mTokensToBeConsumed;

    private final Set<Purchase> purchaseConsumptionInProcess;

    /**
     * 区分单号标识
     * 0 为旧订单
     * */
    private int newPayCode;

    /**
     * Used both to build the client and as the host for launchBillingFlow and the error Toast.
     */
    private final Activity mActivity;

    /**
     * Base64 public key given to Security.verifyPurchase; a purchase is counted only when its
     * original JSON and signature check out against it.
     */
    private final String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA28Zomu3QibtLXyCBsuqu3Yc3MuSe1OS0H3Ld8O3Q0mnBVfkpZG4F/e4RmPbDkXsX0GfB7TNarpUvPtkeQEp2l39059iogGvAyn8W5qhAiUnxq3gW7YP+IzwGUq4UDyU4rrSz2wDrn2nKzKCbMhW3UawYaluJMx7zE1k4UT/GPBZndYiLRY0wquB0z1y+jv/lozQewvQ7XBvWMiMgiF78t1U7UkgN+aD3GR6QZQOu4CFT1VzpO6do5clTz1Np8LUDHOXiwFotYvNy6JG4cDtwurC4/c3arm2nYdjtrcPBdKhUgHzqgzhsG0h5VW5NxtshO4SnUveEqPNTsckUD+KzqwIDAQAB";
    /**
     * Set to null by destroy only when it was ready; queryPurchases and its callback check for
     * null before use.
     */
    private BillingClient mBillingClient;
    /**
     * Verified purchases added by handlePurchase; cleared only when a purchase query succeeds, so
     * buying A and then B yields [A, B] until the next successful query rebuilds the list from
     * owned purchases.
     */
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();
    /**
     * Response code of the latest setup attempt, success or failure; stays -1 until the first
     * onBillingSetupFinished call.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Set true only on an OK setup and false on disconnect; executeServiceRequest reads it to
     * decide whether to reconnect first, and destroy does not reset it.
     */
    private boolean mIsServiceConnected;


    /**
     * Callbacks to the host for setup, purchase lists and consume results.
     */
    public interface BillingUpdatesListener {

        /**
         * Called only for the connection started by the constructor, and only when setup returns
         * OK, before the purchase query.
         */
        void onBillingClientSetupFinished();

        /**
         *回调Java处理购买后的处理结果
         * */
        void onPurchasesUpdated(List<Purchase> purchases);

        /**
         * Called after every consume attempt, whether it succeeded or failed, with the purchase
         * that was consumed.
         */
        void onConsumeFinished(BillingResult result, String token, Purchase purchase);
    }

    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * The listener must be ready before construction, because the connection starts here and
     * onBillingClientSetupFinished arrives asynchronously.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        purchaseConsumptionInProcess = new HashSet<>();
        mActivity = activity;
        //通过onPurchasesUpdated()方法中的PurchasesUpdatedListener接口接收购买更新
        mBillingUpdatesListener = updatesListener;
        // setListener(this) routes every purchase-flow result to onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();

        // 在谷歌平台连接一次BillingClient，Java文件初始化时候就调用
        startServiceConnection(new Runnable() {
            // Runs only when setup returns OK; on failure the listener hears nothing and only the
            // response code is recorded.
            @Override
            public void run() {
                // Notify BillingClient is set up
                mBillingUpdatesListener.onBillingClientSetupFinished();
                //主动查询已经购买的产品列表
                queryPurchases();
            }
        });

    }


    /**
     * Ends the connection and drops the client only when it is ready; a client that is not ready
     * is left in place.
     */
    public void destroy() {
        Log.w(TAG, "Destroying the manager.");

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }


    /**
     * BillingManager文件,主动查询未完成的订单，并交给onPurchasesUpdated处理
     * */
    public void queryPurchases() {
        // The query runs after a reconnect if needed; the inner check covers a client cleared by
        // destroy.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                //判断BillingClient 是否为空
                if (mBillingClient == null || !mBillingClient.isReady()) {
                    Log.w(TAG, "mBillingClient = null");
                    return;
                }
                // We have successful connection to BillingClient.
                Log.w(TAG, "主动查询未完成订单结果完成，调用onQueryPurchasesFinished接口");
                // Only in-app products are queried, so subscriptions never reach
                // onPurchasesUpdated through this path.
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> queryPurchases) {
                        // Both branches call queryOrderLists, so the host refreshes its order list
                        // whether the query worked or not.
                        if (mBillingClient == null  || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                            MainActivity.mainActivity.queryOrderLists();
                        } else {
                            // Clearing first leaves mPurchases holding only this query's verified
                            // purchases once onPurchasesUpdated returns.
                            mPurchases.clear();

                            MainActivity.mainActivity.queryOrderLists();

                            Log.w(TAG, "BillingManager文件中主动查询未完成订单结束，更新购买记录，如有未完成，完成google后台消耗，并补单");
                            // Reusing the flow callback gives each owned purchase an upload timer
                            // and a signature check, and a pending pay code of 1 from a prior
                            // launch still applies here.
                            onPurchasesUpdated(billingResult, queryPurchases);
                        }
                        Log.e(TAG, "Unable to consume SKU:  Sku not found.");
                    }
                });
            }
        });
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        // Calls the client directly without the connection check, so a disconnected client yields
        // a non-OK result instead of a reconnect.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * 在google平台连接
     * Callback to make subsequent startConnection() calls on a BillingClient
     * @param executeOnSuccess 成功的时候发回的成功的命令
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The success runnable runs inside this callback, before the response code field
                // is updated below.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 帐单客户端准备就绪。可以查询购买。
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; reconnection happens on the next executeServiceRequest
                // call.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     * 通过BillingResult标签，判断google提供的购买的商品，返回用户的购买结果
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Both an OK code and a non-null list are needed; an OK result with a null list falls
        // through to the generic error branch and its Toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                //创建一个订单循环上传
                MainActivity.mainActivity.createOrderTimer(90, "上传订单单循环", infoBilling, purchase.getOrderId(), purchase.getSkus().get(0));
                handlePurchase(purchase);
            }
            Log.w(TAG, "BillingManager文件核对商品购买信息后，刷新购买记录,消耗后台商品");
            //将购买信息传给监听者
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.

            Log.w(TAG, "取消购买：onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //项目已被拥有项目的用户
            Log.d(TAG, "项目已拥有:onPurchasesUpdated: The user already owns this item");
            // Passes the current list unchanged, without processing any purchase.
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            //通过错误，表明Google Play不识别该配置。如果刚开始，请确保在Google Play控制台正确配置应用程序。SKU产品ID必须匹配，使用的APK必须用发布密钥签署。
            Log.e(TAG, "开发人员错误:onPurchasesUpdated: Developer error means that Google Play " + "does not recognize the configuration. If you are just getting started, " + "make sure you have configured the application correctly in the " + "Google Play Console. The SKU product ID must match and the APK you " + "are using must be signed with release keys."
            );
        } else {
            // Handle any other error codes.
            Log.w(TAG, "其他错误:购买失败：onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
            // Only unrecognised codes show a Toast; cancellation and developer errors are logged
            // only.
            Toast.makeText(mActivity, "Payment exception:\nIf the payment has not arrived, please check the network or restart the game.", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * 通过base64验证购买商品的真实性，有效的购买加入购买记录
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase with a bad signature is dropped: it is neither added to mPurchases nor
        // written locally.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            // 验证签名密钥常量的资源信息
            Log.w(TAG, "通过base64检测未购买本游戏的商品，Got a purchase: %s : but signature is bad. Skipping...:");
            return;
        }

        Log.w(TAG, "本次购买有效：Got a verified purchase: " + purchase.toString());
        mPurchases.add(purchase);

        //newPayCode=1 表示新订单，写入本地后重置为0
        if (newPayCode == 1) {
            Log.w(TAG,"本次购买有效,属于新订单保存到本地 ");
            // Reset before writing, so after a launch with pay code 1 only the first verified
            // purchase is written locally; later ones in the same batch or query are not.
            newPayCode = 0;
            MainActivity.mainActivity.writeToLocal(infoBilling, purchase, "1");
        }
    }

    /**
     * 通过base64验证购买商品的真实性
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        Log.w(TAG, "准备base64检测购买游戏的商品，signedData：" + signedData + ";signature:" + signature);
        return Security.verifyPurchase(base64Key, signedData, signature);
    }


    /**
     * 商品订单 发起订单调用
     * 运行大多数交易所需的初始化，并向Google Play发送我们新购买的参考数据
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails, String extraInfo, int payCode) {
        // Parsing and launching both happen inside the runnable, so when a reconnect is needed the
        // fields are set only after setup succeeds.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "发起订单购买");
                // Overwrites the previous order info; fastjson maps the extraInfo JSON onto Info.
                infoBilling = JSON.parseObject(extraInfo, Info.class);
                newPayCode = payCode;
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);

                // 启动购买流程
                BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, builder.build());
                // OK only means the flow opened; the purchase result arrives later in
                // onPurchasesUpdated.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "支付操作成功：Billing ok");
                } else {
                    Log.e(TAG, "支付操作失败：Billing failed: " + billingResult.getDebugMessage());
                }


            }
        });
    }

    /**
     *商品订单 发起订单调用（ProductDetails接口）
     */
    public void initiatePurchaseFlowV5(final ProductDetails productDetails, String extraInfo, int payCode) {
        // Same sequence as initiatePurchaseFlow, but built from ProductDetails.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "发起订单购买");
                infoBilling = JSON.parseObject(extraInfo, Info.class);
                newPayCode = payCode;
                // A one-element list, so each flow buys exactly one product.
                ImmutableList productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );

                // Launch the billing flow
                BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
                billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);

                // 启动购买流程
                BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParamsBuilder.build()) ;

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "支付操作成功：Billing ok");
                } else {
                    Log.e(TAG, "支付操作失败：Billing failed: " + billingResult.getDebugMessage());
                }


            }
        });
    }




    /**
     * 查询商品（连接谷歌）
     * 查询商品详情,获取商品具体价格信息
     * SkuDetails 异步查询
     * */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        // 在未连接的情况下，先连接BillingClient再执行请求。
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                // The result is forwarded to the caller's listener unchanged, including errors and
                // empty lists.
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        Log.w(TAG, "异步查询商品信息");
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        });
    }

    /**
     * 查询商品（连接谷歌）
     * 查询商品详情,获取商品具体价格信息
     * ProductDetails 异步查询
     * */
    public void querySkuDetailsAsyncV5(final ImmutableList<QueryProductDetailsParams.Product> productList, final ProductDetailsResponseListener listener) {
        // 在未连接的情况下，先连接BillingClient再执行请求。
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                // query产品详情参数
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                // Like querySkuDetailsAsync, it only forwards the result and does not cache the
                // details.
                mBillingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                       new ProductDetailsResponseListener()  {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> productDetailsList) {
                                Log.w(TAG, "异步查询商品信息");

                                listener.onProductDetailsResponse(billingResult, productDetailsList);
                            }
                        }
                );
            }
        });
    }

    /**
     * 消耗商品，完成后通知onConsumeFinished回调
     ***/
    public void consumeAsync(final Purchase purchase) {
        // The set is created lazily on the first call; a token already present is only logged, and
        // the token add and consume request below run in every case.
        if (mTokensToBeConsumed == null) {
            Log.w(TAG, "本地缓存商品信息为空");
            mTokensToBeConsumed = new HashSet<>();
            mTokensToBeConsumed.add(purchase.getPurchaseToken());
        } else if (mTokensToBeConsumed.contains(purchase.getPurchaseToken())) {
            Log.w(TAG, "已计划使用令牌-正在跳过:Token was already scheduled to be consumed - skipping...");
        }
        mTokensToBeConsumed.add(purchase.getPurchaseToken());

        // 通过Purchase的token在后台消耗商品
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Consumption is keyed only by the purchase token.
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                Log.w(TAG, "BillingManager文件创建线程去消耗商品:");

                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String token) {
                        // Both outcomes reach onConsumeFinished, so the listener must check the
                        // result code itself.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "BillingManager文件消耗监听检测到完成消耗，将跳转到MainActivity中去通知cocos发货" + billingResult.getResponseCode());
                        } else {
                            Log.w(TAG, "BillingManager文件消耗监听检测到 消费失败，等待3天后执行退款，测试阶段为5分钟后退款" + billingResult.getResponseCode());
                        }

                        Log.w(TAG, "消耗已完成通知MainActivity中onConsumeFinished回调接口");
                        mBillingUpdatesListener.onConsumeFinished(billingResult, token, purchase);

                    }
                });
            }
        });
    }





    /**
     * Returns -1 until the first setup callback has run.
     */
    public int getBillingClientResponseCode() {
        Log.w(TAG, "getBillingClientResponseCode（）");
        return mBillingClientResponseCode;
    }

    /**
     * 服务已连接时直接执行，否则先重新连接，连接成功后执行
     *
     * @param runnable The runnable to execute.
     */
    protected void executeServiceRequest(Runnable runnable) {
        // When the flag is false, the runnable runs only after a reconnect returns OK; on failure
        // it is dropped without a callback.
        if (mIsServiceConnected) {
            Log.w(TAG, "google结算服务连接正常，继续执行进程");
            runnable.run();
        } else {
            Log.w(TAG,"如果google结算服务被断开，我们尝试重新连接一次.");
            startServiceConnection(runnable);
        }
    }


}
