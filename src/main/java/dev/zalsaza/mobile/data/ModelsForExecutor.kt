/*
 * Returns the model choices for one executor, each tagged with the executor name in upper case. A
 * cloud profile gets a fixed list of three models with no network call. Any other profile asks the
 * discovery endpoint and maps the decoded envelope's data. Failures become a failed Result, except
 * cancellation, which is rethrown.
 */
package dev.zalsaza.mobile.data

import android.net.Uri
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.HttpZalsaZaGateway.ApiEnvelope
import dev.zalsaza.mobile.data.HttpZalsaZaGateway.RemoteModelOption
import dev.zalsaza.mobile.model.ConnectionTarget
import dev.zalsaza.mobile.model.ModelOption
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

internal suspend fun HttpZalsaZaGateway.modelsForExecutor(executor: String): Result<List<ModelOption>> {
    return runCatching {
        if (profile.target == ConnectionTarget.CLOUD) {
            listOf(
                ModelOption("claude-3-7-sonnet", "Claude 3.7 Sonnet", "anthropic", executor.uppercase()),
                ModelOption("gpt-4o", "GPT-4o", "openai", executor.uppercase()),
                ModelOption("gemini-2.5-pro", "Gemini 2.5 Pro", "google", executor.uppercase()),
            )
        } else {
            // The executor is URL-encoded so that characters such as spaces or & cannot break the
            // query string.
            val response = requestDiscovery("/api/agents/models?executor=${Uri.encode(executor)}")
            if (!response.isSuccessful) {
                // The response is closed before throwing, and the error message carries the HTTP
                // status code.
                response.close()
                throw IllegalStateException(t(R.string.gw_discovery, response.code))
            }
            // A missing body becomes an empty string, which the decoder rejects, so the call fails
            // instead of returning an empty list.
            val body = response.body?.string().orEmpty()
            json.decodeFromString<ApiEnvelope<List<RemoteModelOption>>>(body).data
                .map { model -> ModelOption(model.id, model.name, model.provider, executor.uppercase()) }
        }
    }.onFailure { if (it is CancellationException) throw it }
}
