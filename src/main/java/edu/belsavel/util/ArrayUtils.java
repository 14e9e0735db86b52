package edu.belsavel.util;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public class ArrayUtils {

    /**
     * The elements of first followed by those of each of rest, in an array of first's component type.
     */
    public static Object[] addArrays(Object[] first, Object[][] rest) {
        // Null arrays in rest count as empty, but first must not be null. For example, lengths 2
        // plus {3, null, 1} give 6.
        int length = first.length;
        for (Object[] a : rest) {
            length += a == null ? 0 : a.length;
        }
        // The result takes first's runtime component type. An element of rest that does not fit
        // that type makes arraycopy throw ArrayStoreException.
        Object[] result = (Object[]) Array.newInstance(first.getClass().getComponentType(), length);
        System.arraycopy(first, 0, result, 0, first.length);
        int at = first.length;
        for (Object[] a : rest) {
            if (a != null) {
                System.arraycopy(a, 0, result, at, a.length);
                at += a.length;
            }
        }
        return result;
    }
}
