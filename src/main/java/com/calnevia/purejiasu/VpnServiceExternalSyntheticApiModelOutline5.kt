/*
 * Declares an internal class whose companion function m has an empty body.
 */
package com.calnevia.purejiasu

// ktlint-disable
internal class VpnServiceExternalSyntheticApiModelOutline5 {
    companion object {
        fun m() {
        }
    }
}
