/*
 * Follows a baby by sending the typed invite code to the API, then asks the user for their
 * relation to that baby and saves it. The follow callback shows a RelationDialog. A chosen
 * relation goes to updateRelation and, on success, is stored on the current baby. Dismissing the
 * dialog sets RESULT_OK and closes the screen. Any failure only shows a toast.
 */
package com.valvidex.babyin.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BabyAPI
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.ui.view.RelationDialog
import com.valvidex.babyin.util.TrackUtil
import com.valvidex.babyin.util.Utility
import kotterknife.bindView
import org.jetbrains.anko.sdk25.coroutines.onClick

class InviteCodeActivity : BaseActivity() {
    val edittext: EditText by bindView(R.id.edittext)
    val submit :View by bindView(R.id.submit)
    /**
     * Used as the tracking category for every event this screen records.
     */
    val pv = "baby.verification"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_code)
        bindEvents()
        TrackUtil.trackEvent(pv,"view")
    }

    fun bindEvents(){

        submit.onClick {
            Utility.disableFor1Second(submit)
            TrackUtil.trackEvent(pv,"follow.click")
            val api = RetrofitAdapter.getInstance().create(BabyAPI::class.java)
            // The code is sent exactly as typed, with no trimming or empty check, so a blank field
            // still reaches the server.
            api.follow(edittext.text.toString()).enqueue( object : BaseApiListener<Baby>(){
                override fun onApiSuccess(baby: Baby?) {
                    showToast("关注成功")
                    // After following, ask for the relation to the baby; closing the dialog ends this screen
                    val dialog = RelationDialog(this@InviteCodeActivity)
                    dialog.setOnRelationSelectedListener(object : RelationDialog.OnRelationSelectedListener{
                        override fun onRelationSelected(relation: String) {
                            // If the follow returned no baby, nothing is set locally and
                            // updateRelation receives a null id.
                            baby?.relation = relation
                            val api =RetrofitAdapter.getInstance().create(BabyAPI::class.java)
                            api.updateRelation(baby?.id, relation).enqueue(object :BaseApiListener<Void>(){
                                override fun onApiSuccess(t: Void?) {
                                    // The shared current baby is updated only while it is the
                                    // followed one; a new user may have no current baby yet.
                                    if (Baby.getCurrentBaby() != null && baby?.id == Baby.getCurrentBaby()?.id) {
                                        Baby.getCurrentBaby()!!.relation = relation
                                        Baby.setCurrentBaby(Baby.getCurrentBaby()!!)
                                    }
                                    showToast("更新关系成功")
                                }

                                override fun onApiFailure(message: ApiErrorMessage?) {
                                    showToast(message)
                                }

                            })
                        }

                    })
                    dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(dialog: DialogInterface?) {
                            // Reached only after a successful follow, since the dialog is created
                            // only in that branch.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    })
                    dialog.show()

                }

                // A failed follow leaves the screen open so another code can be tried.
                override fun onApiFailure(message: ApiErrorMessage?) {
                    showToast(message)
                }

            })
        }

        // Back closes the screen without setting a result.
        this.back.onClick {
            finish()
        }
    }
}
