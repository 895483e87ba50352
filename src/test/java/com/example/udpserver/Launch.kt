/*
 * Shared helpers that the tests use to drive MainActivity under Robolectric. launch starts the
 * activity and waits until its UDP table is built, and send puts a tuner reading on the loopback
 * port and waits for a result. rows and choose read the screen and act on it, and logFiles reads
 * back through MediaStore what the app wrote to Downloads/logs. Every helper that waits goes
 * through waitFor, so each caller's condition is checked only after the work posted to the main
 * looper has run.
 */
package com.example.udpserver

import android.content.ContentUris
import android.os.Looper
import android.provider.MediaStore
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity from the launcher intent that the manifest declares, and waits for its UDP listener. */
fun launch(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    // The !! makes the launch fail at once if the manifest declares no launcher activity for the
    // package.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // setup() takes the activity through create, start, post-create, resume and visible before it
    // returns.
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // Five rows is the table's built state, and the tests index it as Frequency, PI-Code, Signal,
    // PS-Info and DateTime.
    waitFor { controller.get().findViewById<TableLayout>(R.id.udpTable).childCount == 5 }
    return controller
}

/** Runs the main looper until the condition holds, for at most five seconds. */
fun waitFor(condition: () -> Boolean) {
    // The deadline is fixed at the first call, so a condition that never holds fails with "timed
    // out" after about five seconds, however often it was polled.
    val end = System.currentTimeMillis() + 5000
    while (true) {
        // Every task already due on the main looper runs before the check, so even a condition
        // that is true at once still flushes the looper; waitFor { true } relies on this.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        // The short sleep lets other threads move on before the next poll.
        Thread.sleep(20)
    }
}

/** A reading in the tuner's format. */
fun reading(date: String = "15-12-2026", time: String = "21:40:01", freq: String = "98.5", pi: String = "D3C2",
            signal: String = "45 dBf", pty: String = "10") =
    "$date,$time,,,$freq,$pi,$signal,1,0,1,0,$pty,E0,,RADIO 1,Hits all day,AF1,EON1,RTP1"

/** Sends one datagram to port 9100 as the tuner does, then runs the main looper until [until] holds. */
fun send(datagram: String, until: () -> Boolean) {
    val bytes = datagram.toByteArray()
    // The sending socket has no fixed local port, and use closes it right after the single send;
    // the app must be listening on loopback port 9100.
    DatagramSocket().use { it.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), 9100)) }
    waitFor(until)
}

/** The text of each row of a table, its cells joined by a space. */
fun MainActivity.rows(table: Int): List<String> = findViewById<TableLayout>(table).let { t ->
    (0 until t.childCount).map { i ->
        val row = t.getChildAt(i) as TableRow
        (0 until row.childCount).joinToString(" ") { (row.getChildAt(it) as TextView).text }
    }
}

/** Chooses a menu item as a tap on it in the toolbar's menu does. */
fun MainActivity.choose(item: Int) = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)

/** Each log file in Downloads/logs by its name, with its lines, read back through the ContentResolver. */
fun logFiles(): Map<String, List<String>> {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    val files = mutableMapOf<String, List<String>>()
    resolver.query(uri, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME),
        "${MediaStore.Downloads.RELATIVE_PATH} LIKE ?", arrayOf("Download/logs%"), null)!!.use {
        while (it.moveToNext()) {
            // Files are keyed by display name, so of two files with the same name only the one
            // read last is kept; empty lines, such as the one after a final newline, are dropped.
            files[it.getString(1)] = resolver.openInputStream(ContentUris.withAppendedId(uri, it.getLong(0)))!!
                .use { s -> s.readBytes().toString(Charsets.UTF_8).lines().filter(String::isNotEmpty) }
        }
    }
    return files
}

/**
 * All lines of all files in one list, file after file in the order of the query.
 */
fun logLines() = logFiles().values.flatten()
