/*
 * Detects HarmonyOS and reads its version by reflection, turning any failure into false or null.
 */
package com.example.danmaku.app.utils

/**
 * 系统类型检测（HarmonyOS / Android）
 */
object SystemDetector {

    /** 华为设备上 com.huawei.system.BuildEx.getOsBrand() 为 "harmony" 时是 HarmonyOS */
    fun isHarmonyOS(): Boolean = try {
        // Catching Throwable covers a missing class or method as well as any linkage error.
        val buildEx = Class.forName("com.huawei.system.BuildEx")
        "harmony".equals(buildEx.getMethod("getOsBrand").invoke(null) as? String, ignoreCase = true)
    } catch (e: Throwable) {
        false
    }

    /** HarmonyOS 版本号（系统属性 hw_sc.build.platform.version），读取不到时为 null */
    fun getHarmonyOSVersion(): String? = try {
        // An empty property value is treated as absent.
        val props = Class.forName("android.os.SystemProperties")
        (props.getMethod("get", String::class.java).invoke(null, "hw_sc.build.platform.version") as? String)
            ?.takeIf { it.isNotEmpty() }
    } catch (e: Throwable) {
        null
    }
}
