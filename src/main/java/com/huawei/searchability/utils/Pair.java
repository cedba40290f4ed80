package com.huawei.searchability.utils;

/**
 * An immutable pair of two values.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class Pair<K, V> {
    /**
     * Fields are final, but the key and value objects themselves may still change.
     */
    private final K key;

    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
