package dev.zalsaza.mobile.data

import android.content.Context

/** Tokens and the signed-in account, kept in the app's private preferences. */
class SecureTokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("zalsaza_secure_tokens", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
