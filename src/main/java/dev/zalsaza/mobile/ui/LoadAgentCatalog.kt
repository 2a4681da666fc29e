package dev.zalsaza.mobile.ui

import dev.zalsaza.mobile.data.HttpZalsaZaGateway
import dev.zalsaza.mobile.data.listAgentModelsForExecutors
import dev.zalsaza.mobile.model.KnownExecutors
import dev.zalsaza.mobile.model.ModelOption

/** Model catalog for every known executor; empty when the request fails. */
internal suspend fun loadAgentCatalog(gateway: HttpZalsaZaGateway): Map<String, List<ModelOption>> {
    val executors = KnownExecutors.ALL.map { it.first }
    // A failed request gives an empty map, so callers cannot distinguish failure from no models.
    return gateway.listAgentModelsForExecutors(executors).getOrDefault(emptyMap())
}
