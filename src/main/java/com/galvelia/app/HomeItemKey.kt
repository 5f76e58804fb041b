/*
 * Maps a list index to its item's key using the given function.
 */
package com.galvelia.app

class HomeItemKey<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
