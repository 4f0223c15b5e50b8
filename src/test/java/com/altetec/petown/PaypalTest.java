/*
 * Drives the PayPal path under Robolectric: payByPaypal on a set-up MainActivity must start
 * JavaCallJSActivity1, which is then built from that same Intent. The tests check what the
 * screen's WebView loads, the values its newsinfo JavaScript interface hands the page, and that
 * the approve callback and the back bar finish the screen.
 */
package com.altetec.petown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PaypalTest {
    private JavaCallJSActivity1 screen;

    @Before
    public void payWithPaypal() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.payByPaypal(MainActivityTest.ORDER);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(JavaCallJSActivity1.class.getName(), started.getComponent().getClassName());
        // The screen gets exactly the Intent MainActivity sent, which has no extras; the order
        // comes through MainActivity's infoType.
        screen = Robolectric.buildActivity(JavaCallJSActivity1.class, started).setup().get();
    }

    @Test
    public void pageShowsTheOrderAndApproveClosesTheScreen() throws Exception {
        WebView webView = screen.findViewById(R.id.saturn_pay_webprotocol);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // Robolectric loads no page, so onPageFinished is called by hand; it must push the order
        // in as a javascript: URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        assertEquals("javascript:initData(\"count=2\",\"gem_60\",\"gem_60\",1990)", shadowOf(webView).getLastLoadedUrl());
        String page = new String(screen.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("newsinfo.getJSReBack(\"onApprove:\" + orderId)") && page.contains("function initData("));

        JavascriptSupport newsinfo = (JavascriptSupport) shadowOf(webView).getJavascriptInterface("newsinfo");
        assertEquals("o-1", newsinfo.setOrder());
        // The 1990 cents of the order are handed over as 19.9.
        assertEquals("19.9", newsinfo.setParameter());
        assertEquals("gem_60", newsinfo.setCustom());
        assertEquals("count=2", newsinfo.getExtra());

        // A cancel message keeps the screen open; only onApprove finishes it.
        newsinfo.getJSReBack("onCancel:o-1");
        assertFalse(screen.isFinishing());
        newsinfo.getJSReBack("onApprove:o-1");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backBarReturnsToMainActivity() {
        screen.findViewById(R.id.saturn_p_back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
