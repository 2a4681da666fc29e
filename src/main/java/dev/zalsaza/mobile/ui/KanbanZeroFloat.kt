/*
 * A (Float) -> Float that ignores its input and always returns 0f.
 */
package dev.zalsaza.mobile.ui

internal object KanbanZeroFloat : (Float) -> Float {
    override fun invoke(value: Float): Float = 0f
}
