/*
 * Content-type function that gives every post the same null type.
 */
package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.Post

internal val DefaultContentType: (Post) -> Any? = {
  null
}
