/*
 * Sends debug, info and error messages to Android's log under one fixed tag.
 */
package logging

import android.util.Log

object Logger {
    private const val TAG = "WebWrapper"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }
}
