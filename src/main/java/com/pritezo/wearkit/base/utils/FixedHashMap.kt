package com.pritezo.wearkit.base.utils

/** A HashMap that takes no more than [maxSize] keys; a new key past that is refused. */
class FixedHashMap<K, V>(val maxSize: Int) : HashMap<K, V>() {
    override fun put(key: K, value: V): V? {
        if (!containsKey(key) && size >= maxSize) throw IllegalStateException("FixedHashMap is full ($maxSize)")
        return super.put(key, value)
    }
}
