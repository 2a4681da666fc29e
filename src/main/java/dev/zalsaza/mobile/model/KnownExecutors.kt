/*
 * Lists the executor ids with their display names and derives a label for any executor string.
 */
package dev.zalsaza.mobile.model

object KnownExecutors {

    val ALL: List<Pair<String, String>> = listOf(
        "CODEX" to "Codex",
        "CLAUDE_CODE" to "Claude Code",
        "GEMINI" to "Gemini",
        "OPENCODE" to "OpenCode",
        "ANTIGRAVITY" to "Antigravity",
        "AMP" to "AMP",
        "DROID" to "Droid",
        "QWEN" to "Qwen",
        "CURSOR" to "Cursor",
        "COPILOT" to "Copilot",
    )

    /**
     * The lookup ignores case; an unknown id falls back to replacing underscores with spaces,
     * lowercasing and capitalizing the first letter, so "MY_TOOL" becomes "My tool".
     */
    fun label(executor: String): String =
        ALL.firstOrNull { it.first.equals(executor, ignoreCase = true) }?.second
            ?: executor.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }
}
