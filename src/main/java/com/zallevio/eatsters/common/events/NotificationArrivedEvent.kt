package com.zallevio.eatsters.common.events

/**
 * Signals that a notification arrived
 */
class NotificationArrivedEvent {
}
