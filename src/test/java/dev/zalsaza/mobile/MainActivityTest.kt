/*
 * Launches MainActivity against StubRule's server, opens each bottom-bar tab in turn and saves a
 * PNG of the window for each under target/screens. NATIVE graphics mode makes Robolectric really
 * draw, so rendering the decor view into a bitmap produces pixels.
 */
package dev.zalsaza.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The start: the app against the stand-in, each tab opened and its screen saved under target/screens. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule(order = 0)
    val stub = StubRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsConnectedAndOpensEachSection() {
        compose.waitForText("Conectado", timeoutMillis = 15_000)
        val tabs = listOf("Início", "Kanban", "Atividade", "Console", "Dispositivo")
        tabs.forEachIndexed { index, tab ->
            compose.onAllNodesWithText(tab).onLast().performClick()
            compose.waitForIdle()
            // The header names the section and the bottom bar still holds every tab.
            assertEquals(2, compose.onAllNodesWithText(tab).fetchSemanticsNodes().size)
            compose.onNodeWithText(compose.activity.getString(R.string.app_name_header)).assertExists()
            tabs.forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }
            // File names pair the tab's position with the Section entry at the same index, so the
            // tabs list must follow the enum's order.
            save("${index + 1}-${dev.zalsaza.mobile.ui.Section.entries[index].name.lowercase()}")
        }
    }

    private fun save(name: String) {
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's current size, so the activity must already be laid
        // out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // mkdirs creates the folder relative to the working directory, and a file with the same
        // name is overwritten.
        File("target/screens").apply { mkdirs() }.resolve("$name.png").outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
