package com.ralvovo.dragon.innovateCda.model

/** Kinds of product; activationType is the cloud's activation type (0 hub, 1 camera, 2 sensor, 3 other). Steps pass the ordinal. */
enum class DeviceType(val activationType: Int) { OPU(0), WIFI_IPCAM(1), WIFI_REPEATER_OPU_ONLY_IPCAM(3), SENSOR(2), ZWAVE(3) }
