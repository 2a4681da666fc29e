/*
 * Opens the Atividade tab of MainActivity and checks the activity view. It should list cards with
 * their status and priority, the running execution of a workspace, and a failed workspace request
 * with its failure group. StubRule is at order 0, so it wraps the compose rule and is in place
 * before the activity launches.
 */
package dev.zalsaza.mobile.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.zalsaza.mobile.MainActivity
import dev.zalsaza.mobile.StubRule
import dev.zalsaza.mobile.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ActivityScreenTest {
    @get:Rule(order = 0)
    val stub = StubRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsCardsRunningExecutionAndRequestResult() {
        compose.onNodeWithText("Atividade").performClick()
        // The list fills in after the tab opens, so the test waits for the first card title. The
        // assertExists checks that follow then run against loaded content.
        compose.waitForText("Corrigir login")
        compose.onNodeWithText("ZAL-1 · A fazer").assertExists()
        // The card is expected to show its priority as Alta.
        compose.onNodeWithText("Prioridade: Alta").assertExists()
        compose.onNodeWithText("ZAL-3 · Concluído").assertExists()
        // The running execution of workspace w1 (named after its card), and the failed request for ZAL-1.
        compose.onNodeWithText("feat/dispositivos · codingagent").assertExists()
        compose.onNodeWithText("Em execução").assertExists()
        compose.onNodeWithText("ZAL-1 · Corrigir login").assertExists()
        compose.onNodeWithText("Executor indisponível").assertExists()
        compose.onNodeWithText("Falharam").assertExists()
    }
}
