/*
 * Hashes a string with MD5 and returns 32 lower-case hex characters, using Util.binhexoct for the
 * hex step.
 */
package com.alrifen.iot.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    //小写十六进制 MD5, charset 为空时用默认编码
    public static String MD5Encode(String text, String charset) {
        try {
            // A null or empty charset falls back to the platform default; an unknown name makes
            // Charset.forName throw an unchecked exception.
            byte[] bytes = ObjectUtil.isEmpty(charset) ? text.getBytes() : text.getBytes(Charset.forName(charset));
            return Util.binhexoct.bytesToHex(MessageDigest.getInstance("MD5").digest(bytes)).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
