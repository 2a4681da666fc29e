package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.model.ScheduledJob

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cria um agendamento e o envia ao gateway como operação de sync `job`
 * (upsert). Cancelamento é repassado, não vira falha.
 */
suspend fun HttpZalsaZaGateway.createScheduledJob(workspaceId: String, description: String): Result<ScheduledJob> = withContext(Dispatchers.IO) {
    try {
        // The id comes from the clock in milliseconds, so two calls in the same millisecond
        // produce the same id for the upsert.
        val job = ScheduledJob(
            id = "job-${System.currentTimeMillis()}",
            workspaceId = workspaceId,
            description = description,
            status = "Agendado",
            nextRunAt = "a definir",
        )
        // The job is returned only after push returns; any exception from push becomes
        // Result.failure instead.
        push(listOf(HttpZalsaZaGateway.SyncOperation(entity = "job", entityId = job.id, op = "upsert", data = json.encodeToJsonElement(ScheduledJob.serializer(), job))))
        Result.success(job)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
