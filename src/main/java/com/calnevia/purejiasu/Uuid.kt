/*
 * Formats a 32-character string into the 8-4-4-4-12 UUID layout. Any other length fails require
 * with IllegalArgumentException.
 */
package com.calnevia.purejiasu

fun hyphenateUUID(uuid: String): String {
    require(uuid.length == 32) { "Invalid UUID format. Must be 32 characters long without hyphens." }

    return "${uuid.substring(0, 8)}-${uuid.substring(8, 12)}-${uuid.substring(12, 16)}-${
        uuid.substring(
            16,
            20
        )
    }-${uuid.substring(20, 32)}"
}
