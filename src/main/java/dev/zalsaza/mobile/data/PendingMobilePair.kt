package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.model.CloudAccount
import kotlinx.serialization.Serializable

/** Asks the cloud for a pending mobile pairing pinned to the desktop's certificate. */
@Serializable
internal data class PendingMobilePairRequest(val pinnedCertSha256: String)

@Serializable
internal data class PendingMobilePairResponse(val pairCode: String)

/** "pending" until the desktop approves the code; then "complete" with the new session. */
@Serializable
internal data class PendingMobilePairStatusResponse(
    val status: String,
    val session: CloudAccount? = null,
)
