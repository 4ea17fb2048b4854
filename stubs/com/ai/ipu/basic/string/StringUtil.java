package com.ai.ipu.basic.string;

/**
 * Stand-in for the maker's basic library string helper, which no registry serves: only the
 * member the cache library calls.
 */
public class StringUtil {

    private StringUtil() {

    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
