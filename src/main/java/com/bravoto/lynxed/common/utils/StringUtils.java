/*
 * Checks for emptiness without failing on null: null and "" count as empty, but text of only
 * spaces does not.
 */
package com.bravoto.lynxed.common.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
