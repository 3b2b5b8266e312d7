/*
 * Drives MainActivity through a Compose test rule under Robolectric at a fixed phone size, against
 * the stubs/chym_api.py server that the StandIn rule starts. Tests check ChymViewModel state
 * directly as well as the UI. Any action that starts a server call must be followed by settle,
 * which pumps the main looper until the model is ready and not busy.
 */
package ai.selvelin.nativeapp

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ChymAppTest {
    /**
     * Order 0 runs the server and sets the chym.api property before the order 1 rule launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val standIn = StandIn()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * This is lazy because the activity exists only once the rule has launched it. The activity as
     * owner yields the same view model the screen uses.
     */
    private val model by lazy { ViewModelProvider(app.activity)[ChymViewModel::class.java] }
    /**
     * A getter, so each read sees the latest state value.
     */
    private val state get() = model.state.value

    // The app's jobs end on the main looper, which Robolectric runs only when asked.
    private fun settle() = app.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); state.ready && !state.busy }

    /**
     * Signs in through the model rather than the form, waiting for the first load and then for the
     * login.
     */
    private fun signIn() {
        settle()
        model.login("mira@chym.test", "calm-recall")
        settle()
    }

    @Test
    fun opensOnTheStandInsFeed() {
        settle()
        // The first page holds 12 posts.
        assertEquals(12, state.posts.size)
        assertFalse(state.profile!!.authenticated)
        app.onNodeWithText("CHYM").assertExists()
        app.onNodeWithText("Sign in to save posts and edit your profile.").assertExists()
        app.onNodeWithTag("feed").performScrollToNode(hasText("Morning light on the river."))
        app.onNodeWithText("Mira Okafor").assertExists()
        app.onNodeWithTag("feed").performScrollToNode(hasText("Video preview"))
        app.onNodeWithTag("feed").performScrollToNode(hasText("TEST"))
    }

    @Test
    fun loadMoreAppendsTheNextPageUntilThereIsNoMore() {
        settle()
        app.onNodeWithTag("feed").performScrollToNode(hasText("Load more"))
        app.onNodeWithText("Load more").performClick()
        settle()
        // The first 12 posts plus 3 more give p15 down to p1, newest first. hasMore turns false,
        // so the button goes away.
        assertEquals((15 downTo 1).map { "p$it" }, state.posts.map { it.id })
        assertFalse(state.hasMore)
        app.onNodeWithText("Load more").assertDoesNotExist()
    }

    @Test
    fun signInShowsTheServersDetailThenReachesTheFeedSignedIn() {
        settle()
        app.onNodeWithText("Sign in").performClick()
        // The email keeps its padding for both attempts, and the second attempt still succeeds.
        app.onNodeWithTag("email").performTextInput("  mira@chym.test ")
        app.onNodeWithTag("password").performTextInput("wrong")
        app.onNodeWithText("Sign in").performClick()
        settle()
        // The server's own detail text is shown for a wrong password.
        app.onNodeWithText("That email and password don't match.").assertExists()
        app.onNodeWithTag("password").performTextReplacement("calm-recall")
        app.onNodeWithText("Sign in").performClick()
        settle()
        assertTrue(state.profile!!.authenticated)
        assertEquals(12, state.posts.size)
        app.onNodeWithTag("feed").assertExists()
        app.onNodeWithText("Sign in to save posts and edit your profile.").assertDoesNotExist()
    }

    @Test
    fun signOutFromTheProfileReturnsToASignedOutHome() {
        signIn()
        app.onNodeWithText("Profile").performClick()
        app.onNodeWithText("Mira Okafor").assertExists()
        app.onNodeWithText("@mira").assertExists()
        app.onNodeWithText("Sign out").performClick()
        settle()
        assertEquals("home", state.screen)
        app.onNodeWithText("Sign in to save posts and edit your profile.").assertExists()
    }

    @Test
    fun editingTheProfileSendsTrimmedFieldsAndKeepsTheOthers() {
        signIn()
        app.onNodeWithText("Profile").performClick()
        app.onNodeWithText("Edit profile").performClick()
        // Matching text together with a set-text action picks the editable Name field rather than
        // a bare label.
        app.onNode(hasText("Name") and hasSetTextAction()).performTextReplacement("  Mira O  ")
        app.onNode(hasText("City") and hasSetTextAction()).performTextReplacement(" Faro ")
        app.onNodeWithText("Save").performClick()
        settle()
        app.onNodeWithText("Profile saved").assertExists()
        app.onNodeWithText("Mira O").assertExists()
        assertEquals("profile", state.screen)
        // raw is the profile JSON as the server returned it. City comes back trimmed as
        // home_location, while the fields left unedited keep their earlier values.
        val stored = JSONObject(state.profile!!.raw)
        assertEquals("Faro", stored.getString("home_location"))
        assertEquals("https://mira.example", stored.getString("website"))
        assertEquals("a1", stored.getString("avatar_id"))
    }

    @Test
    fun savingAPostFlipsItsIconAndSignedOutOpensTheLogin() {
        settle()
        // Signed out, tapping save switches to login without a request, so busy stays false and no
        // settle is needed.
        app.onNodeWithTag("save_p15").performClick()
        assertEquals("login", state.screen)
        assertFalse(state.busy)
        app.onNodeWithTag("login_form").assertExists()
        app.onNodeWithContentDescription("Back").performClick()
        signIn()
        app.onNodeWithTag("save_p15").performClick()
        settle()
        assertTrue(state.posts.first().saved)
        app.onNodeWithContentDescription("Saved").assertExists()
        model.refresh()
        settle()
        // The flag survives a refresh, so it was stored by the server and not only in local state.
        assertTrue("the stand-in kept the flag", state.posts.first().saved)
    }

    @Test
    fun barsAndBackMoveBetweenScreens() {
        signIn()
        app.onNodeWithText("Profile").performClick()
        app.onNodeWithTag("profile").assertExists()
        app.onNodeWithText("Home").performClick()
        app.onNodeWithTag("feed").assertExists()
        // Back from edit returns to profile, whether through the top bar button or the system back
        // dispatcher. System back from login returns to the feed.
        model.navigate("edit")
        app.onNodeWithContentDescription("Back").performClick()
        app.onNodeWithTag("profile").assertExists()
        model.navigate("edit")
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithTag("profile").assertExists()
        model.navigate("login")
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithTag("feed").assertExists()
    }

    @Test
    fun noConnectionShowsTheUnableToConnectBanner() {
        settle()
        // Stopping the server process makes the next refresh fail to connect.
        standIn.after()
        app.onNodeWithContentDescription("Refresh").performClick()
        settle()
        app.onNodeWithText("Unable to connect to Chym. Check your connection and try again.").assertExists()
    }
}
