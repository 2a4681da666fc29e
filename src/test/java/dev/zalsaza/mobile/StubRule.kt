package dev.zalsaza.mobile

import androidx.test.core.app.ApplicationProvider
import dev.zalsaza.mobile.data.SecureTokenStore
import dev.zalsaza.stub.ZalsaZaStubServer
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in server with its demo board and points the app's address settings at it (the
 * desktop candidates at its desktop port, both cloud URLs at its cloud port); with [signedIn] the
 * stand-in's cloud account is stored as CloudAuthClient stores it, before the activity starts.
 */
class StubRule(private val signedIn: Boolean = false) : ExternalResource() {
    lateinit var server: ZalsaZaStubServer
    val url: String get() = server.url

    override fun before() {
        // A fresh, seeded server per test, so record counts always start from the demo board.
        server = ZalsaZaStubServer().start().seedDemo()
        // These properties must be set before the activity starts, which the rule order in each
        // test guarantees.
        System.setProperty("zalsaza.local_candidates", server.url)
        System.setProperty("zalsaza.cloud_auth_url", server.cloudUrl)
        System.setProperty("zalsaza.cloud_sync_url", server.cloudUrl)
        if (signedIn) {
            // Stored before launch, so the app starts already signed in.
            SecureTokenStore(ApplicationProvider.getApplicationContext()).put("cloud-account", server.account.toString())
        }
    }

    override fun after() {
        server.close()
        // Once the server is closed, the addresses move off it, so a test without this rule never
        // reuses them.
        System.setProperty("zalsaza.local_candidates", "http://127.0.0.1:9")
        System.setProperty("zalsaza.cloud_auth_url", "http://127.0.0.1:9")
        System.setProperty("zalsaza.cloud_sync_url", "http://127.0.0.1:9")
    }
}
