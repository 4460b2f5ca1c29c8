/*
 * Counts steps from whichever motion sensors the device has and signals a walking pattern when
 * enough steps come close together. start registers the step detector and the step counter when
 * present, and the accelerometer only when there is no step detector; stop unregisters them and
 * clears the step window. onSensorChanged raises stepCount and calls stepListener for each
 * detected step, and outside walking mode passes the step to recordStep, which calls walkListener
 * once eight steps fall within five seconds. Step counter readings set stepCount relative to the
 * first reading and call neither listener.
 */
package app.motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import com.renmetra.svetdushi.walk.WalkDetectionService
import kotlin.math.sqrt

class MotionDetector(
    service: WalkDetectionService,
    val walkListener: WalkNotificationTask,
    val stepListener: WalkNotificationTask
) : SensorEventListener {
    val sensorManager = service.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    val stepCounter: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    val stepDetector: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)

    val stepTimes = ArrayList<Long>()
    var lastMagnitude = 0f
    /**
     * Time of the last accepted step, shared by the accelerometer and step detector paths for a
     * 250 ms minimum gap between steps.
     */
    var lastStepMillis = 0L
    var listening = false

    var walkingMode = false
    @JvmField var stepCount = 0
    /**
     * A value of -1 means no step counter reading has been seen yet, so the next reading becomes
     * the baseline.
     */
    var baseCount = -1

    fun describeSensors(): String {
        val available = mutableListOf<String>()
        if (stepDetector != null) available += "Step Detector"
        if (stepCounter != null) available += "Step Counter"
        if (accelerometer != null) available += "Accelerometer"
        return available.joinToString(", ")
    }

    fun reset() {
        baseCount = -1
        stepCount = 0
        stepTimes.clear()
    }

    fun start() {
        if (listening) {
            Log.d("MotionDetector", "Already listening")
            return
        }

        listening = true
        Log.d("MotionDetector", "Starting to listen, walkingMode=$walkingMode")

        if (stepDetector != null) {
            sensorManager.registerListener(this, stepDetector, SensorManager.SENSOR_DELAY_NORMAL)
            Log.d("MotionDetector", "Registered Step Detector")
        }
        if (stepCounter != null) {
            sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL)
            Log.d("MotionDetector", "Registered Step Counter")
        }
        // The accelerometer is only a fallback, so it never reports steps alongside a step
        // detector.
        if (stepDetector == null && accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
            Log.d("MotionDetector", "Registered Accelerometer (fallback)")
        }

        if (stepDetector == null && stepCounter == null && accelerometer == null) {
            Log.e("MotionDetector", "No sensors available!")
        }
    }

    fun stop() {
        if (!listening) {
            return
        }
        listening = false
        sensorManager.unregisterListener(this)
        stepTimes.clear()
        // Resetting the baseline makes the next start measure from a fresh counter reading, while
        // stepCount itself is kept until reset is called.
        baseCount = -1
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]
                val magnitude = sqrt(x * x + y * y + z * z)
                // Only the rise since the previous reading matters, so a steady pull such as
                // gravity alone never counts as a step.
                val delta = magnitude - lastMagnitude
                lastMagnitude = magnitude

                val now = System.currentTimeMillis()
                // For example, a magnitude of 9.8 followed by 21.0 gives a delta of 11.2, which
                // counts as a step if more than 250 ms have passed since the last one.
                if (delta > 10.5f && now - lastStepMillis > 250L) {
                    lastStepMillis = now
                    stepCount++
                    stepListener.invoke()
                    // Only record step if NOT in walking mode
                    if (!walkingMode) {
                        recordStep(now)
                    }
                }
            }
            Sensor.TYPE_STEP_DETECTOR -> {
                val now = System.currentTimeMillis()
                if (now - lastStepMillis < 250L) return

                lastStepMillis = now
                stepCount++
                stepListener.invoke()
                // Only record step if NOT in walking mode
                if (!walkingMode) {
                    Log.d("MotionDetector", "Step detected in detection mode")
                    recordStep(now)
                } else {
                    Log.d("MotionDetector", "Step detected in walking mode, count: $stepCount")
                }
            }
            Sensor.TYPE_STEP_COUNTER -> {
                val totalSteps = event.values[0].toInt()
                if (baseCount < 0) {
                    baseCount = totalSteps
                }
                // For example, a first reading of 1200 sets the baseline, giving 0, and a later
                // reading of 1215 gives 15; this replaces any count built up by the other paths.
                stepCount = totalSteps - baseCount
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Ignored.
    }

    fun recordStep(timestamp: Long) {
        stepTimes.add(timestamp)
        val cutoff = timestamp - 5_000L // 5 seconds window
        // Keeps only steps from the last five seconds: at 6000 ms the cutoff is 1000 ms, so
        // earlier timestamps are dropped.
        stepTimes.removeAll { it < cutoff }

        Log.d("MotionDetector", "Step detected, total in window: ${stepTimes.size}/8")

        if (stepTimes.size >= 8) { // 8 steps in 5 seconds
            Log.d("MotionDetector", "Walking pattern detected!")
            walkListener.invoke()
            // Clearing means another walking signal needs eight new steps.
            stepTimes.clear()
        }
    }
}
