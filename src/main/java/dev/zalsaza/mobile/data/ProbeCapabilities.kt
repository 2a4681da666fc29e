/*
 * Picks a path from the profile's target, requests it and, on a successful status, returns fixed
 * capabilities; a failing status or any other non-cancellation throwable becomes a failed Result.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.ConnectionProfile
import dev.zalsaza.mobile.model.ConnectionTarget
import dev.zalsaza.mobile.model.GatewayCapabilities

import java.util.concurrent.CancellationException

internal suspend fun HttpZalsaZaGateway.probeCapabilities(profile: ConnectionProfile): Result<GatewayCapabilities> = try {
    val path = when (profile.target) {
        ConnectionTarget.CLOUD -> "/api/cloud-contract"
        ConnectionTarget.TAILCAT -> "/api/tailcat/health"
        ConnectionTarget.DESKTOP -> "/api/health"
    }
    // Only the status is read, so the response is released at once.
    val response = request(path).also { it.close() }
    if (!response.isSuccessful) {
    error(t(R.string.gw_http, response.code))
    }
    // No capability is read from the response: cloud and Tailcat report sync pull and push,
    // desktop push only, all with schema version 1 and no streaming.
    Result.success(if (profile.target == ConnectionTarget.CLOUD || profile.target == ConnectionTarget.TAILCAT) GatewayCapabilities(schemaVersion = 1, streaming = false, syncPull = true, syncPush = true) else GatewayCapabilities(schemaVersion = 1, streaming = false, syncPull = false, syncPush = true))
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    Result.failure(e)
}
