/*
 * Builds ProfileViewModel with the given user, because the default provider can only call a
 * no-argument constructor.
 */
package com.zallevio.eatsters.fragments.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zallevio.eatsters.common.model.User

class ProfileViewModelFactory(private val user: User) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any requested class not assignable from ProfileViewModel is rejected with
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(ProfileViewModel::class.java)) {
            return ProfileViewModel(user) as T
        }
        throw IllegalArgumentException("ViewModel Not Found")
    }
}
