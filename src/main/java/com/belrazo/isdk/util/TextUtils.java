package com.belrazo.isdk.util;

/**
 * String checks that need no Android framework.
 */
public final class TextUtils {

    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
