package com.zenverex.ota.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class Md5Utils {
    /** MD5 of the UTF-8 bytes of s, as 32 lower-case hex digits. */
    public static String stringMd5(String s) {
        MessageDigest md = newDigest();
        md.update(s.getBytes(StandardCharsets.UTF_8));
        return toHex(md.digest());
    }

    /** MD5 of the file's contents, as 32 lower-case hex digits. */
    public static String fileMd5(String path) throws IOException {
        MessageDigest md = newDigest();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        }
        return toHex(md.digest());
    }

    /**
     * The request signature: stringMd5 of the entries sorted by key, each written as key=value
     * and joined with '&', followed directly by the session (a null value or session counts as
     * ""). For {action=login, model=user} and session "s1" that is
     * stringMd5("action=login&model=user" + "s1"). The caller signs every field it sends except
     * sign itself; the server checks a request by calling this over the same fields.
     */
    public static String sign(Map<String, String> params, String session) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return stringMd5(sb.append(session == null ? "" : session).toString());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
