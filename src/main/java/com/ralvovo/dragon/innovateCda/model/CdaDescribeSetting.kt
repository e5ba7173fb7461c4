/*
 * Holds what one description page shows and carries it in fragment arguments as a Parcelable.
 */
package com.ralvovo.dragon.innovateCda.model

import android.os.Parcel
import android.os.Parcelable
import com.ralvovo.dragon.innovateCda.view.CdaDescribeGroupRecyclerAdapter.DeviceGroupModel
import java.io.Serializable

/** One description page; res ids of 0 leave the text out. Parcelled as its serialized form. */
class CdaDescribeSetting(
    val describeType: CdaMessages.DescribeType,
    val titleRes: Int = 0,
    val imageRes: Int = 0,
    val descriptionRes: Int = 0,
    val noteRes: Int = 0,
    val modelNameRes: Int = 0,
    val firstDeviceGroup: DeviceGroupModel? = null,
    val secondDeviceGroup: DeviceGroupModel? = null,
    val isMifi: Boolean = false,
    val deviceMode: CdaDevice.DeviceMode = CdaDevice.DeviceMode.PHYSICAL
) : Parcelable, Serializable {
    override fun describeContents() = 0

    /**
     * This writes the object itself, so every field must be Serializable, as DeviceGroupModel and
     * the enums are.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CdaDescribeSetting> {
            // Reads the whole object back; the cast throws if the parcel holds another type.
            override fun createFromParcel(source: Parcel) = source.readSerializable() as CdaDescribeSetting
            override fun newArray(size: Int) = arrayOfNulls<CdaDescribeSetting>(size)
        }
    }
}
