/*
 * Turns encoded string resources back into text. One form is Base64-decoded and then XORed byte by
 * byte with AppUtils.getDecryptKey(), the other has the case of its ASCII letters swapped, and
 * getStringPair joins the first form of one resource with the second form of another.
 */
package com.lordaria.tabatatimer.util;

import android.util.Base64;

import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

public class StringDecryptor {
    public static String decryptConcatenated(String sourceBase64, String sourceSimple) {
        // Both halves become Strings through the platform default charset, and the XOR half always
        // comes first.
        String one = new String(xorBytes(Base64.decode(sourceBase64, 0), AppUtils.getDecryptKey().getBytes()));
        String two = new String(rotateLetters(sourceSimple.getBytes()));
        return one + two;
    }

    public static String getStringPair(int key1, int key2) {
        return decryptConcatenated(ResourceUtils.getString(key1), ResourceUtils.getString(key2));
    }

    public static String getStringResource(int key) {
        return decryptBase64(ResourceUtils.getString(key));
    }

    public static String decryptBase64(String s) {
        return new String(xorBytes(Base64.decode(s, 0), AppUtils.getDecryptKey().getBytes()));
    }

    private static byte[] xorBytes(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // The key repeats over the input: byte i uses key byte i % key.length.
            out[i] = (byte) (a[i] ^ key[i % key.length]);
        }
        return out;
    }

    // swaps the case of ASCII letters in place
    private static byte[] rotateLetters(byte[] a) {
        for (int i = 0; i < a.length; i++) {
            // 65 to 90 are 'A' to 'Z' and 97 to 122 are 'a' to 'z'; all other bytes pass through
            // unchanged.
            if (a[i] >= 65 && a[i] <= 90) {
                a[i] = (byte) (a[i] - 65 + 97);
            } else if (a[i] >= 97 && a[i] <= 122) {
                a[i] = (byte) (a[i] - 97 + 65);
            }
        }
        return a;
    }
}
