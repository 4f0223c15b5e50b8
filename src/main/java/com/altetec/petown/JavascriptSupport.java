/*
 * Methods the page's JavaScript calls by name; each getter re-parses
 * MainActivity.mainActivity.infoType into an Info on every call, so it returns values from the
 * latest order info rather than a cached copy. getJSReBack closes the web activity when the page
 * reports an approval.
 */
package com.altetec.petown;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;

/**
 * 本地java类  由H5调用
 */
public class JavascriptSupport {

    private String infoBilling;
    private Info info;


    @JavascriptInterface
    public String setParameter() {
        infoBilling = MainActivity.mainActivity.infoType;
        info = JSON.parseObject(infoBilling, Info.class);
        // Price is divided by 100.0 before formatting, e.g. 199 becomes "1.99" and 100 becomes
        // "1.0".
        String parameter = String.valueOf(info.getPrice() / 100.0);
        Log.e("paypal_js", "setParameter()2："+ parameter);
        return parameter;
    }
    @JavascriptInterface
    public String setCustom() {
        infoBilling = MainActivity.mainActivity.infoType;
        info = JSON.parseObject(infoBilling, Info.class);
        String pid = info.getGoodId();
        Log.e("paypal_js", "setCustom()3："+ pid);
        return pid;
    }

    @JavascriptInterface
    public String setOrder() {
        infoBilling = MainActivity.mainActivity.infoType;
        Log.e("paypal_js", "setOrder()1："+ infoBilling);
        info = JSON.parseObject(infoBilling, Info.class);
        // Reads the orderId field directly rather than through a getter.
        String orderId = info.orderId;
        Log.e("paypal_js", "setOrder()2："+ orderId);
        return orderId;
    }
    @JavascriptInterface
    public String getExtra() {
        infoBilling = MainActivity.mainActivity.infoType;
        info = JSON.parseObject(infoBilling, Info.class);
        String buyCount = info.getExtraData();
        return buyCount;
    }

    @JavascriptInterface
    public void getJSReBack(String jsparam) {
        //使用参数
        Log.e("paypal_js", "js返回的数据：" + jsparam);
        // Only messages starting with "onApprove:" close the screen; any other message is only
        // logged.
        if(jsparam.startsWith("onApprove:")) {
            //结束当前界面
            JavaCallJSActivity1.instance.finish();
        }
    }


}
