/*
 * Signs purchase-like JSON with a fresh 2048-bit RSA key pair using SHA1withRSA, base64-encodes
 * key and signature as verifyPurchase expects, and checks that only the untouched data passes.
 */
package com.altetec.petown.iabutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void onlyTheSignatureOfTheSameDataWithTheKeyPasses() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_60\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        // java.util.Base64 gives standard base64, which android.util.Base64 DEFAULT decoding
        // accepts.
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

        assertTrue(Security.verifyPurchase(key, data, signature));
        // One changed product id breaks the signature; the empty signature fails the missing-input
        // check, and the last one fails to decode or verify.
        assertFalse(Security.verifyPurchase(key, data.replace("gem_60", "gem_120"), signature));
        assertFalse(Security.verifyPurchase(key, data, ""));
        assertFalse(Security.verifyPurchase(key, data, "not-a-signature"));
    }
}
