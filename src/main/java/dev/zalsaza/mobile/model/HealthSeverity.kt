/*
 * Three health severity levels; declaration order gives OK the lowest ordinal and ERROR the
 * highest.
 */
package dev.zalsaza.mobile.model

enum class HealthSeverity { OK, WARNING, ERROR }
