/*
 * Receives the loaded invite model when the user confirms it in the dialog.
 */
package com.zallevio.eatsters.common.dialogs.invites

interface InviteFromFriendDialogListener {
    fun onConfirmInvite(model: InviteDialogViewModel)
}
