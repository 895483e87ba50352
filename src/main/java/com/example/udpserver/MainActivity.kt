/*
 * Receives comma-separated datagrams on UDP port 9100, shows selected fields in a table, keeps the
 * latest GPS fix, and appends CSV lines to a log file under Downloads/logs. A coroutine on the IO
 * dispatcher blocks on the socket, stores each raw text in lastUdpData, then switches to the main
 * thread to parse it and fill the table. A short tap writes lastUdpData at once. In auto mode, the
 * newest packet with a usable PI code is held in bufferedData and written when the frequency
 * string changes. writeToLogFile combines the packet fields with the GPS fields written by
 * updateGpsData, and opens the log file on first use: a MediaStore stream from Android 10, a
 * FileWriter below. onDestroy stops the listener, the IP refresh and the GPS updates, and closes
 * whichever log handle is open.
 */
package com.example.udpserver

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileWriter
import java.io.OutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Enumeration
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// MainActivity: Main activity of the app, handles UDP, GPS, and logging
class MainActivity : AppCompatActivity() {

    // Track whether auto-logging is active
    private var autoLogging = false

    // Buffered data for auto-logging (written when the frequency changes)
    private var bufferedData: String? = null
    /**
     * Set together with bufferedData when a packet with a usable PI code arrives, and cleared
     * together with it on flush.
     */
    private var bufferedFrequency: String? = null

    // SharedPreferences for storing user preferences
    private lateinit var sharedPreferences: SharedPreferences

    // Location manager and location listener for GPS data
    private lateinit var locationManager: LocationManager
    /**
     * Assigned in onCreate before requestLocationUpdates reads it; reading this lateinit field
     * before that point throws.
     */
    private lateinit var locationListener: LocationListener

    // Flags for tracking received UDP data
    private var udpReceived = false
    /**
     * The next three fields are written by the listener. lastFrequency starts null, so the first
     * parsed packet always counts as a frequency change. lastUdpData is stored before the field
     * count is checked, so it can hold a packet the table rejected.
     */
    private var lastPiCode: String? = null
    private var lastFrequency: String? = null
    private var lastUdpData: String? = null

    // Handler to update the IP address at regular intervals
    private val handler = Handler(Looper.getMainLooper())

    // Control flag for the UDP listener
    private var isListening = true

    // Coroutine Job for the UDP listener
    private var udpListenerJob: Job? = null

    // Socket used by the UDP listener
    private var udpSocket: DatagramSocket? = null

    // Current GPS data
    private var currentLatitude: Double? = null
    /**
     * Null until the first fix; writeToLogFile writes empty CSV fields while they are null.
     */
    private var currentLongitude: Double? = null
    private var currentAltitude: Double? = null
    /**
     * UTC text of the fix time in "yyyy-MM-dd HH:mm:ss"; writeToLogFile turns it into ISO form
     * with a T and a trailing Z.
     */
    private var gpsDateTime: String? = null

    // Log file management
    private var fileWriterLegacy: FileWriter? = null
    /**
     * Non-null only after createLogFileScoped opened a stream. writeToLogFile checks this and
     * fileWriterLegacy together to decide whether a new file must be created.
     */
    private var logFileOutputStream: OutputStream? = null
    private var logFileLegacy: File? = null
    /**
     * Set just before createLogFileIfNeeded, which reads it with !!.
     */
    private var currentLogFileName: String? = null
    /**
     * Row of the file in the MediaStore Downloads collection; used to open the stream and to clear
     * IS_PENDING.
     */
    private var logFileUri: Uri? = null

    // Preference keys for saved settings
    private val PREFS_NAME = "com.example.udpserver.PREFERENCES"
    /**
     * Both keys live in the PREFS_NAME file; onCreate reads them and the menu toggles write them.
     */
    private val KEY_VIBRATION = "vibrationEnabled"
    private val KEY_PEEP = "peepSoundEnabled"

    // Feedback options (disabled by default)
    private var vibrationEnabled = false
    /**
     * Read after each log write that did not throw, to decide on vibration and sound.
     */
    private var peepSoundEnabled = false

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Flags are loaded here, before the options menu is built, because onCreateOptionsMenu
        // copies them into the checkmarks.
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        vibrationEnabled = sharedPreferences.getBoolean(KEY_VIBRATION, false)
        peepSoundEnabled = sharedPreferences.getBoolean(KEY_PEEP, false)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Both views are looked up once and captured by the refresh runnable and the listener.
        val ipTextView: TextView = findViewById(R.id.ipTextView)
        val udpTable: TableLayout = findViewById(R.id.udpTable)

        // The address is shown at once, then the runnable posts itself again every 1000 ms, so it
        // runs until onDestroy removes all handler callbacks. Each run reads the network
        // interfaces on the main thread.
        updateLocalIpAddress(ipTextView)
        handler.postDelayed(object : Runnable {
            override fun run() {
                updateLocalIpAddress(ipTextView)
                handler.postDelayed(this, 1000)
            }
        }, 1000)

        // The permission request is asynchronous; the listener below starts without waiting for
        // its result.
        requestStoragePermissions()
        // Port 9100 is fixed; the table rows are built inside the listener once the socket is
        // bound.
        startUdpListener(9100, udpTable)

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Fixes go to updateGpsData; the two provider callbacks only show a toast.
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                updateGpsData(location)
            }
            // Show a message when GPS is enabled/disabled
            override fun onProviderEnabled(provider: String) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "GPS enabled", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onProviderDisabled(provider: String) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "GPS disabled", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Must follow the listener assignment above, since this may register locationListener at
        // once.
        requestLocationUpdates()

        // Button logic: short click for manual log, long press for auto mode
        val logToggleButton: Button = findViewById(R.id.logToggleButton)

        // Starting look: green "MAN LOG".
        setManMode(logToggleButton)

        // Handle button click logic
        logToggleButton.setOnClickListener {
            // In manual mode a tap flashes the button for 300 ms and writes the last received
            // packet; in auto mode the tap writes nothing and only shows a toast.
            if (!autoLogging) {
                blinkButtonRed(logToggleButton) {
                    setManMode(logToggleButton)
                }
                writeManualLogEntry()
            } else {
                Toast.makeText(this, "Auto-Log is active!", Toast.LENGTH_SHORT).show()
            }
        }

        // Handle long-click for toggling auto-log
        logToggleButton.setOnLongClickListener {
            // Turning auto mode off first writes any pending buffered packet so it is not left in
            // memory. Returning true consumes the long press, so the click listener does not also
            // fire.
            autoLogging = !autoLogging
            if (autoLogging) {
                setAutoMode(logToggleButton)
            } else {
                flushBufferedDataIfNeeded(logToggleButton)
                setManMode(logToggleButton)
            }
            true
        }
    }

    // Helper function for generating log file name
    private fun generateLogFileName(): String {
        // Local time of the device with second resolution, so each new log file name is distinct
        // per second.
        val currentDateTime = SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault()).format(Date())
        return "${currentDateTime}_fm_rds.csv"
    }

    // Listen for UDP packets on the specified port and continuously process incoming data
    private fun startUdpListener(port: Int, udpTable: TableLayout) {
        // Runs on the IO dispatcher inside lifecycleScope. The unbound DatagramSocket(null)
        // constructor is used because SO_REUSEADDR only takes effect when set before bind.
        udpListenerJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                udpSocket = DatagramSocket(null).apply {
                    reuseAddress = true
                    bind(InetSocketAddress(port))
                }

                // One 1024-byte buffer and packet are reused for every receive; longer datagrams
                // are cut to the buffer size.
                val buffer = ByteArray(1024)
                val packet = DatagramPacket(buffer, buffer.size)

                // Header rows are built once here; the update loop below finds value cells by row
                // index, so its list of values must keep the same order.
                withContext(Dispatchers.Main) {
                    // Initialize table with labels
                    udpTable.removeAllViews()
                    val headers = listOf("Frequency", "PI-Code", "Signal", "PS-Info", "DateTime")
                    for (header in headers) {
                        val row = TableRow(this@MainActivity)
                        // Column 0 is the label and column 1 the value cell that the loop below
                        // overwrites.
                        row.addView(createCell("$header:"))
                        row.addView(createCell(""))
                        udpTable.addView(row)
                    }
                }

                // Continuously listen for incoming UDP packets
                while (isActive && isListening) {
                    try {
                        // Blocks the IO thread until a datagram arrives. Cancelling the job does
                        // not interrupt this call; closing the socket in onDestroy does, by
                        // throwing SocketException.
                        udpSocket?.receive(packet)
                        // Only packet.length bytes are decoded, so leftovers of an earlier longer
                        // packet in the buffer are ignored.
                        val receivedData = String(packet.data, 0, packet.length, Charsets.UTF_8).trim()
                        lastUdpData = receivedData
                        udpReceived = true

                        // withContext suspends the loop until this block finishes, so parsing and
                        // table updates for one packet complete before the next receive.
                        withContext(Dispatchers.Main) {
                            try {
                                // Fields are split on every comma: 0 date, 1 time, 4 frequency in
                                // MHz, 5 PI code, 6 signal, 14 PS. With the 7-field minimum,
                                // fields 4 to 6 are always present here; PS stays blank below 15
                                // fields.
                                val dataParts = receivedData.split(",")
                                if (dataParts.size >= 7) {
                                    val originalDate = dataParts[0].trim()
                                    val originalTime = dataParts[1].trim()
                                    // Throws when the date or time cannot be parsed; the inner
                                    // catch then shows a toast and the whole packet is skipped,
                                    // including the lastFrequency update.
                                    val combinedDateTime = parseIncomingDateTime(originalDate, originalTime)

                                    val frequency = if (dataParts.size > 4) dataParts[4].trim() else ""
                                    val piInfo = if (dataParts.size > 5) dataParts[5].trim() else ""
                                    val signal = if (dataParts.size > 6) dataParts[6].trim() else ""
                                    val psInfo = if (dataParts.size > 14) dataParts[14].trim() else ""

                                    // For example "98.5" is shown as "98.5 MHz"; an empty
                                    // frequency leaves the cell blank.
                                    val freqDisplay = if (frequency.isNotEmpty()) "$frequency MHz" else ""
                                    val relevantData = listOf(freqDisplay, piInfo, signal, psInfo, combinedDateTime)

                                    // Update the UI with the new data
                                    for (i in relevantData.indices) {
                                        // The as? casts give null for a missing row or cell, so
                                        // that index is skipped.
                                        val row = udpTable.getChildAt(i) as? TableRow
                                        val valueCell = row?.getChildAt(1) as? TextView
                                        valueCell?.text = relevantData[i]
                                    }

                                    // On frequency change, write buffered data if needed
                                    if (autoLogging) {
                                        // Compared as raw text, so "98.5" and "98.50" count as
                                        // different frequencies.
                                        val freqChanged = frequency != lastFrequency
                                        // An empty PI or the exact string "0000" is not buffered.
                                        val piIsValid = piInfo.isNotEmpty() && piInfo != "0000"

                                        // The flush runs before the new packet is buffered, so
                                        // what is written is the last usable packet of the
                                        // previous frequency. Example: packets at 98.5 fill the
                                        // buffer; the first 101.1 packet writes the 98.5 one, then
                                        // buffers itself if its PI is usable.
                                        if (freqChanged) {
                                            val logToggleButton: Button = findViewById(R.id.logToggleButton)
                                            flushBufferedDataIfNeeded(logToggleButton)
                                        }

                                        // Each usable packet replaces the previous one, so only
                                        // the newest per frequency is logged.
                                        if (piIsValid) {
                                            bufferedData = receivedData
                                            bufferedFrequency = frequency
                                        }
                                    }

                                    // Updated in manual mode too, so switching auto mode on
                                    // mid-station does not count as a change.
                                    lastFrequency = frequency
                                    lastPiCode = piInfo
                                } else {
                                    // Packets with fewer than 7 fields leave the table and the
                                    // last-value fields untouched.
                                    Toast.makeText(this@MainActivity, "Invalid UDP data received: $receivedData", Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(this@MainActivity, "Error processing UDP data: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    } catch (e: SocketException) {
                        // After onDestroy cancels the job and closes the socket, isActive is false
                        // and no toast is shown; either way the loop ends.
                        if (isActive) {
                            e.printStackTrace()
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@MainActivity, "Socket error: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                        break
                    } catch (e: Exception) {
                        // Other receive errors show a toast and the loop keeps listening.
                        e.printStackTrace()
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MainActivity, "Error in UDP listener: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached when creating or binding the socket fails, for example when the port is
                // already bound without address reuse.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Error in UDP listener: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs on every exit path, so the socket is released even when binding or the loop
                // fails.
                udpSocket?.close()
                udpSocket = null
                Log.d("MainActivity", "UDP socket closed")
            }
        }
    }

    // Write buffered data if available
    private fun flushBufferedDataIfNeeded(logToggleButton: Button) {
        // Does nothing when no packet is buffered.
        if (!bufferedData.isNullOrEmpty()) {
            // The buffer is cleared before writing, so a failed write drops that entry instead of
            // retrying it.
            val dataToWrite = bufferedData
            bufferedData = null
            bufferedFrequency = null

            // The blink ends after 300 ms, and the look is chosen from autoLogging at that moment,
            // so a flush caused by turning auto mode off ends in the manual look.
            runOnUiThread {
                blinkButtonRed(logToggleButton) {
                    if (autoLogging) {
                        setAutoMode(logToggleButton)
                    } else {
                        setManMode(logToggleButton)
                    }
                }
            }

            // The write runs on the calling thread; every shown caller is on the main thread.
            dataToWrite?.let { writeToLogFile(it) }
        }
    }

    // Parse the incoming date and time into "yyyy-MM-dd HH:mm:ss" (UTC)
    private fun parseIncomingDateTime(originalDate: String, originalTime: String): String {
        // A date with '/' is read month first as MM/dd/yyyy, any other as dd-MM-yyyy. A time
        // containing AM or PM in any case is read on a 12-hour clock, for example "01:05:09 PM"
        // becomes "13:05:09".
        val datePattern = if (originalDate.contains("/")) "MM/dd/yyyy" else "dd-MM-yyyy"
        val timePattern = if (originalTime.contains("AM", true) || originalTime.contains("PM", true)) {
            "hh:mm:ss a"
        } else {
            "HH:mm:ss"
        }

        val inputPattern = "$datePattern $timePattern"
        // Input and output both use UTC, so the text is only reformatted and never shifted between
        // zones. The 'a' marker is matched against the AM/PM strings of the default locale.
        val inputFormatter = SimpleDateFormat(inputPattern, Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val outputPattern = "yyyy-MM-dd HH:mm:ss"
        val outputFormatter = SimpleDateFormat(outputPattern, Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // parse throws ParseException for text it cannot read; that and the null case both reach
        // the caller's catch block.
        return inputFormatter.parse("$originalDate $originalTime")?.let {
            outputFormatter.format(it)
        } ?: throw Exception("Invalid date/time format.")
    }

    // Update any active UI elements with new GPS data
    private fun updateGpsData(location: Location) {
        currentLatitude = location.latitude
        currentLongitude = location.longitude

        // Rounded through the decimal text of the double, half up to two places: 123.456 gives
        // 123.46, and 123.455 also gives 123.46.
        currentAltitude = BigDecimal(location.altitude.toString())
            .setScale(2, RoundingMode.HALF_UP)
            .toDouble()

        // Accuracy is only shown, never logged; 4.2f becomes 4.2 and is shown as "4.2 m".
        val currentAccuracy = BigDecimal(location.accuracy.toString())
            .setScale(2, RoundingMode.HALF_UP)
            .toDouble()

        // The fix time in epoch milliseconds is formatted in UTC.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        gpsDateTime = dateFormat.format(Date(location.time))

        // The whole GPS table is cleared and rebuilt with five rows on each fix.
        runOnUiThread {
            val gpsTable: TableLayout = findViewById(R.id.gpsTable)
            gpsTable.removeAllViews()
            gpsTable.addView(createTableRow("Latitude", currentLatitude.toString()))
            gpsTable.addView(createTableRow("Longitude", currentLongitude.toString()))
            gpsTable.addView(createTableRow("Altitude", "$currentAltitude m"))
            gpsTable.addView(createTableRow("Accuracy", "$currentAccuracy m"))
            gpsTable.addView(createTableRow("UTC Time", gpsDateTime ?: ""))
        }
    }

    // Dynamically load the menu xml
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        // The checkmarks reflect the flags loaded from preferences in onCreate.
        menu?.findItem(R.id.action_vibration)?.isChecked = vibrationEnabled
        menu?.findItem(R.id.action_peep)?.isChecked = peepSoundEnabled

        return true
    }

    // Handle menu options (vibration, peep sound, tutorial, about, exit)
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_vibration -> {
                // The new state is the opposite of the current checkmark, and apply saves it to
                // disk asynchronously.
                vibrationEnabled = !item.isChecked
                item.isChecked = vibrationEnabled
                sharedPreferences.edit().putBoolean(KEY_VIBRATION, vibrationEnabled).apply()
                true
            }
            R.id.action_peep -> {
                // Same toggle and save as vibration, for the sound flag.
                peepSoundEnabled = !item.isChecked
                item.isChecked = peepSoundEnabled
                sharedPreferences.edit().putBoolean(KEY_PEEP, peepSoundEnabled).apply()
                true
            }

            // Tutorial/instruction dialog
            R.id.action_tutorial -> {
                showTutorialDialog()
                true
            }

            // About dialog
            R.id.action_about -> {
                showAboutDialog()
                true
            }

            R.id.action_close -> {
                showExitConfirmationDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Tutorial instructions for the user
    private fun showTutorialDialog() {
        val message = """
        Short instructions on how to use the application.
        
        1. TEF and smartphone must be on the same network.
        2. Press "MAN LOG" to manually log data.
        3. Long-press the button to enable AUTO logging.
        4. In AUTO mode, data is buffered and written when frequency changes.
        5. Log files are saved under Downloads/logs/.
        6. You can enable vibration and/or sound feedback.
        7. Use 'Exit' to close the app.
        
        Close this dialog to continue.
    """.trimIndent()

        // Closing only dismisses the dialog; no state changes.
        AlertDialog.Builder(this)
            .setTitle("Tutorial")
            .setMessage(message)
            .setPositiveButton("Close") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    // About dialog with version/compatibility info
    private fun showAboutDialog() {
        val aboutText = """
        TEF Logger App v.1.2
        by Example Author(2025)
        
        Only compatible with TEF firmware from v2.11.21
        
        Contact: contact@mail.example
        Discord: ExampleUser
        www.fmdx.org
        
        Feedback welcome!
    """.trimIndent()

        // Informational only; nothing is read from or written to app state.
        AlertDialog.Builder(this)
            .setTitle("About")
            .setMessage(aboutText)
            .setPositiveButton("Close") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    // Write a manual log entry (triggered by button click)
    private fun writeManualLogEntry() {
        // Uses the most recent raw packet, even one the table rejected; blank or missing data only
        // shows a toast.
        val data = lastUdpData
        if (data.isNullOrBlank()) {
            Toast.makeText(this, "No UDP data available!", Toast.LENGTH_SHORT).show()
            return
        }
        writeToLogFile(data)
    }

    // Write log entry to the CSV log file
    private fun writeToLogFile(receivedData: String) {
        // Any failure below is caught at the end, shown as a toast, and that entry is lost.
        try {
            // A file name is chosen, and the file created, while no log file is open, so a failed
            // creation is tried again on the next entry; once open, every later entry in this
            // activity instance goes to the same file.
            if (logFileOutputStream == null && fileWriterLegacy == null) {
                currentLogFileName = generateLogFileName()
                // When creation fails the handles stay null; the write below then throws "Log file
                // is not open." and the next entry tries again with a new name.
                createLogFileIfNeeded()
            }

            // trimEnd keeps a trailing newline or space out of the last field.
            val dataParts = receivedData.trimEnd().split(",")

            if (dataParts.size < 2) {
                throw Exception("Not enough data for date/time.")
            }

            val originalDate = dataParts[0].trim()
            val originalTime = dataParts[1].trim()
            // "13:05:09" with its date becomes "...T13:05:09"; " Z" is added after a space when
            // the line is built.
            val combinedDateTime = parseIncomingDateTime(originalDate, originalTime).replace(" ", "T")

            val frequency = if (dataParts.size > 4) {
                // The MHz text is multiplied by 1,000,000 and truncated to Int: "98.5" gives
                // 98500000. Non-numeric or missing text gives "0".
                dataParts[4].trim().toDoubleOrNull()?.times(1_000_000)?.toInt()?.toString() ?: "0"
            } else "0"

            val rawSignal = if (dataParts.size > 6) dataParts[6].trim() else ""
            // The unit picks the arithmetic: a dBf value has 10.875 subtracted, a dBm value has
            // 108.75 added, dBμV and bare numbers are kept. For example "30 dBf" gives 19.125 and
            // "-80 dBm" gives 28.75; unreadable text gives 0.0.
            val signalValue = when {
                rawSignal.contains("dBf", ignoreCase = true) ->
                    rawSignal.replace("dBf", "", ignoreCase = true).trim().toFloatOrNull()?.minus(10.875f) ?: 0.0f
                rawSignal.contains("dBm", ignoreCase = true) ->
                    rawSignal.replace("dBm", "", ignoreCase = true).trim().toFloatOrNull()?.plus(108.75f) ?: 0.0f
                rawSignal.contains("dBμV", ignoreCase = true) ->
                    rawSignal.replace("dBμV", "", ignoreCase = true).trim().toFloatOrNull() ?: 0.0f
                else -> rawSignal.trim().toFloatOrNull() ?: 0.0f
            }

            val latitude = currentLatitude?.toString() ?: ""
            val longitude = currentLongitude?.toString() ?: ""
            val gpsAltitude = currentAltitude?.toString() ?: ""
            // The literal "3" is written only when both coordinates are known, otherwise the field
            // is empty.
            val gpsAvailable = if (latitude.isNotEmpty() && longitude.isNotEmpty()) "3" else ""

            val gpsDateTimeStr = if (!gpsDateTime.isNullOrEmpty()) {
                // "yyyy-MM-dd HH:mm:ss" becomes the same text with T in the middle and Z appended
                // with no space.
                gpsDateTime!!.replace(" ", "T") + "Z"
            } else {
                ""
            }

            // PI text gets a "0x" prefix, for example "ABCD" becomes "0xABCD".
            val piInfo = if (dataParts.size > 5) "0x" + dataParts[5].trim() else ""
            // PS is wrapped in double quotes; a missing field gives "".
            val psInfo = if (dataParts.size > 14) "\"" + dataParts[14].trim() + "\"" else "\"\""
            val stereo = if (dataParts.size > 7) dataParts[7].trim() else ""
            val ta = if (dataParts.size > 8) dataParts[8].trim() else ""
            val tp = if (dataParts.size > 9) dataParts[9].trim() else ""
            val tmc = if (dataParts.size > 10) dataParts[10].trim() else ""
            val rawPty = if (dataParts.size > 11) dataParts[11].trim() else ""
            // The list index is the numeric code: 32 names for codes 0 to 31.
            val europeProgrammes = listOf(
                "No PTY", "News", "Current Affairs", "Info", "Sport", "Education",
                "Drama", "Culture", "Science", "Varied", "Pop Music", "Rock Music",
                "Easy Listening", "Light Classical", "Serious Classical", "Other Music",
                "Weather", "Finance", "Children's Programmes", "Social Affairs",
                "Religion", "Phone-in", "Travel", "Leisure", "Jazz Music", "Country Music",
                "National Music", "Oldies Music", "Folk Music", "Documentary", "Alarm Test", "Alarm"
            )
            // "10" gives "Pop Music" in quotes; "40", "-1" or non-numeric text all give "No PTY".
            val pty = if (rawPty.isNotEmpty() && rawPty.toIntOrNull() != null) {
                europeProgrammes.getOrNull(rawPty.toInt())?.let { "\"$it\"" } ?: "\"No PTY\""
            } else {
                "\"No PTY\""
            }

            // ECC, RT, AF, EON and RT+ come from fields 12 and 15 to 18; field 13 is not read.
            val ecc = if (dataParts.size > 12) dataParts[12].trim() else ""
            val rt = if (dataParts.size > 15) dataParts[15].trim() else ""
            val af = if (dataParts.size > 16) dataParts[16].trim() else ""
            val eon = if (dataParts.size > 17) dataParts[17].trim() else ""
            val rtplus = if (dataParts.size > 18) dataParts[18].trim() else ""

            // Time of writing in whole seconds, separate from the packet's own date and time.
            val unixTimestamp = System.currentTimeMillis() / 1000

            // Column order is fixed; every field, the last included, ends with a comma, and the
            // line ends with a newline.
            val logEntry = buildString {
                append("30,") // Hardcoded: Always the same
                append("$unixTimestamp,") // Unix timestamp
                append("freq,") // selection: freq
                append("$frequency,") // Frequency in Hz
                append("1,") // Logging type: 1 = RDS
                append("$signalValue,") // Signal strength
                append("$signalValue,") // Same value again
                append("$combinedDateTime Z,") // ISO 8601 date/time UTC
                append("$latitude,") // Coordinates: latitude
                append("$longitude,") // Coordinates: longitude
                append("$gpsAvailable,") // Accuracy (horizontal): always if available
                append("$gpsAltitude,") // Altitude
                append("$gpsDateTimeStr,")  // GPS UTC date in ISO format
                append("$piInfo,") // PI code
                append("1,") // Subregion code: hardcoded to 1
                append("$psInfo,") // PS Info
                append("$stereo,") // Stereo
                append("$ta,") // TA
                append("$tp,") // TP
                append("0,") // DynPTY (always 0)
                append("$pty,") // PTY
                append("\"0A\",") // Hardcoded
                append("1,") // Subrds: hardcoded
                append("0,") // RT+ flag: always 0, since no separate column present
                append(",") // Still hardcoded (empty)
                append(",") // Still hardcoded (empty)
                append("\"allps:\",") // ALLPS block
                append("\"\",") // Unknown/empty
                append(",") // RSSI: always empty
                append("\"$ecc\",") // ECC
                append("\"\",") // AMSS: always empty, since no separate column present
                append("\"$af\",") // AF
                append("\"$rt\",") // RT
                append("\"$tmc\",") // TMC
                append("\"$eon\",") // EON
                append("\"$rtplus\",") // RT+
                append("\n")
            }

            // From Android 10 the MediaStore stream is used, and below that the FileWriter is
            // used. Only the one opened for this API level is non-null; without it the entry fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                (logFileOutputStream ?: throw Exception("Log file is not open.")).write(logEntry.toByteArray(Charsets.UTF_8))
            } else {
                (fileWriterLegacy ?: throw Exception("Log file is not open.")).append(logEntry)
                // Flushed after each append so the entry reaches the file before the next one.
                fileWriterLegacy?.flush()
            }

            // Vibration and Sound feedback
            if (vibrationEnabled) vibrateDevice()
            // Reached only when the write above did not throw, so feedback marks a written entry.
            if (peepSoundEnabled) playPeepSound()

        } catch (e: Exception) {
            e.printStackTrace()
            // runOnUiThread runs the toast directly when already on the main thread and posts it
            // otherwise.
            runOnUiThread {
                Toast.makeText(this, "Error writing to log file: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Create the log file if it does not yet exist (API-dependent)
    private fun createLogFileIfNeeded() {
        // The branch must match the one in writeToLogFile; when a file with that name already
        // exists, nothing is opened and the handles stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isLogFileExistsScoped(currentLogFileName!!)) {
                createLogFileScoped(currentLogFileName!!)
            }
        } else {
            if (!isLogFileExistsLegacy(currentLogFileName!!)) {
                createLogFileLegacy(currentLogFileName!!)
            }
        }
    }

    // Check if log file exists in MediaStore (Android 10+)
    private fun isLogFileExistsScoped(fileName: String): Boolean {
        val resolver = contentResolver
        // Looks up the file by display name in the primary external Downloads collection.
        val uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val projection = arrayOf(MediaStore.Downloads._ID)
        val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ?"
        val selectionArgs = arrayOf(fileName)

        // use closes the cursor; a null cursor counts as no file.
        resolver.query(uri, projection, selection, selectionArgs, null)?.use {
            return it.count > 0
        }
        return false
    }

    // Create log file in scoped storage (Android 10+)
    private fun createLogFileScoped(fileName: String) {
        val resolver = contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "text/csv")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/logs")
            // IS_PENDING 1 keeps the new item hidden from other apps until it is cleared below.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        try {
            logFileUri = resolver.insert(collection, contentValues)
            if (logFileUri != null) {
                // The stream is opened while the item is pending and stays open for all later
                // entries until onDestroy closes it.
                logFileOutputStream = resolver.openOutputStream(logFileUri!!)
                contentValues.clear()
                contentValues.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(logFileUri!!, contentValues, null, null)
            } else {
                // Caught just below; the stream stays null and writeToLogFile retries creation on
                // the next entry.
                throw Exception("Could not create log file.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread {
                Toast.makeText(this, "Error creating log file: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Check if log file exists (Android < 10)
    private fun isLogFileExistsLegacy(fileName: String): Boolean {
        // Checks the same Downloads/logs path that createLogFileLegacy uses.
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val logsDir = File(downloadsDir, "logs")
        val logFile = File(logsDir, fileName)
        return logFile.exists()
    }

    // Create log file (Android < 10)
    private fun createLogFileLegacy(fileName: String) {
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val logsDir = File(downloadsDir, "logs")
        if (!logsDir.exists()) {
            // The mkdirs result is not checked; a missing folder makes createNewFile throw, which
            // the catch below reports.
            logsDir.mkdirs()
        }
        logFileLegacy = File(logsDir, fileName)
        try {
            // createNewFile returns false for an existing file, and then no writer is opened.
            if (logFileLegacy!!.createNewFile()) {
                // Opened in append mode and kept open for later entries.
                fileWriterLegacy = FileWriter(logFileLegacy, true)
                fileWriterLegacy?.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread {
                Toast.makeText(this, "Error creating log file: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Trigger a short vibration effect
    private fun vibrateDevice() {
        // The as? cast gives null when no vibrator service is available, and then only a toast is
        // shown.
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (vibrator == null) {
            runOnUiThread {
                Toast.makeText(this, "Vibration is not supported.", Toast.LENGTH_SHORT).show()
            }
            return
        }
        try {
            // From API 26 a 200 ms one-shot effect at default amplitude is used, below that the
            // older 200 ms call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(200)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread {
                Toast.makeText(this, "Error vibrating device: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Play a short audio feedback (“beep”)
    private fun playPeepSound() {
        try {
            // create returns null when the sound cannot be prepared; the call on it then throws
            // and ends in the catch.
            val mediaPlayer = MediaPlayer.create(this, Settings.System.DEFAULT_NOTIFICATION_URI)
            // Each beep gets its own player, released when playback ends.
            mediaPlayer.setOnCompletionListener { mp -> mp.release() }
            mediaPlayer.start()
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread {
                Toast.makeText(this, "Error playing sound: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Blink button red after logging action, then execute callback
    private fun blinkButtonRed(button: Button, onBlinkEnd: () -> Unit) {
        // Shows red "LOG OK", then calls onBlinkEnd after 300 ms on the main looper; each call
        // schedules its own callback.
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.myRed)
        button.text = "LOG\nOK"
        Handler(Looper.getMainLooper()).postDelayed({
            onBlinkEnd()
        }, 300)
    }

    // Button UI: Set button to manual log mode
    private fun setManMode(button: Button) {
        // Green with "MAN LOG"; also the target after manual blinks.
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.myGreen)
        button.text = "MAN\nLOG"
    }

    // Button UI: Set button to auto log mode
    private fun setAutoMode(button: Button) {
        // Yellow with "AUTO LOG"; restored after blinks while auto mode is on.
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.myYellow)
        button.text = "AUTO\nLOG"
    }

    // Utility: programmatically create a TextView for the table with padding
    private fun createCell(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            // setPadding takes pixels, so the 8 is not scaled by screen density.
            setPadding(8, 8, 8, 8)
        }
    }

    // For GPS data: create a table row with label and value
    private fun createTableRow(label: String, value: String): TableRow {
        // Same two-cell layout as the UDP rows: label with a colon, then the value.
        val row = TableRow(this)
        row.addView(createCell("$label:"))
        row.addView(createCell(value))
        return row
    }

    // Launcher for the storage permission request
    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val allGranted = permissions.values.all { it }
            // A refusal only shows a toast; log file creation below Android 10 then fails when the
            // first entry is written.
            if (!allGranted) {
                Toast.makeText(
                    this,
                    "Storage permissions are required to save files.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    // Check if storage permission is needed and request it
    private fun requestStoragePermissions() {
        val permissionsToRequest = mutableListOf<String>()

        // Storage permissions are asked only below Android 10; from Android 10 the list stays
        // empty and nothing is launched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            // The launcher was registered as a property during construction, which is required
            // because registering after the activity is started throws.
            storagePermissionLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }

    /**
     * Updates start only when a location permission is already granted. Otherwise this only
     * requests permission (request code 101); onRequestPermissionsResult starts the updates once
     * it is granted.
     */
    private fun requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), 101
            )
        } else {
            // Asks the GPS provider for a fix at most every 1000 ms with no minimum distance,
            // delivered to locationListener on the calling thread's looper.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L,
                0f,
                locationListener
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any granted entry is enough; the second call checks the permissions again before
        // registering.
        if (requestCode == 101 && grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
            requestLocationUpdates()
        }
    }

    /**
     * Runs on the caller's thread; from the handler that is the main thread, where runOnUiThread
     * updates the view at once.
     */
    private fun updateLocalIpAddress(ipTextView: TextView) {
        val localIpAddress = getLocalIpAddress()
        runOnUiThread {
            ipTextView.text = "WLAN IP: ${localIpAddress ?: "Not available"}"
        }
    }

    private fun getLocalIpAddress(): String? {
        var hotspotIp: String? = null
        var wlanIp: String? = null
        try {
            val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf: NetworkInterface = en.nextElement()
                // Prüfe, ob es sich um ein Interface handelt (wlan0 oder swlan0)
                if (intf.name == "swlan0" || intf.name == "wlan0") {
                    val enumIpAddress: Enumeration<InetAddress> = intf.inetAddresses
                    while (enumIpAddress.hasMoreElements()) {
                        val inetAddress: InetAddress = enumIpAddress.nextElement()
                        if (!inetAddress.isLoopbackAddress) {
                            val ip = inetAddress.hostAddress
                            // Wir wollen nur IPv4-Adressen (ohne Doppelpunkt im String)
                            if (ip.indexOf(':') < 0) {
                                if (intf.name == "swlan0") {
                                    // If an interface has several IPv4 addresses, the last one
                                    // listed is kept.
                                    hotspotIp = ip
                                } else if (intf.name == "wlan0") {
                                    wlanIp = ip
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure reading interfaces yields null, shown as "Not available".
            return null
        }
        // Falls Hotspot-IP gefunden wurde, diese bevorzugen
        return hotspotIp ?: wlanIp
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag and the cancel stop the loop, and closing the socket wakes the blocked receive
        // so the coroutine can finish.
        isListening = false
        udpListenerJob?.cancel()
        udpSocket?.close()
        // The address refresh and the GPS updates end with the activity.
        handler.removeCallbacksAndMessages(null)
        // removeUpdates is also called when updates were never registered.
        locationManager.removeUpdates(locationListener)

        try {
            // Each handle is closed in its own try so a failure on one still closes the other. A
            // pending auto-log buffer is not written here.
            fileWriterLegacy?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            logFileOutputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showExitConfirmationDialog() {
        // Confirming writes any buffered auto-log packet, then finishes the task and kills the
        // process.
        val dialog = AlertDialog.Builder(this)
            .setMessage("Do you really want to close the application?")
            .setPositiveButton("Yes") { dialog, _ ->
                dialog.dismiss()
                // Flush buffer if needed
                if (autoLogging) {
                    // The flush writes synchronously here, before the process is killed.
                    val logToggleButton: Button = findViewById(R.id.logToggleButton)
                    flushBufferedDataIfNeeded(logToggleButton)
                }

                // Close the app completely
                finishAndRemoveTask()
                // Ends the process at once, so lifecycle callbacks triggered by
                // finishAndRemoveTask may not run.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            .create()

        dialog.show()
    }

}
