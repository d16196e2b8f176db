/*
 * One display row of a restaurant's working hours.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details.data

data class WorkingTimeItem(
    val dayName: String,
    val timeRange: String,
    val isToday: Boolean
)
