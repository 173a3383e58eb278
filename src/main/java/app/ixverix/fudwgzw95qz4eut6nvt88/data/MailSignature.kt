/*
 * Turns the stored accent color and logo into an HTML message body. processImage shrinks a picked
 * image and JPEG-encodes it. saveImage writes the result to a file and sets the image flag in
 * AppPrefs. buildHtml later inlines the logo by content id. init must run before any logo call so
 * the logo file sits under the app's files directory.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.AppPrefs
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

/**
 * Signature personalization:
 *  • accent color   – via [colors] (persisted in AppPrefs.sigColor)
 *  • logo/image     – a local JPEG, referenced inline as cid boit-signature
 *  • styled plain   – when a color or image is set the body becomes
 *    HTML with the logo + the formatted signature below a divider.
 */
object MailSignature {
    // Stored hex color + label. Blank = default / no styling.
    val colors = listOf(
        "" to "Default", "#1D4ED8" to "Blue", "#0E7490" to "Teal",
        "#15803D" to "Green", "#7C3AED" to "Purple", "#BE123C" to "Rose",
        "#C2410C" to "Copper",
    )
    /**
     * The img tag references this cid, so the logo must be attached to the message under the same
     * id.
     */
    const val CONTENT_ID = "boit-signature"

    private var appContext: Context? = null
    /**
     * Keeps the application context rather than the caller's, and only the first call takes
     * effect.
     */
    fun init(context: Context) { if (appContext == null) appContext = context.applicationContext }
    private fun logoFile() = File(appContext?.filesDir, "signature_logo.jpg")

    fun logoFilePath(): String = logoFile().absolutePath
    fun hasImage(): Boolean = logoFile().exists()

    /** Decode + downscale to [maxDim] and re-encode as JPEG. */
    fun processImage(raw: ByteArray, maxDim: Int = 360): ByteArray? = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
        val w = opts.outWidth; val h = opts.outHeight
        if (w <= 0 || h <= 0) return null
        var sample = 1
        // Doubles the power-of-two sample while the halved longest side is still at least maxDim.
        // For example, 1200x900 with maxDim 360: 1200/2=600 passes and 1200/4=300 stops, so sample
        // 2 decodes to 600x450.
        while (max(w, h) / (sample * 2) >= maxDim) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        // Any exception while decoding or compressing turns the whole result into null.
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }.toByteArray()
    }.getOrNull()

    /**
     * If the write throws, the image flag in AppPrefs is left unchanged.
     */
    fun saveImage(bytes: ByteArray) { runCatching { logoFile().writeBytes(bytes); AppPrefs.updateSigImage(true) } }
    /**
     * The flag is cleared even when deleting the file fails.
     */
    fun clearImage() { runCatching { logoFile().delete() }; AppPrefs.updateSigImage(false) }
    fun imageBase64(): String? = runCatching { Base64.encodeToString(logoFile().readBytes(), Base64.NO_WRAP) }.getOrNull()

    /** Personalization active → send HTML instead of plain text. */
    fun isStyled() = AppPrefs.sigColor.isNotEmpty() || hasImage()

    /** (htmlBody, logoBase64|null) or null when the plain signature should be used. */
    fun buildHtml(body: String): Pair<String, String?>? {
        if (!isStyled()) return null
        val sig = AppPrefs.signature.trim()
        // Drop the plain signature block; the styled block below replaces it.
        val marker = "\n\n-- \n$sig"
        // Strips the first plain block wherever it stands, as the user may write above it.
        val main = if (sig.isNotEmpty()) body.replaceFirst(marker, "") else body
        // Ampersands are replaced first so the entities produced for angle brackets are not
        // escaped a second time.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val sigHtml = buildString {
            append("""<div style="margin-top:14px;padding-top:10px;border-top:1px solid #d7dee9;font-size:13px;line-height:1.5;""")
            if (AppPrefs.sigColor.isNotEmpty()) append("color:${AppPrefs.sigColor};")
            append("\">")
            if (hasImage()) append("""<img src="cid:$CONTENT_ID" alt="" style="max-width:220px;max-height:64px;display:block;margin-bottom:8px">""")
            if (sig.isNotEmpty()) append(esc(sig).replace("\n", "<br>"))
            append("</div>")
        }
        // pre-wrap keeps the body's line breaks and spacing without converting them to br tags.
        val html = "<div style=\"font-family:-apple-system,'Segoe UI',Roboto,Arial,sans-serif;font-size:14px;line-height:1.55;color:#1f2937;white-space:pre-wrap\">${esc(main)}</div>$sigHtml"
        // The logo base64 is returned only when the file exists, and a failed read also yields
        // null.
        return html to (if (hasImage()) imageBase64() else null)
    }
}
