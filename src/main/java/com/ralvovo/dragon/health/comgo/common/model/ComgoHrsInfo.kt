/*
 * Holds one reading and a completion flag that can change after construction. writeToParcel writes
 * five ints: the four values, then the flag as 1 or 0. CREATOR reads them back in the same order.
 */
package com.ralvovo.dragon.health.comgo.common.model

import android.os.Parcel
import android.os.Parcelable

/** One heart-rate / blood-pressure / SpO2 reading; all zero while the sensor is still acquiring. */
class ComgoHrsInfo(val heartRate: Int = 0, val systolic: Int = 0, val diastolic: Int = 0, val spo2: Int = 0) : Parcelable {
    var isCompleted = false
        private set

    /**
     * True only when all four values are 0, the state before the sensor reports anything.
     */
    val isEmpty: Boolean
        get() = heartRate == 0 && systolic == 0 && diastolic == 0 && spo2 == 0

    val bloodPressureText: CharSequence
        get() = "$systolic/$diastolic"

    /**
     * 72, 120/80, 98 passes; systolic equal to diastolic, SpO2 of 0 or 101, or a heart rate of 0
     * all fail.
     */
    fun isValid() = heartRate > 0 && diastolic > 0 && systolic > diastolic && spo2 in 1..100

    fun markCompleted(completed: Boolean) {
        isCompleted = completed
    }

    override fun toString() = "HR $heartRate BP $bloodPressureText SpO2 $spo2"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order here must match the indexes createFromParcel reads.
        dest.writeIntArray(intArrayOf(heartRate, systolic, diastolic, spo2, if (isCompleted) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComgoHrsInfo> {
            override fun createFromParcel(source: Parcel): ComgoHrsInfo {
                val values = source.createIntArray()!!
                // The flag is set after construction because the constructor does not take it.
                return ComgoHrsInfo(values[0], values[1], values[2], values[3]).apply { markCompleted(values[4] == 1) }
            }

            override fun newArray(size: Int) = arrayOfNulls<ComgoHrsInfo>(size)
        }
    }
}
