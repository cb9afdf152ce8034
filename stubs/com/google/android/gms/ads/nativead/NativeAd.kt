// Stand-in for the ad SDK's NativeAd, which is not served.
package com.google.android.gms.ads.nativead

/**
 * Unlike the SDK's abstract NativeAd, this class is built directly, and destroy only sets
 * destroyed.
 */
class NativeAd {
    var destroyed = false

    fun destroy() { destroyed = true }
}
