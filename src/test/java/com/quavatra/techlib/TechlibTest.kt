/*
 * Robolectric tests of the techlib layer against a MockWebServer. Before each test the base-URL
 * property points at the server, so every call, whatever host its URL names, lands there and gets
 * the enqueued replies in order. The answer helper turns a callback API into a returned value by
 * waiting until the listener runs. Along with the HTTP call variants, null-on-failure, upload
 * progress, download, the Techpass check, the deep link and the internet check, the tests also
 * drive the battery-optimisation and auto-start dialogs and AppUtils.showDialog.
 */
package com.quavatra.techlib

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.quavatra.techlib.api.APIService
import com.quavatra.techlib.api.DownloadCallbacks
import com.quavatra.techlib.api.RequestMgr
import com.quavatra.techlib.api.UploadCallbacks
import com.quavatra.techlib.optimisations.BatteryOptimisations
import com.quavatra.techlib.optimisations.PermissionDialogView
import com.quavatra.techlib.utils.AppUtils
import com.quavatra.techlib.utils.AppsEnum
import com.tl.techpass.PortalTest
import java.io.File
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TechlibTest : PortalTest() {
    private val server = MockWebServer()

    @Before
    fun pointAtMockServer() {
        server.start()
        System.setProperty(RequestMgr.BASE_URL_PROPERTY, server.url("/").toString())
    }

    @After
    fun stopMockServer() = server.shutdown()

    private fun <T> answer(call: ((T) -> Unit) -> Unit): T? {
        // Unit marks "not answered yet", because a listener may legitimately deliver null and that
        // must still count as an answer.
        var result: Any? = Unit
        call { result = it }
        waitFor { result != Unit }
        // T is erased, so the cast is unchecked; a wrong type would show up only where the caller
        // uses the value.
        @Suppress("UNCHECKED_CAST") return result as T?
    }

    /**
     * MockWebServer serves enqueued responses first-in, first-out, one per incoming request.
     */
    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun httpCallsSendTheirParamsToTheSettingsHostAndParseTheReply() {
        reply("""{"AD":"x"}""")
        // The host portal.example is replaced by the server's; the path and the existing k=1 query
        // arrive unchanged.
        val obj = answer<JsonObject> { APIService.makeParamCall("https://portal.example/PortalApi/A?k=1", hashMapOf("TCKIMLIKNO" to "5", "ACIK" to true), it) }
        assertEquals("x", obj!!["AD"].asString)
        server.takeRequest().apply {
            assertEquals("POST /PortalApi/A?k=1", "$method $path")
            // The fields come from a HashMap with no fixed order, hence the set comparison; the
            // Boolean true is sent as the text "true".
            assertEquals(setOf("TCKIMLIKNO=5", "ACIK=true"), body.readUtf8().split("&").toSet())
        }

        reply("""[{"a":1},{"a":2}]""")
        assertEquals(2, answer<com.google.gson.JsonArray> { APIService.makeParamCallArrayResp("https://portal.example/B", hashMapOf("X" to 1), it) }!!.size())
        reply("false")
        assertEquals("false", answer<String> { APIService.makeParamCallStringResp("https://portal.example/C", null, it) })
        // This takes the request for /B; the next takeRequest is the one for /C.
        server.takeRequest()
        // A null map sends a POST to the parameterless endpoint with an empty body.
        server.takeRequest().apply { assertEquals("POST /C", "$method $path"); assertEquals(0L, bodySize) }

        reply("""{"ok":true}""")
        answer<JsonObject> { APIService.makeParamCallGET("https://portal.example/D", hashMapOf("Q" to "a b"), it) }
        // The space in the query value is percent-encoded as %20.
        assertEquals("GET /D?Q=a%20b", server.takeRequest().let { "${it.method} ${it.path}" })

        reply("""{"ok":true}""")
        answer<JsonObject> { APIService.makeJsonCall("https://portal.example/E", JsonObject().apply { addProperty("K", "v") }, it) }
        // The JsonObject goes out as the exact JSON body.
        assertEquals("""{"K":"v"}""", server.takeRequest().body.readUtf8())
    }

    @Test
    fun failuresReachTheListenerAsNull() {
        // A 500 status, a body that does not parse and an unreachable server each reach the
        // listener as null.
        reply("{}", 500)
        assertNull(answer<JsonObject> { APIService.makeParamCall("https://portal.example/A", hashMapOf(), it) })
        reply("not json")
        assertNull(answer<JsonObject> { APIService.makeParamCall("https://portal.example/A", hashMapOf(), it) })
        // With the server shut down the connection fails; @After then calls shutdown a second
        // time.
        server.shutdown()
        assertNull(answer<String> { APIService.makeParamCallStringResp("https://portal.example/A", hashMapOf(), it) })
    }

    /**
     * Records every upload callback, in the order it arrives, as a string.
     */
    private class Upload : UploadCallbacks {
        val events = mutableListOf<String>()
        override fun uploadStart() { events += "start" }
        override fun onError() { events += "error" }
        override fun onProgressUpdate(percentage: Int) { events += "$percentage" }
        override fun onFinish() { events += "finish" }
    }

    @Test
    fun uploadReportsProgressThenFinishOrError() {
        // 100,000 bytes take several 8192-byte reads, so several distinct percentages are
        // reported.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "f.bin").apply { writeBytes(ByteArray(100_000) { 7 }) }
        reply("""{"SONUC":1}""")
        val callbacks = Upload()
        val result = answer<Pair<Boolean, String>> { done -> APIService.uploadFile("https://portal.example/FileUpload.ashx", file, callbacks) { ok, resp -> done(ok to resp) } }
        // The success reply comes back as the raw response text.
        assertEquals(true to """{"SONUC":1}""", result)
        assertEquals("start", callbacks.events.first())
        // The last percentage, 100, arrives before onFinish.
        assertEquals(listOf("100", "finish"), callbacks.events.takeLast(2))
        assertTrue(callbacks.events.size > 4)
        // The multipart body names the file in its Content-Disposition header.
        assertTrue(server.takeRequest().body.readUtf8().contains("filename=\"f.bin\""))

        // A 500 reply after the body has been sent ends the event list with "error" and gives the
        // listener false.
        reply("", 500)
        val failed = Upload()
        assertEquals(false, answer<Boolean> { done -> APIService.uploadFile("https://portal.example/U", file, failed) { ok, _ -> done(ok) } })
        assertEquals("error", failed.events.last())
    }

    @Test
    fun downloadGivesTheBodyThenCompletesOrFails() {
        val events = mutableListOf<String>()
        val callbacks = object : DownloadCallbacks {
            override fun onError(t: Throwable) { events += "error" }
            override fun onNext(t: String) { events += t }
            override fun onComplete() { events += "complete" }
        }
        reply("file body")
        APIService.downloadFile("https://portal.example/F", callbacks)
        // The whole body arrives as one onNext, followed by onComplete.
        waitFor { events == listOf("file body", "complete") }
        reply("", 404)
        APIService.downloadFile("https://portal.example/F", callbacks)
        // A 404 reaches onError.
        waitFor { events.last() == "error" }
    }

    @Test
    fun techPassKullaniciMiAsksThePortal() {
        reply("true")
        assertEquals(true to "true", answer<Pair<Boolean, String>> { done -> APIService.techPassKullaniciMi("5") { a, b -> done(a to b) } })
        // The check posts TCKIMLIKNO as a form field to this path.
        assertEquals("POST /Api/Login/TechPassKullaniciMi TCKIMLIKNO=5", server.takeRequest().let { "${it.method} ${it.path} ${it.body.readUtf8()}" })
        reply("false")
        assertEquals(false, answer<Boolean> { done -> APIService.techPassKullaniciMi("6") { a, _ -> done(a) } })
    }

    @Test
    fun deepLinkReturnAndInternetCheck() {
        fun oturum(link: String) = answer<Pair<Boolean, String>> { done -> APIService.checkOturumFromDeepLink(Intent(Intent.ACTION_VIEW, Uri.parse(link))) { a, b -> done(a to b) } }
        // The session id is read from the OTURUM query parameter; without it the result is false
        // with an empty string.
        assertEquals(true to "ab-12", oturum("https://app.example/sso?OTURUM=ab-12"))
        assertEquals(false to "", oturum("https://app.example/sso?X=1"))

        // With the server reachable, the callback returns the text the caller passed in.
        assertEquals("var", answer<String> { APIService.checkInternetConnection("var", it) })
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        // socketAddress now points the check at the closed port, so the connection fails and the
        // error text comes back instead.
        System.setProperty(RequestMgr.BASE_URL_PROPERTY, "http://127.0.0.1:$closedPort")
        assertEquals("İnternet Bağlantınızı Kontrol Ediniz!", answer<String> { APIService.checkInternetConnection("var", it) })
    }

    @Test
    fun batteryOptimisationAsksForTheWhiteListElseTakesTheAutoStartFlow() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        shadowOf(app).grantPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        // With the permission granted and the app not yet exempt, the white-list dialog is
        // expected.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        BatteryOptimisations().checkBatteryOptimisation(activity, AppsEnum.TECHPASS)
        assertEquals("Bildirimleri alabilmeniz için pil optimizasyonlarına izin vermeniz gerekmektedir", dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button starts the system request, with the app's package as a package: URI.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        shadowOf(activity).nextStartedActivity.apply {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, action)
            assertEquals("package:${app.packageName}", dataString)
        }

        ShadowDialog.reset()
        // With the permission denied and no known auto-start screen present, no dialog appears.
        shadowOf(app).denyPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        BatteryOptimisations().checkBatteryOptimisation(activity, AppsEnum.TECHPASS)
        assertNull(ShadowDialog.getLatestDialog())
        // Registering one of the listed auto-start screens makes the auto-start flow show its
        // dialog with PermissionDialogView.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
        BatteryOptimisations().checkBatteryOptimisation(activity, AppsEnum.TECHPASS)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)?.getChildAt(0) is PermissionDialogView)
        // The automatic flow builds the dialog non-cancelable, so Back leaves it showing.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun showDialogCallsBackOnceWithTheChoice() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(AppUtils.isTechpassAppInstalled(activity))
        assertTrue(!AppUtils.isPackageInstalled("com.example.absent", activity))
        val calls = mutableListOf<Boolean>()
        // A null message calls back false at once and shows no dialog.
        AppUtils.showDialog(activity, "T", null, true) { calls += it }
        assertEquals(listOf(false), calls)
        assertNull(ShadowDialog.getLatestDialog())

        AppUtils.showDialog(activity, "T", "m", true) { calls += it }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing the positive button reports true; the later cancel must not add a second call.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { calls.size == 2 }
        dialog.cancel()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(false, true), calls)

        AppUtils.showDialog(activity, "T", "m", true) { calls += it }
        // Cancelling without choosing reports false.
        ShadowDialog.getLatestDialog().cancel()
        waitFor { calls.size == 3 }
        assertEquals(false, calls[2])
    }
}
