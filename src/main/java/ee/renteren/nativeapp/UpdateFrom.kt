package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState

private class UpdateFrom(
    private val field: FacetField,
    private val value: FacetValue,
    private val values: Map<Int, FacetValue>,
    private val fieldsState: MutableState<List<FacetField>>,
    private val rawState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only the lower bound changes on the captured value, and input is cut to 16 characters.
        changeFacetValue(values, fieldsState, rawState, field.id, value.copy(from = it.take(16)))
    }

}
