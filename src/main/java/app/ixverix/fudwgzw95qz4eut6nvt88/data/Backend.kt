/*
 * Gathers the mail backend's addresses: the mail site base, the Supabase URL and publishable key,
 * and one identifier per backend mail operation.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import app.ixverix.fudwgzw95qz4eut6nvt88.Config

/** Mail backend: the Supabase project and the mail site. */
object Backend {
    /** Base address of the mail site. */
    const val SITE = "https://mail.webhost.example"

    /** Built-in Supabase defaults, used when the configured values are blank. */
    private const val DEFAULT_URL = "https://supabase-project.example"
    private const val DEFAULT_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"

    /**
     * JVM system property naming one address that replaces both the mail site and the Supabase URL
     * when set, e.g. the stand-in backend in stubs/ on 127.0.0.1.
     */
    const val URL_PROPERTY = "backend.url"

    /**
     * Both getters rerun ifBlank on every read, so a blank configured value always yields the
     * built-in default.
     */
    val supabaseUrl: String get() = System.getProperty(URL_PROPERTY) ?: Config.EXPO_PUBLIC_SUPABASE_URL.ifBlank { DEFAULT_URL }
    val supabaseKey: String get() = Config.EXPO_PUBLIC_SUPABASE_PUBLISHABLE_KEY.ifBlank { DEFAULT_KEY }

    /**
     * Identifiers for the listing, reading, attachment, update, access-check, send and sign-in
     * operations. Callers use these values unchanged.
     */
    object Fn {
        const val LIST_MAIL = "4fda7016452eaa4617c747be6de3bf2339dec7d58621bafd6d0c1b841436194e"
        const val GET_MAIL = "718a2a0b41299868f660a85662320e6b6f79f724aa1088efb7bcc36f9aaa6c28"
        const val GET_ATTACHMENT = "74b664f33ae2aeed1b2b24ee33cba169684ee2d5a2ad00ac01badcd1ba5d1554"
        const val UPDATE_MAIL = "f0cbb0df8e4e2a816120bd74a73c53efe3b270e847f0aa475858064701714310"
        const val VERIFY_MAIL_ACCESS = "6221bc71b7b891f769cfc813deade6b34364de0e9cd278aaaa3f7b365631fa71"
        const val SEND_MAIL = "924e693a81f18430dab58f46e9fb9c8dfa5c1c9c2b2cfa97be248c990f7773c1"
        const val ATRIOMAIL_SIGN_IN = "b4084143b579fced420afd3a1551915be6adb5f65dcc65d2b74fc78a8b7f4891"
    }
}
