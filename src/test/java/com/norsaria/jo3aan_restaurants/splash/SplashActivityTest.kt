/*
 * Tests which screen the splash opens: LoginActivity while Hawk has no token, and MainActivity
 * once one is stored.
 */
package com.norsaria.jo3aan_restaurants.splash

import android.content.Intent
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.MainActivity
import com.orhanobut.hawk.Hawk
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        Host.boot()
    }

    private fun nextAfterSplash(): String? {
        Host.launch<SplashActivity>(Intent(Host.app, SplashActivity::class.java))
        // No activity may have started after 900 ms, and one must have started by 950 ms. This
        // keeps the splash delay between those two bounds.
        Host.idleFor(900)
        assertNull(shadowOf(Host.app).peekNextStartedActivity())
        Host.idleFor(50)
        // nextStartedActivity removes the intent it returns, so the second call to this helper
        // sees only its own launch.
        return shadowOf(Host.app).nextStartedActivity?.component?.className
    }

    @Test
    fun opensLoginWithoutTokenAndMainWithOne() {
        assertEquals(LoginActivity::class.java.name, nextAfterSplash())
        Hawk.put("Token", "bearer seed-token-branch-1")
        assertEquals(MainActivity::class.java.name, nextAfterSplash())
    }
}
