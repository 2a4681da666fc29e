/*
 * Checks SyncHealthChecker's severity and diagnostics, LocalPairingClient's invite claims and
 * CloudAuthClient's account refresh against StubRule's server. Accounts are decoded from the
 * server's account JSON, and the expired variant differs only in its access token.
 */
package dev.zalsaza.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.zalsaza.mobile.StubRule
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.HealthSeverity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HealthAndAuthTest {
    @get:Rule
    val stub = StubRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val account get() = Json.decodeFromString<CloudAccount>(stub.server.account.toString())
    private val expired get() = account.copy(accessToken = "expired")

    private fun check(account: CloudAccount?, desktopUp: Boolean = true) = runBlocking {
        // Points the desktop candidates at the address that StubRule.after restores, which these
        // tests treat as the desktop being down. The property stays set for the rest of the test.
        if (!desktopUp) System.setProperty("zalsaza.local_candidates", "http://127.0.0.1:9")
        SyncHealthChecker(context).checkHealth(account, directInstance = null)
    }

    @Test
    fun desktopAndCloudOnlineIsOkWithInstancesAndLeases() {
        val diagnostics = check(account)
        assertEquals(HealthSeverity.OK, diagnostics.severity)
        assertTrue(diagnostics.localDesktop.isOnline && diagnostics.cloudSync.isOnline && diagnostics.mem0.isOnline)
        val instance = diagnostics.cloudInstances.single()
        // One instance, inst1, with two leases, one of them active.
        assertEquals(Triple("inst1", 2, 1), Triple(instance.instanceId, instance.totalLeases, instance.activeLeases))
        assertNull(diagnostics.alertTitle)
    }

    @Test
    fun severityFollowsWhichConnectionsAnswer() {
        // Every desktop-up check comes before the desktop-down ones, because check never points
        // the desktop back at the server.
        assertEquals(HealthSeverity.OK, check(account = null).severity)
        val expiredWithDesktop = check(expired)
        assertEquals(HealthSeverity.WARNING, expiredWithDesktop.severity)
        assertTrue(expiredWithDesktop.cloudSync.isAuthError)
        // With the desktop down and a valid account, the relay method is named as the active one.
        assertEquals(context.getString(dev.zalsaza.mobile.R.string.health_alert_relay), check(account, desktopUp = false).activeMethod)
        assertEquals(context.getString(dev.zalsaza.mobile.R.string.health_alert_auth_error), check(expired, desktopUp = false).alertTitle)
        val nothing = check(account = null, desktopUp = false)
        // With neither connection answering, the result is ERROR with the general alert.
        assertEquals(HealthSeverity.ERROR to context.getString(dev.zalsaza.mobile.R.string.health_alert_general_error), nothing.severity to nothing.alertTitle)
    }

    @Test
    fun pairingClaimsGiveTheDirectInstanceOnceAndRejectsABadPayload() = runBlocking {
        val payload = stub.server.pairingPayload()
        val instance = LocalPairingClient(context).claim(payload, stub.url).getOrThrow()
        assertEquals(stub.url, instance.tailcatEndpoint)
        assertTrue(SyncHealthChecker(context).checkHealth(null, instance).tailcat.isOnline)
        // A second claim of the same invite is refused, so each payload pairs only once.
        assertEquals("Convite inválido ou já usado", LocalPairingClient(context).claim(payload, stub.url).exceptionOrNull()?.message)
        assertTrue(LocalPairingClient(context).claim("{}", stub.url).isFailure)
    }

    @Test
    fun refreshingAnAccountKeepsAValidOneAndDropsARejectedOne() = runBlocking {
        val client = CloudAuthClient(context)
        // A valid account comes back unchanged and becomes the current one. A rejected account
        // yields null and clears the current one.
        assertEquals(account, client.refreshAccount(account))
        assertEquals(account, client.currentAccount())
        assertNull(client.refreshAccount(expired))
        assertNull(client.currentAccount())
        assertTrue(client.completeMobilePairing("sem-formato").isFailure)
    }
}
