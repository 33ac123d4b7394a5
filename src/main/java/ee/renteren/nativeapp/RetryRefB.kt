/*
 * Function object that calls retry() on the captured catalog model when invoked.
 */
package ee.renteren.nativeapp

private class RetryRefB(private val model: CatalogViewModel) : () -> Unit {
    override fun invoke() {
        model.retry()
    }
}
