package ee.renteren.shared

/**
 * The one backend's base URL, ending in "/". The Java system property `renteren.api` overrides
 * the app's own https base (for example "http://127.0.0.1:8080/api/mobile/v1/").
 */
val apiBase: String
    get() = System.getProperty("renteren.api") ?: "https://marketplace.example/api/mobile/v1/"
