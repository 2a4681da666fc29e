package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.model.WorkspaceSummary

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun HttpZalsaZaGateway.loadWorkspaces(): Result<List<WorkspaceSummary>> = try {
    // Only records of type "workspace" become summaries; an empty record list yields an empty
    // list.
    Result.success(latestRecords()
    .filter { it.entityType == "workspace" }
    .map { record ->
    // Fields may be nested under "workspace" or sit directly in the payload
    val workspace = record.payload.jsonObject["workspace"]?.jsonObject ?: record.payload.jsonObject
    // Missing id or name falls back to the record's entity id, and a missing project id to
    // "ZalsaZa".
    WorkspaceSummary(
    id = workspace.string("id") ?: record.entityId,
    name = workspace.string("name") ?: record.entityId,
    projectName = workspace.string("project_id") ?: "ZalsaZa",
    state = if (record.payload.jsonObject["is_running"]?.jsonPrimitive?.booleanOrNull == true) "Executando" else "Aguardando"
    )
    })
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    Result.failure(e)
}
