package dev.zalsaza.mobile.ui

import android.content.Context
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.HttpZalsaZaGateway
import dev.zalsaza.mobile.data.SecureTokenStore
import dev.zalsaza.mobile.data.SyncHealthChecker
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.ConnectionProfile
import dev.zalsaza.mobile.model.ConnectionTarget
import dev.zalsaza.mobile.model.SyncSources
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

private const val PAIRED_INSTANCE_KEY = "paired-instance"

/**
 * The profile that reaches an instance directly (Tailcat for a paired bridge, the desktop's own
 * routes otherwise), with the cloud behind it when there is a cloud token; the cloud alone without
 * an instance.
 */
internal fun profileForInstance(instance: ComputeInstance?, cloudToken: String?): ConnectionProfile {
    val cloudUrl = SyncHealthChecker.DEFAULT_CLOUD_URL
    val endpoint = instance?.tailcatEndpoint
    if (instance == null || endpoint.isNullOrBlank()) {
        return ConnectionProfile("ZalsaZa Cloud", ConnectionTarget.CLOUD, cloudUrl, paired = cloudToken != null, cloudToken = cloudToken)
    }
    return ConnectionProfile(
        name = instance.name,
        target = if (instance.transport == ComputeInstance.TRANSPORT_TAILCAT) ConnectionTarget.TAILCAT else ConnectionTarget.DESKTOP,
        baseUrl = endpoint,
        paired = true,
        instanceId = instance.instanceId,
        directToken = instance.directToken,
        fallbackBaseUrl = cloudToken?.let { cloudUrl },
        cloudToken = cloudToken,
    )
}

/** The gateway of a profile, carrying its direct token or else the account's. */
internal fun gatewayFor(profile: ConnectionProfile, account: CloudAccount?, context: Context): HttpZalsaZaGateway =
    HttpZalsaZaGateway(profile, profile.directToken ?: account?.accessToken, context.resources)

/** The profile of the chosen sync source: AUTO prefers the direct instance, CLOUD the cloud, INSTANCE:<id> that instance. */
internal fun profileForSource(
    source: String,
    directInstance: ComputeInstance?,
    account: CloudAccount?,
    instances: List<ComputeInstance>,
): ConnectionProfile {
    val token = account?.accessToken
    val instanceId = SyncSources.instanceIdOf(source)
    return when {
        source == SyncSources.CLOUD -> profileForInstance(null, token)
        instanceId != null -> profileForInstance(
            instances.firstOrNull { it.instanceId == instanceId } ?: directInstance?.takeIf { it.instanceId == instanceId },
            token,
        )
        else -> profileForInstance(directInstance, token)
    }
}

/** The desktop daemon answering on this machine's candidates, if any; it is reached without a token. */
internal suspend fun probeLocalDesktopDaemon(context: Context): ComputeInstance? = withContext(Dispatchers.IO) {
    val client = OkHttpClient.Builder().connectTimeout(2, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build()
    SyncHealthChecker.LOCAL_CANDIDATES.firstNotNullOfOrNull { base ->
        runCatching {
            client.newCall(Request.Builder().url("$base/api/health").get().build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val data = runCatching { Json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject }.getOrNull()
                val id = (data?.get("data") as? JsonObject)?.get("instance_id")?.jsonPrimitive?.content
                ComputeInstance(
                    instanceId = id ?: "desktop-local",
                    name = context.getString(R.string.diag_desktop),
                    kind = "desktop",
                    transport = ComputeInstance.TRANSPORT_DESKTOP,
                    tailcatEndpoint = base,
                    tailcatConnectionBlob = null,
                    directToken = null,
                    cpuMillis = 0,
                    memoryBytes = 0,
                    diskBytes = 0,
                    status = "online",
                    lastSeenAt = System.currentTimeMillis(),
                )
            }
        }.getOrNull()
    }
}

/** Keeps the instance a pairing claim returned, so the next start reaches it again. */
internal fun savePairedInstance(context: Context, instance: ComputeInstance) {
    SecureTokenStore(context).put(PAIRED_INSTANCE_KEY, Json.encodeToString(instance))
}

internal fun pairedInstance(context: Context): ComputeInstance? =
    SecureTokenStore(context).get(PAIRED_INSTANCE_KEY)?.let { runCatching { Json.decodeFromString<ComputeInstance>(it) }.getOrNull() }
