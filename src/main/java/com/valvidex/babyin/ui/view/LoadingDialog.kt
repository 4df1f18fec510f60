/*
 * Modal dialog that shows loading progress on a seek bar, which callers set through setProgress.
 */
package com.valvidex.babyin.ui.view

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.SeekBar
import com.valvidex.babyin.R
import kotterknife.bindView

class LoadingDialog(context:Context):Dialog(context) {
    val seekbar:SeekBar by bindView(R.id.seekbar)

    init{
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.view_dialog_loading)
        setTitle("loading")
        this.setCanceledOnTouchOutside(false)
        // Neither the back key nor an outside touch can close it, so the caller must dismiss it.
        this.setCancelable(false)

    }

    fun setProgress(progress:Int){
        seekbar.setProgress(progress)
    }

}
