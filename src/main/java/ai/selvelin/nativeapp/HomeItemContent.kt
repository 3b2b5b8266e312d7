/*
 * Renders one post of a lazy list as a PostCard, giving it a media URL and a save-toggle action.
 */
package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.Post
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class HomeItemContent(
  private val items: List<Post>,
  private val model: ChymViewModel,
  private val state: ChymState,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val post = items[index]
    // The flag is true only when mediaType is exactly "video".
    val url = model.api.mediaUrl(post.mediaId, post.mediaType == "video")
    // Re-created whenever model or post changes.
    val onToggleSaved = remember(model, post) { ToggleSavedAction(model, post) }
    PostCard(
      post,
      url,
      state.busy,
      onToggleSaved,
    )
  }
}
