/*
 * Names the three permission policy ids and lists them in a fixed order.
 */
package dev.zalsaza.mobile.model

object PermissionPolicies {
    const val AUTO = "AUTO"
    const val SUPERVISED = "SUPERVISED"
    const val PLAN = "PLAN"

    val ALL = listOf(AUTO, SUPERVISED, PLAN)
}
