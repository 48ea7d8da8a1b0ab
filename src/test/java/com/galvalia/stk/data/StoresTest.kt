package com.galvalia.stk.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.data.session.Session
import com.galvalia.stk.data.session.SessionStore
import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.data.settings.ServerSettings
import com.galvalia.stk.data.users.UserStore
import com.galvalia.stk.data.users.UserStore.LoginCheck
import com.galvalia.stk.util.I18n
import com.galvalia.stk.util.tr
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoresTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun userStoreRound() {
        val users = UserStore(ctx)
        val admin = users.users.single()
        assertTrue(admin.admin && admin.mustChange)
        assertTrue(users.check(UserStore.SEED_ID, UserStore.SEED_PASSWORD) is LoginCheck.Ok)

        assertEquals("ID", users.add("a", "A", "1234", false))
        assertEquals("ID", users.add("bad id!", "A", "1234", false))
        assertEquals("SHORT", users.add("ann", "Ann", "123", false))
        assertNull(users.add("ann", "Ann", "abcd", false))
        assertEquals("EXISTS", users.add("ANN", "Ann", "abcd", false))
        assertEquals("Ann", UserStore(ctx).find("ann")!!.displayName)

        repeat(UserStore.MAX_TRIES - 1) { assertEquals(LoginCheck.Wrong, users.check("ann", "nope")) }
        assertTrue(users.check("ann", "nope") is LoginCheck.Locked)
        assertTrue("locked even with the right password", users.check("ann", "abcd") is LoginCheck.Locked)

        assertFalse(users.setPassword("ann", "xyz", false))
        assertTrue(users.setPassword(UserStore.SEED_ID, "secret", false))
        assertTrue(users.verify("admin", "secret"))
        assertFalse(users.find("admin")!!.mustChange)

        assertEquals("LASTADMIN", users.delete(UserStore.SEED_ID))
        assertNull(users.delete("ann"))
        assertNull(users.find("ann"))
    }

    @Test fun languageSwitchChangesTexts() {
        I18n.init(ctx)
        I18n.lang = "zh"
        assertEquals("确定", tr("确定", "OK"))
        I18n.lang = "en"
        assertEquals("OK", tr("确定", "OK"))
        I18n.init(ctx)
        assertEquals("en", I18n.lang)
    }

    @Test fun settingsPersist() {
        AppPrefs(ctx).apply {
            saveLocation("WH2"); setShowOnHome("PICK", false); saveUpdateUrl(" 127.0.0.1:8080/cloud ")
        }
        val p = AppPrefs(ctx)
        assertEquals("WH2", p.location)
        assertFalse(p.showOnHome("PICK"))
        assertTrue(p.showOnHome("CHECK"))
        assertEquals("https://127.0.0.1:8080/cloud/", p.updateUrl)
        assertEquals(AppPrefs(ctx).deviceId, p.deviceId)
        assertTrue(p.syncSecret.contentEquals(AppPrefs(ctx).syncSecret))

        val s = ServerSettings(ctx)
        assertTrue(s.demoMode)
        val fps = mutableSetOf(s.fingerprint)
        s.demoMode = false
        assertEquals("demo mode is not a connection field", 1, fps.apply { add(s.fingerprint) }.size)
        s.host = "http://127.0.0.1:9/"; fps += s.fingerprint
        s.accountBookId = "BOOK"; fps += s.fingerprint
        s.clientId = "id"; fps += s.fingerprint
        s.clientSecret = "pw"; fps += s.fingerprint
        s.gatewayToken = "tok"; fps += s.fingerprint
        assertEquals(6, fps.size)
        val again = ServerSettings(ctx)
        assertFalse(again.demoMode)
        assertEquals(s.fingerprint, again.fingerprint)
        assertNotEquals("", again.host)
    }

    @Test fun sessionSurvivesAndLastUserOutlivesLogout() = runBlocking {
        SessionStore(ctx).save(Session("t1", "ANN", "Ann"))
        val again = SessionStore(ctx)
        assertEquals("Ann", again.session.first()!!.shownName)
        again.clear()
        assertNull(again.session.first())
        assertEquals("ANN", again.lastUsername.first())
    }
}
