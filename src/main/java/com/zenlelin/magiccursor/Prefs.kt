/*
 * Keeps settings in two SharedPreferences files: theme, shake toggle and bubble position in plain
 * "settings", and the API key in an encrypted store built lazily and cached in the object. Every
 * accessor takes a Context and touches storage directly; writes use apply(), so they are committed
 * asynchronously. isDark resolves the stored theme choice against the system night mode.
 */
package com.zenlelin.magiccursor

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object Prefs {
    private fun plain(c: Context) = c.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Cache for the key store, so the master key and encrypted file are set up only on the first
     * sec() call.
     */
    private var secure: SharedPreferences? = null
    private fun sec(c: Context): SharedPreferences {
        secure?.let { return it }
        val sp = try {
            val key = MasterKey.Builder(c.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(c.applicationContext, "secure", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        } catch (_: Exception) {
            // Fall back to plain storage if encrypted preferences can't be created.
            c.getSharedPreferences("secure_fallback", Context.MODE_PRIVATE)
        }
        // The fallback file is cached as well, so creating encrypted storage is not retried later
        // in the same process.
        secure = sp
        return sp
    }

    /**
     * A missing or null key reads as the empty string.
     */
    fun apiKey(c: Context) = sec(c).getString("api_key", "") ?: ""
    /**
     * Surrounding whitespace is trimmed before the key is stored.
     */
    fun setApiKey(c: Context, k: String) = sec(c).edit().putString("api_key", k.trim()).apply()

    // 0 system, 1 light, 2 dark
    fun theme(c: Context) = plain(c).getInt("theme", 0)
    fun setTheme(c: Context, t: Int) = plain(c).edit().putInt("theme", t).apply()
    fun shake(c: Context) = plain(c).getBoolean("shake", true)
    fun setShake(c: Context, on: Boolean) = plain(c).edit().putBoolean("shake", on).apply()

    /**
     * Unsaved positions read as x = -1 and y = 400.
     */
    fun bubbleX(c: Context) = plain(c).getInt("bx", -1)
    fun bubbleY(c: Context) = plain(c).getInt("by", 400)
    fun setBubble(c: Context, x: Int, y: Int) =
        plain(c).edit().putInt("bx", x).putInt("by", y).apply()

    /**
     * Theme 1 forces light and 2 forces dark; any other value, including the default 0, follows
     * the uiMode night bits.
     */
    fun isDark(c: Context): Boolean {
        val t = theme(c)
        if (t == 1) return false
        if (t == 2) return true
        val night = c.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK
        return night == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }
}
