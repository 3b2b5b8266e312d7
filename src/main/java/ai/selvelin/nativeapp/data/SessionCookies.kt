/*
 * Acts as an OkHttp cookie jar that holds only two named cookies for one origin. It loads them
 * from stored lines at construction and rewrites storage after each accepted response. Other
 * schemes, hosts or ports get nothing and store nothing.
 */
package ai.selvelin.nativeapp.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class SessionCookies(
    private val origin: HttpUrl,
    private val storage: SessionStorage,
) : CookieJar {
    private val names = setOf("ella_session", "ella_account")
    /**
     * Each stored line is parsed against the origin, and a later line with the same name replaces
     * an earlier one.
     */
    private val cookies = storage.read()
        .lineSequence()
        .mapNotNull { Cookie.parse(origin, it) }
        .filter { it.name in names && it.matches(origin) }
        .associateBy { it.name }
        .toMutableMap()

    private fun sameOrigin(url: HttpUrl) =
        url.scheme == origin.scheme && url.host == origin.host && url.port == origin.port

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (!sameOrigin(url)) return

        cookies
            .filter { it.name in names && it.matches(origin) }
            .forEach { this.cookies[it.name] = it }

        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl) = if (!sameOrigin(url)) {
        emptyList()
    } else {
        cookies.values.filter {
            // Expired cookies are skipped here but stay in the map until the next persist removes
            // them.
            it.expiresAt > System.currentTimeMillis() && it.matches(url)
        }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        storage.write("")
    }

    private fun persist() {
        cookies.entries.removeAll { it.value.expiresAt <= System.currentTimeMillis() }
        storage.write(
            cookies.values
                .filter { it.persistent }
                .joinToString("\n"),
        )
    }
}
