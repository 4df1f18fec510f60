/*
 * Robolectric tests that drive the baby timeline screen, moment detail and notifications against a
 * live API, using the same Retrofit interfaces to seed data and to check the server afterwards.
 * Each test signs in a user, creates a baby and moments through the API, then starts MainActivity
 * and reads its timeline fragment's adapter and rows. Helpers post moments, add a second following
 * user, scroll rows into view, find emoji cells and play a pull-to-refresh gesture. Because
 * loading is asynchronous, every check on loaded data goes through waitUntil rather than asserting
 * at once. Tests that act as another user switch User.setCurrent around API calls and must switch
 * back before starting screens.
 */
package com.valvidex.babyin.ui

import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import com.valvidex.babyin.AppTest
import com.valvidex.babyin.MApplication
import com.valvidex.babyin.api.*
import com.valvidex.babyin.data.*
import com.valvidex.babyin.ui.activity.*
import com.valvidex.babyin.ui.view.*
import com.valvidex.babyin.util.EmojiUtil
import com.valvidex.babyin.util.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TimelineTest : AppTest() {

    private val birth = 1500000000L
    private val day = 86400L
    /**
     * A getter, so each access builds a fresh API proxy from the shared adapter, using whatever
     * user is current at call time.
     */
    private val babies get() = RetrofitAdapter.getInstance().create(BabyAPI::class.java)
    private val moments get() = RetrofitAdapter.getInstance().create(MomentAPI::class.java)

    /**
     * Every test baby is a boy with the same birth time, so ages shown depend only on the days
     * passed to post.
     */
    private fun newBaby(nickname: String): Baby = currentBaby(nickname, "爸爸", Baby.GENDER_BOY, birth)

    /** Posts as PublishActivity does: attachments [{"type":1,"key":...}] of keys in the photo store. */
    private fun post(baby: Baby, days: Int, photos: Int, description: String = ""): Moment =
            data(moments.postMoment(baby.id, birth + days * day, description,
                    (0 until photos).joinToString(",", "[", "]") { "{\"type\":1,\"key\":\"images/$days-$it.jpg\"}" }))

    /** A second user who follows [baby] with the invite code; the current user stays as it was. */
    private fun relative(baby: Baby, mobile: String): User {
        // signIn makes the new user current, so the owner is saved here and restored after
        // following.
        val owner = User.getCurrent()
        // The invite code must be fetched while the owner is current; the follow call then runs as
        // the new user.
        val code = data(babies.inviteCode(baby.id)).code
        return signIn(mobile).also { data(babies.follow(code)); User.setCurrent(owner) }
    }

    /** The row the list shows at [position], scrolled there as the user would. */
    private fun <T : View> row(list: RecyclerView, position: Int, type: Class<T>): T {
        // Scrolling first is needed because a RecyclerView only binds holders for rows near the
        // viewport; a far row would stay null.
        list.scrollToPosition(position)
        // Waiting also for the layout to settle keeps the cast below from seeing a holder from
        // before the scroll.
        waitUntil("row $position") { !list.isLayoutRequested && list.findViewHolderForAdapterPosition(position) != null }
        return type.cast(list.findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /** The cell at [position] of the emoji sheet's page that starts with the data's [first] emoji. */
    private fun emoji(sheet: EmojiSheet, first: Int, position: Int): View {
        val data = EmojiUtil.getEmoji()
        // Pages are told apart by their first emoji, so [first] must be an index where a page
        // begins; single fails if none or more than one page matches.
        val page = (0 until sheet.viewPager.childCount).map { sheet.viewPager.getChildAt(it) as EmojiView }.single { it.adapter.datas[0] == data[first] }
        waitUntil("the emoji page") { page.grid.findViewHolderForAdapterPosition(position) != null }
        return page.grid.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads every comment line currently in the view, in display order.
     */
    private fun comments(view: TimelineCommentsView) = (0 until view.container.childCount).map { text(view.container.getChildAt(it)) }

    /** A pull down far enough; the end of the spinner's settling animation, which starts the refresh, is
     *  played here, as Robolectric draws no frames to end it. */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        val time = SystemClock.uptimeMillis()
        // All events share one down time so the layout treats them as a single gesture, at a fixed
        // x of 100.
        fun touch(action: Int, y: Float) = layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        // Moves from y 30 to 450 in steps of 20, a 440 pixel drag below the down point at 10.
        for (y in 30..450 step 20) touch(MotionEvent.ACTION_MOVE, y.toFloat())
        touch(MotionEvent.ACTION_UP, 450f)
        // The release must already have set refreshing; the listener call below is what starts the
        // refresh callback.
        assertTrue(layout.isRefreshing)
        // mRefreshListener is a private field of the support SwipeRefreshLayout, read by
        // reflection, so this helper is tied to that library's field name.
        val settled = SwipeRefreshLayout::class.java.getDeclaredField("mRefreshListener").apply { isAccessible = true }
        (settled.get(layout) as Animation.AnimationListener).onAnimationEnd(null)
    }

    @Test
    fun timelineShowsTheBabysMomentsPagesRefreshesAndRecordsTheVisit() {
        val me = signIn("13810000001")
        val baby = newBaby("小满")
        // Twenty moments on days 1 to 20 fill exactly the first page of 20, so the three later
        // posts must come from paging.
        for (i in 1..20) post(baby, i, 1)
        post(baby, 40, 2)
        post(baby, 41, 12)
        post(baby, 100, 1, "会爬了")
        // The rename after posting checks that the header shows the server's current nickname, not
        // the one it was created with.
        data(babies.updateBaby(baby.id, "满满", null, Baby.GENDER_BOY, birth, null))

        val main = start(MainActivity::class.java)
        val fragment = main.timeLineFragment
        val list = fragment.recyclerview
        // Row 0 is the header; moments start at row 1, newest first.
        waitUntil("the header from the server") { text(fragment.adapter.headerView.title) == "满满成长记录" }
        waitUntil("the first page") { fragment.adapter.medias.size == 20 }
        val newest = row(list, 1, MediaItemView::class.java)
        val shot = Calendar.getInstance().apply { timeInMillis = (birth + 100 * day) * 1000 }
        assertEquals("${shot.get(Calendar.DAY_OF_MONTH)}", text(newest.day))
        assertEquals("${shot.get(Calendar.MONTH) + 1}月", text(newest.month))
        // The age label the test expects for a moment 100 days after birth.
        assertEquals("3个月10天", text(newest.momentDate))
        assertTrue(text(newest.momentStatus).endsWith("会爬了"))
        assertTrue(text(newest.momentStatusInfo).startsWith("${me.nickname}发布于"))
        assertTrue(newest.rightContainer.getChildAt(0) is Photo1View)
        // Row 2 is the day 41 moment with 12 photos; its grid shows nine and masks the remaining
        // 12 - 9 = 3.
        assertEquals("+3", text((row(list, 2, MediaItemView::class.java).rightContainer.getChildAt(0) as Photo9View).maskText))
        // Row 3 is the day 40 moment with two photos.
        assertTrue(row(list, 3, MediaItemView::class.java).rightContainer.getChildAt(0) is Photo2View)

        list.scrollBy(0, 100000)
        // 20 from the first page plus the three posts on days 40, 41 and 100 gives 23.
        waitUntil("the next page") { fragment.adapter.medias.size == 23 }

        val fresh = post(baby, 200, 1)
        // Scrolling back to the top is required because SwipeRefreshLayout only starts a pull when
        // its list cannot scroll further up.
        row(list, 0, View::class.java)
        pullToRefresh(fragment.refreshLayout)
        waitUntil("the refreshed list") { fragment.adapter.medias[0] == fresh && !fragment.refreshLayout.isRefreshing }
        // A refresh replaces the list with one new first page, so the count drops from 23 back to
        // 20 with the new post first.
        assertEquals(20, fragment.adapter.medias.size)

        // Waits until the follow record of the signed-in user on the server shows exactly one
        // visit after this screen's loads.
        waitUntil("the visit on the server") { data(babies.followed(baby.id)).single { it.user!!.id == me.id }.visit_count == 1L }
    }

    @Test
    fun aTimelineThatARefreshEmptiesOffersPublishing() {
        signIn("13810000002")
        val moment = post(newBaby("空空"), 10, 1)
        val main = start(MainActivity::class.java)
        waitUntil("the moment") { main.timeLineFragment.adapter.medias.size == 1 }
        // Deleted on the server only, so the screen still lists it until the refresh below.
        moments.delete(moment.id).execute()
        pullToRefresh(main.timeLineFragment.refreshLayout)
        waitUntil("the empty view") { main.timeLineFragment.adapter.getShowEmpty() }
        assertEquals(0, main.timeLineFragment.adapter.medias.size)
        // With no moments, row 1 holds the empty view, whose submit button must open the photo
        // selector.
        click(row(main.timeLineFragment.recyclerview, 1, TimeLineEmptyView::class.java).submit)
        assertEquals(PhotoSelectorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRecreatedTimelineScreenKeepsOneTimeline() {
        signIn("13810000010")
        post(newBaby("圆圆"), 10, 1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.recreate()
        val main = controller.get()
        // After recreation the fragment manager must hold only the activity's current timeline
        // fragment, with no duplicate restored beside it.
        assertEquals(listOf(main.timeLineFragment), main.supportFragmentManager.fragments.filterNotNull())
        waitUntil("the moment") { main.timeLineFragment.adapter.medias.size == 1 }
    }

    @Test
    fun commentsOnTheTimelineWithEmojiAndReplies() {
        val me = signIn("13810000003")
        val moment = post(newBaby("豆豆"), 10, 1)
        val main = start(MainActivity::class.java)
        val fragment = main.timeLineFragment
        val list = fragment.recyclerview
        waitUntil("the moment") { fragment.adapter.medias.size == 1 }

        click(row(list, 1, MediaItemView::class.java).emoji)
        assertTrue(fragment.pop!!.isShowing)
        click(fragment.pop!!.view.emojis[0])
        // Three items: header, the moment, and the comments row created by the first comment.
        waitUntil("the emoji comment") { fragment.adapter.itemCount == 3 }

        click(row(list, 1, MediaItemView::class.java).comment)
        assertEquals(View.VISIBLE, fragment.commentInputContainer.visibility)
        // Submitting an empty input shows the toast and sends nothing.
        click(fragment.submit)
        assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast())
        click(fragment.btnEmoji)
        assertEquals(View.VISIBLE, fragment.emojiSheet.visibility)
        // Cell 1 of the first page appends one emoji before the typed text.
        click(emoji(fragment.emojiSheet, 0, 1))
        fragment.commentInput.append("好")
        click(fragment.submit)
        // Submitting hides the emoji sheet.
        assertEquals(View.GONE, fragment.emojiSheet.visibility)
        waitUntil("the comment") { comments(row(list, 2, TimelineCommentsView::class.java)).size == 2 }

        click(row(list, 2, TimelineCommentsView::class.java).container.getChildAt(1))
        assertEquals("回复 ${me.nickname}：", fragment.commentInput.hint.toString())
        fragment.commentInput.setText("谢谢")
        click(fragment.submit)
        waitUntil("the reply") { comments(row(list, 2, TimelineCommentsView::class.java)).size == 3 }
        // Replies render as author, reply word, replied-to author, then text; plain comments
        // render as author then text.
        assertEquals(listOf("${me.nickname} \uD83D\uDC4D", "${me.nickname} \uD83D\uDE01好", "${me.nickname} 回复 ${me.nickname} 谢谢"),
                comments(row(list, 2, TimelineCommentsView::class.java)))
        val onServer = data(moments.moment(moment.id)).comments!!
        assertEquals(listOf("\uD83D\uDC4D", "\uD83D\uDE01好", "谢谢"), onServer.map { it.text })
        assertEquals(onServer[1].id, onServer[2].related_comment!!.id)
    }

    @Test
    fun theEmojiSheetPagesTheWholeEmojiDataWithADeleteKey() {
        signIn("13810000004")
        post(newBaby("朵朵"), 10, 1)
        val main = start(MainActivity::class.java)
        val fragment = main.timeLineFragment
        waitUntil("the moment") { fragment.adapter.medias.size == 1 }
        click(row(fragment.recyclerview, 1, MediaItemView::class.java).comment)
        click(fragment.btnEmoji)
        val pager = fragment.emojiSheet.viewPager
        // Three pages; the lookups below show them starting at data indices 0, 20 and 40.
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 2
        val data = MApplication.application.assets.open("emoji.txt").bufferedReader().readLines().filter { it.isNotBlank() }
        // Position data.size - 41 on the page starting at 40 is the last emoji in the data file,
        // read here straight from the asset.
        val last = emoji(fragment.emojiSheet, 40, data.size - 41) as TextView
        assertEquals(data.last(), last.text.toString())
        fragment.commentInput.setText("好")
        click(last)
        assertEquals("好" + data.last(), fragment.commentInput.text.toString())
        // Position 20 is the delete key; one click removes the whole emoji just added, not a
        // single char.
        click(emoji(fragment.emojiSheet, 40, 20))
        assertEquals("好", fragment.commentInput.text.toString())
    }

    @Test
    fun momentDetailShowsPhotosAndCommentsPostsAndTheOwnerDeletesIt() {
        val me = signIn("13810000005")
        val baby = newBaby("乐乐")
        post(baby, 10, 1)
        val moment = post(baby, 20, 4, "第一次笑")
        val main = start(MainActivity::class.java)
        val fragment = main.timeLineFragment
        waitUntil("the moments") { fragment.adapter.medias.size == 2 }

        click(row(fragment.recyclerview, 1, MediaItemView::class.java))
        val detail = next(main, MomentDetailActivity::class.java)
        val rows = detail.recyclerView
        // Three detail rows: the camera row with photos at 1 and the moment's info and comments at
        // 2.
        assertEquals(3, rows.adapter!!.itemCount)
        val info = row(rows, 2, MomentDetailView::class.java)
        assertEquals(text(row(fragment.recyclerview, 1, MediaItemView::class.java).momentDate), text(info.momentDate))
        assertTrue(text(info.momentStatus).endsWith("第一次笑"))

        click(detail.btnEmoji)
        detail.commentInput.setText("好")
        // Add then delete an emoji so that only the typed text remains before the next emoji.
        click(emoji(detail.emojiSheet, 0, 0))
        click(emoji(detail.emojiSheet, 0, 20))
        assertEquals("好", detail.commentInput.text.toString())
        click(emoji(detail.emojiSheet, 0, 0))
        detail.commentInput.append("真棒")
        click(detail.submit)
        waitUntil("the comment") { info.container.childCount == 1 }
        assertEquals(View.GONE, detail.emojiSheet.visibility)
        click(info.container.getChildAt(0))
        // Tapping a comment in the detail screen must not touch the timeline fragment's own
        // comment input.
        assertEquals("", fragment.commentInput.text.toString())
        assertEquals(View.GONE, fragment.commentInputContainer.visibility)
        detail.commentInput.setText("是呀")
        click(detail.submit)
        waitUntil("the reply") { info.container.childCount == 2 }
        assertEquals("${me.nickname} 回复 ${me.nickname} 是呀", text(info.container.getChildAt(1)))
        assertEquals(listOf("好\uD83D\uDE00真棒", "是呀"), data(moments.moment(moment.id)).comments!!.map { it.text })
        // after the reply, the input comments on the moment again
        detail.commentInput.setText("再看看")
        click(detail.submit)
        waitUntil("the comment") { info.container.childCount == 3 }
        // The third comment has no related comment, so the reply target was cleared after the
        // earlier reply.
        assertNull(data(moments.moment(moment.id)).comments!![2].related_comment)

        click(row(rows, 1, CameraRowView::class.java).photos[0])
        val preview = next(detail, PreviewActivity::class.java)
        assertEquals("4/4", text(preview.title))

        assertEquals(View.VISIBLE, detail.more.visibility)
        click(detail.more)
        click((detail.pop as MenuPop).delete)
        waitUntil("the deletion") { detail.isFinishing }
        // Deleting in detail makes the timeline reload down to the one other moment.
        waitUntil("the reloaded timeline") { fragment.adapter.medias.size == 1 }
        assertFalse(fragment.adapter.medias.contains(moment))
        assertEquals(1, data(moments.moments(baby.id, 0, 20)).size)
    }

    @Test
    fun notificationsListWhatOthersDidAndOpenTheirMoments() {
        val me = signIn("13810000006")
        val baby = newBaby("安安")
        val moment = post(baby, 10, 1)
        val other = relative(baby, "13810000007")
        User.setCurrent(other)
        // Twenty posts by the relative, plus two of their comments below, make the 22
        // notifications.
        for (i in 1..20) post(baby, 10 + i, 1)
        data(moments.comment(moment.id, "真可爱", null))
        User.setCurrent(me)
        // The owner's own comment is what the relative replies to; it counts as no notification
        // for the owner.
        val mine = data(moments.comment(moment.id, "谢谢", null))
        User.setCurrent(other)
        data(moments.comment(moment.id, "不客气", mine.id))
        User.setCurrent(me)

        val main = start(MainActivity::class.java)
        val fragment = main.timeLineFragment
        waitUntil("the notification row") { fragment.adapter.getHasNotification() }
        val bar = row(fragment.recyclerview, 1, TimelineNotificationView::class.java)
        assertEquals("22条新消息", text(bar.text))
        click(bar)
        val notifications = next(main, NotificationActivity::class.java)
        // Opening the list clears the timeline's notification flag at once, before any page loads.
        assertFalse(fragment.adapter.getHasNotification())
        waitUntil("the first page") { notifications.adapter.datas.size == 20 }
        notifications.recyclerView.scrollBy(0, 100000)
        // The second page adds the last 2 of 22; newest come first, so rows 0 and 1 are the two
        // comments.
        waitUntil("the next page") { notifications.adapter.datas.size == 22 }
        val reply = row(notifications.recyclerView, 0, MomentNotificationView::class.java)
        assertEquals(other.nickname, text(reply.nickname))
        assertEquals("不客气", text(reply.content))
        assertEquals("真可爱", text(row(notifications.recyclerView, 1, MomentNotificationView::class.java).content))
        assertEquals("发布了1张新照片", text(row(notifications.recyclerView, 2, MomentNotificationView::class.java).content))

        click(reply)
        // The row starts the detail screen through the application context, so the intent is taken
        // from the application shadow.
        val detail = start(MomentDetailActivity::class.java, shadowOf(MApplication.application).nextStartedActivity)
        waitUntil("the moment from the server") { detail.moment != null }
        val info = row(detail.recyclerView, 1, MomentDetailView::class.java)
        // Child 2 is the third comment, the relative's reply to the owner.
        assertEquals("${other.nickname} 回复 ${me.nickname} 不客气", text(info.container.getChildAt(2)))

        val again = start(MainActivity::class.java)
        waitUntil("the moments") { again.timeLineFragment.adapter.medias.size == 20 }
        // Once seen, the notifications do not show again on a new timeline screen.
        assertFalse(again.timeLineFragment.adapter.getHasNotification())
    }

    @Test
    fun othersSeeNoMenuAndTheServersRefusalIsShown() {
        val me = signIn("13810000008")
        val baby = newBaby("宁宁")
        val moment = post(baby, 10, 1)
        val other = relative(baby, "13810000009")
        User.setCurrent(other)
        // The url opens the detail screen for the relative, as a link would.
        Utility.parseTargetUrl(start(MainActivity::class.java), "babyin://moment/${moment.id}")
        val detail = start(MomentDetailActivity::class.java, shadowOf(MApplication.application).nextStartedActivity)
        waitUntil("the moment from the server") { detail.moment != null }
        assertEquals(View.GONE, detail.more.visibility)

        User.setCurrent(me)
        // The owner deletes the moment while the relative's detail screen is still open.
        data(moments.delete(moment.id))
        User.setCurrent(other)
        detail.commentInput.setText("好看")
        click(detail.submit)
        // The server refuses the comment on the deleted moment, and the screen shows its message
        // as a toast.
        waitForToast("动态不存在")
    }
}
