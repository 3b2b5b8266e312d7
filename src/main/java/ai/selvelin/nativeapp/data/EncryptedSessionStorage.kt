/*
 * Keeps one cookie string under the key "cookies" in EncryptedSharedPreferences, with names
 * encrypted by AES256-SIV and values by AES256-GCM under a keystore master key. read gives an
 * empty string when nothing is stored yet.
 */
package ai.selvelin.nativeapp.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Keeps the session cookies in preferences encrypted with a key from the Android keystore.
 */
class EncryptedSessionStorage(context: Context) : SessionStorage {
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "chym_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun read(): String = preferences.getString("cookies", null).orEmpty()

    override fun write(value: String) {
        // commit writes at once, so a new instance made right after reads the value back.
        preferences.edit().putString("cookies", value).commit()
    }
}
