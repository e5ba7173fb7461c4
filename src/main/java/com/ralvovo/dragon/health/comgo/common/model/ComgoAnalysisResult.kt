package com.ralvovo.dragon.health.comgo.common.model

/**
 * The analysis of one measurement. The numbers are strings as the service sends them ("" when it has none).
 * A result without analysis still carries the HRS reading the measurement took.
 */
class ComgoAnalysisResult(
    val isNoResult: Boolean,
    val hrsInfo: ComgoHrsInfo,
    val apgLevel: String = "",
    val mtired: String = "",
    val bloodConcentration: String = "",
    val bloodAge: String = "",
    val hrvNlf: String = "",
    val hrvNhf: String = ""
)
