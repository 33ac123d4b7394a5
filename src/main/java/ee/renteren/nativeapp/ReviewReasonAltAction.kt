/*
 * Click callback that, like ReviewReasonAction, passes its fixed reason to session.reason.
 */
package ee.renteren.nativeapp

internal class ReviewReasonAltAction(
  private val session: ReviewSession,
  private val reason: String,
) : () -> Unit {
  override fun invoke() = session.reason(reason)
}
