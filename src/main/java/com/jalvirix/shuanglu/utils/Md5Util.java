/*
 * Streams a file through MD5 in 8 KB chunks and formats the digest as lowercase hex, two digits
 * per byte.
 */
package com.jalvirix.shuanglu.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * 文件的MD5（小写十六进制），读取失败返回 null
     */
    public static String getMd5ByFile(File file) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                md5.update(buffer, 0, len);
            }
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest()) {
                // %02x keeps leading zeros, e.g. byte 0x0a gives 0a, so the result is 32
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
