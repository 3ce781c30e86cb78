/*
 * Stand-in for androidx.security.crypto's MasterKey, which no registry here serves: only what
 * Prefs calls. The 256-bit AES key it stands for is kept in a private file of the app, where the
 * device keystore would hold it (Robolectric has no keystore).
 */
package androidx.security.crypto

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

class MasterKey private constructor(internal val key: SecretKeySpec) {

    enum class KeyScheme { AES256_GCM }

    class Builder(private val context: Context) {
        fun setKeyScheme(scheme: KeyScheme) = this

        /** Reads the stored key, or makes and stores one on first use. */
        fun build(): MasterKey {
            val f = File(context.noBackupFilesDir, "master_key")
            if (!f.exists()) f.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
            return MasterKey(SecretKeySpec(f.readBytes(), "AES"))
        }
    }
}
