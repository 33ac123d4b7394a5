package ee.renteren.nativeapp

/** One stored string (a token, a pending sign-in, a draft); blocking, so callers run it off the main thread. */
interface SessionStore {
    fun load(): String?
    /** Throws when the value could not be written. */
    fun save(value: String)
    fun clear()
}
