package dev.zalsaza.mobile.data

import java.io.BufferedWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** An interactive on-device shell (`sh`) over pipes. Not a real TTY. */
class LocalShellSession(
    private val scope: CoroutineScope,
    private val onOutput: (String) -> Unit,
    private val onExit: (Int) -> Unit,
) : RemoteTermHandle {
    /**
     * Merging stderr into stdout lets one reader loop deliver all output in order through
     * onOutput.
     */
    private val process: Process = ProcessBuilder("/system/bin/sh")
        .redirectErrorStream(true)
        .start()

    private val stdin: BufferedWriter =
        process.outputStream.bufferedWriter()

    init {
        // Printed locally as a prompt, since without a TTY the shell does not print one itself.
        onOutput("$ ")
        scope.launch(Dispatchers.IO) {
            try {
                val reader = process.inputStream.bufferedReader()
                val buf = CharArray(4096)
                while (true) {
                    val n = reader.read(buf)
                    if (n < 0) break
                    // A read returning zero characters is skipped so empty strings never reach
                    // onOutput.
                    if (n > 0) onOutput(String(buf, 0, n))
                }
            } catch (_: Exception) {
                // stream closed when the process is destroyed
            }
            // Runs after the output stream ends, so onExit is called at most once, after all
            // output.
            runCatching { onExit(process.waitFor()) }
        }
    }

    override fun sendText(text: String) = send(text)

    /** Pipes have no window size. */
    override fun resize(cols: Int, rows: Int) = Unit

    /** Sends raw text to the shell. */
    fun send(text: String) {
        try {
            stdin.write(text); stdin.flush()
        } catch (_: Exception) {
            // process already gone
        }
    }

    override fun close() {
        // Each step is wrapped separately so a failed write still lets close and destroy run.
        runCatching { stdin.write("exit\n") }
        runCatching { stdin.flush() }
        runCatching { stdin.close() }
        runCatching { process.destroy() }
    }
}
