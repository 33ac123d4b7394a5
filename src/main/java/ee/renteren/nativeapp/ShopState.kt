/*
 * Immutable snapshot of a shop screen's state; every field has a default, so ShopState() is an
 * inactive, idle state on section "index".
 */
package ee.renteren.nativeapp

/**
 * As a data class, it gets a generated copy() that changes only the named fields and keeps all
 * others.
 */
data class ShopState(
    val active: Boolean = false,
    val busy: Boolean = false,
    val shopId: Int = 0,
    val section: String = "index",
    val data: String = "{}",
    val draft: String = "",
    val dirty: Boolean = false,
    val error: String? = null,
    val saved: Boolean = false,
    val destination: String = "overview",
    val query: Map<String, String> = emptyMap(),
    val preview: String? = null,
    val validation: Map<String, String> = emptyMap()
)
