package ee.renteren.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager

/**
 * Draws the editor for one facet field by its kind: "range" gets from/to inputs, "text" a
 * single-line field, and any other kind an option chooser.
 */
private class FilterSectionContent(
    private val field: FacetField,
    private val value: FacetValue,
    private val rawState: MutableState<String>,
    private val values: Map<Int, FacetValue>,
    private val translate: (String) -> String,
    private val enabled: Boolean,
    private val focusManager: FocusManager,
    private val optionDraftState: MutableState<Map<Int, FacetOption>>,
    private val optionSearchState: MutableState<String>,
    private val choosingFieldState: MutableState<Int>,
    private val fieldsState: MutableState<List<FacetField>>,
    private val labelsState: MutableState<Map<Int, List<FacetOption>>>
) : @Composable
ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        when (field.kind) {
            "range" -> {
                // Checked against the captured value; when false, the range inputs are marked
                // invalid and an error line follows them.
                val rangeValid = FacetValues.validRange(value.from, value.to)
                val from = value.from
                val to = value.to
                val onFromChange = remember(rawState, values, field, value) { UpdateFrom(field, value, values, fieldsState, rawState) }
                val onToChange = remember(rawState, values, field, value) { UpdateTo(field, value, values, fieldsState, rawState) }
                FilterRange(
                    from = from,
                    to = to,
                    onFromChange = onFromChange,
                    onToChange = onToChange,
                    idBase = "facet-${field.id}",
                    translate = translate,
                    enabled = enabled,
                    valid = rangeValid,
                    bounds = field.bounds
                )
                if (!rangeValid) Text(
                    translate("range_error"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            "text" -> {
                val text = value.text
                val modifier = Modifier.fillMaxWidth()
                val medium = MaterialTheme.shapes.medium
                // The value is not a key here because UpdateText never reads the old value.
                val onTextChange = remember(rawState, values, field) { UpdateText(field, values, fieldsState, rawState) }
                OutlinedTextField(
                    value = text,
                    onValueChange = onTextChange,
                    modifier = modifier,
                    enabled = enabled,
                    singleLine = true,
                    shape = medium
                )
            }

            else -> {
                val ids = value.ids
                // Show the chosen option names, falling back to the raw id
                val names = ids.map { id -> labelsState.value[field.id]?.firstOrNull { option -> option.id == id }?.name ?: id.toString() }
                // An empty selection shows the translated "any".
                FilterChoiceRow(
                    summary = names.joinToString(", ").ifBlank { translate("any") },
                    testTag = "choose-facet-${field.id}",
                    onOpen = remember(focusManager, optionDraftState, field, value, optionSearchState, choosingFieldState) {
                        OpenFieldChooser(focusManager, field, labelsState, value, optionDraftState, optionSearchState, choosingFieldState)
                    },
                    enabled = enabled
                )
            }
        }
        // A disabled field names the parent to choose first, or falls back to a generic prompt
        // when the parent is not in the field list.
        if (!enabled) Text(
            "${translate("first_choose")}: ${fieldsState.value.find { it.id == field.parent }?.name ?: translate("choose_parent")}",
            color = RenterenDesign.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }

}
