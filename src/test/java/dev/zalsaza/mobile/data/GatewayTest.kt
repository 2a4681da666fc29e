/*
 * Calls HttpZalsaZaGateway directly against StubRule's server, once per connection target. The
 * desktop and tailcat profiles use the server's desktop port, and cloud uses its cloud port with a
 * token. Each test calls the gateway's Result-returning suspend methods, then reads the server's
 * records, failNext hooks or pushed events to check what reached it. Error messages are compared
 * with the app's string resources. Each helper builds a new gateway on every call.
 */
package dev.zalsaza.mobile.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import dev.zalsaza.mobile.StubRule
import dev.zalsaza.mobile.model.ChatSendOptions
import dev.zalsaza.mobile.model.ConnectionProfile
import dev.zalsaza.mobile.model.ConnectionTarget
import dev.zalsaza.mobile.model.IssueCreateOptions
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.WorkspaceCreateOptions
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GatewayTest {
    @get:Rule
    val stub = StubRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server get() = stub.server

    private fun desktop() = HttpZalsaZaGateway(ConnectionProfile("Desktop", ConnectionTarget.DESKTOP, server.url), null, context.resources)
    /**
     * The same direct token goes both in the profile and as the gateway's token argument.
     */
    private fun tailcat() = HttpZalsaZaGateway(
        ConnectionProfile("Cloud Box", ConnectionTarget.TAILCAT, server.url, directToken = "direct-inst1"), "direct-inst1", context.resources,
    )
    /**
     * Defaults to the server's account token. Passing null gives an unauthenticated cloud gateway,
     * which is expected to fail probing with 401.
     */
    private fun cloud(token: String? = server.ACCOUNT_TOKEN) =
        HttpZalsaZaGateway(ConnectionProfile("Cloud", ConnectionTarget.CLOUD, server.cloudUrl, cloudToken = token), token, context.resources)

    /**
     * A minimal summary that reuses the id for every text field, which is enough for
     * requestWorkspace.
     */
    private fun issue(id: String) = IssueSummary(id = id, simpleId = id, title = id, status = "")

    @Test
    fun probesCapabilitiesPerTarget() = runBlocking {
        // Of the two direct profiles, only tailcat reports syncPull.
        assertEquals(false, desktop().probeCapabilities(desktop().profile).getOrThrow().syncPull)
        assertEquals(true, tailcat().probeCapabilities(tailcat().profile).getOrThrow().syncPull)
        val refused = cloud(token = null).probeCapabilities(cloud(token = null).profile)
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("401"))
    }

    @Test
    fun readsWorkspacesIssuesAndChatFromTheSyncRecords() = runBlocking {
        val workspace = desktop().loadWorkspaces().getOrThrow().single()
        assertEquals("w1" to "Executando", workspace.id to workspace.state)
        // Sorted so the check does not depend on the order in which issues arrive.
        assertEquals(listOf("ZAL-1", "ZAL-2", "ZAL-3"), desktop().projectIssues("p1").getOrThrow().map { it.simpleId }.sorted())
        val chat = tailcat().listChat("w1").getOrThrow()
        assertEquals(listOf("Liste os dispositivos", "Encontrei 2 dispositivos."), chat.map { it.message })
    }

    @Test
    fun movesAnIssueDirectlyOrThroughTheSyncStore() = runBlocking {
        desktop().moveIssue("i1", "s-done").getOrThrow()
        assertEquals("s-done", server.record("issue", "i1")!!["status_id"]!!.jsonPrimitive.content)
        // The arguments are status first, then issue id, the reverse of moveIssue.
        cloud().updateIssueStatus("s-doing", "i3").getOrThrow()
        assertEquals("s-doing", server.record("issue", "i3")!!["status_id"]!!.jsonPrimitive.content)
        // An unknown issue id gives the app's missing-issue message rather than an HTTP status.
        assertEquals(context.getString(dev.zalsaza.mobile.R.string.gw_issue_missing), cloud().updateIssueStatus("s-done", "nope").exceptionOrNull()?.message)
        server.failNext("/api/tailcat/issues", 409)
        // Tailcat moves go through /api/tailcat/issues, so failing that path makes the move fail
        // with 409 in its message.
        assertTrue(tailcat().moveIssue("i1", "s-todo").exceptionOrNull()!!.message!!.contains("409"))
    }

    @Test
    fun createsIssuesOnlyOverADirectConnection() = runBlocking {
        val created = desktop().createIssue(IssueCreateOptions("p1", "  Novo card ", tagIds = listOf("t-ui"))).getOrThrow()
        assertEquals("Novo card", server.record("issue", created.id)!!["title"]!!.jsonPrimitive.content)
        assertEquals("s-todo", created.statusId)
        // Exactly one issue_tag link exists for the single tag id passed.
        assertEquals(1, server.records("issue_tag").count { it["issue_id"]?.jsonPrimitive?.content == created.id })
        assertEquals(context.getString(dev.zalsaza.mobile.R.string.gw_title_required), desktop().createIssue(IssueCreateOptions("p1", " ")).exceptionOrNull()?.message)
        assertEquals(context.getString(dev.zalsaza.mobile.R.string.gw_create_direct), cloud().createIssue(IssueCreateOptions("p1", "x")).exceptionOrNull()?.message)
    }

    @Test
    fun requestsAWorkspaceOrQueuesTheRequest() = runBlocking {
        val workspaceId = desktop().requestWorkspace(issue("i1"), WorkspaceCreateOptions(prompt = "Comece")).getOrThrow()!!
        assertEquals("i1", server.records("issue_workspace").single { it["workspace_id"]?.jsonPrimitive?.content == workspaceId }["issue_id"]!!.jsonPrimitive.content)
        // The cloud target returns no workspace id but leaves a workspace_request chat_command for
        // the issue, which is checked next.
        assertNull(cloud().requestWorkspace(issue("i3"), WorkspaceCreateOptions()).getOrThrow())
        assertTrue(server.records("chat_command").any { it["kind"] == JsonPrimitive("workspace_request") && it["issue_id"] == JsonPrimitive("i3") })
    }

    @Test
    fun sendsChatToTheDesktopAndFallsBackToTheCloud() = runBlocking {
        val options = ChatSendOptions()
        desktop().sendChatMessage("w1", "Oi", options).getOrThrow()
        assertTrue(server.records("chat").any { it["summary"] == JsonPrimitive("Recebido: Oi") })
        val withFallback = HttpZalsaZaGateway(
            ConnectionProfile("Desktop", ConnectionTarget.DESKTOP, server.url, fallbackBaseUrl = server.cloudUrl, cloudToken = server.ACCOUNT_TOKEN),
            null, context.resources,
        )
        // The desktop post fails with 502, so the profile's fallbackBaseUrl and cloud token carry
        // the message as a queued chat_command.
        server.failNext("/api/mobile/chat", 502)
        withFallback.sendChatMessage("w1", "Pela nuvem", options).getOrThrow()
        assertTrue(server.records("chat_command").any { it["prompt"] == JsonPrimitive("Pela nuvem") })
        // The failure is set again for a profile with no fallback, where the 502 shows up in the
        // error.
        server.failNext("/api/mobile/chat", 502)
        assertTrue(desktop().sendChatMessage("w1", "Sem nuvem", options).exceptionOrNull()!!.message!!.contains("502"))
        assertEquals(context.getString(dev.zalsaza.mobile.R.string.gw_empty_message), desktop().sendChatMessage("w1", "  ", options).exceptionOrNull()?.message)
    }

    @Test
    fun savesChatConfigAndReadsExecutorDiscovery() = runBlocking {
        // The null and empty-string arguments are left out of the stored config, which holds only
        // executor, model_id and preset.
        tailcat().saveChatConfig("w1", "CODEX", "openai/o3", null, "", null, "PLAN").getOrThrow()
        assertEquals(buildJsonObject { put("executor", "CODEX"); put("model_id", "openai/o3"); put("preset", "PLAN") }, server.chatConfigs["w1"])
        assertTrue(cloud().saveChatConfig("w1", "CODEX", null, null, null, null, null).isFailure)
        // Lowercase codex still returns the desktop's configurations. The cloud target returns an
        // empty list rather than failing.
        assertEquals(listOf("DEFAULT", "PLAN", "REVIEW"), desktop().executorConfigurations("codex").getOrThrow())
        assertEquals(emptyList<String>(), cloud().executorConfigurations("CODEX").getOrThrow())
        val catalog = desktop().listAgentModelsForExecutors(listOf("codex", "CLAUDE_CODE")).getOrThrow()
        // Keys come back upper-cased, in the order the executors were requested.
        assertEquals(listOf("CODEX", "CLAUDE_CODE"), catalog.keys.toList())
        assertEquals(listOf("gpt-5", "o3"), catalog.getValue("CODEX").map { it.id })
        server.failNext("/api/agents/models", 503)
        assertTrue(desktop().modelsForExecutor("CODEX").exceptionOrNull()!!.message!!.contains("503"))
    }

    @Test
    fun listsAdbDevicesOnlyOverADirectConnection() = runBlocking {
        assertEquals(listOf("emulator-5554", "R58M123"), desktop().adbDevices().getOrThrow().map { it.serial })
        assertEquals(context.getString(dev.zalsaza.mobile.R.string.gw_adb_direct), cloud().adbDevices().exceptionOrNull()?.message)
        server.failNext("/api/android-mirror/devices", 500)
        assertTrue(desktop().adbDevices().exceptionOrNull()!!.message!!.contains("500"))
    }

    @Test
    fun registersPushTokensAndSchedulesJobs() = runBlocking {
        tailcat().registerPushToken("fcm-1").getOrThrow()
        assertEquals(listOf("fcm-1"), server.pushTokens.toList())
        assertTrue(cloud().registerPushToken("fcm-2").isFailure)
        // The cloud target can create a scheduled job, and its description is stored on the job
        // record.
        val job = cloud().createScheduledJob("w1", "Rodar testes").getOrThrow()
        assertEquals("Rodar testes", server.record("job", job.id)!!["description"]!!.jsonPrimitive.content)
    }

    @Test
    fun aMalformedRecordFailsTheWholeBoard() = runBlocking {
        assertTrue(desktop().loadKanban().isSuccess)
        // A workspace_context whose sessions field is a string, not a list, makes the whole
        // loadKanban fail, not just this record.
        server.put("workspace_context", "w9", buildJsonObject { put("workspace_id", "w9"); put("sessions", "não é lista") })
        assertTrue(desktop().loadKanban().isFailure)
    }

    @Test
    fun streamsSyncChangesByLongPollAndTailcatSocket() = runBlocking {
        withTimeout(20_000) {
            // Both collectors run on IO threads so they keep waiting while this coroutine makes
            // the changes. The delay gives them time to subscribe.
            val polled = async(Dispatchers.IO) { desktop().events().first() }
            val socket = async(Dispatchers.IO) { tailcat().events().first { it is GatewayEvent.IssueDelta } }
            delay(1_500)
            server.put("tag", "t-new", buildJsonObject { put("project_id", "p1"); put("name", "novo") })
            desktop().moveIssue("i2", "s-done").getOrThrow()
            val change = polled.await() as GatewayEvent.SyncReceived
            assertEquals("tag" to "t-new", change.entityType to change.entityId)
            // The move is the next revision after the tag write. A tag at revision 41 means an
            // IssueDelta at 42.
            assertEquals(GatewayEvent.IssueDelta("i2", "s-done", change.revision + 1), socket.await())
        }
    }

    @Test
    fun aNormalCloseOfTheTailcatSocketEndsTheEvents() = runBlocking {
        val events = async(Dispatchers.IO) { tailcat().events().toList() }
        delay(1_500)
        // Closing the sockets normally completes the flow with no events instead of an error.
        server.closeEventSockets()
        withTimeout(10_000) { assertEquals(emptyList<GatewayEvent>(), events.await()) }
    }
}
