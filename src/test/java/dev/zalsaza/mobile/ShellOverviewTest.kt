/*
 * Exercises the app shell and the overview screen end to end. Each test launches MainActivity on
 * StubRule's server, acts through visible labels and waits up to 15 s for the resulting text,
 * because health checks, sign-in and pairing finish asynchronously. Server hooks such as failNext,
 * openBrowserPage and the pairing payloads supply the outcomes that each flow reacts to.
 */
package dev.zalsaza.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The shell (tabs, header, alerts, instances dialog) and the overview, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ShellOverviewTest {
    @get:Rule(order = 0)
    val stub = StubRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        compose.waitForText(text, substring, timeout)

    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * Scrolls before clicking so that targets below the first screen can still be tapped.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Types the payload into the QR field and submits it. The valid, invalid and mobile pairing
     * tests all use this helper.
     */
    private fun pair(payload: String) {
        compose.onNodeWithText("Escaneie o QR de pareamento do ZalsaZa").performScrollTo().performTextInput(payload)
        click("Parear com o desktop")
    }

    @Test
    fun healthCheckDrivesHeaderAndBanner() {
        waitFor("Daemon local respondendo.")
        waitFor("Conectado")
        val alert = "Não foi possível alcançar o desktop nem a nuvem."
        assertTrue(gone(alert))
        // The next health request fails with 503, so the manual check below must raise the banner
        // and the error state.
        stub.server.failNext("/api/health", 503)
        click("Executar verificação")
        waitFor(alert)
        waitFor("Erro de conexão")
        // Retrying from the banner finds the desktop again, and the banner goes at OK.
        compose.onNodeWithText("Tentar novamente").performClick()
        compose.waitUntil(15_000) { gone(alert) }
        waitFor("Conectado")
    }

    @Test
    fun instancesDialogOpensFromHeaderAndCloses() {
        compose.onNodeWithText("ZalsaZa").performClick()
        waitFor("Instâncias e diagnóstico")
        compose.onNodeWithText("Fechar").performClick()
        compose.waitUntil(5_000) { gone("Instâncias e diagnóstico") }
    }

    @Test
    fun signsInThroughBrowserAndSignsOut() {
        click("Entrar")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Sign-in opens the browser through an intent. Peeking waits for that intent without
        // removing it from the queue, and the next line takes it.
        compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        // Passes the intent's URI to the server's openBrowserPage, after which the account name is
        // expected on screen.
        stub.server.openBrowserPage(app.nextStartedActivity.data.toString())
        waitFor("Ana Souza")
        click("Sair")
        waitFor("Nenhuma conta conectada")
    }

    @Test
    fun pairingPayloadMakesTailcatDirect() {
        waitFor("Daemon local respondendo.")
        pair(stub.server.pairingPayload())
        // Uses substring because the direct-connection status has more text after this phrase.
        waitFor("Conexão direta ativa", substring = true)
        compose.onNodeWithText("Pareado").assertExists()
    }

    @Test
    fun badPairingPayloadShowsError() {
        pair("não é um QR")
        waitFor("Código de pareamento inválido.")
    }

    @Test
    fun mobilePairingSignsInThroughCloud() {
        pair(stub.server.mobilePairPayload())
        waitFor("Celular pareado com sucesso.")
        waitFor("Ana Souza")
    }

    @Test
    fun syncSourceChoiceReloads() {
        waitFor("Cards ativos")
        click("Somente nuvem")
        // With no signed-in account, choosing cloud only shows the sign-in prompt. Choosing the
        // best-connection option brings the metrics back.
        waitFor("Conecte-se para ver os dados.")
        click("Usa a melhor conexão disponível.")
        waitFor("Cards ativos")
    }

    @Test
    fun metricsAndRecentActivityFromBoard() {
        waitFor("Cards ativos")
        // Two cards outside the terminal column, one running execution on the one workspace.
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("Atividade recente").performScrollTo()
        // The loader names a workspace after its card.
        compose.onNodeWithText("Tela de dispositivos").assertExists()
        compose.onNodeWithText("codingagent", substring = true).assertExists()
    }
}
