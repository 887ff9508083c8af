// Stand-in for the Huawei HMS Push Kit SDK (not served by any registry): an incoming push message.
package com.huawei.hms.push

class RemoteMessage(val from: String?, val dataOfMap: Map<String, String>?)
