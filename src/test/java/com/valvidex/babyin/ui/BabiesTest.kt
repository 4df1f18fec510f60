/*
 * End-to-end tests of the baby screens against the test server. Each test signs users in and sets
 * up babies through the app's own APIs, drives the real activities and dialogs by clicks, and
 * checks both what they show and what the server stored. Helpers lay out RecyclerViews by hand,
 * since nothing draws them, wait for the shared OkHttp dispatcher to go idle, and hand activity
 * results back as the system would.
 */
package com.valvidex.babyin.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import com.valvidex.babyin.AppTest
import com.valvidex.babyin.api.BabyAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Relation
import com.valvidex.babyin.ui.activity.BabyListActivity
import com.valvidex.babyin.ui.activity.CreateBabyActivity
import com.valvidex.babyin.ui.activity.InviteActivity
import com.valvidex.babyin.ui.activity.InviteCodeActivity
import com.valvidex.babyin.ui.activity.MainActivity
import com.valvidex.babyin.ui.activity.UserActivity
import com.valvidex.babyin.ui.adapter.InviteAdapter
import com.valvidex.babyin.ui.view.BabyView
import com.valvidex.babyin.ui.view.InviteDialog
import com.valvidex.babyin.ui.view.InviteItemView
import com.valvidex.babyin.ui.view.RelationDialog
import com.yalantis.ucrop.UCrop
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BabiesTest : AppTest() {

    /**
     * Seconds in a day, since the server keeps times as Unix seconds, as the birthday arithmetic
     * here shows.
     */
    private val day = 24 * 3600L
    private fun babyApi() = RetrofitAdapter.getInstance().create(BabyAPI::class.java)

    /**
     * The baby has gender 1 and no avatar and is born ageDays before now; at the default of 40
     * days the list row reads 1个月10天.
     */
    private fun newBaby(nickname: String, relation: String, ageDays: Long = 40) =
            data(babyApi().createBaby(nickname, relation, 1, System.currentTimeMillis() / 1000 - ageDays * day, null))

    private fun relationOnServer(baby: Baby) = data(babyApi().relative(baby.id)).relation

    /** Waits until no request is in flight and their answers have run on the main looper. */
    private fun settle() {
        // Counts running calls on the app's shared dispatcher; the idle afterwards runs the
        // answers already posted back to the main looper.
        waitUntil("requests") { (RetrofitAdapter.getInstance().callFactory() as OkHttpClient).dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows(list: RecyclerView): List<View> {
        // Nothing gives these lists a size, so an exact 480 by 4000 px measure and layout binds
        // the rows; only rows that fit in that height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun babyRow(list: BabyListActivity, nickname: String) =
            rows(list.recyclerView).map { it as BabyView }.firstOrNull { text(it.nickname) == nickname }

    /** The result [child] set, handed back to [parent] as the system does once it finished. */
    private fun returnResult(parent: Activity, child: Activity) {
        assertTrue(child.isFinishing)
        // The child's own start intent identifies the request, so the parent's onActivityResult
        // gets the matching request code along with the child's result.
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** The timeline of the current baby, as MainActivity shows it, and its header. */
    private fun timelineHeader() = start(MainActivity::class.java).let { it to it.timeLineFragment.adapter.headerView }

    private fun openInviteDialog(): Pair<InviteActivity, InviteDialog> {
        val (main, header) = timelineHeader()
        click(header.inviteButton)
        val invite = next(main, InviteActivity::class.java)
        // The header exists only once the relatives are loaded, and rows() binds it so that its
        // button can be clicked.
        waitUntil("relatives") { invite.adapter.wrapDatas.isNotEmpty() }
        rows(invite.recyclerView)
        click(invite.adapter.headerView!!.btnInviteMother)
        val dialog = ShadowDialog.getLatestDialog() as InviteDialog
        // The dialog opens before the code arrives; its text is filled in only once the server
        // answers with six digits.
        waitUntil("invite code") { text(dialog.code).matches(Regex("邀请码：\\d{6}")) }
        return invite to dialog
    }

    @Test
    fun babyListShowsTheBabiesAndATapOpensTheTimeline() {
        signIn("13900000501")
        val baby = newBaby("小米", "妈妈")
        val list = start(BabyListActivity::class.java)
        waitUntil("the baby row") { babyRow(list, "小米") != null }
        // The baby is forty days old with no moments yet; the avatar keeps its placeholder because
        // none was uploaded.
        assertEquals("1个月10天，共0条记录", text(babyRow(list, "小米")!!.info))
        assertTrue(babyRow(list, "小米")!!.avatar.hierarchy.hasPlaceholderImage())
        assertEquals(View.GONE, list.empty.visibility)

        click(list.btnAddBaby)
        // nextStartedActivity consumes each intent, so every check sees only the start made by its
        // own click.
        assertEquals(CreateBabyActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        click(list.btnInviteCode)
        assertEquals(InviteCodeActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        click(list.btnUser)
        assertEquals(UserActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)

        click(babyRow(list, "小米")!!)
        // Tapping a row sets the current baby and starts MainActivity; settle lets the visit
        // request finish, and the server then counts it once.
        assertEquals(baby.id, Baby.getCurrentBaby()!!.id)
        assertEquals(MainActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        settle()
        assertEquals(1L, data(babyApi().followed(baby.id)).single().visit_count)
    }

    @Test
    fun emptyListShowsTheEmptyViewAndASingleBabyAutoJumpsOnce() {
        signIn("13900000502")
        val auto = Intent().putExtra(BabyListActivity.PARAM_IS_AUTO_JUMP, true)
        val list = start(BabyListActivity::class.java, auto)
        waitUntil("the empty view") { list.empty.visibility == View.VISIBLE }
        assertNull(shadowOf(list).nextStartedActivity)

        val baby = newBaby("独苗", "爸爸")
        val jumping = start(BabyListActivity::class.java, auto)
        // With exactly one baby, the list jumps to MainActivity by itself and makes that baby
        // current.
        waitUntil("the jump") { shadowOf(jumping).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(jumping).nextStartedActivity.component!!.className)
        assertEquals(baby.id, Baby.getCurrentBaby()!!.id)
        // Loading again on the same activity must not jump a second time.
        jumping.loadDatas()
        settle()
        assertNull(shadowOf(jumping).nextStartedActivity)
    }

    @Test
    fun createBabyWithBirthdayAndCroppedAvatarShowsItInTheList() {
        signIn("13900000503")
        val list = start(BabyListActivity::class.java)
        click(list.btnAddBaby)
        val create = next(list, CreateBabyActivity::class.java)

        click(create.submit)
        // An empty nickname is refused locally, before any request is made.
        assertEquals("宝宝昵称不能为空", ShadowToast.getTextOfLatestToast())

        create.nickname.setText("糖糖")
        click(create.boyBg)
        click(create.motherBg)
        click(create.birthday)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 4 is May and the field reads 2021-05-17.
        picker.updateDate(2021, 4, 17)
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("2021-05-17", text(create.birthday))

        // The host's part: the user picks a photo, then UCrop writes the crop where it was asked to
        click(create.avatar)
        val pick = shadowOf(create).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The picked image leads to UCrop being started for result; its output uri is where the
        // cropped file must be written.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        val crop = shadowOf(create).nextStartedActivityForResult.intent
        val output = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // a photo gone from the phone: its upload fails, and the form is free again
        create.uploadAvatar(File(create.cacheDir, "gone.jpg").path)
        waitForToast("上传失败")
        // A failed upload closes the loading dialog, so the user can try again.
        assertFalse(create.loadingDialog!!.isShowing)
        // The crop file is written only now, so the next upload reads a real PNG.
        File(output.path!!).writeBytes(Base64.decode(PNG, Base64.DEFAULT))
        shadowOf(create).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        // avatar_key is set only once the upload has answered, so it is polled rather than read at
        // once.
        waitUntil("the avatar upload") { create.baby.avatar_key != null }
        assertTrue(create.baby.avatar_key!!.matches(Regex("images/\\d{14}_\\d{5}\\.png")))

        click(create.submit)
        // The activity finishes only after the server has saved the baby; the result handed back
        // makes the list show the new row.
        waitUntil("the baby created") { create.isFinishing }
        returnResult(list, create)
        waitUntil("the new row") { babyRow(list, "糖糖") != null }

        val saved = data(babyApi().babies(0, 99)).single()
        // A single list comparison reports every mismatched field at once. The boyBg and motherBg
        // clicks show up as gender 2 and 妈妈, and the birthday is formatted in the JVM's default
        // zone.
        assertEquals(listOf(2, "妈妈", "2021-05-17", create.baby.avatar_key),
                listOf(saved.gender, saved.relation, SimpleDateFormat("yyyy-MM-dd").format(Date(saved.birthday * 1000)), saved.avatar_key))
        // Reading back avatar_image_url shows that the cropped file was stored, not just named.
        assertTrue(URL(saved.avatar_image_url).readBytes().isNotEmpty())
    }

    @Test
    fun editBabyFromTheTimelineHeaderSavesRelationAndNickname() {
        signIn("13900000504")
        val baby = newBaby("豆豆", "爸爸")
        Baby.setCurrentBaby(baby)
        // The relation is changed on the server first, so the editor must read 妈妈 back instead of
        // using the 爸爸 the baby was created with.
        data(babyApi().updateRelation(baby.id, "妈妈"))
        val (main, header) = timelineHeader()
        assertEquals("豆豆成长记录", text(header.title))

        click(header.avatar)
        val edit = next(main, CreateBabyActivity::class.java)
        assertEquals("豆豆", edit.nickname.text.toString())
        waitUntil("the relation from the server") { text(edit.relationText) == "妈妈" }

        click(edit.editRelation)
        val dialog = ShadowDialog.getLatestDialog() as RelationDialog
        // performItemClick at the relation's index acts as a tap; the choice is saved at once and
        // also copied into the current baby.
        dialog.list.performItemClick(null, dialog.adapter.relations.indexOf("外婆"), 0)
        waitForToast("更新关系成功")
        assertEquals("外婆", relationOnServer(baby))
        assertEquals("外婆", Baby.getCurrentBaby()!!.relation)

        edit.nickname.setText("豆豆二号")
        click(edit.submit)
        waitUntil("the update") { edit.isFinishing }
        // The header, made before the edit, must refresh its title after the activity finishes.
        waitUntil("the header") { text(header.title) == "豆豆二号成长记录" }
        assertEquals("豆豆二号", data(babyApi().baby(baby.id)).nickname)
    }

    @Test
    fun aNewUserFollowsTheBabyByTheCodeAnotherUserWasShown() {
        signIn("13900000505")
        val baby = newBaby("果果", "妈妈")
        Baby.setCurrentBaby(baby)
        val code = text(openInviteDialog().second.code).removePrefix("邀请码：")

        signIn("13900000506")
        // The follower starts with no babies and no current baby.
        Baby.setCurrentBaby(null)
        val list = start(BabyListActivity::class.java)
        waitUntil("the empty view") { list.empty.visibility == View.VISIBLE }
        click(list.btnInviteCode)
        val follow = next(list, InviteCodeActivity::class.java)

        // A prefixed code is refused, and the form stays open for another try.
        follow.edittext.setText("x" + code)
        click(follow.submit)
        waitForToast("邀请码错误或已过期")
        assertFalse(follow.isFinishing)

        follow.edittext.setText(code)
        click(follow.submit)
        waitForToast("关注成功")
        // Following opens a relation dialog; the choice is stored, yet the followed baby does not
        // become current.
        val dialog = ShadowDialog.getLatestDialog() as RelationDialog
        dialog.list.performItemClick(null, dialog.adapter.relations.indexOf("奶奶"), 0)
        settle()
        assertEquals("奶奶", relationOnServer(baby))
        assertNull(Baby.getCurrentBaby())
        returnResult(list, follow)
        waitUntil("the followed baby") { babyRow(list, "果果") != null }
    }

    @Test
    fun inviteListsRelativesAndSharesTheServersCode() {
        val father = signIn("13900000507")
        val baby = newBaby("乐乐", "爸爸")
        val invitation = data(babyApi().inviteCode(baby.id))
        signIn("13900000508")
        data(babyApi().follow(invitation.code))
        data(babyApi().updateRelation(baby.id, "奶奶"))
        // Another user follows by code, takes 奶奶 and visits twice, and the invite list later shows
        // this for that relative.
        repeat(2) { data(babyApi().visit(baby.id)) }
        signIn("13900000507")
        Baby.setCurrentBaby(baby)

        val (invite, dialog) = openInviteDialog()
        val head = invite.adapter.headerView!!
        assertEquals(father.nickname + "(爸爸)", text(head.textFather))
        // The signed-in user holds the 爸爸 slot, so only the 妈妈 invite stays enabled.
        assertEquals(listOf(false, true), listOf(head.btnInviteFather.isEnabled, head.btnInviteMother.isEnabled))
        val items = rows(invite.recyclerView).drop(1).map { it as InviteItemView }
        // These are the fixed relation slots in order after the header row; the filled 奶奶 slot
        // adds the follower's mobile and hides its invite button.
        assertEquals(listOf("干妈", "干爸", "奶奶 13900000508", "爷爷", "外婆", "外公", "其他"), items.map { text(it.nickname) })
        assertTrue(text(items[2].extraInfo).startsWith("来过2次 "))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(items[0].btnInvite.visibility, items[2].btnInvite.visibility))
        assertEquals("邀请码：" + invitation.code, text(dialog.code))

        // WeChat is not installed here: the request reaches the served SDK, which refuses it, and nothing opens
        click(dialog.btnWechat)
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq failed") })
        assertNull(shadowOf(invite).nextStartedActivity)
        click(dialog.btnQQ)
        // QQ is not installed either, so QQClient falls back to a chooser around the plain-text
        // send.
        val qq = shadowOf(invite).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, qq.action)
        val send = qq.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(invitation.url!!))
        click(dialog.btnSms)
        val sms = shadowOf(invite).nextStartedActivity
        // The SMS goes to an empty smsto: address, with the invite url at the end of its body.
        assertEquals(listOf(Intent.ACTION_SENDTO, "smsto:"), listOf(sms.action, sms.dataString))
        assertTrue(sms.getStringExtra("sms_body")!!.endsWith(invitation.url!!))
    }

    @Test
    fun inviteAdapterOrdersRelativesAndKeepsAnOpenSlotAtTheEnd() {
        fun relation(name: String, user: Boolean = true) = Relation().apply {
            relation = name
            if (user) this.user = com.valvidex.babyin.data.User()
        }
        val adapter = InviteAdapter()
        // The input has a duplicate 爸爸, a 妈妈, and relations outside the fixed slots.
        adapter.babyRelations.addAll(listOf(relation("其他"), relation("叔叔"), relation("爸爸"), relation("外公"), relation("爸爸"), relation("妈妈")))
        adapter.prepareDatas()
        // One 爸爸 fills the first slot and 妈妈 does not appear. 外公 keeps its user in its fixed slot,
        // 其他 and 叔叔 with users follow in input order, and an empty 其他 closes the list.
        assertEquals(listOf("爸爸", "干妈", "干爸", "奶奶", "爷爷", "外婆", "外公", "其他", "叔叔", "其他"),
                adapter.wrapDatas.map { it.relation })
        // Slots 0, 6, 7 and 8 carry users; the unfilled 干妈 slot 1 and the open slot 9 do not.
        assertEquals(listOf(true, false, true, true, true, false), listOf(0, 1, 6, 7, 8, 9).map { adapter.wrapDatas[it].user != null })
        // The ten relations plus the header row.
        assertEquals(11, adapter.itemCount)
    }

    companion object {
        /** A 1x1 PNG, the picture the user cropped. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
    }
}
