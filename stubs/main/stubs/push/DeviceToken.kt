// Shared by the push SDK stand-ins (stubs/main): the registration token a vendor's push service
// hands to this install, made up once per vendor and kept in private prefs, as a device would.
package stubs.push

import android.content.Context
import java.util.UUID

object DeviceToken {
    fun of(context: Context, vendor: String): String {
        val prefs = context.applicationContext.getSharedPreferences("push_standin_tokens", Context.MODE_PRIVATE)
        prefs.getString(vendor, null)?.let { return it }
        val token = "$vendor-" + UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(vendor, token).commit()
        return token
    }
}
