/*
 * Drives one heart-sensor measurement as a state machine held in states, with one-off notices in
 * events. Sensor callbacks and Handler runnables on the main looper move it forward. retry() from
 * the screen starts the second finger detection, the raw pass and the analysis. The listener
 * callbacks set LiveData values directly, so they must run on the main thread.
 */
package com.ralvovo.dragon.health.comgo.measure.model

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.R
import com.ralvovo.dragon.health.comgo.common.model.ComgoAnalysisResult
import com.ralvovo.dragon.health.comgo.common.model.ComgoBatteryInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo
import com.ralvovo.platform.ble_io.HeartSensor
import sdk.client.core.AnalysisService

/**
 * One measurement with the heart sensor: connect, finger on the clip, 30 s of heart rate / blood pressure / SpO2,
 * finger again, 30 s of raw ECG, then the analysis. The screen follows [viewStates] and [measureEvent].
 */
class MeasureController : ViewModel(), HeartSensor.Listener {
    enum class MeasureViewState {
        CONNECTING, CONNECTED, DETECTING_FINGER_1, DETECTED_FINGER_1, MEASURING_HRS, MEASURED_HRS,
        DETECTING_FINGER_2, DETECTED_FINGER_2, MEASURING_RAW, WAITING_ANALYSIS, FINAL_RESULT, FINISH
    }

    enum class MeasureEventType {
        SHOW_REQUEST_ENABLE_BT, SHOW_CONNECTION_TIMEOUT, SHOW_LOW_BATTERY, SHOW_FINGER_DETECT_TIMEOUT, FINISH,
        REFRESH_HRS, REFRESH_BATTERY, MEASURE_COUNTER_DOWN, REFRESH_RAW
    }

    class MeasureEvent(val type: MeasureEventType, val data: Any? = null) {
        override fun toString() = "$type $data"
    }

    companion object {
        const val CONNECT_TIMEOUT = 15000L
        const val FINGER_TIMEOUT = 20000L
        const val MEASURE_SECONDS = 30
        const val LOW_BATTERY = 20
    }

    private val states = MutableLiveData<MeasureViewState>()
    private val events = MutableLiveData<MeasureEvent>()
    val viewStates: LiveData<MeasureViewState> get() = states
    val measureEvent: LiveData<MeasureEvent> get() = events

    /**
     * timeout and countDown are single Runnable objects, so arm can cancel the pending copy of
     * each before posting again.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { onTimeout() }
    private val countDown = Runnable { onCount() }
    private var sensor: HeartSensor? = null
    private var counter = 0
    /**
     * Keeps a second retry from starting another analysis while one is running.
     */
    private var analysing = false
    /**
     * Holds only the valid readings of the current HRS pass; startHrs clears it.
     */
    private val hrsReadings = ArrayList<ComgoHrsInfo>()
    private val samples = ArrayList<Int>()

    var batteryInfo: ComgoBatteryInfo? = null
        private set
    /**
     * Until an analysis finishes, this is a no-result value with an all-zero reading.
     */
    var analysisResult = ComgoAnalysisResult(true, ComgoHrsInfo())
        private set
    /**
     * Returns the same list that startRaw clears and onRaw fills, not a copy.
     */
    val ecgData: List<Int> get() = samples

    /**
     * null until the first state is set.
     */
    private val state get() = states.value

    fun initialize(lifecycle: Lifecycle, sensorId: String, serialNumber: String) {
        // The sensor is created once; later calls with another serial number keep the first
        // sensor.
        if (sensor == null) sensor = HeartSensor(OGApplication.getInstance(), serialNumber, this)
    }

    /** Called at each start of the screen; only a measurement not yet connected goes (on) connecting. */
    fun onBleReady() {
        // Only a new measurement (no state yet) or one still connecting reconnects, so restarting
        // the screen mid-measurement changes nothing.
        if (state != null && state != MeasureViewState.CONNECTING) return
        if (HeartSensor.isBluetoothEnabled(OGApplication.getInstance())) connect()
        else events.value = MeasureEvent(MeasureEventType.SHOW_REQUEST_ENABLE_BT)
    }

    fun enableBluetooth() {
        if (HeartSensor.enableBluetooth(OGApplication.getInstance())) connect()
        else events.value = MeasureEvent(MeasureEventType.SHOW_REQUEST_ENABLE_BT)
    }

    /** Goes on with the current step, or tries it again after a timeout. */
    fun retry() {
        when (state) {
            MeasureViewState.CONNECTING -> connect()
            MeasureViewState.DETECTING_FINGER_1, MeasureViewState.DETECTING_FINGER_2 -> detectFinger()
            MeasureViewState.DETECTED_FINGER_2 -> startRaw()
            MeasureViewState.WAITING_ANALYSIS -> analyse()
            else -> {}
        }
    }

    fun start() {
        states.value = MeasureViewState.DETECTING_FINGER_1
        detectFinger()
    }

    /**
     * 5 → battery_0, 39 → battery_1, 40 → battery_2, 70 and above → battery_3; negative values
     * also give battery_0.
     */
    fun batteryLevelIcon(level: Int) = when {
        level < 10 -> R.drawable.comgo_battery_0
        level < 40 -> R.drawable.comgo_battery_1
        level < 70 -> R.drawable.comgo_battery_2
        else -> R.drawable.comgo_battery_3
    }

    /** Ends the running measurement (or, after the HRS one, moves on); with proceed false the measurement ends. */
    fun stopMeasure(proceed: Boolean) {
        if (!proceed) {
            // Removing all callbacks also drops the pending 1.5 s HRS start, which has no stored
            // Runnable.
            handler.removeCallbacksAndMessages(null)
            sensor?.disconnect()
            events.value = MeasureEvent(MeasureEventType.FINISH)
            return
        }
        when (state) {
            MeasureViewState.MEASURING_HRS, MeasureViewState.MEASURING_RAW -> endMeasure()
            // Only the state changes; finger detection begins when retry() is called in
            // DETECTING_FINGER_2.
            MeasureViewState.MEASURED_HRS -> states.value = MeasureViewState.DETECTING_FINGER_2
            else -> {}
        }
    }

    fun finishMeasure() {
        handler.removeCallbacksAndMessages(null)
        sensor?.disconnect()
        states.value = MeasureViewState.FINISH
    }

    private fun connect() {
        states.value = MeasureViewState.CONNECTING
        arm(timeout, CONNECT_TIMEOUT)
        sensor?.connect()
    }

    private fun detectFinger() {
        arm(timeout, FINGER_TIMEOUT)
        sensor?.detectFinger()
    }

    private fun arm(task: Runnable, delay: Long) {
        handler.removeCallbacks(task)
        // Re-arming restarts the full delay, and at most one copy of each task is pending.
        handler.postDelayed(task, delay)
    }

    /**
     * The state stays as it was, so retry() repeats the same step; any state but CONNECTING is
     * reported as a finger timeout.
     */
    private fun onTimeout() {
        sensor?.stop()
        val type = if (state == MeasureViewState.CONNECTING) MeasureEventType.SHOW_CONNECTION_TIMEOUT
        else MeasureEventType.SHOW_FINGER_DETECT_TIMEOUT
        events.value = MeasureEvent(type)
    }

    private fun startCounter() {
        // The screen first gets 30, then 29 … 0 a second apart; at 0, endMeasure runs after about
        // 30 s.
        counter = MEASURE_SECONDS
        events.value = MeasureEvent(MeasureEventType.MEASURE_COUNTER_DOWN, counter)
        arm(countDown, 1000)
    }

    private fun onCount() {
        events.value = MeasureEvent(MeasureEventType.MEASURE_COUNTER_DOWN, --counter)
        if (counter > 0) arm(countDown, 1000) else endMeasure()
    }

    private fun startHrs() {
        hrsReadings.clear()
        states.value = MeasureViewState.MEASURING_HRS
        sensor?.startHrs()
        startCounter()
    }

    private fun startRaw() {
        samples.clear()
        states.value = MeasureViewState.MEASURING_RAW
        sensor?.startRaw()
        startCounter()
    }

    private fun endMeasure() {
        handler.removeCallbacks(countDown)
        sensor?.stop()
        // The raw pass ends in WAITING_ANALYSIS, and analysis starts from retry(). An HRS pass
        // ends in MEASURED_HRS.
        if (state == MeasureViewState.MEASURING_RAW) {
            states.value = MeasureViewState.WAITING_ANALYSIS
            return
        }
        // With no valid readings, no averaged REFRESH_HRS is sent, but the state still moves on.
        if (hrsReadings.isNotEmpty()) events.value = MeasureEvent(MeasureEventType.REFRESH_HRS, averageHrs())
        states.value = MeasureViewState.MEASURED_HRS
    }

    private fun averageHrs(): ComgoHrsInfo {
        val count = hrsReadings.size
        // Called only with readings present; heart rates 70 and 71 give 141 / 2 = 70.5, which
        // rounds to 71.
        fun avg(selector: (ComgoHrsInfo) -> Int) = Math.round(hrsReadings.sumOf(selector) / count.toFloat())
        return ComgoHrsInfo(avg { it.heartRate }, avg { it.systolic }, avg { it.diastolic }, avg { it.spo2 })
    }

    private fun analyse() {
        if (analysing) return
        analysing = true
        val hrs = hrsReadings.map { intArrayOf(it.heartRate, it.systolic, it.diastolic, it.spo2) }
        // Each HRS reading is sent as four ints in the order rate, systolic, diastolic, SpO2.
        AnalysisService.analyse(samples.toIntArray(), HeartSensor.SAMPLE_RATE, hrs) { result ->
            analysing = false
            // A result that arrives after a stop or finish is dropped; analysing is reset either
            // way, so a retry can run again.
            if (state == MeasureViewState.WAITING_ANALYSIS) {
                // An empty map gives a no-result value carrying the averaged reading, or an
                // all-zero one if there were no valid readings.
                analysisResult = if (result.isEmpty()) ComgoAnalysisResult(true, if (hrsReadings.isEmpty()) ComgoHrsInfo() else averageHrs())
                else ComgoAnalysisResult(
                    false, ComgoHrsInfo(num(result["heartRate"]), num(result["systolic"]), num(result["diastolic"]), num(result["spo2"])),
                    result["apgLevel"] ?: "", result["mtired"] ?: "", result["bloodConcentration"] ?: "", result["bloodAge"] ?: "",
                    result["hrvNlf"] ?: "", result["hrvNhf"] ?: ""
                )
                states.value = MeasureViewState.FINAL_RESULT
            }
        }
    }

    /**
     * A missing or non-integer value becomes 0, e.g. "72.5" → 0.
     */
    private fun num(text: String?) = text?.toIntOrNull() ?: 0

    override fun onConnected() {
        handler.removeCallbacks(timeout)
        states.value = MeasureViewState.CONNECTED
    }

    override fun onBattery(level: Int) {
        batteryInfo = ComgoBatteryInfo(level)
        // Below 20 % two events are set in a row; an observer that is not active then receives
        // only REFRESH_BATTERY.
        if (level < LOW_BATTERY) events.value = MeasureEvent(MeasureEventType.SHOW_LOW_BATTERY, batteryInfo)
        events.value = MeasureEvent(MeasureEventType.REFRESH_BATTERY, batteryInfo)
    }

    override fun onFinger(on: Boolean) {
        // A finger lifted is ignored; only placing one advances the measurement.
        if (!on) return
        handler.removeCallbacks(timeout)
        // Detection is stopped once a finger is found; a later step starts the sensor again.
        sensor?.stop()
        when (state) {
            MeasureViewState.DETECTING_FINGER_1 -> {
                states.value = MeasureViewState.DETECTED_FINGER_1
                // The state check means a stop or finish during the 1.5 s pause keeps HRS from
                // starting.
                handler.postDelayed({ if (state == MeasureViewState.DETECTED_FINGER_1) startHrs() }, 1500)
            }
            // The state changes only here; the raw pass starts when retry() is called in
            // DETECTED_FINGER_2.
            MeasureViewState.DETECTING_FINGER_2 -> states.value = MeasureViewState.DETECTED_FINGER_2
            else -> {}
        }
    }

    override fun onHrs(heartRate: Int, systolic: Int, diastolic: Int, spo2: Int) {
        if (state != MeasureViewState.MEASURING_HRS) return
        val info = ComgoHrsInfo(heartRate, systolic, diastolic, spo2)
        // Invalid readings are still shown through REFRESH_HRS but never averaged.
        if (info.isValid()) hrsReadings.add(info)
        events.value = MeasureEvent(MeasureEventType.REFRESH_HRS, info)
    }

    override fun onRaw(samples: IntArray) {
        if (state != MeasureViewState.MEASURING_RAW) return
        this.samples.addAll(samples.toList())
        // The event carries only this batch, while samples keeps everything the pass has
        // collected.
        events.value = MeasureEvent(MeasureEventType.REFRESH_RAW, ComgoRawInfo(samples.toList()))
    }

    override fun onCleared() {
        // When the ViewModel is cleared, pending tasks are removed and the sensor disconnected, so
        // no callback runs on a gone screen.
        handler.removeCallbacksAndMessages(null)
        sensor?.disconnect()
    }
}
