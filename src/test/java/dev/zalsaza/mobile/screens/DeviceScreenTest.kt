/*
 * Tests the Dispositivo tab: listing the desktop's ADB devices and refreshing them, showing a
 * failed device request, and the message shown when only a cloud connection is available. It also
 * covers picking an APK and handing it to the system installer. A custom rule sits between
 * StubRule and the compose rule and sets a system property before the activity starts, but only
 * for the cloud-only test. Robolectric shadows supply the picker's result and capture the
 * installer intent.
 */
package dev.zalsaza.mobile.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.zalsaza.mobile.MainActivity
import dev.zalsaza.mobile.StubRule
import dev.zalsaza.mobile.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DeviceScreenTest {
    @get:Rule(order = 0)
    val stub = StubRule()

    /** For the cloud-only test, no desktop answers on the candidates, so no direct instance is found. */
    @get:Rule(order = 1)
    val noDesktop = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // The property is set before base.evaluate. The compose rule at order 2 runs
                // inside this statement, so the value is in place before the activity launches.
                // Only methods whose names start with cloudOnly get it.
                if (description.methodName.startsWith("cloudOnly")) System.setProperty("zalsaza.local_candidates", "http://127.0.0.1:9")
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsTheDesktopDevicesAndRefreshes() {
        compose.onNodeWithText("Dispositivo").performClick()
        compose.waitForText("emulator-5554 · device")
        compose.onNodeWithText("R58M123 · unauthorized").assertExists()
        // The device map is changed directly on the server. The new serial should only appear
        // after Atualizar asks again.
        stub.server.devices["R9X"] = "device"
        compose.onNodeWithContentDescription("Atualizar").performClick()
        compose.waitForText("R9X · device")
    }

    @Test
    fun aFailedDeviceRequestShowsTheError() {
        compose.onNodeWithText("Dispositivo").performClick()
        compose.waitForText("emulator-5554 · device")
        // The failure is armed after the first list has loaded, so only the refresh request fails.
        stub.server.failNext("/api/android-mirror/devices", 500)
        compose.onNodeWithContentDescription("Atualizar").performClick()
        compose.waitForText("Falha ao listar dispositivos (HTTP 500).")
    }

    @Test
    fun cloudOnlyConnectionGetsTheNeedDirectMessage() {
        compose.onNodeWithText("Dispositivo").performClick()
        // The health check runs after the probe: once its banner is up, the probe has found nothing.
        compose.waitForText("Tentar novamente")
        compose.onNodeWithText("Requer conexão direta (desktop ou Tailcat).").assertExists()
        // No device row may appear, since no direct instance was found.
        compose.onAllNodesWithText("emulator-5554", substring = true).assertCountEquals(0)
    }

    @Test
    fun installsThePickedApk() {
        compose.onNodeWithText("Dispositivo").performClick()
        compose.onNodeWithText("Escolher APK").performScrollTo().performClick()
        val activity = shadowOf(compose.activity)
        // Robolectric records the picker launch instead of showing it. Its intent is answered
        // below with RESULT_OK and a content URI.
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val apk = Uri.parse("content://downloads/app-release.apk")
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(apk))
        // The expected label carries the URI's last path segment, app-release.apk.
        compose.waitForText("APK: app-release.apk")
        compose.onNodeWithText("Instalar").performScrollTo().performClick()
        compose.waitForText("Instalador aberto.")
        // The installer launch is read from the application's shadow. It must be a VIEW of the
        // same URI with the APK MIME type.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(apk, started.data)
        assertEquals("application/vnd.android.package-archive", started.type)
    }
}
