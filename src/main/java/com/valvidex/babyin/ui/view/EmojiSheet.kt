/*
 * Paged emoji picker that inflates view_emoji_pager, attaches an EmojiPagerAdapter to the
 * ViewPager and keeps three dot indicators matched to the selected page. Both constructors inflate
 * before calling init because the kotterknife bindings find their children lazily and would fail
 * if used before the layout exists.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.valvidex.babyin.R
import com.valvidex.babyin.ui.adapter.EmojiPagerAdapter

import kotterknife.bindView
import kotterknife.bindViews

class EmojiSheet : RelativeLayout {
    val viewPager by bindView<ViewPager>(R.id.viewPager)
    val indicators by bindViews<ImageView>(R.id.indicator_0, R.id.indicator_1, R.id.indicator_2)
    val empty by bindView<View>(R.id.empty)
    /**
     * Created together with the view and attached to the pager in init.
     */
    val adapter = EmojiPagerAdapter()

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_emoji_pager, this)
        init()
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        LayoutInflater.from(context).inflate(R.layout.view_emoji_pager, this)
        init()
    }

    fun init() {
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Every dot is first reset to the outlined drawable so that only the current page
                // ends up filled. This only runs on page changes, so the first page's dot comes
                // from the layout.
                indicators.forEach {
                    it.setImageResource(R.drawable.bg_round_gray_border)
                }

                // Pages past the third have no dot. For example, position 3 leaves all three
                // outlined instead of indexing out of range.
                if (position < indicators.size) {
                    indicators[position].setImageResource(R.drawable.bg_round_gray)
                }
            }

        })

    }
}
