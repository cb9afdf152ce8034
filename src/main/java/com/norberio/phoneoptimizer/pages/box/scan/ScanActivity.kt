/*
 * Builds a list of scan categories, starts a background scan of them, and shows the results once
 * the view model signals that they are ready. setupViews builds the category rows, picking one of
 * two lists by the intent's scan type, and stores them in a fresh ScanResult on the view model. It
 * then launches the matching scan coroutine, a progress observer and a timer. The view model then
 * drives the screen through event codes in handleEvent. Event 1110 stops the timer and copies a
 * snapshot of the result into ItemAdapter. Event 1 does the same through showScanAd after ads
 * close, and event 115 runs the scan again.
 */
package com.norberio.phoneoptimizer.pages.box.scan

import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ca.AdManager
import ca.SizeFormatter
import com.google.android.gms.ads.nativead.NativeAd
import com.phone.boost.clean.optimizer.R
import h9.BaseActivity
import i9.ItemClickListener
import j9.CacheItem
import j9.ScanResult
import j9.ScanTitles
import j9.ScanViewModel
import j9.loadNativeAd
import j9.observeScanProgress
import j9.scanMediaFiles
import j9.scanTikTokFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.nio.charset.StandardCharsets
import v8.App
import v8.Strings
import x8.ActivityBoxScanBinding
import x8.ItemCacheBinding

class ScanActivity : BaseActivity() {
    override val binding: ActivityBoxScanBinding by lazy { ActivityBoxScanBinding.inflate(layoutInflater) }
    override val viewModel: ScanViewModel by viewModels()
    val adapter: ItemAdapter = ItemAdapter()
    /**
     * Replaced from the intent in setupViews. Type 2 selects the four-row list and any other value
     * selects the eight-row list. The same value is passed again to viewModel.scan on event 115.
     */
    var scanType = 1
    var nativeAd: NativeAd? = null
    var adRequested = false
    /**
     * Keeps the native ad load coroutine so that a repeated ready callback does not start a second
     * load while the first is still active.
     */
    var nativeAdJob: Job? = null
    override fun setupViews() {
        binding.setViewModel(viewModel)
        val decoder = Strings.cipher
        // The extra key comes from the cipher, and 1 is used when the intent carries no such
        // extra.
        scanType = intent.getIntExtra(decoder.decode(byteArrayOf(), byteArrayOf()), 1)
        val model = viewModel
        val type = scanType
        AdManager.resetReadyState()
        AdManager.resetClosedState()
        // Cancels any scan job still running before a new ScanResult replaces the old one.
        model.job?.cancel(null)
        model.animRes.set(R.mipmap.box_scan_anim)
        // Rows are added in display order, and rows built with checked = true start out selected.
        val result = ScanResult()
        model.result = result
        // Type 2 builds four rows, and only the two temp rows are preselected.
        if (type == 2) {
            ScanTitles.bindText(R.string.tiktok_clean, model.title)
            model.iconRes.set(R.mipmap.box_tiktok)
            result.items.add(
                CacheItem(App.get().getString(R.string.images_temp), R.mipmap.box_c_temp_img, checked = true)
            )
            result.items.add(
                CacheItem(App.get().getString(R.string.videos_temp), R.mipmap.box_c_temp_video, checked = true)
            )
            result.items.add(
                CacheItem(App.get().getString(R.string.images), R.mipmap.box_c_img)
            )
            result.items.add(
                CacheItem(App.get().getString(R.string.videos), R.mipmap.box_c_video)
            )
            model.viewModelScope.launch {
                scanTikTokFiles(model, type)
            }
        } else {
            result.items.add(
                CacheItem(App.get().getString(R.string.videos), R.mipmap.box_c_video, checked = true)
            )
            result.items.add(
                CacheItem(App.get().getString(R.string.images), R.mipmap.box_c_img, checked = true)
            )
            result.items.add(
                CacheItem(App.get().getString(R.string.audios), R.mipmap.box_c_audios, checked = true)
            )
            result.items.add(
                CacheItem(App.get().getString(R.string.voices), R.mipmap.box_c_voice)
            )
            result.items.add(
                CacheItem(App.get().getString(R.string.documents), R.mipmap.box_c_documents, checked = true)
            )
            result.items.add(
                CacheItem(App.get().getString(R.string.gif), R.mipmap.box_c_gif)
            )
            result.items.add(
                CacheItem(App.get().getString(R.string.sticker), R.mipmap.box_c_sticker, checked = true)
            )
            result.items.add(
                CacheItem(App.get().getString(R.string.wallpaper), R.mipmap.box_c_wallpaper)
            )
            model.viewModelScope.launch {
                scanMediaFiles(model, type)
            }
        }
        // Started after the scan is launched and cancelled in the 1110 branch when results are
        // ready.
        model.timer.start()

        model.viewModelScope.launch {
            // Runs alongside the scan coroutine in the same view model scope.
            observeScanProgress(model)
        }
        // The adapter starts with no items and is filled only by event 1110 or by showScanAd.
        binding.recyclerView.layoutManager = LinearLayoutManager(this@ScanActivity)

        binding.recyclerView.adapter = adapter
    }

    override fun handleEvent(event: Int) {
        when (event) {
            -1 -> {
                finish()
            }
            1 -> {
                // The callback receives a string. One decoded value clears the closed state, and
                // either of two decoded values refreshes the list on the main thread.
                AdManager.onAdsClosed(this@ScanActivity) { onCloseEvent ->
                    val decoder = Strings.cipher
                    if (onCloseEvent == decoder.decode(byteArrayOf(), byteArrayOf())) {
                        AdManager.resetClosedState()
                    }
                    if (onCloseEvent == decoder.decode(byteArrayOf(), byteArrayOf()) || onCloseEvent == decoder.decode(byteArrayOf(), byteArrayOf())) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            showScanAd(this@ScanActivity)
                        }
                    }
                }
            }
            115 -> {
                // Reruns the scan with the same type that setupViews read from the intent.
                viewModel.scan(scanType)
                nativeAd?.destroy()
            }
            1110 -> {
                // The ready callback stops the timer, resets progress to 0 and swaps in a snapshot
                // of the result. Because the whole list is replaced, notifyDataSetChanged is used
                // rather than per-item updates.
                AdManager.onAdsReady(this@ScanActivity) { type ->
                    viewModel.timer.cancel()
                    viewModel.progress.set(0)
                    adapter.items = viewModel.result.snapshot()
                    adapter.notifyDataSetChanged()
                    viewModel.refresh()
                    val decoder = Strings.cipher
                    if (type == decoder.decode(byteArrayOf(), byteArrayOf())) {
                        AdManager.resetReadyState()
                    }
                    // A native ad is loaded only if every app-wide ad flag is clear, adRequested
                    // is false and no earlier load job is still active.
                    if ((type == decoder.decode(byteArrayOf(), byteArrayOf()) || type == decoder.decode(byteArrayOf(), byteArrayOf())) && !App.get().noAds && !App.get().adsPaused && !App.get().adsBlocked && !adRequested && nativeAdJob?.isActive != true) {
                        nativeAdJob = lifecycleScope.launch(Dispatchers.Main) {
                            loadNativeAd(this@ScanActivity)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the native ad after the base class has finished its own destroy work.
        nativeAd?.destroy()
    }

    /**
     * XORs each byte with a two-byte key that wraps around. Index 0 uses key[0], index 1 uses
     * key[1], and index 2 goes back to key[0]. The bytes are then decoded as UTF-8.
     */
    override fun pageName(): String {
        val bytes = byteArrayOf()
        val key = byteArrayOf(53, 66)
        var index = 0
        var keyIndex = 0
        while (index < bytes.size) {
            if (keyIndex >= key.size) {
                keyIndex = 0
            }
            bytes[index] = (bytes[index].toInt() xor key[keyIndex].toInt()).toByte()
            index++
            keyIndex++
        }
        return String(bytes, StandardCharsets.UTF_8)
    }

    companion object {
        const val DEFAULT_MODE = 0
    }

    /**
     * Shows the rows of the current snapshot, so items must be reassigned and notified whenever
     * the result changes.
     */
    inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: ArrayList<CacheItem> = arrayListOf()

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            CacheViewHolder(
                ItemCacheBinding.inflate(
                    layoutInflater,
                    group,
                    false
                )
            )

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {
            // This cast always succeeds because onCreateViewHolder creates only CacheViewHolder,
            // whatever the viewType.
            val cacheListViewHolder = holder as CacheViewHolder
            val item = items[position]
            cacheListViewHolder.binding.ivIcon.setImageResource(item.icon)
            cacheListViewHolder.binding.tvName.text = item.name
            // A positive size is formatted by SizeFormatter, which hands the text to
            // ItemSizeCallback to write into tvSize. A size of zero or less shows fixed text
            // instead.
            if (item.size > 0) {
                SizeFormatter.format(
                    item.size,
                    ItemSizeCallback(
                        cacheListViewHolder
                    )
                )
            } else {
                // The two fixed bytes are XORed with a two-byte key at the same positions and then
                // decoded as UTF-8.
                val bytes = byteArrayOf(-125, 82)
                val key = byteArrayOf(-77, 16)
                var index = 0
                var keyIndex = 0
                while (index < 2) {
                    if (keyIndex >= 2) {
                        keyIndex = 0
                    }
                    bytes[index] = (bytes[index].toInt() xor key[keyIndex].toInt()).toByte()
                    index++
                    keyIndex++
                }
                cacheListViewHolder.binding.tvSize.text = String(bytes, StandardCharsets.UTF_8)
            }
            // The check icon reflects item.checked each time the row is bound.
            if (item.checked) {
                cacheListViewHolder.binding.ivCheck.setImageResource(R.mipmap.choose_ed)
            } else {
                cacheListViewHolder.binding.ivCheck.setImageResource(R.mipmap.choose_normal)
            }
            // A new listener is created on every bind and receives the holder, the item and the
            // activity.
            cacheListViewHolder.binding.root.setOnClickListener(
                ItemClickListener(
                    cacheListViewHolder,
                    item,
                    this@ScanActivity
                )
            )
        }

        override fun getItemCount(): Int = items.size

    }

    class CacheViewHolder(val binding: ItemCacheBinding) : RecyclerView.ViewHolder(binding.root) {
        companion object {
            const val NO_POSITION = 0
        }
    }
}

/**
 * Writes formatted size text into the size view of the holder it was built with.
 */
class ItemSizeCallback(val holder: ScanActivity.CacheViewHolder) : (String) -> Unit {
    override fun invoke(text: String) { holder.binding.tvSize.text = text }
}

/**
 * Refreshes the list from a new snapshot of the scan result and refreshes the view model. Event 1
 * calls it on the main thread after ads close.
 */
fun showScanAd(activity: ScanActivity) {
    activity.adapter.items = activity.viewModel.result.snapshot()
    activity.adapter.notifyDataSetChanged()
    activity.viewModel.refresh()
}
