/*
 * Callback that forwards each string it receives to session.draft.
 */
package ee.renteren.nativeapp

internal class ReviewDraftReference(
  private val session: ReviewSession,
) : (String) -> Unit {
  override fun invoke(it: String) = session.draft(it)
}
