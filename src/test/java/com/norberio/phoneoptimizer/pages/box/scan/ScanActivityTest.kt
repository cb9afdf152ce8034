/*
 * Robolectric tests for the scan page. Each test creates files of chosen sizes on external storage
 * and then launches the page with an int extra: 1 scans the WhatsApp folders and 2 the TikTok
 * ones. The tests pump the main looper until rows appear, and rows reads each visible row back as
 * its name, size and tick state. ScanStart is a manual runner that reads the folder and type
 * system properties.
 */
package com.norberio.phoneoptimizer.pages.box.scan

import android.content.Intent
import android.os.Environment
import android.widget.TextView
import com.phone.boost.clean.optimizer.R
import java.io.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import v8.App
import v8.Strings

@RunWith(RobolectricTestRunner::class)
class ScanStart {
    @Test
    fun start() {
        // Without the folder property the test returns at once and passes; with it, the folder is
        // copied over external storage and replaces any existing files.
        File(System.getProperty("folder") ?: return).copyRecursively(Environment.getExternalStorageDirectory(), true)
        println(rows(launch(System.getProperty("type", "1").toInt()).get()).replace('|', '\n'))
    }
}

fun launch(type: Int) = Robolectric.buildActivity(ScanActivity::class.java, Intent().putExtra(Strings.cipher.decode(byteArrayOf(), byteArrayOf()), type))
    .setup().apply { idleUntil { get().adapter.itemCount > 0 } }

/**
 * This runs up to 500 rounds of idling plus a 10 ms sleep, about five seconds, and never fails by
 * itself, so the assertions that follow catch a timeout.
 */
fun idleUntil(done: () -> Boolean) = repeat(500) {
    if (!done()) ShadowLooper.idleMainLooper().also { Thread.sleep(10) }
}

fun rows(page: ScanActivity): String {
    val list = page.binding.recyclerView
    // A fixed 1080x4000 layout makes the RecyclerView create its child views, and only the
    // children that fit are read.
    list.measure(0, 0)
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).joinToString("|") {
        val row = (list.getChildViewHolder(list.getChildAt(it)) as ScanActivity.CacheViewHolder).binding
        val ticked = shadowOf(row.ivCheck.drawable).createdFromResId == R.mipmap.choose_ed
        "${row.tvName.text} ${row.tvSize.text} ${if (ticked) "ticked" else "-"}"
    }
}

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val media = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp "
    /**
     * Property initializers run for each test before the lazy launch, so these files exist when
     * the page scans.
     */
    private val video = put("${media}Video/a/b", 2048)
    private val voice = put("${media}Voice Notes/v", 10)
    private val controller by lazy { launch(1) }
    private val page by lazy { controller.get() }

    private fun put(path: String, size: Long) =
        File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(size) } }

    private fun view(id: Int) = page.findViewById<TextView>(id)!!

    @Test
    fun mediaScanMovesTheProgressAndListsEachCategory() {
        assertEquals("Videos 2.00KB ticked|Images 0B ticked|Audios 0B ticked|Voices 10B -|Documents 0B ticked|GIF 0B -|Stickers 0B ticked|Wallpapers 0B -", rows(page))
        // With 4000 ms left of 10000, the progress is 100 - 40 = 60.
        page.viewModel.timer.onTick(4_000)
        assertEquals(60, page.viewModel.progress.get())
    }

    @Test
    fun tikTokScanListsItsCategories() {
        put("Android/data/com.zhiliaoapp.musically/cache/picture/p", 10)
        // 3 shl 30 bytes is 3 GiB, made by setting the length only, and it shows as 3.00GB.
        put("Movies/TikTok/t", 3L shl 30)
        val tikTok = launch(2).get()
        assertEquals("TikTok Clean", tikTok.viewModel.title.get())
        assertEquals("Temp images 10B ticked|Temp videos 0B ticked|Images 0B -|Videos 3.00GB -", rows(tikTok))
    }

    @Test
    fun tickThenCleanDeletesOnlyTheTickedCategories() {
        val ad = page.nativeAd!!
        rows(page)
        val list = page.binding.recyclerView
        // Row 0 unticks Videos and row 3 ticks Voices, which leaves 10 bytes ticked.
        list.getChildAt(0).performClick()
        list.getChildAt(3).performClick()
        assertTrue(rows(page).startsWith("Videos 2.00KB -|Images 0B ticked|Audios 0B ticked|Voices 10B ticked"))
        assertEquals("Clean 10B", view(R.id.clean).text)
        view(R.id.clean).performClick()
        idleUntil { !voice.exists() && rows(page).contains("Voices 0B ticked") }
        assertTrue(video.exists() && ad.destroyed && view(R.id.clean).text == "Clean 0B")
    }

    @Test
    fun backFinishesThePageWhoseDestructionDestroysItsAd() {
        val ad = page.nativeAd!!
        view(R.id.back).performClick()
        assertTrue(page.isFinishing)
        controller.destroy()
        assertTrue(ad.destroyed)
    }

    @Test
    fun noAdWhileAppForbidsAds() {
        // This must be set before page is first read, because the lazy launch happens at that
        // read.
        App.get().noAds = true
        assertNull(page.nativeAd)
    }
}
