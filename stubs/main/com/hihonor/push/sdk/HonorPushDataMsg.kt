// Stand-in for the Honor push SDK (not served by any registry): an incoming data message.
package com.hihonor.push.sdk

class HonorPushDataMsg(val type: Int, val msgId: Long, val data: String?)
