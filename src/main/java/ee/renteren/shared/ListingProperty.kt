package ee.renteren.shared

/** A name and value row of a listing: its properties and its rental terms. */
data class ListingProperty(val name: String, val value: String)
