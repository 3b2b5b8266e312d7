/*
 * Failed HTTP reply: status code plus a message ready to show.
 */
package ai.selvelin.nativeapp.data

import java.io.IOException

class ApiException(val status: Int, message: String) : IOException(message)
