package dev.zalsaza.mobile.model

/** An agent that an executor offers in chat. */
data class AgentOption(
    val id: String,
    val label: String,
    val description: String? = null,
    val isDefault: Boolean = false,
)
