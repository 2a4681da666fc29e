/*
 * Reads the gateway's profile list and returns the configuration names for one executor. For a
 * CLOUD profile, or when nothing matches, it returns an empty list rather than a failure.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.ConnectionTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CancellationException

suspend fun HttpZalsaZaGateway.executorConfigurations(executor: String): Result<List<String>> = withContext(Dispatchers.IO) {
    runCatching {
        // Unlike the other gateway calls, CLOUD yields a successful empty list here instead of a
        // failure.
        if (profile.target == ConnectionTarget.CLOUD) return@runCatching emptyList()
        val response = requestDiscovery("/api/profiles")
        if (!response.isSuccessful) {
            response.close()
            error(t(R.string.gw_profiles, response.code))
        }
        val root = json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
        val data = root["data"]?.jsonObject ?: root
        val executors = data["executors"]?.jsonObject ?: return@runCatching emptyList()
        // Executor keys match without regard to case, and the first match wins.
        val entry = executors.entries.firstOrNull { it.key.equals(executor, ignoreCase = true) }?.value?.jsonObject
            ?: return@runCatching emptyList()
        val configurations = entry["configurations"]?.jsonObject ?: entry
        // The result is the config keys minus that one entry. For example,
        // {"DEFAULT":{},"recently_used_models":[]} gives ["DEFAULT"].
        configurations.keys.filterNot { it.equals("recently_used_models", ignoreCase = true) }
    }.onFailure {
        // Cancellation is propagated instead of being wrapped in the result.
        if (it is CancellationException) throw it
    }
}
