/*
 * Persists the paired screen id and device token. It first tries encrypted preferences under an
 * AES-256-GCM master key and falls back to private plain preferences. The store is chosen once, at
 * construction, and every read and write then uses it.
 */
package com.belvitra.shashatna.player.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.belvitra.shashatna.player.core.PlayerLog
import com.belvitra.shashatna.player.sync.TokenStore

/** Encrypted storage for the paired credentials, falling back to private prefs. */
class SecureTokenStore(ctx: Context) : TokenStore {

    private val prefs: SharedPreferences = try {
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(ctx, "device_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    } catch (e: Exception) {
        // Keystore unavailable -> degrade but keep running.
        PlayerLog.e("Keystore unavailable; token stored in private prefs", e)
        // A separate file name keeps fallback entries apart from the encrypted store.
        ctx.getSharedPreferences("device_fallback", Context.MODE_PRIVATE)
    }

    override val screenId: String? get() = prefs.getString("screen_id", null)
    override val token: String? get() = prefs.getString("device_token", null)
    override fun save(screenId: String, token: String?) {
        // commit writes synchronously, so both values are stored before save returns. A null token
        // removes that key.
        prefs.edit().putString("screen_id", screenId).putString("device_token", token).commit()
    }
    override fun clear() { prefs.edit().clear().commit() }
}
