package com.example.udpserver

import android.content.Intent
import android.os.Looper
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity from the launcher intent that the manifest declares, and waits for its UDP listener. */
fun launch(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    waitFor { controller.get().findViewById<TableLayout>(R.id.udpTable).childCount == 5 }
    return controller
}

/** Runs the main looper until the condition holds, for at most five seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** The text of each row of a table, its cells joined by a space. */
fun rows(table: TableLayout): List<String> = (0 until table.childCount).map { i ->
    val row = table.getChildAt(i) as TableRow
    (0 until row.childCount).joinToString(" ") { (row.getChildAt(it) as TextView).text }
}
