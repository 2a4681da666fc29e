/*
 * Describes one pipeline stage: off by default, with an optional prompt fragment that is empty by
 * default.
 */
package dev.zalsaza.mobile.model

data class PipelineStage(
    val id: String,
    val label: String,
    val defaultEnabled: Boolean = false,
    val promptFragment: String = "",
)
