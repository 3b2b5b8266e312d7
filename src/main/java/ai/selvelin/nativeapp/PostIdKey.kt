/*
 * Uses each post's id as its lazy-list item key.
 */
package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.Post

internal val PostIdKey: (Post) -> String = {
  it.id
}
