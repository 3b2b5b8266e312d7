/*
 * Binds one post to the model's toggleSaved call as a no-argument callback.
 */
package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.Post

internal class ToggleSavedAction(
  private val model: ChymViewModel,
  private val post: Post,
) : () -> Unit {
  override fun invoke() {
    model.toggleSaved(post)
  }
}
