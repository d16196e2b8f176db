package com.zallevio.eatsters

import com.zallevio.eatsters.server.BackendServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric with the backend replacement: one server per test JVM on a free port, started
 * before any application is created, so the app's URL setting (`eatsters.api.url`) points at it.
 * The server's package and this runner are shared with every sandbox, so tests reach the same
 * running instance through [server].
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        server
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.zallevio.eatsters.server")
            .doNotAcquireClass(AppTestRunner::class.java.name)
            .doNotAcquireClass(Companion::class.java.name)
            .build()

    companion object {
        val server: BackendServer by lazy {
            BackendServer.start(0).also { System.setProperty("eatsters.api.url", it.url()) }
        }
    }
}
