package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState

/**
 * Click handler that makes its field the selected option; repeated clicks change nothing.
 */
class SelectEditorFieldAction(
    private val field: EditorField,
    private val option: MutableState<EditorField>
) : () -> Unit {
    override fun invoke() {
        option.value = field
    }
}
