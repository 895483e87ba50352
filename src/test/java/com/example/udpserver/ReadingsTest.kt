/*
 * Robolectric tests of how MainActivity turns tuner datagrams into its table and into CSV log
 * lines. In manual mode a short press writes the latest reading; a long press toggles auto mode,
 * which writes entries when the frequency changes and when auto mode ends. Each test gets a fresh
 * activity from launch() in start, destroys it in stop, sends readings through send and waits on
 * what the table or a toast shows. Log lines from logFiles are split on commas and checked by
 * fixed columns: 5 for the signal, 7 for the time, 13 for the PI code and 20 for the programme
 * type.
 */
package com.example.udpserver

import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.widget.Button
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReadingsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val button get() = activity.findViewById<Button>(R.id.logToggleButton)
    /**
     * Returns a condition for send: the fifth row, at index 4, holds the reading's date and time
     * once it is shown.
     */
    private fun dateTimeShown(value: String) = { activity.rows(R.id.udpTable)[4] == "DateTime: $value" }
    /**
     * Matches only the start of the latest toast, and gives false rather than failing when no
     * toast has been shown yet.
     */
    private fun toastShown(prefix: String) = { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }
    /** A logged line without its Unix time (column 1). */
    private fun String.withoutTime() = replaceFirst(Regex("^30,\\d+,"), "30,T,")

    @Before fun start() { controller = launch() }
    @After fun stop() { controller.destroy() }

    @Test
    fun readingFillsTheTable() {
        // The tuner's day-month-year date is shown reordered as year-month-day, followed by the
        // time.
        send(reading(), dateTimeShown("2026-12-15 21:40:01"))
        assertEquals(listOf("Frequency: 98.5 MHz", "PI-Code: D3C2", "Signal: 45 dBf", "PS-Info: RADIO 1",
            "DateTime: 2026-12-15 21:40:01"), activity.rows(R.id.udpTable))
    }

    @Test
    fun shortPressWritesTheLatestReadingAsOneCsvLine() {
        send(reading(), dateTimeShown("2026-12-15 21:40:01"))
        button.performClick()
        // Right after a press the button confirms with LOG OK, and after 300 ms of looper time it
        // returns to MAN LOG.
        assertEquals("LOG\nOK", button.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("MAN\nLOG", button.text.toString())
        val (name, lines) = logFiles().entries.single()
        // The file name starts with a date and a six-digit time stamp and ends in _fm_rds.csv.
        assertTrue(name, Regex("^\\d{4}-\\d\\d-\\d\\dT\\d{6}_fm_rds\\.csv").containsMatchIn(name))
        // A frequency of 98.5 MHz is logged as 98500000, and 45 dBf as 34.125 in both signal
        // columns; PTY 10 gives "Pop Music" with the hex code "0A", and the text fields from the
        // datagram appear quoted.
        assertEquals(listOf("30,T,freq,98500000,1,34.125,34.125,2026-12-15T21:40:01 Z,,,,,,0xD3C2,1,\"RADIO 1\"," +
            "1,0,1,0,\"Pop Music\",\"0A\",1,0,,,\"allps:\",\"\",,\"E0\",\"\",\"AF1\",\"Hits all day\",\"0\",\"EON1\",\"RTP1\","),
            lines.map { it.withoutTime() })
    }

    @Test
    fun entryFailsWithoutVibrationWhileTheLogFileCannotBeCreatedAndTheNextOneCreatesIt() {
        val vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))
        activity.choose(R.id.action_vibration)
        send(reading(), dateTimeShown("2026-12-15 21:40:01"))
        // The MediaStore provider is kept so that it can be put back after the failure.
        val media = ShadowContentResolver.getProvider(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        // Registering null for the MediaStore authority makes creating the log file fail.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null)
        button.performClick()
        assertEquals("Error writing to log file: Log file is not open.", ShadowToast.getTextOfLatestToast())
        // The failed entry gives no vibration, even though vibration is switched on.
        assertEquals(0L, vibrator.milliseconds)
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media)
        button.performClick()
        assertEquals(200L, vibrator.milliseconds)
        // The second press creates the file and writes exactly one line, so nothing from the
        // failed entry was kept.
        assertEquals(1, logLines().size)
    }

    @Test
    fun autoModeWritesOnFrequencyChangeAndWhenTurnedOff() {
        button.performLongClick()
        // A long press switches to auto mode, which the button shows as AUTO LOG.
        assertEquals("AUTO\nLOG", button.text.toString())
        send(reading(time = "21:40:01"), dateTimeShown("2026-12-15 21:40:01"))
        send(reading(time = "21:40:02", signal = "50 dBf"), dateTimeShown("2026-12-15 21:40:02"))
        // A new signal level on the same frequency replaces the held reading without writing it.
        assertEquals(emptyList<String>(), logLines())
        send(reading(time = "21:40:03", freq = "101.2", pi = "D5A1"), dateTimeShown("2026-12-15 21:40:03"))
        // The change to 101.2 writes the reading held before it, the one at 21:40:02, and holds
        // the new reading.
        assertEquals(listOf("2026-12-15T21:40:02 Z"), logLines().map { it.split(",")[7] })
        button.performClick()
        // In auto mode a short press only shows a toast and writes nothing.
        assertEquals("Auto-Log is active!", ShadowToast.getTextOfLatestToast())
        assertEquals(1, logLines().size)
        button.performLongClick()
        // Leaving auto mode writes the held reading, so the PI codes of both frequencies are
        // logged in order.
        assertEquals(listOf("0xD3C2", "0xD5A1"), logLines().map { it.split(",")[13] })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The button returns to manual mode after the 300 ms confirmation.
        assertEquals("MAN\nLOG", button.text.toString())
    }

    @Test
    fun dateFormsSignalUnitsAndPtyFallback() {
        // A month/day/year date with a 12-hour PM time is read as 21:40:03, and the out-of-range
        // PTY 40 is logged as "No PTY".
        send(reading(date = "12/15/2026", time = "09:40:03 PM", signal = "-70 dBm", pty = "40"),
            dateTimeShown("2026-12-15 21:40:03"))
        button.performClick()
        send(reading(time = "21:40:04", signal = "38 dBμV"), dateTimeShown("2026-12-15 21:40:04"))
        button.performClick()
        send(reading(time = "21:40:05", signal = "30"), dateTimeShown("2026-12-15 21:40:05"))
        button.performClick()
        val columns = logLines().map { it.split(",") }
        // Column 5 holds the signal level: -70 dBm becomes 38.75, 38 dBμV stays 38.0, and a bare
        // 30 is taken as 30.0.
        assertEquals(listOf("38.75", "38.0", "30.0"), columns.map { it[5] })
        assertEquals("2026-12-15T21:40:03 Z", columns[0][7])
        // Only the first two entries are checked; PTY 10 in the second reading gives Pop Music
        // again.
        assertEquals(listOf("\"No PTY\"", "\"Pop Music\""), columns.take(2).map { it[20] })
    }

    @Test
    fun autoModeNeverBuffersAnEmptyOrZeroPi() {
        button.performLongClick()
        send(reading(time = "21:40:01", pi = "0000"), dateTimeShown("2026-12-15 21:40:01"))
        send(reading(time = "21:40:02", freq = "101.2", pi = ""), dateTimeShown("2026-12-15 21:40:02"))
        send(reading(time = "21:40:03", freq = "104.1", pi = "0000"), dateTimeShown("2026-12-15 21:40:03"))
        button.performLongClick()
        // A PI of 0000 or an empty PI is never held, so neither the frequency changes nor the end
        // of auto mode create a log file.
        assertEquals(emptyMap<String, List<String>>(), logFiles())
    }

    @Test
    fun badInputShowsItsToastAndLeavesTheTable() {
        button.performClick()
        // A short press before any reading only shows a toast.
        assertEquals("No UDP data available!", ShadowToast.getTextOfLatestToast())
        send(reading(), dateTimeShown("2026-12-15 21:40:01"))
        val shown = activity.rows(R.id.udpTable)
        // A datagram with too few fields is quoted in full in the toast and leaves the screen
        // unchanged.
        send("15-12-2026,21:40:02,,,101.2,D5A1", toastShown("Invalid UDP data received: 15-12-2026,21:40:02,,,101.2,D5A1"))
        assertEquals(shown, activity.rows(R.id.udpTable))
        // A date in a form the app does not read fails during processing, and the toast starts
        // with the error prefix while the table keeps the earlier reading.
        send(reading(date = "31.12.2026", freq = "101.2"), toastShown("Error processing UDP data: "))
        assertEquals(shown, activity.rows(R.id.udpTable))
        // Neither the bad datagrams nor the early press wrote anything.
        assertEquals(emptyMap<String, List<String>>(), logFiles())
    }
}
