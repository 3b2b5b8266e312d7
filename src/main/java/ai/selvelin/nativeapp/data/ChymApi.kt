/*
 * Talks to the Chym HTTP API with OkHttp and org.json and turns replies into Profile, Feed and
 * Post values. Every suspend call goes through the private request, which resolves a path against
 * baseUrl, refuses other origins, runs the blocking call on Dispatchers.IO and returns the reply
 * as a JSONObject or throws. initialize, login and logout each end with a second call to me, so
 * they return the profile the server reports after the change. Profile keeps its raw JSON so
 * updateProfile can send back fields the form does not edit.
 */
package ai.selvelin.nativeapp.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ChymApi(val baseUrl: HttpUrl, val client: OkHttpClient) {
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * The blocking execute runs on Dispatchers.IO, so callers may use any coroutine context.
     */
    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // requireNotNull fails for a path that doesn't resolve; the next check throws
            // IllegalArgumentException for a path such as //other.host/x that resolves to another
            // host.
            val url = requireNotNull(baseUrl.resolve(path))
            // Only allow requests to the configured origin.
            require(url.host == baseUrl.host && url.port == baseUrl.port && url.scheme == baseUrl.scheme)
            val builder = Request.Builder().url(url).header("Accept", "application/json")
            // Non-GET requests carry this extra header; GETs send only Accept.
            if (method != "GET") builder.header("X-Ella-Request", "reactions")
            // OkHttp rejects a body on GET and requires one on POST and PUT, so GET gets null and
            // others get the JSON body, or {} when body is null.
            builder.method(
                method,
                if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(jsonType)
            )
            // use closes the response even when the block throws.
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // Empty or non-JSON text gives null instead of throwing, so an error reply with an
                // HTML body still reaches the status handling below.
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (!response.isSuccessful) {
                    // A string detail from the server wins; otherwise the status picks the text,
                    // e.g. 429 without detail gives the try-later message.
                    val detail = json?.opt("detail") as? String
                    throw ApiException(
                        response.code,
                        detail ?: when (response.code) {
                            401 -> "Your session expired. Please sign in again."
                            429 -> "Too many attempts. Please try again later."
                            422 -> "Please check your details and try again."
                            else -> "Chym could not complete that request. Please try again."
                        }
                    )
                }
                // A successful reply must be a JSON object; an empty body, as with a 204, ends
                // here as IOException.
                json ?: throw IOException("The server returned an unexpected response.")
            }
        }

    /**
     * The session reply is ignored; request throws if it fails, so me runs only after success.
     */
    suspend fun initialize(): Profile { request("api/session"); return me() }
    suspend fun me(): Profile = Profile.parse(request("api/community/me"))
    suspend fun login(email: String, password: String): Profile {
        // Email is trimmed, the password is sent unchanged.
        request("api/community/auth/login", "POST", JSONObject().put("email", email.trim()).put("password", password))
        return me()
    }
    /**
     * Returns whatever me reports after the logout call.
     */
    suspend fun logout(): Profile { request("api/community/auth/logout", "POST"); return me() }

    /**
     * Asks for 12 recent posts from offset, the count already loaded: the second page uses offset
     * 12.
     */
    suspend fun feed(offset: Int = 0): Feed {
        val json = request("api/community/posts?sort=recent&limit=12&offset=$offset")
        // A missing posts array, or a post lacking id, caption or media_id, throws JSONException;
        // other fields default to empty text or false, and media_type to image.
        val array = json.getJSONArray("posts")
        val posts = (0 until array.length()).map { index ->
            val p = array.getJSONObject(index)
            Post(
                p.getString("id"),
                p.optString("author_name"),
                p.optString("username"),
                p.getString("caption"),
                p.optString("location"),
                p.getString("media_id"),
                p.optString("alt_text"),
                p.optBoolean("is_test"),
                p.optBoolean("saved"),
                p.optString("media_type", "image")
            )
        }
        // has_more defaults to false when absent, which ends paging.
        return Feed(posts, json.optBoolean("has_more"))
    }

    suspend fun savePost(id: String, saved: Boolean) {
        // Sends the wanted saved flag, not a toggle; the reply is discarded.
        request("api/community/posts/$id/save", "PUT", JSONObject().put("saved", saved))
    }

    suspend fun updateProfile(profile: Profile, name: String, username: String, bio: String, city: String): Profile {
        // Copies these keys from the last known profile JSON so the PUT carries them unchanged;
        // keys absent there are left out.
        val current = JSONObject(profile.raw)
        val payload = JSONObject()
        listOf("website", "guest_name", "guest_email", "ella_welcome", "profile_visibility", "avatar_id").forEach {
            if (current.has(it)) payload.put(it, current.get(it))
        }
        // The edited fields are trimmed, and city is sent as home_location, the key Profile.parse
        // reads it from.
        payload
            .put("name", name.trim())
            .put("username", username.trim())
            .put("bio", bio.trim())
            .put("home_location", city.trim())
        // The reply becomes the new Profile, so it must be a full profile object.
        return Profile.parse(request("api/community/me", "PUT", payload))
    }

    /**
     * Example: id m1 gives the base plus api/community/media/m1?width=960, and with video true
     * &poster=true is appended.
     */
    fun mediaUrl(id: String, video: Boolean = false): String =
        baseUrl.resolve("api/community/media/$id?width=960${if (video) "&poster=true" else ""}").toString()
}

/**
 * Returns null for a missing key, JSON null or empty text; a number comes back as text, e.g. 42
 * becomes "42".
 */
private fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).ifEmpty { null }

/**
 * One feed entry as built by feed; author, location and alt may be empty, and mediaId is the id
 * for mediaUrl.
 */
data class Post(
    val id: String,
    val author: String,
    val username: String,
    val caption: String,
    val location: String,
    val mediaId: String,
    val alt: String,
    val isTest: Boolean,
    val saved: Boolean,
    val mediaType: String,
)

/**
 * One page of posts plus whether the server reports more after it.
 */
data class Feed(val posts: List<Post>, val hasMore: Boolean)

/**
 * A guest's profile has authenticated false; raw keeps the JSON text for the fields not edited here.
 */
data class Profile(
    val authenticated: Boolean,
    val id: String?,
    val name: String,
    val username: String,
    val bio: String,
    val city: String,
    val raw: String,
) {
    companion object {
        /**
         * authenticated reads as false when absent; id stays null when missing or empty, the text
         * fields become empty strings, and raw is the whole object serialised again for
         * updateProfile.
         */
        fun parse(json: JSONObject) = Profile(
            json.optBoolean("authenticated"),
            json.nullableString("id"),
            json.nullableString("name").orEmpty(),
            json.nullableString("username").orEmpty(),
            json.nullableString("bio").orEmpty(),
            json.nullableString("home_location").orEmpty(),
            json.toString(),
        )
    }
}
