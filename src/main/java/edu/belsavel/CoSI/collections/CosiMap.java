package edu.belsavel.CoSI.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory of the maps used with CoSI.
 */
public class CosiMap {

    /** A new, empty, mutable hash map. */
    public static <K, V> Map<K, V> hashMap() {
        // A plain HashMap. Unlike CosiList, its reads and writes are not tracked.
        return new HashMap<K, V>();
    }
}
