/*
 * Shows a fixed list of relation labels in a borderless dialog and hands the tapped label to a
 * listener. The init block inflates the layout, sizes the content from Utility, connects the
 * nested Adapter to the list and sets up the clicks. Tapping a row or the root view closes the
 * dialog; only a row tap reports a choice first.
 */
package com.valvidex.babyin.ui.view

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.valvidex.babyin.R
import com.valvidex.babyin.util.Utility
import kotterknife.bindView
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.util.ArrayList

class RelationDialog(context: Activity) : Dialog(context) {
    private var onRelationSelectedListener: OnRelationSelectedListener? = null

    /**
     * Created in init, so it is always set once construction finishes.
     */
    lateinit var adapter: Adapter
    lateinit var activity: Activity
    /**
     * Looked up lazily from the dialog's content, so these views can be read only after
     * setContentView in init.
     */
    val list: ListView by bindView(R.id.list)
    val root: View by bindView(R.id.root)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // An empty BitmapDrawable draws nothing, which removes the default window background
        // behind the inflated layout.
        window!!.setBackgroundDrawable(BitmapDrawable())

        this.activity = context
        val viewDialog = LayoutInflater.from(context).inflate(R.layout.view_relation_dialog, null)

        val width = Utility.getWidth()
        val height = Utility.getHeight()
        val layoutParams = ViewGroup.LayoutParams(width, height)
        setContentView(viewDialog, layoutParams)
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        adapter = Adapter()
        list.adapter = adapter
        // A tap on root closes the dialog, in addition to the outside-touch and back cancellation
        // enabled above.
        root.onClick {
            dismiss()
        }
        list.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Copied into a local so the null check smart-casts. position indexes relations
                // directly because rows are shown in list order.
                var onRelationSelectedListener = this@RelationDialog.onRelationSelectedListener
                if (onRelationSelectedListener != null) {
                    onRelationSelectedListener.onRelationSelected(adapter.relations[position])
                }
                // Runs whether or not a listener is set, so a row tap always closes the dialog.
                dismiss()
            }
        });
    }

    fun getOnRelationSelectedListener(): OnRelationSelectedListener? {
        return onRelationSelectedListener
    }

    fun setOnRelationSelectedListener(onRelationSelectedListener: OnRelationSelectedListener?) {
        this.onRelationSelectedListener = onRelationSelectedListener
    }


    class Adapter : BaseAdapter() {

        /**
         * Nine labels in display order; row n shows and reports relations[n], so tapping the first
         * row reports the first label added below.
         */
        var relations = ArrayList<String>()

        init {
            relations.add("妈妈")
            relations.add("爸爸")
            relations.add("干妈")
            relations.add("干爸")
            relations.add("奶奶")
            relations.add("爷爷")
            relations.add("外婆")
            relations.add("外公")
            relations.add("其他")
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // The cast on a recycled view holds because this adapter only ever creates TextView
            // rows.
            var tv =
                    if (convertView == null)
                        TextView(parent.context)
                    else
                        convertView as TextView

            tv.text = relations[position]
            // Size and styling are set again on every call, so a recycled row gets the same 280 by
            // 40 dp size and 8 dp left padding as a new one.
            val lp = AbsListView.LayoutParams(Utility.dp2px(280), Utility.dp2px(40))
            tv.layoutParams = lp
            tv.textSize = 13F
            tv.setTextColor(parent.context.resources.getColor(R.color.font_dark))
            tv.gravity = Gravity.CENTER_VERTICAL
            tv.setPadding(Utility.dp2px(8), 0, 0, 0)
            return tv;
        }

        override fun getItem(position: Int): Any {
            return relations[position]
        }

        /**
         * The position doubles as the id, since rows have no other identity.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return relations.size
        }
    }

    interface OnRelationSelectedListener {
        fun onRelationSelected(relation: String)
    }
}
