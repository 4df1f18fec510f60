/*
 * Publishes a moment for the current baby from a list of photos passed in through the intent. The
 * photos are shown in a PublishSingleAdapter whose header, PublishHeaderView, holds the date and
 * the text input. A publish tap goes to SendClickListener, which uploads every photo through
 * QiniuUtil. UploadCallback stores each returned key on its photo and calls doPublish once all
 * photos have one. doPublish then posts the moment and broadcasts RefreshTimeLineEvent. EventBus
 * subscribers route emoji, keyboard, preview, deselect and delete-text events to the header or
 * adapter, with registration in onCreate matched by unregistration in onDestroy.
 */
package com.valvidex.babyin.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.MomentAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Moment
import com.valvidex.babyin.data.MomentAttachment
import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.event.DeleteTextEvent
import com.valvidex.babyin.event.EmojiEvent
import com.valvidex.babyin.event.KeyBoardEvent
import com.valvidex.babyin.event.PhotoSelectedEvent
import com.valvidex.babyin.event.PreviewEvent
import com.valvidex.babyin.event.RefreshTimeLineEvent
import com.valvidex.babyin.ui.adapter.PublishSingleAdapter
import com.valvidex.babyin.ui.view.LoadingDialog
import com.valvidex.babyin.ui.view.PublishHeaderView
import com.valvidex.babyin.util.EmojiUtil
import com.valvidex.babyin.util.JSONUtil
import com.valvidex.babyin.util.TrackUtil

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PublishActivity : BaseActivity() {
    val btnDelete: TextView by bindView(R.id.btn_delete)
    val btnBack: ImageView by bindView(R.id.btn_back)
    val btnPublish: TextView by bindView(R.id.btn_publish)
    val recyclerView: RecyclerView by bindView(R.id.recycler_view)

    lateinit var adapter: PublishSingleAdapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var headerView: PublishHeaderView
    /**
     * Created on the first publish tap and reused after that; it is dismissed on API success, API
     * failure or upload failure.
     */
    var loadingDialog: LoadingDialog? = null
    /**
     * Set by SendClickListener before uploading and cleared in both API callbacks, so taps made
     * while a publish is running only show a toast.
     */
    var publishing = false
    var sdf = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())

    companion object {
        // The same extra key receives the photo list here and passes it on to PreviewActivity.
        const val PARAM_IMAGES = "PARAM_IMAGES"
    }

    /**
     * Page name used as the first argument of every TrackUtil.trackEvent call here and in
     * SendClickListener.
     */
    val pv = "post.edit"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_publish)
        initDatas()
        bindEvents()
        // Registration runs even when initDatas has already called finish(), so the unregister
        // call in onDestroy always has a matching register.
        EventBus.getDefault().register(this)

        // A missing current baby closes the screen, because doPublish dereferences the current
        // baby's id.
        if (Baby.getCurrentBaby() == null) {
            finish()
        } else {
            TrackUtil.trackEvent(pv, "view")
        }
    }

    fun initDatas() {
        headerView = PublishHeaderView(this)
        adapter = PublishSingleAdapter(headerView)
        adapter.datas = intent.getSerializableExtra(PARAM_IMAGES) as ArrayList<Photo>

        // An empty or missing list closes the screen before the header render reads datas[0].
        if (adapter.datas == null || adapter.datas.size == 0) {
            finish()
            return
        }

        layoutManager = LinearLayoutManager(this)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        btnDelete.visibility = View.GONE

        // Only the first photo's date feeds the header; it is in milliseconds, which
        // SimpleDateFormat.format takes as epoch millis.
        val timestamp = adapter.datas[0].date
        val dateStr = sdf.format(timestamp)
        headerView.render(dateStr, adapter.datas)
    }

    fun bindEvents() {
        btnBack.setOnClickListener { finish() }
        btnDelete.setOnClickListener { finish() }
        btnPublish.setOnClickListener(SendClickListener(this))
    }


    /**
     * Runs only from UploadCallback, after every photo in adapter.datas has a non-empty key.
     */
    fun doPublish() {

        val datas = adapter.datas
        val attachments = ArrayList<MomentAttachment>()

        // Each photo becomes an image attachment carrying its upload key, and the whole list is
        // sent as one JSON string.
        for (photo in datas) {
            val attachment = MomentAttachment()
            attachment.type = MomentAttachment.TYPE_IMAGE
            attachment.key = photo.key!!
            attachments.add(attachment)
        }

        val api = RetrofitAdapter.getInstance().create(MomentAPI::class.java)
        // The moment time is the first photo's date converted to seconds, for example
        // 1500000000000 ms becomes 1500000000.
        api.postMoment(Baby.getCurrentBaby()!!.id, datas[0].date / 1000, headerView.getDesc(),
                JSONUtil.toJSON(attachments)).enqueue(object : BaseApiListener<Moment>() {
            override fun onApiSuccess(data: Moment?) {
                // Clearing publishing re-enables sending, and the isFinished guard skips
                // dismissing the dialog of a closed screen.
                publishing = false
                if (!isFinished()) loadingDialog?.dismiss()

                showToast("发布成功")
                // The created moment is broadcast so timeline subscribers can refresh.
                EventBus.getDefault().post(RefreshTimeLineEvent(data))
                finish()
            }

            override fun onApiFailure(error: ApiErrorMessage?) {
                publishing = false
                if (!isFinished()) loadingDialog?.dismiss()
                showToast("发布失败")
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoSelectedEvent(event: PhotoSelectedEvent) {
        // the first photo that is no longer selected gets removed
        var deleted: Photo? = null;
        // Only the first photo with isSelected false is removed per event. For example, with A
        // selected and B and C not selected, only B is removed.
        for (photo in adapter.datas) {
            if (!photo.isSelected) {
                deleted = photo
                TrackUtil.trackEvent(pv, "photo.delete.click")
                break
            }
        }

        if (deleted != null) {
            adapter.datas.remove(deleted)
            // Removing the last photo closes the screen, since nothing is left to publish.
            if (adapter.datas.size == 0) {
                finish()
            } else {
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun monitorKeyboard(): Boolean {
        return true
    }

    override fun onKeyboardShow() {
        super.onKeyboardShow()
    }

    override fun onKeyboardHide() {
        super.onKeyboardHide()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEmojiInputEvent(event: EmojiEvent) {
        headerView.appendEmoji(event.text)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onKeyboardEvent(event: KeyBoardEvent) {
        if (event.showKeyboard) {
            headerView.showKeyboard()
        } else {
            headerView.hideKeyboard()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreviewEvent(event: PreviewEvent) {
        // Events without a current photo are ignored.
        if (event.current == null) {
            return;
        }

        val photos = adapter.datas

        // indexOf gives -1 when the photo is not in the list, and that value is passed on as
        // PARAM_INDEX.
        val index = photos.indexOf(event.current!!)

        val intent = Intent(this, PreviewActivity::class.java)
        intent.putExtra(PARAM_IMAGES, photos as Serializable)
        intent.putExtra(PreviewActivity.PARAM_INDEX, index)
        startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteTextEvent(event: DeleteTextEvent) {
        EmojiUtil.deleteEmoji(headerView.edittext)
    }
}
