/*
 * Possible outcomes of requesting the user's location, from permission or service problems to
 * success.
 */
package com.zallevio.eatsters.common.fragments.restaurants

import android.location.Location

sealed class GetLocationResult {
    object RequestPermission : GetLocationResult()
    object LocationServiceDisabled : GetLocationResult()
    /**
     * The location is nullable, so success may carry no fix.
     */
    class Success(val location: Location?) :
        GetLocationResult()

    object LocaionManagerError : GetLocationResult()
    object WaitingToObtainLocation : GetLocationResult()
}
