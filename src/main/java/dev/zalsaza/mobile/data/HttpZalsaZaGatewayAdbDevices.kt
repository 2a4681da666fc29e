/*
 * Fetches the ADB devices known to the gateway's android-mirror endpoint on the IO dispatcher. Any
 * failure except cancellation is returned as a failed Result instead of being thrown.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.AdbDevice
import dev.zalsaza.mobile.model.ConnectionTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import java.util.concurrent.CancellationException

suspend fun HttpZalsaZaGateway.adbDevices(): Result<List<AdbDevice>> = withContext(Dispatchers.IO) {
    runCatching {
        // check throws IllegalStateException, so a CLOUD profile gets a failed Result before any
        // network call is made.
        check(profile.target != ConnectionTarget.CLOUD) {
            t(R.string.gw_adb_direct)
        }
        val response = request("/api/android-mirror/devices")
        if (!response.isSuccessful) {
            // The body is never read on this path, so the response is closed before error throws.
            response.close()
            error(t(R.string.gw_adb_http, response.code))
        }
        val root = json.parseToJsonElement(response.body?.string().orEmpty())
        // The device list is either wrapped in "data" or sent as a bare array.
        val items = (root as? JsonObject)?.get("data")?.jsonArray ?: root.jsonArray
        items.mapNotNull { item ->
            val obj = item as? JsonObject ?: return@mapNotNull null
            // Entries that are not objects or have no serial are dropped without error, and the
            // serial also serves as the label.
            val serial = obj.string("serial") ?: return@mapNotNull null
            AdbDevice(serial = serial, label = serial, state = obj.string("state") ?: "unknown")
        }
    }.onFailure {
        // Cancellation is propagated instead of being wrapped in the result.
        if (it is CancellationException) throw it
    }
}
