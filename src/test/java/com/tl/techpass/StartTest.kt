/*
 * Checks where LoginActivity leads at start. With no stored user it stays on the form. With a user
 * stored by signIn it starts MainActivity. Giving BaseApplication a new SessionManager reloads the
 * user from storage, as after a restart.
 */
package com.tl.techpass

import android.content.Intent
import com.tl.techpass.base.BaseApplication
import com.tl.techpass.base.session.SessionManager
import com.tl.techpass.view.MainActivity
import com.tl.techpass.view.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : PortalTest() {

    @Test
    fun withoutSessionShowsTheLoginForm() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.et_login_username))
        assertNotNull(activity.findViewById(R.id.btn_login))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun storedSessionSurvivesARestartAndOpensMain() {
        val user = signIn()
        BaseApplication.sessionManager = SessionManager()
        // OTURUM is a new UUID for every sign-in, so a match shows the very same session was
        // reloaded.
        assertEquals(user.OTURUM, BaseApplication.sessionManager.currentUser?.OTURUM)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // A fresh SessionManager after logoutUser finds no user, so logging out clears storage and
        // not just memory.
        BaseApplication.sessionManager.logoutUser()
        BaseApplication.sessionManager = SessionManager()
        assertNull(BaseApplication.sessionManager.currentUser)
        assertNull(shadowOf(Robolectric.buildActivity(LoginActivity::class.java).setup().get()).nextStartedActivity)
    }
}
