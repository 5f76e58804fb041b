package com.galvelia.app

/**
 * Gives null for every item, whatever is passed in.
 */
class HomeItemNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
