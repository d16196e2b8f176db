// Stand-in for MaterialShowcaseView (uk.co.deanwild:materialshowcaseview), which is not served: an
// overlay in the mask colour over the activity with a clear circle around the target, the content
// text and a dismiss text; a click dismisses it. With singleUse(id) it shows once per id, which is
// remembered in SharedPreferences.
package uk.co.deanwild.materialshowcaseview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes

@SuppressLint("ViewConstructor")
class MaterialShowcaseView private constructor(private val activity: Activity) : FrameLayout(activity) {

    private var target: View? = null
    private var maskColour = Color.argb(200, 0, 0, 0)
    private var delayInMillis = 0L
    private var showcaseId: String? = null
    private val contentText = TextView(activity).apply { setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f) }
    private val dismissText = TextView(activity).apply { setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) }
    private val textBox = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(contentText)
        addView(dismissText)
    }
    private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val holeX get() = targetCentre()[0]
    private val holeY get() = targetCentre()[1]

    init {
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        val pad = dp(24)
        textBox.setPadding(pad, pad, pad, pad)
        addView(textBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // A click anywhere on the overlay dismisses it here; the library by default dismisses only
        // from the dismiss text, unless dismiss-on-touch is set.
        setOnClickListener { hide() }
    }

    /** Shows the overlay after the delay, unless its single-use id has been shown before. */
    fun show(): Boolean {
        val id = showcaseId
        if (id != null && hasFired(activity, id)) return false
        if (id != null) setFired(activity, id)
        postOrRun {
            if (activity.isFinishing) return@postOrRun
            val root = activity.window.decorView as ViewGroup
            // The overlay appears here at once with no fade-in, and hide removes it with no
            // fade-out; the library animates both by default.
            root.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        return true
    }

    fun hide() {
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // the text goes below the target when the target is in the upper half, else above it
        val radius = holeRadius()
        val y = if (holeY < height / 2) holeY + radius else holeY - radius - textBox.height
        textBox.translationY = y.coerceIn(0f, maxOf(0f, (height - textBox.height).toFloat()))
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(maskColour)
        if (target != null) canvas.drawCircle(holeX, holeY, holeRadius(), holePaint)
        super.onDraw(canvas)
    }

    private fun targetCentre(): FloatArray {
        val t = target ?: return floatArrayOf(width / 2f, height / 2f)
        val at = IntArray(2).also { t.getLocationInWindow(it) }
        val me = IntArray(2).also { getLocationInWindow(it) }
        return floatArrayOf(at[0] - me[0] + t.width / 2f, at[1] - me[1] + t.height / 2f)
    }

    private fun holeRadius(): Float = target?.let { maxOf(it.width, it.height) / 2f + dp(8) } ?: 0f

    private fun postOrRun(action: () -> Unit) {
        val anchor = target ?: activity.window.decorView
        if (delayInMillis > 0) anchor.postDelayed(action, delayInMillis) else anchor.post(action)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    class Builder(private val activity: Activity) {
        private val showcaseView = MaterialShowcaseView(activity)

        fun setTarget(target: View): Builder = apply { showcaseView.target = target }

        fun setContentText(text: CharSequence): Builder = apply { showcaseView.contentText.text = text }

        fun setContentText(@StringRes textRes: Int): Builder = setContentText(activity.getString(textRes))

        fun setDismissText(text: CharSequence): Builder = apply { showcaseView.dismissText.text = text }

        fun setDismissText(@StringRes textRes: Int): Builder = setDismissText(activity.getString(textRes))

        fun setDismissTextColor(colour: Int): Builder = apply { showcaseView.dismissText.setTextColor(colour) }

        fun setMaskColour(colour: Int): Builder = apply { showcaseView.maskColour = colour }

        fun setDelay(delayInMillis: Int): Builder = apply { showcaseView.delayInMillis = delayInMillis.toLong() }

        fun singleUse(showcaseId: String): Builder = apply { showcaseView.showcaseId = showcaseId }

        fun show(): MaterialShowcaseView = showcaseView.also { it.show() }
    }

    companion object {
        private const val PREFS_NAME = "material_showcaseview_prefs"

        private fun hasFired(context: Context, id: String) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("status_$id", false)

        private fun setFired(context: Context, id: String) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("status_$id", true).apply()
    }
}
