package dev.zalsaza.mobile.data

import android.util.Base64
import okhttp3.WebSocket

internal class RemoteTermSocketHandle(
    private val active: WebSocket,
) : RemoteTermHandle {
    override fun sendText(text: String) {
        // NO_WRAP keeps the base64 on one line so it stays a valid JSON string value.
        val b64 = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        active.send("""{"type":"input","data":"$b64"}""")
    }

    override fun resize(cols: Int, rows: Int) {
        active.send("""{"type":"resize","cols":$cols,"rows":$rows}""")
    }

    override fun close() {
        // Attempts a normal close first, then cancel drops the connection; each is guarded so one
        // failing does not skip the other.
        runCatching { active.close(1000, "bye") }
        runCatching { active.cancel() }
    }
}
