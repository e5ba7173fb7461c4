package com.ralvovo.dragon.health.comgo.common.model

/** The sensor's battery charge, in percent. */
class ComgoBatteryInfo(val level: Int)
