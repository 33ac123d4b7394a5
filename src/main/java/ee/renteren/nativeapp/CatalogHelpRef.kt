/*
 * Binds CatalogRepository's help lookup as a suspend String-to-HelpPage extension value.
 */
package ee.renteren.nativeapp

private val catalogHelpRef: suspend CatalogRepository.(String) -> HelpPage = CatalogRepository::help
