/*
 * A key function that ignores its item and always returns null.
 */
package com.galvelia.app

class HomeItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
