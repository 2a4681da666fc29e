package dev.zalsaza.mobile.data

/**
 * Server paths, and the addresses that a setting may replace: a Java system property of the given
 * name overrides the default that the code names.
 */
object AppUrls {
    const val PENDING_MOBILE_PAIR_PATH = "/api/mobile-pair/pending/"

    fun setting(name: String, default: String): String =
        System.getProperty(name)?.takeIf { it.isNotBlank() } ?: default

    /** A comma-separated setting. */
    fun settingList(name: String, default: List<String>): List<String> =
        System.getProperty(name)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
            ?: default
}
