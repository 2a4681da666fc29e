package dev.zalsaza.mobile.model

/** A model provider that an executor offers. */
data class ProviderOption(
    val id: String,
    val name: String,
)
