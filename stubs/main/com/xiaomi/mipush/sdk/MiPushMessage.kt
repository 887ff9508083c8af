// Stand-in for the Xiaomi MiPush SDK (not served by any registry): a notification message.
package com.xiaomi.mipush.sdk

class MiPushMessage(val content: String?)
