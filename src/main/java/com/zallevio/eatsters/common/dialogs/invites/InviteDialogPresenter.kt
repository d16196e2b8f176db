/*
 * Declares the three actions an invite dialog sends to its presenter: load, confirm, decline.
 */
package com.zallevio.eatsters.common.dialogs.invites

interface InviteDialogPresenter {
    fun fetchInviteData()
    fun confirmInvite()
    fun declineInvite()
}
