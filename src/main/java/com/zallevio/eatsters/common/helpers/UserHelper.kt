/*
 * Reports a user as logged in whenever the stored preferences hold a user object.
 */
package com.zallevio.eatsters.common.helpers

import com.zallevio.eatsters.common.DependencyProvider

object UserHelper {

    fun isUserLoggedIn(): Boolean {
        return DependencyProvider.preferences().user != null
    }
}
