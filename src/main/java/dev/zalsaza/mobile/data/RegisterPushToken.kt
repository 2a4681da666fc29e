/*
 * Registers a device push token with the server over HTTP on the IO dispatcher. A blank token or a
 * CLOUD profile fails before any request is made, and the endpoint path depends on whether the
 * target is TAILCAT. Errors come back as a Result failure, while cancellation is rethrown.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.ConnectionTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Registra o token de push no servidor (desktop ou Tailcat).
 * Conexões Cloud não aceitam registro direto e resultam em falha.
 */
internal suspend fun HttpZalsaZaGateway.registerPushToken(token: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // Validation throws inside the try, so a blank token becomes Result.failure rather than
        // escaping to the caller.
        if (token.isBlank()) throw IllegalArgumentException(t(R.string.gw_token_empty))
        if (profile.target == ConnectionTarget.CLOUD) {
            throw IllegalStateException(t(R.string.gw_push_direct))
        }
        // Any target other than TAILCAT posts to the mobile endpoint, since CLOUD was already
        // rejected above.
        val path = if (profile.target == ConnectionTarget.TAILCAT) {
            "/api/tailcat/push-tokens"
        } else {
            "/api/mobile/push-tokens"
        }
        val body = buildJsonObject {
            put("token", JsonPrimitive(token))
            put("platform", JsonPrimitive("android"))
        }
        val request = requestBuilder(path)
            .post(body.toString().toRequestBody(HttpZalsaZaGateway.JSON_MEDIA_TYPE))
            .build()
        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A non-2xx response fails with its status code and at most 200 characters of the
            // body, so a long error page is cut short.
            if (!response.isSuccessful) {
                error("Push registration returned HTTP ${response.code}: ${text.take(200)}")
            }
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
