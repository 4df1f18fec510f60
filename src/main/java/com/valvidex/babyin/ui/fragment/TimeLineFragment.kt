/*
 * Shows the current baby's timeline as a paged RecyclerView: moments are fetched from MomentAPI 20
 * at a time and appended, and pull-to-refresh or a RefreshTimeLineEvent reloads from offset 0.
 * When the view is created it also fetches the baby record for the header, a new-notification
 * banner and a visit call, and each of these returns early when there is no current baby.
 * Commenting is driven by EventBus: a CommentEvent opens the input bar, the Enter key or the
 * submit button posts the text, and the returned comment is added to the matching moment locally.
 * The isReachEnd and inLoadingMore flags, shared by the scroll listener and loadDatas, decide when
 * another page may be requested.
 */
package com.valvidex.babyin.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BabyAPI
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.MomentAPI
import com.valvidex.babyin.api.NotificationAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Comment
import com.valvidex.babyin.data.Moment
import com.valvidex.babyin.data.MomentNotification
import com.valvidex.babyin.data.NotificationCount
import com.valvidex.babyin.data.User
import com.valvidex.babyin.event.ClearNotificationEvent
import com.valvidex.babyin.event.CommentEvent
import com.valvidex.babyin.event.DeleteTextEvent
import com.valvidex.babyin.event.EmojiEvent
import com.valvidex.babyin.event.PreviewEvent
import com.valvidex.babyin.event.RefreshBabyEvent
import com.valvidex.babyin.event.RefreshTimeLineEvent
import com.valvidex.babyin.ui.activity.PhotoSelectorActivity
import com.valvidex.babyin.ui.activity.PreviewActivity
import com.valvidex.babyin.ui.adapter.TimeLineAdapter
import com.valvidex.babyin.ui.view.EmojiCommentPop
import com.valvidex.babyin.ui.view.EmojiSheet
import com.valvidex.babyin.util.EmojiUtil
import com.valvidex.babyin.util.Preferences
import com.valvidex.babyin.util.TrackUtil
import com.valvidex.babyin.util.Utility
import com.valvidex.babyin.util.WrapContentLinearLayoutManager

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick

class TimeLineFragment : BaseFragment() {

    lateinit var recyclerview: RecyclerView
    lateinit var layoutManager: WrapContentLinearLayoutManager
    val topBar: View by bindView(R.id.top_bar)
    val menu: ImageView by bindView(R.id.btn_menu)
    val camera: ImageView by bindView(R.id.btn_camera)
    val refreshLayout: SwipeRefreshLayout by bindView(R.id.refreshLayout)
    lateinit var adapter: TimeLineAdapter
    val commentInputContainer: View by bindView(R.id.comment_input_container)
    val commentInput: EditText by bindView(R.id.comment_input)
    val btnEmoji: ImageView by bindView(R.id.btn_emoji)
    val emojiSheet: EmojiSheet by bindView(R.id.emoji_sheet)
    val root: View by bindView(R.id.root)
    val submit: View by bindView(R.id.btn_submit)
    /**
     * Set by a RefreshTimeLineEvent. It is read and then cleared by the next successful non-empty
     * page, and an empty page leaves it set.
     */
    var scrollToMoment: Moment? = null
    /**
     * Page name passed to TrackUtil, with the event names "view" on create and "post.click" on the
     * camera button.
     */
    val pv = "baby.timeline"
    var pop: EmojiCommentPop? = null
    /**
     * Set when a page comes back null or empty, which stops scroll-triggered loading. Only a
     * pull-to-refresh or a RefreshTimeLineEvent sets it false again.
     */
    var isReachEnd = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        TrackUtil.trackEvent(pv, "view")
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * True while a moments request is in flight. It is cleared on both success and failure, so
     * repeated onScrolled calls cannot send overlapping page requests and a failed request does
     * not stop paging for good.
     */
    var inLoadingMore = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_timeline, null)
    }


    /**
     * The adapter and layout manager are created before any request starts, because every response
     * callback writes to the adapter. bindEvents needs recyclerview to be assigned. The four
     * requests run in parallel and finish in any order.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        layoutManager = WrapContentLinearLayoutManager(activity)
        adapter = TimeLineAdapter(activity)
        recyclerview = this.view?.findViewById<View>(R.id.recycler_view) as RecyclerView
        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter
        refreshLayout.setProgressViewEndTarget(true, Utility.dp2px(120))
        refreshBaby()
        loadDatas(false)
        bindEvents()
        loadNotification()
        visit()
    }

    /**
     * The banner shows only when the server's total is above the count stored in Preferences for
     * this baby. For example, a total of 12 and a stored 9 give a diff of 3, and then one
     * notification (offset 0, limit 1) is fetched so its sender can be shown. A stored count equal
     * to or above the total shows nothing.
     */
    fun loadNotification() {
        if (Baby.getCurrentBaby() == null) {
            return
        }
        RetrofitAdapter.getInstance().create(NotificationAPI::class.java).notificationCount(Baby.getCurrentBaby()!!.id).enqueue(object : BaseApiListener<NotificationCount>() {
            override fun onApiSuccess(t: NotificationCount?) {
                if (t != null) {
                    var diff = t.total_count - Preferences.getPreferences().getNotificationCount(Baby.getCurrentBaby()!!.id)
                    var total = t.total_count
                    if (diff > 0) {
                        RetrofitAdapter.getInstance().create(NotificationAPI::class.java).notifications(Baby.getCurrentBaby()!!.id, 0, 1).enqueue(object : BaseApiListener<Array<MomentNotification>>() {
                            override fun onApiSuccess(t: Array<MomentNotification>?) {
                                if (t != null && t.isNotEmpty()) {
                                    adapter.setHasNotification(true)
                                    adapter.setNotificationCount(diff)
                                    adapter.setNotificationTotalCount(total)
                                    adapter.setNotificationUser(t[0].sender)
                                    adapter.notifyDataSetChanged()
                                }
                            }

                            override fun onApiFailure(message: ApiErrorMessage?) {
                                showToast(message)
                            }
                        })
                    }
                }
            }

            override fun onApiFailure(message: ApiErrorMessage?) {
                showToast(message)
            }
        })
    }

    /**
     * On refresh the offset is 0; otherwise it is the number of moments already held. With 40
     * loaded, the next request asks for 20 from offset 40.
     */
    fun loadDatas(isRefresh: Boolean) {
        if (Baby.getCurrentBaby() == null) {
            return
        }
        inLoadingMore = true
        RetrofitAdapter.getInstance().create(MomentAPI::class.java).moments(Baby.getCurrentBaby()!!.id, if (isRefresh) 0 else adapter.medias.size, 20).enqueue(object : BaseApiListener<Array<Moment>>() {
            override fun onApiFailure(message: ApiErrorMessage?) {
                showToast(message)
                refreshLayout.isRefreshing = false
                inLoadingMore = false
            }

            override fun onApiSuccess(t: Array<Moment>?) {
                refreshLayout.isRefreshing = false
                inLoadingMore = false
                if (t != null && t.isNotEmpty()) {
                    adapter.setShowEmpty(false)
                    // The list is cleared only when the response arrives, so the old moments stay
                    // visible while the refresh spinner runs.
                    if (isRefresh) {
                        adapter.clear()
                    }
                    // After a clear, or on the first load, the list is replaced; otherwise the
                    // page is appended.
                    if (adapter.medias.size == 0) {
                        adapter.setDatas(arrayListOf(*t))
                    } else {
                        adapter.addDatas(arrayListOf(*t))
                    }
                    // The position is looked up in timelineWrapper, whose indices match adapter
                    // rows, and not in medias. It is then shifted by one row, plus one more while
                    // the notification row is shown: wrapper index 3 with the banner scrolls to
                    // position 5.
                    if (scrollToMoment != null && adapter.medias.contains(scrollToMoment)) {
                        var index = -1
                        for (i in 0 until adapter.timelineWrapper.size) {
                            if (scrollToMoment == adapter.timelineWrapper[i].media) {
                                index = i
                                try {
                                    layoutManager.scrollToPosition(index + 1 + if (adapter.getHasNotification()) 1 else 0)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                break
                            }
                        }
                    }
                    // Cleared after any non-empty page, even when the moment was not found, so the
                    // scroll is tried on one page only.
                    scrollToMoment = null
                } else {
                    // A null or empty page ends paging. On a refresh it also empties the list,
                    // which then shows the empty state.
                    isReachEnd = true
                    if (isRefresh) {
                        adapter.clear()
                    }
                    if (adapter.medias.size == 0) {
                        adapter.setShowEmpty(true)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        })
    }

    fun bindEvents() {
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Row 0 being visible switches the top bar to transparent with white icons; otherwise
            // it is white with dark icons. Any scroll also dismisses the emoji comment popup.
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    menu.setImageResource(R.drawable.icon_common_back_white)
                    camera.setImageResource(R.drawable.icon_camera_white)
                    topBar.setBackgroundColor(resources.getColor(R.color.transparent))
                } else {
                    menu.setImageResource(R.drawable.icon_common_back)
                    camera.setImageResource(R.drawable.icon_camera_black)
                    topBar.setBackgroundColor(resources.getColor(R.color.white))
                }
                pop?.dismiss()
                if (adapter.medias.size != 0) {
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    val totalItemCount = layoutManager.itemCount
                    // Paging starts early, once the last visible row is within 5 of the end and
                    // the user scrolls down. For example, with 25 items, reaching row 20 loads the
                    // next page.
                    if (!isReachEnd && !inLoadingMore && (lastVisibleItem >= totalItemCount - 5)) {
                        if (dy > 0) {
                            loadDatas(false)
                        }
                    }

                    // A scroll by the user closes the comment input and keyboard; a relayout (the
                    // input, emoji sheet or keyboard resizing the list) reports 0, 0 and keeps them.
                    if (dy != 0) {
                        commentInputContainer.visibility = View.GONE
                        emojiSheet.visibility = View.GONE
                        hideKeyboard()
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
        camera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                TrackUtil.trackEvent(pv, "post.click")
                startActivity(Intent(activity, PhotoSelectorActivity::class.java))
            }

        })
        // isReachEnd is reset first, otherwise a list that once hit the end could never page again
        // after refreshing.
        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                isReachEnd = false
                loadDatas(true)
            }
        })
        adapter.setOnEmojiCommentListener(object : TimeLineAdapter.OnEmojiCommentListener {
            override fun onEmojiCommentClick(view: View, moment: Moment) {
                showEmojiCommentPop(view, moment)
            }
        })
        // Showing the sheet hides the keyboard, and onKeyboardShow hides the sheet, so at most one
        // of them is left open by these handlers.
        btnEmoji.onClick {
            emojiSheet.visibility = View.VISIBLE
            hideKeyboard()
        }
        menu.onClick {
            activity.finish()
        }
        // An empty click listener makes the view clickable, so taps on the top bar and on the
        // input bar are consumed and do not reach the list behind them.
        topBar.onClick {
        }
        commentInputContainer.onClick {
        }

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Re-renders the header from the current baby data each time the fragment returns to the
        // foreground.
        adapter.headerView.render()
    }

    /**
     * A single popup is created on first use and reused. Tapping while it is showing dismisses it
     * instead of retargeting it.
     */
    fun showEmojiCommentPop(view: View, moment: Moment) {
        if (pop == null) {
            pop = EmojiCommentPop(activity)
            pop!!.fakeCommentListener = object : EmojiCommentPop.FakeCommentListener {
                // Adds the comment from the popup to the matching moment with the current user as
                // owner, and refreshes the list without a request from this fragment.
                override fun onFakeComment(moment: Moment, comment: Comment) {
                    for (m in adapter.medias) {
                        if (m == moment) {
                            comment.owner = User.getCurrent()
                            m.comments?.add(comment)
                            adapter.refresh()
                            break
                        }
                    }
                }
            }
        }
        if (pop!!.isShowing()) {
            pop!!.dismiss()
        } else {
            pop!!.setTargetMoment(moment)
            // The negative offsets of 115 dp and 72 dp place the popup to the left of the anchor
            // and up over it.
            pop!!.showAsDropDown(view, -Utility.dp2px(115), -Utility.dp2px(72))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentEvent(commentEvent: CommentEvent) {
        // Comments, emoji and the delete key of a screen opened above this one are that screen's.
        if (!isResumed) return
        // Each event replaces the key listener and the submit click handler, so both post to the
        // moment and comment of the most recent event. A reply sets the hint to the owner's
        // nickname, and a top-level comment clears it.
        commentInputContainer.visibility = View.VISIBLE
        if (commentEvent.comment != null) {
            commentInput.hint = "回复 ${commentEvent.comment?.owner?.nickname}："
        } else {
            commentInput.hint = ""
        }
        commentInput.setOnKeyListener(object:View.OnKeyListener{
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only the key-up of Enter posts, so one press sends one comment. Returning true
                // keeps Enter from reaching the field.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                    postComment(commentEvent.moment, commentInput.text.toString(), commentEvent.comment)
                    return true
                }
                return false
            }

        })
        // The keyboard is shown 500 ms later, on the main thread, from a new Handler.
        object : Handler() {

        }.postDelayed(object : Runnable {
            override fun run() {
                showKeyboard()
            }
        }, 500)
        //输入回复
        submit.onClick {
            postComment(commentEvent.moment, commentInput.text.toString(), commentEvent.comment)
        }
    }

    /**
     * Empty text shows a toast and leaves the input open. Otherwise the input, the sheet and the
     * keyboard close before the request is sent. The field is cleared only on success, so after a
     * failure the typed text is still there next time the bar opens.
     */
    fun postComment(moment: Moment, text: String, comment: Comment?) {
        if (TextUtils.isEmpty(text)) {
            showToast("请输入回复内容")
        } else {
            commentInputContainer.visibility = View.GONE
            emojiSheet.visibility = View.GONE
            hideKeyboard()
            RetrofitAdapter.getInstance().create(MomentAPI::class.java).comment(moment.id, text, comment?.id).enqueue(object : BaseApiListener<Comment>() {
                override fun onApiSuccess(c: Comment?) {
                    if (c != null) {
                        commentInput.setText("")
                        //更新评论列表
                        for (m in adapter.medias) {
                            if (m == moment) {
                                // The server's comment gets the replied-to comment and the current
                                // user attached locally before being added to the first matching
                                // moment.
                                c.related_comment = comment
                                c.owner = User.getCurrent()!!
                                m.comments?.add(c)
                                adapter.refresh()
                                break
                            }
                        }
                    }
                }

                override fun onApiFailure(message: ApiErrorMessage?) {
                    showToast(message)
                }
            })
        }
    }

    fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the input's window token, so the keyboard is hidden whichever view in the window
        // holds focus.
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0)
    }

    fun showKeyboard() {
        commentInput.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(commentInput, 0)
        // Opening the keyboard also closes the emoji comment popup, so the two are not shown
        // together.
        pop?.dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEmojiInputEvent(event: EmojiEvent) {
        if (!isResumed) return
        // The emoji text is added at the end of the input, not at the cursor.
        commentInput.append(event.text)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshEvent(event: RefreshTimeLineEvent) {
        // Reloads from offset 0. scrollToMoment can be set after loadDatas here because the
        // response callback runs later, on the main thread.
        isReachEnd = false
        loadDatas(true)
        adapter.headerView.render()
        this.scrollToMoment = event.moment
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshEvent(event: RefreshBabyEvent) {
        refreshBaby()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteTextEvent(event: DeleteTextEvent) {
        if (!isResumed) return
        EmojiUtil.deleteEmoji(commentInput)
    }

    /**
     * Replaces the current baby with the server's copy and re-renders the header. A failure is
     * ignored and leaves the old data in place.
     */
    fun refreshBaby() {
        if (Baby.getCurrentBaby() == null) {
            return
        }
        RetrofitAdapter.getInstance().create(BabyAPI::class.java).baby(Baby.getCurrentBaby()!!.id).enqueue(object : BaseApiListener<Baby>() {
            override fun onApiSuccess(t: Baby?) {
                Baby.setCurrentBaby(t)
                adapter.headerView.render()
            }

            override fun onApiFailure(message: ApiErrorMessage?) {
            }
        })
    }

    fun onKeyboardShow() {
        // Hides the emoji sheet so the sheet and the keyboard are not shown together.
        emojiSheet.visibility = View.GONE
    }

    fun visit() {
        if (Baby.getCurrentBaby() == null) {
            return
        }
        // The visit request's result and failure are both ignored.
        RetrofitAdapter.getInstance().create(BabyAPI::class.java).visit(Baby.getCurrentBaby()!!.id).enqueue(object : BaseApiListener<Void>() {
            override fun onApiSuccess(t: Void?) {
            }

            override fun onApiFailure(message: ApiErrorMessage?) {
            }

        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun clearNotification(event: ClearNotificationEvent) {
        // Hides the banner and zeroes its new count. The total count is left as it was.
        adapter.setHasNotification(false)
        adapter.setNotificationCount(0)
        adapter.setNotificationUser(User.getCurrent())
        adapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreviewEvent(event: PreviewEvent) {
        // Not gated by isResumed. The first moment whose attachments contain the tapped one is
        // opened in PreviewActivity with that moment's full list and the tapped item's index, and
        // the search stops there.
        if (event.attachment == null) return
        for (m in adapter.medias) {
            if (m.attachments != null && m.attachments!!.contains(event.attachment)) {
                val attachments = m.attachments
                val index = attachments?.indexOf(event.attachment)
                startActivity(Intent(activity, PreviewActivity::class.java).apply {
                    putExtra(PreviewActivity.PARAM_ATTACHMENTS, attachments)
                    putExtra(PreviewActivity.PARAM_INDEX, index)
                })
                return
            }
        }
    }
}
