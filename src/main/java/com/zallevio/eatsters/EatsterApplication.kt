/*
 * Application subclass whose koinModules override lists the Koin modules the app runs with. The
 * three shared common modules for application, activity and data come first, followed by the three
 * Eatster-specific modules covering the same three areas.
 */
package com.zallevio.eatsters

import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.di.activityModule
import com.zallevio.eatsters.common.di.applicationModule
import com.zallevio.eatsters.common.di.dataModule
import com.zallevio.eatsters.di.eatsterAppActivityModule
import com.zallevio.eatsters.di.eatsterAppApplicationModule
import com.zallevio.eatsters.di.eatsterAppDataModule
import org.koin.core.module.Module

class EatsterApplication : MyApplication() {
    override fun koinModules(): List<Module> {
        return listOf(
            applicationModule,
            activityModule,
            dataModule,

            eatsterAppActivityModule,
            eatsterAppApplicationModule,
            eatsterAppDataModule
        )
    }
}
