/*
 * Robolectric tests of picking photos from the phone and publishing them as moments, using real
 * image files and a content provider that answers media-store queries. MediaStoreHost holds the
 * rows that each test adds through photo. The @Before step clears those rows and registers the
 * provider under the media-store authority, so the selector lists only the files the test made. A
 * test signs in with a current baby, opens the selector from the timeline's camera button and
 * picks photos. It then goes on to PublishActivity for one day or PublishArrayActivity for several
 * days, and reads back what was posted through moments and download.
 */
package com.valvidex.babyin.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import com.valvidex.babyin.AppTest
import com.valvidex.babyin.api.MomentAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Moment
import com.valvidex.babyin.data.User
import com.valvidex.babyin.ui.activity.MainActivity
import com.valvidex.babyin.ui.activity.PhotoSelectorActivity
import com.valvidex.babyin.ui.activity.PreviewActivity
import com.valvidex.babyin.ui.activity.PublishActivity
import com.valvidex.babyin.ui.activity.PublishArrayActivity
import com.valvidex.babyin.ui.view.CameraHeaderView
import com.valvidex.babyin.ui.view.CameraRowView
import com.valvidex.babyin.ui.view.EmojiSheet
import com.valvidex.babyin.ui.view.EmojiView
import com.valvidex.babyin.ui.view.MediaItemView
import com.valvidex.babyin.ui.view.Photo9View
import com.valvidex.babyin.ui.view.PublishCommentRow
import com.valvidex.babyin.ui.view.PublishTitleRow
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Calendar

/** The phone's media store, a host: the image rows the test put there, in the columns asked for. */
class MediaStoreHost : ContentProvider() {
    /**
     * The list lives in the companion and is shared across tests, so it must be cleared before
     * each one. Each pair holds a file path and its added time in seconds.
     */
    companion object {
        val rows = ArrayList<Pair<String, Long>>()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // The cursor has exactly the columns the caller asked for, in the order asked.
        val cursor = MatrixCursor(projection)
        for ((path, added) in rows) {
            // Any requested column other than the path and the added date gets the same bucket
            // text in every row.
            cursor.addRow(projection!!.map {
                when (it) {
                    MediaStore.Images.ImageColumns.DATA -> path
                    MediaStore.Images.ImageColumns.DATE_ADDED -> added
                    else -> "Camera"
                }
            })
        }
        // Selection, arguments and sort order are ignored, so rows come back in the order they
        // were added.
        return cursor
    }

    override fun getType(uri: Uri) = "image/*"
    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
class PickAndPublishTest : AppTest() {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var baby: Baby

    @Before
    fun mediaStore() {
        // Cleared before registering, so rows from an earlier test do not leak into this one.
        MediaStoreHost.rows.clear()
        Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
    }

    /** May [day] of 2024 at [hour], local time, in milliseconds. */
    private fun may(day: Int, hour: Int) = Calendar.getInstance().run {
        // clear() drops the current minutes, seconds and milliseconds, so may(3, 9) is exactly
        // 09:00:00.000 on 3 May 2024 in the default zone.
        clear(); set(2024, Calendar.MAY, day, hour, 0, 0); timeInMillis
    }

    /** A real small image taken on May [day] at [hour], put into the media store. */
    private fun photo(day: Int, hour: Int, png: Boolean = false): File {
        val file = File(folder.root, "IMG_${day}_$hour." + if (png) "png" else "jpg")
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Each day and hour gets its own colour, so the bytes of different photos differ. For
        // example, day 6 at hour 10 gives red 120 and green 100.
        bitmap.eraseColor(Color.rgb(day * 20, hour * 10, 90))
        // JPEG at quality 90, or PNG when png is set, so the tests can tell the two formats apart
        // on the server.
        file.outputStream().use { bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it) }
        // Stored in seconds, the unit the provider hands back for DATE_ADDED.
        MediaStoreHost.rows.add(file.path to may(day, hour) / 1000)
        return file
    }

    private fun signInWithBaby(mobile: String) {
        signIn(mobile)
        baby = currentBaby("豆豆", "妈妈", Baby.GENDER_GIRL, may(1, 8) / 1000)
    }

    /** The timeline, once loaded, and its camera button's photo selector. */
    private fun openSelector(moments: Int = 0): Pair<MainActivity, PhotoSelectorActivity> {
        val main = start(MainActivity::class.java)
        val adapter = main.timeLineFragment.adapter
        // An empty timeline is detected by its empty state. When moments are expected, the wait
        // lasts until that many have loaded, so the camera is clicked only after the first load.
        waitUntil("the timeline") { if (moments == 0) adapter.getShowEmpty() else adapter.medias.size == moments }
        click(main.timeLineFragment.camera)
        return main to next(main, PhotoSelectorActivity::class.java)
    }

    /**
     * Throws if no view holder is laid out at that position. The tests therefore run on a tall
     * 1400dp screen, which holds the rows they reach.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun label(selector: PhotoSelectorActivity) = text(selector.complete)

    private fun moments(): List<Moment> = RetrofitAdapter.getInstance().create(MomentAPI::class.java)
            .moments(baby.id, 0, 20).execute().body()!!.data.toList()

    private fun download(url: String) = URL(url).readBytes()

    private fun publish(activity: Activity, button: View) {
        click(button)
        // Publishing counts as done when the screen finishes. The latest toast must then be the
        // success text.
        waitUntil("the moments posted") { activity.isFinishing }
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun selectorListsTheImagesByDayAndCountsThePicks() {
        signInWithBaby("13900001401")
        for (hour in 9..12) photo(3, hour)
        photo(5, 8)
        photo(5, 9)
        // A media-store row with no file behind it. The counts below show that the selector leaves
        // it out.
        MediaStoreHost.rows.add(File(folder.root, "gone.jpg").path to may(5, 10) / 1000)
        val (_, selector) = openSelector()
        val list = selector.recyclerView

        // newest day first: its header and a row of two, then the older day's rows of three and one
        assertEquals(5, list.adapter.itemCount)
        assertEquals("2024年05月05日", text((row(list, 0) as CameraHeaderView).dateText))
        val newest = row(list, 1) as CameraRowView
        // The third cell of a row with only two photos is hidden, not removed.
        assertEquals(View.INVISIBLE, newest.photos[2].visibility)
        assertEquals("2024年05月03日", text((row(list, 2) as CameraHeaderView).dateText))
        assertEquals(1, (row(list, 4) as CameraRowView).photos.count { it.visibility == View.VISIBLE })

        click(selector.complete)
        // Complete with nothing picked starts no screen.
        assertNull(shadowOf(selector).nextStartedActivity)
        click(newest.photos[1])
        assertTrue(newest.photos[1].checkbox.isChecked)
        // The label counts the picks against a limit of 99.
        assertEquals("完成 (1/99)", label(selector))
        // Selecting all on the older day adds its four photos to the one already picked: 1 + 4 =
        // 5.
        click((row(list, 2) as CameraHeaderView).selectAll)
        assertEquals("完成 (5/99)", label(selector))
        assertTrue((row(list, 3) as CameraRowView).photos[2].checkbox.isChecked)

        // Cancel clears every pick on every day.
        click(selector.cancel)
        assertEquals("完成 (0/99)", label(selector))
        assertFalse((row(list, 1) as CameraRowView).photos[1].checkbox.isChecked)
        click(selector.preview)
        val preview = next(selector, PreviewActivity::class.java)
        // With no picks, preview pages over all six listed photos: four on the 3rd and two on the
        // 5th. The missing file is not among them.
        assertEquals("1/6", text(preview.title))
        // the list built anew
        selector.adapter.setDatas(selector.list)
        // Rebuilding from selector.list gives the same five rows.
        assertEquals(5, list.adapter.itemCount)
    }

    @Test
    fun previewPagesThePicksAndAMomentsPhotos() {
        signInWithBaby("13900001501")
        RetrofitAdapter.getInstance().create(MomentAPI::class.java).postMoment(baby.id, may(2, 9) / 1000, "三张",
                """[{"type":1,"key":"a.jpg"},{"type":1,"key":"b.jpg"},{"type":1,"key":"c.jpg"}]""").execute()
        for (hour in 9..11) photo(4, hour)
        val (main, selector) = openSelector(moments = 1)

        // Position 1 of the timeline is the moment's row, and its photos view is a nine-image
        // grid.
        val photos = (row(main.timeLineFragment.recyclerview, 1) as MediaItemView).photos as Photo9View
        click(photos.images[2])
        val attachments = next(main, PreviewActivity::class.java)
        // Tapping the third image opens the preview at that image, 3 of 3. The complete button is
        // hidden when previewing a moment's attachments.
        assertEquals("3/3", text(attachments.title))
        assertEquals(View.GONE, attachments.complete.visibility)
        attachments.viewPager.currentItem = 0
        // Paging the ViewPager updates the title.
        assertEquals("1/3", text(attachments.title))

        val pickRow = row(selector.recyclerView, 1) as CameraRowView
        click(pickRow.photos[0])
        click(pickRow.photos[2])
        // A long press on a picked photo previews the picks alone, starting at that photo: 2 of 2.
        // The complete button shows the count against 99.
        assertTrue(pickRow.photos[2].performLongClick())
        val picks = next(selector, PreviewActivity::class.java)
        assertEquals("2/2", text(picks.title))
        assertEquals("2/99", text(picks.complete))
        picks.viewPager.currentItem = 0
        assertEquals("1/2", text(picks.title))
    }

    @Test
    fun publishOneDayUploadsEveryPhotoAndTheTimelineShowsTheMoment() {
        signInWithBaby("13900001601")
        val jpeg = photo(6, 9)
        val png = photo(6, 10, png = true)
        val dropped = photo(6, 11)
        val (main, selector) = openSelector()
        // Position 0 is the only day's header, so selectAll picks all three photos.
        click((row(selector.recyclerView, 0) as CameraHeaderView).selectAll)
        click(selector.complete)
        val publish = next(selector, PublishActivity::class.java)
        // Choosing complete closes the selector.
        assertTrue(selector.isFinishing)
        val header = publish.headerView
        // The header date starts as the photos' day.
        assertEquals("拍摄时间 2024年05月06日", text(header.dateText))

        // Finds the 11:00 photo's cell by its path rather than by its position.
        click((row(publish.recyclerView, 1) as CameraRowView).photos.first { it.photo!!.photoPath == dropped.path }.delete)
        // The list is newest first, so the 10:00 PNG comes before the 09:00 JPEG.
        assertEquals(listOf(png.path, jpeg.path), publish.adapter.datas.map { it.photoPath })

        // The date chosen in the picker replaces the day but keeps the photo's time, as the later
        // shot_time check shows.
        click(header.dateText)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2024, Calendar.APRIL, 20)
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("拍摄时间 2024年04月20日", text(header.dateText))

        header.edittext.setText("第一次去公园")
        click(header.btnEmoji)
        val grid = ((header.pop!!.contentView as EmojiSheet).viewPager.getChildAt(0) as EmojiView).grid
        // Clicking the first emoji cell appends its character to the text.
        click(row(grid, 0))
        assertEquals("第一次去公园😀", text(header.edittext))

        publish(publish, publish.btnPublish)
        // single() fails unless exactly one moment was posted.
        val moment = moments().single()
        assertEquals("第一次去公园😀", moment.description)
        // the picked day, at the first photo's time
        assertEquals(Calendar.getInstance().run { clear(); set(2024, Calendar.APRIL, 20, 10, 0, 0); timeInMillis } / 1000, moment.shot_time)
        // Attachments come back in the publish list's order, so the PNG's attachment is first.
        val (fromPng, fromJpeg) = moment.attachments!!
        // The JPEG was uploaded byte for byte.
        assertArrayEquals(jpeg.readBytes(), download(fromJpeg.image_url))
        // the PNG went up re-encoded as JPEG
        assertEquals(0xFF.toByte(), download(fromPng.image_url)[0])
        // The timeline refreshes and shows the new moment first.
        waitUntil("the timeline's moment") { main.timeLineFragment.adapter.medias.firstOrNull()?.id == moment.id }
    }

    @Test
    fun publishSeveralDaysPostsOneMomentPerDay() {
        signInWithBaby("13900001701")
        val seventh = listOf(photo(7, 9), photo(7, 10))
        photo(8, 9)
        val ninth = (9..12).map { photo(9, it) }
        val (main, selector) = openSelector()
        // Headers sit at 0, 3 and 5. The ninth comes first with a header and rows of three and
        // one, then the eighth's header and row, then the seventh's header.
        for (position in listOf(0, 3, 5)) click((row(selector.recyclerView, position) as CameraHeaderView).selectAll)
        click(selector.complete)
        val publish = next(selector, PublishArrayActivity::class.java)
        val list = publish.recyclerView

        // per day, oldest first: title, rows of up to three photos, text
        assertEquals(10, list.adapter.itemCount)
        // Oldest first, so the eighth's title follows the seventh's three rows at position 3.
        assertEquals("2024年05月08日", text((row(list, 3) as PublishTitleRow).dateText))
        click((row(list, 3) as PublishTitleRow).btnDelete)
        // Deleting a day removes its title, its row and its text box: 10 − 3 = 7.
        assertEquals(7, list.adapter.itemCount)
        // Position 5 is now the ninth's second row, which holds only its 12:00 photo. Removing
        // that photo drops the row, 7 − 1 = 6, and leaves the three photos that ninth.take(3)
        // expects.
        click((row(list, 5) as CameraRowView).photos[0].delete)
        assertEquals(6, list.adapter.itemCount)
        (row(list, 2) as PublishCommentRow).edittext.setText("七号")
        (row(list, 5) as PublishCommentRow).edittext.setText("九号")
        // the ninth's photos and text move to the picked day
        click((row(list, 3) as PublishTitleRow).dateText)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2024, Calendar.MAY, 14)
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE))
        // The new date replaces the ninth's title, and its text stays with it.
        assertEquals("2024年05月14日", text((row(list, 3) as PublishTitleRow).dateText))
        assertEquals("九号", text((row(list, 5) as PublishCommentRow).edittext))

        publish(publish, publish.btnPublish)
        // The server lists the newer moment first: the one moved to the 14th, then the seventh's.
        val (ninthMoment, seventhMoment) = moments()
        assertEquals("九号", ninthMoment.description)
        // The moved day keeps its first photo's time, 09:00.
        assertEquals(may(14, 9) / 1000, ninthMoment.shot_time)
        // Bytes are compared as sets of lists, because arrays compare by identity and the order of
        // attachments is not checked.
        assertEquals(ninth.take(3).map { it.readBytes().toList() }.toSet(), ninthMoment.attachments!!.map { download(it.image_url).toList() }.toSet())
        assertEquals("七号", seventhMoment.description)
        assertEquals(seventh.map { it.readBytes().toList() }.toSet(), seventhMoment.attachments!!.map { download(it.image_url).toList() }.toSet())
        // After its refresh, the timeline shows both moments.
        waitUntil("the timeline's moments") { main.timeLineFragment.adapter.medias.size == 2 }
    }

    @Test
    fun aSendAfterAFailedPostPostsEachMomentOnce() {
        signInWithBaby("13900001901")
        for (day in 11..12) for (hour in 9..10) photo(day, hour)
        // the network drops the next post of a moment while drop is set
        val online = RetrofitAdapter.getInstance()
        // Captured by the interceptor lambda, so setting it again later arms one more drop.
        var drop = true
        // Replaces RetrofitAdapter's private static retrofit field with a copy whose client
        // carries the interceptor. Any code that reads that field then uses the new client.
        RetrofitAdapter::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.set(null, online.newBuilder()
                .client((online.callFactory() as OkHttpClient).newBuilder().addInterceptor { chain ->
                    if (drop && chain.request().method() == "POST" && chain.request().url().encodedPath().endsWith("/moments")) {
                        // Cleared before the throw, so only the first matching post fails.
                        drop = false
                        throw IOException("no network")
                    }
                    chain.proceed(chain.request())
                }.build()).build())
        var (_, selector) = openSelector()
        click((row(selector.recyclerView, 0) as CameraHeaderView).selectAll)
        click(selector.complete)
        val oneDay = next(selector, PublishActivity::class.java)
        click(oneDay.btnPublish)
        // publishing turns false once the failed post has been handled, while the screen stays
        // open.
        waitUntil("the failed post") { !oneDay.publishing }
        assertEquals("发布失败", ShadowToast.getTextOfLatestToast())
        publish(oneDay, oneDay.btnPublish)
        // The second send posted the moment once, not twice.
        assertEquals(1, moments().size)

        // of the two days' posts, the first is dropped
        drop = true
        selector = openSelector(moments = 1).second
        for (position in listOf(0, 2)) click((row(selector.recyclerView, position) as CameraHeaderView).selectAll)
        click(selector.complete)
        val days = next(selector, PublishArrayActivity::class.java)
        click(days.btnPublish)
        waitUntil("the failed post") { !days.publishing }
        assertEquals("发布失败", ShadowToast.getTextOfLatestToast())
        // The second day's post goes through even though the first one failed, which makes two
        // moments before the retry.
        waitUntil("the other day's post") { moments().size == 2 }
        publish(days, days.btnPublish)
        // Three moments, newest first. The single-day moment and the second day's moment are both
        // on the 12th, and the 11th's comes last, so the retry posted only the day that had
        // failed.
        assertEquals(listOf(true, true, false), moments().map { it.shot_time * 1000 >= may(12, 0) })
    }

    @Test
    fun aRefusedPostOrUploadShowsTheFailureAndNothingIsPosted() {
        signInWithBaby("13900001801")
        val file = photo(10, 9)
        val (_, selector) = openSelector()
        // Row 1, under the only day's header, holds its single photo.
        click((row(selector.recyclerView, 1) as CameraRowView).photos[0])
        click(selector.complete)
        val publish = next(selector, PublishActivity::class.java)
        // another user, who does not follow this baby, publishes for it: the server refuses
        val owner = User.getCurrent()
        // Signing in another account makes it the current user while the publish screen stays
        // open.
        signIn("13900001802")
        click(publish.btnPublish)
        waitForToast("发布失败")
        assertFalse(publish.isFinishing)
        assertFalse(publish.publishing)
        // A refusal leaves the screen open, with publishing false and the loading dialog
        // dismissed.
        assertFalse(publish.loadingDialog!!.isShowing)

        // the owner again, but the photo is gone from the phone: the upload fails
        User.setCurrent(owner)
        assertTrue(file.delete())
        // Enabled again by hand before the second click.
        publish.btnPublish.isEnabled = true
        click(publish.btnPublish)
        // The missing file fails at the upload step.
        waitForToast("上传失败")
        assertFalse(publish.loadingDialog!!.isShowing)
        assertFalse(publish.publishing)
        // Neither attempt left a moment on the server.
        assertTrue(moments().isEmpty())
        // the last photo removed closes the screen
        click((row(publish.recyclerView, 1) as CameraRowView).photos[0].delete)
        assertTrue(publish.isFinishing)
    }
}
