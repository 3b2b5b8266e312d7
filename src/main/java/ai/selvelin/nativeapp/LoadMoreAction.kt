/*
 * Wraps the model's loadMore call as a no-argument click callback.
 */
package ai.selvelin.nativeapp

internal class LoadMoreAction(private val model: ChymViewModel) : () -> Unit {
  override fun invoke() {
    model.loadMore()
  }
}
