/*
 * Stand-in for androidx.security.crypto's EncryptedSharedPreferences, which no registry here
 * serves: only what Prefs calls. Strings are stored in the named file encrypted with AES-GCM
 * under the MasterKey, as base64 of IV and ciphertext, and read back decrypted; everything else
 * passes through to the plain file.
 */
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class EncryptedSharedPreferences private constructor(
    private val file: SharedPreferences,
    private val key: MasterKey
) : SharedPreferences by file {

    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    companion object {
        fun create(context: Context, fileName: String, masterKey: MasterKey,
                   keyScheme: PrefKeyEncryptionScheme, valueScheme: PrefValueEncryptionScheme): SharedPreferences =
            EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey)
    }

    private fun cipher(mode: Int, iv: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key.key, GCMParameterSpec(128, iv)) }

    override fun getString(k: String?, def: String?): String? {
        val stored = file.getString(k, null) ?: return def
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        return String(cipher(Cipher.DECRYPT_MODE, bytes.copyOf(12)).doFinal(bytes, 12, bytes.size - 12))
    }

    override fun edit(): SharedPreferences.Editor = Editor(file.edit())

    private inner class Editor(private val e: SharedPreferences.Editor) : SharedPreferences.Editor by e {
        override fun putString(k: String?, v: String?): SharedPreferences.Editor {
            if (v == null) e.remove(k) else {
                val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
                e.putString(k, Base64.encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(v.toByteArray()), Base64.NO_WRAP))
            }
            return this
        }
    }
}
