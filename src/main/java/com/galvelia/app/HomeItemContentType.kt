/*
 * Maps a list index to its item's content type using the given function.
 */
package com.galvelia.app

class HomeItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
