package com.galvelia.app

import androidx.compose.runtime.MutableState
import com.galvelia.app.data.LocationItem

/**
 * isConnected is fixed at construction, so later connection changes are not seen here.
 */
class SelectLocation(private val loc: LocationItem, private val isConnected: Boolean, private val onConnect: (LocationItem, (Boolean) -> Unit) -> Unit, private val selectedLocation: MutableState<LocationItem>) : () -> Unit {
    override fun invoke() {
        // Picking the location already selected does nothing and never reconnects.
        if (selectedLocation.value != loc) {
            // 1. تحديث الموقع المختار فوراً
            selectedLocation.value = loc
            
            // 2. إذا كان VPN متصل بالفعل، نطلب الاتصال بالموقع الجديد
            if (isConnected) {
                onConnect(loc) { /* لا حاجة لإشعارات هنا */ }
            }
        }
    }
}
