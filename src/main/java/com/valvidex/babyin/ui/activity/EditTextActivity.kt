/*
 * Shows a single-field editing screen. The caller passes the title, hint and initial text as
 * intent extras, and on confirm the edited text is returned under PARAM_RESULT with RESULT_OK.
 * Pressing back finishes without setting a result, so the caller receives the default cancelled
 * result.
 */
package com.valvidex.babyin.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.valvidex.babyin.R
import kotterknife.bindView
import org.jetbrains.anko.sdk25.coroutines.onClick

class EditTextActivity : BaseActivity() {

    /**
     * Extra keys shared with callers, which must use the same strings when building the intent and
     * reading the result.
     */
    companion object {
        const val PARAM_TITLE = "PARAM_TITLE";
        const val PARAM_HINT = "PARAM_HINT";
        const val PARAM_VALUE = "PARAM_VALUE";
        const val PARAM_RESULT = "PARAM_RESULT";
    }

    val editText : EditText by bindView(R.id.edittext)

    val confirm : TextView by bindView(R.id.confirm)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_text)

        // initData runs after setContentView because the bound views resolve against that layout.
        initData()
        bindEvents()
    }

    fun initData() {
        val title : String? = intent.getStringExtra(EditTextActivity.PARAM_TITLE);
        val hint : String? = intent.getStringExtra(EditTextActivity.PARAM_HINT);
        val value: String? = intent.getStringExtra(EditTextActivity.PARAM_VALUE);

        this.title.text = title;
        editText.setText(value);
        editText.setHint(hint);
    }

    fun bindEvents() {
        back.onClick {
            finish();
        }

        confirm.onClick {
            val data : Intent = Intent()
            data.putExtra(EditTextActivity.PARAM_RESULT, editText.text.toString());
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

}
