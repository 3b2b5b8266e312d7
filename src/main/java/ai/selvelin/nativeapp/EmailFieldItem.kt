/*
 * Renders a single-line email field as a lazy list item; the text lives in a caller-owned
 * MutableState, so edits are written back there rather than kept locally. Input is disabled while
 * busy is true.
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

internal class EmailFieldItem(
  private val busy: Boolean,
  private val emailState: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // Reading value during composition subscribes this item, so each keystroke written to the
    // state recomposes the field.
    val email = emailState.value
    // Keyed on emailState, so the write lambda is rebuilt if a different state object is passed,
    // and stays the same instance otherwise.
    val onValueChange = remember(emailState) { { newValue: String -> emailState.value = newValue } }
    OutlinedTextField(
      value = email,
      onValueChange = onValueChange,
      modifier = Modifier.fillMaxWidth().testTag("email"),
      enabled = !busy,
      label = { Text("Email") },
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
      singleLine = true,
    )
  }
}
