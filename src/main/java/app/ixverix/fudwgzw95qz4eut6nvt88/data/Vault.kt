/*
 * Encrypts short secrets, such as the mailbox password, with AES-GCM. The key is made once and kept
 * in the app's private SharedPreferences; each value gets a random 12-byte IV, stored in front of
 * the ciphertext, and the pair is returned as base64. init must run before the first use.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Vault {
    private var sp: SharedPreferences? = null

    /** Only the first call has an effect. */
    fun init(context: Context) {
        if (sp == null) sp = context.getSharedPreferences("vault", Context.MODE_PRIVATE)
    }

    // Reads the stored key, or makes and stores a new 256-bit one on first use.
    private fun key(): SecretKey {
        val prefs = checkNotNull(sp) { "Vault.init has not run" }
        prefs.getString("key", null)?.let { return SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), "AES") }
        val made = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        prefs.edit().putString("key", Base64.encodeToString(made.encoded, Base64.NO_WRAP)).apply()
        return made
    }

    fun encrypt(plain: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }

    /** Null when the value is not base64, too short, or fails authentication. */
    fun decrypt(enc: String): String? = runCatching {
        val raw = Base64.decode(enc, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, raw, 0, 12))
        String(cipher.doFinal(raw, 12, raw.size - 12))
    }.getOrNull()
}
