/*
 * Gives each test a fresh StandInServer, with the app's URL settings aimed at it. Koin is stopped
 * afterwards because every test's application starts it again. waitUntil lets tests wait for work
 * done on other threads while still running main-looper tasks.
 */
package com.ixsaren.android

import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Base of the tests: the stand-in server on this machine, the app's URL settings pointing at it,
 * and Koin stopped after each test (Robolectric creates IxsarenApp, which starts it, per test).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandInServer

    @Before
    fun startServer() {
        // Port 0 takes any free port, so tests never clash over a fixed one.
        server = StandInServer.start(0)
        server.setProperties()
    }

    @After
    fun stopAll() {
        stopKoin()
        server.stop()
    }

    /** Runs the main looper until [done] holds: replies arrive on other threads. */
    fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
        // The looper is idled and the condition checked before the deadline test, so a condition
        // that already holds returns even after the time is up. With the default 10 seconds, the
        // deadline is now plus 10000 ms.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
