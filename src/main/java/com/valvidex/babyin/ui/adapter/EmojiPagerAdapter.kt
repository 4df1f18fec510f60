/*
 * Splits the full emoji list from EmojiUtil into pages of twenty and shows each page as a new
 * EmojiView. getCount and instantiateItem use the same twenty-per-page split. The created view is
 * itself the page key that isViewFromObject and destroyItem use.
 */
package com.valvidex.babyin.ui.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import com.valvidex.babyin.ui.view.EmojiView
import com.valvidex.babyin.util.EmojiUtil

class EmojiPagerAdapter : PagerAdapter() {
    // 20 emoji per page, plus one page for any remainder
    override fun getCount(): Int {
        // For example, 45 emoji make 2 full pages and 1 partial page, so 3 pages.
        return (EmojiUtil.getEmoji().size / 20) + (if (EmojiUtil.getEmoji().size % 20 == 0) 0 else 1)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): View {
        val context = container.context
        val emojiView = EmojiView(context)
        val datas = EmojiUtil.getEmoji()
        // The last page may be short. With 45 emoji, page 2 takes indices 40 until 45 instead of
        // 40 until 60.
        if ((position + 1) * 20 > datas.size) {
            val temp = ArrayList<String>()
            temp.addAll(datas.subList(position * 20, datas.size))
            emojiView.setDatas(temp)
        } else {
            val temp = ArrayList<String>()
            temp.addAll(datas.subList(position * 20, (position + 1) * 20))
            emojiView.setDatas(temp)
        }

        container.addView(emojiView)
        return emojiView
    }
}
