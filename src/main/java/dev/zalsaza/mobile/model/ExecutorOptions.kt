/*
 * Describes the choices one executor offers; every list defaults to empty and defaultModel to
 * null.
 */
package dev.zalsaza.mobile.model

data class ExecutorOptions(
    val executor: String,
    val providers: List<ProviderOption> = emptyList(),
    val agents: List<AgentOption> = emptyList(),
    val permissions: List<String> = emptyList(),
    val defaultModel: String? = null,
    val presets: List<String> = emptyList()
)
