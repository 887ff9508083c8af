// Stand-in for the OPPO HeyTap push SDK (not served by any registry): the registration callback.
package com.heytap.msp.push.callback

fun interface ICallBackResultService {
    fun onRegister(responseCode: Int, registerID: String?)
}
