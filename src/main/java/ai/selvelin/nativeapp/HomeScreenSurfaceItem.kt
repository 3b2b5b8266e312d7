/*
 * Draws the home header card as a lazy list item: a rounded surface holding a full-width column
 * with two fixed lines of text. Composition passes down through three nested classes in order:
 * surface, then column, then text. The state and model are handed down but never read by the
 * drawing.
 */
package ai.selvelin.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HomeScreenSurfaceItem(
  private val state: ChymState,
  private val model: ChymViewModel,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // Surface clips its content to this 20 dp shape, so the column's own background gets the same
    // rounded corners.
    Surface(
      shape = RoundedCornerShape(20.dp),
      color = Color(0xFFE4EDE6),
    ) {
      HomeScreenSurfaceContent(state, model).invoke()
    }
  }

  private class HomeScreenSurfaceContent(
    private val state: ChymState,
    private val model: ChymViewModel,
  ) {
    @Composable
    fun invoke() {
      Column(
        Modifier
          .fillMaxWidth()
          .background(Color(0xFFD0C1C6)),
      ) {
        // this is the ColumnScope; the Text calls run inside the Column's content, so they stack
        // top to bottom.
        HomeHeaderColumnContent().invoke(this)
      }
    }

    private class HomeHeaderColumnContent {
      @Composable
      fun invoke(scope: ColumnScope) {
        Text("CHYM", color = Color(0xFF3445FF), fontSize = 20.sp)
        Text("Calm, persistent recall.", color = Color(0xFF9E9E5E), fontSize = 14.sp)
      }
    }
  }
}
