/*
 * Function object that calls more() on the captured catalog model when invoked.
 */
package ee.renteren.nativeapp

private class MoreRefB(private val model: CatalogViewModel) : () -> Unit {
    override fun invoke() {
        model.more()
    }
}
