package com.dorbefen.tslocationmanager;

/**
 * The library's hidden strings are kept as they were given: each of these returns its argument unchanged.
 */
public class Application {
    /**
     * A null argument comes back as null, with no exception.
     */
    public static String dEtApfEGz(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String decodeNamespace(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }
}
