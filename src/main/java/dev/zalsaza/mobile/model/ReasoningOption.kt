/*
 * Pairs an id with a label and a flag marking the default, false unless set.
 */
package dev.zalsaza.mobile.model

data class ReasoningOption(
    val id: String,
    val label: String,
    val isDefault: Boolean = false,
)
