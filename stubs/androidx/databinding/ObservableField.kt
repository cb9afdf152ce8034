// Stand-in: databinding-runtime's ObservableField and ObservableInt are not served.
package androidx.databinding

open class ObservableField<T>(private var value: T) : Observable {
    private val callbacks = ArrayList<Observable.OnPropertyChangedCallback>()

    fun get() = value

    /**
     * This always notifies; the library's set notifies only when the value changes.
     */
    fun set(value: T) {
        this.value = value
        callbacks.forEach { it.onPropertyChanged(this, 0) }
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) { callbacks.add(callback) }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) { callbacks.remove(callback) }
}

class ObservableInt(value: Int = 0) : ObservableField<Int>(value)
