/*
 * Drives the Kanban tab of MainActivity against the demo board that StubRule seeds, then checks
 * both the screen and the server's stored records after each gesture. StubRule runs first (order
 * 0), so its address settings exist before the compose rule (order 1) launches the activity. Every
 * test starts from openBoard, which waits for the connection, opens the tab, and waits until the
 * first card shows and the spinner is gone. Column membership is judged by horizontal position
 * through left.
 */
package dev.zalsaza.mobile

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class KanbanScreenTest {
    @get:Rule(order = 0)
    val stub = StubRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeout, condition)

    /** Unclipped: a card low in a column may be scrolled out of sight. */
    private fun left(text: String) =
        compose.onNode(hasText(text) and !hasAnyAncestor(isDialog())).fetchSemanticsNode().positionInRoot.x

    /** Board load or health check still running: the header's spinner. */
    private fun busy() = compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches only inside an open dialog, so a label that also appears on the board, such as a
     * column name, resolves to the dialog's copy.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Before
    fun openBoard() {
        waitFor { shown("Conectado") }
        compose.onNodeWithText("Kanban").performClick()
        // Waiting for the spinner to go keeps drags and position checks from running while the
        // board is still loading.
        waitFor { shown("Corrigir login") && !busy() }
    }

    /** Long-presses the card and drops it on the left edge of the "Em andamento" column. */
    private fun dragToDoing(title: String) {
        val card = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.center
        val header = compose.onNodeWithText("Em andamento").fetchSemanticsNode().boundsInRoot
        // Each step is one quarter of the path from the card's centre to a point 4 px inside the
        // header's left edge. For example, a card at (100, 600) and a target at (404, 200) give
        // steps of (76, -100).
        val step = (Offset(header.left + 4f, header.center.y) - card) / 4f
        compose.onNodeWithText(title).performTouchInput {
            down(center)
            // Holds the press for one second before any movement, so the gesture starts as a long
            // press.
            advanceEventTime(1_000)
            repeat(4) { moveBy(step); advanceEventTime(50) }
            up()
        }
    }

    @Test
    fun showsTheDemoColumnsAndCards() {
        listOf("A fazer", "Em andamento", "Concluído", "Tela de dispositivos", "Publicar versão", "bug", "Executando")
            .forEach { assertTrue(it, shown(it)) }
        assertTrue(shown("3 cards sincronizados"))
    }

    @Test
    fun longPressDragMovesTheCard() {
        dragToDoing("Corrigir login")
        // Waits on the server record rather than the screen, so the checks below run only after
        // the move was stored.
        waitFor { stub.server.record("issue", "i1")?.get("status_id")?.jsonPrimitive?.content == "s-doing" }
        // The 20 px margin allows for padding: with the column header at x = 400, the card must
        // start at 380 or more.
        assertTrue(left("Corrigir login") >= left("Em andamento") - 20f)
        // No open dialog shows the long press was not also taken as a tap on the card, which opens
        // a dialog in workspaceRequestReachesTheDesktop.
        assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun failedMoveRestoresTheBoard() {
        // The server answers the move with 500, so the card has to return to its first column.
        stub.server.failNext("/api/issues", 500)
        dragToDoing("Corrigir login")
        waitFor { shown("Não foi possível mover ZAL-1", substring = true) }
        assertTrue(left("Corrigir login") < left("Em andamento") - 20f)
        assertEquals("s-todo", stub.server.record("issue", "i1")?.get("status_id")?.jsonPrimitive?.content)
    }

    @Test
    fun createdCardAppearsAndTheWorkspaceDialogFollows() {
        compose.onNodeWithText("Novo card").performClick()
        compose.onNodeWithText("Título").performTextInput("Revisar contrato")
        // Picks the target column inside the creation dialog, scrolling first so the option can be
        // tapped.
        inDialog("Em andamento").performScrollTo().performClick()
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        compose.onNodeWithText("Criar").performClick()
        waitFor { shown("O workspace roda um agente sobre este card.") }
        assertTrue(left("Revisar contrato") >= left("Em andamento") - 20f)
        assertTrue(stub.server.records("issue").any { it["title"]?.jsonPrimitive?.content == "Revisar contrato" })
    }

    @Test
    fun blankTitleIsRefused() {
        compose.onNodeWithText("Novo card").performClick()
        compose.onNodeWithText("Criar").performClick()
        waitFor { shown("Informe um título.") }
        // Still only the three seeded issues, so no issue was created.
        assertEquals(3, stub.server.records("issue").size)
    }

    @Test
    fun workspaceRequestReachesTheDesktop() {
        compose.onNodeWithText("Corrigir login").performClick()
        inDialog("Criar workspace").performClick()
        // The request arrives as a chat_command record of kind workspace_request tied to the
        // card's issue.
        waitFor {
            stub.server.records("chat_command").any {
                it["kind"]?.jsonPrimitive?.content == "workspace_request" && it["issue_id"]?.jsonPrimitive?.content == "i1"
            }
        }
        // The board reloads after the request and shows the new workspace on the card.
        waitFor { compose.onAllNodesWithText("Chat").fetchSemanticsNodes().size == 2 && !busy() }
        assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())
    }
}
