/*
 * Prints messages with a "3DS DEBUG" prefix only when DEBUG is true; DEBUG is false here, so
 * nothing prints.
 */
package com.solvolia.threeds.widget.internal

internal class Logger private constructor() {

    companion object {

        private const val DEBUG = false

        internal fun debug(msg: String?) {
            if (DEBUG) {
                println("3DS DEBUG: $msg")
            }
        }

    }
}
