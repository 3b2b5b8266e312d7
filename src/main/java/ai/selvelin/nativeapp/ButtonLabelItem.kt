/*
 * Renders the sign-in button label, whose text depends only on the busy flag fixed at
 * construction.
 */
package ai.selvelin.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ButtonLabelItem(private val busy: Boolean) {
  @Composable
  operator fun invoke(scope: RowScope) {
    Text(
      if (busy) "Signing in…" else "Sign in",
      fontSize = 16.sp,
    )
  }
}
