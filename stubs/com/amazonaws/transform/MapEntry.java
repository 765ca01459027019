// Stand-in for the AWS SDK's com.amazonaws.transform.MapEntry (not served here): a plain mutable map entry.
package com.amazonaws.transform;

import java.util.Map;

public class MapEntry<K, V> implements Map.Entry<K, V> {
    private K key;
    private V value;

    @Override
    public K getKey() {
        return key;
    }

    public K setKey(K key) {
        this.key = key;
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        this.value = value;
        return value;
    }
}
