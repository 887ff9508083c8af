// Stand-in for the OPPO HeyTap push SDK (not served by any registry): a data message.
package com.heytap.msp.push.mode

class DataMessage(
    val title: String?,
    val content: String?,
    val messageID: String?,
    val taskID: String?,
    val appId: String?,
)
