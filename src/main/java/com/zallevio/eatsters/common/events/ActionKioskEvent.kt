/*
 * Immutable payload class holding a single kiosk id string.
 */
package com.zallevio.eatsters.common.events

class ActionKioskEvent(val kioskId: String) {
}
