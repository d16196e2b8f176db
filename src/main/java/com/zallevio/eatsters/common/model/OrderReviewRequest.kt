/*
 * Serializable review payload for an order: a score, an optional comment, and selected message ids
 * sent as message_ids.
 */
package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class OrderReviewRequest(
    val orderId: Int,
    val score: Int,
    val comment: String?,
    @SerializedName("message_ids")
    val messageIds: List<Int>
): Serializable
