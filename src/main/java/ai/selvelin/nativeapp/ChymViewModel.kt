/*
 * Keeps the app's screen state in one StateFlow and runs API calls through a gate that allows one
 * job at a time. Each public action hands its suspend work to work(), which turns failures into a
 * user-facing error string. Actions called while a job is running do nothing. Construction starts
 * refresh(), which loads the profile and then the first feed page; login and logout follow the
 * same profile-then-feed order.
 */
package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.ApiException
import ai.selvelin.nativeapp.data.Post
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChymViewModel(application: Application) : AndroidViewModel(application) {
    val api = (application as ChymApplication).api
    private val mutable = MutableStateFlow(ChymState())
    val state: StateFlow<ChymState> = mutable.asStateFlow()

    init {
        refresh()
    }

    // Runs one job at a time: ignored while busy, clears error and message, and always ends not busy.
    private fun work(block: suspend () -> Unit) {
        if (mutable.value.busy) return
        mutable.update {
            it.copy(
                busy = true,
                error = null,
                message = null
            )
        }
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope stops the job instead of showing
                // an error; busy is still cleared in finally.
                throw e
            } catch (e: Exception) {
                val message = when (e) {
                    is ApiException -> e.message
                    is IOException -> "Unable to connect to Chym. Check your connection and try again."
                    else -> "Something went wrong. Please try again."
                }
                mutable.update { it.copy(error = message) }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    private suspend fun loadFeed() {
        val feed = api.feed()
        mutable.update {
            it.copy(
                posts = feed.posts,
                hasMore = feed.hasMore,
                ready = true
            )
        }
    }

    fun refresh() = work {
        val profile = api.initialize()
        mutable.update { it.copy(profile = profile) }
        loadFeed()
    }

    fun navigate(screen: String) {
        if (!mutable.value.busy) mutable.update { it.copy(error = null, screen = screen, message = null) }
    }

    fun login(email: String, password: String) = work {
        val profile = api.login(email, password)
        mutable.update {
            // Posts are emptied before the reload, so if loadFeed fails the old session's posts
            // are not left on screen.
            it.copy(profile = profile, posts = emptyList(), screen = "home")
        }
        loadFeed()
    }

    fun logout() = work {
        val profile = api.logout()
        mutable.update {
            it.copy(profile = profile, posts = emptyList(), screen = "home")
        }
        loadFeed()
    }

    fun saveProfile(name: String, username: String, bio: String, city: String) = work {
        // A missing profile throws IllegalArgumentException, which work() reports as the generic
        // error.
        val profile = requireNotNull(mutable.value.profile)
        val updated = api.updateProfile(profile, name, username, bio, city)
        mutable.update {
            it.copy(
                profile = updated,
                screen = "profile",
                message = "Profile saved"
            )
        }
    }

    fun toggleSaved(post: Post) {
        val current = mutable.value.profile
        // Signed-out users are sent to the login screen and no request is made.
        if (current == null || !current.authenticated) {
            navigate("login")
            return
        }
        work {
            api.savePost(post.id, !post.saved)
            mutable.update {
                it.copy(
                    posts = it.posts.map { item ->
                        if (item.id == post.id) item.copy(saved = !post.saved) else item
                    }
                )
            }
        }
    }

    fun loadMore() = work {
        // The offset is the count already loaded: with 20 posts, this requests feed(20).
        // distinctBy keeps the first copy of any repeated id.
        val feed = api.feed(mutable.value.posts.size)
        mutable.update {
            it.copy(
                posts = (it.posts + feed.posts).distinctBy { post -> post.id },
                hasMore = feed.hasMore
            )
        }
    }
}
