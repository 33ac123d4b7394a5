/*
 * Holds CatalogViewModel's open as an extension function value taking an Int.
 */
package ee.renteren.nativeapp

private val catalogOpenRef: CatalogViewModel.(Int) -> Unit = CatalogViewModel::open
