/*
 * Shows a form for creating a baby profile, or for editing the current one when started in edit
 * mode. onCreate reads the mode flag, init fills the working `baby` and paints the form, and
 * bindEvents wires the clicks that change `baby`. The avatar goes from the picker or camera
 * through onActivityResult into a UCrop square crop, and then into a Qiniu upload whose returned
 * key is stored in `baby.avatar_key`. Submit sends `baby` and the typed nickname to createBaby or
 * updateBaby. In edit mode the relation is also fetched from the server and can be changed right
 * away through a dialog.
 */
package com.valvidex.babyin.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bigkoo.pickerview.TimePickerView
import com.facebook.drawee.view.SimpleDraweeView
import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BabyAPI
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.data.Relation
import com.valvidex.babyin.event.RefreshBabyEvent
import com.valvidex.babyin.ui.view.LoadingDialog
import com.valvidex.babyin.ui.view.RelationDialog
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.QiniuUtil
import com.valvidex.babyin.util.TrackUtil
import com.yalantis.ucrop.UCrop

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class CreateBabyActivity : BaseActivity() {
    /**
     * Set by takePhoto and read back in the capture branch of onActivityResult, because the camera
     * writes to this file instead of returning the image in the result intent.
     */
    var currentPhotoFile: File? = null

    val avatar by bindView<SimpleDraweeView>(R.id.avatar)
    val camera by bindView<ImageView>(R.id.btn_camera)
    val nickname by bindView<EditText>(R.id.edittext_nickname)
    val birthday by bindView<TextView>(R.id.selector_birthday)
    val boyBg by bindView<RelativeLayout>(R.id.gender_boy_bg)
    val boyText by bindView<TextView>(R.id.gender_boy_text)
    val girlBg by bindView<RelativeLayout>(R.id.gender_girl_bg)
    val girlText by bindView<TextView>(R.id.gender_girl_text)
    val fatherBg by bindView<RelativeLayout>(R.id.relation_father_bg)
    val fatherText by bindView<TextView>(R.id.relation_father_text)
    val motherBg by bindView<RelativeLayout>(R.id.relation_monther_bg)
    val motherText by bindView<TextView>(R.id.relation_monther_text)
    val otherBg by bindView<RelativeLayout>(R.id.relation_other_bg)
    val otherText by bindView<TextView>(R.id.relation_other_text)
    val submit by bindView<View>(R.id.submit)
    val chooseRelation by bindView<View>(R.id.choose_relation)
    val editRelation by bindView<View>(R.id.edit_relation)
    val relationText by bindView<TextView>(R.id.textview_relation)
    val submitText by bindView<TextView>(R.id.btn_submit)

    /**
     * The working copy the form edits. In edit mode it is a clone, so Baby.currentBaby only
     * changes when a server call succeeds.
     */
    var baby = Baby()
    var isEditMode = false
    var loadingDialog: LoadingDialog? = null

    companion object {
        var PARAM_EDITMODE = "PARAM_EDITMODE"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an Activity.
         */
        fun start(context: Context, isEdit: Boolean) {
            val intent = Intent(context, CreateBabyActivity::class.java)
            intent.putExtra(PARAM_EDITMODE, isEdit)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * Page name passed as the first argument of every TrackUtil.trackEvent call on this screen.
     */
    var pv = "baby.info"
    /**
     * Makes sure the nickname-input event is tracked only once for each instance of this activity.
     */
    var nicknameFlag = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_baby)
        isEditMode = intent.getBooleanExtra(PARAM_EDITMODE, false)
        init()
        bindEvents()
        // loadRelative sends `baby.id`, which in edit mode only init's clone supplies, so it must
        // run after init.
        if (isEditMode) {
            loadRelative()
        }
        TrackUtil.trackEvent(pv, "view")
    }


    fun init() {
        // If edit mode is requested but there is no current baby, the create defaults are used
        // instead.
        if (isEditMode && Baby.getCurrentBaby() != null) {
            baby = Baby.getCurrentBaby()!!.clone()
            chooseRelation.visibility = View.GONE
            editRelation.visibility = View.VISIBLE
            submitText.text = "完成"
        } else {
            baby.gender = Baby.GENDER_GIRL
            baby.relation = "爸爸"
            chooseRelation.visibility = View.VISIBLE
            editRelation.visibility = View.GONE
        }

        // All three relation buttons are cleared before one is highlighted. Any relation other
        // than the two literals checked here highlights otherBg.
        unSelectAllRelation()
        if ("爸爸" == baby.relation) {
            selectRelation(fatherBg, fatherText)
        } else if ("妈妈" == baby.relation) {
            selectRelation(motherBg, motherText)
        } else {
            selectRelation(otherBg, otherText)
        }

        if (baby.gender == Baby.GENDER_GIRL) {
            selectGirl()
            unSelectBoy()
        } else {
            selectBoy()
            unSelectGirl()
        }
        nickname.setText(baby.nickname)
        relationText.text = baby.relation
        val calFormat = SimpleDateFormat("yyyy-MM-dd")
        // `birthday` is kept in seconds, so it is multiplied by 1000 for the millisecond
        // formatter. For example, 1500000000 becomes 1500000000000 ms. A value of 0 or less leaves
        // the selector text as laid out.
        if (baby.birthday > 0) {
            birthday.text = calFormat.format(baby.birthday * 1000)
        }
        if (TextUtils.isEmpty(baby.avatar_image_url)) {
            ImageDisplayer.displayImage("res:///" + R.drawable.icon_default_user_avatar_108, avatar)
        } else {
            ImageDisplayer.displayImage(baby.avatar_image_url, avatar)
        }
    }

    fun bindEvents() {

        // Each gender button highlights itself, dims the other and stores its gender, so exactly
        // one stays selected.
        boyBg.onClick {
            TrackUtil.trackEvent(pv, "baby.gender.click", "boy", 1)
            selectBoy()
            unSelectGirl()
            baby.gender = Baby.GENDER_BOY
        }

        girlBg.onClick {
            TrackUtil.trackEvent(pv, "baby.gender.click", "girl", 1)
            selectGirl()
            unSelectBoy()
            baby.gender = Baby.GENDER_GIRL
        }

        // The relation buttons clear all three and then highlight the tapped one, so the highlight
        // always matches `baby.relation`.
        fatherBg.onClick {
            TrackUtil.trackEvent(pv, "baby.relative.click", "爸爸", 1)
            unSelectAllRelation()
            selectRelation(fatherBg, fatherText)
            baby.relation = "爸爸"
        }

        motherBg.onClick {
            TrackUtil.trackEvent(pv, "baby.relative.click", "妈妈", 1)
            unSelectAllRelation()
            selectRelation(motherBg, motherText)
            baby.relation = "妈妈"
        }

        otherBg.onClick {
            TrackUtil.trackEvent(pv, "baby.relative.click", "其它", 1)
            unSelectAllRelation()
            selectRelation(otherBg, otherText)
            baby.relation = "其他"
        }

        // The nickname is read from the EditText only at submit time and is never stored in `baby`
        // first. An empty name shows a toast and sends nothing.
        submit.onClick {
            val newNickName = nickname.text.toString()
            if (TextUtils.isEmpty(newNickName)) {
                showToast("宝宝昵称不能为空")
            } else {
                // A null id means the profile is not yet on the server, so it is created.
                // Otherwise it is updated by id.
                if (baby.id == null) {
                    RetrofitAdapter.getInstance().create(BabyAPI::class.java)
                            .createBaby(newNickName, baby.relation, baby.gender, baby.birthday, baby.avatar_key)
                            .enqueue(object : BaseApiListener<Baby>() {
                                override fun onApiSuccess(t: Baby?) {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                                override fun onApiFailure(message: ApiErrorMessage?) {
                                    showToast(message)
                                }
                            })
                } else {
                    RetrofitAdapter.getInstance().create(BabyAPI::class.java)
                            .updateBaby(baby.id, newNickName, baby.relation, baby.gender,
                                    baby.birthday, baby.avatar_key)
                            .enqueue(object : BaseApiListener<Baby>() {
                                // Copies the edited fields onto the existing currentBaby object
                                // rather than replacing it with the clone. The avatar URL comes
                                // from the server response, so it becomes null if the response
                                // body is null.
                                override fun onApiSuccess(t: Baby?) {
                                    setResult(Activity.RESULT_OK)
                                    EventBus.getDefault().post(RefreshBabyEvent())
                                    Baby.getCurrentBaby()!!.nickname = newNickName
                                    Baby.getCurrentBaby()!!.relation = baby.relation
                                    Baby.getCurrentBaby()!!.gender = baby.gender
                                    Baby.getCurrentBaby()!!.birthday = baby.birthday
                                    Baby.getCurrentBaby()!!.avatar_image_url = t?.avatar_image_url
                                    Baby.setCurrentBaby(Baby.getCurrentBaby()!!)
                                    showToast("")
                                    finish()
                                }

                                override fun onApiFailure(message: ApiErrorMessage?) {
                                    showToast(message)
                                }

                            })
                }
            }

        }

        birthday.onClick {
            TrackUtil.trackEvent(pv, "baby.birthday.click")
            // The picker shows only year, month and day columns. It opens at today, not at the
            // stored birthday.
            val pvTime = TimePickerView.Builder(this@CreateBabyActivity, object : TimePickerView.OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    val calFormat = SimpleDateFormat("yyyy-MM-dd")
                    birthday.text = calFormat.format(date)
                    // Stored as seconds by integer division, which drops the milliseconds. For
                    // example, 1500000000123 ms becomes 1500000000.
                    baby.birthday = date.time / 1000
                }
            }).setType(booleanArrayOf(true, true, true, false, false, false)).build()
            pvTime.setDate(Calendar.getInstance())
            pvTime.show()
        }

        avatar.onClick {
            TrackUtil.trackEvent(pv, "baby.avatar.click")
            pick()
        }

        // getBack comes from BaseActivity and closes the form without sending anything.
        back.onClick { finish() }

        // Only visible in edit mode. Unlike the other fields, this change is sent to the server at
        // once through updateRelation. The local relation and label are set before the reply, so
        // they keep the new value even when the call fails.
        editRelation.onClick {
            val dialog = RelationDialog(this@CreateBabyActivity)
            dialog.setOnRelationSelectedListener(object : RelationDialog.OnRelationSelectedListener {
                override fun onRelationSelected(relation: String) {
                    TrackUtil.trackEvent(pv, "baby.relative.click", relation, 1)
                    baby.relation = relation
                    relationText.text = relation
                    RetrofitAdapter.getInstance().create(BabyAPI::class.java)
                            .updateRelation(baby.id, relation)
                            .enqueue(object : BaseApiListener<Void>() {
                                override fun onApiSuccess(t: Void?) {
                                    // Only a successful update writes the relation into the shared
                                    // currentBaby.
                                    Baby.getCurrentBaby()!!.relation = relation
                                    Baby.setCurrentBaby(Baby.getCurrentBaby()!!)
                                    showToast("更新关系成功")
                                }

                                override fun onApiFailure(message: ApiErrorMessage?) {
                                    showToast(message)
                                }

                            })
                }
            })
            dialog.show()
        }

        // Returning false leaves the key unconsumed, so the EditText still receives it.
        nickname.setOnKeyListener { v, keyCode, event ->
            if(!nicknameFlag){
                TrackUtil.trackEvent(pv, "baby.nickname.input")
                nicknameFlag = true
            }
            false
        }
    }

    fun unSelectAllRelation() {
        unSelectRelation(fatherBg, fatherText)
        unSelectRelation(motherBg, motherText)
        unSelectRelation(otherBg, otherText)

    }

    /**
     * Selected buttons get a filled purple background and white text. unSelectRelation restores
     * the bordered background and purple text.
     */
    fun selectRelation(bg: RelativeLayout, tv: TextView) {
        bg.setBackgroundResource(R.drawable.bg_round_purple)
        tv.setTextColor(resources.getColor(R.color.white))
    }

    fun unSelectRelation(bg: RelativeLayout, tv: TextView) {
        bg.setBackgroundResource(R.drawable.bg_round_purple_border)
        tv.setTextColor(resources.getColor(R.color.purple))
    }

    /**
     * Besides the colours, each gender helper swaps the left icon: white when selected, pink when
     * not.
     */
    fun selectBoy() {
        boyBg.setBackgroundResource(R.drawable.bg_round_purple)
        boyText.setTextColor(resources.getColor(R.color.white))
        boyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_boy_white, 0, 0, 0)
    }

    fun selectGirl() {
        girlBg.setBackgroundResource(R.drawable.bg_round_purple)
        girlText.setTextColor(resources.getColor(R.color.white))
        girlText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_girl_white, 0, 0, 0)
    }

    fun unSelectBoy() {
        boyBg.setBackgroundResource(R.drawable.bg_round_purple_border)
        boyText.setTextColor(resources.getColor(R.color.purple))
        boyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_boy_pink, 0, 0, 0)
    }

    fun unSelectGirl() {
        girlBg.setBackgroundResource(R.drawable.bg_round_purple_border)
        girlText.setTextColor(resources.getColor(R.color.purple))
        girlText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_girl_pink, 0, 0, 0)
    }

    /**
     * The camera writes the full-size image to currentPhotoFile through EXTRA_OUTPUT. Nothing is
     * launched unless an app resolves the capture intent.
     */
    private fun takePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        currentPhotoFile = createImageFile()
        if (currentPhotoFile != null && takePictureIntent.resolveActivity(packageManager) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentPhotoFile))
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    /**
     * The current time in milliseconds goes into the name, so photos taken one after another do
     * not overwrite each other.
     */
    private fun createImageFile(): File {
        val imageFileName = "JPEG_" + System.currentTimeMillis() + "_.jpg"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File(storageDir, imageFileName)
    }

    private fun pick() {
        startActivityForResult(getImagePicker(), REQUEST_IMAGE_PICK)
    }

    private fun getImagePicker() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")

    /**
     * These request codes share onActivityResult with UCrop.REQUEST_CROP, so they must differ from
     * it.
     */
    private val REQUEST_IMAGE_CAPTURE = 102
    private val REQUEST_IMAGE_PICK = 103

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result that comes without an intent is ignored in every branch.
        if (data != null) {
            if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
                val uri = data.data!!
                beginCrop(uri)
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
                val uri = Uri.fromFile(currentPhotoFile)
                beginCrop(uri)
            } else if (requestCode == UCrop.REQUEST_CROP) {
                handleCrop(resultCode, data)
            }
        }
    }

    fun beginCrop(source: Uri) {

        val options = UCrop.Options()
        options.setToolbarColor(resources.getColor(R.color.colorPrimary))
        options.setStatusBarColor(resources.getColor(R.color.colorPrimary))
        // Each crop goes to a new time-stamped file in cacheDir. The result is a square no larger
        // than 300 by 300 pixels.
        val destination = Uri.fromFile(File(cacheDir, "cropped" + System.currentTimeMillis()))
        UCrop.of(source, destination).withAspectRatio(1f, 1f).withMaxResultSize(300, 300).withOptions(options).start(this)
    }

    fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val resultUri = UCrop.getOutput(result)
            avatar.setImageURI(resultUri)
            val path = resultUri.toString().replace("file://", "")
            uploadAvatar(path)
        } else if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(result)?.printStackTrace()
            showToast("裁剪失败")
        }
    }

    /**
     * The loading dialog is created once and reused on later uploads. The single-Photo list reuses
     * QiniuUtil's batch API. Until onUploadComplete runs, `baby.avatar_key` keeps its previous
     * value, so a submit sent earlier does not carry the new avatar.
     */
    fun uploadAvatar(path: String) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
        }
        loadingDialog?.show()
        val list = ArrayList<Photo>()
        val p = Photo(path, 0)
        list.add(p)
        QiniuUtil.upload(list, object : QiniuUtil.Callback {
            override fun onUploadComplete(localPath: String, key: String) {
                baby.avatar_key = key
                // isFinished comes from BaseActivity. It keeps the dialog from being dismissed
                // after the activity has finished.
                if (!isFinished())
                    loadingDialog?.dismiss()
            }

            override fun onUploadProgressUpdate() {
            }

            override fun onUploadFail(path: String) {
                if (!isFinished())
                    loadingDialog?.dismiss()
                showToast("上传失败")
            }
        })
    }

    /**
     * Refreshes the relation of `baby.id` from the server into the working copy and its label. The
     * shared currentBaby is also updated, but only while it still has the same id.
     */
    fun loadRelative() {

        RetrofitAdapter.getInstance().create(BabyAPI::class.java).relative(baby.id).enqueue(object : BaseApiListener<Relation>() {
            override fun onApiSuccess(t: Relation?) {
                baby.relation = t?.relation
                relationText.text = baby.relation
                if (Baby.getCurrentBaby() != null && baby.id == Baby.getCurrentBaby()?.id) {
                    Baby.getCurrentBaby()?.relation = t?.relation
                }
            }

            override fun onApiFailure(message: ApiErrorMessage?) {
                showToast(message)
            }

        })
    }

    fun showRelationDialog() {

    }
}
