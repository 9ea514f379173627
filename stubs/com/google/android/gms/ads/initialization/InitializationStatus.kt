// Stand-in for the Google Mobile Ads SDK (not served here): the members that the app calls.
package com.google.android.gms.ads.initialization

interface InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
