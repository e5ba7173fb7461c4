/*
 * Pages through a list of drawable resources, one full ImageView per page. Each page view is also
 * the key object that ViewPager uses to track it.
 */
package com.ralvovo.dragon.innovateCda.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter

/** One picture per page. */
class TutorialPagerAdapter(private val context: Context, private val images: List<Int>) : PagerAdapter() {
    override fun getCount() = images.size

    /**
     * instantiateItem returns the view itself as the key, so identity comparison is enough here.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = ImageView(context)
        view.setImageResource(images[position])
        container.addView(view)
        return view
    }

    /**
     * Removes the same view that instantiateItem added for this page.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
}
