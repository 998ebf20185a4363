package com.zenverex.ota.util;

import java.util.ArrayList;
import java.util.Arrays;

public class StringUtils {
    /** True for null, "" and a string of only whitespace. */
    public static boolean isEmptyTrimmed(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** A plain address check: name@domain.tld with no spaces. */
    public static boolean isEmail(String s) {
        return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /**
     * A mobile number for the dialling zone: for zone "86" eleven digits starting with 1, for any
     * other zone 5 to 15 digits.
     */
    public static boolean isPhoneNumberValid(String number, String zone) {
        if (number == null) {
            return false;
        }
        if ("86".equals(zone)) {
            return number.matches("1\\d{10}");
        }
        return number.matches("\\d{5,15}");
    }

    /** Equal strings, or both null. */
    public static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** s as a decimal int, or def when s is null or not a number. */
    public static int parseIntOrDefault(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return def;
        }
    }

    /** Splits a space-separated list ("0a 1b 2c") into its items; null gives null. */
    public static ArrayList<String> splitToList(String s) {
        if (s == null) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(s.trim().split("\\s+")));
    }
}
