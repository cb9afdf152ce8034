/*
 * onCreate shows the binding's root and wires the view model's posted int events to handleEvent
 * before it calls setupViews, so events posted during setup already arrive; binding and viewModel
 * must be usable when onCreate reads them.
 */
package h9

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding

abstract class BaseActivity : ComponentActivity() {
    abstract val binding: ViewBinding
    abstract val viewModel: BaseViewModel
    abstract fun setupViews()
    abstract fun handleEvent(event: Int)
    abstract fun pageName(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel.onEvent = ::handleEvent
        setupViews()
    }
}

open class BaseViewModel : ViewModel() {
    var onEvent: (Int) -> Unit = {}

    fun post(event: Int) = onEvent(event)
}
