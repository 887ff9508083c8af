// Stand-in for the Honor push SDK (not served by any registry): result callback of HonorPushClient.
package com.hihonor.push.sdk

interface HonorPushCallback<T> {
    fun onSuccess(result: T?)
    fun onFailure(errorCode: Int, errorString: String)
}
