package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState

/**
 * Click handler that opens the option chooser for its field; repeated clicks change nothing.
 */
class SelectEditorFieldAction(
    private val field: EditorField,
    private val chooser: MutableState<EditorField>
) : () -> Unit {
    override fun invoke() {
        chooser.value = field
    }
}
