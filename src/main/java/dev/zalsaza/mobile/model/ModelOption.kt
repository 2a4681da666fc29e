/*
 * Describes a selectable model, optionally tied to a provider, an executor and its reasoning
 * options.
 */
package dev.zalsaza.mobile.model

data class ModelOption(
    val id: String,
    val name: String,
    val provider: String? = null,
    val executor: String? = null,
    val reasoningOptions: List<ReasoningOption> = emptyList(),
)
