/*
 * Shows one moment with its comments, loading it either from a serialized intent extra or, for the
 * "moment/:momentId" route, from the network. It closes itself when neither yields a moment. Once
 * a moment exists, initDatas binds the list and all click handlers. EventBus delivers emoji text,
 * photo taps and reply requests on the main thread, so registration in onCreate must be paired
 * with the unregister in onDestroy. Comments are posted through postComment, which appends the
 * server's reply to the moment and refreshes the adapter.
 */
package com.valvidex.babyin.ui.activity

import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.content.Context
import android.content.Intent

import com.github.mzule.activityrouter.annotation.Router
import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BabyAPI
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.MomentAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Comment
import com.valvidex.babyin.data.Moment
import com.valvidex.babyin.data.User
import com.valvidex.babyin.event.CommentEvent
import com.valvidex.babyin.event.DeleteTextEvent
import com.valvidex.babyin.event.EmojiEvent
import com.valvidex.babyin.event.PreviewEvent
import com.valvidex.babyin.event.RefreshTimeLineEvent
import com.valvidex.babyin.ui.adapter.MomentDetailAdapter
import com.valvidex.babyin.ui.view.EmojiSheet
import com.valvidex.babyin.ui.view.MenuPop
import com.valvidex.babyin.util.EmojiUtil
import com.valvidex.babyin.util.TrackUtil

import java.io.Serializable

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick

@Router("moment/:momentId")
class MomentDetailActivity : BaseActivity() {

    companion object {
        /**
         * Intent key for a full serialized Moment; when present, onCreate skips the network fetch
         * and the visit call.
         */
        const val PARAM_MOMENT = "PARAM_MOMENT"
    }

    lateinit var adapter: MomentDetailAdapter
    lateinit var layoutManager: LinearLayoutManager

    /**
     * Created lazily on the first tap of the more button, then reused for every later tap.
     */
    var pop: PopupWindow? = null
    var moment: Moment? = null

    val commentInputContainer: View by bindView(R.id.comment_input_container)
    val commentInput: EditText by bindView(R.id.comment_input)
    val btnEmoji: ImageView by bindView(R.id.btn_emoji)
    val emojiSheet: EmojiSheet by bindView(R.id.emoji_sheet)
    val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    val more: View by bindView(R.id.more)
    val root: View by bindView(R.id.root)
    val submit: View by bindView(R.id.btn_submit)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts with the soft keyboard hidden so it does not cover the moment on entry.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.activity_moment_detail)
        EventBus.getDefault().register(this)

        TrackUtil.trackEvent(pv, "view")

        if (intent.getSerializableExtra(PARAM_MOMENT) != null) {
            moment = intent.getSerializableExtra(PARAM_MOMENT) as Moment
        }

        // Fallback path: "momentId" is filled from the route parameter. An empty id or any failed
        // or empty response closes the screen, because initDatas needs a non-null moment.
        if (moment == null) {
            val momentId = intent.getStringExtra("momentId")
            if (!TextUtils.isEmpty(momentId)) {
                RetrofitAdapter.getInstance().create(MomentAPI::class.java)
                        .moment(momentId)
                        .enqueue(object : BaseApiListener<Moment>() {
                            override fun onApiSuccess(t: Moment?) {
                                if (t != null) {
                                    moment = t
                                    initDatas()
                                    // Visit is only recorded on this fetched path, not when the
                                    // moment arrives as an extra.
                                    visit(moment!!.baby_id)
                                } else {
                                    finish()
                                }
                            }

                            override fun onApiFailure(message: ApiErrorMessage?) {
                                finish()
                            }
                        })
            } else {
                finish()
            }
        } else {
            initDatas()
        }


    }

    override fun onResume() {
        super.onResume()
        hideKeyboard()
    }

    /**
     * Requires moment, Baby.getCurrentBaby() and User.current to be non-null, since each is
     * dereferenced with !!. It must run at most once, because it rebuilds the adapter and rebinds
     * every listener.
     */
    fun initDatas() {
        adapter = MomentDetailAdapter(moment!!)
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        title.text = Baby.getCurrentBaby()!!.nickname

        back.onClick {
            finish()
        }

        btnEmoji.onClick {
            emojiSheet.visibility = View.VISIBLE
            hideKeyboard()
        }

        // Posts only on ACTION_UP, so one Enter press sends a single top-level comment rather than
        // one per key event. Returning true consumes the key.
        commentInput.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_UP) {
                postComment(moment!!, commentInput.text.toString(), null)
                true
            } else {
                false
            }
        }

        more.onClick {
            if (pop == null)
                pop = MenuPop(this@MomentDetailActivity, object : MenuPop.OnDeleteClickListener {
                    // The menu is dismissed before the request is sent. On success,
                    // RefreshTimeLineEvent lets subscribers reload their timelines before this
                    // screen finishes.
                    override fun onDelete() {
                        pop?.dismiss()
                        moment?.let {
                            RetrofitAdapter.getInstance().create(MomentAPI::class.java)
                                    .delete(it.id)
                                    .enqueue(object : BaseApiListener<Void>() {
                                        override fun onApiSuccess(t: Void?) {
                                            showToast("删除成功")
                                            EventBus.getDefault().post(RefreshTimeLineEvent())
                                            finish()
                                        }

                                        override fun onApiFailure(message: ApiErrorMessage?) {
                                            showToast(message)
                                        }
                                    })
                        }
                    }
                })
            // Guards against re-showing a popup that is already visible when more is tapped again.
            if (!pop!!.isShowing) {
                pop?.showAtLocation(root, Gravity.TOP, 0, 0)
            }
        }

        // Tapping anywhere on the root dismisses an open menu. Nothing happens if the popup was
        // never created.
        root.onClick {
            if (pop != null && pop!!.isShowing) {
                pop!!.dismiss()
            }
        }

        // Puts initial focus on the title instead of the comment field.
        title.requestFocus()

        submit.onClick {
            postComment(moment!!, commentInput.text.toString(), null)
        }

        // Only the owner of the moment may open the menu
        if (User.getCurrent()!!.id != moment!!.owner.id) {
            more.visibility = View.GONE
        }

    }

    /**
     * Posts text as a comment on moment, or as a reply when comment is non-null. Empty text only
     * shows a toast and sends nothing.
     */
    fun postComment(moment: Moment, text: String, comment: Comment?) {
        if (TextUtils.isEmpty(text)) {
            showToast("请输入回复内容")
            return
        }
        hideKeyboard()
        RetrofitAdapter.getInstance().create(MomentAPI::class.java)
                .comment(moment.id, text, comment?.id)
                .enqueue(object : BaseApiListener<Comment>() {
                    override fun onApiSuccess(c: Comment?) {
                        if (c != null) {
                            commentInput.setText("")
                            // Links the reply target and current user to the returned comment
                            // locally before it is added, so the list can render them. If
                            // moment.comments is null, nothing is appended, but the adapter is
                            // still notified.
                            c.related_comment = comment
                            c.owner = User.getCurrent()
                            moment.comments?.add(c)
                            adapter.notifyDataSetChanged()
                            // A reply is sent: the input comments on the moment again.
                            if (comment != null) {
                                commentInput.setOnKeyListener { view, keyCode, keyEvent ->
                                    if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_UP) {
                                        postComment(moment, commentInput.text.toString(), null)
                                        true
                                    } else {
                                        false
                                    }
                                }
                                submit.onClick {
                                    postComment(moment, commentInput.text.toString(), null)
                                }
                            }
                            // The emoji sheet is closed only after a successful post.
                            emojiSheet.visibility = View.GONE
                        }
                    }

                    override fun onApiFailure(message: ApiErrorMessage?) {
                        showToast(message)
                    }
                })
    }


    override fun monitorKeyboard(): Boolean = true

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(commentInput.windowToken, 0)
    }

    fun showKeyboard() {
        commentInput.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(commentInput, 0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEmojiInputEvent(event: EmojiEvent) {
        // Appends at the end of the field regardless of cursor position.
        commentInput.append(event.text)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteTextEvent(event: DeleteTextEvent) {
        EmojiUtil.deleteEmoji(commentInput)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreviewEvent(event: PreviewEvent) {
        if (moment != null) {
            TrackUtil.trackEvent(pv, "photo.click")
            // indexOf gives -1 when the tapped attachment is absent, and null when attachments is
            // null. Either value is passed through unchanged as PARAM_INDEX.
            val index = moment!!.attachments?.indexOf(event.attachment)
            val intent = Intent(this, PreviewActivity::class.java)
            intent.putExtra(PreviewActivity.PARAM_ATTACHMENTS, moment!!.attachments)
            intent.putExtra(PreviewActivity.PARAM_INDEX, index as Serializable?)
            startActivity(intent)
        }

    }

    override fun onKeyboardShow() {
        // Hides the emoji sheet whenever the keyboard appears, so the two never show together.
        emojiSheet.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Only fires when a current baby exists. Success and failure are both ignored, so a failed
     * visit never affects the screen.
     */
    fun visit(babyId: String) {
        if (Baby.getCurrentBaby() != null) {
            RetrofitAdapter.getInstance().create(BabyAPI::class.java).visit(babyId)
                    .enqueue(object : BaseApiListener<Void>() {
                        override fun onApiSuccess(t: Void?) {

                        }

                        override fun onApiFailure(message: ApiErrorMessage?) {

                        }
                    })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentEvent(commentEvent: CommentEvent) {
        commentInputContainer.visibility = View.VISIBLE
        commentInput.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_UP) {
                postComment(commentEvent.moment, commentInput.text.toString(), commentEvent.comment)
                true
            } else {
                false
            }
        }
        // Waits 500 ms after making the container visible before focusing the field and opening
        // the keyboard.
        object : Handler() {}.postDelayed(object : Runnable {
            override fun run() {
                showKeyboard()
            }
        }, 500)

        submit.onClick {
            postComment(commentEvent.moment, commentInput.text.toString(), commentEvent.comment)
        }
    }


    /**
     * Page name sent with both the "view" and "photo.click" tracking events. It is a property
     * initializer, so it is set before onCreate reads it.
     */
    val pv: String = "post.details"

}
