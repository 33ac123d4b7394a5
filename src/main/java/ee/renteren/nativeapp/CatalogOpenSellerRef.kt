/*
 * Binds CatalogViewModel's openSeller, taking an Int, as an extension function value.
 */
package ee.renteren.nativeapp

private val catalogOpenSellerRef: CatalogViewModel.(Int) -> Unit = CatalogViewModel::openSeller
