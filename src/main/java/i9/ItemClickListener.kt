/*
 * A click toggles the item's checked flag, swaps the row's tick image to match and has the view
 * model recompute the total of ticked sizes.
 */
package i9

import android.view.View
import com.norberio.phoneoptimizer.pages.box.scan.ScanActivity
import com.phone.boost.clean.optimizer.R
import j9.CacheItem

class ItemClickListener(val holder: ScanActivity.CacheViewHolder, val item: CacheItem, val activity: ScanActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        item.checked = !item.checked
        holder.binding.ivCheck.setImageResource(if (item.checked) R.mipmap.choose_ed else R.mipmap.choose_normal)
        activity.viewModel.refresh()
    }
}
