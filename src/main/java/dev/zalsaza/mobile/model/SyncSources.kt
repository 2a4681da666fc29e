package dev.zalsaza.mobile.model

object SyncSources {
  const val AUTO = "AUTO"

  const val CLOUD = "CLOUD"

  /** Prefix for a specific cloud instance source, e.g. "INSTANCE:<id>". */
  const val INSTANCE_PREFIX = "INSTANCE:"

  /**
   * Builds a per-instance source, so instance("a1") gives "INSTANCE:a1".
   */
  fun instance(id: String) = "$INSTANCE_PREFIX$id"

  /**
   * Returns null for AUTO, CLOUD or any source lacking the prefix; "INSTANCE:" alone yields an
   * empty id.
   */
  fun instanceIdOf(source: String): String? =
    if (source.startsWith(INSTANCE_PREFIX)) source.removePrefix(INSTANCE_PREFIX) else null
}
