// Stand-in for the Huawei HMS Core SDK (not served by any registry): the stand-in HMS is always
// present, so the check answers 0 (available).
package com.huawei.hms.api

import android.content.Context

class HuaweiApiAvailability private constructor() {
    fun isHuaweiMobileServicesAvailable(context: Context): Int = 0

    companion object {
        private val instance = HuaweiApiAvailability()
        @JvmStatic
        fun getInstance() = instance
    }
}
