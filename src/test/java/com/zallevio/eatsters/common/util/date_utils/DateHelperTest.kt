/*
 * Checks the Date extensions userFriendlyString and isTomorrow under Robolectric. Test dates are
 * built from ShadowSystem's clock, so "today" agrees with what DateUtils sees.
 */
package com.zallevio.eatsters.common.util.date_utils

import android.text.format.DateUtils
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DateHelperTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // DateUtils reads Robolectric's clock, not the wall clock
    private fun todayAt(hour: Int, dayOffset: Int = 0): Date = Calendar.getInstance().apply {
        timeInMillis = ShadowSystem.currentTimeMillis()
        add(Calendar.DAY_OF_YEAR, dayOffset)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0)
    }.time

    @Test
    fun todayAndTomorrowAreNamedFromResourcesOtherDaysGetTheFullDate() {
        assertEquals("Today, 09:30", todayAt(9).userFriendlyString(context))
        assertEquals("Tomorrow, 18:30", todayAt(18, 1).userFriendlyString(context))
        val yesterday = todayAt(9, -1)
        // Days other than today and tomorrow use DateHelper.dateTimeFormatter in full.
        assertEquals(DateHelper.dateTimeFormatter.format(yesterday), yesterday.userFriendlyString(context))
    }

    @Test
    fun tomorrowIsExactlyTheNextCalendarDay() {
        // 00:30 on the next day already counts as tomorrow.
        assertTrue(todayAt(0, 1).isTomorrow())
        // 23:30 today is still today.
        assertFalse(todayAt(23).isTomorrow())
        // Two days ahead is not tomorrow.
        assertFalse(Date(ShadowSystem.currentTimeMillis() + 2 * DateUtils.DAY_IN_MILLIS).isTomorrow())
    }
}
