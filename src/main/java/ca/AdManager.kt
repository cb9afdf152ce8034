/*
 * AdManager records a ready or closed flag and then hands the string decoded by Strings.cipher to
 * the callback; SizeFormatter passes a scaled byte-count label to its callback.
 */
package ca

import android.app.Activity
import v8.Strings

object AdManager {
    private var ready = false
    private var closed = false

    fun resetReadyState() { ready = false }

    fun resetClosedState() { closed = false }

    fun onAdsReady(activity: Activity, callback: (String) -> Unit) {
        ready = true
        callback(Strings.cipher.decode(byteArrayOf(), byteArrayOf()))
    }

    fun onAdsClosed(activity: Activity, callback: (String) -> Unit) {
        closed = true
        callback(Strings.cipher.decode(byteArrayOf(), byteArrayOf()))
    }
}

object SizeFormatter {
    fun format(size: Long, callback: (String) -> Unit) {
        var value = size.toDouble()
        var unit = 0
        // This loop divides at most three times, so G is the largest unit: 2048 gives 2.00KB and 3
        // shl 30 gives 3.00GB.
        while (value >= 1024 && unit < 3) {
            value /= 1024
            unit++
        }
        callback(if (unit == 0) "${size}B" else "%.2f%cB".format(value, "KMG"[unit - 1]))
    }
}
