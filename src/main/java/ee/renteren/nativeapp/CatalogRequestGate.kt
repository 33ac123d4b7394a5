/*
 * Numbers requests so that only the most recently begun one counts as current.
 */
package ee.renteren.nativeapp

class CatalogRequestGate {
    private var generation = 0L

    fun begin(): Long {
        generation += 1
        return generation
    }

    fun current(request: Long): Boolean = request == generation
}
