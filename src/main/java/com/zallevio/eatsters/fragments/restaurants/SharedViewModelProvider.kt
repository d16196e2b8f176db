/*
 * Resolves through Koin the ActiveOrdersStateViewModel shared at the host activity's level,
 * passing on the optional qualifier and parameters given at construction. Each call repeats the
 * lookup, so fragments of one activity get the same instance.
 */
package com.zallevio.eatsters.fragments.restaurants

import androidx.fragment.app.Fragment
import com.zallevio.eatsters.activities.tabs.ActiveOrdersStateViewModel
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class SharedViewModelProvider(private val fragment: Fragment,
                              private val qualifier: Qualifier?,
                              private val parameters: ParametersDefinition?
) :
        () -> ActiveOrdersStateViewModel {
    override operator fun invoke(): ActiveOrdersStateViewModel {
        return fragment.getSharedViewModel(qualifier, clazz = ActiveOrdersStateViewModel::class, parameters = parameters)
    }
}
