/*
 * The Application stores itself on construction for get(), which throws if called earlier;
 * Cipher.decode ignores its key.
 */
package v8

import android.app.Application

class App : Application() {
    var noAds = false
    var adsPaused = false
    var adsBlocked = false

    init { app = this }

    companion object {
        private lateinit var app: App

        fun get() = app
    }
}

object Strings {
    val cipher = Cipher()

    class Cipher {
        fun decode(bytes: ByteArray, key: ByteArray) = String(bytes)
    }
}
