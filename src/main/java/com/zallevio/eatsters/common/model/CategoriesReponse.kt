/*
 * Wraps a list of CategoryResponse items under the field named data.
 */
package com.zallevio.eatsters.common.model

import java.io.Serializable

data class CategoriesReponse(
    val data: List<CategoryResponse>,
) : Serializable
