// Stand-in for the three servers ZalsaZa Mobile talks to, which can't be had here: the ZalsaZa
// desktop daemon (with its local API and ADB/agent discovery), the paired Tailcat bridge
// (/api/tailcat/...) and the cloud sync service. One in-memory store of sync records with revisions
// serves all three; okhttp's MockWebServer does the HTTP and WebSocket serving. The desktop and the
// bridge answer on one port, the cloud on another (it refuses requests without its account token).
// Tests start it in-process; `main` starts it alone on 127.0.0.1:58421 (desktop) and :58422 (cloud).
package dev.zalsaza.stub

import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class ZalsaZaStubServer : Closeable {
    /** One revision of one entity. */
    data class Record(val entityType: String, val entityId: String, val revision: Long, val op: String, val payload: JsonObject)

    private val desktop = MockWebServer()
    private val cloud = MockWebServer()
    private val log = mutableListOf<Record>()
    private val lock = Object()
    private val eventSockets = CopyOnWriteArrayList<WebSocket>()
    private val shells = CopyOnWriteArrayList<Process>()
    private val failures = mutableMapOf<Pair<String?, String>, Int>()
    private val invites = mutableMapOf<String, String>()
    private val directTokens = mutableMapOf<String, String>()
    private val signIns = mutableSetOf<String>()
    private val pendingPairs = mutableMapOf<String, String>()
    private var counter = 3

    val url: String get() = desktop.url("/").toString().trimEnd('/')
    val cloudUrl: String get() = cloud.url("/").toString().trimEnd('/')
    val fingerprint: String = MessageDigest.getInstance("SHA-256").digest("zalsaza-stub".toByteArray()).joinToString("") { "%02x".format(it) }

    /** ADB's device list on the desktop: serial to state. */
    val devices = mutableMapOf("emulator-5554" to "device", "R58M123" to "unauthorized")
    /** Agent models the desktop discovers per executor: id to (name, provider). */
    val models = mutableMapOf(
        "CODEX" to listOf(Triple("gpt-5", "GPT-5", "openai"), Triple("o3", "o3", "openai")),
        "CLAUDE_CODE" to listOf(Triple("sonnet", "Sonnet", "anthropic")),
    )
    /** Executor profiles and their configurations (presets). */
    val profiles = mutableMapOf("CODEX" to listOf("DEFAULT", "PLAN", "REVIEW"), "CLAUDE_CODE" to listOf("DEFAULT", "PLAN"))
    val pushTokens = CopyOnWriteArrayList<String>()
    val chatConfigs = mutableMapOf<String, JsonObject>()

    val ACCOUNT_TOKEN = "cloud-token-1"
    val account: JsonObject = buildJsonObject {
        put("userId", "u1")
        put("displayName", "Ana Souza")
        put("email", "ana@example.com")
        put("accessToken", ACCOUNT_TOKEN)
        put("deviceId", "android-1")
        put("scopes", buildJsonArray { add(JsonPrimitive("sync")); add(JsonPrimitive("memory")) })
        put("expiresAt", 4_102_444_800_000L)
    }

    fun start(port: Int = 0, cloudPort: Int = 0): ZalsaZaStubServer {
        desktop.dispatcher = router(cloud = false)
        cloud.dispatcher = router(cloud = true)
        desktop.start(InetAddress.getByName("127.0.0.1"), port)
        cloud.start(InetAddress.getByName("127.0.0.1"), cloudPort)
        return this
    }

    override fun close() {
        shells.forEach { it.destroy() }
        // A server-side socket has no call to cancel: it is closed as going away.
        eventSockets.forEach { it.close(1001, null) }
        runCatching { desktop.shutdown() }
        runCatching { cloud.shutdown() }
    }

    // ── store ──────────────────────────────────────────────────────────────

    fun put(entityType: String, entityId: String, payload: JsonObject, op: String = "upsert"): Record {
        val record = synchronized(lock) {
            Record(entityType, entityId, (log.lastOrNull()?.revision ?: 0) + 1, op, payload).also {
                log += it
                lock.notifyAll()
            }
        }
        eventSockets.forEach { it.send(eventFrame(record).toString()) }
        return record
    }

    /** The latest payload of an entity; null when it has none or was deleted. */
    fun record(entityType: String, entityId: String): JsonObject? = synchronized(lock) {
        log.lastOrNull { it.entityType == entityType && it.entityId == entityId }?.takeIf { it.op != "delete" }?.payload
    }

    fun records(entityType: String): List<JsonObject> = latest().filter { it.entityType == entityType }.map { it.payload }

    private fun latest(): List<Record> = synchronized(lock) {
        log.associateBy { it.entityType to it.entityId }.values.filter { it.op != "delete" }.sortedBy { it.revision }
    }

    private fun after(revision: Long, limit: Int, waitMs: Long): List<Record> = synchronized(lock) {
        val deadline = System.currentTimeMillis() + waitMs
        var found = log.filter { it.revision > revision }
        while (found.isEmpty() && System.currentTimeMillis() < deadline) {
            lock.wait((deadline - System.currentTimeMillis()).coerceAtLeast(1))
            found = log.filter { it.revision > revision }
        }
        found.take(limit)
    }

    private fun merge(entityType: String, entityId: String, changes: Map<String, JsonElement>): Record? {
        val current = record(entityType, entityId) ?: return null
        return put(entityType, entityId, JsonObject(current + changes))
    }

    // ── hooks for tests ────────────────────────────────────────────────────

    /** The next request whose path starts with [pathPrefix] (and of [method], when given) answers [code]. */
    fun failNext(pathPrefix: String, code: Int, method: String? = null) = synchronized(failures) { failures[method to pathPrefix] = code }

    /** Tests: the desktop ends its event sockets with a normal close. */
    fun closeEventSockets() = eventSockets.forEach { it.close(1000, "bye") }

    /** A fresh desktop invite, as the desktop's pairing QR code carries it. */
    fun pairingPayload(): String {
        val invite = "inv-" + UUID.randomUUID().toString().take(8)
        val secret = UUID.randomUUID().toString()
        synchronized(invites) { invites[invite] = secret }
        return buildJsonObject { put("server", url); put("invite_id", invite); put("secret", secret) }.toString()
    }

    /** What the desktop shows for pairing a phone with the cloud: user and certificate fingerprint. */
    fun mobilePairPayload(): String = "u1:$fingerprint"

    /** Does what the user's browser does on the cloud sign-in page. */
    fun openBrowserPage(pageUrl: String) {
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(pageUrl).build()).execute().close()
    }

    // ── routing ────────────────────────────────────────────────────────────

    private fun router(cloud: Boolean) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl?.encodedPath ?: "/"
            synchronized(failures) {
                failures.keys.firstOrNull { (method, prefix) -> path.startsWith(prefix) && (method == null || method == request.method) }
                    ?.let { return reply(failures.remove(it)!!, error("Falha simulada")) }
            }
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            val validToken = token == null || token == ACCOUNT_TOKEN || token in synchronized(directTokens) { directTokens.keys }
            if (!validToken) return reply(401, error("Token inválido"))
            return runCatching {
                if (cloud) cloudRoute(request, path, token) else desktopRoute(request, path, token)
            }.getOrElse { reply(400, error(it.message ?: "Requisição inválida")) }
        }
    }

    private fun cloudRoute(request: RecordedRequest, path: String, token: String?): MockResponse {
        val query = request.requestUrl!!
        when {
            path == "/desktop-auth" -> {
                synchronized(signIns) { signIns += query.queryParameter("state").orEmpty() }
                return MockResponse().setBody("<html><body>ZalsaZa conectado. Volte ao app.</body></html>")
            }
            path == "/api/desktop-auth/status" -> {
                val done = synchronized(signIns) { query.queryParameter("state") in signIns }
                return ok(buildJsonObject { put("status", if (done) "complete" else "pending"); if (done) put("account", account) })
            }
            path == "/api/mobile-pair/pending/" && request.method == "POST" -> {
                val pinned = body(request).string("pinnedCertSha256").orEmpty()
                val code = "pair-" + UUID.randomUUID().toString().take(8)
                synchronized(pendingPairs) { pendingPairs[code] = pinned }
                return ok(buildJsonObject { put("pairCode", code) })
            }
            path.startsWith("/api/mobile-pair/pending/") -> {
                val pinned = synchronized(pendingPairs) { pendingPairs[path.substringAfterLast('/')] } ?: return reply(404, error("Código desconhecido"))
                // The desktop approves a phone that pinned its own certificate.
                return ok(buildJsonObject {
                    if (pinned.equals(fingerprint, ignoreCase = true)) { put("status", "complete"); put("session", account) } else put("status", "rejected")
                })
            }
        }
        if (token != ACCOUNT_TOKEN) return reply(401, error("Conta necessária"))
        return when {
            path == "/api/desktop-auth/session" -> ok(buildJsonObject { put("status", "complete"); put("account", account) })
            path == "/api/cloud-contract" -> ok(data(buildJsonObject { put("schema_version", 1) }))
            path == "/api/memory/v1/health" -> ok(buildJsonObject { put("ok", true) })
            path == "/api/instances" -> ok(data(JsonArray(latest().filter { it.entityType == "instance" }.map { instance ->
                buildJsonObject {
                    put("instance_id", instance.entityId)
                    put("name", instance.payload.string("name") ?: instance.entityId)
                    put("kind", instance.payload.string("kind") ?: "cloud")
                    put("online", instance.payload.string("status") == "online")
                    put("last_seen_at", System.currentTimeMillis())
                    put("leases", buildJsonArray {
                        add(buildJsonObject { put("id", "lease-1"); put("expires_at", System.currentTimeMillis() + 3_600_000) })
                        add(buildJsonObject { put("id", "lease-0"); put("ended_at", System.currentTimeMillis() - 60_000) })
                    })
                }
            })))
            path.startsWith("/api/sync") -> syncRoute(request, path)
            else -> reply(404, error("Rota desconhecida: $path"))
        }
    }

    private fun desktopRoute(request: RecordedRequest, path: String, token: String?): MockResponse {
        val tailcat = path.startsWith("/api/tailcat/")
        if (tailcat && token !in synchronized(directTokens) { directTokens.keys }) return reply(401, error("Token direto necessário"))
        val route = if (tailcat) "/api/" + path.removePrefix("/api/tailcat/") else path.replace("/api/mobile/", "/api/")
        val method = request.method
        return when {
            route == "/api/health" -> ok(data(buildJsonObject { put("instance_id", token?.let { synchronized(directTokens) { directTokens[it] } } ?: "desktop-stub") }))
            route == "/api/usage/mem0-status" -> ok(data(buildJsonObject {
                put("level", "green")
                put("message", "mem0 ok")
                put("components", buildJsonObject { put("embeddings", true); put("qdrant", true) })
            }))
            route == "/api/local/pairing/claim" -> claim(body(request))
            route.startsWith("/api/sync") -> syncRoute(request, path)
            route == "/api/issues" && method == "POST" -> createIssue(body(request))
            route.startsWith("/api/issues/") && method == "PATCH" -> {
                val id = route.substringAfterLast('/')
                val status = body(request).string("status_id") ?: return reply(400, error("status_id ausente"))
                merge("issue", id, mapOf("status_id" to JsonPrimitive(status))) ?: return reply(404, error("Card não encontrado"))
                ok(data(buildJsonObject { put("id", id); put("status_id", status) }))
            }
            route == "/api/chat" && method == "POST" -> chat(body(request))
            route == "/api/workspace" && method == "POST" -> workspaceRequest(body(request))
            route.startsWith("/api/workspaces/") && route.endsWith("/chat-config") -> {
                val workspaceId = route.removePrefix("/api/workspaces/").removeSuffix("/chat-config")
                val config = body(request)
                synchronized(chatConfigs) { chatConfigs[workspaceId] = config }
                merge("workspace_context", workspaceId, mapOf("chat_config" to config))
                ok(data(config))
            }
            route == "/api/push-tokens" -> {
                pushTokens += body(request).string("token") ?: return reply(400, error("token ausente"))
                ok(data(buildJsonObject { put("registered", true) }))
            }
            route == "/api/profiles" -> ok(data(buildJsonObject {
                put("executors", JsonObject(profiles.mapValues { (_, names) ->
                    buildJsonObject {
                        put("configurations", JsonObject(names.associateWith { JsonObject(emptyMap()) }))
                        put("recently_used_models", JsonArray(emptyList()))
                    }
                }))
            }))
            route == "/api/agents/models" -> {
                val executor = request.requestUrl!!.queryParameter("executor").orEmpty().uppercase()
                ok(data(JsonArray(models[executor].orEmpty().map { (id, name, provider) ->
                    buildJsonObject { put("id", id); put("name", name); put("provider", provider) }
                })))
            }
            route == "/api/android-mirror/devices" -> ok(data(JsonArray(devices.map { (serial, state) ->
                buildJsonObject { put("serial", serial); put("state", state) }
            })))
            route == "/api/events/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { eventSockets += webSocket }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { eventSockets -= webSocket }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { eventSockets -= webSocket }
            })
            route == "/api/terminal/ws" -> MockResponse().withWebSocketUpgrade(ShellSocket())
            else -> reply(404, error("Rota desconhecida: $path"))
        }
    }

    private fun syncRoute(request: RecordedRequest, path: String): MockResponse {
        val query = request.requestUrl!!
        return when {
            path.endsWith("/sync/snapshot") -> {
                val types = query.queryParameter("entity_types")?.split(',')?.toSet()
                val workspace = query.queryParameter("workspace_id")
                ok(page(latest().filter { record ->
                    (types == null || record.entityType in types) && (workspace == null || record.payload.string("workspace_id") == workspace)
                }, metadataOnly = false))
            }
            request.method == "POST" -> {
                body(request)["operations"]?.jsonArray.orEmpty().forEach { element ->
                    val operation = element.jsonObject
                    put(
                        operation.string("entity_type") ?: kotlin.error("entity_type ausente"),
                        operation.string("entity_id") ?: kotlin.error("entity_id ausente"),
                        operation["payload"] as? JsonObject ?: JsonObject(emptyMap()),
                        operation.string("op") ?: "upsert",
                    )
                }
                ok(buildJsonObject { put("latest_revision", synchronized(lock) { log.lastOrNull()?.revision ?: 0 }) })
            }
            else -> {
                val records = after(
                    query.queryParameter("after_revision")?.toLongOrNull() ?: 0,
                    query.queryParameter("limit")?.toIntOrNull() ?: 500,
                    (query.queryParameter("wait_ms")?.toLongOrNull() ?: 0).coerceAtMost(25_000),
                )
                ok(page(records, metadataOnly = query.queryParameter("metadata_only") == "1"))
            }
        }
    }

    private fun page(records: List<Record>, metadataOnly: Boolean) = buildJsonObject {
        put("records", JsonArray(records.map { record ->
            buildJsonObject {
                put("entity_type", record.entityType)
                put("entity_id", record.entityId)
                put("revision", record.revision)
                put("op", record.op)
                if (!metadataOnly) put("payload", record.payload)
            }
        }))
        put("latest_revision", synchronized(lock) { log.lastOrNull()?.revision ?: 0 })
    }

    // ── desktop work ───────────────────────────────────────────────────────

    private fun claim(body: JsonObject): MockResponse {
        val invite = body.string("invite_id").orEmpty()
        val valid = synchronized(invites) { invites[invite] != null && invites.remove(invite) == body.string("secret") }
        if (!valid) return MockResponse().setResponseCode(403).setBody("Convite inválido ou já usado")
        val token = "direct-" + UUID.randomUUID()
        synchronized(directTokens) { directTokens[token] = "desktop-stub" }
        return ok(buildJsonObject {
            put("success", true)
            put("data", buildJsonObject {
                put("instance_id", "desktop-stub")
                put("name", "Desktop do Stub")
                put("endpoint", url)
                put("direct_token", token)
                put("transport", "tailcat")
            })
        })
    }

    private fun createIssue(body: JsonObject): MockResponse {
        val projectId = body.string("project_id") ?: return reply(400, error("project_id ausente"))
        val title = body.string("title")?.takeIf { it.isNotBlank() } ?: return reply(400, error("Título ausente"))
        val statusId = body.string("status_id") ?: latest()
            .filter { it.entityType == "status" && it.payload.string("project_id") == projectId }
            .minByOrNull { it.payload["sort_order"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0 }?.entityId
            ?: return reply(400, error("Projeto sem status"))
        val number = synchronized(lock) { ++counter }
        val id = "i$number"
        put("issue", id, buildJsonObject {
            put("project_id", projectId)
            put("simple_id", "ZAL-$number")
            put("title", title)
            put("status_id", statusId)
            body.string("description")?.let { put("description", it) }
            body.string("priority")?.let { put("priority", it) }
            put("sort_order", number.toDouble())
        })
        body["tag_ids"]?.jsonArray.orEmpty().forEach { tag ->
            val tagId = tag.jsonPrimitive.content
            put("issue_tag", "$id-$tagId", buildJsonObject { put("id", "$id-$tagId"); put("issue_id", id); put("tag_id", tagId) })
        }
        return ok(buildJsonObject {
            put("success", true)
            put("data", buildJsonObject { put("id", id); put("simple_id", "ZAL-$number"); put("project_id", projectId); put("status_id", statusId) })
        })
    }

    /** The desktop hands the message to the workspace's agent; the stand-in agent answers that it got it. */
    private fun chat(body: JsonObject): MockResponse {
        val workspaceId = body.string("workspace_id") ?: return reply(400, error("workspace_id ausente"))
        val prompt = body.string("prompt")?.takeIf { it.isNotBlank() } ?: return reply(400, error("Mensagem vazia"))
        val now = java.time.Instant.now().toString()
        val id = "cmd-" + UUID.randomUUID().toString().take(8)
        put("chat_command", id, JsonObject(body + ("created_at" to JsonPrimitive(now))))
        put("chat", "turn-$id", buildJsonObject {
            put("workspace_id", workspaceId)
            put("prompt", prompt)
            put("summary", "Recebido: $prompt")
            put("created_at", now)
            put("updated_at", now)
        })
        return ok(data(buildJsonObject { put("id", id) }))
    }

    private fun workspaceRequest(body: JsonObject): MockResponse {
        val issueId = body.string("issue_id") ?: return reply(400, error("issue_id ausente"))
        val issue = record("issue", issueId) ?: return reply(404, error("Card não encontrado"))
        put("chat_command", "workspace-request-$issueId-${UUID.randomUUID().toString().take(8)}", body)
        val workspaceId = "w" + synchronized(lock) { ++counter }
        val simpleId = issue.string("simple_id") ?: issueId
        put("workspace", workspaceId, buildJsonObject {
            put("id", workspaceId)
            put("name", simpleId.lowercase())
            put("project_id", issue.string("project_id"))
            put("is_running", true)
        })
        put("issue_workspace", "$issueId-$workspaceId", buildJsonObject {
            put("issue_id", issueId); put("workspace_id", workspaceId); put("project_id", issue.string("project_id"))
        })
        put("workspace_context", workspaceId, buildJsonObject {
            put("workspace_id", workspaceId)
            put("branch", "zalsaza/${simpleId.lowercase()}")
            put("chat_config", buildJsonObject { put("executor", body.string("executor")) })
        })
        put("chat_command", "result-$workspaceId", buildJsonObject {
            put("kind", "workspace_request_result"); put("issue_id", issueId); put("status", "created"); put("workspace_id", workspaceId)
        })
        return ok(data(buildJsonObject { put("workspace_id", workspaceId) }))
    }

    /** A shell on the desktop over pipes: input and output as base64 frames. */
    private inner class ShellSocket : WebSocketListener() {
        private var process: Process? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val shell = ProcessBuilder("/bin/sh", "-i").redirectErrorStream(true).start().also { process = it; shells += it }
            Thread {
                val buffer = ByteArray(4096)
                val input = shell.inputStream
                while (true) {
                    val n = runCatching { input.read(buffer) }.getOrDefault(-1)
                    if (n < 0) break
                    val frame = buildJsonObject { put("type", "output"); put("data", Base64.getEncoder().encodeToString(buffer.copyOf(n))) }
                    webSocket.send(frame.toString())
                }
                webSocket.send(buildJsonObject { put("type", "exit"); put("code", runCatching { shell.waitFor() }.getOrDefault(-1)) }.toString())
                webSocket.close(1000, "exit")
            }.apply { isDaemon = true }.start()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = Json.parseToJsonElement(text).jsonObject
            if (frame.string("type") == "input") {
                val out = process?.outputStream ?: return
                runCatching { out.write(Base64.getDecoder().decode(frame.string("data").orEmpty())); out.flush() }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = Unit
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { process?.destroy(); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { process?.destroy() }
    }

    private fun eventFrame(record: Record): JsonObject = buildJsonObject {
        when (record.entityType) {
            "issue" -> {
                put("type", "issue_updated"); put("issue_id", record.entityId); put("status_id", record.payload.string("status_id"))
            }
            "issue_workspace" -> {
                put("type", "workspace_created"); put("workspace_id", record.payload.string("workspace_id")); put("issue_id", record.payload.string("issue_id"))
            }
            "chat", "chat_command" -> { put("type", "chat_turn"); put("workspace_id", record.payload.string("workspace_id")) }
            else -> { put("type", "sync"); put("entity_type", record.entityType) }
        }
        put("revision", record.revision)
    }

    // ── demo data ──────────────────────────────────────────────────────────

    /** A small board: one project, three columns, three cards, a running workspace with its chat. */
    fun seedDemo(): ZalsaZaStubServer {
        val instanceToken = "direct-inst1"
        synchronized(directTokens) { directTokens[instanceToken] = "inst1" }
        put("project", "p1", obj("name" to "ZalsaZa App", "color" to "#9B8CFF"))
        put("project_rules", "p1", obj("project_id" to "p1", "pre_prompt" to "Siga o guia.", "post_prompt" to "Rode os testes."))
        put("status", "s-todo", obj("project_id" to "p1", "name" to "A fazer", "color" to "#60A5FA", "sort_order" to 0))
        put("status", "s-doing", obj("project_id" to "p1", "name" to "Em andamento", "color" to "#FBBF24", "sort_order" to 1))
        put("status", "s-done", obj("project_id" to "p1", "name" to "Concluído", "color" to "#34D399", "sort_order" to 2, "is_terminal" to true))
        put("tag", "t-bug", obj("id" to "t-bug", "project_id" to "p1", "name" to "bug", "color" to "#EF4444"))
        put("tag", "t-ui", obj("id" to "t-ui", "project_id" to "p1", "name" to "ui", "color" to "#60A5FA"))
        put("issue", "i1", obj("project_id" to "p1", "simple_id" to "ZAL-1", "title" to "Corrigir login", "status_id" to "s-todo",
            "priority" to "high", "sort_order" to 1.0, "description" to "O login falha com token expirado."))
        put("issue", "i2", obj("project_id" to "p1", "simple_id" to "ZAL-2", "title" to "Tela de dispositivos", "status_id" to "s-doing",
            "priority" to "medium", "sort_order" to 2.0, "workspace_id" to "w1"))
        put("issue", "i3", obj("project_id" to "p1", "simple_id" to "ZAL-3", "title" to "Publicar versão", "status_id" to "s-done",
            "priority" to "low", "sort_order" to 3.0))
        put("issue_tag", "it1", obj("id" to "it1", "issue_id" to "i1", "tag_id" to "t-bug"))
        put("workspace", "w1", obj("id" to "w1", "name" to "zal-2-dispositivos", "project_id" to "p1", "is_running" to true))
        put("issue_workspace", "i2-w1", obj("issue_id" to "i2", "workspace_id" to "w1", "project_id" to "p1"))
        put("workspace_context", "w1", Json.parseToJsonElement(
            """{"workspace_id":"w1","branch":"feat/dispositivos","notes":"Notas do workspace",
            "sessions":[{"id":"sess1","name":"Sessão 1","executor":"CODEX","agent_working_dir":"/repo"}],
            "executions":[{"id":"ex1","session_id":"sess1","run_reason":"codingagent","status":"running","started_at":"2026-12-01T10:00:00Z"}],
            "repositories":[{"id":"r1","name":"zalsaza","display_name":"ZalsaZa","target_branch":"main"}],
            "chat_config":{"executor":"CODEX"}}""",
        ).jsonObject)
        put("chat", "turn1", obj("workspace_id" to "w1", "prompt" to "Liste os dispositivos", "summary" to "Encontrei 2 dispositivos.",
            "created_at" to "2026-12-01T10:01:00Z", "updated_at" to "2026-12-01T10:02:00Z"))
        put("pipeline", "pl1", Json.parseToJsonElement(
            """{"name":"Padrão completo","stages":[{"id":"st-plan","label":"Planejar","default_enabled":true,"prompt_fragment":"Planeje antes."},
            {"id":"st-test","label":"Testar"}]}""",
        ).jsonObject)
        put("executor_options", "CODEX", Json.parseToJsonElement(
            """{"executor":"CODEX","models":[{"id":"gpt-5","name":"GPT-5","provider":"openai"},{"id":"o3","name":"o3","provider":"openai"}],
            "agents":[{"id":"a1","label":"Revisor","is_default":true}],"permissions":["AUTO","SUPERVISED"],"presets":["DEFAULT","PLAN"]}""",
        ).jsonObject)
        put("chat_command", "wr1", obj("kind" to "workspace_request_result", "issue_id" to "i1", "status" to "error", "message" to "Executor indisponível"))
        put("instance", "inst1", obj("instance_id" to "inst1", "name" to "Cloud Box", "kind" to "cloud", "transport" to "tailcat",
            "tailcat_endpoint" to url, "direct_token" to instanceToken, "status" to "online"))
        return this
    }

    private fun obj(vararg fields: Pair<String, Any>) = JsonObject(fields.associate { (key, value) ->
        key to when (value) {
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonNull
        }
    })

    private fun body(request: RecordedRequest): JsonObject =
        request.body.readUtf8().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())

    private fun data(value: JsonElement) = buildJsonObject { put("success", true); put("data", value) }
    private fun error(message: String) = buildJsonObject { put("success", false); put("message", message) }
    private fun ok(json: JsonObject) = reply(200, json)
    private fun reply(code: Int, json: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())
}

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** Starts the stand-in alone: `main [desktopPort] [cloudPort]` (58421 and 58422 by default). */
fun main(args: Array<String>) {
    val server = ZalsaZaStubServer().start(args.getOrNull(0)?.toInt() ?: 58421, args.getOrNull(1)?.toInt() ?: 58422).seedDemo()
    println("Desktop and Tailcat stand-in: ${server.url}")
    println("Cloud stand-in: ${server.cloudUrl}")
    println("Pairing payload: ${server.pairingPayload()}")
    println("Mobile pairing payload: ${server.mobilePairPayload()}")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    Thread.currentThread().join()
}
