/*
 * Computes the MD5 of a string's UTF-8 bytes, either as 16 raw bytes or as 32 lowercase hex
 * characters.
 */
package com.branolor.woxiao.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具类
 */
public class MD5Util {

    /**
     * MD5 摘要（16 字节），登录包中的密码字段
     */
    public static byte[] MD5(String str) {
        try {
            return MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * MD5 摘要的 32 位小写十六进制字符串
     */
    public static String stringToMD5(String str) {
        StringBuilder sb = new StringBuilder();
        for (byte b : MD5(str)) {
            // b & 0xff turns a signed byte into 0..255, so -1 prints as "ff" instead of a
            // sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
