package com.ralvovo.dragon.health.comgo.common.model

/** One batch of raw ECG samples, in the order the sensor took them. */
class ComgoRawInfo(val samples: List<Int>)
