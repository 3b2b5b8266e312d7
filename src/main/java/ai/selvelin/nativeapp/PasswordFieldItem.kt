/*
 * Renders a masked single-line password field as a lazy list item. The text lives in a
 * caller-owned MutableState, and edits are written back into it. Input is disabled while busy is
 * true.
 */
package ai.selvelin.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

internal class PasswordFieldItem(
  private val busy: Boolean,
  private val passwordState: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // Reading value during composition subscribes this item, so each edit recomposes the field.
    val password = passwordState.value
    // Remembered without a key, so the state passed on first composition stays the write target
    // and must not be swapped.
    val onValueChange = remember { { newValue: String -> passwordState.value = newValue } }
    // PasswordVisualTransformation masks only what is drawn on screen; passwordState still holds
    // the plain text. The Password keyboard type only hints the input method.
    OutlinedTextField(
      value = password,
      onValueChange = onValueChange,
      modifier = Modifier.fillMaxWidth().testTag("password"),
      enabled = !busy,
      label = { Text("Password") },
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
      singleLine = true,
    )
  }
}
