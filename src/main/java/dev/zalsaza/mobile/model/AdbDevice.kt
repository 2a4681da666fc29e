package dev.zalsaza.mobile.model

/** An Android device that the desktop's ADB sees; state is ADB's own word ("device", "offline"...). */
data class AdbDevice(
    val serial: String,
    val label: String,
    val state: String,
)
