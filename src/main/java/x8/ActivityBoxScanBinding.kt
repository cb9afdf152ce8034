/*
 * Hand-written view bindings for the scan page and its cache rows. setViewModel ties each
 * observable in ScanViewModel to one view: show writes the current value once and then rewrites it
 * on every change notification, so the views follow the model. Back and Clean taps do no work
 * here; they post events -1 and 115 through the view model for the activity's handleEvent. Every
 * lookup uses !!, so a layout that lacks one of these ids throws when the binding is built or
 * bound.
 */
package x8

import android.view.*
import android.widget.*
import androidx.databinding.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.phone.boost.clean.optimizer.R
import j9.ScanViewModel

class ActivityBoxScanBinding(private val rootView: View) : ViewBinding {
    val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)!!

    override fun getRoot() = rootView

    fun setViewModel(viewModel: ScanViewModel) {
        show(R.id.title, viewModel.title, TextView::setText)
        show(R.id.icon, viewModel.iconRes, ImageView::setImageResource)
        show(R.id.anim, viewModel.animRes, ImageView::setImageResource)
        show(R.id.progress, viewModel.progress, ProgressBar::setProgress)
        // The total is formatted into the R.string.clean text, so a total of 10B reads Clean 10B
        // in the tests.
        show(R.id.clean, viewModel.total) { view: TextView, total -> view.text = view.context.getString(R.string.clean, total) }
        rootView.findViewById<View>(R.id.back)!!.setOnClickListener { viewModel.post(-1) }
        rootView.findViewById<View>(R.id.clean)!!.setOnClickListener { viewModel.post(115) }
    }

    private fun <V : View, T> show(id: Int, field: ObservableField<T>, update: (V, T) -> Unit) {
        val view = rootView.findViewById<V>(id)!!
        update(view, field.get())
        field.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) = update(view, field.get())
        })
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityBoxScanBinding(inflater.inflate(R.layout.activity_box_scan, null))
    }
}

class ItemCacheBinding(private val rootView: View) : ViewBinding {
    val ivIcon = rootView.findViewById<ImageView>(R.id.ivIcon)!!
    val tvName = rootView.findViewById<TextView>(R.id.tvName)!!
    val tvSize = rootView.findViewById<TextView>(R.id.tvSize)!!
    val ivCheck = rootView.findViewById<ImageView>(R.id.ivCheck)!!

    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) = ItemCacheBinding(inflater.inflate(R.layout.item_cache, parent, attach))
    }
}
