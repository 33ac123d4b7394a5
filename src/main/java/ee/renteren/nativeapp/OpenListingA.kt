/*
 * Function object that opens the captured listing's id in the catalog model on each call.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.Listing

private class OpenListingA(private val model: CatalogViewModel, private val item: Listing) : () -> Unit {
    override fun invoke() {
        model.open(item.id)
    }
}
