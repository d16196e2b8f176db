// Stand-in for AppIntro's AppIntro activity (com.github.appintro), which is not served: pages the
// slides added with addSlide in a ViewPager above a bar with Skip, page dots and Next/Done, honours
// the colour, swipe-lock, separator and skip calls, and calls onDonePressed from Done. Its views are
// built in code, so it needs no layout of its own.
package com.github.appintro

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Unlike the library, whose back key steps to the previous slide and leaves only from the first,
 * this activity adds no back handling, so back closes it from any slide.
 */
abstract class AppIntro : AppCompatActivity() {

    private val slides = ArrayList<Fragment>()
    private lateinit var pager: LockableViewPager
    private lateinit var bar: FrameLayout
    private lateinit var separator: View
    private lateinit var dots: LinearLayout
    private lateinit var skipButton: TextView
    private lateinit var nextButton: TextView
    private lateinit var doneButton: TextView
    private var selectedIndicatorColor = Color.DKGRAY
    private var unselectedIndicatorColor = Color.LTGRAY
    private var skipButtonEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // a fixed id, so the pager finds its restored slides again after the activity is recreated
        pager = LockableViewPager(this).apply { id = PAGER_ID }
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = slides[position]
            override fun getCount(): Int = slides.size
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // A page change only redraws the bar here; the library also calls onSlideChanged and
            // tells slides that implement SlideSelectionListener.
            override fun onPageSelected(position: Int) = updateBar()
        })
        separator = View(this).apply { setBackgroundColor(Color.LTGRAY) }
        skipButton = barButton("SKIP", Gravity.START or Gravity.CENTER_VERTICAL) { onSkipPressed(currentSlide()) }
        // Next turns the page at once here; the library first asks a slide that implements
        // SlidePolicy whether it may be left.
        nextButton = barButton("\u2192", Gravity.END or Gravity.CENTER_VERTICAL) { pager.currentItem = pager.currentItem + 1 }
        doneButton = barButton("DONE", Gravity.END or Gravity.CENTER_VERTICAL) { onDonePressed(currentSlide()) }
        dots = LinearLayout(this).apply { gravity = Gravity.CENTER }
        bar = FrameLayout(this).apply {
            addView(dots, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            addView(skipButton)
            addView(nextButton)
            addView(doneButton)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(separator, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)))
        })
        updateBar()
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        pager.adapter?.notifyDataSetChanged()
        updateBar()
    }

    fun setBarColor(color: Int) = bar.setBackgroundColor(color)

    fun setIndicatorColor(selectedIndicatorColor: Int, unselectedIndicatorColor: Int) {
        this.selectedIndicatorColor = selectedIndicatorColor
        this.unselectedIndicatorColor = unselectedIndicatorColor
        updateBar()
    }

    /** Locks swiping forward only; Next and Done still move on. */
    fun setNextPageSwipeLock(lock: Boolean) {
        pager.nextPageSwipeLock = lock
    }

    /** Locks swiping in both directions. */
    fun setSwipeLock(lock: Boolean) {
        pager.swipeLock = lock
    }

    fun showSeparator(show: Boolean) {
        separator.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setNextArrowColor(color: Int) = nextButton.setTextColor(color)

    fun setColorDoneText(color: Int) = doneButton.setTextColor(color)

    fun setColorSkipButton(color: Int) = skipButton.setTextColor(color)

    fun setSkipButtonEnabled(enabled: Boolean) {
        skipButtonEnabled = enabled
        updateBar()
    }

    protected open fun onDonePressed(currentFragment: Fragment?) {}

    protected open fun onSkipPressed(currentFragment: Fragment?) {}

    private fun currentSlide(): Fragment? = slides.getOrNull(pager.currentItem)

    private fun updateBar() {
        if (!::pager.isInitialized) return
        val last = slides.isEmpty() || pager.currentItem >= slides.size - 1
        doneButton.visibility = if (last) View.VISIBLE else View.GONE
        nextButton.visibility = if (last) View.GONE else View.VISIBLE
        skipButton.visibility = if (skipButtonEnabled && !last) View.VISIBLE else View.GONE
        dots.removeAllViews()
        for (i in slides.indices) {
            dots.addView(View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (i == pager.currentItem) selectedIndicatorColor else unselectedIndicatorColor)
                }
            }, LinearLayout.LayoutParams(dp(8), dp(8)).apply { setMargins(dp(4), 0, dp(4), 0) })
        }
    }

    private fun barButton(text: String, gravity: Int, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setPadding(dp(16), 0, dp(16), 0)
        this.gravity = Gravity.CENTER
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, gravity)
        setOnClickListener { onClick() }
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val PAGER_ID = 0x00a1170
    }

    private class LockableViewPager(context: Context) : ViewPager(context) {
        var swipeLock = false
        var nextPageSwipeLock = false
        private var downX = 0f

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = allowed(ev) && super.onInterceptTouchEvent(ev)

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent): Boolean = allowed(ev) && super.onTouchEvent(ev)

        private fun allowed(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) downX = ev.x
            if (swipeLock) return false
            // a finger moving left pulls in the next page
            return !(nextPageSwipeLock && ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x < downX)
        }
    }
}
