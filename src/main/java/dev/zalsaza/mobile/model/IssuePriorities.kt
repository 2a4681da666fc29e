/*
 * Maps the four priority strings to a display label and a string resource, matching
 * case-insensitively.
 */
package dev.zalsaza.mobile.model

import dev.zalsaza.mobile.R

/** Valores canônicos de prioridade de Issue e seus rótulos. */
object IssuePriorities {
    const val URGENT = "urgent"
    const val HIGH = "high"
    const val MEDIUM = "medium"
    const val LOW = "low"

    /**
     * Ordered from most to least urgent.
     */
    val ALL = listOf(URGENT, HIGH, MEDIUM, LOW)

    /**
     * Lowercases first, so "HIGH" gives "Alta"; unknown input comes back unchanged.
     */
    fun label(priority: String): String = when (priority.lowercase()) {
        URGENT -> "Urgente"
        HIGH   -> "Alta"
        MEDIUM -> "Média"
        LOW    -> "Baixa"
        else   -> priority
    }

    /**
     * Unknown input falls back to misc_no_labels.
     */
    fun labelRes(priority: String): Int = when (priority.lowercase()) {
        URGENT -> R.string.newcard_priority_urgent
        HIGH   -> R.string.newcard_priority_high
        MEDIUM -> R.string.newcard_priority_medium
        LOW    -> R.string.newcard_priority_low
        else   -> R.string.misc_no_labels
    }
}
