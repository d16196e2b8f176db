/*
 * Callbacks a presenter uses to drive the invite dialog's loading, content, errors and closing.
 */
package com.zallevio.eatsters.common.dialogs.invites

interface InviteDialogView {
    fun hideLoading()
    fun showLoading()
    fun showError(error: InviteError)
    fun update(model: InviteDialogViewModel)
    fun handleConfirmInvite(model: InviteDialogViewModel)
    fun dismissView()
}
