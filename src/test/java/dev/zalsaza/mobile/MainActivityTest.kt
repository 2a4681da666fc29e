package dev.zalsaza.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val stub = StubRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsConnectedToTheDesktop() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Conectado").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Kanban").performClick()
    }
}
