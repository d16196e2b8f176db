/*
 * Copies text to the system clipboard as a labelled plain-text clip and, unless showToast is
 * false, shows a toast whose message is a format string that includes the copied text.
 */
package com.zallevio.eatsters.common.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.zallevio.eatsters.common.R

object ClipboardHelper {
    fun copyToClipboard(context: Context, label: String, text: CharSequence, showToast: Boolean = true) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)

        if (showToast) {
            Toasts.showMsg(context, context.getString(R.string.copied_to_clipboard, text))
        }
    }
}
