// Stand-in for the host platform's collection literals.
package org.fenlario.utils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public class CollectionDSL {
    @SafeVarargs
    public static <K, V> Map<K, V> map(Map.Entry<K, V>... entries) {
        Map<K, V> map = new HashMap<>();
        for (Map.Entry<K, V> e : entries) {
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }

    public static <K, V> Map.Entry<K, V> e(K key, V value) {
        return new AbstractMap.SimpleEntry<>(key, value);
    }
}
