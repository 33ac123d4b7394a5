/*
 * One help entry whose category is compared with the topic filter.
 */
package ee.renteren.nativeapp

data class HelpQuestion(val id: Int, val category: String, val question: String, val answer: String)
