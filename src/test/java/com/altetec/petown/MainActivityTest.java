/*
 * Runs MainActivity under Robolectric against the billing stub and a local game server from
 * GameServer.start. Each test starts with no owned purchases and a freshly set-up activity; the
 * stub posts its answers to the main Looper, so tests idle that Looper before asserting, while
 * order uploads run on Timer threads and are awaited by polling. Assertions mostly read
 * Robolectric's captured logs, toasts and the orders preferences.
 */
package com.altetec.petown;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.google.common.collect.ImmutableList;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared with PaypalTest: the price 1990 is in cents, which that test expects shown as 19.9.
     */
    static final String ORDER = "{\"orderId\":\"o-1\",\"goodId\":\"gem_60\",\"price\":1990,\"extraData\":\"count=2\"}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The stub's owned-purchase list is static and outlives a test, so it is emptied before
        // each one.
        BillingClient.setPurchases();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static Purchase purchase(String orderId, String token) throws Exception {
        // The signature string is one SecurityTest shows verifyPurchase rejecting.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"gem_60\",\"purchaseToken\":\"" + token + "\"}", "not-a-signature");
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Set<String> savedOrders() {
        return activity.getSharedPreferences("orders", Context.MODE_PRIVATE).getAll().keySet();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Test
    public void startConnectsBillingAndDestroyEndsIt() {
        assertSame(activity, MainActivity.mainActivity);
        assertEquals(BillingClient.BillingResponseCode.OK, activity.mBillingManager.getBillingClientResponseCode());
        assertTrue(activity.mBillingManager.areSubscriptionsSupported());
        assertTrue(logged("GoogleAd", "google结算服务连接完成"));

        controller.destroy();
        // The destroy log is reached through the activity's onDestroy, which destroys the billing
        // manager.
        assertTrue(logged("GoogleAd", "Destroying the manager."));
    }

    @Test
    public void productQueriesAnswerTheListenerAndTheOlderFlowLaunches() {
        final List<String> found = new ArrayList<>();
        final List<SkuDetails> skus = new ArrayList<>();
        // Both queries only post their answers; the single idle below delivers both listeners.
        activity.mBillingManager.querySkuDetailsAsyncV5(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("gem_60").setProductType(BillingClient.ProductType.INAPP).build()),
                (result, list) -> found.add(list.get(0).getProductId()));
        activity.mBillingManager.querySkuDetailsAsync(BillingClient.ProductType.INAPP, Collections.singletonList("gem_120"),
                (result, list) -> skus.addAll(list));
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("gem_60"), found);
        assertEquals("gem_120", skus.get(0).getSku());

        // No idle follows, so only the stub's log line is checked, not the purchase result it
        // posts.
        activity.mBillingManager.initiatePurchaseFlow(skus.get(0), ORDER, 1);
        assertTrue(logged("BillingClient", "launchBillingFlow: gem_120"));
    }

    @Test
    public void googlePayUploadsTheOrderAndConsumesNoPurchaseWithABadSignature() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        HttpServer server = GameServer.start();
        // Stdout is captured so the wait below can look for both the Google order id GPA.1 and the
        // game order id o-1.
        System.setOut(new PrintStream(printed, true));
        try {
            BillingClient.setPurchases(purchase("GPA.1", "tok-1"));
            activity.payByGoogle(ORDER);
            // Idling runs the product query answer and then the purchase result the stub posts
            // with the owned purchase.
            shadowOf(getMainLooper()).idle();
            assertEquals(ORDER, activity.infoType);
            assertTrue(logged("BillingClient", "launchBillingFlow: gem_60"));
            waitFor(() -> printed.toString().contains("GPA.1") && printed.toString().contains("o-1"));
        } finally {
            System.setOut(stdout);
            server.stop(0);
        }
        assertNull(activity.mBillingManager.mTokensToBeConsumed);
        // The store must be empty here because createOrderTimer deletes an order once the server
        // has answered 200.
        assertTrue(savedOrders().isEmpty());
    }

    @Test
    public void purchaseOutcomesShowAToastOnlyForOtherCodes() {
        activity.payByGoogle(ORDER);
        // With no owned purchases the stub answers this flow with USER_CANCELED, which must also
        // leave no toast for the assertion below to hold.
        shadowOf(getMainLooper()).idle();
        // Called directly with null lists: these two codes must pass without a toast, while
        // ITEM_NOT_OWNED must show one starting with Payment exception.
        activity.mBillingManager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        activity.mBillingManager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.DEVELOPER_ERROR), null);
        assertNull(ShadowToast.getLatestToast());

        activity.mBillingManager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED), null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment exception"));
    }

    @Test
    public void consumeReachesOnConsumeFinishedAndDropsTheToken() throws Exception {
        Purchase owned = purchase("GPA.2", "tok-2");
        BillingClient.setPurchases(owned);
        // The token is pending at once, but the stub's reply is only posted, so it is removed only
        // by the idle.
        activity.mBillingManager.consumeAsync(owned);
        assertTrue(activity.mBillingManager.mTokensToBeConsumed.contains("tok-2"));
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.mBillingManager.mTokensToBeConsumed.contains("tok-2"));
        // Code 0 is OK: the stub found tok-2 among the owned purchases.
        assertTrue(logged("GoogleAd", "消耗结束：0"));
    }

    @Test
    public void savedOrdersAreSentAgainAtStartUntilTheServerTakesThem() throws Exception {
        Info info = JSON.parseObject(ORDER, Info.class);
        // State 1 marks an order to resend and state 2 one to leave, so queryOrderLists starts a
        // timer only for GPA.3.
        activity.writeToLocal(info, purchase("GPA.3", "tok-3"), "1");
        activity.writeToLocal(info, purchase("GPA.4", "tok-4"), "2");
        activity.queryOrderLists();
        // The wait needs a failed attempt, made before any server is started in this test.
        waitFor(() -> logged("GoogleAd", "订单上传失败"));
        assertTrue(savedOrders().contains("GPA.3"));

        HttpServer server = GameServer.start();
        try {
            // GPA.3 must be sent again from this second start-up, since the earlier timer would
            // next fire only after 90 seconds, far beyond the five-second wait.
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> !savedOrders().contains("GPA.3"));
        } finally {
            server.stop(0);
        }
        // GPA.4, saved with state 2, is never resent and stays stored.
        assertTrue(savedOrders().contains("GPA.4"));
    }
}
