/*
 * Names the PlainTableDelegate for restaurant rows, adding no members.
 */
package com.zallevio.eatsters.common.adapter

import com.zallevio.eatsters.common.model.Restaurant

interface AllRestaurantsAdapterDelegate : PlainTableDelegate<AllRestaurantsCell, Restaurant>
