package dev.zalsaza.mobile.ui

import dev.zalsaza.mobile.model.ModelOption

/**
 * Lowercasing makes model ordering by name ignore case.
 */
private val ModelNameSortKey: (ModelOption) -> String = { it.name.lowercase() }
