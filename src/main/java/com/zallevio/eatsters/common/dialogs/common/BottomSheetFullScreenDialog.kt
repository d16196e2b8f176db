/*
 * Hosts dialog content inside a bottom sheet that fills the window, and handles back, touch
 * outside, cancelability and accessibility dismissal itself. Every setContentView overload routes
 * through wrapInBottomSheet, which inflates a coordinator container, places the content in its
 * design_bottom_sheet child and creates the BottomSheetBehavior that the state setters drive.
 * Sheet events go to a callback supplied beforehand through setmBottomSheetCallbackListener, or
 * else to a built-in one that cancels once the sheet is hidden. Dim color and dim value must be
 * set before onStart, where they are applied to the window.
 */
package com.zallevio.eatsters.common.dialogs.common

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.zallevio.eatsters.common.R
import com.google.android.material.bottomsheet.BottomSheetBehavior

/*
 * Full screen dialog that wraps its content in a bottom sheet,
 * modelled on BottomSheetDialog
 */
class BottomSheetFullScreenDialog(context: Context, theme: Int) : AppCompatDialog(context, theme) {
    /**
     * True once mCanceledOnTouchOutside is fixed, either by an explicit call or by the theme
     * attribute that is read lazily.
     */
    private var mCanceledOnTouchOutsideSet: Boolean = false
    /**
     * Null until a content view with a CoordinatorLayout sheet is wrapped; until then the state
     * setters do nothing and isExpanded reports false.
     */
    private var mBehavior: BottomSheetBehavior<CoordinatorLayout>? = null
    private var bottomSheet: CoordinatorLayout? = null
    private var dimmedColor: Int = 0
    private var dimmedValue: Float = 0f
    /**
     * Flag for cancelable behaviour when dismissed or touch outside
     */
    private var mCanceledOnTouchOutside = true
    /**
     * Gates touch-outside and accessibility cancellation; setCancelable copies it to the
     * behavior's hideable flag.
     */
    internal var mCancelable = true
    /**
     * Must be set before setContentView to be used, because it is checked when the content is
     * wrapped and read again on each event.
     */
    private var mBottomSheetCallbackListener: BottomSheetBehavior.BottomSheetCallback?=null
    /**
     * Used only when no listener was supplied before wrapping; it cancels the dialog once the
     * sheet is hidden.
     */
    private val mBottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // handle onStateChanged
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                cancel()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // handle onSlide
        }
    }

    init {
        /** No title for the dialog  */
        supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
    }

    /**
     * Check if the view is expanded
     * @return true if the view is expanded otherwise false
     */
    val isExpanded: Boolean
        get() = mBehavior != null && mBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED

    fun setmBottomSheetCallbackListener(mBottomSheetCallbackListener: BottomSheetBehavior.BottomSheetCallback) {
        this.mBottomSheetCallbackListener = mBottomSheetCallbackListener
    }

    override fun setContentView(@LayoutRes layoutResId: Int) {
        super.setContentView(wrapInBottomSheet(layoutResId, null, null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        if (null != window) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            //set full screen for dialog
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun setContentView(view: View) {
        // All overloads wrap their content; a zero resource id means the given view is used
        // instead of inflating a layout.
        super.setContentView(wrapInBottomSheet(0, view, null))
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams?) {
        super.setContentView(wrapInBottomSheet(0, view, params))
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        // Acts only on a change, and the behavior's hideable flag is updated only if the sheet
        // already exists.
        if (mCancelable != cancelable) {
            mCancelable = cancelable
            if (mBehavior != null) {
                mBehavior!!.isHideable = cancelable
            }
        }
    }

    /**
     * Dimmed Bottomsheet background color
     * @param dimmedColor
     */
    fun setDimmedColor(@ColorRes dimmedColor: Int) {
        this.dimmedColor = dimmedColor
    }

    fun setDimmedValue(dimmedValue: Float) {
        this.dimmedValue = dimmedValue
    }

    /**
     * Hide the view
     */
    fun setHiddenState() {
        if (mBehavior != null) {
            mBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Collapse the view
     */
    fun setCollapsedState() {
        if (mBehavior != null) {
            mBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Set View to given state
     * @param state
     */
    fun setState(state: Int) {
        if (mBehavior != null) {
            mBehavior!!.state = state
        }
    }

    override fun onStart() {
        super.onStart()
        // A positive value is taken as a resource id for the window background. Zero dims the
        // window by the dimmed value (none by default).
        if (dimmedColor > 0) {
            window!!.setBackgroundDrawableResource(dimmedColor)
        } else {
            window!!.setDimAmount(dimmedValue)
        }
    }

    override fun onBackPressed() {
        // Back only collapses the sheet; the dialog closes only if the callback reacts to the
        // collapse, as BSFullScreenFragment's does by hiding the sheet.
        setCollapsedState()
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
        // Allowing touch-outside cancellation also makes the dialog cancelable, and marking the
        // choice as set stops the theme attribute from being read.
        if (cancel && !mCancelable) {
            mCancelable = true
        }
        mCanceledOnTouchOutside = cancel
        mCanceledOnTouchOutsideSet = true
    }

    private fun wrapInBottomSheet(layoutResId: Int, view: View?, params: ViewGroup.LayoutParams?): View {
        var view = view
        val container = View.inflate(context, R.layout.dialog_full_screen_bottom_sheet, null) as CoordinatorLayout
        val coordinator = container.findViewById<View>(R.id.coordinator) as CoordinatorLayout
        // A layout is inflated only when no view was given; passing the coordinator as parent
        // gives it matching layout params without attaching it.
        if (layoutResId != 0 && view == null) {
            view = layoutInflater.inflate(layoutResId, coordinator, false)
        }
        // If the container has no CoordinatorLayout with this id, the whole block is skipped and
        // the container is returned without the content.
        bottomSheet = coordinator.findViewById<View>(R.id.design_bottom_sheet) as? CoordinatorLayout
        if (bottomSheet !=null) {
            bottomSheet!!.setBackgroundColor(Color.TRANSPARENT)
            mBehavior = BottomSheetBehavior.from(bottomSheet!!)
            // With a zero peek height the collapsed state shows nothing, so collapsed and hidden
            // both leave the sheet off screen; the initial state is set before any callback is
            // added, so it is not reported.
            mBehavior!!.peekHeight = 0
            //set initial state of dialog
            mBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
            if (mBottomSheetCallbackListener!=null){
                mBehavior!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    // The field is read on every event, so the forwarded target follows later
                    // changes to it.
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        mBottomSheetCallbackListener?.onStateChanged(bottomSheet, newState)
                    }
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                        mBottomSheetCallbackListener?.onSlide(bottomSheet, slideOffset)
                    }
                })
            }else{
                mBehavior!!.addBottomSheetCallback(mBottomSheetCallback)
            }
            if (params == null) {
                bottomSheet!!.addView(view)
            } else {
                bottomSheet!!.addView(view, params)
            }
            // we handle the touch-outside feature
            coordinator.findViewById<View>(R.id.touch_outside).setOnClickListener({
                // Cancels only while cancelable, while showing, and when the touch-outside setting
                // or the theme allows it.
                if (mCancelable && isShowing && shouldWindowCloseOnTouchOutside()) {
                    cancel()
                }
            })
            // expose the dismiss action to accessibility services while cancelable
            ViewCompat.setAccessibilityDelegate(bottomSheet!!, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                        host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    if (mCancelable) {
                        info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS)
                        info.isDismissable = true
                    } else {
                        info.isDismissable = false
                    }
                }

                override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                    // While cancelable, ACTION_DISMISS cancels the dialog and reports the action
                    // as handled; anything else goes to the default handling.
                    if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS && mCancelable) {
                        cancel()
                        return true
                    }
                    return super.performAccessibilityAction(host, action, args)
                }
            })
            // Touches on the sheet are consumed so they never reach the touch_outside view beneath
            // it.
            bottomSheet!!.setOnTouchListener(ConsumeTouchListener)
        }
        return container
    }

    private fun shouldWindowCloseOnTouchOutside(): Boolean {
        if (!mCanceledOnTouchOutsideSet) {
            // Read once from the theme's windowCloseOnTouchOutside, defaulting to true, then
            // cached; an explicit setCanceledOnTouchOutside call skips this read.
            val typedArray = context
                    .obtainStyledAttributes(intArrayOf(android.R.attr.windowCloseOnTouchOutside))
            mCanceledOnTouchOutside = typedArray.getBoolean(0, true)
            typedArray.recycle()
            mCanceledOnTouchOutsideSet = true
        }
        return mCanceledOnTouchOutside
    }

    /**
     * Any hide() call leaves the window up; it goes away only by dismiss or cancel.
     */
    override fun hide() {
        // Prevent hiding
    }
}
