/*
 * Checks that session cookies are stored encrypted and that a fresh ChymApplication on the same
 * storage sends the session an earlier login got. The StandIn rule provides the server.
 */
package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.EncryptedSessionStorage
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val standIn = StandIn()

    private val first = ApplicationProvider.getApplicationContext<ChymApplication>()

    @Test
    fun storageKeepsCookiesEncryptedAcrossInstances() {
        val cookie = "ella_session=secret-token-42; path=/"
        // Two separate instances are used, so the read goes through the stored file rather than
        // one object's memory.
        EncryptedSessionStorage(first).write(cookie)
        assertEquals(cookie, EncryptedSessionStorage(first).read())
        // Reads every shared-preferences file raw, and the token must not appear in it as plain
        // text.
        val stored = File(first.dataDir, "shared_prefs").listFiles()!!.joinToString { it.readText() }
        assertFalse(stored.contains("secret-token-42"))
    }

    @Test
    fun aNewStartSendsTheSessionTheLastOneGot() = runBlocking {
        first.api.initialize()
        assertTrue(first.api.login("mira@chym.test", "calm-recall").authenticated)
        // A second application on the same storage is the app started anew.
        val second = ChymApplication()
        ReflectionHelpers.callInstanceMethod<Unit>(second, "attach", ClassParameter.from(Context::class.java, first.baseContext))
        assertEquals("mira", second.api.me().username)
    }
}
