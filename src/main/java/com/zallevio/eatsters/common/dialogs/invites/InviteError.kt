/*
 * Reasons the invite dialog reports before closing; each maps to one message string.
 */
package com.zallevio.eatsters.common.dialogs.invites

enum class InviteError {
    FETCH_DATA,
    DECLINE_INVITE,
    INACTIVE_INVITE
}
