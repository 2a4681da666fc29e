package dev.zalsaza.mobile.data

/** Handle to a remote terminal session: resize it, feed it input, close it. */
interface RemoteTermHandle {
    /**
     * Sizes are given in columns and rows.
     */
    fun resize(cols: Int, rows: Int)
    fun sendText(text: String)
    fun close()
}
