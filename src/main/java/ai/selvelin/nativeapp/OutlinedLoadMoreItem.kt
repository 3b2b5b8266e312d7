/*
 * Renders a full-width outlined Load more button as a lazy list item. Clicking it asks the model
 * to load more, and the button is disabled while state.busy is true.
 */
package ai.selvelin.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class OutlinedLoadMoreItem(
  private val model: ChymViewModel,
  private val state: ChymState,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // The click action is kept across recompositions while the model stays the same.
    val onClick = remember(model) { LoadMoreAction(model) }
    // Arguments are positional: onClick, modifier, then enabled, so the third value disables the
    // button during busy work.
    OutlinedButton(
      onClick,
      Modifier.fillMaxWidth(),
      !state.busy,
    ) {
      Text("Load more")
    }
  }
}
