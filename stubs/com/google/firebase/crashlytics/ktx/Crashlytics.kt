// Stand-in for Firebase Crashlytics: instead of reporting to Google's servers it writes to android.util.Log.
// Only what the app calls is here.
package com.google.firebase.crashlytics.ktx

import android.util.Log
import com.google.firebase.ktx.Firebase

object FirebaseCrashlytics {
    private const val TAG = "Crashlytics"

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "Recorded exception", throwable)
    }
}

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics
