/*
 * Compares two references, treating two nulls as equal and a single null as unequal.
 */
package com.zensarel.KissFM.Appleton;

/**
 * Null-safe equality.
 */
final class EqualityUtils {
    private EqualityUtils() {}

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
