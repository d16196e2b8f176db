package com.zallevio.eatsters.common.events

/**
 * Events / Actions
 *
 */
class SwitchTabEvent(val index: Int) {

}
