package com.ralvovo.dragon.innovateCda.flow

/** The pages of the device-setup flow, the events its steps send, and the keys of their data. */
object CdaContract {
    enum class FlowState {
        STATE_APP_TUTORIAL, STATE_CDA_RESULT, STATE_FIND_QR_CODE, STATE_MANUAL_ENTER_SN, STATE_SELECT_ZWAVE_BRAND,
        STATE_SELECT_ZWAVE_DEVICE, STATE_SETUP_WIFI_AP, STATE_SUBSCRIBE, STATE_ZWAVE_EXCLUDE, STATE_ZWAVE_INCLUDE
    }

    enum class Event { BACK, EVENT_ENTER_SN, EVENT_SCAN_QR_CODE, EVENT_SUBSCRIBE, ZWAVE_BRAND_SELECTED, ZWAVE_CDA, ZWAVE_DEVICE_SELECTED }

    enum class InputMethod { SCAN, ENTER }

    enum class ZwaveBundleKey { ZWAVE_BRAND_NAME, ZWAVE_DEVICE_NAME }
}
