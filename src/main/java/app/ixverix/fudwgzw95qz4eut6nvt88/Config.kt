/*
 * Holds the app's public settings as compile-time string constants: project and team identifiers,
 * base URLs for the API, toolkit, functions and auth services, and the Supabase project, URL and
 * keys. Other code reads the constants directly; Backend's Supabase getters fall back to their own
 * defaults when these values are blank.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88

object Config {
    const val EXPO_PUBLIC_PROJECT_ID = "YOUR_PROJECT_ID"
    const val EXPO_PUBLIC_TEAM_ID = "YOUR_TEAM_ID"
    const val EXPO_PUBLIC_RORK_API_BASE_URL = "https://dev-project.example"
    const val EXPO_PUBLIC_TOOLKIT_URL = "https://toolkit.rork.com"
    const val EXPO_PUBLIC_RORK_FUNCTIONS_URL = "https://mailbox-backend.example"
    const val EXPO_PUBLIC_RORK_AUTH_URL = "https://api.rork.com"
    const val EXPO_PUBLIC_SUPABASE_PROJECT_ID = "YOUR_SUPABASE_PROJECT_ID"
    const val EXPO_PUBLIC_SUPABASE_URL = "https://supabase-project.example"
    const val EXPO_PUBLIC_SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
    const val EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY = "YOUR_TOOLKIT_SECRET_KEY"

    /**
     * Exposes every constant under its own name so a value can be looked up by string. Keys are in
     * alphabetical order, and each maps to the constant with the same name, so a new constant
     * needs its entry added here too.
     */
    val allValues: Map<String, String> = mapOf(
        "EXPO_PUBLIC_PROJECT_ID" to EXPO_PUBLIC_PROJECT_ID,
        "EXPO_PUBLIC_RORK_API_BASE_URL" to EXPO_PUBLIC_RORK_API_BASE_URL,
        "EXPO_PUBLIC_RORK_AUTH_URL" to EXPO_PUBLIC_RORK_AUTH_URL,
        "EXPO_PUBLIC_RORK_FUNCTIONS_URL" to EXPO_PUBLIC_RORK_FUNCTIONS_URL,
        "EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY" to EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY,
        "EXPO_PUBLIC_SUPABASE_PROJECT_ID" to EXPO_PUBLIC_SUPABASE_PROJECT_ID,
        "EXPO_PUBLIC_SUPABASE_PUBLISHABLE_KEY" to EXPO_PUBLIC_SUPABASE_PUBLISHABLE_KEY,
        "EXPO_PUBLIC_SUPABASE_URL" to EXPO_PUBLIC_SUPABASE_URL,
        "EXPO_PUBLIC_TEAM_ID" to EXPO_PUBLIC_TEAM_ID,
        "EXPO_PUBLIC_TOOLKIT_URL" to EXPO_PUBLIC_TOOLKIT_URL,
    )
}
