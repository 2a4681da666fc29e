/*
 * Tests the workspace chat screen, reached through a Kanban card. StubRule signs in, so a stored
 * cloud account exists before the activity starts. Labels are read from the activity's resources,
 * so the checks follow the app's own strings. Each test runs openChat, then drives the input,
 * attach, settings or info controls. It then checks both the screen and what the server recorded,
 * such as chat_command records and chatConfigs.
 */
package dev.zalsaza.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WorkspaceChatScreenTest {
    @get:Rule(order = 0)
    val stub = StubRule(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Chat tests wait up to 20 s, twice the shared helper's default.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitForText(text, substring, 20_000)

    /** As a user does: once connected to the desktop, the Kanban tab, then the card's chat. */
    private fun openChat() {
        waitFor(str(R.string.common_connected))
        compose.onNodeWithText(str(R.string.nav_kanban)).performClick()
        waitFor("Tela de dispositivos")
        // Taps the first Chat button. The wait below confirms that the opened workspace holds the
        // seeded conversation.
        compose.onAllNodesWithText(str(R.string.kanban_chat)).onFirst().performClick()
        waitFor("Encontrei 2 dispositivos.")
    }

    private fun send(message: String) {
        // hasSetTextAction has to match exactly one node, so the chat input must be the only
        // editable field on screen.
        compose.onNode(hasSetTextAction()).performTextInput(message)
        compose.onNodeWithContentDescription(str(R.string.chat_send)).performClick()
    }

    /** Picks a file in the system picker the attach button opens. */
    private fun attach(name: String, bytes: ByteArray) {
        val uri = Uri.parse("content://dev.zalsaza.test/$name")
        // Registers the bytes under this content URI in the shadow resolver, so opening the URI in
        // the app returns them.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        compose.onNodeWithContentDescription(str(R.string.chat_attach)).performClick()
        // Robolectric records the picker launch instead of showing it, and the result is then
        // delivered by hand with the chosen URI.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun sentMessageReachesTheDesktopAndTheReplyShows() {
        openChat()
        send("Olá agente")
        waitFor("Recebido: Olá agente")
        assertTrue(stub.server.records("chat_command").any { it["prompt"]?.jsonPrimitive?.content == "Olá agente" })
    }

    @Test
    fun failedSendRestoresTheDraft() {
        openChat()
        // The desktop post fails, and so does the cloud fallback's queued sync operation.
        stub.server.failNext("/api/mobile/chat", 500)
        stub.server.failNext("/api/sync", 500, method = "POST")
        send("Vai falhar")
        compose.waitUntil(20_000) { shows(hasSetTextAction() and hasText("Vai falhar")) }
        waitFor(str(R.string.gw_sync_http, 500))
        // Exactly one node with the text means it sits only in the input and was not also shown as
        // a sent message.
        assertEquals(1, compose.onAllNodesWithText("Vai falhar").fetchSemanticsNodes().size)
        assertFalse(stub.server.records("chat_command").any { it["prompt"]?.jsonPrimitive?.content == "Vai falhar" })
    }

    @Test
    fun attachedTextFileLandsInTheDraft() {
        openChat()
        attach("notas.txt", "linha do arquivo".toByteArray())
        // The draft gets a header naming the file plus the file's content, which is checked
        // separately below.
        compose.waitUntil(20_000) { shows(hasSetTextAction() and hasText("Anexo: notas.txt", substring = true)) }
        compose.onNode(hasSetTextAction() and hasText("linha do arquivo", substring = true)).assertExists()
    }

    @Test
    fun oversizedAttachmentIsRefused() {
        openChat()
        // Sends 100,001 bytes of the letter a. The app must show its size error and add no
        // attachment header to the draft.
        attach("grande.txt", ByteArray(100_001) { 'a'.code.toByte() })
        waitFor(str(R.string.chat_file_too_big))
        compose.onNode(hasSetTextAction() and hasText("Anexo: grande.txt", substring = true)).assertDoesNotExist()
    }

    @Test
    fun savedModelSettingsReachTheDesktop() {
        openChat()
        compose.onNodeWithContentDescription(str(R.string.chat_settings_desc)).performClick()
        compose.onNodeWithText("o3").performScrollTo().performClick()
        compose.onNodeWithText(str(R.string.chat_perm_supervised)).performScrollTo().performClick()
        compose.onNodeWithText(str(R.string.common_done)).performClick()
        // Saving in the dialog posts the config for workspace w1. Waiting on chatConfigs avoids
        // racing that request.
        compose.waitUntil(20_000) { stub.server.chatConfigs["w1"] != null }
        val saved = stub.server.chatConfigs.getValue("w1")
        // The stored executor is CODEX, and the model id carries the openai/ prefix even though
        // the picker showed only o3.
        assertEquals("CODEX", saved["executor"]?.jsonPrimitive?.content)
        assertEquals("openai/o3", saved["model_id"]?.jsonPrimitive?.content)
        assertEquals("SUPERVISED", saved["permission_policy"]?.jsonPrimitive?.content)
    }

    @Test
    fun infoDialogShowsTheWorkspaceContext() {
        openChat()
        compose.onNodeWithContentDescription(str(R.string.chat_info_desc)).performClick()
        waitFor("feat/dispositivos")
        compose.onNodeWithText("Notas do workspace").assertExists()
        compose.onNodeWithText(str(R.string.common_close)).performClick()
        compose.onNodeWithText("feat/dispositivos").assertDoesNotExist()
    }
}
