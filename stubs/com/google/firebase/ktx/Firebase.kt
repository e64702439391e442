// Stand-in for Firebase's Kotlin entry point: the real SDK needs the maker's Firebase project and reports to
// Google's servers. Only what the app calls is here.
package com.google.firebase.ktx

object Firebase
