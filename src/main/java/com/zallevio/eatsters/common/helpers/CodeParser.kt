package com.zallevio.eatsters.common.helpers

object CodeParser {
    fun parseRestaurantAndPlaceCode(code: String?): Pair<Int?, Int?> {
        // code have to be re based on restaurant uid and place uid example: 123456 - 123 restaurant id, 456 table number = 123456
        if (code.isNullOrBlank() || code.length < 6) {
            return Pair(null, null)
        }
        // "123456" gives (123, 456) and "1234567" gives (1234, 567). Either side is null if it is
        // not numeric.
        val tableNumber = code.takeLast(3).toIntOrNull()
        val restaurantId = code.dropLast(3).toIntOrNull()
        return Pair(restaurantId, tableNumber)
    }
}
