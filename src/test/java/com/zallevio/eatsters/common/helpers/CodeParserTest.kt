/*
 * Checks CodeParser.parseRestaurantAndPlaceCode: the last three digits become the table number and
 * the digits before them the restaurant id. Each side is parsed on its own, so a bad side gives
 * null while the other still parses.
 */
package com.zallevio.eatsters.common.helpers

import org.junit.Assert.assertEquals
import org.junit.Test

class CodeParserTest {
    @Test
    fun lastThreeDigitsAreTheTableAndTheRestTheRestaurant() {
        assertEquals(Pair(123, 456), CodeParser.parseRestaurantAndPlaceCode("123456"))
        assertEquals(Pair(1234, 567), CodeParser.parseRestaurantAndPlaceCode("1234567"))
    }

    @Test
    fun shortBlankOrNonNumericCodesGiveNoIds() {
        // Codes under six characters, blank codes and null give no ids at all.
        assertEquals(Pair(null, null), CodeParser.parseRestaurantAndPlaceCode("12345"))
        assertEquals(Pair(null, null), CodeParser.parseRestaurantAndPlaceCode("      "))
        assertEquals(Pair(null, null), CodeParser.parseRestaurantAndPlaceCode(null))
        assertEquals(Pair(null, 456), CodeParser.parseRestaurantAndPlaceCode("abc456"))
        assertEquals(Pair(123, null), CodeParser.parseRestaurantAndPlaceCode("123x56"))
    }
}
