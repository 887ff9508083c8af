// Stand-in for the Xiaomi MiPush SDK (not served by any registry): the result of a command such as
// "register" (resultCode 0 = success, the reg id as first argument).
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushCommandMessage(
    val command: String?,
    val commandArguments: List<String>?,
    val resultCode: Long,
    val reason: String?,
) : Serializable
