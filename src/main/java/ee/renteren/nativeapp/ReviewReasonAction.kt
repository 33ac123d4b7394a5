/*
 * Click callback that passes its fixed reason string to session.reason.
 */
package ee.renteren.nativeapp

internal class ReviewReasonAction(
  private val session: ReviewSession,
  private val reason: String,
) : () -> Unit {
  override fun invoke() = session.reason(reason)
}
