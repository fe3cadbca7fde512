package com.belvitra.shashatna.player.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.belvitra.shashatna.player.BuildConfig
import com.belvitra.shashatna.player.core.PlayerLog

/**
 * Preferences store. [kind] 1 opens the encrypted store (AndroidKeyStore-backed) that holds the
 * token; any other value opens the plain `settings` prefs.
 */
class Settings(ctx: Context, kind: Int) {
    /**
     * With kind 1, a keystore failure still yields usable prefs, so callers never see the
     * exception.
     */
    val p: SharedPreferences = when (kind) {
        1 -> try {
            EncryptedSharedPreferences.create(
                ctx, "secure_settings",
                MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Keystore can't be used: fall back to plain private prefs.
            PlayerLog.e("Keystore unavailable; token stored in private prefs", e)
            // The separate file name keeps fallback entries apart from the plain "settings" prefs
            // used by other kinds.
            ctx.getSharedPreferences("device_fallback", Context.MODE_PRIVATE)
        }
        else -> ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    /** Stored server URL, or the default one when unset or blank. */
    var serverUrl: String
        get() = p.getString("server_url", null)?.takeIf { !it.isBlank() } ?: "https://app.signage.example"
        set(v) { p.edit().putString("server_url", v).apply() }

    /** Hidden-settings PIN; the build's default until one is saved. */
    var pin: String
        get() = p.getString("pin", null) ?: BuildConfig.DEFAULT_SETTINGS_PIN
        set(v) { p.edit().putString("pin", v).apply() }

    /** UI language, Arabic by default. */
    var language: String
        get() = p.getString("language", null) ?: "ar"
        set(v) { p.edit().putString("language", v).apply() }

    /** Lets videos above FHD play (see VideoCaps.maxHeight). */
    var allow4k: Boolean
        get() = p.getBoolean("allow_4k", false)
        set(v) { p.edit().putBoolean("allow_4k", v).apply() }

    /** Wall-clock time MainActivity last stamped itself alive; 0 if never. */
    val activityAliveAt: Long get() = p.getLong("activity_alive_at", 0L)
}
