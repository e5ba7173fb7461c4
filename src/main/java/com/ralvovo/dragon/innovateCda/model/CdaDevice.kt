package com.ralvovo.dragon.innovateCda.model

/** The product being set up; opuId is the uid it has (or gets) in the account. */
class CdaDevice(val deviceModel: DeviceModel, var opuId: String = "", val deviceMode: DeviceMode = DeviceMode.PHYSICAL) {
    enum class DeviceMode { PHYSICAL, VIRTUAL }

    val deviceType get() = deviceModel.deviceType
    val productId get() = deviceModel.name.lowercase()
}
