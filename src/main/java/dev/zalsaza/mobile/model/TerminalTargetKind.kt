package dev.zalsaza.mobile.model

/** Where a terminal command runs. */
enum class TerminalTargetKind { APP_DESKTOP, ANDROID_LOCAL, CLOUD }
