package com.zenverex.ota.util;

public class MathUtils {
    /** a / b rounded up: 25 and 10 give 3, 0 and 10 give 0. */
    public static int ceilDivide(int a, int b) {
        return (a + b - 1) / b;
    }
}
