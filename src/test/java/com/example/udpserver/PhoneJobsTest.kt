/*
 * Robolectric tests of the work MainActivity does beside the readings: GPS fixes and provider
 * toasts, the location permission request, the vibration and sound settings, the menu dialogs, the
 * exit confirmation and what destroy releases. Each test launches the activity itself through
 * launch(), so it can set permissions and the GPS provider first, and stop destroys the activity
 * unless the test already has. Dialogs are read through the latest ShadowDialog, and tap waits for
 * a dialog to close before the test goes on.
 */
package com.example.udpserver

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.widget.Button
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import java.net.DatagramSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the application's current LocationManager.
     */
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private fun start() { controller = launch() }
    private fun menuItem(item: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(item)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Waiting until the dialog is hidden makes sure its button handler has run before the next
     * assertion.
     */
    private fun tap(which: Int) { dialog().getButton(which).performClick(); waitFor { !dialog().isShowing } }

    /**
     * Skips an activity that the test has already destroyed itself.
     */
    @After fun stop() { if (!activity.isDestroyed) controller.destroy() }

    @Test
    fun gpsFixRebuildsTheTableAndProviderChangesShowToasts() {
        // The permission is granted before launch, so location updates start during setup without
        // a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        start()
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.137154; longitude = 11.576124; altitude = 519.455; accuracy = 4.125f; time = 1797370664000L
        })
        waitFor { activity.findViewById<TableLayout>(R.id.gpsTable).childCount == 5 }
        // Altitude and accuracy are shown with two decimals and a unit, 519.455 as 519.46 and
        // 4.125 as 4.13, and the fix time is shown in UTC.
        assertEquals(listOf("Latitude: 48.137154", "Longitude: 11.576124", "Altitude: 519.46 m", "Accuracy: 4.13 m",
            "UTC Time: 2026-12-15 21:37:44"), activity.rows(R.id.gpsTable))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Turning the provider off and then on again shows a toast each time while the activity
        // stays up.
        waitFor { ShadowToast.getTextOfLatestToast() == "GPS disabled" }
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        waitFor { ShadowToast.getTextOfLatestToast() == "GPS enabled" }
    }

    @Test
    fun withoutPermissionStartAsksForItAndStartsUpdatesOnceGranted() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        start()
        val request = shadowOf(activity).lastRequestedPermission
        // Fine and coarse location are requested together under request code 101.
        assertEquals(101, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions)
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER))
        // This only runs the looper, so the fix has been delivered if it was going to be; without
        // the permission the table stays empty.
        waitFor { true }
        assertEquals(0, activity.findViewById<TableLayout>(R.id.gpsTable).childCount)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Robolectric records permission requests but does not answer them, so the result is
        // handed to the activity here.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER))
        waitFor { activity.findViewById<TableLayout>(R.id.gpsTable).childCount == 5 }
    }

    @Test
    fun feedbackSettingsAreSavedRestoredAndUsedOnEachWrittenEntry() {
        start()
        activity.choose(R.id.action_vibration)
        activity.choose(R.id.action_peep)
        // Destroying the activity and launching it again shows that both checked settings outlive
        // the activity instance.
        controller.destroy()
        start()
        assertTrue(menuItem(R.id.action_vibration).isChecked)
        assertTrue(menuItem(R.id.action_peep).isChecked)
        // The phone has a notification sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
            ShadowMediaPlayer.MediaInfo(300, 0))
        // Collects every MediaPlayer created from here on, so single() below also checks that
        // exactly one player was made for the entry.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // A reading must be shown before the press, because a press with no data only shows a
        // toast.
        send(reading(), { activity.rows(R.id.udpTable)[0] == "Frequency: 98.5 MHz" })
        activity.findViewById<Button>(R.id.logToggleButton).performClick()
        // With both settings on, a written entry vibrates for 200 ms and starts the notification
        // sound.
        assertEquals(200L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // Choosing a checked item again unchecks it.
        activity.choose(R.id.action_vibration)
        assertFalse(menuItem(R.id.action_vibration).isChecked)
    }

    @Test
    fun tutorialAndAboutOpenTheirDialogs() {
        start()
        for ((item, title) in listOf(R.id.action_tutorial to "Tutorial", R.id.action_about to "About")) {
            activity.choose(item)
            waitFor { dialog().isShowing }
            // The title is read from AppCompat's alertTitle view, because the dialog is an
            // androidx AlertDialog.
            assertEquals(title, dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            tap(DialogInterface.BUTTON_POSITIVE)
        }
    }

    @Test
    fun exitAsksNoKeepsTheAppYesWritesThePendingReadingAndFinishes() {
        start()
        // A long press puts the log in auto mode, so the reading sent next is held back instead of
        // written.
        activity.findViewById<Button>(R.id.logToggleButton).performLongClick()
        send(reading(), { activity.rows(R.id.udpTable)[0] == "Frequency: 98.5 MHz" })
        activity.choose(R.id.action_close)
        assertEquals("Do you really want to close the application?",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        tap(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        // Answering No writes nothing and keeps the held reading pending.
        assertEquals(emptyList<String>(), logLines())
        activity.choose(R.id.action_close)
        tap(DialogInterface.BUTTON_POSITIVE)
        // Confirming the exit writes the held reading, and column 13 holds its PI code with a 0x
        // prefix.
        assertEquals(listOf("0xD3C2"), logLines().map { it.split(",")[13] })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyFreesThePortAndEndsAddressRefreshAndGpsUpdates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        controller.destroy()
        // Binding the port again throws if the destroyed activity still holds it, so this line
        // checks that the socket was released.
        DatagramSocket(9100).close()
        // No GPS location request may stay registered after destroy.
        assertEquals(emptyList<Any>(), gps.getLocationRequests(LocationManager.GPS_PROVIDER))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // After two seconds of looper time nothing is left scheduled, so no repeating task such as
        // the address refresh posts itself again.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
