/*
 * Tests ChymApi error messages and SessionCookies filtering against an in-process JDK HttpServer
 * on a free port. Its one handler reads the status and body fields on each request, so each call
 * is answered with whatever the test set last.
 */
package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.ChymApi
import ai.selvelin.nativeapp.data.SessionCookies
import ai.selvelin.nativeapp.data.SessionStorage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules under the jobs: how HTTP errors read, and which cookies are kept. */
class ChymApiTest {
    private var status = 200
    private var body = ""
    /**
     * Port 0 lets the OS pick a free port, which origin reads back. The reply's Content-Length
     * matches the body's byte count.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val origin = "http://localhost:${server.address.port}/".toHttpUrl()

    @After
    fun stop() = server.stop(0)

    /**
     * Sets the reply, calls me() with a fresh client and returns the thrown exception's message,
     * or null if the call succeeds.
     */
    private fun failure(code: Int, text: String): String? {
        status = code
        body = text
        return runCatching { runBlocking { ChymApi(origin, OkHttpClient()).me() } }.exceptionOrNull()?.message
    }

    @Test
    fun errorsWithoutAStringDetailReadAsTheirStatus() {
        // A list detail, an HTML body and a 200 with a JSON array all yield fixed messages rather
        // than the body's text.
        assertEquals("Please check your details and try again.", failure(422, """{"detail": [{"msg": "email"}]}"""))
        assertEquals("Too many attempts. Please try again later.", failure(429, "<html>busy</html>"))
        assertEquals("The server returned an unexpected response.", failure(200, "[]"))
    }

    @Test
    fun onlyTheOriginsPersistentSessionCookiesAreStored() {
        val storage = object : SessionStorage {
            var value = ""
            override fun read() = value
            override fun write(value: String) {
                this.value = value
            }
        }
        val jar = SessionCookies(origin, storage)
        val other = "http://other.test/".toHttpUrl()
        // From the origin, only the two ella_ cookies are kept and tracker is dropped. The cookie
        // from the other host is ignored.
        jar.saveFromResponse(origin, listOf("ella_session=s; Max-Age=600", "ella_account=a", "tracker=t; Max-Age=600").map { Cookie.parse(origin, it)!! })
        jar.saveFromResponse(other, listOf(Cookie.parse(other, "ella_account=x; Max-Age=600")!!))
        assertEquals(listOf("s", "a"), jar.loadForRequest(origin).map { it.value })
        // A new jar over the same storage restores only the cookie with Max-Age, so ella_account,
        // which has no expiry, is served from memory but not persisted.
        assertEquals(listOf("s"), SessionCookies(origin, storage).loadForRequest(origin).map { it.value })
    }
}
