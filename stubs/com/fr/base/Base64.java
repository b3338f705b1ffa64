package com.fr.base;

/**
 * Stand-in for the host's Base64 helper: standard Base64 text from java.util.Base64.
 */
public class Base64 {

    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
