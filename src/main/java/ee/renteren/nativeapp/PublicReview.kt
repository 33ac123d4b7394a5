package ee.renteren.nativeapp

/** A public review with its author name, rating, text and date. */
data class PublicReview(val id: Int, val name: String, val rating: Int, val text: String, val date: String)
