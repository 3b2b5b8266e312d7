/*
 * Abstracts where the cookie jar's text is read from and written to.
 */
package ai.selvelin.nativeapp.data

interface SessionStorage {
    fun read(): String
    fun write(value: String)
}
