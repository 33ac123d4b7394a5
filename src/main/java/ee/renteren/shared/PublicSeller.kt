package ee.renteren.shared

/** Seller info shown on a public listing. */
data class PublicSeller(
    val id: Int,
    val name: String,
    val avatar: String?,
    val rating: Double,
    val reviews: Int,
    val verified: Boolean,
    val since: String,
    val city: String,
    val active: Int,
    val sold: Int,
)
