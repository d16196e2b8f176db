package com.zallevio.eatsters.common.events

/**
 * Events / Actions
 *
 */
class ActionFindLocationEvent(
    val longitude: Double,
    val latitude: Double
) {
}
