package com.zallevio.eatsters.common.events

/**
 * Asks the main screen to show msg in a snack bar.
 */
class SnackBarMsg(val msg: String)
