/*
 * Summarizes a pipeline by its id and name, with an optional description and its stages, which
 * default to empty.
 */
package dev.zalsaza.mobile.model

data class PipelineSummary(
    val id: String,
    val name: String,
    val description: String? = null,
    val stages: List<PipelineStage> = emptyList(),
)
