package org.gardavan.oyez.op.moo.embedding.txt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The hashing steps of TencentHunYuanTextEmbedding's TC3-HMAC-SHA256 signature.
 */
public abstract class HunYuanEmbeddingUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** HMAC-SHA256 of the UTF-8 message keyed with the key. */
    public static byte[] hmac256(byte[] key, String msg) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
    }

    /** Lower-case hex of the SHA-256 of the UTF-8 text. */
    public static String sha256Hex(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return printHexBinary(md.digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase();
    }

    /** Upper-case hex of the bytes. */
    public static String printHexBinary(byte[] data) {
        StringBuilder sbud = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sbud.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sbud.toString();
    }
}
