/*
 * Gives the preset ids offered for each executor and turns a preset id into a display label.
 */
package dev.zalsaza.mobile.model

object KnownPresets {

    val COMMON = listOf("DEFAULT", "PLAN")

    /**
     * Matching ignores case; three executors add REVIEW, and every other executor, including null,
     * gets COMMON.
     */
    fun forExecutor(executor: String?): List<String> =
        when (executor?.uppercase()) {
            "CODEX", "OPENCODE", "CLAUDE_CODE" -> listOf("DEFAULT", "PLAN", "REVIEW")
            else -> COMMON
        }

    /**
     * "DEFAULT" becomes "Default".
     */
    fun label(preset: String): String =
        preset.replace("_", " ")
            .lowercase()
            .replaceFirstChar { it.uppercase() }
}
