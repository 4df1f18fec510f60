/*
 * Lets the user review a batch of photos handed in through the launching intent, prune them, and
 * post them as moments for the current baby. The adapter holds the photo list and groups it.
 * Publishing first uploads every photo through QiniuUtil and stores each returned key on its
 * Photo. Only when every photo has a key does doPublish post one moment per group. The publishing
 * flag and loading dialog are shared by the upload and post callbacks, and EventBus events raised
 * from the list drive deletion and preview.
 */
package com.valvidex.babyin.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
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
import com.valvidex.babyin.event.DeleteDateEvent
import com.valvidex.babyin.event.DeletePhotoEvent
import com.valvidex.babyin.event.PreviewEvent
import com.valvidex.babyin.event.RefreshTimeLineEvent
import com.valvidex.babyin.ui.adapter.PublishArrayAdapter
import com.valvidex.babyin.ui.view.LoadingDialog
import com.valvidex.babyin.util.JSONUtil
import com.valvidex.babyin.util.QiniuUtil
import com.valvidex.babyin.util.TimeUtils
import com.valvidex.babyin.util.TrackUtil
import com.valvidex.babyin.util.Utility

import java.text.SimpleDateFormat
import java.util.Locale

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PublishArrayActivity : BaseActivity() {

    companion object {
        const val PARAM_IMAGES = "PARAM_IMAGES"
    }

    lateinit var adapter: PublishArrayAdapter
    lateinit var layoutManager: LinearLayoutManager
    var loadingDialog: LoadingDialog? = null
    /**
     * Blocks a second upload run while one is in progress; it is set when sending starts and
     * cleared on upload failure, on any post failure, or once every group is posted.
     */
    var publishing: Boolean = false
    /**
     * Days whose moment is posted or on its way, and how many are posted: a send after a failed
     * post posts only the other days.
     */
    val sentDays = HashSet<String>()
    var publishedCount = 0
    val btnBack: ImageView by bindView(R.id.btn_back)
    val btnPublish: TextView by bindView(R.id.btn_publish)
    val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    /**
     * Screen name passed as the first argument to every TrackUtil.trackEvent call here.
     */
    val pv: String = "post.edit"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_array)
        initDatas()
        bindEvents()

        // Registration happens before the current-baby check, so the unregister in onDestroy stays
        // balanced even when the activity finishes straight away.
        EventBus.getDefault().register(this)

        // A current baby is required because doPublish posts under its id with a non-null
        // assertion.
        if (Baby.getCurrentBaby() == null) {
            finish()
        } else {
            TrackUtil.trackEvent(pv, "view")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    fun initDatas() {
        adapter = PublishArrayAdapter()
        // The extra must be an ArrayList of Photo or this cast throws; prepareDatas then builds
        // the grouping that doPublish reads, and it is rerun after every change to datas.
        adapter.datas = intent.getSerializableExtra(PARAM_IMAGES) as ArrayList<Photo>
        adapter.prepareDatas()
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    fun bindEvents() {
        btnBack.setOnClickListener { v -> finish() }

        btnPublish.setOnClickListener { v ->
            TrackUtil.trackEvent(pv, "send.click")

            if (!publishing) {
                // Disables the button for two seconds on top of the publishing flag, so quick
                // double taps do nothing.
                Utility.disableFor2Seconds(v)
                publishing = true
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog(this)
                }
                loadingDialog?.show()
                QiniuUtil.upload(adapter.datas, object : QiniuUtil.Callback {
                    override fun onUploadComplete(localPath: String, key: String) {
                        val datas = adapter.datas
                        var allComplete = true
                        var uploadedCount = 0
                        // Each completion rescans the whole list: photos whose path matches get
                        // the key, and completion means every photo now has a non-empty key. With
                        // 4 photos and 3 keyed, progress is 3/4*100 = 75 and nothing is posted;
                        // the fourth completion gives 100 and calls doPublish.
                        for (photo in datas) {
                            if (photo.photoPath == localPath) {
                                photo.key = key
                            }
                            if (TextUtils.isEmpty(photo.key)) {
                                allComplete = false
                            }
                            if (!TextUtils.isEmpty(photo.key)) {
                                uploadedCount++
                            }
                        }
                        loadingDialog?.setProgress((uploadedCount * 1.0f / datas.size * 100).toInt())
                        if (allComplete) {
                            doPublish()
                        }
                    }

                    override fun onUploadProgressUpdate() {

                    }

                    // One failed photo cancels all pending uploads and clears the flag, so tapping
                    // send again restarts the run; photos already keyed keep their keys.
                    override fun onUploadFail(path: String) {
                        publishing = false
                        loadingDialog?.dismiss()
                        QiniuUtil.cancelAllTask()
                        showToast("上传失败")
                    }
                })
            } else {
                showToast("发布ing...")
            }
        }
    }

    fun doPublish() {
        // one moment per group; finish once every group has been posted
        for (photos in adapter.publishPhotoArray) {
            val momentAttachments = ArrayList<MomentAttachment>()
            for (item in photos) {
                val momentAttachment = MomentAttachment()
                momentAttachment.type = MomentAttachment.TYPE_IMAGE
                // The key is asserted non-null, which holds because doPublish runs only after
                // every photo has one.
                momentAttachment.key = item.key!!
                momentAttachments.add(momentAttachment)
            }
            // The comment for a group is looked up by its first photo's date formatted with
            // TimeUtils.sdf, and the same date divided by 1000 is sent, turning milliseconds into
            // seconds.
            val key = TimeUtils.sdf.format(photos[0].date)
            if (!sentDays.add(key)) continue
            val comment = adapter.commentMap[key]
            val momentAPI = RetrofitAdapter.getInstance().create(MomentAPI::class.java)
            momentAPI.postMoment(Baby.getCurrentBaby()!!.id, photos[0].date / 1000, comment, JSONUtil.toJSON(momentAttachments))
                    .enqueue(object : BaseApiListener<Moment>() {
                        override fun onApiSuccess(moment: Moment?) {
                            // Every post's callback shares this counter; only the callback that
                            // brings it up to the number of groups closes the screen, and its
                            // moment is the only one carried by the refresh event.
                            publishedCount++
                            if (publishedCount == adapter.publishPhotoArray.size) {
                                publishing = false
                                if (!isFinished()) {
                                    loadingDialog?.dismiss()
                                }
                                showToast("发布成功")
                                EventBus.getDefault().post(RefreshTimeLineEvent(moment))
                                finish()
                            }
                        }

                        override fun onApiFailure(errorMessage: ApiErrorMessage?) {
                            // Clears the flag and shows a toast but leaves the screen open, so the
                            // user can send this day again.
                            sentDays.remove(key)
                            publishing = false
                            if (!isFinished()) {
                                loadingDialog?.dismiss()
                            }
                            showToast("发布失败")
                        }
                    })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteEvent(event: DeleteDateEvent) {
        // Photos are matched by formatting their date in this year-month-day pattern and comparing
        // it with the event's text, so a whole day's photos are removed at once.
        val sdf = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
        val deleteList = ArrayList<Photo>()
        for (photo in adapter.datas) {
            val date = sdf.format(photo.date)
            if (event.text == date) {
                deleteList.add(photo)
            }
        }
        adapter.datas.removeAll(deleteList)
        // When nothing is left the screen closes; otherwise the groups are rebuilt before
        // redrawing so they match the remaining photos.
        if (adapter.datas.size == 0) {
            finish()
        } else {
            adapter.prepareDatas()
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteEvent(event: DeletePhotoEvent) {
        TrackUtil.trackEvent(pv, "delete.click")
        // Removes a single photo, matched by equality, then follows the same close-or-regroup rule
        // as the date deletion.
        adapter.datas.remove(event.photo)
        if (adapter.datas.size == 0) {
            finish()
        } else {
            adapter.prepareDatas()
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreviewEvent(event: PreviewEvent) {
        if (event.current != null) {
            val datas = adapter.datas
            // The preview gets the whole list and the tapped photo's index; indexOf gives -1 if
            // that photo is no longer in the list.
            val currentPosition = datas.indexOf(event.current!!)
            val intent = Intent(this, PreviewActivity::class.java)
            intent.putExtra(PARAM_IMAGES, datas)
            intent.putExtra(PreviewActivity.PARAM_INDEX, currentPosition)
            startActivity(intent)
        }
    }
}
