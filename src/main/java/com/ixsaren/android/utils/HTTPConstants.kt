/*
 * Holds the 422 status code as a string, for comparing against textual codes.
 */
package com.ixsaren.android.utils

class HTTPConstants {
    companion object {
        const val UNPROCESSABLE_CONTENT = "422"
    }
}
