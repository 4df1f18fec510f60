/*
 * Robolectric tests of the profile screen, UserActivity: the nickname edited through
 * EditTextActivity, an avatar picked, cropped and uploaded to the photo store, the copied support
 * id, the first-time route and logout. The system runs no screen started for a result. Instead,
 * each test reads the pending request with nextStartedActivityForResult and hands a result back
 * with receiveResult, playing the picker and the crop itself. Outcomes are then checked on
 * User.getCurrent and on the server.
 */
package com.valvidex.babyin.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import com.valvidex.babyin.AppTest
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.api.UserAPI
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.QiniuSchema
import com.valvidex.babyin.data.User
import com.valvidex.babyin.ui.activity.BabyListActivity
import com.valvidex.babyin.ui.activity.EditTextActivity
import com.valvidex.babyin.ui.activity.LoginActivity
import com.valvidex.babyin.ui.activity.UserActivity
import com.valvidex.babyin.util.QiniuUtil
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    @Test
    fun nicknameAndAvatarAreSavedOnTheServerAndShown() {
        signIn("13800000101")
        val profile = start(UserActivity::class.java)
        assertEquals("13800000101", text(profile.nickname))

        click(profile.nicknameContainer)
        val request = shadowOf(profile).nextStartedActivityForResult
        // EditTextActivity is started with the request's own intent, so it gets whatever extras
        // the profile put there.
        val edit = start(EditTextActivity::class.java, request.intent)
        edit.editText.setText("小米粒妈妈")
        click(edit.confirm)
        // Hands the editor's result back to the profile, which then saves the nickname on the
        // server.
        shadowOf(profile).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        waitForToast("修改成功")
        assertEquals("小米粒妈妈", text(profile.nickname))

        // The user picks a photo and crops it: the host's part
        click(profile.avatarRow)
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picked = File(profile.cacheDir, "picked.jpg").apply { writeImage(this) }
        // Returns the picked file's Uri as the result data, and the profile then asks for the
        // crop.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = shadowOf(profile).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        // The crop's output location comes from the profile's own request, so the test writes the
        // cropped image there.
        val output = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        File(output.path!!).apply { writeImage(this) }
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))

        // The upload and the profile update finish asynchronously, so the test waits until the URL
        // is set.
        waitUntil("the avatar upload") { User.getCurrent()?.avatar_image_url != null }
        // the crop has no extension of its own
        assertTrue(User.getCurrent()!!.avatar_image_url!!.matches(Regex(".*/images/\\d{14}_\\d{5}\\.png")))
        val served = URL(User.getCurrent()!!.avatar_image_url).readBytes()
        // The served image is the 40-pixel square that writeImage wrote.
        assertEquals(40, BitmapFactory.decodeByteArray(served, 0, served.size).width)
        // Saving the avatar keeps the nickname set earlier.
        assertEquals("小米粒妈妈", User.getCurrent()!!.nickname)
    }

    @Test
    fun anAvatarUploadThatTheServerRefusesClosesTheDialogAndSaysSo() {
        signIn("13800000104")
        val profile = start(UserActivity::class.java)
        // the session ended on another phone: the photo store's schema, then its token, are refused
        RetrofitAdapter.getInstance().create(UserAPI::class.java).logout().execute()
        for (schema in listOf(null, QiniuSchema().apply { bucket = "babyin"; key = "images/{time}.{ext}"; domain = ""; type = "image" })) {
            QiniuUtil.schema = schema
            profile.uploadAvatar(File(profile.cacheDir, "cropped.jpg").path)
            // Each refusal must close the loading dialog and show the failure toast.
            waitUntil("the refusal") { !profile.loadingDialog!!.isShowing }
            assertEquals("上传失败", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun supportIdIsCopiedAndFirstTimeModeGoesOnToTheBabyList() {
        signIn("13800000102")
        val profile = start(UserActivity::class.java)
        click(profile.jump)
        val clipboard = profile.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard receives the support id.
        assertEquals("13900000000", clipboard.text.toString())

        // In first-time mode, both submit and jump lead to the baby list and start nothing else.
        for (button in listOf<(UserActivity) -> View>({ it.submit }, { it.jump })) {
            val firstTime = start(UserActivity::class.java, Intent(profile, UserActivity::class.java).putExtra(UserActivity.PARAM_IS_FIRST, true))
            click(button(firstTime))
            next(firstTime, BabyListActivity::class.java)
            assertNull(shadowOf(firstTime).nextStartedActivity)
        }
    }

    @Test
    fun logoutEndsTheSessionClearsUserAndBabyClosesOpenScreensAndOpensLogin() {
        val user = signIn("13800000103")
        // A current baby is stored so the test can check that logout clears it.
        Baby.setCurrentBaby(Baby().apply { id = "1" })
        val list = start(BabyListActivity::class.java)
        val profile = start(UserActivity::class.java)
        click(profile.logout)
        waitUntil("the logout") { profile.isFinishing }
        assertNull(User.getCurrent())
        assertNull(Baby.getCurrentBaby())
        // Logout also finishes other open screens, such as the baby list.
        assertTrue(list.isFinishing)
        next(profile, LoginActivity::class.java)
        User.setCurrent(user)
        // The old user is restored locally so an API call can go out with the ended session. The
        // server answers 401.
        val refused = RetrofitAdapter.getInstance().create(UserAPI::class.java).updateUser("旧会话", null).execute()
        assertEquals(401, refused.code())
    }

    /**
     * A solid 40×40 JPEG, used both as the picked image and as the cropped image.
     */
    private fun writeImage(file: File) = file.outputStream().use {
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF8844CC.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
}
