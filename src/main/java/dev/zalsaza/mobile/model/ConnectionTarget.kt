/*
 * Closed set of three connection kinds a profile can point at.
 */
package dev.zalsaza.mobile.model

enum class ConnectionTarget {
    DESKTOP,
    CLOUD,
    TAILCAT
}
