// Stand-in for the iapppay SDK's signature helper: a real RSA check (SHA1withRSA) of the content
// against a base64 X.509 public key and a base64 signature.
package com.iapppay.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class RSAHelper {
    public static boolean verify(String content, String publicKey, String sign)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        byte[] keyBytes;
        byte[] signBytes;
        try {
            keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            signBytes = Base64.decode(sign, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(key);
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        return signature.verify(signBytes);
    }
}
