package ble

/**
 * What is known of the connected sensor: its generation and firmware, link strength, the status it last reported,
 * its elbow value and the score of the breath in progress.
 */
class DeviceState {

    /** The sensor's status codes, in the order of the status byte it reports (0 = Off). */
    enum class Status {
        Off, Idle, WarmingUp, WarmedUp, Countdown, WaitingForTrigger, Breathing, WaitingForFScore, DisplayFScore,
        Cancelled
    }

    var status: Status = Status.Idle
    var isGen2: Boolean = false
    var firmwareVersion: Float = 0f
    var rssi: Int = 0
    var elbowValue: Int? = null
    var fScore: Float? = null

    /** Takes the status byte the sensor reported; true when the status changed. Unknown codes are ignored. */
    fun updateStatus(code: Byte): Boolean {
        val reported = Status.values().getOrNull(code.toInt()) ?: return false
        if (reported == status) {
            return false
        }
        status = reported
        return true
    }

    fun updateElbowValue(value: Int) {
        elbowValue = value
    }
}
