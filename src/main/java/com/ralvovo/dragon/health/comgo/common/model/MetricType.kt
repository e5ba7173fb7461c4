package com.ralvovo.dragon.health.comgo.common.model

/** A measured value, with its normal range and the wider range still only worth a warning. */
enum class MetricType(val normal: IntRange, val warning: IntRange) {
    HEART_RATE(60..100, 50..120),
    BLOOD_PRESSURE_SYS(90..119, 80..139),
    BLOOD_PRESSURE_DIA(60..79, 50..89),
    SPO2(95..100, 90..100),
    APG_LEVEL(1..3, 1..5),
    MTIRED(0..39, 0..69),
    BLOODCONCENTRATION(40..50, 35..55),
    BLOODAGE(18..45, 18..60),
    HRV_NLF(30..70, 20..80),
    HRV_NHF(30..70, 20..80)
}
