/*
 * Computes the SHA-1 hash of a string's ISO-8859-1 bytes and returns it as lowercase hex, or null
 * if the digest or charset is unavailable.
 */
package com.calmebex.hs602controller;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hash {
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The loop body runs twice per byte, high nibble first. For example, byte 0xAB widens
            // to 0xFFFFFFAB, and >>> 4 plus the mask give 0xA, written 'a'; the low nibble 0xB
            // then gives 'b'.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char)('0' + halfbyte) : (char)('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String digest(String text) {
        String sha1hash = null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return sha1hash;
        }
        try {
            // ISO-8859-1 yields one byte per char, so text.length() covers the whole encoded
            // array.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return sha1hash;
        }
        sha1hash = convertToHex(md.digest());
        return sha1hash;
    }
}
