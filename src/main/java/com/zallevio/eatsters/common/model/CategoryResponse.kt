/*
 * Serializable category made of an integer id and a name.
 */
package com.zallevio.eatsters.common.model

import java.io.Serializable

data class CategoryResponse(
    val id: Int,
    val name: String,
) : Serializable
