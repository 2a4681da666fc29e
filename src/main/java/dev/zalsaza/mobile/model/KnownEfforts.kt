/*
 * Maps an executor name to its reasoning effort choices, each labelled for display and with "high"
 * marked as the default.
 */
package dev.zalsaza.mobile.model

object KnownEfforts {

    private val CODEX = listOf("low", "medium", "high", "xhigh")
    private val CLAUDE = listOf("low", "medium", "high", "max")
    private val GENERIC = listOf("low", "medium", "high")

    /**
     * Matching ignores case, and a null or unlisted executor gets the three-level generic list;
     * "codex" yields Low, Medium, High and Extra High, with High as the default.
     */
    fun forExecutor(executor: String?): List<ReasoningOption> =
        when (executor?.uppercase()) {
            "CODEX" -> CODEX
            "CLAUDE_CODE" -> CLAUDE
            "ANTIGRAVITY" -> CLAUDE
            else -> GENERIC
        }.map { id ->
            ReasoningOption(
                id = id,
                label = if (id == "xhigh") "Extra High" else id.replaceFirstChar { it.uppercase() },
                isDefault = id == "high",
            )
        }
}
