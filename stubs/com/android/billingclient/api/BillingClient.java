/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
 * only the members that the app calls. It answers unpaid: no purchase is owned and a purchase flow
 * ends as USER_CANCELED, unless a test's own call to setPurchases has set purchases. Answers are
 * posted to the main Looper, as the library's are. It checks no signature: the app's own check stays.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    /** 已拥有（未消耗）的购买，只有测试自己的调用能设置 */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** 仅供测试：设置已拥有的购买 */
    public static void setPurchases(Purchase... purchases) {
        ownedPurchases.clear();
        Collections.addAll(ownedPurchases, purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener set; the library's build throws in that case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK on the next main-Looper turn and never calls onBillingServiceDisconnected,
     * while a real Play connection can fail.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The feature is ignored: any feature counts as supported while ready, where the library
     * checks the named one.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * No purchase screen is shown and the activity is unused; the library opens Google Play's
     * purchase dialog.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.w(TAG, "launchBillingFlow: " + params.productId);
        final List<Purchase> purchases = ownedPurchases.isEmpty() ? null : new ArrayList<>(ownedPurchases);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result(purchases == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK), purchases);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>(ownedPurchases);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                ownedPurchases.remove(purchase);
                code = BillingResponseCode.OK;
                break;
            }
        }
        final int responseCode = code;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result(responseCode), params.purchaseToken);
            }
        });
    }
}
