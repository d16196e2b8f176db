/*
 * Pins the default locale to US around each test, so formatted distances use a fixed decimal
 * separator, then checks distance rounding and currency lookup.
 */
package com.zallevio.eatsters.common.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.util.Locale

class TextUtilsTest {
    /**
     * The locale at construction is saved so restoreLocale can put it back after each test.
     */
    private val saved = Locale.getDefault()

    @Before
    fun useUsLocale() = Locale.setDefault(Locale.US)

    @After
    fun restoreLocale() = Locale.setDefault(saved)

    @Test
    fun distanceIsRoundedToFiftyMetresHalvesUp() {
        // Above 1 km the distance is shown in km with one decimal.
        assertEquals("1.3 km", TextUtils.roundDistance(1.312))
        assertEquals("400 m", TextUtils.roundDistance(0.4))
        // 0.426 km is 426 m, and the nearest multiple of 50 is 450 m.
        assertEquals("450 m", TextUtils.roundDistance(0.426))
        // 25 m is exactly half of 50 and rounds up to 50 m.
        assertEquals("50 m", TextUtils.roundDistance(0.025))
        // Exactly 1 km still shows in metres.
        assertEquals("1000 m", TextUtils.roundDistance(1.0))
    }

    @Test
    fun onlyTheCrownSymbolMapsToCrowns() {
        assertEquals("CZK", MyCurrency.getCurrency(Constants.CZK).currencyCode)
        assertEquals("EUR", MyCurrency.getCurrency(Constants.EUR).currencyCode)
        // A symbol other than the crown's falls back to EUR.
        assertEquals("EUR", MyCurrency.getCurrency("$").currencyCode)
    }
}
