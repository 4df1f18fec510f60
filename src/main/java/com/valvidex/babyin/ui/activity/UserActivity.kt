/*
 * Shows and edits the signed-in user's profile: nickname, avatar, and either a logout row or a
 * continue button, chosen by an intent flag. An avatar change runs as a chain. The content picker
 * result goes to beginCrop, and UCrop returns to onActivityResult. handleCrop then passes the
 * cropped file to uploadAvatar, and the upload callback stores the returned key in avatarKey and
 * calls updateUser. Nickname edits go through EditTextActivity and also end in updateUser, which
 * sends the nickname and avatarKey, replaces User.current with the server's copy and re-runs
 * initDatas to refresh the screen.
 */
package com.valvidex.babyin.ui.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.api.UserAPI
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.data.User
import com.valvidex.babyin.event.LogoutEvent
import com.valvidex.babyin.ui.view.LoadingDialog
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.QiniuUtil
import com.valvidex.babyin.util.TrackUtil
import com.yalantis.ucrop.UCrop
import java.io.File
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class UserActivity : BaseActivity() {

    companion object {
        val PARAM_IS_FIRST = "PARAM_IS_FIRST"
    }

    var currentPhotoFile: File? = null
    var loadingDialog: LoadingDialog? = null
    /**
     * Key returned by the upload. It stays null until an avatar upload completes, so a
     * nickname-only update sends null for it.
     */
    var avatarKey: String? = null
    /**
     * Read from PARAM_IS_FIRST in initDatas. When true, the screen switches to onboarding mode and
     * finish() opens BabyListActivity.
     */
    var isFirstEnterEdit = false

    /**
     * These request codes tell apart the results routed through onActivityResult, so they must not
     * equal UCrop.REQUEST_CROP.
     */
    private val REQUEST_NICKNAME = 101
    private val REQUEST_IMAGE_CAPTURE = 102
    private val REQUEST_IMAGE_PICK = 103
    // Customer service WeChat id, shown to the user and copied to the clipboard
    private val WECHAT_NAME = "13900000000"

    val avatar: SimpleDraweeView by bindView(R.id.avatar)
    val avatarRow: View by bindView(R.id.avatar_row)
    val nickname: TextView by bindView(R.id.nickname)
    val nicknameContainer: View by bindView(R.id.nickname_container)
    val tel: TextView by bindView(R.id.tel)
    val jumpContainer: View by bindView(R.id.jump_container)
    val jump: TextView by bindView(R.id.jump)
    val jumpIntro: TextView by bindView(R.id.jump_intro)
    val logout: View by bindView(R.id.logout)
    val logoutContainer: View by bindView(R.id.logout_container)
    val submit: View by bindView(R.id.submit)

    /**
     * Page name passed as the first argument of every TrackUtil event on this screen.
     */
    val pv = "user.homepage"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        // With no signed-in user there is nothing to show, so the activity closes before any view
        // gets data.
        if (User.getCurrent() == null) {
            finish()
        } else {
            initDatas()
            bindEvents()
            TrackUtil.trackEvent(pv, "view")
        }
    }

    /**
     * Called from onCreate and again after each successful update, so it only sets visibility,
     * text and the image and can run repeatedly. When the flag is false, the jump row becomes the
     * support-contact line, its intro is emptied and the title changes. When true, logout hides
     * and submit shows.
     */
    fun initDatas() {
        isFirstEnterEdit = intent.getBooleanExtra(PARAM_IS_FIRST, false)
        if (!isFirstEnterEdit) {
            logoutContainer.visibility = View.VISIBLE
            submit.visibility = View.GONE
            jump.text = "建议反馈，请加客服微信：" + WECHAT_NAME
            jump.setTextColor(resources.getColor(R.color.font_gray))
            jumpIntro.text = ""
            title.text = "编辑个人信息"
        } else {
            logoutContainer.visibility = View.GONE
            submit.visibility = View.VISIBLE
        }
        nickname.text = User.getCurrent()?.nickname
        ImageDisplayer.displayImage(User.getCurrent()?.avatar_image_url, avatar);
    }

    fun bindEvents() {
        back.onClick {
            finish()
        }
        avatarRow.onClick {
            TrackUtil.trackEvent(pv, "user.avatar.click")
            pick()
        }
        nicknameContainer.onClick {
            TrackUtil.trackEvent(pv, "user.nickname.click")
            val intent = Intent(this@UserActivity, EditTextActivity::class.java)
            intent.putExtra(EditTextActivity.PARAM_TITLE, "修改昵称")
            intent.putExtra(EditTextActivity.PARAM_HINT, "请输入昵称")
            intent.putExtra(EditTextActivity.PARAM_VALUE, User.getCurrent()?.nickname)
            startActivityForResult(intent, REQUEST_NICKNAME)
        }
        // One view does two jobs: in onboarding mode it moves on to the baby list, otherwise it
        // copies the support id to the clipboard.
        jump.onClick {
            // finish() opens the baby list in onboarding mode.
            if (isFirstEnterEdit) {
                finish()
            } else {
                val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.text = WECHAT_NAME
                showToast("已复制客服微信号")
            }
        }
        submit.onClick {
            finish()
        }
        // Ends the session on the server while the request still carries the user's token, then,
        // whatever the server answers, clears the session and the current baby and posts a
        // LogoutEvent on the default EventBus for subscribers. It opens login with
        // FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing LoginActivity in the task are
        // removed.
        logout.onClick {
            TrackUtil.trackEvent(pv, "user.quit.click")
            RetrofitAdapter.getInstance().create(UserAPI::class.java).logout().enqueue(object : BaseApiListener<User>() {
                override fun onApiSuccess(data: User?) = finishLogout()

                override fun onApiFailure(message: ApiErrorMessage?) = finishLogout()
            })
        }
    }

    fun finishLogout() {
        User.logout()
        Baby.setCurrentBaby(null)
        EventBus.getDefault().post(LogoutEvent())
        val intent = Intent(this@UserActivity, LoginActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Sends both fields on every call, so User.current must already hold the new nickname and
     * avatarKey the latest upload key. A null response body keeps the existing User.current but
     * still reports success.
     */
    fun updateUser() {
        RetrofitAdapter.getInstance()
                .create(UserAPI::class.java)
                .updateUser(User.getCurrent()?.nickname, avatarKey)
                .enqueue(object : BaseApiListener<User>() {
                    override fun onApiSuccess(data: User?) {
                        data?.let {
                            User.setCurrent(it)
                        }
                        showToast("修改成功")
                        initDatas()
                    }

                    override fun onApiFailure(message: ApiErrorMessage?) {
                        showToast(message)
                    }
                })
    }

    private fun pick() {
        startActivityForResult(getImagePicker(), REQUEST_IMAGE_PICK)
    }

    private fun getImagePicker() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")

    /**
     * Only results with a non-null Intent are handled. UCrop's result is matched on request code
     * alone, so handleCrop can tell success from error.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
                beginCrop(data.data!!)
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
                val uri = Uri.fromFile(currentPhotoFile)
                beginCrop(uri)
            } else if (requestCode == UCrop.REQUEST_CROP) {
                handleCrop(resultCode, data)
            } else if (requestCode == REQUEST_NICKNAME && resultCode == Activity.RESULT_OK) {
                // User.current is set before updateUser because updateUser reads the nickname from
                // it.
                User.getCurrent()?.nickname = data.getStringExtra(EditTextActivity.PARAM_RESULT)
                nickname.text = User.getCurrent()?.nickname
                updateUser()
            }
        }
    }

    fun beginCrop(source: Uri) {
        val options = UCrop.Options()
        options.setToolbarColor(resources.getColor(R.color.colorPrimary))
        options.setStatusBarColor(resources.getColor(R.color.colorPrimary))
        // A timestamped name in the cache directory gives each crop its own file rather than
        // reusing one name.
        val destinationUri = Uri.fromFile(
                File(cacheDir, "cropped" + System.currentTimeMillis())
        )
        // Forces a square crop and caps the output at 300 by 300 pixels. start(this) returns the
        // result to onActivityResult under UCrop.REQUEST_CROP.
        UCrop.of(source, destinationUri)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(300, 300)
                .withOptions(options)
                .start(this)
    }

    fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == RESULT_OK) {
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
     * One LoadingDialog is created lazily and reused across uploads. The single photo is wrapped
     * in a list because the upload helper takes a list.
     */
    fun uploadAvatar(path: String) {
        if (loadingDialog == null)
            loadingDialog = LoadingDialog(this)
        loadingDialog?.show()
        val photoList = arrayListOf<Photo>()
        val photo = Photo(path, 0)
        photoList.add(photo)
        QiniuUtil.upload(photoList, object : QiniuUtil.Callback {
            override fun onUploadProgressUpdate() {
            }

            // The dialog is dismissed only while the activity is still running, but updateUser is
            // called either way so the new key reaches the server.
            override fun onUploadComplete(localPath: String, key: String) {
                avatarKey = key
                if (!isFinished())
                    loadingDialog?.dismiss()
                updateUser()
            }

            override fun onUploadFail(path: String) {
                if (!isFinished())
                    loadingDialog?.dismiss()
                showToast("上传失败")
            }
        })
    }

    /**
     * In onboarding mode every close path, the back button included, opens BabyListActivity after
     * finishing.
     */
    override fun finish() {
        super.finish()
        if (isFirstEnterEdit) {
            val intent = Intent(this@UserActivity, BabyListActivity::class.java)
            startActivity(intent)
        }
    }

}
