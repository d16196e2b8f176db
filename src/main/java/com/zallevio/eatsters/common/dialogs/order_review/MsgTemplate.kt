/*
 * Holds one review message option, its selection state, and whether the user wrote it.
 */
package com.zallevio.eatsters.common.dialogs.order_review

class MsgTemplate (
    val msg: String,
    var selected: Boolean = false,
    val isCustomMsg: Boolean = false
)
