package dev.zalsaza.mobile.data

import okhttp3.Response

// Long-polls the sync endpoint for revisions after the cursor (metadata only, up to 50 per call).
internal fun HttpZalsaZaGateway.fetchSyncResponse(cursor: Long): Response =
    streamClient.newCall(
        requestBuilder("/api/sync?after_revision=$cursor&limit=50&wait_ms=25000&metadata_only=1").get().build()
    ).execute()
