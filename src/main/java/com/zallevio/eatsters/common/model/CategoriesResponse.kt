/*
 * Declares an empty class with no properties or methods.
 */
package com.zallevio.eatsters.common.model

class CategoriesResponse
