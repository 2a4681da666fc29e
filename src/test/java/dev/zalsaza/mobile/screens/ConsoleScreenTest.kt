/*
 * Drives the Console tab end to end. It opens terminals on the local Android (ADB) target and on a
 * desktop entry, and recovers after the terminal socket is refused once. It also closes the
 * selected session and checks where the selection goes. Each typed command includes `$((6*7))`,
 * and the test waits for the evaluated text. The last test uses VtScreen directly, with no UI. It
 * checks that escape sequences split across writes are kept and that the main screen survives an
 * alternate-screen program.
 */
package dev.zalsaza.mobile.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.zalsaza.mobile.MainActivity
import dev.zalsaza.mobile.StubRule
import dev.zalsaza.mobile.ui.VtScreen
import dev.zalsaza.mobile.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConsoleScreenTest {
    @get:Rule(order = 0)
    val stub = StubRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Types a line into the selected session and sends it; the tests' `$((6*7))` keeps output apart from input. */
    private fun typeLine(line: String) {
        // hasSetTextAction expects exactly one text field on screen; onNode fails if more than one
        // matches.
        compose.onNode(hasSetTextAction()).performTextInput(line)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    @Test
    fun echoInALocalSessionShowsItsOutput() {
        compose.onNodeWithText("Console").performClick()
        compose.onNodeWithText("Android (ADB)").performClick()
        compose.onNodeWithText("Novo terminal").performScrollTo().performClick()
        typeLine("echo local-$((6*7))")
        compose.waitForText("local-42", substring = true)
    }

    @Test
    fun echoInADesktopSessionShowsItsOutput() {
        compose.onNodeWithText("Console").performClick()
        // The local test clicks Android (ADB) without waiting. This desktop entry only appears
        // after loading, so the test waits for it first.
        compose.waitForText("Tela de dispositivos")
        compose.onNodeWithText("Tela de dispositivos").performClick()
        compose.onNodeWithText("Novo terminal").performScrollTo().performClick()
        typeLine("echo remoto-$((6*7))")
        compose.waitForText("remoto-42", substring = true)
    }

    @Test
    fun aRefusedTerminalSocketShowsTheErrorAndReconnects() {
        compose.onNodeWithText("Console").performClick()
        compose.waitForText("Tela de dispositivos")
        compose.onNodeWithText("Tela de dispositivos").performClick()
        // The failure is armed before Novo terminal, so the first /api/terminal/ws request answers
        // 500. It is used up by that request, so the reconnect below gets a working shell.
        stub.server.failNext("/api/terminal/ws", 500)
        compose.onNodeWithText("Novo terminal").performScrollTo().performClick()
        compose.waitForText("Erro: Falha na requisição (HTTP 500).")
        compose.onNodeWithText("Reconectar").performScrollTo().performClick()
        typeLine("echo de-novo-$((6*7))")
        compose.waitForText("de-novo-42", substring = true)
        // Once the reconnected shell answers, no error text may remain anywhere on screen.
        compose.onAllNodesWithText("Erro:", substring = true).assertCountEquals(0)
    }

    @Test
    fun closingTheSelectedSessionMovesTheSelection() {
        compose.onNodeWithText("Console").performClick()
        compose.onNodeWithText("Android (ADB)").performClick()
        compose.onNodeWithText("Novo terminal").performScrollTo().performClick()
        compose.onNodeWithText("Novo terminal").performScrollTo().performClick()
        // Two sessions were opened and are numbered 1 and 2. Selecting 1 and closing it checks
        // that the selection moves to 2.
        compose.onNodeWithText("Android (ADB) 1").performScrollTo().performClick()
        compose.onNodeWithText("Fechar terminal").performScrollTo().performClick()
        compose.onAllNodesWithText("Android (ADB) 1").assertCountEquals(0)
        // The chip and the panel's title: the last remaining session is now the selected one.
        compose.onAllNodesWithText("Android (ADB) 2").assertCountEquals(2)
    }

    @Test
    fun theTerminalScreenKeepsEscapesAcrossChunksAndTheMainScreenAcrossFullscreenPrograms() {
        // Ten columns by four rows is enough for the two short lines checked below.
        val vt = VtScreen(cols = 10, rows = 4)
        fun row(r: Int) = vt.visibleRows()[r].joinToString("") { it.ch.toString() }.trimEnd()
        // The CSI sequence is cut after ESC [, so the parser must keep the partial escape until
        // the next put. 31m colours only b, because 0m resets before the line break.
        vt.put("a\u001B[")
        vt.put("31mb\u001B[0m\r\n$ ")
        assertEquals("ab", row(0))
        // Column 1 holds b, the one character drawn under 31m, and it is expected in 0xFFCC0000.
        assertEquals(Color(0xFFCC0000), vt.visibleRows()[0][1].color)
        // ?1049h switches to the alternate screen, where TUI is written. ?1049l returns to the
        // main screen, which must show its old rows again. The x must land after the "$ " prompt,
        // so the main screen's cursor position is restored too.
        vt.put("\u001B[?1049hTUI")
        vt.put("\u001B[?1049lx")
        assertEquals(listOf("ab", "$ x"), listOf(row(0), row(1)))
    }
}
