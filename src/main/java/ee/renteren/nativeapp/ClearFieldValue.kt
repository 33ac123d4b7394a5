package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState

/**
 * Replaces this field's value with a default FacetValue, clearing whatever was set.
 */
private class ClearFieldValue(
    private val field: FacetField,
    private val values: Map<Int, FacetValue>,
    private val fieldsState: MutableState<List<FacetField>>,
    private val rawState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        changeFacetValue(values, fieldsState, rawState, field.id, FacetValue())
    }

}
