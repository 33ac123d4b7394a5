package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState

private class UpdateText(
    private val field: FacetField,
    private val values: Map<Int, FacetValue>,
    private val fieldsState: MutableState<List<FacetField>>,
    private val rawState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Builds a fresh value holding only the text, capped at 120 characters.
        changeFacetValue(values, fieldsState, rawState, field.id, FacetValue(text = it.take(120)))
    }

}
