package ee.renteren.shared

/** A GET request of the shared catalog codec: the full URL, query included. */
data class CatalogRequest(val url: String)
