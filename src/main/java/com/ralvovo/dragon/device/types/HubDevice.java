package com.ralvovo.dragon.device.types;

import com.ralvovo.model.SensorInfo;

/**
 * A hub (bridge) entry in an OPU's device list. It is listed among the sensors but has no readings
 * or settings of its own.
 */
public class HubDevice extends SensorInfo {
}
