/*
 * Sort key that orders model options by id, ignoring letter case.
 */
package dev.zalsaza.mobile.ui

import dev.zalsaza.mobile.model.ModelOption

internal val ModelIdSortKey: (ModelOption) -> String = { it.id.lowercase() }
