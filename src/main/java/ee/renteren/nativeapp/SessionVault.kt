package ee.renteren.nativeapp

import android.content.Context

/**
 * A [SessionStore] in a private SharedPreferences file of its own per [name], written
 * synchronously. A stored value that [allow] refuses reads as absent.
 */
class SessionVault(
    context: Context,
    name: String = "session",
    private val allow: (String) -> Boolean = { true },
) : SessionStore {
    private val prefs = context.getSharedPreferences("vault_$name", Context.MODE_PRIVATE)

    override fun load(): String? = prefs.getString(KEY, null)?.takeIf(allow)

    override fun save(value: String) {
        check(prefs.edit().putString(KEY, value).commit()) { "vault_write" }
    }

    override fun clear() {
        prefs.edit().remove(KEY).commit()
    }

    private companion object {
        const val KEY = "value"
    }
}
