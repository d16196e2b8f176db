/*
 * A base fragment that logs its lifecycle callbacks at debug level and works with a nullable
 * Navigation and a modal flag. push, presentModally and closeFragment delegate to that navigation
 * and do nothing when none is set. The modal flag is written into the saved-state bundle and read
 * back in onViewCreated. onCreateAnimation prefers the subclass's animation resource over the
 * transaction's, and can report the end of enter or exit animations to a TransitionListener.
 * onDestroy clears the navigation reference, so navigation calls made afterwards have no effect.
 */
package com.zallevio.eatsters.common.fragments.base

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.util.KeyboardHelper

open class ObservableFragment : Fragment(), StackFragment {
    private var navigation: Navigation<ObservableFragment>? = null
    private var modalMode = false

    /**
     * Returning a nonzero animation resource here overrides the transaction's nextAnim in
     * onCreateAnimation, and 0 keeps it; pushAnimation and modalAnimation return values that fit
     * here.
     */
    open fun getAnimResId(transit: Int, enter: Boolean): Int = 0

    override fun isModalMode() = modalMode

    override fun setModalMode(isModalMode: Boolean) {
        modalMode = isModalMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate()")
    }

    override fun onResume() {
        log("onResume()")
        super.onResume()
    }

    override fun onPause() {
        log("onPause()")
        super.onPause()
    }

    override fun onStop() {
        log("onStop()")
        super.onStop()
    }

    override fun onStart() {
        log("onStart()")
        super.onStart()
    }

    interface TransitionListener {
        fun onEnterTransitionEnded()
        fun onExitTransitionEnded()
    }

    /**
     * The flag is applied only when the key exists, so a null bundle or a bundle without it leaves
     * any value set through setModalMode untouched.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null && savedInstanceState.get(
                NAV_MODE
            ) != null) {
            setModalMode(savedInstanceState.getBoolean(NAV_MODE))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        log("onSaveInstanceState()")
        super.onSaveInstanceState(outState)
        outState.putBoolean(NAV_MODE, isModalMode())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        log("onViewCreated()")
        super.onViewCreated(view, savedInstanceState)
        // Elevation follows the stack depth, for example depth 3 gives translationZ 3f, so a
        // greater depth draws higher; without a navigation the depth is 0.
        ViewCompat.setTranslationZ(view, depth().toFloat())
        restoreState(savedInstanceState)
    }

    fun pushAnimation(transit: Int, enter: Boolean) = when (transit) {
        FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> if (enter) R.anim.slide_in_fom_right else R.anim.slide_out_to_left
        FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
            if (enter) R.anim.slide_in_from_left else R.anim.slide_out_to_right
        }
        else -> R.anim.no_animation
    }

    /**
     * On open, the modal slides up from the bottom while the fragment under it fades out; on
     * close, that fragment fades back in while the modal slides down.
     */
    fun modalAnimation(transit: Int, enter: Boolean) = when (transit) {
        FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> if (enter) R.anim.slide_in_from_bottom else R.anim.alpha_out_animation
        FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
            if (enter) R.anim.alpha_in_animation else R.anim.slide_out_to_bottom
        }
        else -> R.anim.no_animation
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val customAnim = getAnimResId(transit, enter)
        // If getAnimResId returns 0 and nextAnim is also 0, this returns null and no animation is
        // loaded.
        val anim = if (customAnim != 0){customAnim} else nextAnim
        if (anim == 0) return null
        val animation = AnimationUtils.loadAnimation(activity, anim)
        // The listener is read once, when the animation is created, so a listener set afterwards
        // is not attached to an animation that already exists.
        if (mListener != null) {
            val exit = !enter
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    if (exit) mListener!!.onExitTransitionEnded() else mListener!!.onEnterTransitionEnded()
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
        return animation
    }

    private var mListener: TransitionListener? = null
    fun setTransitionListener(listener: TransitionListener) {
        mListener = listener
    }

    fun push(fragment: ObservableFragment) {
        navigation()?.push(fragment)
    }

    /**
     * Evaluates to false when no navigation is set; dismis behaves the same way.
     */
    private fun pop() = navigation()?.pop() ?: false

    fun presentModally(fragment: ObservableFragment) {
        navigation()?.presentModaly(fragment)
    }

    private fun dismis() = navigation()?.dismis() ?: false

    private fun depth() = navigation()?.currentStackDepth() ?: 0

    /**
     * Modal fragments are dismissed and others are popped; if that call returns false, the
     * navigation's cancel runs instead.
     */
    open fun closeFragment() {
        val exit = if (isModalMode()) dismis() else pop()
        if (!exit) navigation()?.cancel()
    }

    override fun navigation() = navigation

    override fun setNavigation(navigation: Navigation<ObservableFragment>) {
        this.navigation = navigation
    }

    override fun onDestroy() {
        super.onDestroy()
        navigation = null
    }

    /**
     * The default does not consume the back press; subclasses return true to handle it themselves.
     */
    override fun onBackPressed() = false

    /**
     * resources, like requireContext in color, throws when the fragment is not attached.
     */
    open fun string(@StringRes resId: Int): String {
        return resources.getString(resId)
    }

    open fun color(@ColorRes resId: Int): Int {
        return ContextCompat.getColor(requireContext(), resId)
    }

    fun hideKeyboard(view: View) {
        activity?.let { KeyboardHelper.hideKeyboard(it, view) }
    }

    fun hideKeyboard() {
        activity?.let { KeyboardHelper.hideKeyboard(it) }
    }

    fun showKeyboard(view: View) {
        activity?.let { KeyboardHelper.showKeyboard(it, view) }
    }

    override fun onAttach(context: Context) {
        log("onAttach()")
        super.onAttach(context)
    }

    /**
     * The toast is skipped silently when the fragment has no context.
     */
    fun showToast(@StringRes message: Int, length: Int = Toast.LENGTH_LONG) {
        context?.let {
            Toast.makeText(it, message, length).show()
        }
    }

    fun showToast(message: String, length: Int = Toast.LENGTH_LONG) {
        context?.let {
            Toast.makeText(it, message, length).show()
        }
    }

    fun log(msg: String) {
        Log.d(logTag(), msg)
    }

    /**
     * The tag is the runtime class's full name, so each subclass logs under its own name.
     */
    private fun logTag(): String = javaClass.name

    override fun willBecomeActive() {}
    override fun willBecomeInActive() {}
    /**
     * A depth of 0, which is the value with no navigation set, or a depth of 1 both count as root.
     */
    fun isRoot(): Boolean {
        return depth() <= 1
    }

    companion object {
        private const val NAV_MODE = "NAV_MODE"
    }

    var flowName: String = "unknownFlow"
}
