/*
 * Lists a baby's family relations below a header view. prepareDatas flattens babyRelations into
 * wrapDatas in the fixed order of relations, sets aside the first "爸爸" and first "妈妈" entries, and
 * adds empty placeholder Relations for roles nobody holds. The header renders babyRelations
 * directly, and each later row renders one wrapDatas entry with the avatar mapped to its relation.
 * prepareDatas must run after babyRelations is set and before the list is shown, because
 * getItemCount and item binding read only wrapDatas.
 */
package com.valvidex.babyin.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.valvidex.babyin.R
import com.valvidex.babyin.data.Relation
import com.valvidex.babyin.ui.view.InviteHeaderView
import com.valvidex.babyin.ui.view.InviteItemView

class InviteAdapter : RecyclerView.Adapter<InviteAdapter.ViewHolder>() {


    /**
     * This becomes the header row's view: onCreateViewHolder wraps it for TYPE_HEADER instead of
     * building a new view.
     */
    var headerView: InviteHeaderView? = null

    var relations: ArrayList<String>
    var avatars: HashMap<String, Int>
    var babyRelations: ArrayList<Relation>
    var wrapDatas: ArrayList<Relation>


    init {
        relations = ArrayList<String>()
        avatars = HashMap()
        babyRelations = ArrayList()
        wrapDatas = ArrayList()
        initDatas()
    }

    fun initDatas(){
        relations.add("爸爸")
        relations.add("妈妈")
        relations.add("干妈")
        relations.add("干爸")
        relations.add("奶奶")
        relations.add("爷爷")
        relations.add("外婆")
        relations.add("外公")
        relations.add("其他")
        avatars.put("干妈", R.drawable.icon_other_woman)
        avatars.put("干爸", R.drawable.icon_other_man)
        avatars.put("奶奶", R.drawable.icon_grandmother)
        avatars.put("爷爷", R.drawable.icon_grandfather)
        avatars.put("外婆", R.drawable.icon_grandmother)
        avatars.put("外公", R.drawable.icon_grandfather)
        avatars.put("其他", R.drawable.icon_other_man)
    }

    fun prepareDatas(){
        var father: Relation? = null
        var mother: Relation? = null
        // It works on a copy, so babyRelations, which the header renders, keeps the parent
        // entries.
        var temp = ArrayList<Relation>().also { it.addAll(babyRelations) }
        for (rs in temp){
            if(father == null && rs.relation.equals("爸爸")){
                father = rs
            }
            if(mother == null && rs.relation.equals("妈妈")){
                mother = rs
            }
        }
        // Only the first match for each parent is removed, so a second "爸爸" entry is still placed
        // in the "爸爸" slot below.
        if(father != null) temp.remove(father)
        if(mother != null) temp.remove(mother)

        // Existing relations in the fixed order, with placeholders for missing ones
        for (rs in relations){
            var findFlag = false
            for (r in temp){
                if(r.relation.equals(rs) || !relations.contains(rs)){
                    wrapDatas.add(r)
                    findFlag = true
                }
            }
            // Parents get no placeholder. Any other role with no match gets a Relation that has
            // only relation set, such as a "干妈" row with no user.
            if(!findFlag && !(rs.equals("爸爸") || rs.equals("妈妈"))){
                var fake = Relation()
                fake.relation = rs
                wrapDatas.add(fake)
            }
        }
        // Relations that matched no slot above remain in temp and are added at the end.
        temp.removeAll(wrapDatas)
        for (r in temp){
            wrapDatas.add(r)
        }

        // This keeps an open "其他" slot last: if the trailing "其他" already has a user, another
        // placeholder follows it.
        if(wrapDatas[wrapDatas.size - 1].relation != "其他" || wrapDatas[wrapDatas.size - 1].user != null){
            var fake = Relation()
            fake.relation = "其他"
            wrapDatas.add(fake)
        }
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)


    override fun onBindViewHolder(holder: InviteAdapter.ViewHolder, position: Int) {
        when (position) {
            0 -> {
                val header = holder.itemView as InviteHeaderView
                header.render(babyRelations)
            }
            else -> {
                val itemView = holder.itemView as InviteItemView
                // Position 0 is the header, so item rows read wrapDatas shifted by one. "爸爸" and
                // "妈妈" have no avatars entry, so they pass null.
                itemView.render(wrapDatas[position - 1].relation, avatars[wrapDatas[position - 1].relation])
                itemView.render(wrapDatas[position - 1])
            }
        }
    }

    override fun getItemCount(): Int {
        return wrapDatas.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder = when (viewType) {
            TYPE_HEADER -> {
                ViewHolder(headerView)
            }
            TYPE_ITEM -> {
                val context = parent.context
                val view = InviteItemView(context)
                ViewHolder(view)
            }
            else -> {
                throw IllegalArgumentException("wrong type")
            }
        }

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER else TYPE_ITEM
    }


    companion object {
        public const val TYPE_HEADER = 1
        public const val TYPE_ITEM = 2
    }
}
