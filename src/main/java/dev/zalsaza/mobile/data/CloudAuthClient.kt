/*
 * Signs a user in to a cloud service and keeps the resulting account as JSON in a SecureTokenStore
 * under one key. currentAccount reads that key, signOut deletes it, and signIn,
 * completeMobilePairing and refreshAccount overwrite it. signIn opens a browser and polls a status
 * endpoint tied to a random state value. completeMobilePairing instead posts a certificate
 * fingerprint and polls by the pair code the server returns. Network work runs on Dispatchers.IO,
 * and sign-in failures come back as a Result instead of being thrown.
 */
package dev.zalsaza.mobile.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import dev.zalsaza.mobile.model.CloudAccount
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CloudAuthClient(
    private val context: Context,
    private val cloudUrl: String = DEFAULT_CLOUD_URL,
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val tokenStore: SecureTokenStore = SecureTokenStore(context)
) {
    /**
     * ignoreUnknownKeys lets server responses carry extra fields, and encodeDefaults writes
     * default-valued fields into the stored account JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Returns null both when nothing is stored and when the stored JSON no longer decodes as a
     * CloudAccount.
     */
    fun currentAccount(): CloudAccount? {
        val raw = tokenStore.get(ACCOUNT_KEY) ?: return null
        return runCatching { json.decodeFromString<CloudAccount>(raw) }.getOrNull()
    }

    suspend fun signIn(timeoutMs: Long = 120_000): Result<CloudAccount> = withContext(Dispatchers.IO) {
        runCatching {
            // Removing the dashes leaves 32 hex characters, and the same value links the browser
            // page to the status polls below.
            val state = UUID.randomUUID().toString().replace("-", "")
            val authUrl = cloudUrl.trimEnd('/') + "/desktop-auth?state=$state"
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

            // Poll the status endpoint until the browser flow completes or the deadline passes.
            val deadline = System.currentTimeMillis() + timeoutMs
            // The delay runs before each request, so the first poll comes about 1.5 s in. With the
            // default 120 000 ms the loop makes roughly 80 polls, and the last one can land up to
            // 1.5 s past the deadline.
            while (System.currentTimeMillis() < deadline) {
                delay(1500)
                val statusRequest = Request.Builder()
                    .url(cloudUrl.trimEnd('/') + "/api/desktop-auth/status?state=" + state)
                    .get()
                    .build()
                // Non-2xx responses are skipped and polling continues. A 2xx body that cannot be
                // decoded throws, which ends sign-in as a failed Result.
                httpClient.newCall(statusRequest).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body?.string().orEmpty()
                    val status = json.decodeFromString<AuthStatus>(body)
                    if (status.status == "complete" && status.account != null) {
                        // The account is stored before returning, so currentAccount sees it at
                        // once.
                        tokenStore.put(ACCOUNT_KEY, json.encodeToString(status.account))
                        return@runCatching status.account
                    }
                }
            }
            // Reached only when the deadline passes without a complete status; the thrown
            // IllegalStateException becomes the failed Result.
            error("Cloud sign-in timed out")
        }
    }

    suspend fun completeMobilePairing(authPayload: String, timeoutMs: Long = 120_000): Result<CloudAccount> =
        withContext(Dispatchers.IO) {
            runCatching {
            // A name of letters, digits, dots, underscores or dashes, a colon and exactly 64 hex
            // digits matches, and group 1 holds only the hex part. Surrounding whitespace is
            // trimmed first, so a shorter fingerprint fails the require.
            val pin = Regex("^[0-9A-Za-z._-]+:([A-Fa-f0-9]{64})$").matchEntire(authPayload.trim())
            require(pin != null) { "Enter an ZalsaZa pair payload like user:fingerprint" }
            val deadline = System.currentTimeMillis() + timeoutMs
            // The body is built once and resent on every attempt.
            val pendingBody = json.encodeToString(PendingMobilePairRequest(pinnedCertSha256 = pin.groupValues[1]))
            while (System.currentTimeMillis() < deadline) {
                val createRequest = Request.Builder()
                    .url(cloudUrl.trimEnd('/') + AppUrls.PENDING_MOBILE_PAIR_PATH)
                    .header("Accept", "application/json")
                    .post(pendingBody.toRequestBody("application/json".toMediaType()))
                    .build()
                // Each pass creates a fresh pending pairing and checks its status once after 1.5
                // s, so a code that is not complete yet is replaced on the next pass.
                val pending = httpClient.newCall(createRequest).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    json.decodeFromString<PendingMobilePairResponse>(response.body?.string().orEmpty())
                }
                if (pending != null) {
                    delay(1500)
                    // The pair code is appended directly to the pending-pair path.
                    val statusRequest = Request.Builder()
                        .url(cloudUrl.trimEnd('/') + AppUrls.PENDING_MOBILE_PAIR_PATH + pending.pairCode)
                        .get()
                        .build()
                    val status = httpClient.newCall(statusRequest).execute().use { response ->
                        if (!response.isSuccessful) return@use null
                        json.decodeFromString<PendingMobilePairStatusResponse>(response.body?.string().orEmpty())
                    }
                    // Only a complete status that carries a session is accepted, and that session
                    // is the CloudAccount stored.
                    if (status?.status == "complete" && status.session != null) {
                        val account = status.session
                        tokenStore.put(ACCOUNT_KEY, json.encodeToString(account))
                        return@runCatching account
                    }
                }
            }
            error("Cloud pairing timed out")
            }
        }

    fun signOut() {
        tokenStore.remove(ACCOUNT_KEY)
    }

    /**
     * Asks the cloud for the account behind the current token. A rejected token signs the account
     * out (null); any other failure keeps the current account.
     */
    suspend fun refreshAccount(current: CloudAccount): CloudAccount? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(cloudUrl.trimEnd('/') + "/api/desktop-auth/session")
                .header("Authorization", "Bearer ${current.accessToken}")
                .get()
                .build()
            // Only 401 and 403 sign out. Other codes fall through to decoding, and a body that
            // fails to decode is covered by getOrDefault.
            httpClient.newCall(request).execute().use { response ->
                if (response.code == 401 || response.code == 403) {
                    signOut()
                    return@runCatching null
                }
                val status = json.decodeFromString<AuthStatus>(response.body?.string().orEmpty())
                // A response without an account leaves storage untouched and keeps the caller's
                // account.
                val account = status.account ?: return@runCatching current
                tokenStore.put(ACCOUNT_KEY, json.encodeToString(account))
                account
            }
        }.getOrDefault(current)
    }

    /**
     * status has no default, so a body without it fails to decode.
     */
    @Serializable
    private data class AuthStatus(
        val status: String,
        val account: CloudAccount? = null
    )

    private companion object {
        /**
         * As a getter, it reads the setting each time a constructor falls back to the default URL.
         */
        val DEFAULT_CLOUD_URL: String get() = AppUrls.setting("zalsaza.cloud_auth_url", "https://sync-service.example")
        const val ACCOUNT_KEY = "cloud-account"
    }
}
