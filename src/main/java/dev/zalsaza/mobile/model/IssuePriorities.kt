package dev.zalsaza.mobile.model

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
     * Matching ignores case; an unknown priority is returned unchanged as its own label.
     */
    fun label(priority: String): String = when (priority.lowercase()) {
        URGENT -> "Urgente"
        HIGH   -> "Alta"
        MEDIUM -> "Média"
        LOW    -> "Baixa"
        else   -> priority
    }

    /**
     * Unknown priorities fall back to the misc_no_labels string rather than failing.
     */
    fun labelRes(priority: String): Int = when (priority.lowercase()) {
        URGENT -> dev.zalsaza.mobile.R.string.newcard_priority_urgent
        HIGH   -> dev.zalsaza.mobile.R.string.newcard_priority_high
        MEDIUM -> dev.zalsaza.mobile.R.string.newcard_priority_medium
        LOW    -> dev.zalsaza.mobile.R.string.newcard_priority_low
        else   -> dev.zalsaza.mobile.R.string.misc_no_labels
    }
}
