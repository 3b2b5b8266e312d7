package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.Post

// Maps a list index to the key of the item at that index.
internal class ItemKeyLambda(private val key: (Post) -> String, private val items: List<Post>) :
    (Int) -> Any {
  /**
   * Index must lie within items, or items[index] throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any =
    key(items[index])
}
