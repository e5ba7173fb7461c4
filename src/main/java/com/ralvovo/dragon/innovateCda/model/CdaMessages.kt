/*
 * Maps a product's type or a result code to string and drawable resource ids. It also fills a
 * TextView with an exclude or include text that names the model.
 */
package com.ralvovo.dragon.innovateCda.model

import android.widget.TextView
import com.ralvovo.dragon.R

/** The texts and pictures of the flow that depend on the product or the result code. */
object CdaMessages {
    enum class DescribeType { NORMAL, NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE, NORMAL_AS_OPU, NORMAL_UNDER_OPU, WIFI_SETUP, DEVICE, OPU_SHOW_DEVICE }

    /**
     * Codes without their own text, including 200, get the generic failure title; for example, 408
     * gives the Wi-Fi failure text.
     */
    fun failureTitle(product: CdaDevice, code: Int) = when (code) {
        401 -> R.string.cda_code_401
        408 -> R.string.inno_cda_wifi_failed
        410 -> R.string.cda_code_410
        412 -> R.string.cda_code_412
        413 -> R.string.cda_code_413
        else -> R.string.inno_cda_failed
    }

    /**
     * Sensor and Z-Wave products get 0, meaning no detail text.
     */
    fun detailFor(product: CdaDevice) = when (product.deviceType) {
        DeviceType.OPU -> R.string.inno_cda_detail_opu
        DeviceType.WIFI_IPCAM, DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM -> R.string.inno_cda_detail_ipcam
        else -> 0
    }

    /** The subscribe page follows for hubs and cameras, so their Done reads Next. */
    fun doneButtonTextFor(product: CdaDevice) = if (hasPlan(product)) R.string.inno_cda_next else 0

    /**
     * Hubs, cameras and repeaters have a plan; sensors and Z-Wave products do not.
     */
    fun hasPlan(product: CdaDevice) = product.deviceType in setOf(DeviceType.OPU, DeviceType.WIFI_IPCAM, DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM)

    fun getTutorialImages() = listOf(R.drawable.inno_cda_tutorial_1, R.drawable.inno_cda_tutorial_2, R.drawable.inno_cda_tutorial_3)

    fun setExcludeDescription(textView: TextView, model: DeviceModel) = describe(textView, R.string.inno_cda_describe_exclude, model)

    fun setIncludeDescription(textView: TextView, model: DeviceModel) = describe(textView, R.string.inno_cda_describe_include, model)

    /**
     * The model's name fills the text's first placeholder, so the text resource must take one
     * string argument.
     */
    private fun describe(textView: TextView, text: Int, model: DeviceModel) {
        val c = textView.context
        textView.text = c.getString(text, c.getString(model.title))
    }
}
