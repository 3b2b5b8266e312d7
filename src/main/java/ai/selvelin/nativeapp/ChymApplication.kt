/*
 * Creates the app-wide ChymApi lazily on first access to api, on a base URL parsed with toHttpUrl,
 * which throws on a malformed value. Its OkHttp client stores session cookies through
 * SessionCookies backed by EncryptedSessionStorage. Coil's image loader is built on the client
 * that api exposes.
 */
package ai.selvelin.nativeapp

import ai.selvelin.nativeapp.data.ChymApi
import ai.selvelin.nativeapp.data.EncryptedSessionStorage
import ai.selvelin.nativeapp.data.SessionCookies
import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class ChymApplication : Application(), ImageLoaderFactory {
    val api: ChymApi by lazy {
        // The chym.api system property points the app at another server, such as the stand-in in stubs/.
        val baseUrl = System.getProperty("chym.api", BuildConfig.API_BASE_URL).toHttpUrl()
        // With redirects off, a 3xx response reaches ChymApi unchanged, and the 25-second call
        // timeout caps the whole call beyond the separate connect and read limits.
        val client = OkHttpClient.Builder()
            .cookieJar(SessionCookies(baseUrl, EncryptedSessionStorage(this)))
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .build()
        ChymApi(baseUrl, client)
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this).okHttpClient(api.client).crossfade(true).build()
}
