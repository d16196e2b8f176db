/*
 * Carries a kiosk order id; MainViewModel relays it into kioskOrderState.
 */
package com.zallevio.eatsters.common.events

class ActionKioskOrder(val kioskOrderId: Int) {
}
