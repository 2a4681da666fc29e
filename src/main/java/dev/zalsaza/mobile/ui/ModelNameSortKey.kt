/*
 * Sort key that orders model options by name, ignoring letter case.
 */
package dev.zalsaza.mobile.ui

import dev.zalsaza.mobile.model.ModelOption

internal val ModelNameSortKey: (ModelOption) -> String = { it.name.lowercase() }
