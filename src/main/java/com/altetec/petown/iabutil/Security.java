/*
 * Checks a Google Play purchase: the base64 public key is decoded into an RSA X.509 key, and the
 * base64 signature must verify over the purchase data with SHA1withRSA. Missing input, an
 * undecodable key or signature, and a mismatch all return false after a log line.
 */
package com.altetec.petown.iabutil;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 用应用的公钥（base64）验证Google Play购买数据的签名
 */
public class Security {
    private static final String TAG = "IABUtil/Security";

    /**
     * 签名与购买数据一致时返回true
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null and empty strings both count as missing here, via TextUtils.isEmpty.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "购买验证失败：数据缺失");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.w(TAG, "签名验证失败");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "签名验证异常：" + e);
        }
        return false;
    }
}
