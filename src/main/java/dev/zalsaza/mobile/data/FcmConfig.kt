package dev.zalsaza.mobile.data

object FcmConfig {
    const val API_KEY = "YOUR_FCM_API_KEY"
    const val APP_ID = "YOUR_FCM_APP_ID"
    const val PROJECT_ID = "YOUR_FCM_PROJECT_ID"
    const val SENDER_ID = "YOUR_FCM_SENDER_ID"

    /**
     * Only blankness is checked, so any non-blank value here, including the literal strings above,
     * counts as configured.
     */
    val isConfigured: Boolean get() = APP_ID.isNotBlank() && API_KEY.isNotBlank()
}
