/*
 * Adapts an OkHttp WebSocket to RemoteTermHandle, sending terminal input and size changes as small
 * JSON frames.
 */
package dev.zalsaza.mobile.data

import android.util.Base64
import okhttp3.WebSocket

internal class RemoteTermSocketHandle(
    private val socket: WebSocket,
) : RemoteTermHandle {
    override fun sendText(text: String) {
        // Base64 keeps quotes and control characters in the input from breaking the hand-built
        // JSON.
        val b64 = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        socket.send("""{"type":"input","data":"$b64"}""")
    }

    override fun resize(cols: Int, rows: Int) {
        socket.send("""{"type":"resize","cols":$cols,"rows":$rows}""")
    }

    override fun close() {
        // Each step is wrapped separately, so a failed graceful close still reaches cancel.
        runCatching { socket.close(1000, "bye") }
        runCatching { socket.cancel() }
    }
}
