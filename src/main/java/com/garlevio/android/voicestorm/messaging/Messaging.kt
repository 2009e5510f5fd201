package com.garlevio.android.voicestorm.messaging

/**
 * Holds one item. While disabled it keeps what it holds: setting the item is ignored. clear()
 * empties it and enables it again.
 */
class ValueHolder<T> {
    /**
     * Null means empty, so an item that is null counts as no item.
     */
    private var value: T? = null
    private var enabled = true

    @Suppress("UNCHECKED_CAST")
    var item: T
        get() = value as T
        set(item) {
            if (enabled) value = item
        }

    fun hasItem() = value != null

    fun clear() {
        value = null
        enabled = true
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}

/**
 * Values by key. While disabled it keeps its entries: put and clearEntries are ignored. clearAll
 * empties it and enables it again.
 */
class KeyedValueMap<K, V> {
    /**
     * LinkedHashMap keeps insertion order, so values come out in the order their keys were first
     * put.
     */
    private val map = LinkedHashMap<K, V>()
    private var enabled = true

    val values: Collection<V>
        get() = map.values

    fun put(key: K, value: V) {
        if (enabled) map[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun get(key: K): V = map[key] as V

    fun hasEntries() = map.isNotEmpty()

    fun clearEntries() {
        if (enabled) map.clear()
    }

    fun clearAll() {
        map.clear()
        enabled = true
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
