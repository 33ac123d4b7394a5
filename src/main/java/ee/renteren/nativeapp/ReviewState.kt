/*
 * Holds review list, paging, rating summary, a selected entry with its replies, and draft-form
 * values in one immutable value. Every property has a default, so ReviewState() yields a blank
 * state, and a changed state comes from copy().
 */
package ee.renteren.nativeapp

/**
 * Items and replies each have their own paging pair (page with more, replyPage with replyMore). A
 * null error or notice means no message is set.
 */
data class ReviewState(
    val active: Boolean = false,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val filter: String = "received",
    val rating: Int = 0,
    val items: List<ReviewEntry> = emptyList(),
    val candidates: List<ReviewCandidate> = emptyList(),
    val page: Int = 0,
    val more: Boolean = false,
    val average: Double = 0.0,
    val total: Int = 0,
    val histogram: Map<Int, Int> = emptyMap(),
    val canCreate: Boolean = false,
    val detail: ReviewEntry? = null,
    val replies: List<ReviewEntry> = emptyList(),
    val replyPage: Int = 0,
    val replyMore: Boolean = false,
    val form: String = "",
    val target: ReviewEntry? = null,
    val candidate: ReviewCandidate? = null,
    val draft: String = "",
    val stars: Int = 0,
    val reason: String = "",
    val pending: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
)
