/*
 * Binds CatalogViewModel's open, taking an Int, as an extension function value.
 */
package ee.renteren.nativeapp

private val catalogOpenAltRef: CatalogViewModel.(Int) -> Unit = CatalogViewModel::open
