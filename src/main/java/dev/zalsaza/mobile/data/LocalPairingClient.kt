/*
 * Redeems a QR pairing payload with a local server and turns the reply into a ComputeInstance.
 * claim reads server, invite_id and secret from the payload JSON and posts invite_id and secret to
 * the server's claim path on the IO dispatcher. It then decodes the reply envelope. On success the
 * returned direct token is written to the secure store before the instance is built. Any parse,
 * network or server failure comes back as a failed Result instead of a thrown exception.
 */
package dev.zalsaza.mobile.data

import android.content.Context
import dev.zalsaza.mobile.model.ComputeInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LocalPairingClient(
    private val context: Context,
    private val httpClient: OkHttpClient = OkHttpClient()
) {
    /**
     * ignoreUnknownKeys lets the reply carry fields that these classes do not declare without
     * breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val secureStore = SecureTokenStore(context)

    suspend fun claim(pairingPayload: String, fallbackServerUrl: String): Result<ComputeInstance> = withContext(Dispatchers.IO) {
        runCatching {
            // A payload that is not a JSON object throws here, and runCatching turns that into a
            // failure.
            val payload = json.parseToJsonElement(pairingPayload).jsonObject
            // With no "server" key fallbackServerUrl becomes the base URL, so it must then be a
            // full scheme and host.
            val server = payload["server"]?.jsonPrimitive?.content ?: fallbackServerUrl
            val invite = payload["invite_id"]?.jsonPrimitive?.content
                ?: throw IllegalArgumentException("pairing_payload is missing invite_id")
            val secret = payload["secret"]?.jsonPrimitive?.content
                ?: throw IllegalArgumentException("pairing_payload is missing secret")
            val request = Request.Builder()
                .url("$server/api/local/pairing/claim")
                .post(json.encodeToString(LocalPairingClaimRequest(invite, secret)).toRequestBody(JSON_MEDIA_TYPE.toMediaType()))
                .build()
            // execute() blocks the thread, which is why the call runs inside
            // withContext(Dispatchers.IO); use closes the response on every path.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A non-2xx reply with an empty body yields a message such as "QR pairing
                    // failed with status 404"; otherwise the server's body text becomes the error.
                    error(responseBody.ifBlank { "QR pairing failed with status ${response.code}" })
                }
                val envelope = json.decodeFromString<PairingEnvelope>(responseBody)
                // An HTTP success can still carry success=false or no data, and both cases fail
                // here.
                if (!envelope.success || envelope.data == null) {
                    error(envelope.message ?: "QR pairing did not return connection data")
                }
                val data = envelope.data
                // The same token is kept under a fixed key and under a per-instance key built from
                // ID_PREFIX and the instance id.
                secureStore.put(DIRECT_TOKEN_KEY, data.directToken)
                secureStore.put("${ComputeInstance.ID_PREFIX}${data.instanceId}", data.directToken)
                ComputeInstance(
                    instanceId = data.instanceId,
                    name = data.name,
                    kind = "desktop",
                    transport = ComputeInstance.TRANSPORT_TAILCAT,
                    tailcatEndpoint = data.endpoint.ifBlank { server },
                    tailcatConnectionBlob = null,
                    directToken = data.directToken,
                    cpuMillis = 0,
                    memoryBytes = 0,
                    diskBytes = 0,
                    status = "online",
                    lastSeenAt = System.currentTimeMillis(),
                )
            }
        }
    }

    /**
     * endpoint defaults to null, and with the default Json settings it is left out of the encoded
     * request.
     */
    @Serializable
    private data class LocalPairingClaimRequest(
        val invite_id: String,
        val secret: String,
        val endpoint: String? = null
    )

    @Serializable
    private data class PairingEnvelope(
        val success: Boolean = false,
        val data: PairingData? = null,
        val message: String? = null
    )

    @Serializable
    private data class PairingData(
        val instance_id: String,
        val name: String,
        val endpoint: String,
        val direct_token: String,
        val transport: String = "tailcat"
    ) {
        /**
         * These getters expose the snake_case wire fields under camelCase names.
         */
        val instanceId: String
            get() = instance_id

        val directToken: String
            get() = direct_token
    }

    private companion object {
        const val PREFERENCES = "zalsaza_mobile"
        const val DIRECT_TOKEN_KEY = "tailcat-direct-token"
        const val JSON_MEDIA_TYPE = "application/json; charset=utf-8"
    }
}
