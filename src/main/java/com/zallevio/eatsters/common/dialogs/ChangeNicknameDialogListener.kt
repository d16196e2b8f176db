/*
 * Callbacks for a nickname save that succeeded or was canceled.
 */
package com.zallevio.eatsters.common.dialogs

interface ChangeNicknameDialogListener {
    fun onNicknameUpdatedSuccessFully()
    fun onNicknameDialogCanceled()
}
