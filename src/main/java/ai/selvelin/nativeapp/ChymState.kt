/*
 * Holds one immutable snapshot of screen state, whose defaults describe a not-yet-ready home
 * screen with no profile, posts, error or message.
 */
package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.Post
import ai.selvelin.nativeapp.data.Profile

data class ChymState(
    val profile: Profile? = null,
    val posts: List<Post> = emptyList(),
    val hasMore: Boolean = false,
    val busy: Boolean = false,
    val ready: Boolean = false,
    val error: String? = null,
    val screen: String = "home",
    val message: String? = null,
)
