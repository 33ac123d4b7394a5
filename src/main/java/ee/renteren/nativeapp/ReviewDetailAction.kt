/*
 * Click callback that passes one review entry's id to session.detail.
 */
package ee.renteren.nativeapp

internal class ReviewDetailAction(
  private val session: ReviewSession,
  private val row: ReviewEntry,
) : () -> Unit {
  override fun invoke() = session.detail(row.id)
}
