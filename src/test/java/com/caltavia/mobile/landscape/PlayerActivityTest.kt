/*
 * Robolectric tests that run PlayerActivity against the local Backend started in clean. They drive
 * Robolectric's and Compose's clocks in 100 ms steps and read what the screen shows through
 * Compose semantics. Each test gets a fresh media folder and an empty database, while Backend
 * keeps one pair of servers for the whole process. pair reads the six-digit code off the screen
 * and posts it to the dashboard path, as an operator would.
 */
package com.caltavia.mobile.landscape

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltavia.mobile.landscape.data.AppDatabase
import com.caltavia.mobile.landscape.ui.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.Backend
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
open class PlayerActivityTest {
    /**
     * The empty rule attaches to the activities that launch starts instead of creating its own.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val scenarios = mutableListOf<ActivityScenario<PlayerActivity>>()

    @Before
    fun clean() {
        ShadowLog.stream = System.out
        // A new temporary folder for each test. Copying the app's boot video and logo gives the
        // backend real files to serve.
        val media = Files.createTempDirectory("media").toFile()
        File("src/main/assets/vypa_boot_video.mp4").copyTo(File(media, "clip.mp4"))
        File("src/main/res/drawable/vypa_logo.png").copyTo(File(media, "logo.png"))
        // start builds the servers only once per process, so both flags are reset here for every
        // test.
        Backend.start(media).apply { codeSeconds = 60; refuseCodes = false }
        // Room does not allow clearAllTables on the main thread, so it runs on IO and blocks until
        // done.
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }
    }

    @After
    fun close() = scenarios.forEach { it.close() }

    protected fun launch() = ActivityScenario.launch(PlayerActivity::class.java).also { scenarios += it }

    /** The texts and content descriptions on the screen. */
    protected fun texts() = compose.onAllNodes(hasText("", true) or hasContentDescription("", true)).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /**
     * The first entry of exactly six digits is taken as the pairing code.
     */
    private fun code() = texts().first { it.matches(Regex("\\d{6}")) }

    private fun shows(text: String) = texts().any { text in it }

    /** Moves the clock and Compose's clock on by 100 ms and runs the main looper. */
    protected fun step() {
        // Delays posted to the main looper wait on Robolectric's clock, and Compose effects wait
        // on the compose clock, so both move together before idle runs whatever has become due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * done is checked before each step, for at most seconds × 10 steps of simulated time; for
     * example, the default 30 gives 300 steps. The 20 ms real sleep gives other threads, such as
     * HTTP, downloads and socket events, time to deliver. A timeout fails the test and lists what
     * the screen showed.
     */
    private fun runUntil(seconds: Int = 30, done: () -> Boolean) {
        repeat(seconds * 10) {
            if (done()) return
            step()
            Thread.sleep(20)
        }
        error("Not done in $seconds s; the screen shows ${texts()}")
    }

    /** The dashboard's call, as curl makes it. */
    private fun dashboard(method: String, path: String, body: String = "") =
        (URL(Backend.baseUrl + path).openConnection() as HttpURLConnection).run {
            requestMethod = method
            if (body.isNotEmpty()) {
                doOutput = true
                outputStream.use { it.write(body.toByteArray()) }
            }
            inputStream.bufferedReader().readText()
        }

    private fun pair(): Int {
        // Waits for the code, then for the app to subscribe to that code's channel, because a
        // pairing event sent earlier would reach no one.
        runUntil { shows("YOUR PAIRING CODE") }
        val code = code()
        runUntil { Backend.channels.values.any { "pairing-$code" in it } }
        // The response is the new screen's JSON, which carries its id and user_id.
        val screen = JSONObject(dashboard("POST", "/dashboard/pair?code=$code&name=Lobby"))
        // The private user channel is joined only with the stand-in's auth signature.
        runUntil { shows("No playlist assigned") && Backend.channels.values.any { "private-user-${screen["user_id"]}" in it } }
        return screen.getInt("id")
    }

    @Test
    fun bootVideoThenPairingCodeRenewedAtExpiry() {
        // Two-second codes let the test see 2s, then 1s, then a different code, which checks the
        // renewal at 0.
        Backend.codeSeconds = 2
        launch()
        check(shows("Startup Video"))
        runUntil { shows("YOUR PAIRING CODE") && shows("Expires in: 2s") }
        val first = code()
        runUntil { shows("Expires in: 1s") }
        runUntil { code() != first }
    }

    @Test
    fun failedCodeRequestShowsErrorAndRetries() {
        // Backend answers 503 to code requests until this flag is lowered.
        Backend.refuseCodes = true
        launch()
        runUntil { shows("Unable to Generate Pairing Code") }
        Backend.refuseCodes = false
        compose.onNodeWithText("Retry").performClick()
        runUntil { shows("YOUR PAIRING CODE") }
    }

    @Test
    fun pairedScreenPlaysItsPlaylistInTurnAfterRestart() {
        launch()
        val id = pair()
        // One image shown for 1 s, then one video played to its end.
        dashboard("POST", "/dashboard/screens/$id/playlist",
            """[{"title":"Logo","type":"image","file":"logo.png","duration":1},{"title":"Clip","type":"video","file":"clip.mp4"}]""")
        // Closing the first activity before launching a new one checks that the stored screen
        // survives a restart.
        scenarios.removeAt(0).close()
        launch()
        // The stored screen plays at once: no pairing code shows.
        runUntil { check(!shows("YOUR PAIRING CODE")); shows("Logo") }
        runUntil { shows("Clip") }
        // Seeing Logo again shows that playback wraps after the last item.
        runUntil { shows("Logo") }
    }

    @Test
    fun playlistChangeShowsWhilePlaying() {
        launch()
        val id = pair()
        // Posting triggers new-content on the user channel. The reload that follows replaces the
        // empty-playlist message with the image.
        dashboard("POST", "/dashboard/screens/$id/playlist", """[{"title":"Logo","type":"image","file":"logo.png","duration":5}]""")
        runUntil { shows("Logo") }
    }

    @Test
    fun deletedScreenBringsPairingBackWithNewCode() {
        launch()
        runUntil { shows("YOUR PAIRING CODE") }
        val first = code()
        // A dropped connection comes back and pairs, with no crash on Pusher's event thread.
        var crash: Throwable? = null
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions on other threads land in crash instead of being lost; the previous handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            runUntil { Backend.channels.values.any { "pairing-$first" in it } }
            // Close code 1006 marks the closure as abnormal, as a lost network would.
            Backend.channels.keys.forEach { it.closeConnection(1006, "Network down") }
            // pair waits until the app has subscribed to its code's channel again after the drop,
            // so a successful pairing shows the reconnection worked. The DELETE then sends
            // screen-deleted.
            dashboard("DELETE", "/dashboard/screens/${pair()}")
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        check(crash == null) { crash!! }
        runUntil { shows("YOUR PAIRING CODE") }
        // A different code shows that resetPairing requested a fresh one.
        check(code() != first)
    }

    @Test
    fun pinLeavesKioskModeAndClosesPusher() {
        val scenario = launch()
        runUntil { shows("YOUR PAIRING CODE") && Backend.channels.isNotEmpty() }
        // The device's own PIN replaces the default 1234.
        scenario.onActivity { it.getSharedPreferences("kiosk", 0).edit().putString("exit_pin", "2468").commit() }
        for ((pin, toast) in listOf("1234" to "Incorrect PIN", "2468" to "Kiosk mode disabled")) {
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The back press opens the PIN dialog; the PIN goes into the EditText placed in its
            // custom view.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(pin)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // A wrong PIN shows a toast and keeps the activity open; the device's own PIN finishes
            // it.
            check(ShadowToast.getTextOfLatestToast() == toast)
            scenario.onActivity { check(it.isFinishing == (pin == "2468")) }
        }
        // Robolectric, as the host, destroys the finished activity when the scenario closes.
        scenario.close()
        // Backend drops a socket from channels when it closes, so an empty map shows that the app
        // closed its Pusher connection.
        runUntil { Backend.channels.isEmpty() }
    }
}
