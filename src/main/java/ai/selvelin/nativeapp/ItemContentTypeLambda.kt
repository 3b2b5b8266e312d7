package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.Post

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeLambda(
  private val contentType: (Post) -> Any?,
  private val items: List<Post>,
) : (Int) -> Any? {
  /**
   * An out-of-range index throws, because items[index] is used.
   */
  override fun invoke(index: Int): Any? =
    contentType(items[index])
}
