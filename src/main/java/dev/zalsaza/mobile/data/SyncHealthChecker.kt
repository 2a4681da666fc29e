/*
 * Runs blocking HTTP probes against a desktop daemon on the local network, a paired bridge
 * endpoint, a cloud sync service, a cloud instance listing and two memory-service health routes.
 * It packs every result into one SyncDiagnostics. checkHealth switches to the IO dispatcher and
 * calls the probes one after another, so a slow or dead host adds its full timeout to the total.
 * Only the local-desktop and cloud-sync results reach evaluateHealth, which picks the severity,
 * the active-method label and the optional alert. The probes share one OkHttpClient, and the PC
 * memory probe uses a derived client with longer timeouts. Network and parse failures come back as
 * offline results or an empty list instead of being thrown.
 */
package dev.zalsaza.mobile.data

import android.content.Context
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.CloudInstanceInfo
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.EndpointHealth
import dev.zalsaza.mobile.model.HealthSeverity
import dev.zalsaza.mobile.model.SyncDiagnostics
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Health checker para o Centro de Sincronizacao.
 *
 * Verifica os endpoints locais (Tailcat/Desktop), a nuvem (ZalsaZa Cloud REST),
 * o mem0 (PC e nuvem), lista as instancias cloud da conta e gera alertas quando
 * tokens expiram ou conexoes caem.
 */
class SyncHealthChecker(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build(),
) {
    // OkHttpClient separado, criado sob demanda, com timeouts maiores para o mem0.
    private val mem0Client: OkHttpClient by lazy {
        // newBuilder shares the base client's connection pool and dispatcher and changes only the
        // timeouts to 8 s connect and 20 s read. Because the property is lazy, this client is
        // built on the first checkMem0 call and reused afterwards.
        client.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Only parseToJsonElement is used with this instance, so isLenient is the setting that matters
     * here: it lets the tree parser accept relaxed syntax. Non-JSON bodies still throw and are
     * caught by each caller.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Both values are custom getters, so every access calls AppUrls again. A changed setting
     * therefore applies on the next check without recreating the checker, and each probe reads the
     * current value.
     */
    companion object {
        // Candidatos locais do desktop: loopback, rede local e host do emulador (10.0.2.2)
        val LOCAL_CANDIDATES: List<String> get() = AppUrls.settingList("zalsaza.local_candidates", listOf(
            "http://127.0.0.1:58421",
            "http://10.0.0.251:58421",
            "http://10.0.2.2:58421",
        ))
        // Host cloud do ZalsaZa Cloud REST.
        val DEFAULT_CLOUD_URL: String get() = AppUrls.setting("zalsaza.cloud_sync_url", "https://sync-cloud.example")
    }

    /**
     * Executa todo o health check do centro de sync.
     *
     * @param account conta atual do dispositivo (pode ser null se deslogado)
     * @param directInstance conexao direta configurada (Tailcat)
     */
    suspend fun checkHealth(
        account: CloudAccount?,
        directInstance: ComputeInstance?,
    ): SyncDiagnostics = withContext(Dispatchers.IO) {
        // Taken before any probe runs, so lastChecked marks the start of the check, not the moment
        // the slowest probe finished.
        val now = System.currentTimeMillis()

        // Desktop Local (Tailcat) e ZalsaZa Cloud REST
        val localHealth = checkLocalDesktop(directInstance)
        // The probes run sequentially on the same IO thread. The worst case is the sum of all
        // their timeouts, plus the retry sleeps in checkMem0.
        val cloudHealth = checkCloudSync(account)
        // ZalsaZa Tailcat Bridge (instance direct): GET /api/tailcat/health + token
        val tailcatHealth = checkTailcat(directInstance)
        // mem0 do PC: GET /api/usage/mem0-status (Tailcat ou Desktop Local)
        val mem0Health = checkMem0(directInstance)
        // mem0 na nuvem: GET /api/memory/v1/health + Bearer
        val mem0CloudHealth = checkMem0Cloud(account)
        // Instancias cloud da conta + leases
        val cloudInstances = checkCloudInstances(account)

        // Determina metodo ativo + severidade + alertas
        val (severity, activeMethod, alertTitle, alertMessage) = evaluateHealth(
            localHealth, cloudHealth,
        )

        // The tailcat, mem0, mem0Cloud and cloudInstances values are only reported. Severity and
        // alerts depend solely on localHealth and cloudHealth.
        SyncDiagnostics(
            lastChecked = now,
            localDesktop = localHealth,
            cloudSync = cloudHealth,
            tailcat = tailcatHealth,
            mem0 = mem0Health,
            mem0Cloud = mem0CloudHealth,
            cloudInstances = cloudInstances,
            activeMethod = activeMethod,
            severity = severity,
            alertTitle = alertTitle,
            alertMessage = alertMessage,
        )
    }

    // ── Tailcat Bridge ─────────────────────────────────────────────────────

    /**
     * ZalsaZa Tailcat Bridge: GET `/api/tailcat/health` com Bearer do token
     * emparelhado. Distinto do ping `/api/health` do Desktop Local.
     */
    private fun checkTailcat(directInstance: ComputeInstance?): EndpointHealth {
        // Null when there is no direct instance or it has no bridge endpoint. In that case the
        // unpaired branch below reports the "not paired" text as the endpoint.
        val endpoint = directInstance?.tailcatEndpoint?.trimEnd(*charArrayOf())
        val token = directInstance?.directToken
        // No request is made without both an endpoint and a token. A blank but non-null endpoint
        // is kept as is in the result, because only null falls back to the string resource.
        if (endpoint.isNullOrBlank() || token.isNullOrBlank()) {
            return EndpointHealth(
                name = "Tailcat",
                endpoint = endpoint ?: context.getString(R.string.diag_not_paired),
                isOnline = false,
                message = context.getString(R.string.health_tailcat_unpaired),
                details = context.getString(R.string.health_tailcat_pair_hint),
            )
        }
        // Any exception inside this block lands in the catch below, including an
        // IllegalArgumentException from Request.Builder.url for a malformed endpoint. The method
        // therefore never throws for bad input.
        return try {
            val start = System.currentTimeMillis()
            val request = Request.Builder()
                .url("$endpoint/api/tailcat/health")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()
            // execute returns once headers arrive, so latency covers connect plus time to headers
            // but not the body read. use closes the response on every path, including when a
            // branch throws.
            client.newCall(request).execute().use { resp ->
                val latency = System.currentTimeMillis() - start
                val code = resp.code
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Both 401 and 403 mark an auth error here, whereas checkMem0Cloud flags only
                    // 401. A 500 gives the generic HTTP-error message with isAuthError false.
                    val isAuth = code == 401 || code == 403
                    EndpointHealth(
                        name = "Tailcat",
                        endpoint = endpoint,
                        isOnline = false,
                        statusCode = code,
                        latencyMs = latency,
                        message = if (isAuth) context.getString(R.string.health_token_rejected, code) else context.getString(R.string.health_http_error, code),
                        details = context.getString(R.string.health_direct_refused),
                        isAuthError = isAuth,
                    )
                } else {
                    // O id da instancia vem em data.instance_id, se presente.
                    val data = runCatching {
                        (json.parseToJsonElement(body).jsonObject["data"] as? JsonObject)
                    }.getOrNull()
                    // The id is read only when the body is an object whose data field is an object
                    // with a primitive instance_id. A 200 with an unparseable body still counts as
                    // online and just gets the detail text without an id.
                    val instanceId = (data?.get("instance_id") as? JsonPrimitive)?.contentOrNull
                    EndpointHealth(
                        name = "Tailcat",
                        endpoint = endpoint,
                        isOnline = true,
                        statusCode = code,
                        latencyMs = latency,
                        message = context.getString(R.string.misc_tailcat_online, latency),
                        details = if (instanceId.isNullOrBlank()) context.getString(R.string.health_direct_ok) else context.getString(R.string.health_direct_ok_id, instanceId),
                    )
                }
            }
        } catch (e: Exception) {
            // Reached for DNS failures, connect or read timeouts and refused connections. The
            // exception message, or a refused-connection text when it is null, is passed into the
            // detail string.
            EndpointHealth(
                name = "Tailcat",
                endpoint = endpoint,
                isOnline = false,
                message = context.getString(R.string.misc_tailcat_offline),
                details = context.getString(R.string.health_tailcat_unreachable, e.message ?: context.getString(R.string.health_conn_refused)),
            )
        }
    }

    // ── mem0 do PC (Tailcat / Desktop Local) ───────────────────────────────

    /**
     * mem0 do PC: GET `/api/usage/mem0-status` em cada candidato (Tailcat
     * emparelhado primeiro, depois os locais). O Bearer so vai para o endpoint
     * do Tailcat. `level: green` = saudavel.
     */
    private fun checkMem0(directInstance: ComputeInstance?): EndpointHealth {
        // The token is sent only to the paired endpoint; see isTailcatBase below.
        val token = directInstance?.directToken
        // Order is paired endpoint first, then the configured local candidates. distinct removes
        // exact string duplicates only, so an endpoint equal to a local candidate is probed once,
        // in first position.
        val candidates = (listOfNotNull(directInstance?.tailcatEndpoint) + LOCAL_CANDIDATES).distinct()
        // O primeiro candidato e tentado ate 3 vezes, com espera crescente;
        // os demais, uma vez so.
        var lastError = context.getString(R.string.health_no_direct)
        // Example with no paired endpoint and three local candidates: the first local address gets
        // up to 3 attempts with 1.5 s and 3 s pauses, then the other two get one attempt each.
        // That is at most 5 requests and 4.5 s of sleep before giving up.
        for ((index, baseUrl) in candidates.withIndex()) {
            val base = baseUrl.trimEnd(*charArrayOf())
            // Only the base that equals the paired endpoint carries the Bearer header. Loopback
            // and LAN candidates are always queried without credentials.
            val isTailcatBase = base == directInstance?.tailcatEndpoint?.trimEnd(*charArrayOf())
            val attempts = if (index == 0) 3 else 1
            for (attempt in 0 until attempts) {
                // Thread.sleep blocks the IO thread and does not react to coroutine cancellation,
                // so a cancelled check still waits out the pause. The delay grows linearly:
                // attempt 1 waits 1500 ms, attempt 2 waits 3000 ms.
                if (attempt > 0) Thread.sleep(1500L * attempt) // 1.5s, 3.0s entre tentativas
                // A null outcome means this attempt failed and the loop moves to the next attempt
                // or candidate. A non-null value ends the whole search.
                val outcome: EndpointHealth? = try {
                    val request = Request.Builder()
                        .url("$base/api/usage/mem0-status")
                        .get()
                        .apply {
                            if (isTailcatBase && !token.isNullOrBlank()) {
                                addHeader("Authorization", "Bearer $token")
                            }
                        }
                        .build()
                    mem0Client.newCall(request).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            // A non-2xx response counts as a failed attempt and is retried exactly
                            // like a network error while attempts remain for this candidate.
                            lastError = "HTTP ${resp.code}$base"
                            null
                        } else {
                            // Any 2xx response returns a result even when the level is not green,
                            // so a degraded first candidate stops the search and later candidates
                            // are never tried. If mem0Status throws on a non-object body, the
                            // catch below treats it as a failed attempt.
                            mem0Status(resp, base)
                        }
                    }
                } catch (e: Exception) {
                    // Only the most recent failure is kept. Earlier errors from other candidates
                    // are overwritten and never shown.
                    lastError = e.message ?: context.getString(R.string.health_conn_refused)
                    null
                }
                // Returning from inside both loops skips all remaining attempts and candidates.
                if (outcome != null) return outcome
            }
        }
        // lastError still holds its initial text only when the candidate list is empty, for
        // example if the setting yields no local candidates and nothing is paired.
        return EndpointHealth(
            name = "",
            endpoint = context.getString(R.string.health_mem0_endpoint),
            isOnline = false,
            message = context.getString(R.string.misc_mem0_unavailable),
            details = context.getString(R.string.health_mem0_unreachable, lastError),
        )
    }

    /** Monta o [EndpointHealth] a partir da resposta de `/api/usage/mem0-status`. */
    private fun mem0Status(resp: Response, base: String): EndpointHealth {
        val code = resp.code
        val body = resp.body?.string().orEmpty()
        // Throws for invalid JSON or a non-object root. checkMem0 catches this and counts it as a
        // failed attempt rather than a result.
        val root = json.parseToJsonElement(body).jsonObject
        // Aceita { data: { level, message, components } } ou o objeto direto.
        val payload = root["data"]?.jsonObject ?: root
        // A missing level or a JSON null level becomes "unknown", which is not green and not
        // blank. The probe is then reported as degraded with that word.
        val level = payload["level"]?.jsonPrimitive?.contentOrNull ?: "unknown"
        val message = payload["message"]?.jsonPrimitive?.contentOrNull
        val components = payload["components"]?.jsonObject
        val parts = listOf("", "embeddings", "qdrant")
        // A missing components object, a missing key or a non-boolean value all count as down.
        // Each part therefore needs an explicit true to be shown as up.
        val partOn = parts.map { key ->
            components?.get(key)?.jsonPrimitive?.booleanOrNull ?: false
        }
        // The comparison ignores case, so "GREEN" and "Green" also mark the endpoint online.
        val isGreen = level.equals("green", ignoreCase = true)
        val partsLine = parts.mapIndexed { i, label ->
            "$label ${if (partOn.getOrElse(i) { false }) "" else "down"}"
        }.joinToString("")
        // Since level falls back to "unknown", the else branch is reached only when the server
        // sends a present but blank level. An example is "level": "", where the server message or
        // the unknown-level text becomes the summary.
        val summary = when {
            isGreen -> context.getString(R.string.misc_mem0_connected)
            level.isNotBlank() -> context.getString(R.string.misc_mem0_degraded, level)
            else -> message ?: context.getString(R.string.health_mem0_level_unknown)
        }
        // A blank server message is dropped before joining. If the joined text is still blank, the
        // endpoints string resource wraps partsLine as a fallback.
        val detail = listOfNotNull(
            message?.takeIf { it.isNotBlank() },
            partsLine.takeIf { it.isNotBlank() },
        ).joinToString("").ifBlank { context.getString(R.string.health_mem0_endpoints, partsLine) }
        // isOnline follows the level alone, so a 200 with a yellow level is offline in the
        // diagnostics. No latency is recorded for this probe.
        return EndpointHealth(
            name = "",
            endpoint = "$base/api/usage/mem0-status",
            isOnline = isGreen,
            statusCode = code,
            message = summary,
            details = detail,
        )
    }

    // ── mem0 na nuvem (/api/memory/v1) ─────────────────────────────────────

    /**
     * Sonda o mem0 na nuvem (GET .../api/memory/v1/health) com o Bearer da conta.
     * Distinto do [checkMem0], que consulta o gateway do PC. Sem conta -> nao
     * conectado.
     */
    private fun checkMem0Cloud(account: CloudAccount?): EndpointHealth {
        // The cloud memory route always uses the configured cloud URL. The account supplies only
        // the token, never the host.
        val base = DEFAULT_CLOUD_URL.trimEnd(*charArrayOf())
        val healthUrl = "$base/api/memory/v1/health"
        val token = account?.accessToken
        // Without an access token no request is sent, and the result is simply "no account", not
        // an auth error.
        if (token.isNullOrBlank()) {
            return EndpointHealth(
                name = "mem0 Nuvem",
                endpoint = healthUrl,
                isOnline = false,
                message = context.getString(R.string.misc_mem0_no_account),
                details = context.getString(R.string.health_mem0_link_account),
            )
        }
        return try {
            val request = Request.Builder()
                .url(healthUrl)
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()
            // The timer starts after the request is built, so latency measures only execute up to
            // the response headers.
            val start = System.currentTimeMillis()
            client.newCall(request).execute().use { resp ->
                val latency = System.currentTimeMillis() - start
                val code = resp.code
                val body = resp.body?.string().orEmpty()
                // ok stays null when the body is not a JSON object or the field is missing or not
                // a boolean. Parse errors are swallowed by runCatching and do not reach the outer
                // catch.
                val ok = runCatching {
                    (json.parseToJsonElement(body).jsonObject[""] as? JsonPrimitive)?.booleanOrNull
                }.getOrNull()
                // Both conditions are required. A 200 whose flag is false or absent falls into the
                // else branch and is reported as cloud-down with code 200.
                if (resp.isSuccessful && ok == true) {
                    EndpointHealth(
                        name = "mem0 Nuvem",
                        endpoint = healthUrl,
                        isOnline = true,
                        statusCode = code,
                        latencyMs = latency,
                        message = context.getString(R.string.misc_mem0_cloud_ok, latency),
                        details = context.getString(R.string.health_mem0_cloud_detail),
                    )
                } else {
                    // 401 maps to a missing-scope message, 404 to a missing cloud memory service,
                    // and any other code, including 403 and 200, to the generic down text with the
                    // code.
                    val state = when (code) {
                        401 -> context.getString(R.string.misc_mem0_no_scope)
                        404 -> context.getString(R.string.misc_mem0_cloud_missing)
                        else -> context.getString(R.string.misc_mem0_cloud_down, code)
                    }
                    val hint = when (code) {
                        401 -> context.getString(R.string.health_mem0_scope_detail)
                        404 -> context.getString(R.string.health_mem0_cloud_missing_detail)
                        else -> context.getString(R.string.health_mem0_cloud_unreachable)
                    }
                    // isAuthError is set only for 401. A 403 here is an ordinary failure, unlike
                    // in checkTailcat and checkCloudSync.
                    EndpointHealth(
                        name = "mem0 Nuvem",
                        endpoint = healthUrl,
                        isOnline = false,
                        statusCode = code,
                        latencyMs = latency,
                        message = state,
                        details = hint,
                        isAuthError = code == 401,
                    )
                }
            }
        } catch (e: Exception) {
            // Timeouts, DNS errors and invalid URLs end here. No status code or latency is set, so
            // both keep whatever defaults EndpointHealth declares.
            EndpointHealth(
                name = "mem0 Nuvem",
                endpoint = healthUrl,
                isOnline = false,
                message = context.getString(R.string.misc_mem0_unavailable),
                details = context.getString(R.string.health_mem0_cloud_fail, e.message ?: context.getString(R.string.health_conn_refused)),
            )
        }
    }

    // ── Rota / instancias cloud + leases ───────────────────────────────────

    private fun checkCloudInstances(account: CloudAccount?): List<CloudInstanceInfo> {
        val token = account?.accessToken
        // A missing token, a failed request and an account with no instances all produce the same
        // empty list. The caller cannot tell them apart.
        if (token.isNullOrBlank()) return emptyList()
        return try {
            // Same host and Bearer token as the cloud memory probe, but this call uses the
            // short-timeout client.
            val request = Request.Builder()
                .url(DEFAULT_CLOUD_URL.trimEnd(*charArrayOf()) + "/api/instances")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()
            client.newCall(request).execute().use { resp ->
                parseCloudInstances(resp)
            }
        } catch (e: Exception) {
            // Exceptions thrown while parsing elements also end here, so a single malformed field
            // can empty the whole list.
            emptyList()
        }
    }

    private fun parseCloudInstances(resp: Response): List<CloudInstanceInfo> {
        // Any non-2xx status is treated as "no instances" without reading the body.
        if (!resp.isSuccessful) return emptyList()
        // An empty or invalid body parses to null and returns an empty list. Such a parse failure
        // never reaches the caller's catch.
        val root = runCatching { json.parseToJsonElement(resp.body?.string().orEmpty()) }.getOrNull()
            ?: return emptyList()
        // Accepts a top-level array, an object with a data array or an object with an instances
        // array, in that order. If data exists but is not an array, jsonArray throws and
        // checkCloudInstances returns an empty list.
        val list = when (root) {
            is JsonArray -> root
            is JsonObject -> root["data"]?.jsonArray ?: root["instances"]?.jsonArray
            else -> null
        } ?: return emptyList()
        // One timestamp is shared by all instances, so every lease is judged against the same
        // moment.
        val now = System.currentTimeMillis()
        // Elements that are not objects or carry no instance id are dropped instead of failing the
        // list.
        return list.mapNotNull { element -> cloudInstanceFrom(element, now) }
    }

    /** Monta [CloudInstanceInfo] a partir de um elemento JSON de instancia. */
    private fun cloudInstanceFrom(element: JsonElement, now: Long): CloudInstanceInfo? {
        // Non-object elements yield null, and parseCloudInstances skips them.
        val obj = element as? JsonObject ?: return null
        val leases = obj["leases"] as? JsonArray
        // The total counts every element of the leases array, including non-object entries that
        // can never be active.
        val leaseCount = leases?.size ?: 0
        // Lease ativa: nao encerrada e ainda nao expirada.
        val activeLeases = leases?.count { lease ->
            val fields = lease as? JsonObject ?: return@count false
            // camelCase keys are preferred and snake_case is the fallback. A missing, null or
            // non-positive end time means the lease has not ended.
            val endedAt = fields["endedAt"]?.jsonPrimitive?.longOrNull
                ?: fields["ended_at"]?.jsonPrimitive?.longOrNull
            // A lease with no expiry never expires. Values are compared with
            // System.currentTimeMillis, so they must be epoch milliseconds. Example: {"endedAt":
            // 0, "expiresAt": now + 60000} is active, {"expires_at": now - 1} is inactive, and {}
            // is active.
            val expiresAt = fields["expiresAt"]?.jsonPrimitive?.longOrNull
                ?: fields["expires_at"]?.jsonPrimitive?.longOrNull
                ?: Long.MAX_VALUE
            (endedAt == null || endedAt <= 0L) && expiresAt > now
        } ?: 0
        // 0 stands for "never seen" when neither key is present.
        val lastSeen = obj["lastSeenAt"]?.jsonPrimitive?.longOrNull
            ?: obj["last_seen_at"]?.jsonPrimitive?.longOrNull
            ?: 0L

        // The instance id is the only required field. Without instanceId or instance_id the whole
        // element is discarded, even if it has leases.
        val instanceId = listOf("instanceId", "instance_id").firstNotNullOfOrNull { key ->
            obj[key]?.jsonPrimitive?.contentOrNull
        } ?: return null
        // Missing name and kind fall back to a localized default name and to "cloud".
        val name = listOf("name").firstNotNullOfOrNull { key ->
            obj[key]?.jsonPrimitive?.contentOrNull
        } ?: context.getString(R.string.health_default_instance)
        val kind = listOf("kind").firstNotNullOfOrNull { key ->
            obj[key]?.jsonPrimitive?.contentOrNull
        } ?: "cloud"
        // online is true only for an explicit boolean true.
        val online = obj["online"]?.jsonPrimitive?.booleanOrNull ?: false

        return CloudInstanceInfo(
            instanceId = instanceId,
            name = name,
            kind = kind,
            online = online,
            lastSeenAt = lastSeen,
            totalLeases = leaseCount,
            activeLeases = activeLeases,
        )
    }

    // ── Desktop Local (Tailcat) ────────────────────────────────────────────

    private fun checkLocalDesktop(directInstance: ComputeInstance?): EndpointHealth {
        // Same candidate order and de-duplication as checkMem0, but here each base gets a single
        // attempt and no token is ever sent to /api/health.
        val candidates = (listOfNotNull(directInstance?.tailcatEndpoint) + LOCAL_CANDIDATES).distinct()
        var lastError = context.getString(R.string.health_no_daemon)

        // The first candidate answering 2xx wins. Later candidates are not probed, so latency
        // reflects only that host.
        for (baseUrl in candidates) {
            val start = System.currentTimeMillis()
            try {
                val request = Request.Builder()
                    .url("$baseUrl/api/health")
                    .get()
                    .build()
                // The response is not wrapped in use. Both branches below close it explicitly, and
                // when execute throws there is nothing to close.
                val resp = client.newCall(request).execute()
                val latency = System.currentTimeMillis() - start
                if (resp.isSuccessful) {
                    // resp.code is still read after close. The status line is already parsed, so
                    // only the body becomes unusable.
                    resp.close()
                    return EndpointHealth(
                        name = "Desktop Local",
                        endpoint = baseUrl,
                        isOnline = true,
                        statusCode = resp.code,
                        latencyMs = latency,
                        message = context.getString(R.string.health_local_online, latency),
                        details = context.getString(R.string.health_local_detail),
                    )
                }
                resp.close()
                // Overwritten on each failing candidate, so the final message names only the last
                // host tried.
                lastError = context.getString(R.string.health_http_from, resp.code, baseUrl)
            } catch (e: Exception) {
                // Connection refusals and timeouts on one candidate do not stop the loop; the next
                // candidate is still tried.
                lastError = e.message ?: context.getString(R.string.health_conn_refused)
            }
        }

        // The reported endpoint is the paired endpoint or a fixed loopback address, not
        // necessarily the last candidate that failed.
        return EndpointHealth(
            name = "Desktop Local",
            endpoint = directInstance?.tailcatEndpoint ?: "http://127.0.0.1:58421",
            isOnline = false,
            message = context.getString(R.string.misc_desktop_offline),
            details = context.getString(R.string.health_local_failed, lastError),
        )
    }

    // ── ZalsaZa Cloud REST (Sync) ─────────────────────────────────────────

    private fun checkCloudSync(account: CloudAccount?): EndpointHealth {
        val base = DEFAULT_CLOUD_URL
        val endpoint = "$base/api/sync"
        val token = account?.accessToken

        // Without a token no request is made and isAuthError stays false. evaluateHealth then
        // treats a logged-out state as cloud offline, not as an expired login.
        if (token.isNullOrBlank()) {
            return EndpointHealth(
                name = "ZalsaZa Cloud",
                endpoint = base,
                isOnline = false,
                message = context.getString(R.string.misc_cloud_offline),
                details = context.getString(R.string.health_cloud_no_account),
            )
        }

        return try {
            val start = System.currentTimeMillis()
            val request = Request.Builder()
                .url("$endpoint?limit=1")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()
            // The body is read in full before close so the else branch can show it. It is then cut
            // to its first 150 characters.
            val resp = client.newCall(request).execute()
            val latency = System.currentTimeMillis() - start
            val code = resp.code
            val body = resp.body?.string().orEmpty()
            resp.close()

            // Codes are matched exactly. Only 200 counts as online, so a 204 or any other 2xx
            // reaches the generic HTTP-error branch.
            when (code) {
                200 -> {
                    EndpointHealth(
                        name = "ZalsaZa Cloud",
                        endpoint = base,
                        isOnline = true,
                        statusCode = 200,
                        latencyMs = latency,
                        message = context.getString(R.string.health_cloud_ok, latency),
                        details = context.getString(R.string.health_cloud_ok_detail),
                    )
                }
                // This and the 403 branch are the only results that set isAuthError. They drive
                // scenarios 2 and 5 in evaluateHealth.
                401 -> {
                    EndpointHealth(
                        name = "ZalsaZa Cloud",
                        endpoint = base,
                        isOnline = false,
                        statusCode = 401,
                        latencyMs = latency,
                        message = context.getString(R.string.misc_login_expired),
                        details = context.getString(R.string.health_cloud_401_detail),
                        isAuthError = true,
                    )
                }
                403 -> {
                    EndpointHealth(
                        name = "ZalsaZa Cloud",
                        endpoint = base,
                        isOnline = false,
                        statusCode = 403,
                        latencyMs = latency,
                        message = context.getString(R.string.misc_forbidden),
                        details = context.getString(R.string.health_cloud_403_detail),
                        isAuthError = true,
                    )
                }
                else -> {
                    EndpointHealth(
                        name = "ZalsaZa Cloud",
                        endpoint = base,
                        isOnline = false,
                        statusCode = code,
                        latencyMs = latency,
                        message = context.getString(R.string.misc_http_error, code),
                        details = body.take(150),
                    )
                }
            }
        } catch (e: Exception) {
            // No status code or latency is attached when the request never completes.
            EndpointHealth(
                name = "ZalsaZa Cloud",
                endpoint = base,
                isOnline = false,
                message = context.getString(R.string.misc_unreachable),
                details = context.getString(R.string.health_cloud_contact_failed, e.message ?: context.getString(R.string.health_conn_refused)),
            )
        }
    }

    // ── Avaliacao de saude e alertas ───────────────────────────────────────

    /** Resultado da avaliacao: severidade, metodo ativo e alerta opcional. */
    private data class HealthEvaluation(
        val severity: HealthSeverity,
        val activeMethod: String,
        val alertTitle: String?,
        val alertMessage: String?,
    )

    /**
     * Avalia ambas as conexoes:
     * 1. Local OK + Cloud OK: OK, via Desktop Local
     * 2. Local OK + Token expirado: WARNING, relogar (local usado)
     * 3. Local OK + Cloud indisponivel: OK, via Desktop Local
     * 4. Local offline + Cloud OK: OK, via Relay
     * 5. Local offline + Token expirado: ERROR, desconectado
     * Demais casos: ERROR, desconectado.
     */
    private fun evaluateHealth(
        local: EndpointHealth,
        cloud: EndpointHealth,
    ): HealthEvaluation {
        /**
         * Branches are tested top to bottom and the first match wins. After the three local-online
         * cases every remaining branch has local offline, so the negated checks there always hold.
         * Examples: local online with cloud 500 gives scenario 3, OK. Local offline with cloud 403
         * gives scenario 5, ERROR with the auth alert. Local offline while logged out gives the
         * general ERROR.
         */
        return when {
            // Cenario 1: Local OK + Cloud OK -> Local preferido
            local.isOnline && cloud.isOnline -> {
                // The arguments are positional: severity, active-method label, alert title, alert
                // message. checkHealth destructures them in this same order, so reordering the
                // data-class fields would silently swap values.
                HealthEvaluation(
                    HealthSeverity.OK,
                    context.getString(R.string.health_alert_local_cloud, local.endpoint),
                    null,
                    null,
                )
            }
            // Cenario 2: Local OK + Token expirado -> Cloud emite alerta, usa Local
            local.isOnline && cloud.isAuthError -> {
                // The only WARNING result. The local daemon keeps sync working while the alert
                // asks the user to sign in again.
                HealthEvaluation(
                    HealthSeverity.WARNING,
                    context.getString(R.string.health_alert_local_cloudwarn),
                    context.getString(R.string.health_alert_token_expired),
                    context.getString(R.string.health_alert_token_expired_msg),
                )
            }
            // Cenario 3: Local OK + Cloud indisponivel por outro motivo -> usa Local
            local.isOnline -> {
                // Gives the same result as scenario 1, so the cloud state changes the outcome
                // while local is online only when it is an auth error.
                HealthEvaluation(
                    HealthSeverity.OK,
                    context.getString(R.string.health_alert_local_cloud, local.endpoint),
                    null,
                    null,
                )
            }
            // Cenario 4: Local offline + Cloud OK -> Via Relay
            !local.isOnline && cloud.isOnline -> {
                // The relay label carries no endpoint, unlike the local labels, which embed
                // local.endpoint.
                HealthEvaluation(
                    HealthSeverity.OK,
                    context.getString(R.string.health_alert_relay),
                    null,
                    null,
                )
            }
            // Cenario 5: Local offline + Token expirado -> Desconectado
            !local.isOnline && cloud.isAuthError -> {
                // Reached for both 401 and 403 from checkCloudSync, since both set isAuthError.
                HealthEvaluation(
                    HealthSeverity.ERROR,
                    context.getString(R.string.health_alert_disconnected),
                    context.getString(R.string.health_alert_auth_error),
                    context.getString(R.string.health_alert_auth_error_msg),
                )
            }
            // Alguma outra combinacao (ex: cloud offline, local falha outra razao)
            else -> {
                // Covers local offline combined with a logged-out account, a non-auth HTTP error
                // or an unreachable cloud.
                HealthEvaluation(
                    HealthSeverity.ERROR,
                    context.getString(R.string.health_alert_disconnected),
                    context.getString(R.string.health_alert_general_error),
                    context.getString(R.string.health_alert_general_error_msg),
                )
            }
        }
    }
}
