/*
 * Scan state and work for the cache-cleaning screen. scanFolders fills each CacheItem in
 * ScanResult with the files under the folder at the same index and with their total size. It
 * stores its coroutine's Job so that observeScanProgress can wait for it and then post event 1110.
 * refresh sums the ticked items into the total label, and scan deletes the ticked items' files on
 * the IO dispatcher before it posts event 1. The observable fields are what the page binding
 * displays.
 */
package j9

import android.os.CountDownTimer
import android.os.Environment
import androidx.databinding.*
import androidx.lifecycle.viewModelScope
import ca.SizeFormatter
import com.google.android.gms.ads.nativead.NativeAd
import com.norberio.phoneoptimizer.pages.box.scan.ScanActivity
import h9.BaseViewModel
import java.io.File
import kotlinx.coroutines.*
import v8.App

class ScanViewModel : BaseViewModel() {
    var job: Job? = null
    val animRes = ObservableInt()
    val iconRes = ObservableInt()
    val progress = ObservableInt()
    val title = ObservableField("")
    val total = ObservableField("")
    var result = ScanResult()
    val timer = object : CountDownTimer(10_000, 100) {
        // Progress counts elapsed tenths of a second over the 10-second run: with 4000 ms left,
        // 100 - 40 gives 60.
        override fun onTick(millisUntilFinished: Long) = progress.set(100 - (millisUntilFinished / 100).toInt())

        override fun onFinish() = progress.set(100)
    }

    fun refresh() = SizeFormatter.format(result.items.filter { it.checked }.sumOf { it.size }) { total.set(it) }

    fun scan(type: Int) = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            // Only size is reset, so a later refresh counts nothing for a cleaned item, while
            // files still lists the deleted paths.
            for (item in result.items.filter { it.checked }) {
                item.files.forEach(File::delete)
                item.size = 0
            }
        }
        post(1)
    }
}

class CacheItem(val name: String, val icon: Int, var checked: Boolean = false) {
    var size = 0L
    var files = emptyList<File>()
}

class ScanResult {
    val items = ArrayList<CacheItem>()

    fun snapshot() = ArrayList(items)
}

object ScanTitles {
    fun bindText(stringRes: Int, field: ObservableField<String>) = field.set(App.get().getString(stringRes))
}

private const val WHATSAPP = "Android/media/com.whatsapp/WhatsApp/Media/"
private val MEDIA_FOLDERS = listOf("Video", "Images", "Audio", "Voice Notes", "Documents", "Animated Gifs", "Stickers")
    .map { "${WHATSAPP}WhatsApp $it" } + "${WHATSAPP}WallPaper"
private const val TIKTOK = "Android/data/com.zhiliaoapp.musically/cache/"
private val TIKTOK_FOLDERS = listOf("${TIKTOK}picture", "${TIKTOK}video", "Pictures/TikTok", "Movies/TikTok")

suspend fun scanMediaFiles(model: ScanViewModel, type: Int) = scanFolders(model, MEDIA_FOLDERS)

suspend fun scanTikTokFiles(model: ScanViewModel, type: Int) = scanFolders(model, TIKTOK_FOLDERS)

private suspend fun scanFolders(model: ScanViewModel, folders: List<String>) {
    model.job = currentCoroutineContext()[Job]
    withContext(Dispatchers.IO) {
        // Item i reads folders[i], so there must be no more items than folders. A folder that
        // doesn't exist walks to no regular files, which gives an empty list and size 0.
        model.result.items.forEachIndexed { index, item ->
            item.files = File(Environment.getExternalStorageDirectory(), folders[index]).walk().filter(File::isFile).toList()
            item.size = item.files.sumOf { it.length() }
        }
    }
}

suspend fun observeScanProgress(model: ScanViewModel) {
    model.job?.join()
    model.post(1110)
}

suspend fun loadNativeAd(activity: ScanActivity) {
    activity.adRequested = true
    activity.nativeAd = NativeAd()
}
