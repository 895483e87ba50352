/*
 * Launches MainActivity once and checks its starting screen: the menu titles in order, the log
 * button in manual mode, the five reading rows with empty values and the WLAN address line, and
 * then destroys the activity.
 */
package com.example.udpserver

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsMenuButtonTablesAndAddress() {
        val controller = launch()
        val activity = controller.get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(listOf("Vibration", "Sound", "Tutorial", "About", "Exit"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // MAN and LOG are the two lines of a single button text.
        assertEquals("MAN\nLOG", activity.findViewById<Button>(R.id.logToggleButton).text.toString())
        assertEquals(listOf("Frequency: ", "PI-Code: ", "Signal: ", "PS-Info: ", "DateTime: "),
            activity.rows(R.id.udpTable))
        // No wlan0 or swlan0 on the test machine.
        assertEquals("WLAN IP: Not available", activity.findViewById<TextView>(R.id.ipTextView).text.toString())
        controller.destroy()
    }
}
