/*
 * Fluent HashMap: of creates a map holding one entry, and adds more entries and returns the same
 * map, and immutable wraps it in an unmodifiable view that still shows later changes made through
 * the builder.
 */
package com.valsaro.vvm.application.nms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder class. Build map using this.
 *
 * @param <K> Key class
 * @param <V> Value class
 */
class MapBuilder<K, V> extends HashMap<K, V> {

    public static <K, V> MapBuilder<K, V> of(K key, V value) {
        MapBuilder<K, V> map = new MapBuilder<>();
        map.put(key, value);
        return map;
    }

    /**
     * A duplicate key replaces the earlier value.
     */
    public MapBuilder<K, V> and(K key, V value) {
        this.put(key, value);
        return this;
    }

    public Map<K, V> immutable() {
        return Collections.unmodifiableMap(this);
    }

}
