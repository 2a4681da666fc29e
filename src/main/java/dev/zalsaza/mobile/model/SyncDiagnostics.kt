/*
 * Holds one snapshot of sync health: an EndpointHealth value for each of five endpoints, plus any
 * cloud instances and the active method string.
 */
package dev.zalsaza.mobile.model

/**
 * Severity defaults to OK, and both alert texts default to null.
 */
data class SyncDiagnostics(
  val lastChecked: Long = 0L,
  val localDesktop: EndpointHealth,
  val cloudSync: EndpointHealth,
  val tailcat: EndpointHealth,
  val mem0: EndpointHealth,
  val mem0Cloud: EndpointHealth,
  val cloudInstances: List<CloudInstanceInfo> = emptyList(),
  val activeMethod: String,
  val severity: HealthSeverity = HealthSeverity.OK,
  val alertTitle: String? = null,
  val alertMessage: String? = null,
)
