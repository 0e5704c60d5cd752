/*
 * Base for the Robolectric tests. Before each test it starts a new PortalStub on a free port,
 * points RequestMgr at it through a system property and replaces the SessionManager. After each
 * test it stops the server and clears the property. waitFor lets replies from the server thread
 * reach the main looper, dialogText reads the latest dialog's message, and signIn gives a stored
 * session without the login screen.
 */
package com.tl.techpass

import android.os.Looper
import android.widget.TextView
import com.quavatra.techlib.api.RequestMgr
import com.tl.techpass.base.BaseApplication
import com.tl.techpass.base.session.SessionManager
import com.tl.techpass.base.session.User
import com.tl.techpass.services.api.ApiRequests
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import portal.PortalStub
import java.time.Duration

/** Starts the portal stand-in and points the app's requests at it. */
@RunWith(RobolectricTestRunner::class)
abstract class PortalTest {
    lateinit var portal: PortalStub

    @Before
    fun startPortal() {
        portal = PortalStub().start()
        System.setProperty(RequestMgr.BASE_URL_PROPERTY, portal.url)
        BaseApplication.sessionManager = SessionManager()
    }

    @After
    fun stopPortal() {
        portal.stop()
        System.clearProperty(RequestMgr.BASE_URL_PROPERTY)
    }

    /** Runs the main looper until the condition holds (the io thread answers meanwhile). */
    fun waitFor(condition: () -> Boolean) {
        // Gives up after five seconds, and the final assert then reports a timeout instead of
        // looping forever.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // idleFor advances the paused main looper by 10 ms and runs what is due, and the real
            // sleep gives the server thread time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not met in time", condition())
    }

    fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Signs in through ApiRequests and stores the user, as LoginActivity does. */
    fun signIn(tcNo: String = TC_AYSE, pass: String = "Sifre.123"): User {
        var user: User? = null
        ApiRequests.loginTechpass(tcNo, pass, null) { user = it }
        waitFor { user != null }
        // The user is stored here because ApiRequests.loginTechpass only hands the reply to the
        // callback.
        BaseApplication.sessionManager.updateUser(user)
        return user!!
    }

    companion object {
        const val TC_AYSE = "10000000146"
        const val TC_MEHMET = "20000000046"
    }
}
