/*
 * A named tag within one project; its color defaults to a fixed hex string.
 */
package dev.zalsaza.mobile.model

data class TagOption(
  val id: String,
  val projectId: String,
  val name: String,
  val color: String = "#9B8CFF",
)
