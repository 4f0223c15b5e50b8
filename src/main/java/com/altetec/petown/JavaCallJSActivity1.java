/*
 * Shows a WebView with a bundled local page and, once it loads, calls the page's initData function
 * with order data read from the Info singleton. The page calls back into Java through a
 * JavascriptSupport object registered as newsinfo. The static instance field lets that bridge
 * finish this activity: it is set in onCreate and cleared in onDestroy. The back control returns
 * to MainActivity and closes this screen.
 */
package com.altetec.petown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;

public class JavaCallJSActivity1 extends Activity {
    /**
     * Non-null only between onCreate and onDestroy; JavascriptSupport reads it to close the
     * screen.
     */
    public static JavaCallJSActivity1 instance = null;

    private WebView webview = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.saturn_paypal_webview_content);

        webview = findViewById(R.id.saturn_pay_webprotocol);

        //启用 JavaScript
        webview.getSettings().setJavaScriptEnabled(true);
        String extraData = Info.getInstance().getExtraData();
        String goodId = Info.getInstance().getGoodId();//商品id
        // Reads getGoodId just as the line above does, so both ids passed to the page are equal.
        String secondGoodId = Info.getInstance().getGoodId();
        String price = String.valueOf(Info.getInstance().getPrice());//商品价格
        Log.e("paypal_js", "JavaCallJSActivity1：" + extraData + ","
                + goodId + ","
                + secondGoodId + ","
                + price
        );

        // 页面加载完成后再把数据传给页面
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The strings are JSON-encoded so they become quoted, escaped JavaScript literals,
                // e.g. ab"c becomes "ab\"c"; price is inserted raw as a number.
                webview.loadUrl("javascript:initData("
                        + JSON.toJSONString(extraData) + ","
                        + JSON.toJSONString(goodId) + ","
                        + JSON.toJSONString(secondGoodId) + ","
                        + price
                        + ")"
                );
            }
        });

        webview.loadUrl("file:///android_asset/index.html");
        // 将Js交互API与JavaScriptInterface类中的方法绑定，二者通过一个中间变量newsinfo关联
        JavascriptSupport jss = new JavascriptSupport();
        // The page must use the name newsinfo to reach JavascriptSupport's annotated methods.
        webview.addJavascriptInterface(jss, "newsinfo");// newsinfo,此名称在h5页面要同步生成
        webview.setWebChromeClient(new WebChromeClient());

        LinearLayout back = findViewById(R.id.saturn_p_back);//返回
        back.setOnClickListener(btnClickListener);
    }

    /**
     * 画面点击事件处理
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back control is handled; any other view using this listener is ignored.
            if(v.getId() == R.id.saturn_p_back) {
                Intent in = new Intent(JavaCallJSActivity1.this, MainActivity.class);
                startActivity(in);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
