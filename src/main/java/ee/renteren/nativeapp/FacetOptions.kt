/*
 * Groups a list of facet options with a hasMore flag.
 */
package ee.renteren.nativeapp

data class FacetOptions(
  val items: List<FacetOption>,
  val hasMore: Boolean,
)
