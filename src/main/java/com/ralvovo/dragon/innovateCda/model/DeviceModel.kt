/*
 * Each constant ties a model to its DeviceType, a name string and a picture. CdaViewModel turns
 * cloud model names into constants with valueOf, so those names must match exactly.
 */
package com.ralvovo.dragon.innovateCda.model

import com.ralvovo.dragon.R

/** The products the flow sets up: their kind, name and picture. */
enum class DeviceModel(val deviceType: DeviceType, val title: Int, val image: Int) {
    OPU(DeviceType.OPU, R.string.inno_cda_model_opu, R.drawable.inno_cda_device_opu),
    IPCAM(DeviceType.WIFI_IPCAM, R.string.inno_cda_model_ipcam, R.drawable.inno_cda_device_ipcam),
    /**
     * The repeater reuses the camera picture but has its own type.
     */
    WIFI_REPEATER(DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM, R.string.inno_cda_model_repeater, R.drawable.inno_cda_device_ipcam),
    SENSOR(DeviceType.SENSOR, R.string.inno_cda_model_sensor, R.drawable.inno_cda_device_sensor),
    /**
     * The three Z-Wave models share the sensor picture.
     */
    QUAD_SENSOR(DeviceType.ZWAVE, R.string.inno_cda_model_quad_sensor, R.drawable.inno_cda_device_sensor),
    HT_SENSOR(DeviceType.ZWAVE, R.string.inno_cda_model_ht_sensor, R.drawable.inno_cda_device_sensor),
    SWITCH(DeviceType.ZWAVE, R.string.inno_cda_model_switch, R.drawable.inno_cda_device_sensor)
}
