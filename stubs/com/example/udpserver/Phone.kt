// Phone stand-in, not part of the app: hosts MainActivity in Robolectric as a phone would, runs its main
// looper on real time, and takes what a user does on the phone as typed commands (README, "Start").
// Started by `mvn -q -B test-compile exec:exec@phone`; it is no test and the test run leaves it out. It
// shares the tests' helpers in src/test (launch, rows, logFiles).
package com.example.udpserver

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Drives MainActivity under Robolectric as an interactive console. A daemon thread feeds stdin
 * lines into a queue, ending with "quit". The main loop polls that queue every 50 ms and advances
 * the main looper by the real time elapsed since the last pass. It runs each line as one command
 * and reprints the screen text only when it changes. The loop stops on quit, at the end of input,
 * or once the activity is finishing.
 */
@RunWith(RobolectricTestRunner::class)
class Phone {
    private val app = RuntimeEnvironment.getApplication()
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Test
    fun run() {
        // The phone's notification sound, which the Sound setting plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
            ShadowMediaPlayer.MediaInfo(300, 0))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(input::put); input.put("quit") }
        open()
        println(HELP)
        var shown = ""
        var clock = System.nanoTime()
        while (true) {
            val line = input.poll(50, TimeUnit.MILLISECONDS)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
            clock = now
            if (line != null) {
                if (line.trim() == "quit") break
                runCatching { command(line.trim()) }.onFailure { println("? ${it.message ?: it}") }
                shadowOf(Looper.getMainLooper()).idle()
                shown = ""
            }
            val screen = screen()
            if (screen != shown) println(screen).also { shown = screen }
            if (activity.isFinishing) break
        }
        println("The app has finished.")
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    private fun open() { controller = launch() }

    private fun command(line: String) {
        val words = line.split(Regex("\\s+"), limit = 2)
        val rest = words.getOrElse(1) { "" }
        val button = activity.findViewById<Button>(R.id.logToggleButton)
        when (words[0]) {
            "press" -> button.performClick()
            "hold" -> button.performLongClick()
            "menu" -> {
                val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
                activity.choose((0 until menu.size()).map(menu::getItem).first { it.title.toString() == rest }.itemId)
            }
            "tap" -> dialog()!!.let { d -> buttons(d).first { it.text.toString() == rest }.performClick() }
            "allow" -> {
                val request = shadowOf(activity).lastRequestedPermission ?: error("no permission request")
                // Unlike a real phone, where the system dialog delivers the user's answer, "allow"
                // grants every permission of the last request at once and calls
                // onRequestPermissionsResult itself.
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            "reopen" -> { controller.pause().stop().destroy(); open() }
            "gps" -> when (rest) {
                "off" -> gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
                "on" -> gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                else -> {
                    val (lat, lon, alt, acc) = rest.split(Regex("\\s+")).map(String::toDouble)
                    gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                        latitude = lat; longitude = lon; altitude = alt; accuracy = acc.toFloat()
                        time = System.currentTimeMillis()
                    })
                }
            }
            "files" -> files()
            else -> println(HELP)
        }
    }

    /** The log files in Downloads/logs, read back through the ContentResolver as a file manager would. */
    private fun files() {
        val files = logFiles()
        if (files.isEmpty()) println("(no log files)")
        for ((name, lines) in files) println("--- Download/logs/$name\n" + lines.joinToString("\n"))
    }

    private fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun buttons(d: AlertDialog) =
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .mapNotNull { d.getButton(it) }.filter { it.text.isNotEmpty() }

    private fun screen(): String = buildString {
        val a = activity
        appendLine("================ screen ================")
        appendLine(a.findViewById<TextView>(R.id.ipTextView).text)
        for (table in listOf(R.id.udpTable, R.id.gpsTable)) a.rows(table).forEach(::appendLine)
        val b = a.findViewById<Button>(R.id.logToggleButton)
        val colour = mapOf(R.color.myRed to "red", R.color.myGreen to "green", R.color.myYellow to "yellow")
            .entries.firstOrNull { a.getColor(it.key) == b.backgroundTintList?.defaultColor }?.value
        appendLine("Button: [${b.text.toString().replace('\n', ' ')}] ($colour)")
        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
        appendLine("Menu: " + (0 until menu.size()).map(menu::getItem).joinToString("  ") {
            (if (it.isCheckable) if (it.isChecked) "[x] " else "[ ] " else "") + it.title
        })
        ShadowToast.getTextOfLatestToast()?.let { appendLine("Toast: $it") }
        if (shadowOf(a).lastRequestedPermission != null &&
            a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            appendLine("Permission request: location (answer with 'allow')")
        }
        dialog()?.let { d ->
            appendLine("Dialog: ${d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text ?: ""}")
            d.findViewById<TextView>(android.R.id.message)?.text?.let { appendLine(it) }
            appendLine("Buttons: " + buttons(d).joinToString("  ") { "[${it.text}]" })
        }
    }

    private companion object {
        const val HELP = """Commands: press | hold | menu <title> | tap <dialog button> | allow | reopen |
  gps <lat> <lon> <alt> <accuracy> | gps off | gps on | files | quit"""
    }
}
