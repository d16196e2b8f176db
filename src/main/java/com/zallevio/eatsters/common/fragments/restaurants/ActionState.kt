/*
 * Models an action's outcome: success, coded error, or server error.
 */
package com.zallevio.eatsters.common.fragments.restaurants

sealed class ActionState {
    object Success : ActionState()
    class Error(val code: Int) : ActionState()
    object ServerError : ActionState()
}
