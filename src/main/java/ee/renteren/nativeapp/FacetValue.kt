/*
 * One field's filter: chosen ids, a from/to range or text, all defaulting empty.
 */
package ee.renteren.nativeapp

data class FacetValue(
  val ids: List<Int> = emptyList(),
  val from: String = "",
  val to: String = "",
  val text: String = "",
)
