package dev.zalsaza.mobile.data

import android.content.res.Resources
import android.net.Uri
import android.util.Base64
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.ChatEvent
import dev.zalsaza.mobile.model.ChatSendOptions
import dev.zalsaza.mobile.model.ConnectionProfile
import dev.zalsaza.mobile.model.ConnectionTarget
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.ModelOption
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * HTTP client for one connection profile: the desktop daemon, a paired Tailcat bridge or the cloud
 * sync service. Requests carry the profile's token as a bearer; the board and chats are read from
 * the sync records, and changes are pushed as sync operations.
 */
class HttpZalsaZaGateway(
    val profile: ConnectionProfile,
    private val directToken: String?,
    private val resources: Resources,
    val httpClient: OkHttpClient = defaultClient,
) {
    val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** For the long poll and the sockets, which stay open longer than a plain call. */
    val streamClient: OkHttpClient = httpClient.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private val discoveryClient: OkHttpClient = httpClient.newBuilder()
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** A latest record of the sync store. */
    data class SyncRecord(
        val entityType: String,
        val entityId: String,
        val revision: Long,
        val payload: JsonElement,
    )

    /** One change pushed to the sync store. */
    data class SyncOperation(
        val entity: String,
        val entityId: String,
        val op: String,
        val data: JsonElement,
    )

    @Serializable
    data class ApiEnvelope<T>(val data: T)

    @Serializable
    data class RemoteModelOption(val id: String, val name: String, val provider: String? = null)

    fun t(id: Int, vararg args: Any?): String = resources.getString(id, *args)

    fun string(json: JsonObject, key: String): String? = json.string(key)

    fun requestBuilder(path: String): Request.Builder = Request.Builder()
        .url(profile.baseUrl.trimEnd('/') + path)
        .apply { directToken?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") } }

    suspend fun request(path: String): Response = withContext(Dispatchers.IO) {
        httpClient.newCall(requestBuilder(path).get().build()).execute()
    }

    /** Profiles and model lists, which the desktop may take a while to gather. */
    suspend fun requestDiscovery(path: String): Response = withContext(Dispatchers.IO) {
        discoveryClient.newCall(requestBuilder(path).get().build()).execute()
    }

    /** The latest record of every entity the store holds (deleted ones left out). */
    suspend fun latestRecords(): List<SyncRecord> = snapshot("/api/sync/snapshot") { code ->
        if (code == 404) t(R.string.gw_endpoint_old) else t(R.string.gw_snapshot_http, code)
    }

    /** The chat turns and chat commands of one workspace. */
    suspend fun chatRecords(workspaceId: String): List<SyncRecord> =
        snapshot("/api/sync/snapshot?entity_types=chat,chat_command&workspace_id=${Uri.encode(workspaceId)}") { code ->
            t(R.string.gw_workspace_chat, code)
        }

    private suspend fun snapshot(path: String, failure: (Int) -> String): List<SyncRecord> = withContext(Dispatchers.IO) {
        httpClient.newCall(requestBuilder(path).get().build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) error(failure(response.code))
            parseRecords(json.parseToJsonElement(body))
        }
    }

    private fun parseRecords(root: JsonElement): List<SyncRecord> {
        val obj = root.jsonObject
        val records = (obj["data"]?.jsonObject ?: obj)["records"]?.jsonArray ?: JsonArray(emptyList())
        return records.map { element ->
            val record = element.jsonObject
            SyncRecord(
                entityType = record.string("entity_type") ?: error(t(R.string.gw_bad_response)),
                entityId = record.string("entity_id") ?: error(t(R.string.gw_bad_response)),
                revision = record["revision"]?.jsonPrimitive?.longOrNull ?: 0L,
                payload = record["payload"]?.takeIf { it !is JsonNull } ?: JsonObject(emptyMap()),
            )
        }
    }

    suspend fun push(operations: List<SyncOperation>) = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("operations", JsonArray(operations.map { operation ->
                buildJsonObject {
                    put("entity_type", operation.entity)
                    put("entity_id", operation.entityId)
                    put("op", operation.op)
                    put("payload", operation.data)
                }
            }))
        }
        val request = requestBuilder("/api/sync").post(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error(t(R.string.gw_sync_http, response.code))
        }
    }

    suspend fun loadKanban(): Result<KanbanBoard> = KanbanBoardLoader(this).load()

    suspend fun moveIssue(issueId: String, statusId: String): Result<Unit> =
        withContext(Dispatchers.IO) { updateIssueStatus(statusId, issueId) }

    suspend fun sendChatMessage(workspaceId: String, message: String, options: ChatSendOptions): Result<ChatEvent> =
        withContext(Dispatchers.IO) { ChatSendBlock(this@HttpZalsaZaGateway, message, workspaceId, options).run() }

    /** An executor's presets are the configurations of its desktop profile. */
    suspend fun getExecutorPresets(executor: String): Result<List<String>> = executorConfigurations(executor)

    /** The cloud behind a direct profile, when the profile names one and a cloud token. */
    fun cloudFallback(): HttpZalsaZaGateway? {
        if (profile.target == ConnectionTarget.CLOUD) return null
        val url = profile.fallbackBaseUrl ?: return null
        val token = profile.cloudToken ?: return null
        return HttpZalsaZaGateway(ConnectionProfile("ZalsaZa Cloud", ConnectionTarget.CLOUD, url, cloudToken = token), token, resources, httpClient)
    }

    /** The workspace id of a workspace-request reply: data.workspace_id, data.id, or the same at the top. */
    fun extractWorkspaceId(text: String): String? = runCatching {
        val root = json.parseToJsonElement(text).jsonObject
        val data = root["data"] as? JsonObject
        data?.string("workspace_id") ?: data?.string("id") ?: root.string("workspace_id") ?: root.string("id")
    }.getOrNull()

    /** Sync changes as they happen: Tailcat's event socket, or the sync long poll elsewhere. */
    fun events(): Flow<GatewayEvent> = callbackFlow {
        if (profile.target == ConnectionTarget.TAILCAT) observeTailcatSocket(this) else pollSync(this)
    }.flowOn(Dispatchers.IO)

    private suspend fun pollSync(scope: ProducerScope<GatewayEvent>) {
        var cursor = latestRecords().maxOfOrNull { it.revision } ?: 0L
        while (scope.isActive) {
            fetchSyncResponse(cursor).use { response ->
                if (!response.isSuccessful) error(t(R.string.gw_sync_stream))
                parseRecords(json.parseToJsonElement(response.body?.string().orEmpty())).forEach { record ->
                    cursor = maxOf(cursor, record.revision)
                    scope.send(GatewayEvent.SyncReceived(record.entityType, record.entityId, record.revision))
                }
            }
        }
    }

    /**
     * Opens a terminal on the desktop (or through the Tailcat bridge) over a socket: output arrives
     * as base64 frames, and the handle sends input and sizes.
     */
    fun openTerminalSocket(
        workspaceId: String?,
        cols: Int,
        rows: Int,
        onOutput: (String) -> Unit,
        onEnd: (String?) -> Unit,
    ): RemoteTermHandle {
        val base = if (profile.target == ConnectionTarget.TAILCAT) "/api/tailcat/terminal/ws" else "/api/terminal/ws"
        val query = "?cols=$cols&rows=$rows" + (workspaceId?.let { "&workspace_id=${Uri.encode(it)}" } ?: "")
        val socket = streamClient.newWebSocket(requestBuilder(base + query).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                when (frame.string("type")) {
                    "output" -> frame.string("data")?.let {
                        onOutput(String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8))
                    }
                    "exit" -> webSocket.close(1000, null)
                }
            }

            // A close from the server is answered, so onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onEnd(null)

            override fun onFailure(webSocket: WebSocket, failure: Throwable, response: Response?) =
                onEnd(response?.code?.let { t(R.string.gw_http, it) } ?: failure.message)
        })
        return RemoteTermSocketHandle(socket).also { it.resize(cols, rows) }
    }

    companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        private val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}

/** A string field of a JSON object; null when absent or JSON null. */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** Models of several executors, fetched side by side and keyed by the upper-cased executor. */
internal suspend fun CoroutineScope.collectExecutorModels(
    executors: List<String>,
    gateway: HttpZalsaZaGateway,
): LinkedHashMap<String, List<ModelOption>> {
    val pending = executors.map { executor ->
        executor.uppercase() to async(Dispatchers.IO) { gateway.modelsForExecutor(executor).getOrThrow() }
    }
    return pending.associateTo(LinkedHashMap()) { (executor, models) -> executor to models.await() }
}
