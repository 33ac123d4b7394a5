/*
 * Value pairing an order id with two integers, history and index.
 */
package ee.renteren.nativeapp

data class OrderPhoto(val order: String, val history: Int, val index: Int)
