package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

private class OpenFieldChooser(
    private val focusManager: FocusManager,
    private val field: FacetField,
    private val labelsState: MutableState<Map<Int, List<FacetOption>>>,
    private val value: FacetValue,
    private val optionDraftState: MutableState<Map<Int, FacetOption>>,
    private val optionSearchState: MutableState<String>,
    private val choosingFieldState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        // A field with no loaded options yields an empty list, so nothing is preselected.
        val options = labelsState.value[field.id].orEmpty()
        // Preselect the options already chosen for this field
        optionDraftState.value = options.filter { it.id in value.ids }.associateBy { it.id }
        // Every opening starts with an empty search.
        optionSearchState.value = ""
        choosingFieldState.value = field.id
    }

}
