// Stand-in for the vivo push SDK (not served by any registry): a notification message.
package com.vivo.push.model

class UPSNotificationMessage(val title: String?, val content: String?, val params: Map<String, String>?)
