/*
 * Runs one breath test against a Bluetooth breath device. It listens for device state and battery
 * changes and polls sensor readings on a timer into a TestData buffer. When the breath ends, it
 * saves the result. State updates reach deviceStateListener, which stores them and calls
 * handleDeviceState; that method branches on device generation to create testData, start or stop
 * the 100 ms reading timer, and start the condensation, baseline and firmware checks. Readings
 * flow through onReadingValues, and the end of a breath runs endBreathTest, then saveTestResults,
 * then a challenge, practice or explanation screen. testData and stateTimer are shared mutable
 * state that stopTimer and saveTestResults reset to null.
 */
package com.prirovo.healthcare.BreathTest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.chart.AnalyticsLogger as Analytics
import com.prirovo.healthcare.AppUtils
import com.prirovo.healthcare.BluetoothUtilities.BluetoothConnectionHandler
import com.prirovo.healthcare.BreathArcsView
import com.prirovo.healthcare.BreathExplanationActivity
import com.prirovo.healthcare.BreathExplanationActivityGen2
import com.prirovo.healthcare.ClinicalFlowActivity
import com.prirovo.healthcare.DataTypes.JsonResponses
import com.prirovo.healthcare.DataTypes.Test
import com.prirovo.healthcare.LinkingScreenActivity
import com.prirovo.healthcare.LogBreath6WPExplanationActivity
import com.prirovo.healthcare.MainActivity
import com.prirovo.healthcare.R
import com.google.gson.Gson
import com.google.gson.JsonParseException
import d4.BreathFlowHost
import d4.DialogHost
import d4.SugarChartFragment
import j4.BreathDevice
import j4.BreathDevice.DeviceState
import l4.DataStore
import l4.DeviceLookup
import l4.FeatureFlags
import l4.FragmentHost
import l4.MetaDataStore
import l4.SessionGuard
import r4.ChallengeDialogs
import r4.ErrorDialogs
import app.dialogs.CondensationWarningDialog
import r4.PracticeInfoDialog
import r4.StopTestDialog
import s4.FeatureFetcher
import w4.DeviceFeatureSet
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import d5.FirmwareUpdatePrompt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import u4.ChallengeManager

/**
 * Hosts the test fragments and dialogs and implements their host interfaces, so fragments can call
 * back through onBreathFinished, addFragment, dismissDialog and showSugarChartFragment. Most
 * fields are public vars, so those fragments can read and change them.
 */
class BreathActivity : AppCompatActivity(), BreathArcsView.BreathArcListener, FragmentHost.Listener, DialogHost, BreathFlowHost {

    private val maxRawValue = 65535f
    /**
     * When false, Gen1 type-1 readings stop reporting a detected breath. The cancel and retry
     * dialogs clear it, and their exit handlers set it back to true.
     */
    var readingEnabled = true
    /**
     * Set in the Gen2 WaitingForTrigger state and cleared by Countdown and stopTimer. On Cancelled
     * it decides whether a test that never triggered is still saved.
     */
    var waitingForTrigger = false
    /**
     * Stops checkFirmwareUpdate from registering again on each state change. The firmware callback
     * resets it when the version comes back null, so the next state change retries.
     */
    var firmwareCheckStarted = false
    var breathTestFragment: BreathTestFragment? = null
    var practiceFragment: PracticeFragment? = null
    private var sugarChartFragment: SugarChartFragment? = null
    /**
     * A null feature set is ignored, so the value fetched synchronously in onCreate stays in
     * place. A deactivated device sends the user home with an explanatory action string.
     */
    private val deviceFeatureCallback = object : FeatureFetcher.Callback {
        override fun onFeaturesReceived(featureSet: DeviceFeatureSet?) {
            if (featureSet == null) return
            deviceFeatureSet = featureSet
        }

        override fun onDeviceDeactivated() {
            openHomeScreen("Deactivated device identified through feature vals reqeust", false, false)
        }
    }
    private val deviceStateListener: BluetoothConnectionHandler.ConnectionListener = object : BluetoothConnectionHandler.ConnectionListener {
        override fun onDeviceStateUpdated(device: BreathDevice?) {
            Log.d(logTag, "deviceStateUpdated " + device?.state)
            // Only a change of state or status code re-runs handleDeviceState and notifies the
            // fragments, so repeated identical updates do not restart the timer or rebuild
            // testData.
            if (deviceState != device?.state || deviceStatusCode != device?.statusCode) {
                deviceState = device?.state
                deviceStatusCode = device?.statusCode
                handleDeviceState()

                breathTestFragment?.onDeviceChanged(device)
                practiceFragment?.onUpdated(device)
            }
            if (device != null) {
                bluetoothConnected = true
                // Measured once, at the first non-null device. For example, a first update 4500 ms
                // after startTimeMs gives 4, because of integer division. onCreate presets it to 0
                // when already connected, which skips this branch.
                if (timeToConnectSeconds == -1L) {
                    timeToConnectSeconds = (System.currentTimeMillis() - startTimeMs) / 1000
                    if (AppUtils.isAdminMode())
                        Toast.makeText(this@BreathActivity, "(Admin) Time to connect $timeToConnectSeconds", Toast.LENGTH_SHORT).show()
                }
            }
            // Only feeds the cancellation analytics sent from onDestroy.
            if (deviceState == DeviceState.WarmedUp) {
                didWarmUp = true
            }
        }

        override fun onBatteryLevelUpdated(device: BreathDevice?) {
            Log.d(logTag, "batteryLevelUpdated " + device?.batteryLevel)
            // The battery reading is stored only when the device marks it valid. With no testData
            // in progress, the reading is dropped.
            if (device != null && device.isBatteryReadingValid && device.batteryReading != null) {
                testData?.setBatteryReading(device.batteryReading!!)
            }
        }
    }
    /**
     * Buffer for the test in progress, and null between tests. buildTestData creates it;
     * saveTestResults, the Cancelled state and the Gen1 fallback state clear it.
     */
    var testData: TestData? = null
    var deviceState: DeviceState? = null
    var deviceStatusCode: Int? = null
    /**
     * Null means no polling. Gen1 WarmedUp uses this null check to decide whether to start a new
     * timer and TestData.
     */
    var stateTimer: Timer? = null
    var timerTickCount = 0
    var currentTest: Test? = null
    var deviceFeatureSet: DeviceFeatureSet? = null
    var isGen2 = false
    private var isMa2 = false
    var isEns = false
    private var skipFirmwarePrompt = false
    /**
     * elapsedRealtime of the last Gen1 reading that reported a detected breath. onReadingValues
     * measures the 5-second gap from it.
     */
    private var lastReadingMs: Long? = null
    private val logTag = "BreathActivity"
    /**
     * Compares the organization name with a fixed string. When it matches, condensation checks are
     * skipped entirely.
     */
    private val isExemptInstitution: Boolean = AppUtils.getOrganizationName() == "Johns Hopkins Medicine"
    var startTimeMs = 0L
    var timeToConnectSeconds = -1L
    var bluetoothConnected = false
    var didWarmUp = false
    var testCompleted = false
    var breathTestFailedCount = 0
    private var condensationChecked = false
    var batteryMonitorStarted = false
    private var baselineChecked = false

    /**
     * Read once when the activity is constructed. A deviceId of -1 makes onCreate finish
     * immediately.
     */
    private var userId: Int = AppUtils.getUserId()
    var deviceId: Int = AppUtils.getDefaultDeviceId()
    /**
     * Stays -1 when no challenge is active. Otherwise onCreate sets it to the challenge's creation
     * time, which identifies the challenge's saved tests.
     */
    private var challengeStartedOn: Long = -1L
    private var isAdmin = AppUtils.isAdminMode()

    var isChallenge = false
    var isPractice = false
    /**
     * Default 0.02, passed into each new TestData. updateScoreThreshold may raise it for Gen1
     * devices before the first TestData is built.
     */
    private var scoreThreshold = 0.02f

    companion object

    /**
     * Callback for a single sensor read. It picks the value for the requested read type out of the
     * returned map; a null map or missing key ends it without a check.
     */
    private class CondensationCheckCallback(
        private val readType: Int,
        private val activity: BreathActivity
    ) : (Map<Int, Float>?) -> Unit {
        override fun invoke(readings: Map<Int, Float>?) {
            if (readings == null) return
            val humidity = readings.get(readType) ?: return
            Log.d(BluetoothConnectionHandler.logTag, "Condensation check, humidity: $humidity")

            activity.checkCondensation(humidity)
        }
    }

    /**
     * Skipped for challenges, for the exempt organization, and for users with at most 3 saved
     * tests. A humidity below 90 clears the high-humidity counter and all three dialog flags. A
     * reading of 90 or more increments the counter and picks at most one warning path.
     */
    private fun checkCondensation(humidity: Float) {
        if (isChallenge || isExemptInstitution) return

        val dataStore = DataStore()

        val testCount = dataStore.getTestCount(userId)
        if (testCount <= 3) return

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()

        Log.d(logTag, "Base condensation check: $humidity")

        if (humidity < 90.0f) {
            editor.putInt("Number of high humidity test", 0)
                .putBoolean("Should show condensation dialog", false)
                .putBoolean("Should show stop test dialog", false)
                .putBoolean("Should show storage dialog", false)
                .apply()
        } else {
            breathTestFragment?.showHumidityIndicator()

            var count = preferences.getInt("Number of high humidity test", 0)
            // Pre-increment, so the branches below see the new count. For example, a stored 0
            // becomes 1, which is the first-warning case.
            editor.putInt("Number of high humidity test", ++count)
                .apply()
            val now = System.currentTimeMillis()
            val sevenDays = 604_800_000L

            val test = DataStore()
            // No tests in the last 6 hours selects the storage path; otherwise the condensation
            // path is used.
            val tests = test.fetchTestsByDateRange(userId, now - 6 * 60 * 60 * 1000, now)

            if (tests.size == 0) {
                // The stored end time defaults to -1, so the first time always passes. It then
                // moves seven days ahead, which limits the storage dialog to once per seven-day
                // window.
                if (now >= preferences.getLong("Storage end time ms", -1L)) {
                    editor.putBoolean("Should show storage dialog", true)
                        .putLong("Storage end time ms", now + sevenDays)
                        .apply()
                } else {
                    editor.putBoolean("Should show storage dialog", false).apply()
                }
            } else {
                // The once flag is never cleared here. So after a low reading resets the counter,
                // a later count of 1 does not show the dialog again.
                if (count == 1 && !preferences.getBoolean("Show condensation warning once", false)) {
                    editor.putBoolean("Should show condensation dialog", true).apply()
                    editor.putBoolean("Show condensation warning once", true).apply()
                } else if (count >= 4) {
                    // Example: count 4 with tests 1, 2 and 2.5 hours ago gives three tests in
                    // three hours, so the stop warning is shown.
                    val threeHours = 3 * 60 * 60 * 1000L
                    val tooManyTests = test.fetchTestsByDateRange(userId, now - threeHours, now)
                    if (tooManyTests.size >= 3) {
                        val dialog = CondensationWarningDialog.newInstance(CondensationWarningDialog.WarningType.stop)
                        AppUtils.showDialog(this, dialog)
                    }
                }
            }
        }
    }

    /**
     * Runs at most once per activity. The flag is set before the challenge check, so a challenge
     * also uses up the single check.
     */
    private fun checkBaseline(testData: TestData) {
        if (!baselineChecked) {
            baselineChecked = true

            if (isChallenge) return

            // When a base reading exists, it posts the credentials, device id, base value and test
            // creation time to check_base.php in the background. PrecheckCorrectionTask stores
            // whatever correction the server returns.
            val baseReading = testData.getBaseReading(1)
            if (baseReading != null) {
                val baseValue = baseReading.toFloat()

                val precheckCorrectionTask = PrecheckCorrectionTask(this, deviceId)
                val params = HashMap<String, String>()
                params["script_name"] = "check_base.php"
                params["user_email"] = AppUtils.getUserEmail()
                params["user_password"] = AppUtils.getUserPassword()
                params["device_id"] = deviceId.toString()
                params["base_value"] = baseValue.toString()
                params["test_created_on"] = testData.testCreatedOn.toString()

                precheckCorrectionTask.execute(params.toMap())
            }
        }
    }

    /**
     * Returns true after starting the linking screen and finishing, but only when ChallengeManager
     * requires a high baseline. Callers use the true result to stop their own flow.
     */
    private fun openHighBaselineLinking(): Boolean {
        if (!ChallengeManager.isHighBaselineRequired()) return false

        SessionGuard().checkSession(this@BreathActivity)

        val intent = Intent(this, LinkingScreenActivity::class.java)
        intent.putExtra("linking screen to load", "challenge high baseline reading")
        startActivity(intent)
        finish()
        return true
    }

    private fun sendNotificationAnalytics() {
        // Logs only when the activity was opened from a notification, meaning the extra is
        // present. Type and title are picked by isChallenge, which onCreate sets beforehand.
        if (!intent.hasExtra("notification id")) return

        val params = Bundle()
        params.putString("type", if (isChallenge) "FODMAP" else "VITALS")
        params.putString("title", if (isChallenge) "FODMAP breath reading reminder" else "Breath reading reminder")
        Analytics.logEventWithParams("pressed_notification", params)
    }

    /**
     * The flag is set before registering, so later state changes do not register again. A null
     * version clears the flag, which allows a retry. ensureFirmwareSettings runs for both
     * generations once a version arrives.
     */
    private fun checkFirmwareUpdate() {
        firmwareCheckStarted = true
        class FirmwareCheckCallback : (Float?) -> Unit {
            override fun invoke(version: Float?) {
                if (version == null) {
                    firmwareCheckStarted = false
                    return
                }

                if (isGen2) {
                    val currentState = BluetoothConnectionHandler.getCurrentState()
                    // The comparison uses the version from the current device state, not the
                    // callback argument. An unknown version falls back to -1, which is at most
                    // 2.8, so the prompt is shown.
                    val firmwareVersion = currentState?.firmwareVersion ?: -1f

                    if (firmwareVersion <= 2.8f) {
                        FirmwareUpdatePrompt.setPending(true)
                        // The dialog cannot be dismissed; its only button marks the update as
                        // pending and goes home.
                        AlertDialog.Builder(this@BreathActivity)
                            .setTitle("Important firmware update needed!")
                            .setMessage("This should not take longer than a minute.")
                            .setPositiveButton("Update") { _, _ ->
                                Analytics.logEvent("pressed_settings_update_device_button")
                                FirmwareUpdatePrompt.setPending(true)
                                goHome()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }

                ensureFirmwareSettings()
            }
        }
        BluetoothConnectionHandler.setFirmwareCheckCallback(FirmwareCheckCallback())
    }

    /**
     * Only runs after onCreate has confirmed that deviceId maps to a device, so the lookup is
     * asserted non-null.
     */
    private fun buildTestData(): TestData {
        val device = DeviceLookup().getDevice(deviceId)!!

        var challStartedOn: Long? = null
        var challengesDone: Int? = null
        // For a challenge with a known start time, challengesDone is the number of tests already
        // saved for that challenge. Outside a challenge, both values stay null.
        if (isChallenge) {
            if (challengeStartedOn != -1L) {
                challStartedOn = challengeStartedOn
                val tests = DataStore().getTestsForChallenge(userId, challengeStartedOn, false)
                challengesDone = tests.size
            }
        }

        // Fixes the test's creation time to now, which onReadingValues later uses as time zero. A
        // missing firmware version becomes the string "null" through toString on a null receiver.
        return TestData(
            userId, device, System.currentTimeMillis(),
            challStartedOn, challengesDone, isPractice, isGen2, isEns,
            BluetoothConnectionHandler.getCurrentState()?.firmwareVersion.toString(),
            deviceFeatureSet, scoreThreshold,
            BluetoothConnectionHandler.getCurrentState()?.batteryLevel
        )
    }

    /**
     * Holds the activity only through a WeakReference. A result that arrives after the activity is
     * gone or finishing is ignored.
     */
    class PrecheckCorrectionTask(context: Activity, deviceId: Int) : AsyncTask<Map<String, String>, Void, String>() {
        private val activityRef = WeakReference(context)
        private val deviceId = deviceId

        /**
         * Writes the correction values to default shared preferences under the abc_* keys plus
         * conv_id, replacing any earlier values.
         */
        private fun saveAbcParams(context: Context, required: Boolean, deviceId: Int, z: Float, k1: Float, k2: Float, k3: Float, convId: Int) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("abc_required", required)
                .putInt("abc_did", deviceId)
                .putFloat("abc_z", z)
                .putFloat("abc_k1", k1)
                .putFloat("abc_k2", k2)
                .putFloat("abc_k3", k3)
                .putInt("conv_id", convId)
                .apply()
        }

        /**
         * An IOException yields an empty string, which onPostExecute treats as no response. Other
         * exceptions are not caught here.
         */
        override fun doInBackground(vararg params: Map<String, String>): String {
            val postData = params[0]

            try {
                return AppUtils.postData(postData)
            } catch (e: IOException) {
                Log.e("FM", "IO Exception when retrieving check_base.php response")
                e.printStackTrace()
            }

            return ""
        }

        override fun onPostExecute(result: String) {
            val activity = activityRef.get()
            if (activity == null || activity.isFinishing) return

            if (result.isEmpty()) return

            val gson = Gson()
            // Malformed JSON, or a null parse result, ends the method without changing
            // preferences.
            val response = try {
                gson.fromJson(result, JsonResponses.ABCCorrectionJSON::class.java)
            } catch (e: JsonParseException) {
                null
            } ?: return

            // Only 'F' and 'E' write preferences. 'F' stores required=false with -1 placeholders;
            // 'E' stores required=true with the returned z and k1–k3. Any other code, including
            // 'A', leaves preferences unchanged.
            if (response.code == 'A') {
                Log.d("FM", "Bad Request. Credentials or Device ID is not sent with the request.")
            }

            if (response.code == 'F') {
                Log.d("FM", "Device is well calibrated already. Nothing to be done.")
                Analytics.logEvent("drift_correction_no_change")
                saveAbcParams(activity.applicationContext, false, deviceId, -1f, -1f, -1f, -1f, response.sensor_conv_id)
            }

            if (response.code == 'E') {
                Log.d("FM", "Device needs abc correction")
                Analytics.logEvent("drift_correction_new_param")
                saveAbcParams(activity.applicationContext, true, deviceId, response.z, response.k1, response.k2, response.k3, response.sensor_conv_id)
            }
        }
    }

    /**
     * Shares condensationChecked with the Gen1 type-3 branch of onReadingValues. Whichever runs
     * first performs the single condensation check for this activity.
     */
    private fun checkDeviceReadiness() {
        if (!condensationChecked) {
            condensationChecked = true

            // Gen2 reads type 8 and Gen1 reads type 3 for the humidity value.
            val readType = if (isGen2) 8 else 3
            BluetoothConnectionHandler.readSensorValuesByType(readType, isGen2, CondensationCheckCallback(readType, this))
        }
    }

    /**
     * Adds the battery listener once. A null battery value clears the flag, so the next warming
     * state adds another listener.
     */
    private fun startBatteryMonitor() {
        if (batteryMonitorStarted) return

        batteryMonitorStarted = true
        BluetoothConnectionHandler.addBatteryListener { battery ->
            if (battery == null) {
                batteryMonitorStarted = false
                return@addBatteryListener
            }

            Log.d(logTag, "Battery level: $battery")

            // Below 0.3, only a non-debug challenge is ended. Normal tests just log the level.
            if (battery < 0.3f) {
                if (isChallenge && !ChallengeManager.isDebug())
                    onBatteryTooLow()
            }
        }
    }

    /**
     * Restarts warm-up when the device has not reached WarmedUp. It runs one second after a Gen2
     * practice ends.
     */
    private fun resetIfNotWarmedUp() {
        val currentState = BluetoothConnectionHandler.getCurrentState()
        if (currentState?.state != DeviceState.WarmedUp)
            BluetoothConnectionHandler.startWarmUp { }
    }

    private fun updateScoreThreshold() {
        if (isGen2) return // Gen1 only

        val db = DataStore()
        val now = System.currentTimeMillis()

        // Example: a last challenge score of 50 gives 50 × 0.03 / 100 + 0.02 = 0.035. This applies
        // only to admins or the named organization during a challenge.
        if (isChallenge && (isAdmin || AppUtils.getOrganizationName() == "Princess Grace")) {
            // during a challenge, scale from the score of the last test
            val tests = db.fetchTests(userId, challengeStartedOn)
            if (tests.isNotEmpty()) {
                val lastReport = tests[tests.size - 1]
                scoreThreshold = lastReport.f_score * 0.03f / 100 + 0.02f
            }
        } else {
            // tests from the last 90 minutes
            val nearest = db.fetchTestsByDateRange(userId, now - 5400000, now)
            if (nearest.size > 0) {
                val collect = db.fetchTestsByDateRange(userId, now - 5400000, now)
                val testScores = collect.map { it.fScore }
                // Collections.max needs a non-empty list, which the size check above guarantees.
                if (Collections.max(testScores) >= 90f) {
                    scoreThreshold = 0.05f
                }
            }
        }
    }

    /**
     * Exactly one saved test for the challenge counts as a retry. A retry resets ChallengeManager
     * and may leave through the high-baseline linking screen before the challenge is marked active
     * again.
     */
    private fun finishChallenge() {
        SessionGuard().checkSession(this)

        val tests = DataStore().getTestsForChallenge(userId, challengeStartedOn, false)
        val isRetry = tests.size == 1
        if (isRetry) {
            ChallengeManager.reset()

            if (openHighBaselineLinking())
                return
        }

        val challenges = ChallengeManager
        challenges.setActive(true)

        if (isRetry) {
            // Clears the clinical sugar flag for MA2 devices on a retry. The size check is already
            // true inside this branch.
            if (isMa2 && tests.size == 1) {
                PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putBoolean("clinical_consumed_sugar", false)
                    .apply()
            }

            // The retry dialog cannot be dismissed by the user.
            val retryDialog = ChallengeDialogs.createRetryDialog()
            retryDialog.isCancelable = false
            AppUtils.showDialog(this, retryDialog)
        }

        val media = challenges.getChallenge()
        // A challenge whose food_id is -7 is cleared before the next breath time is read.
        if (media != null && media.food_id == -7) {
            challenges.clearChallenge()
        }

        val nextBreathTime = challenges.getNextBreathTime()
        val nextTime = nextBreathTime?.toLong()
        // With a next breath time, it schedules the reminder and keeps the device sensing: Gen2
        // writes the sensor on-time option, and Gen1 keeps polling. Only a non-retry then leaves,
        // to the follow-up screen or the sugar chart.
        if (nextTime != null) {
            Log.d(logTag, "Next breath time: " + AppUtils.formatTime(nextTime))
            challenges.scheduleNext(this, nextTime)

            if (isGen2)
                BluetoothConnectionHandler.writeSensorOnTime(challenges.getDeviceOption())
            else
                BluetoothConnectionHandler.setPollingActive(true)

            if (!isRetry) {
                if (FeatureFlags().isSugarChallengeEnabled()) {
                    openHomeScreen(null, false, true)
                } else {
                    val challenge = challenges.getChallenge()
                    showSugarChart(challenge?.label ?: "")
                }
            }
        } else {
            Log.d(logTag, "No next breath time, try to end.")
            // Without a next breath time, the challenge tries to end. Success powers the device
            // down and shows home or the final chart; failure just finishes this activity.
            challenges.tryEnd(this) { didSucceed, challenge ->
                Log.d(logTag, "Try to end success: " + didSucceed)

                if (didSucceed) {
                    if (isGen2)
                        BluetoothConnectionHandler.onDeviceDisconnected()
                    else
                        BluetoothConnectionHandler.turnOffDevice { }

                    if (FeatureFlags().isSugarChallengeEnabled()) {
                        openHomeScreen(null, true, false)
                    } else {
                        showSugarChart(challenge?.label ?: "", didSucceed)
                    }
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Creates a new fragment on each call and replaces whatever is in the container. The field
     * always points at the newest instance.
     */
    fun showBreathTestFragment() {
        breathTestFragment = BreathTestFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, breathTestFragment!!)
                .commit()
    }

    fun showPracticeFragment() {
        practiceFragment = PracticeFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, practiceFragment!!)
            .commit()
    }

    /**
     * If an update is already pending, it only re-marks it. Otherwise it shows the prompt for the
     * default device.
     */
    fun ensureFirmwareSettings() {
        if (skipFirmwarePrompt) return

        if (FirmwareUpdatePrompt.isPending()) {
            FirmwareUpdatePrompt.setPending(true)
        } else {
            FirmwareUpdatePrompt.show(this, AppUtils.getDefaultDeviceId())
        }
    }

    /**
     * Reading is disabled and the timer stopped before saving, so no reading is appended after the
     * save. The second flag set to true is stored as testData.batteryCheckStarted.
     * resetReadingAndUpdate then re-runs state handling, which may create a fresh TestData.
     */
    fun showCancelDialog() {
        readingEnabled = false
        stopTimer()
        saveTestResults(null, true, null)
        resetReadingAndUpdate()
        breathTestFragment?.getDeviceStateViewGen1()?.gen1BreathArc?.reset()

        val dialog = StopTestDialog(false, object : StopTestDialog.Listener {
            override fun onExit() {
                readingEnabled = true
                BluetoothConnectionHandler.endSession()
            }
        })
        dialog.isCancelable = false
        AppUtils.showDialog(this@BreathActivity, dialog)
    }

    /**
     * Retry saves the current data with the first flag set to true, stored as ch4Skipped, and
     * counts the failure for analytics. Continue forces the end, skipping the incomplete-test
     * check.
     */
    fun showRetryDialog() {
        readingEnabled = false
        stopTimer()

        val dialog = StopTestDialog(true, object : StopTestDialog.Listener {
            override fun onExit() {
                readingEnabled = true
                BluetoothConnectionHandler.endSession()
            }

            override fun onRetry() {
                saveTestResults(true, null, null)
                resetReadingAndUpdate()
                breathTestFragment?.getDeviceStateViewGen1()?.gen1BreathArc?.reset()
                breathTestFailedCount = breathTestFailedCount + 1
            }

            override fun onContinue() {
                endBreathTest(true)
            }
        })
        dialog.isCancelable = false
        AppUtils.showDialog(this@BreathActivity, dialog)
    }

    /**
     * The fragment is created even when state is already saved, but the transaction is skipped
     * then, which avoids committing after onSaveInstanceState. popBackStack with flag 0 pops
     * entries above "root fragment" and keeps that entry.
     */
    fun showSugarChart(challengeLabel: String, challengeComplete: Boolean = false) {
        sugarChartFragment = SugarChartFragment.create(challengeLabel, challengeStartedOn, ChallengeManager.getChallengeType(), !challengeComplete)
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack("root fragment", 0)

            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, sugarChartFragment!!, "SugarChartFragment")
                .addToBackStack("SugarChartFragment")
                .commit()
        }
    }

    /**
     * With the sugar challenge feature on, it goes home instead of starting another test.
     */
    fun restartOrShowBreathTest() {
        if (FeatureFlags().isSugarChallengeEnabled()) {
            goHome()
            return
        }
        isPractice = false
        showBreathTestFragment()
    }

    /**
     * Resets the tick count and cancels any previous timer, so only one timer polls at a time. The
     * timer runs every 100 ms with no initial delay, and each tick reads the next type in the
     * list.
     */
    fun startReadingTimer() {
        timerTickCount = 0
        stateTimer?.cancel()
        stateTimer = Timer()

        val readingRuns: List<Int> = if (isEns) {
            BreathPatterns.ensReadings()
        } else if (isGen2) {
            BreathPatterns.gen2Readings()
        } else {
            BreathPatterns.gen1Readings()
        }

        stateTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // The tick count cycles through the list by modulo. For example, with three types,
                // ticks 0, 1, 2 and 3 read types[0], types[1], types[2] and types[0]. The count
                // advances when the read is issued, not when it returns.
                val type = readingRuns[timerTickCount % readingRuns.size]
                BluetoothConnectionHandler.readSensorValuesByType(type, isGen2) { values ->
                    if (values != null) {
                        onReadingValues(type, values)
                        Log.v(logTag, "Read success from read type: $type")
                    } else {
                        Log.e(logTag, "Read failed from read type: $type")
                    }
                }
                timerTickCount++
            }
        }, 0, 100)
    }

    /**
     * A null state only stops the timer. Any state other than Off starts the firmware check once,
     * and the warming states start the battery monitor.
     */
    fun handleDeviceState() {
        val state = deviceState
        if (state == null) {
            stopTimer()
            return
        }

        if (!firmwareCheckStarted && state != DeviceState.Off) {
            checkFirmwareUpdate()
        }

        if (state == DeviceState.WarmingUp || state == DeviceState.WarmedUp) {
            startBatteryMonitor()
        }

        if (isGen2) { // Gen2 devices report each state themselves
            when (state) {
                DeviceState.Off, DeviceState.Idle -> {
                    stopTimer()
                }
                DeviceState.Breathing -> {
                    // Creates testData and the timer only if none exist, so data buffered before
                    // the trigger is kept.
                    if (testData == null) {
                        testData = this.buildTestData()
                        startReadingTimer()
                    }

                    BluetoothConnectionHandler.setBreathingValueCallback { rawValue ->
                        testData?.setMaxReading(rawValue?.toFloat() ?: -1f)
                    }

                    // -1 means not yet set, so the start reading is copied from the device only
                    // once.
                    if (testData?.getStartReading() == -1f) {
                        testData?.setStartReading(BluetoothConnectionHandler.getCurrentState()?.startReading?.toFloat() ?: -1f)
                    }

                    // The trigger second is set once, as the index of the last reading and at
                    // least 0. For example, 12 readings give 11.
                    if (testData != null && testData!!.getTriggerSecond() == -1) {
                        testData?.setTriggerSecond(maxOf(0, testData!!.getReadings().size - 1))
                    }
                }
                DeviceState.WaitingForTrigger -> {
                    if (testData == null) {
                        testData = buildTestData()
                        startReadingTimer()
                    }

                    waitingForTrigger = true

                    if (testData == null || testData?.needsTriggerScores() == true) {
                        BluetoothConnectionHandler.getTriggerScores(isEns) { scores ->
                            scores?.let {
                                testData?.setDeviceBaseReading(it)
                            }
                        }
                    }
                }
                // Always rebuilds testData, which discards anything buffered while waiting for the
                // trigger.
                DeviceState.Countdown -> {
                    testData = buildTestData()

                    startReadingTimer()

                    waitingForTrigger = false
                }
                DeviceState.Cancelled -> {
                    // A test past its trigger is saved as cancelled. A test that was only waiting
                    // is saved with the third flag set to false, which marks it invalid. Either
                    // way the data is then cleared.
                    if (testData != null) {
                        if (testData!!.getTriggerSecond() > -1)
                            saveTestResults(null, true, null)
                        else if (waitingForTrigger)
                            saveTestResults(null, true, false)
                    }

                    testData = null
                    stopTimer()
                }
                DeviceState.DisplayFScore -> {
                }
                // Stops polling and finalizes readings. It ends the test after 3 s, and again
                // after 4 s if it is still incomplete with data present. lifecycleScope cancels
                // both delays if the activity is destroyed.
                DeviceState.WaitingForFScore -> {
                    stopTimer()
                    testData?.finishReadings()
                    lifecycleScope.launch {
                        delay(3000)
                        if (!isFinishing) onBreathFinished()
                    }

                    // end the test again if it has not completed by then
                    lifecycleScope.launch {
                        delay(4000)
                        if (!testCompleted && testData != null) {
                            Analytics.logEvent("breath_retried_ending")
                            onBreathFinished()
                        }
                    }
                }
                DeviceState.WarmingUp -> {
                    stopTimer()
                }
                DeviceState.WarmedUp -> {
                    checkDeviceReadiness()
                    stopTimer()
                }
            }
        } else {
            when (state) {
                // Gen1 runs the one-time baseline check during the first breath that has data.
                DeviceState.Breathing -> {
                    if (testData != null) {
                        checkBaseline(testData!!)

                        if (testData?.getStartReading() == -1f) {
                            testData?.setStartReading(BluetoothConnectionHandler.getCurrentState()?.startReading?.toFloat() ?: -1f)
                        }
                    } else
                        Log.e(this@BreathActivity.logTag, "Error: test data is null in breathing state")

                    BluetoothConnectionHandler.setBreathingValueCallback { rawValue ->
                        testData?.setMaxReading(rawValue?.toFloat() ?: -1f)
                    }
                }
                DeviceState.WaitingForFScore -> {
                }
                DeviceState.WarmingUp -> {
                    stopTimer()
                }
                // Gen1 turns on polling and starts a new TestData and timer when either is
                // missing.
                DeviceState.WarmedUp -> {
                    checkDeviceReadiness()

                    BluetoothConnectionHandler.setPollingActive(true)

                    if (stateTimer == null || testData == null) {
                        testData = buildTestData()
                        startReadingTimer()
                    }

                    Log.d(logTag, "Gen 1 device warmed up")
                }
                else -> {
                    testData = null
                    stopTimer()
                }
            }
        }
    }

    fun removeSugarChart() {
        sugarChartFragment?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Time stamps are seconds since testData's creation, and 0 when no test exists.
     */
    fun onReadingValues(type: Int, readingValue: Map<Int, Float>) {
        var elapCumulative = 0.0f
        val mark = testData
        if (mark != null) {
            elapCumulative = ((System.currentTimeMillis() - mark.testCreatedOn) / 1000.0f)
        }

        if (isGen2) {
            // Gen2 delivers many values per read. Each entry gets a timestamp 5 ms later than the
            // previous one, and entries stop once the device is showing or waiting for the score.
            for (e in readingValue.entries) {
                if (deviceState == DeviceState.WaitingForFScore || deviceState == DeviceState.DisplayFScore)
                    break

                testData?.addReading(e.key, e.value, elapCumulative)
                elapCumulative += 0.005f

                if (type == 1 || type == 11 || type == 24) {
                    if (deviceState == DeviceState.Breathing) {
                        testData?.addTriggerIfCrossed(type)
                    }
                }
            }
        } else {
            // Gen1 expects the map to hold a value under the requested type, which is asserted
            // non-null.
            testData?.addReading(type, readingValue[type]!!, elapCumulative)

            when (type) {
                1 -> {
                    if (readingEnabled) {
                        if (deviceState != DeviceState.Breathing && deviceState != DeviceState.WaitingForFScore) {
                            // A breath is reported to the device only while reading is enabled,
                            // before the Breathing state, and once TestData detects a started
                            // breath.
                            if (testData != null && testData!!.hasBreathStarted()) {
                                BluetoothConnectionHandler.getCurrentState()?.onBreathDetected()
                                lastReadingMs = SystemClock.elapsedRealtime()
                            }
                        }
                    }
                }
                3 -> {
                    if (!condensationChecked) {
                        condensationChecked = true
                        checkCondensation(readingValue[type]!!)
                    }
                }
            }

            // Example: lastReadingMs at 10 000 and a reading at 15 200 gives 5200 ms. That is at
            // least 5000, so readings are finished, the timer stops and the device is told the
            // breath stopped, unless it is already waiting for the score. A null lastReadingMs
            // counts as 0 and does nothing.
            val nonReadingDelayMs = lastReadingMs?.let { (SystemClock.elapsedRealtime() - it).coerceAtLeast(0L) } ?: 0L
            if (nonReadingDelayMs >= 5000) {
                if (deviceState != DeviceState.WaitingForFScore) {
                    testData?.finishReadings()
                    stopTimer()
                    BluetoothConnectionHandler.getCurrentState()?.onBreathStopped()
                }
            }
        }
    }

    /**
     * Clears the last reading time first, so an old gap cannot end the next test at its first
     * reading.
     */
    fun resetReadingAndUpdate() {
        lastReadingMs = null
        handleDeviceState()
    }

    override fun dismissDialog() {
        // Only dismisses a dialog shown under the "dialog" tag.
        val dialog = supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?
        dialog?.dismiss()
    }

    override fun showSugarChartFragment(fragment: SugarChartFragment) {
        // Removes any current chart before adding the new one, using the same state-saved guard as
        // showSugarChart.
        removeSugarChart()
        sugarChartFragment = fragment
        if (!supportFragmentManager.isStateSaved) {
           supportFragmentManager.popBackStack("root fragment", 0)

               supportFragmentManager.beginTransaction()
                   .add(R.id.fragment_container, sugarChartFragment!!, "SugarChartFragment")
                   .addToBackStack("SugarChartFragment")
                   .commit()
        }
    }

    override fun onBreathFinished() {
        endBreathTest(false)
    }

    fun goHome() {
        openHomeScreen(null, false, false)
    }

    /**
     * Turns the device off, records the low battery for the challenge, then goes home with an
     * explanatory action string.
     */
    fun onBatteryTooLow() {
        SessionGuard().checkSession(this@BreathActivity)

        BluetoothConnectionHandler.turnOffDevice { }
        ChallengeManager.markBatteryLow()
        openHomeScreen("battery too low for challenge", false, false)
    }

    /**
     * The flags are applied to testData before the result is built. The first is stored as
     * ch4Skipped, the second as batteryCheckStarted, and the third through setValid.
     */
    fun saveTestResults(isMethaneTest: Boolean? = null, l2: Boolean? = null, l3: Boolean? = null): Boolean {
        if (isMethaneTest != null) {
            testData?.ch4Skipped = isMethaneTest
        }

        if (l2 != null) {
            testData?.batteryCheckStarted = l2
        }

        if (l3 != null) {
            testData?.setValid(l3)
        }

        var didSucceed = false

        if (testData != null) {
            val result = testData!!.buildTestResult()
            if (result != null) {
                // currentTest changes only for tests that neither failed nor were cancelled. Later
                // score screens read from it.
                if (result.first.is_failed == 0 && result.first.is_cancelled == 0)
                    currentTest = result.first

                val db = DataStore()
                db.saveTest(result.first)
                db.saveMetaData(result.third)

                // Each trigger is stamped with the test's creation time so it links to the saved
                // test. All saves are committed together below.
                for (record in testData!!.getTriggers()) {
                    record.test_created_on = result.first.test_created_on
                    db.saveTrigger(record)
                }
                MetaDataStore().save(result.second)

                db.commit()
                // Gen2 succeeds only when not failed. Gen1 also counts a failed test as success
                // when the first flag was true.
                didSucceed = if (isGen2)
                    result.first.is_failed == 0
                else
                    result.first.is_failed == 0 || isMethaneTest == true
            }
        }

        // Cleared even when nothing was built, so a second call cannot save the same data again.
        testData = null
        return didSucceed
    }

    /**
     * Replaces the container and names the back-stack entry "root fragment". The chart methods pop
     * back to that entry. A null fragment throws, and nothing happens after state is saved.
     */
    override fun addFragment(fragment: Fragment?, tag: String?, addToBackStack: Boolean) {
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack("root fragment", 0)
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_container, fragment!!, tag)
            if (addToBackStack)
                transaction.addToBackStack("root fragment")
            transaction.commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_breath)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val device = DeviceLookup().getDevice(deviceId)

        // Without a default device there is nothing to test, so the activity finishes before any
        // listener is registered.
        if (deviceId == -1 || device == null) {
            finish()
            return
        }

        startTimeMs = System.currentTimeMillis()

        if (BluetoothConnectionHandler.isConnected)
            timeToConnectSeconds = 0

        // The challenge flags are set before updateScoreThreshold and handleDeviceState, which
        // read them.
        isChallenge = ChallengeManager.isChallengeActive()

        val challenge = ChallengeManager.getChallenge()
        challengeStartedOn = challenge?.challenge_created_on ?: -1L

        Analytics.logEvent(if (isChallenge) "started_breath_test_challenge" else "started_breath_test")

        isPractice = intent.getBooleanExtra("is_practice", false)

        // The generation flags must be set before choosing the fragment and before the first
        // handleDeviceState.
        isGen2 = device.isGen2
        isMa2 = device.isMA2()
        isEns = device.isENS()

        if (isGen2 && isPractice)
            showPracticeFragment()
        else
            showBreathTestFragment()

        if (!isGen2 && isPractice)
            AppUtils.showDialog(this, PracticeInfoDialog())

        BluetoothConnectionHandler.addListener(deviceStateListener)

        // Ends any leftover session before the first state handling.
        BluetoothConnectionHandler.endSession()

        handleDeviceState()

        updateScoreThreshold()

        sendNotificationAnalytics()

        // The synchronous fetch gives an initial feature set; start then refreshes it through
        // deviceFeatureCallback.
        val featureFetcher = FeatureFetcher(deviceFeatureCallback)
        deviceFeatureSet = featureFetcher.fetchFeatures()
        featureFetcher.start()

        // Runs last and may finish the activity at once, when a challenge needs a high baseline.
        openHighBaselineLinking()
    }

    override fun onDestroy() {
        Log.d(logTag, "onDestroy")

        stopTimer()
        BluetoothConnectionHandler.endSession()

        // Cancellation analytics are sent only when no test was completed during this activity.
        if (!testCompleted) {
            val params = Bundle()
            params.putInt("bluetooth_connected", if (bluetoothConnected) 1 else 0)
            params.putInt("did_warm_up", if (didWarmUp) 1 else 0)
            params.putInt("breath_test_failed_count", breathTestFailedCount)
            if (timeToConnectSeconds != -1L) {
                params.putLong("time_used_to_connect", timeToConnectSeconds)
            }
            Analytics.logEventWithParams("cancelled_breath_test", params)
        }

        super.onDestroy()
    }

    override fun onPause() {
        // The listener is removed while paused; onResume re-adds it and reads the current state to
        // catch up.
        BluetoothConnectionHandler.removeListener(deviceStateListener)

        Log.d(logTag, "onPause")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        Log.d(logTag, "onResume")

        BluetoothConnectionHandler.addListener(deviceStateListener)
        // Reads the state directly, because changes made while paused never reached the listener.
        deviceState = BluetoothConnectionHandler.getCurrentState()?.state
        deviceStatusCode = BluetoothConnectionHandler.getCurrentState()?.statusCode
        handleDeviceState()
        breathTestFragment?.updateStateViews()

        // Tries to reconnect when not connected, then asks the device for its state either way.
        if (!BluetoothConnectionHandler.isConnected) {
            val result = BluetoothConnectionHandler.connectToDevice(true)
            Log.d(logTag, "Device not connected, attempt to connect: $result")
        }

        BluetoothConnectionHandler.requestDeviceState { }
    }

    override fun onStop() {
        super.onStop()
        if (!isGen2)
            // Gen1 polling stays on in the background only during a challenge.
            BluetoothConnectionHandler.setPollingActive(isChallenge)
    }

    fun endBreathTest(forceEnd: Boolean) {
        Log.d(logTag, "breath end")

        // A Gen1 regular test that TestData reports as incomplete offers a retry. forceEnd skips
        // this check.
        if (!isGen2 && !isPractice && testData != null && testData!!.isIncomplete() && !forceEnd) {
            showRetryDialog()
            return
        }

        if (testData == null) {
            Analytics.logEvent("breath_test_data_is_null")
            return
        }

        // A failed save shows a dialog that cannot be dismissed and stops here. testData has
        // already been cleared by the save.
        if (!saveTestResults(null, null)) {
            val dialog = ErrorDialogs.create()
            dialog.isCancelable = false
            AppUtils.showDialog(this, dialog)
            Analytics.logEvent("breath_ic_dialog_shown")
            return
        }

        testCompleted = true

        if (isPractice) {
            Log.d(logTag, "is practice")
            Analytics.logEvent("completed_breath_test")

            if (isGen2) {
                // A null practice fragment also counts as complete, because the check is != false.
                if (practiceFragment?.isPracticeComplete() != false)
                    isPractice = false

                // Gen2 practice warms the device up again and checks one second later that warm-up
                // actually started.
                BluetoothConnectionHandler.startWarmUp { }
                Handler(Looper.getMainLooper()).postDelayed({ resetIfNotWarmedUp() }, 1000)

            } else {
                if (FeatureFlags().isSugarChallengeEnabled()) {
                    goHome()
                } else {
                    isPractice = false
                    breathTestFragment?.resetBreathArc()
                    resetReadingAndUpdate()

                    BluetoothConnectionHandler.endSession()

                    val intent = Intent(this, LinkingScreenActivity::class.java)
                    intent.putExtra("linking screen to load", "practice breath complete")
                    startActivity(intent)
                }
            }
        } else {
            if (isGen2) {
                val genFragment = breathTestFragment?.getDeviceStateViewGen2()
                if (genFragment != null) {
                    genFragment.setScoreCache(currentTest?.fScore)
                }
                // Sends the score to the device as an integer, or 0 when no successful test was
                // stored.
                BluetoothConnectionHandler.setDeviceStatusCallback(currentTest?.fScore?.toInt() ?: 0) { }
            }

            Log.d(logTag, "is not practice")

            if (isChallenge) {
                finishChallenge()

                Analytics.logEvent("completed_breath_test_challenge")
            } else {
                if (FeatureFlags().isClinicalFlowEnabled()) {
                    goHome()
                } else {
                    val userProgress = PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt("User progress", 0)

                    // A stored user progress of 3 leads to the 6WP explanation screen; any other
                    // value leads to the generation's explanation screen.
                    if (userProgress == 3) {
                        Analytics.logEvent("completed_breath_test")
                        val intent = Intent(this, LogBreath6WPExplanationActivity::class.java)
                        intent.putExtra("breath score", currentTest?.fScore ?: 0.0f)
                        startActivity(intent)
                        finish()
                    } else {
                        if (isGen2) {
                            Analytics.logEvent("completed_breath_test")
                            val intent = Intent(this, BreathExplanationActivityGen2::class.java)
                            intent.putExtra("breath score", currentTest?.fScore ?: 0.0f)
                            intent.putExtra("hydrogen score", currentTest?.f_score_h2 ?: 0.0f)
                            intent.putExtra("methane score", currentTest?.f_score_ch4 ?: 0.0f)
                            intent.putExtra("Previous destination", "BreathActivity")
                            startActivity(intent)
                            finish()
                        } else {
                            Analytics.logEvent("completed_breath_test")

                            BluetoothConnectionHandler.turnOffDevice { }

                            val intent = Intent(this, BreathExplanationActivity::class.java)
                            intent.putExtra("breath score", currentTest?.fScore ?: 0.0f)
                            intent.putExtra("Previous destination", "BreathActivity")
                            startActivity(intent)
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Also clears the breath-gap timer and the trigger-wait flag, so the next timer starts clean.
     */
    fun stopTimer() {
        stateTimer?.cancel()
        stateTimer = null
        lastReadingMs = null
        waitingForTrigger = false
    }

    /**
     * Back always leaves to the home screen, rather than popping fragments.
     */
    override fun onBackPressed() {
        goHome()
    }

    /**
     * Opens the clinical flow when that feature is on and the user has more than one test;
     * otherwise it opens the main screen. action, purgeTests and openFollowUp add an action
     * string, a completion extra, or the symptom-log extra with its preference. This activity
     * always finishes.
     */
    fun openHomeScreen(action: String? = null, purgeTests: Boolean = false, openFollowUp: Boolean = false) {
        val activity = if (FeatureFlags().isClinicalFlowEnabled() && DataStore().getTestsForUser(AppUtils.getUserId(), true).size > 1) {
            ClinicalFlowActivity::class.java
        } else {
            MainActivity::class.java
        }

        val intent = Intent(this, activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

        if (action != null) intent.setAction(action)

        if (openFollowUp) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("Returned from Symptom Log so do not reload.", 1).apply()
            intent.putExtra("frag to load", "SymptomLogFragment")
        }

        if (purgeTests)
            intent.putExtra("clinical flow test complete type", "clinical flow test complete normal")
        startActivity(intent)
        finish()
    }
}
