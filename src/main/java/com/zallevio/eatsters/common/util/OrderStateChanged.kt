package com.zallevio.eatsters.common.util

/**
 * Used to notify listeners about a change in the current order state
 */
class OrderStateChanged
