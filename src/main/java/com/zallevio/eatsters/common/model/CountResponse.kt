/*
 * Serializable holder for a single integer count value.
 */
package com.zallevio.eatsters.common.model

import java.io.Serializable

data class CountResponse(
    val count: Int
) : Serializable
