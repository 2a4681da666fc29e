package dev.zalsaza.mobile.data

object FcmConfig {
    const val API_KEY = "YOUR_FCM_API_KEY"
    const val APP_ID = "YOUR_FCM_APP_ID"
    const val PROJECT_ID = "YOUR_FCM_PROJECT_ID"
    const val SENDER_ID = "YOUR_FCM_SENDER_ID"

    /** Configured once real values replace the blank or "YOUR_..." placeholders above. */
    val isConfigured: Boolean get() = APP_ID.isNotBlank() && API_KEY.isNotBlank() &&
        !APP_ID.startsWith("YOUR_") && !API_KEY.startsWith("YOUR_")
}
